/*
 * Stand-in for the store's servers: the framed-JSON TCP server (NAS, UAS, TVCMS, ...) that
 * com.talvora.sdk.communication.JSONTransceiver talks to, on 127.0.0.1 only.
 * Frame: 10 ASCII digits giving the byte length of the JSON, then the JSON (UTF-8);
 * one request per connection.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {
    public interface Command {
        JSONObject answer(JSONObject request) throws Exception;
    }

    private static StandInServer sInstance;

    private final ServerSocket mSocket;
    private final ConcurrentHashMap<String, Command> mCommands = new ConcurrentHashMap<String, Command>();
    private final ConcurrentHashMap<String, Integer> mAddresses = new ConcurrentHashMap<String, Integer>();

    public static synchronized StandInServer get() {
        if (sInstance == null) {
            try {
                sInstance = new StandInServer();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sInstance;
    }

    /** Points the app's JSONTransceiver at this server (SharedPreferences WAN_NAS). */
    public static void seedNas(Context context) {
        int port = get().port();
        SharedPreferences.Editor editor = context.getSharedPreferences("WAN_NAS", Context.MODE_PRIVATE).edit();
        editor.putString("NAS_ADDR_LIST", "[{\"IP\":\"127.0.0.1\",\"PORT\":" + port + "}]");
        editor.putLong("SAVE_TIME", System.currentTimeMillis());
        editor.putString("HOSTS_VER", "1");
        editor.commit();
    }

    private StandInServer() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        on("HOSTSREQUEST", new Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONArray hosts = new JSONArray();
                hosts.put(new JSONObject().put("IP", "127.0.0.1").put("PORT", port()));
                return new JSONObject().put("CODE", 100).put("HOSTSVER", "").put("HOSTS", hosts);
            }
        });
        on("TCSREQUEST", new Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                Integer tcsPort = mAddresses.get(request.optString("TCSTYPE"));
                return new JSONObject().put("CODE", 100).put("TCSIP", "127.0.0.1")
                        .put("TCSPORT", tcsPort == null ? port() : tcsPort);
            }
        });
        acceptAll(mSocket, "standin-tcp", new Client() {
            @Override
            public void serve(Socket client) {
                StandInServer.this.serve(client);
            }
        });
    }

    interface Client {
        void serve(Socket client);
    }

    /** Accepts connections for ever, each served on a daemon thread of its own. */
    static void acceptAll(final ServerSocket socket, final String name, final Client served) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                served.serve(client);
                            }
                        }, name);
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, name + "-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** TCSREQUEST answers this port (on 127.0.0.1) for tcsType instead of this server's own. */
    public void setAddress(String tcsType, int port) {
        mAddresses.put(tcsType, port);
    }

    public void on(String cmd, Command c) {
        mCommands.put(cmd, c);
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(10000);
            InputStream in = client.getInputStream();
            int length = Integer.parseInt(new String(read(in, 10), StandardCharsets.US_ASCII).trim());
            JSONObject request = new JSONObject(new String(read(in, length), StandardCharsets.UTF_8));
            JSONObject reply;
            Command command = mCommands.get(request.optString("CMD"));
            if (command == null) {
                reply = new JSONObject().put("CODE", 10007);
            } else {
                reply = command.answer(request);
            }
            if (reply == null) {
                return;
            }
            if (request.has("VER") && !reply.has("VER")) {
                reply.put("VER", request.get("VER"));
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            out.write(String.format("%010d", body.length).getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            // a request that can't be read or answered: the connection is closed without a reply
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] ret = new byte[length];
        int count = 0;
        while (count < length) {
            int n = in.read(ret, count, length - count);
            if (n < 0) {
                throw new IOException("closed");
            }
            count += n;
        }
        return ret;
    }
}
