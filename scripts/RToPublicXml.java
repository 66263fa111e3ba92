// Usage: java scripts/RToPublicXml.java <committed R.java> <res dir> > <res dir>/values/public.xml
// Pins every id of a committed aapt-v1 R.java so that aapt (v1) re-creates exactly those ids.
// Only resources that the res dir holds are listed (aapt refuses a public entry with no resource):
// a file res/<type>[-qualifier]/<name>.*, a values item <type name="name">, an attr declared in
// values, or an id that a layout or menu declares with @+id/. Names with '.' are mapped back from
// the R field names (R.style.Theme_Mogg is the style "Theme.Mogg").
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class RToPublicXml {
    public static void main(String[] a) throws Exception {
        Path res = Path.of(a[1]);
        Map<String, String> dotted = new HashMap<>();
        Set<String> held = new HashSet<>();   // "type/name"
        Pattern item = Pattern.compile("<(\\w+)[^>]*?\\bname=\"([^\"]+)\"[^>]*?(?:type=\"(\\w+)\")?");
        Pattern plusId = Pattern.compile("@\\+id/(\\w+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                String dir = p.getParent().getFileName().toString(), type = dir.split("-")[0];
                String file = p.getFileName().toString();
                if (file.equals("public.xml")) continue;
                String text = file.endsWith(".xml") ? Files.readString(p) : "";
                if (type.equals("values")) {
                    Matcher m = item.matcher(text);
                    while (m.find()) {
                        String tag = m.group(1), name = m.group(2);
                        if (tag.equals("declare-styleable")) continue;
                        String t = tag.equals("item") && m.group(3) != null ? m.group(3)
                                : tag.equals("string-array") || tag.equals("integer-array") ? "array" : tag;
                        held.add(t + "/" + name);
                        if (name.contains(".")) dotted.put(name.replace('.', '_'), name);
                    }
                } else {
                    held.add(type + "/" + file.substring(0, file.indexOf('.')));
                }
                Matcher m = plusId.matcher(text);
                while (m.find()) held.add("id/" + m.group(1));
            }
        }
        String src = Files.readString(Path.of(a[0]));
        Pattern cls = Pattern.compile("public\\s+static\\s+final\\s+class\\s+(\\w+)\\s*\\{");
        Pattern fld = Pattern.compile("public\\s+static\\s+final\\s+int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]{8})\\s*;");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated from the committed R.java by scripts/RToPublicXml.java: do not edit -->\n<resources>\n");
        Matcher c = cls.matcher(src);
        List<String> types = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        while (c.find()) { types.add(c.group(1)); starts.add(c.end()); }
        for (int i = 0; i < types.size(); i++) {
            String type = types.get(i);
            if (type.equals("styleable")) continue;   // int[] + indexes, not resources
            int end = i + 1 < types.size() ? starts.get(i + 1) : src.length();
            Matcher f = fld.matcher(src.substring(starts.get(i), end));
            while (f.find()) {
                String name = type.equals("id") ? f.group(1) : dotted.getOrDefault(f.group(1), f.group(1));
                if (!held.contains(type + "/" + name)) continue;
                // aapt v1 checks public.xml before it collects @+id/ from layouts, so each id
                // must also be declared as a values item, or aapt says "... is not defined".
                if (type.equals("id"))
                    out.append("    <item type=\"id\" name=\"").append(name).append("\" />\n");
                out.append("    <public type=\"").append(type).append("\" name=\"").append(name)
                   .append("\" id=\"").append(f.group(2).toLowerCase()).append("\" />\n");
            }
        }
        System.out.print(out.append("</resources>\n"));
    }
}
