/*
 * Stand-in for the store's servers: the HTTP file server for icons, screenshots and packages,
 * on 127.0.0.1 only. Serves the files put in memory (put()); honours "Range: bytes=N-" (206 with Content-Range), always sends
 * Content-Length, and Content-Disposition for packages (.apk, .zip).
 * The app builds its URLs as "http://" + TVCMS IP + path: path(p) gives ":PORT" + p for that.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpStandIn {
    private static HttpStandIn sInstance;

    private final ServerSocket mSocket;
    private final ConcurrentHashMap<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();

    public static synchronized HttpStandIn get() {
        if (sInstance == null) {
            try {
                sInstance = new HttpStandIn();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sInstance;
    }

    private HttpStandIn() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        StandInServer.acceptAll(mSocket, "standin-http", new StandInServer.Client() {
            @Override
            public void serve(Socket client) {
                HttpStandIn.this.serve(client);
            }
        });
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** Serves data at path (e.g. "/icon/1.png"). */
    public void put(String path, byte[] data) {
        mFiles.put(path, data);
    }

    /** The path as the app's URLs carry it after the TVCMS IP: ":PORT" + path. */
    public String path(String path) {
        return ":" + port() + path;
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(10000);
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            long from = -1;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                // Only the open-ended form bytes=N- is honoured. A range with an end such as
                // bytes=0-99, a suffix range or several ranges is ignored, and the whole file goes
                // out with 200.
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    String value = line.substring(colon + 1).trim();
                    if (value.startsWith("bytes=") && value.endsWith("-")) {
                        from = Long.parseLong(value.substring(6, value.length() - 1));
                    }
                }
            }
            String[] parts = requestLine.split(" ");
            String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
            // HEAD is the only method handled apart from GET: any other, such as POST, is answered
            // as a GET and its body is never read.
            boolean head = "HEAD".equals(parts[0]);
            OutputStream out = client.getOutputStream();
            byte[] data = parts.length < 2 ? null : mFiles.get(path);
            if (data == null) {
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            StringBuilder headers = new StringBuilder();
            int start = 0;
            if (from >= 0 && from < data.length) {
                start = (int) from;
                headers.append("HTTP/1.1 206 Partial Content\r\n");
                headers.append("Content-Range: bytes ").append(start).append('-').append(data.length - 1)
                        .append('/').append(data.length).append("\r\n");
            } else if (from >= data.length && data.length > 0) {
                out.write(("HTTP/1.1 416 Requested Range Not Satisfiable\r\nContent-Range: bytes */" + data.length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            } else {
                headers.append("HTTP/1.1 200 OK\r\n");
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            headers.append("Content-Type: ").append(contentType(name)).append("\r\n");
            if (name.endsWith(".apk") || name.endsWith(".zip")) {
                headers.append("Content-Disposition: attachment; filename=").append(name).append("\r\n");
            }
            headers.append("Content-Length: ").append(data.length - start).append("\r\n");
            // Every answer closes the connection, so this stub serves one request per connection
            // and has no keep-alive.
            headers.append("Connection: close\r\n\r\n");
            out.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
            if (!head) {
                out.write(data, start, data.length - start);
            }
            out.flush();
        } catch (Exception e) {
            // the client went away or sent a request this stand-in can't read
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
