// Build step (run by the pom): unpacks each AAR's classes.jar into the class folders, writes an
// R class per AAR package from its R.txt (AARs ship none, yet their code reads one), and writes
// Robolectric's test_config.properties so that it loads the app's own resources.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {
    /**
     * Shared by every AAR in the run, so one type/name pair gets the same id in every package's R
     * class.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Per-type counter behind idFor; never reset between AARs.
     */
    static final Map<String, Integer> nextByType = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path rOut = target.resolve("generated-sources/aar-r");
        Files.createDirectories(target.resolve("generated-sources/r"));
        unpack(target.resolve("aars/main"), target.resolve("classes"), rOut);
        // Test AARs only add classes: with a null rOut no R class is written for them.
        unpack(target.resolve("aars/test"), target.resolve("test-classes"), null);
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Path base = target.getParent();
        // The file holds absolute paths, so the tests find the manifest and resource package from
        // any working directory.
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.braritec.asrkb\n");
    }

    static void unpack(Path dir, Path classes, Path rOut) throws Exception {
        if (!Files.isDirectory(dir)) return;
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) { ds.forEach(aars::add); }
        // Ids depend on the order idFor is first called, and directory listing order is
        // unspecified, so sorting keeps the ids the same from build to build.
        Collections.sort(aars);
        for (Path aar : aars) {
            String pkg = null, rTxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry e = zip.getEntry("classes.jar");
                if (e != null) extractJar(zip.getInputStream(e), classes);
                ZipEntry m = zip.getEntry("AndroidManifest.xml");
                if (m != null) {
                    // Only the first package="..." match counts; when nothing matches, pkg stays
                    // null and this AAR gets no R class.
                    Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(m).readAllBytes()));
                    if (mm.find()) pkg = mm.group(1);
                }
                ZipEntry r = zip.getEntry("R.txt");
                if (r != null) rTxt = new String(zip.getInputStream(r).readAllBytes());
            }
            if (rOut != null && pkg != null && rTxt != null) writeR(pkg, rTxt, rOut);
        }
    }

    static void extractJar(InputStream in, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Every classes.jar carries its own manifest, and copying them would leave only
                // the last one.
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path p = out.resolve(e.getName());
                Files.createDirectories(p.getParent());
                // A class present in two AARs ends up as the copy from the later AAR in sorted
                // order.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final List<String> TYPES = List.of("anim", "animator", "attr", "bool", "color", "dimen", "drawable",
            "font", "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals", "raw", "string",
            "style", "xml", "transition", "array", "fraction", "navigation");

    static int idFor(String type, String name) {
        return ids.computeIfAbsent(type + "/" + name, k -> {
            int t = TYPES.indexOf(type) + 1;
            int n = nextByType.merge(type, 1, Integer::sum);
            // Example: the first "attr" name (index 2, so t = 3) gets 0x7e030001. A type missing
            // from TYPES gets t = 0. Names stay distinct within a type up to 0xffff.
            return 0x7e000000 | (t << 16) | n;
        });
    }

    static void writeR(String pkg, String rTxt, Path rOut) throws IOException {
        // TreeMap orders the nested classes by type name; arrays keep their R.txt order.
        Map<String, StringBuilder> classes = new TreeMap<>();
        Map<String, String[]> arrays = new LinkedHashMap<>();
        List<String[]> indices = new ArrayList<>();
        for (String line : rTxt.split("\n")) {
            // An R.txt line reads "type kind name value"; the limit of 4 keeps an int[] value such
            // as "{ 0x7f010001, 0x7f010002 }" whole.
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) {
                arrays.put(p[2], p[3].replaceAll("[{}\\s]", "").split(","));
            } else if (p[1].equals("styleable")) {
                indices.add(new String[]{p[2], p[3]});
            } else {
                // The value in R.txt is dropped and a new id comes from idFor, so the ids match
                // the attr ids used in the styleable arrays.
                classes.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static final int ").append(p[2]).append(" = 0x")
                        .append(Integer.toHexString(idFor(p[1], p[2]))).append(";\n");
            }
        }
        StringBuilder st = new StringBuilder();
        for (Map.Entry<String, String[]> a : arrays.entrySet()) {
            String[] vals = a.getValue();
            // "{ }" splits into a single empty string, which stands for an empty array.
            if (vals.length == 1 && vals[0].isEmpty()) vals = new String[0];
            int[] out = new int[vals.length];
            for (int i = 0; i < vals.length; i++) out[i] = Integer.decode(vals[i]);
            for (String[] ix : indices) {
                if (!ix[0].startsWith(a.getKey() + "_")) continue;
                int i = Integer.parseInt(ix[1]);
                String attr = ix[0].substring(a.getKey().length() + 1);
                // The array slot named by index Foo_bar (attr "bar") gets bar's attr id. Slots
                // whose top byte is 0x01 hold platform android: ids and stay as they are. An index
                // past the array's end is ignored.
                if (i < out.length && (out[i] >>> 24) != 0x01) out[i] = idFor("attr", attr);
            }
            st.append("    public static final int[] ").append(a.getKey()).append(" = {");
            for (int i = 0; i < out.length; i++) st.append(i == 0 ? "" : ", ").append("0x").append(Integer.toHexString(out[i]));
            st.append("};\n");
        }
        // Index constants are copied as they stand from R.txt.
        for (String[] ix : indices) st.append("    public static final int ").append(ix[0]).append(" = ").append(ix[1]).append(";\n");
        if (st.length() > 0) classes.put("styleable", st);
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet())
            src.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
        src.append("}\n");
        Path f = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
    }
}
