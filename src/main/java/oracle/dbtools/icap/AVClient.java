/*
 * Builds an ICAP RESPMOD request by hand on a plain socket. A synthetic HTTP GET and 200 response
 * head wrap the file, which follows as a chunked body. The reply's status line and headers are
 * then parsed into a STATUS. scanfile does the writing and turns any I/O failure into UNAVAILABLE,
 * while answer, line and ascii read and encode the byte stream. Each call opens and closes its own
 * socket, so an instance holds only host, port and service.
 */
package oracle.dbtools.icap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;

/**
 * Asks an ICAP server (RFC 3507) whether a file is clean: the file goes as the body of an HTTP
 * response in a RESPMOD request to the service. 204 means clean; a 200 that reports an infection,
 * or replaces the response with an error, means infected; no answer, 500 or 503 means the
 * scanner is unavailable.
 */
public class AVClient {

    /**
     * ERROR covers any ICAP status other than 200, 204, 500 and 503.
     */
    public enum STATUS {
        CLEAN, INFECTED, UNAVAILABLE, ERROR
    }

    public AVClient(String host, int port, String service) {
        this.host = host;
        this.port = port;
        this.service = service;
    }

    public STATUS scanfile(String absolutePath) {
        File file = new File(absolutePath);
        Socket socket = new Socket();
        InputStream content = null;
        try {
            // The same TIMEOUT, in milliseconds, bounds the connect and, through setSoTimeout,
            // every later read. A timed-out read throws an IOException and so yields UNAVAILABLE.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            // The character lengths of these two heads give the Encapsulated offsets, and ascii
            // writes Latin-1 text at one byte per character. For a file a.txt on host h,
            // httpRequest is 32 characters long, so the request says res-hdr=32 and res-body=32
            // plus the length of the response head.
            String httpRequest = "GET /" + file.getName() + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n";
            // Content-Length comes from file.length(), read before the body is streamed.
            String httpResponse = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length() + "\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            // Allow: 204 lets the server answer 204 No Content when it leaves the response
            // unchanged, which answer reads as CLEAN.
            out.write(ascii("RESPMOD icap://" + host + ":" + port + "/" + service + " ICAP/1.0\r\nHost: " + host + "\r\nAllow: 204\r\n"
                    + "Encapsulated: req-hdr=0, res-hdr=" + httpRequest.length() + ", res-body=" + (httpRequest.length() + httpResponse.length()) + "\r\n\r\n"
                    + httpRequest + httpResponse));
            // A missing or unreadable file throws FileNotFoundException here, an IOException, so
            // it is logged and reported as UNAVAILABLE.
            content = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            for (int read = content.read(buffer); read != -1; read = content.read(buffer)) {
                // Each read becomes one HTTP chunk: its size in hex, CRLF, the bytes, then CRLF. A
                // full 8192-byte read is announced as 2000. An empty file sends no data chunk at
                // all.
                out.write(ascii(Integer.toHexString(read) + "\r\n"));
                out.write(buffer, 0, read);
                out.write(ascii("\r\n"));
            }
            // The zero-size chunk marks the end of the chunked body.
            out.write(ascii("0\r\n\r\n"));
            out.flush();
            return answer(new BufferedInputStream(socket.getInputStream()));
        } catch (IOException e) {
            LOG.warning(e);
            return STATUS.UNAVAILABLE;
        } finally {
            // Runs on every path. content is still null when the failure came before the file was
            // opened.
            Closeables.close(content, socket);
        }
    }

    private static STATUS answer(InputStream in) throws IOException {
        String status = line(in);
        String[] parts = status.split(" ");
        // Only a first line that starts with ICAP/ and has a second field yields a code, so
        // ICAP/1.0 204 No Content gives 204. An empty or foreign line, as when the server closes
        // without answering, gives -1.
        int code = parts.length > 1 && parts[0].startsWith("ICAP/") ? Integer.parseInt(parts[1]) : -1;
        if (code == 204) {
            return STATUS.CLEAN;
        } else if (code == 500 || code == 503 || code == -1) {
            return STATUS.UNAVAILABLE;
        } else if (code != 200) {
            return STATUS.ERROR;
        }
        boolean encapsulatedResponse = false;
        // Headers run to the first empty line. line also returns an empty string at end of stream,
        // so a truncated reply ends the loop too.
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            // For a line with no colon, indexOf gives -1, which is clamped to 0, so its name is
            // empty and matches nothing.
            String name = header.substring(0, Math.max(header.indexOf(':'), 0)).trim().toLowerCase();
            if (name.equals("x-infection-found") || name.equals("x-virus-id") || name.equals("x-violations-found")) {
                // Any of these headers settles the verdict at once, and the rest of the reply is
                // left unread.
                return STATUS.INFECTED;
            }
            // An Encapsulated header naming res-hdr means the server sent back its own HTTP
            // response head, which is read after the header block.
            encapsulatedResponse |= name.equals("encapsulated") && header.contains("res-hdr");
        }
        if (encapsulatedResponse) {
            String[] http = line(in).split(" ");
            // The second field is the HTTP status: HTTP/1.1 403 Forbidden gives 403, and any
            // status of 400 or more counts as INFECTED.
            if (http.length > 1 && Integer.parseInt(http[1]) >= 400) {
                return STATUS.INFECTED;
            }
        }
        return STATUS.CLEAN;
    }

    /**
     * One line, without its CRLF.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads until LF or end of stream, drops every CR and takes each byte as one Latin-1 char.
        // At end of stream it returns whatever was read, possibly nothing.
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

    private final String host;
    private final int port;
    private final String service;

    private static final int TIMEOUT = 30000;

    private static final Log LOG = Log.get(AVClient.class);
}
