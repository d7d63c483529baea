import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in the emulator's headless mode and drives it as the user does. */
class Phone {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    final Javaztag midlet;

    private Phone(Javaztag midlet) {
        this.midlet = midlet;
    }

    /** A new phone, with an empty record store in memory. */
    static Phone start() {
        Headless.main(new String[] {"--usesystemclassloader", "Javaztag"});
        return new Phone((Javaztag) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet again on the same phone and record store. */
    Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone((Javaztag) MIDletBridge.getCurrentMIDlet());
    }

    /** Waits, boundedly, until the phone shows a screen of this type whose title holds this text. */
    <T extends Displayable> T await(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; ; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d) && d.getTitle() != null && d.getTitle().contains(title)) {
                return type.cast(d);
            }
            if (i == 250) {
                throw new AssertionError("waited for " + title + ", shown: " + (d == null ? null : d.getTitle()));
            }
            Thread.sleep(20);
        }
    }

    /** Picks entry i of the list of this part (1ere or 2eme), once it is shown. */
    void pick(String part, int i) throws InterruptedException {
        List list = await(List.class, part + " partie:");
        list.setSelectedIndex(i, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Invokes a command of the screen shown now. */
    void command(Command c) {
        midlet.commandAction(c, Display.getDisplay(midlet).getCurrent());
    }

    /** Dismisses the alert shown now, as its OK key does. */
    void dismiss(Alert alert) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    /** Record id of the MIDlet's record store, as text. */
    static String record(int id) throws Exception {
        byte[] data = RecordStore.openRecordStore("database", false).getRecord(id);
        return data == null ? "" : new String(data);
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    static java.util.List<TextField> fields(Form form) {
        java.util.List<TextField> fields = new java.util.ArrayList<TextField>();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                fields.add((TextField) form.get(i));
            }
        }
        return fields;
    }
}
