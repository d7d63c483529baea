/*
 * Drives the Javaztag MIDlet through the Phone helper in the headless emulator, as a user would,
 * and checks the screens it shows and the records it writes. Each test starts a new phone and
 * waits for a screen by its class and a fragment of its title. It then picks list entries or fires
 * the MIDlet's commands. The flow goes from the sender list ("1ere partie") to the message list
 * ("2eme partie") and then to the send form ("Envoi"). The Config form ("Reglages par defaut")
 * edits the current rabbit's fields by position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class JavaztagTest {

    /**
     * Keeps form order, so index i here is the i-th text field of the form; the Config tests rely
     * on 0 being the name, 1 and 2 the senders, 3 to 5 the messages, 6 the serial and 7 the token.
     */
    private static String[] values(java.util.List<TextField> fields) {
        String[] values = new String[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = fields.get(i).getString();
        }
        return values;
    }

    @Test
    public void firstStartStoresAndShowsTheDefaultRabbit() throws Exception {
        Phone phone = Phone.start();
        // Matches on a title fragment, polling every 20 ms and failing after 250 tries.
        List senders = phone.await(List.class, "1ere partie:");
        assertEquals("Mozzarelle (voix Bruno) 1ere partie:", senders.getTitle());
        assertArrayEquals(new String[] {"Message de XX: ", "Message de YY: ", " ", "-vide-"}, Phone.items(senders));
        // Records are read by id as raw text; a first start writes the default rabbit into them.
        assertEquals("1", Phone.record(1));
        assertEquals("Mozzarelle", Phone.record(4));
        assertEquals("Bruno", Phone.record(5));
        assertEquals("Message de YY: ", Phone.record(11));
        assertEquals("Gros bisous!", Phone.record(22));
    }

    @Test
    public void composeFillsTheSendScreenWithTheChosenParts() throws Exception {
        Phone phone = Phone.start();
        phone.pick("1ere", 1);
        List messages = phone.await(List.class, "2eme partie:");
        assertEquals("Mozzarelle (voix Bruno) 2eme partie:", messages.getTitle());
        assertArrayEquals(new String[] {"Je suis parti faire une course", "Je suis en retard!", "Gros bisous!", " ", "-vide-"},
                Phone.items(messages));
        // Entry 4 of the message list is "-vide-", so the message field of the send form comes up
        // empty while the sender keeps "Message de YY: " from entry 1.
        phone.pick("2eme", 4);
        Form send = phone.await(Form.class, "Envoi");
        assertEquals("Envoi à Mozzarelle (voix Bruno)", send.getTitle());
        assertArrayEquals(new String[] {"Message de YY: ", ""}, values(Phone.fields(send)));
    }

    @Test
    public void backFromTheSendScreenChoosesAnotherMessage() throws Exception {
        Phone phone = Phone.start();
        // Entry 3 of the sender list is "-vide-", so the sender field stays "" even after going
        // back and choosing another message.
        phone.pick("1ere", 3);
        phone.pick("2eme", 0);
        Form send = phone.await(Form.class, "Envoi");
        assertTrue(send.get(0) instanceof ImageItem);
        // Back leaves the send form for the message list, which the next pick waits for.
        phone.command(phone.midlet.backCommand);
        phone.pick("2eme", 2);
        send = phone.await(Form.class, "Envoi");
        assertArrayEquals(new String[] {"", "Gros bisous!"}, values(Phone.fields(send)));
    }

    @Test
    public void configChangesTheListsAndTheRecordStore() throws Exception {
        Phone phone = Phone.start();
        phone.await(List.class, "1ere partie:");
        phone.command(phone.midlet.settingsCommand);
        java.util.List<TextField> fields = Phone.fields(phone.await(Form.class, "Reglages par defaut"));
        assertArrayEquals(new String[] {"Mozzarelle", "Message de XX: ", "Message de YY: ", "Je suis parti faire une course",
                "Je suis en retard!", "Gros bisous!", "YOUR_SERIAL_NUMBER", "YOUR_TOKEN"}, values(fields));
        // Edits the name, the first sender, the second message and the serial. After validation
        // each edit shows in the lists and in records 4, 10, 21 and 2.
        fields.get(0).setString("Lapin");
        fields.get(1).setString("De Paul: ");
        fields.get(4).setString("A ce soir");
        fields.get(6).setString("SN-1");
        phone.command(phone.midlet.validCommand);
        List senders = phone.await(List.class, "Lapin (voix Bruno) 1ere partie:");
        assertEquals("De Paul: ", senders.getString(0));
        phone.pick("1ere", 0);
        assertEquals("A ce soir", phone.await(List.class, "Lapin (voix Bruno) 2eme partie:").getString(1));
        assertEquals("Lapin", Phone.record(4));
        assertEquals("SN-1", Phone.record(2));
        assertEquals("De Paul: ", Phone.record(10));
        assertEquals("A ce soir", Phone.record(21));
    }

    /** Gives the rabbit shown now a name under Config. */
    private static void name(Phone phone, String name) throws Exception {
        // Relies on field 0 of the Config form being the rabbit's name.
        phone.command(phone.midlet.settingsCommand);
        Phone.fields(phone.await(Form.class, "Reglages par defaut")).get(0).setString(name);
        phone.command(phone.midlet.validCommand);
    }

    @Test
    public void nextAndPrevSwitchBetweenRabbits() throws Exception {
        Phone phone = Phone.start();
        phone.await(List.class, "Mozzarelle");
        phone.command(phone.midlet.nextNabazCommand);
        // A new rabbit starts with an empty name and voice, so the title begins " (voix )" and
        // every entry but "-vide-" is "".
        List senders = phone.await(List.class, " (voix ) 1ere partie:");
        assertArrayEquals(new String[] {"", "", "", "-vide-"}, Phone.items(senders));
        name(phone, "Lapin2");
        phone.await(List.class, "Lapin2 (voix ) 1ere partie:");
        // Once the second rabbit is saved, record 1 reads "2", and its name sits in record 104,
        // where record 4 holds the first rabbit's name.
        assertEquals("2", Phone.record(1));
        assertEquals("Lapin2", Phone.record(104));
        phone.command(phone.midlet.prevNabazCommand);
        assertEquals("Message de XX: ", phone.await(List.class, "Mozzarelle (voix Bruno) 1ere partie:").getString(0));
        // Prev on the first rabbit followed by next must still land on the second rabbit.
        phone.command(phone.midlet.prevNabazCommand);
        phone.command(phone.midlet.nextNabazCommand);
        phone.await(List.class, "Lapin2 (voix ) 1ere partie:");
    }

    @Test
    public void voiceSwitchesBetweenBrunoAndRyan() throws Exception {
        Phone phone = Phone.start();
        phone.await(List.class, "Mozzarelle");
        // Each switch toggles the voice between Bruno and Ryan, and the 2eme list title carries
        // the same voice.
        phone.command(phone.midlet.switchlangCommand);
        phone.await(List.class, "Mozzarelle (voix Ryan) 1ere partie:");
        phone.pick("1ere", 0);
        phone.await(List.class, "Mozzarelle (voix Ryan) 2eme partie:");
        phone.command(phone.midlet.switchlangCommand);
        phone.await(List.class, "Mozzarelle (voix Bruno) 1ere partie:");
    }

    @Test
    public void helpStaysUntilDismissed() throws Exception {
        Phone phone = Phone.start();
        List senders = phone.await(List.class, "Mozzarelle");
        phone.command(phone.midlet.helpCommand);
        Alert help = phone.await(Alert.class, "Aide");
        assertTrue(help.getString().startsWith("Vous pouvez configurer plusieurs lapins"));
        // FOREVER keeps the alert on screen until it is dismissed, not until a timer runs out.
        assertEquals(Alert.FOREVER, help.getTimeout());
        phone.dismiss(help);
        // After dismissal the sender list shown before must come back.
        assertEquals(senders, phone.await(List.class, "Mozzarelle"));
    }

    @Test
    public void exitSavesAndTheNextStartComesBackToTheSameRabbit() throws Exception {
        Phone phone = Phone.start();
        phone.await(List.class, "Mozzarelle");
        phone.command(phone.midlet.nextNabazCommand);
        phone.await(List.class, " (voix ) 1ere partie:");
        name(phone, "Lapin2");
        phone.await(List.class, "Lapin2 (voix ) 1ere partie:");
        // The second rabbit has no voice yet, and one switch gives it Bruno.
        phone.command(phone.midlet.switchlangCommand);
        phone.await(List.class, "Lapin2 (voix Bruno) 1ere partie:");
        phone.command(phone.midlet.exitCommand);
        // Exit must destroy the MIDlet, so it is no longer the emulator's current one.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Javaztag);
        // Restart keeps the record store, so the chosen rabbit and its voice must come back from
        // it.
        phone.restart().await(List.class, "Lapin2 (voix Bruno) 1ere partie:");
    }
}
