/*
 * Stand-in for the rabbits' HTTP text-to-speech server, which cannot be had here.
 * Run: java stubs/RabbitServer.java PORT SERIAL:TOKEN [SERIAL:TOKEN ...]
 * It listens on 127.0.0.1 only; the phone reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). For each message sent to a
 * known rabbit it prints "serial<TAB>voice<TAB>text" and answers TTSSENT,
 * otherwise NOGOODTOKENORSERIAL.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RabbitServer {

    public static void main(String[] args) throws IOException {
        Map<String, String> tokens = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            tokens.put(pair[0], pair[1]);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/vl/FR/api.jsp", exchange -> answer(exchange, tokens, out));
        server.start();
        System.err.println("rabbit server stand-in listening on 127.0.0.1:" + args[0]);
    }

    static void answer(HttpExchange exchange, Map<String, String> tokens, PrintStream out) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : (raw == null ? "" : raw).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        String sn = query.get("sn");
        String message = "NOGOODTOKENORSERIAL";
        if ("GET".equals(exchange.getRequestMethod()) && sn != null && tokens.containsKey(sn)
                && tokens.get(sn).equals(query.get("token"))) {
            out.println(sn + "\t" + query.get("voice") + "\t" + query.get("tts"));
            message = "TTSSENT";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp><message>" + message + "</message></rsp>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
