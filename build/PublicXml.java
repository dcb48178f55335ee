// Build step: pins every resource under res/ to the id that com/talvora/tvplay/R.java gives it,
// by writing values/public.xml (and values/ids.xml for the ids) for aapt.
// Usage: java build/PublicXml.java R.java RES_DIR OUT_public.xml
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublicXml {
    public static void main(String[] args) throws Exception {
        // The whole R.java is read into one string; the class and field patterns below work on
        // that text, not on compiled classes.
        String r = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
        File res = new File(args[1]);
        File out = new File(args[2]);

        // Holds "type/name" keys, e.g. "drawable/icon", for each resource a file under res
        // declares; an R field gets a public line only if its key is here, ids excepted.
        Set<String> defined = new HashSet<>();
        // Group 1 is the tag name and group 2 the name attribute; only opening tags with
        // whitespace after the tag name match.
        Pattern valueTag = Pattern.compile("<(string-array|integer-array|array|[a-z]+)\\s[^>]*?name=\"([^\"]+)\"[^>]*?>");
        Pattern typeAttr = Pattern.compile("type=\"([a-z]+)\"");
        File[] dirs = res.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // The resource type is the folder name up to its first dash, so drawable-hdpi and
                // drawable both give drawable.
                String type = dir.getName().split("-")[0];
                File[] files = dir.listFiles();
                if (files == null) continue;
                for (File f : files) {
                    if (type.equals("values")) {
                        if (f.getName().equals("public.xml")) continue;
                        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                        Matcher m = valueTag.matcher(xml);
                        while (m.find()) {
                            String tag = m.group(1);
                            // string-array and integer-array fold into array, the type under which
                            // R lists them.
                            if (tag.endsWith("array")) tag = "array";
                            // An item names its type in a type attribute, e.g. <item type="id"
                            // name="x"/> gives id/x; an item without one is not counted.
                            if (tag.equals("item")) {
                                Matcher t = typeAttr.matcher(m.group(0));
                                if (!t.find()) continue;
                                tag = t.group(1);
                            }
                            if (tag.equals("declare-styleable")) continue;
                            // Dots become underscores as in R field names, so a style Theme.Main
                            // is keyed style/Theme_Main.
                            defined.add(tag + "/" + m.group(2).replace('.', '_'));
                        }
                    } else {
                        String name = f.getName();
                        int dot = name.indexOf('.');
                        // File resources are keyed by the name before the first dot, so icon.9.png
                        // gives drawable/icon.
                        defined.add(type + "/" + (dot < 0 ? name : name.substring(0, dot)));
                    }
                }
            }
        }

        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Group 1 is an inner class of R, taken as the resource type; group 2 is its body up to
        // the first closing brace.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{([^}]*)\\}").matcher(r);
        Pattern field = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
        while (cls.find()) {
            String type = cls.group(1);
            if (type.equals("styleable")) continue;
            Matcher f = field.matcher(cls.group(2));
            while (f.find()) {
                String name = f.group(1);
                String v = f.group(2);
                // Parsed as long so a hex value with the top bit set still fits; it is printed
                // back as eight hex digits.
                long id = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
                // Ids skip the defined check: each one also gets an item in the ids.xml written
                // beside public.xml.
                if (type.equals("id")) {
                    ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                } else if (!defined.contains(type + "/" + name)) {
                    continue;
                }
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            }
        }
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(out.getParentFile(), "ids.xml").toPath(), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }
}
