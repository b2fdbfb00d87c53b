/*
 * A stand-in ICAP server (RFC 3507), for virus scanning without a real scanner (not any maker's
 * code): a real one cannot detect anything here without signatures. It answers OPTIONS, and
 * RESPMOD or REQMOD with 204 for clean content and with 200, X-Infection-Found and a 403 page for
 * content holding the EICAR test string. Run: java icap.StandInIcapServer <port>
 */
package icap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class StandInIcapServer implements Runnable {

    public static void main(String[] args) throws IOException {
        StandInIcapServer server = new StandInIcapServer(Integer.parseInt(args[0]));
        System.out.println("ICAP stand-in listening on port " + server.port());
        server.run();
    }

    /**
     * Listens on the port of this machine (0: any free one) in a thread of its own.
     */
    public static StandInIcapServer start(int port) throws IOException {
        StandInIcapServer server = new StandInIcapServer(port);
        Thread thread = new Thread(server, "icap-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    serve(new BufferedInputStream(client.getInputStream()), client.getOutputStream());
                } finally {
                    // The connection closes after one answer, while RFC 3507 lets a client send
                    // further requests on it.
                    client.close();
                }
            } catch (IOException e) {
                // the client went away, or the server stops
            }
        }
    }

    private static void serve(InputStream in, OutputStream out) throws IOException {
        String method = line(in).split(" ")[0];
        int body = -1;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase().startsWith("encapsulated:") && header.contains("-body=")) {
                body = Integer.parseInt(header.replaceAll(".*-body=(\\d+).*", "$1"));
            }
        }
        if (method.equals("OPTIONS")) {
            out.write(ascii("ICAP/1.0 200 OK\r\nMethods: RESPMOD, REQMOD\r\nService: stand-in\r\nISTag: \"stand-in-1\"\r\nAllow: 204\r\nPreview: 0\r\nEncapsulated: null-body=0\r\n\r\n"));
            return;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (body >= 0) {
            for (int i = 0; i < body; i++) {
                in.read();
            }
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                for (int i = 0; i < size; i++) {
                    content.write(in.read());
                }
                line(in);
            }
        }
        if (new String(content.toByteArray(), StandardCharsets.ISO_8859_1).contains(EICAR)) {
            String page = "HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain\r\n\r\n";
            String text = "Infected: EICAR test file";
            out.write(ascii("ICAP/1.0 200 OK\r\nISTag: \"stand-in-1\"\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR;\r\n"
                    + "Encapsulated: res-hdr=0, res-body=" + page.length() + "\r\n\r\n" + page
                    + Integer.toHexString(text.length()) + "\r\n" + text + "\r\n0\r\n\r\n"));
        } else {
            // Answers 204 even when the request carried no Allow: 204. RFC 3507 lets a server
            // answer 204 outside a preview only to a client that sent Allow: 204.
            out.write(ascii("ICAP/1.0 204 No Content\r\nISTag: \"stand-in-1\"\r\nEncapsulated: null-body=0\r\n\r\n"));
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private StandInIcapServer(int port) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    private final ServerSocket socket;

    /**
     * The anti-virus test file of EICAR, which every scanner reports.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
}
