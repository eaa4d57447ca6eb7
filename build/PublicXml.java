/*
 * Collects resource names from the given folders, then walks R.java line by line and writes a
 * public entry for every R field whose type and name were found, using the field's own id. Names
 * come from three places: tags in values files, file names in other folders, and "@+id/"
 * declarations in XML files. The map is filled completely before R.java is read. When several
 * folders declare the same name, only the first folder's entry is kept.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes the public.xml that pins the ids of R.java for aapt, for each name whose resource exists.
 * Arguments: R.java, the public.xml to write, then the resource folders (the app's first).
 */
public class PublicXml {
    static final Pattern TYPE = Pattern.compile("static final class (\\w+)");
    static final Pattern FIELD = Pattern.compile("static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
    static final Pattern VALUE = Pattern.compile("<(string-array|integer-array|array|item|[a-z]+)\\s+(?:type=\"(\\w+)\"\\s+)?name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] args) throws IOException {
        // type -> (name as R spells it -> resource name)
        Map<String, Map<String, String>> found = new HashMap<>();
        // Arguments from index 2 on are resource folders, and entries that are not directories are
        // skipped. args[0] and args[1] must always be present.
        for (int i = 2; i < args.length; i++) {
            Path res = Path.of(args[i]);
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> files = Files.walk(res)) {
                // The cast turns the stream into an Iterable so the loop body may call
                // Files.readString; a lambda could not throw its IOException.
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // The type is the folder name up to its first dash, so "drawable-hdpi" and
                    // "values-en" give "drawable" and "values".
                    String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
                    String file = f.getFileName().toString();
                    if (type.equals("values")) {
                        Matcher m = VALUE.matcher(Files.readString(f));
                        while (m.find()) {
                            // A type attribute, before or after the name, wins over the tag: <item
                            // type="id" name="x"/> gives "id", while <string name="a"> gives
                            // "string".
                            String t = m.group(2) != null ? m.group(2) : m.group(4) != null ? m.group(4) : m.group(1);
                            // string-array, integer-array and array all fall under R's single
                            // "array" class.
                            if (t.endsWith("array")) t = "array";
                            add(found, t, m.group(3));
                        }
                    } else {
                        // The name is the file name up to its first dot, so "icon.9.png" gives
                        // "icon" under the folder's type.
                        add(found, type, file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.')));
                        if (file.endsWith(".xml")) {
                            Matcher m = NEW_ID.matcher(Files.readString(f));
                            while (m.find()) add(found, "id", m.group(1));
                        }
                    }
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            Matcher t = TYPE.matcher(line), f = FIELD.matcher(line);
            // A nested class line switches the current type. Fields before any class see a null
            // type and match nothing, since getOrDefault then returns the empty map.
            if (t.find()) type = t.group(1);
            else if (f.find() && found.getOrDefault(type, Map.of()).containsKey(f.group(1))) {
                // Ids are parsed as long so hex values above Integer.MAX_VALUE do not overflow.
                // 0x7f040001 and its decimal form print as the same eight padded hex digits.
                long id = f.group(2).startsWith("0x") ? Long.parseLong(f.group(2).substring(2), 16) : Long.parseLong(f.group(2));
                out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, found.get(type).get(f.group(1)), id));
            }
        }
        Files.writeString(Path.of(args[1]), out.append("</resources>\n"));
    }

    static void add(Map<String, Map<String, String>> found, String type, String name) {
        // R spells dots as underscores, so "Theme.App" is stored under the key "Theme_App" and the
        // original name is kept for output. putIfAbsent keeps the first folder's entry on
        // duplicates.
        found.computeIfAbsent(type, k -> new HashMap<>()).putIfAbsent(name.replace('.', '_'), name);
    }
}
