/*
 * Starts stubs/RabbitServer.java as a separate JVM on a free local port and points this JVM's HTTP
 * proxy properties at it, so the MIDlet's requests reach that process. The server prints one line
 * per accepted message. A daemon thread moves each printed line into the spoken queue, which the
 * tests poll to see what was delivered. Each test sets a serial and token under Config, composes
 * through both lists and the send form, and then checks the closing alert and the queued lines.
 * All tests share the one server and the queue, so a line left unpolled by one test would be read
 * by the next.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sends through the MIDlet to the rabbit server stand-in in stubs/, reached as the HTTP proxy. */
public class SendTest {

    private static Process server;
    private static final BlockingQueue<String> spoken = new LinkedBlockingQueue<String>();

    /**
     * Port 0 makes the system choose a free port; the socket is closed before use, so the port is
     * only free at that moment.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        // Runs the source file with the java binary of the running JDK, passing the port and one
        // serial:token pair; stderr is inherited so the server's startup line shows in test
        // output.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/RabbitServer.java", String.valueOf(port), "SN-1:TOKEN-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread() {
            public void run() {
                try {
                    // Reading ends at end of stream, when the server process exits.
                    for (String line; (line = out.readLine()) != null; ) {
                        spoken.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread cannot keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Retries the connection up to 301 times, 100 ms apart, and rethrows the last failure, so
        // tests only run once the server accepts connections.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception notYet) {
                if (i == 300) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
        // The proxy is set only once the server answers, so no request goes out before it listens.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** A new phone whose rabbit has this serial and token, set under Config. */
    private static Phone phone(String sn, String token) throws Exception {
        Phone phone = Phone.start();
        phone.await(List.class, "1ere partie:");
        phone.command(phone.midlet.settingsCommand);
        java.util.List<TextField> fields = Phone.fields(phone.await(Form.class, "Reglages par defaut"));
        // Fields 6 and 7 of the Config form are the serial and the token.
        fields.get(6).setString(sn);
        fields.get(7).setString(token);
        phone.command(phone.midlet.validCommand);
        return phone;
    }

    /** Composes from the given list entries, types the parts over them, sends, and returns the alert that ends it. */
    private static Alert send(Phone phone, int sender, int message, String from, String body) throws Exception {
        phone.pick("1ere", sender);
        phone.pick("2eme", message);
        java.util.List<TextField> fields = Phone.fields(phone.await(Form.class, "Envoi"));
        // With a null from, the send form keeps the parts filled in from the picked entries.
        if (from != null) {
            fields.get(0).setString(from);
            fields.get(1).setString(body);
        }
        phone.command(phone.midlet.sendCommand);
        // An empty fragment matches any alert with a title, whether the send succeeded or failed.
        Alert alert = phone.await(Alert.class, "");
        phone.dismiss(alert);
        // Dismissing the alert must bring back the sender list before the next step.
        phone.await(List.class, "1ere partie:");
        return alert;
    }

    @Test
    public void sendReachesTheRabbitInEitherVoice() throws Exception {
        Phone phone = phone("SN-1", "TOKEN-1");
        Alert alert = send(phone, 0, 0, "Message de Zoé: ", "Je suis à la gare, ça va?");
        assertEquals("Message envoyé", alert.getString());
        // Sender and body arrive joined by one space, so the sender's trailing space gives a
        // double space.
        assertEquals("SN-1\tbruno22k\tMessage de Zoé:  Je suis à la gare, ça va?", spoken.poll(10, TimeUnit.SECONDS));
        phone.command(phone.midlet.switchlangCommand);
        phone.await(List.class, "(voix Ryan) 1ere partie:");
        // Entries 2 and 3 now hold the last message sent, so this resends the same text, this time
        // in the Ryan voice.
        assertEquals("Message envoyé", send(phone, 2, 3, null, null).getString());
        assertEquals("SN-1\tryan22k\tMessage de Zoé:  Je suis à la gare, ça va?", spoken.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void theLastMessageSentIsRemembered() throws Exception {
        Phone phone = phone("SN-1", "TOKEN-1");
        send(phone, 3, 1, null, null);
        // The "-vide-" sender is empty, so the text begins with the joining space.
        assertEquals("SN-1\tbruno22k\t Je suis en retard!", spoken.poll(10, TimeUnit.SECONDS));
        assertEquals(" ", phone.await(List.class, "1ere partie:").getString(2));
        phone.pick("1ere", 0);
        assertEquals("Je suis en retard!", phone.await(List.class, "2eme partie:").getString(3));
    }

    @Test
    public void failedSendsSayWhy() throws Exception {
        // A token the server does not know must still end in an alert, with the reason as its
        // text.
        Phone phone = phone("SN-1", "MAUVAIS");
        Alert alert = send(phone, 0, 0, null, null);
        assertEquals("Numéro de série ou token inexistants", alert.getString());
        String port = System.getProperty("http.proxyPort");
        // Points the proxy at a port with nothing listening, so the connection fails; finally
        // restores the real port for later tests.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        try {
            assertEquals("Erreur inconnue", send(phone, 0, 0, null, null).getTitle());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Neither failed send may have printed a line; poll without a timeout returns null at once
        // when the queue is empty.
        assertEquals(null, spoken.poll());
    }
}
