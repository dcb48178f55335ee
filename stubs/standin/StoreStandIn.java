/*
 * Stand-in for the store's servers: the TVCMS content server (catalogue, search, comments,
 * armory, hot keys, upgrades, download URLs) on StandInServer, with icons, screenshots and
 * packages on HttpStandIn. Everything is computed from the class path file standin/store.json;
 * posted comments are kept in memory for the life of the test JVM.
 * - PAGE {NO, SIZE}: NO counts from zero, SIZE 0 means all.
 * - Unknown APPID / node: CODE 10006; token commands without TOKEN: 40001.
 * - GETURLBYID: "Fraction" when VERSIONCODE (installed) is in the app's FRACTIONFROM, else the
 *   app's TYPE ("Integer" APK or "ZipInteger" data zip); a paid app (FEE > 0) only after a test's
 *   own setPurchased(appId, true). URL paths: /pkg/<package>_<version>.apk|.zip and
 *   /pkg/<package>_<from>_<to>.zip (patch); apk(appId, version) gives an APK's bytes to a test.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StoreStandIn {
    private static final int OK = 100;
    private static final int CONTENT_ERROR = 10006;
    private static final int TOKEN_ERROR = 40001;

    private static JSONObject sNodes;
    private static final LinkedHashMap<String, JSONObject> sApps = new LinkedHashMap<String, JSONObject>();
    private static JSONArray sHotKeys;
    private static final Set<String> sPurchased = new HashSet<String>();

    private StoreStandIn() {
    }

    /** Registers the TVCMS commands on StandInServer.get() (again on each call: a test may override one). */
    public static synchronized void install() {
        load();
        StandInServer server = StandInServer.get();
        server.on("FINDBYID", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null) {
                    return code(CONTENT_ERROR);
                }
                String type = request.optString("TYPE");
                JSONObject out = new JSONObject();
                if (!"Fraction".equals(type)) {
                    item(app, out);
                }
                if (!"Summary".equals(type)) {
                    out.put("APPID", app.getString("APPID"));
                    out.put("UPDATEDTIME", app.getString("UPDATEDTIME"));
                    out.put("APPDESCRIBE", app.getString("APPDESCRIBE"));
                    out.put("RAIDERSURL", app.getString("RAIDERSURL"));
                }
                return code(OK).put("APP", out);
            }
        });
        server.on("FINDSCREENSBYID", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null) {
                    return code(CONTENT_ERROR);
                }
                JSONArray screens = new JSONArray();
                for (int i = 0; i < app.getInt("SCREENS"); i++) {
                    screens.put(HttpStandIn.get().path("/shot/" + app.getString("APPID") + "_" + i + ".png"));
                }
                return code(OK).put("SCREENS", screens);
            }
        });
        server.on("GETNODE", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                String id = request.optString("TYPE") + "_" + request.optString("ID");
                JSONObject node = sNodes.optJSONObject(id);
                if (node == null) {
                    return code(CONTENT_ERROR);
                }
                return node(id, node, code(OK));
            }
        });
        server.on("GETCHILDRENCOUNT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject node = sNodes.optJSONObject(request.optString("TYPE") + "_" + request.optString("ID"));
                if (node == null) {
                    return code(CONTENT_ERROR);
                }
                return code(OK).put("CHILDRENCOUNT", String.valueOf(node.getJSONArray("CHILDREN").length()));
            }
        });
        server.on("GETCONTENTS", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject node = sNodes.optJSONObject(request.optString("TYPE") + "_" + request.optString("ID"));
                if (node == null) {
                    return code(CONTENT_ERROR);
                }
                List<String> children = new ArrayList<String>();
                JSONArray all = node.getJSONArray("CHILDREN");
                for (int i = 0; i < all.length(); i++) {
                    children.add(all.getString(i));
                }
                JSONArray nodes = new JSONArray();
                for (String child : page(children, request.optJSONObject("PAGE"))) {
                    if (sApps.containsKey(child)) {
                        nodes.put(item(sApps.get(child), new JSONObject().put("TYPE", "APP")));
                    } else {
                        int separator = child.indexOf('_');
                        nodes.put(node(child, sNodes.getJSONObject(child), new JSONObject()
                                .put("TYPE", child.substring(0, separator)).put("ID", child.substring(separator + 1))));
                    }
                }
                return code(OK).put("NODES", nodes);
            }
        });
        server.on("FINDBYKEYWORD", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                String keyword = request.optString("KEYWORD").toLowerCase(Locale.ROOT);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject app : sApps.values()) {
                    if (keyword.length() > 0 && searchText(app).contains(keyword)) {
                        found.add(app);
                    }
                }
                JSONArray apps = new JSONArray();
                for (JSONObject app : page(found, request.optJSONObject("PAGE"))) {
                    apps.put(item(app, new JSONObject()));
                }
                return code(OK).put("APPS", apps);
            }
        });
        server.on("FINDUPGRADE", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                if (request.optString("TOKEN").length() == 0) {
                    return code(TOKEN_ERROR);
                }
                JSONArray installed = request.getJSONArray("APPS");
                JSONArray apps = new JSONArray();
                for (int i = 0; i < installed.length(); i++) {
                    JSONObject local = installed.getJSONObject(i);
                    for (JSONObject app : sApps.values()) {
                        if (app.getString("APPPACKAGENAME").equals(local.getString("APPPACKAGENAME"))
                                && app.getInt("VERSIONCODE") > local.getInt("VERSIONCODE")) {
                            apps.put(item(app, new JSONObject()).put("UPDATEFLAG", 1));
                        }
                    }
                }
                return code(OK).put("APPS", apps);
            }
        });
        server.on("GETURLBYID", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                if (request.optString("TOKEN").length() == 0) {
                    return code(TOKEN_ERROR);
                }
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null) {
                    return code(CONTENT_ERROR);
                }
                String id = app.getString("APPID");
                int target = request.optInt("TARGETVERSIONCODE", app.getInt("VERSIONCODE"));
                synchronized (sPurchased) {
                    if (app.getInt("FEE") > 0 && !sPurchased.contains(id)) {
                        return code(CONTENT_ERROR);
                    }
                }
                if (target < 1 || target > app.getInt("VERSIONCODE")) {
                    return code(CONTENT_ERROR);
                }
                String path;
                String type;
                byte[] data;
                int local = request.optInt("VERSIONCODE", -1);
                if (local > 0 && local < target && contains(app.optJSONArray("FRACTIONFROM"), local)) {
                    type = "Fraction";
                    path = "/pkg/" + app.getString("APPPACKAGENAME") + "_" + local + "_" + target + ".zip";
                    data = patch(app, local, target);
                } else if ("ZipInteger".equals(app.getString("TYPE"))) {
                    type = "ZipInteger";
                    path = "/pkg/" + app.getString("APPPACKAGENAME") + "_" + target + ".zip";
                    data = dataZip(app, target);
                } else {
                    type = "Integer";
                    path = "/pkg/" + app.getString("APPPACKAGENAME") + "_" + target + ".apk";
                    data = apk(app, target);
                }
                HttpStandIn.get().put(path, data);
                return code(OK).put("URL", HttpStandIn.get().path(path)).put("TYPE", type).put("MD5", md5(data));
            }
        });
        server.on("GETCOMMENTCOUNT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null) {
                    return code(CONTENT_ERROR);
                }
                synchronized (app) {
                    return code(OK).put("RATINGCOUNT", app.getJSONArray("COMMENTS").length());
                }
            }
        });
        server.on("FINDCOMMENT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null) {
                    return code(CONTENT_ERROR);
                }
                List<JSONObject> comments = new ArrayList<JSONObject>();
                synchronized (app) {
                    JSONArray all = app.getJSONArray("COMMENTS");
                    for (int i = all.length() - 1; i >= 0; i--) {
                        comments.add(new JSONObject(all.getJSONObject(i).toString()).put("NO", i + 1));
                    }
                }
                return code(OK).put("COMMENTS", new JSONArray(page(comments, request.optJSONObject("PAGE"))));
            }
        });
        server.on("RECORDCOMMENT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                if (request.optString("TOKEN").length() == 0) {
                    return code(TOKEN_ERROR);
                }
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null || request.optString("COMMENTS").trim().length() == 0) {
                    return code(CONTENT_ERROR);
                }
                synchronized (app) {
                    app.getJSONArray("COMMENTS").put(new JSONObject()
                            .put("COMMENTBYUSERNAME", "Player")
                            .put("PHOTO", "0")
                            .put("STARRATING", request.getDouble("STARRATING"))
                            .put("COMMENTS", request.getString("COMMENTS"))
                            .put("COMMENTTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())));
                }
                return code(OK);
            }
        });
        server.on("GETARMORY", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                JSONObject app = sApps.get(request.optString("APPID"));
                if (app == null) {
                    return code(CONTENT_ERROR);
                }
                return code(OK).put("ARMORY", app.getJSONArray("ARMORY"));
            }
        });
        server.on("FINDHOTKEYS", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                List<JSONObject> keys = new ArrayList<JSONObject>();
                for (int i = 0; i < sHotKeys.length(); i++) {
                    keys.add(sHotKeys.getJSONObject(i));
                }
                return code(OK).put("HOTKEYS", new JSONArray(page(keys, request.optJSONObject("PAGE"))));
            }
        });
    }

    /** A test's own call marks a paid app as bought (only then GETURLBYID hands out its package). */
    public static void setPurchased(String appId, boolean purchased) {
        synchronized (sPurchased) {
            if (purchased) {
                sPurchased.add(appId);
            } else {
                sPurchased.remove(appId);
            }
        }
    }

    /** The plain APK (a zip) of an app's version, as GETURLBYID serves it ("Integer"). */
    public static byte[] apk(String appId, int versionCode) {
        load();
        try {
            return apk(sApps.get(appId), versionCode);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- catalogue ----

    private static synchronized void load() {
        if (sNodes != null) {
            return;
        }
        try {
            InputStream in = StoreStandIn.class.getClassLoader().getResourceAsStream("standin/store.json");
            JSONObject store = new JSONObject(new String(HttpStandIn.readAll(in), StandardCharsets.UTF_8));
            JSONArray apps = store.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                sApps.put(app.getString("APPID"), app);
            }
            sHotKeys = store.getJSONArray("hotkeys");
            sNodes = store.getJSONObject("nodes");
            HttpStandIn http = HttpStandIn.get();
            for (String id : names(sNodes)) {
                http.put("/icon/" + id + ".png", png(colour(id), 32, 32));
            }
            for (JSONObject app : sApps.values()) {
                String id = app.getString("APPID");
                http.put("/icon/" + id + ".png", png(colour(id), 64, 64));
                for (int i = 0; i < app.getInt("SCREENS"); i++) {
                    http.put("/shot/" + id + "_" + i + ".png", png(colour(id + "_" + i), 160, 90));
                }
                String pkg = app.getString("APPPACKAGENAME");
                for (int version = 1; version <= app.getInt("VERSIONCODE"); version++) {
                    if ("ZipInteger".equals(app.getString("TYPE"))) {
                        http.put("/pkg/" + pkg + "_" + version + ".zip", dataZip(app, version));
                    } else {
                        http.put("/pkg/" + pkg + "_" + version + ".apk", apk(app, version));
                    }
                    if (contains(app.optJSONArray("FRACTIONFROM"), version)) {
                        http.put("/pkg/" + pkg + "_" + version + "_" + app.getInt("VERSIONCODE") + ".zip",
                                patch(app, version, app.getInt("VERSIONCODE")));
                    }
                }
            }
        } catch (Exception e) {
            sNodes = null;
            throw new RuntimeException("standin/store.json", e);
        }
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<String>();
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        return names;
    }

    private static JSONObject code(int code) throws Exception {
        return new JSONObject().put("CODE", code);
    }

    private static JSONObject item(JSONObject app, JSONObject out) throws Exception {
        String id = app.getString("APPID");
        JSONArray comments = app.getJSONArray("COMMENTS");
        double rating = app.getDouble("STARRATING");
        synchronized (app) {
            if (comments.length() > 0) {
                rating = 0;
                for (int i = 0; i < comments.length(); i++) {
                    rating += comments.getJSONObject(i).getDouble("STARRATING");
                }
                rating = Math.round(rating * 10 / comments.length()) / 10.0;
            }
            out.put("RATINGCOUNT", comments.length());
        }
        return out.put("APPID", id)
                .put("APPNAME", app.getString("APPNAME"))
                .put("APPPACKAGENAME", app.getString("APPPACKAGENAME"))
                .put("ICONDOWNLOADURL", HttpStandIn.get().path("/icon/" + id + ".png"))
                .put("APPPROVIDERNAME", app.getString("APPPROVIDERNAME"))
                .put("STARRATING", rating)
                .put("FEE", app.getInt("FEE"))
                .put("APPFILESIZE", packageSize(app))
                .put("VERSINGNAME", app.getInt("VERSIONCODE") + ".0")
                .put("VERSIONCODE", app.getInt("VERSIONCODE"))
                .put("UPDATEFLAG", app.getInt("UPDATEFLAG"))
                .put("RANKCHANGE", app.getInt("RANKCHANGE"))
                .put("DOWNLOADCOUNT", app.getInt("DOWNLOADCOUNT"));
    }

    private static JSONObject node(String id, JSONObject node, JSONObject out) throws Exception {
        out.put("NAME", node.getString("NAME")).put("ICONURL", HttpStandIn.get().path("/icon/" + id + ".png"));
        if (node.has("DESC")) {
            out.put("DESC", node.getString("DESC"));
        }
        return out;
    }

    private static String searchText(JSONObject app) throws Exception {
        StringBuilder text = new StringBuilder(app.getString("APPNAME")).append('\n')
                .append(app.getString("APPPROVIDERNAME"));
        for (String id : names(sNodes)) {
            JSONArray children = sNodes.getJSONObject(id).getJSONArray("CHILDREN");
            for (int i = 0; i < children.length(); i++) {
                if (children.getString(i).equals(app.getString("APPID")) && id.startsWith("Category_")) {
                    text.append('\n').append(sNodes.getJSONObject(id).getString("NAME"));
                }
            }
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    /** PAGE {NO, SIZE}: NO counts from zero; no PAGE or SIZE 0 gives everything. */
    private static <T> List<T> page(List<T> all, JSONObject page) {
        if (page == null) {
            return all;
        }
        int size = page.optInt("SIZE", 0);
        if (size <= 0) {
            return all;
        }
        int from = page.optInt("NO", 0) * size;
        List<T> out = new ArrayList<T>();
        for (int i = Math.max(from, 0); i < from + size && i < all.size(); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static boolean contains(JSONArray array, int value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    // ---- packages ----

    private static int packageSize(JSONObject app) throws Exception {
        int version = app.getInt("VERSIONCODE");
        return "ZipInteger".equals(app.getString("TYPE")) ? dataZip(app, version).length : apk(app, version).length;
    }

    /** Files of an app's version: classes.dex and res/raw/data.txt change, assets/buildN.txt is per version. */
    private static LinkedHashMap<String, byte[]> files(JSONObject app, int version) throws Exception {
        String pkg = app.getString("APPPACKAGENAME");
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("AndroidManifest.xml", ("package=" + pkg + " versionCode=" + version + "\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder dex = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            dex.append("code line ").append(i).append(i == 20 ? " v" + version : "").append('\n');
        }
        files.put("classes.dex", dex.toString().getBytes(StandardCharsets.UTF_8));
        files.put("res/raw/data.txt", (app.getString("APPNAME") + " data, version " + version + "\n").getBytes(StandardCharsets.UTF_8));
        files.put("assets/build" + version + ".txt", ("build " + version + "\n").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    private static byte[] apk(JSONObject app, int version) throws Exception {
        return zip(files(app, version));
    }

    /** ZipInteger: the APK at the top level and the data files beside it. */
    private static byte[] dataZip(JSONObject app, int version) throws Exception {
        String pkg = app.getString("APPPACKAGENAME");
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put(pkg + ".apk", apk(app, version));
        files.put(pkg + "/data" + version + ".obb", ("data pack of " + pkg + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    /**
     * Fraction: "_update_info.txt" and "_update_file_N" as Change.changeFiles reads them
     * ("u1/name" patches a file in place with one segment; "d/name" deletes; "n/name" adds).
     */
    private static byte[] patch(JSONObject app, int from, int to) throws Exception {
        LinkedHashMap<String, byte[]> oldFiles = files(app, from);
        LinkedHashMap<String, byte[]> newFiles = files(app, to);
        StringBuilder info = new StringBuilder();
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        int n = 0;
        for (String name : newFiles.keySet()) {
            byte[] now = newFiles.get(name);
            byte[] was = oldFiles.get(name);
            if (was == null) {
                info.append("n/").append(name).append('\n');
                out.put("_update_file_" + n++, now);
            } else if (!java.util.Arrays.equals(was, now)) {
                info.append("u1/").append(name).append('\n');
                out.put("_update_file_" + n++, segment(was, now));
            }
        }
        for (String name : oldFiles.keySet()) {
            if (!newFiles.containsKey(name)) {
                info.append("d/").append(name).append('\n');
            }
        }
        LinkedHashMap<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
        zip.put("_update_info.txt", info.toString().getBytes(StandardCharsets.UTF_8));
        zip.putAll(out);
        return zip(zip);
    }

    /** One segment: keep the common head, replace the middle, keep the common tail (4-byte fields). */
    private static byte[] segment(byte[] was, byte[] now) {
        int head = 0;
        while (head < was.length && head < now.length && was[head] == now[head]) {
            head++;
        }
        int tail = 0;
        while (tail < was.length - head && tail < now.length - head
                && was[was.length - 1 - tail] == now[now.length - 1 - tail]) {
            tail++;
        }
        int len1 = was.length - head - tail;
        int len2 = now.length - head - tail;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x3F);
        for (int value : new int[] { head, len1, len2 }) {
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
        }
        out.write(now, head, len2);
        return out.toByteArray();
    }

    private static byte[] zip(LinkedHashMap<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : files.keySet()) {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(1700000000000L);
            zip.putNextEntry(entry);
            zip.write(files.get(name));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // ---- pictures ----

    private static int colour(String id) {
        int[] palette = { 0x2E7D32, 0x1565C0, 0xC62828, 0x6A1B9A, 0xEF6C00, 0x00838F, 0x4E342E, 0x283593 };
        return palette[Math.abs(id.hashCode() % palette.length)];
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, p = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        writeInt(png, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

}
