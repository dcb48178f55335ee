/*
 * Stand-in for the key-adaptation server (JSONTransceiver server type KKK): answers
 * KeyAdapterProtocol's GETADAPTEDKEY from the data file standin/keyadapter.json. Apps listed there
 * get their entry; any other app gets the file's DEFAULT entry (not adapted yet, ask again after
 * expiry). Key points in the file are for its SCREEN size and are scaled to the requested size.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class KeyAdapterStandIn {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static boolean sInstalled;
    private static final Map<String, Integer> sRequests = new HashMap<String, Integer>();

    public static synchronized void install() {
        if (sInstalled) {
            return;
        }
        final JSONObject data = load();
        StandInServer.get().on("GETADAPTEDKEY", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                return adaptation(data, request);
            }
        });
        sInstalled = true;
    }

    /** How many times the adaptation of {@code pkg} was asked for. */
    public static synchronized int requests(String pkg) {
        Integer n = sRequests.get(pkg);
        return n == null ? 0 : n;
    }

    private static JSONObject adaptation(JSONObject data, JSONObject request) throws Exception {
        String pkg = request.optString("PKGNAME", null);
        if (pkg == null || !request.has("SCREENWIDTH") || !request.has("SCREENHEIGHT")) {
            return new JSONObject().put("CODE", 70005);
        }
        synchronized (KeyAdapterStandIn.class) {
            sRequests.put(pkg, requests(pkg) + 1);
        }
        JSONObject app = data.getJSONObject("APPS").optJSONObject(pkg);
        if (app == null) {
            app = data.getJSONObject("DEFAULT");
        }
        JSONArray screen = data.getJSONArray("SCREEN");
        int width = request.getInt("SCREENWIDTH");
        int height = request.getInt("SCREENHEIGHT");
        JSONArray keys = new JSONArray();
        JSONArray given = app.optJSONArray("KEYS");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject key = new JSONObject(given.getJSONObject(i).toString());
            key.put("X", scale(key.getInt("X"), width, screen.getInt(0)));
            key.put("Y", scale(key.getInt("Y"), height, screen.getInt(1)));
            keys.put(key);
        }
        return new JSONObject()
                .put("CODE", 100)
                .put("FLAG", app.getInt("FLAG"))
                .put("EXPIRED", System.currentTimeMillis() + data.getInt("EXPIREDAYS") * DAY)
                .put("ISPROMPT", app.optInt("ISPROMPT"))
                .put("MODEDESC", app.optString("MODEDESC"))
                .put("KEYS", keys);
    }

    /** -1 (unmapped) and 0 (keyboard key) stay as they are. */
    private static int scale(int v, int size, int fileSize) {
        return v <= 0 ? v : v * size / fileSize;
    }

    private static JSONObject load() {
        try {
            InputStream in = KeyAdapterStandIn.class.getResourceAsStream("keyadapter.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("standin/keyadapter.json", e);
        }
    }
}
