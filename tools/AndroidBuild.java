/*
 * Prepares Android resources for a build that has only the JDK: main unpacks the main and test
 * AARs, runs aapt once over the app's resources plus each main library's rewritten res-linked
 * copy, then writes each library's R class from its own R.txt using the ids aapt gave in the app's
 * R.txt, and finally writes the Robolectric config. unpack must run before the aapt command is
 * built, since linkableRes creates the res-linked directories the command looks for. Generated R
 * sources are rebuilt on every run, while unpacked AARs are reused through a .unpacked marker.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by antrun with the JDK alone):
 * unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
 * links the app's and the libraries' resources with aapt into the R classes and the resource APK
 * that Robolectric loads, and writes Robolectric's test_config.properties.
 * Usage: java tools/AndroidBuild.java BASEDIR BUILDDIR
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Given as a source file with its own values (src/main/java/androidx/cardview/R.java). */
    static final Set<String> GIVEN_R = Set.of("androidx.cardview");

    public static void main(String[] args) throws Exception {
        // The first argument is the project base directory and the second the build directory; a
        // missing argument throws ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        // Only the main libraries are kept: test AARs add classes, but their resources are not
        // linked and get no R class.
        List<Path> libs = unpack(build.resolve("aar-files/main"), build.resolve("aar"), build.resolve("classes"));
        unpack(build.resolve("aar-files/test"), build.resolve("aar-test"), build.resolve("test-aar-classes"));
        Path gen = build.resolve("generated-sources/r");
        // Clearing is needed because writeLibraryR skips any R.java that already exists, so stale
        // sources from an earlier run would survive.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = build.resolve("r-symbols");
        Files.createDirectories(symbols);

        // -m makes aapt create package directories under the -J output, and --auto-add-overlay
        // lets later -S directories add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString(), "-A", base.resolve("src/main/assets").toString()));
        // Library resources follow the app's own, in the sorted AAR order; a library without a res
        // directory adds nothing.
        for (Path lib : libs) {
            Path res = lib.resolve("res-linked");
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        cmd.addAll(List.of("--extra-packages", "com.veldavik.opsmobile.core:com.veldavik.opsmobile.parking",
                "-J", gen.toString(), "-F", build.resolve("resources.ap_").toString(),
                "--output-text-symbols", symbols.toString()));
        // aapt's output goes to this console; a nonzero exit stops the build before any library R
        // class is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Keys are "type name", so the line "int attr foo 0x7f010001" is stored as "attr foo"
        // mapping to "0x7f010001".
        Map<String, String> values = readSymbols(symbols.resolve("R.txt"));
        for (Path lib : libs) writeLibraryR(lib, values, gen);

        Properties config = new Properties();
        config.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        config.setProperty("android_merged_assets", base.resolve("src/main/assets").toString());
        config.setProperty("android_resource_apk", build.resolve("resources.ap_").toString());
        config.setProperty("android_custom_package", "com.veldavik.opsmobile");
        // Written under the classes output so the file is on the test class path.
        Path configFile = build.resolve("classes/com/android/tools/test_config.properties");
        Files.createDirectories(configFile.getParent());
        try (Writer w = Files.newBufferedWriter(configFile)) { config.store(w, null); }
    }

    /** Unzips each AAR once, and its classes.jar and libs/*.jar (classes and service registrations) into classesOut. */
    static List<Path> unpack(Path aarDir, Path outDir, Path classesOut) throws IOException {
        List<Path> libs = new ArrayList<>();
        // A missing directory yields an empty list, so a build with no test AARs still continues.
        if (!Files.isDirectory(aarDir)) return libs;
        List<Path> aars;
        // Sorting keeps the library order, and with it the -S order, the same across runs.
        try (var s = Files.list(aarDir)) { aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = outDir.resolve(name);
            // The directory is listed even when its unpacking is skipped, so aapt and
            // writeLibraryR still see every library.
            libs.add(dir);
            Path done = dir.resolve(".unpacked");
            // Work is skipped only while both the marker and the classes output exist; if the
            // classes output has been deleted, every AAR is extracted again.
            if (Files.exists(done) && Files.exists(classesOut)) continue;
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir, null, name);
            Path classesJar = dir.resolve("classes.jar");
            if (Files.exists(classesJar)) unzip(Files.newInputStream(classesJar), classesOut, ".class", name);
            Path jarLibs = dir.resolve("libs");
            if (Files.isDirectory(jarLibs)) {
                try (var s = Files.list(jarLibs)) {
                    for (Path j : s.toList()) unzip(Files.newInputStream(j), classesOut, ".class", name);
                }
            }
            linkableRes(dir);
            // The marker is written last, so an unpack interrupted partway is redone on the next
            // run.
            Files.writeString(done, "");
        }
        return libs;
    }

    static void unzip(InputStream in, Path dest, String onlyClassesSuffix, String owner) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Entries whose names contain ".." are skipped, so no entry resolves outside dest.
                if (e.isDirectory() || n.contains("..")) continue;
                if (onlyClassesSuffix != null) {
                    // module-info and multi-release version entries are dropped so the class
                    // output holds a single class per name.
                    if (n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
                    boolean module = n.startsWith("META-INF/") && n.endsWith(".kotlin_module");
                    // Each library's module file gets its owner's name as a prefix, e.g.
                    // META-INF/x.kotlin_module from library lib becomes
                    // META-INF/lib.x.kotlin_module, so libraries do not overwrite each other's.
                    if (module) n = "META-INF/" + owner + "." + n.substring("META-INF/".length());
                    else if (!n.endsWith(onlyClassesSuffix) && !n.startsWith("META-INF/services/")) continue;
                }
                Path out = dest.resolve(n);
                Files.createDirectories(out.getParent());
                // A class present in several jars ends up as the copy from the jar unzipped last.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** A copy of the AAR's res that Debian's aapt (API 29 framework) accepts. */
    static void linkableRes(Path lib) throws IOException {
        Path res = lib.resolve("res");
        if (!Files.isDirectory(res)) return;
        Path out = lib.resolve("res-linked");
        List<Path> files;
        try (var s = Files.walk(res)) { files = s.filter(Files::isRegularFile).toList(); }
        // Macros are gathered from all values directories before any file is written, so
        // references in every directory can be replaced.
        Map<String, String> macros = new HashMap<>(); // aapt2 <macro>s, which aapt does not know: inlined
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put("@macro/" + m.group(1), m.group(2).trim());
        }
        {
            for (Path f : files) {
                Path to = out.resolve(res.relativize(f).toString());
                String dirName = f.getParent().getFileName().toString();
                // Directories whose names do not look like a resource type with qualifiers are
                // left out.
                if (!dirName.matches("[a-z]+(-[a-zA-Z0-9+]+)*")) continue;
                // The pattern matches v30 to v99, so values-v31 is dropped while values-v21 is
                // kept.
                if (dirName.matches(".*-v(3[0-9]|[4-9][0-9])(-.*)?")) continue; // newer than the framework
                Files.createDirectories(to.getParent());
                if (f.toString().endsWith(".xml")) {
                    // Lines with the lStar attribute are removed, id tags become id items, percent
                    // dimens become fraction items, and attr declarations of android: attributes
                    // lose their format.
                    String xml = Files.readString(f).replaceAll("(?m)^.*android:lStar.*$\\n?", "")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<macro name=[^>]*>[^<]*</macro>", "")
                            .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                    // A macro reference is replaced only when followed by '<' or '"', that is, at
                    // the end of element text or of an attribute value.
                    for (var e : macros.entrySet()) xml = xml.replace(e.getKey() + "<", e.getValue() + "<").replace(e.getKey() + "\"", e.getValue() + "\"");
                    // Outside values, @id becomes @+id so an id used before the element that
                    // defines it is still created.
                    if (!dirName.startsWith("values")) xml = xml.replace("\"@id/", "\"@+id/"); // forward references
                    Files.writeString(to, dedupeAttrs(xml));
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Drops a second declaration of the same attr inside one declare-styleable (aapt refuses it). */
    static String dedupeAttrs(String xml) {
        // Each declare-styleable block is rebuilt separately, so the same attr in two different
        // blocks is kept in both.
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            StringBuilder block = new StringBuilder();
            // The -1 limit keeps trailing empty pieces so the block's lines round-trip; the extra
            // final newline is cut off on the appendReplacement line.
            for (String line : m.group().split("\n", -1)) {
                Matcher a = Pattern.compile("<attr name=\"([^\"]+)\"\\s*/>").matcher(line);
                // Only self-closing attr lines are checked: two lines <attr name="x"/> keep the
                // first and drop the second.
                if (a.find() && !seen.add(a.group(1))) continue;
                block.append(line).append('\n');
            }
            // quoteReplacement keeps '$' and '\' in the XML from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(block.substring(0, block.length() - 1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> v = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps array values such as "{ 0x1, 0x2 }" whole in the last piece.
            String[] p = line.split(" ", 4);
            if (p.length == 4) v.put(p[1] + " " + p[2], p[3]);
        }
        return v;
    }

    /** The library's own R class: the names of its R.txt with the values aapt gave them in the app. */
    static void writeLibraryR(Path lib, Map<String, String> values, Path gen) throws IOException {
        Path rTxt = lib.resolve("R.txt"), manifest = lib.resolve("AndroidManifest.xml");
        // Libraries without an R.txt, with an empty one or without a manifest get no R class.
        if (!Files.exists(rTxt) || Files.size(rTxt) == 0 || !Files.exists(manifest)) return;
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!pm.find()) return;
        String pkg = pm.group(1);
        // Packages given as source and the app's own packages are skipped; aapt writes the latter
        // itself.
        if (GIVEN_R.contains(pkg) || pkg.startsWith("com.veldavik.opsmobile")) return;
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        // When two libraries share a package, the first in sorted order writes the class.
        if (Files.exists(out)) return;
        List<String> lines = Files.readAllLines(rTxt);
        Map<String, String[]> arrays = new HashMap<>();
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p.length == 4 && p[0].equals("int[]")) {
                // "{ 0x7f010001, 0x7f010002 }" becomes two ids, and "{ }" an empty array.
                String[] ids = p[3].replaceAll("[{}]", "").trim().split("\\s*,\\s*");
                arrays.put(p[2], ids[0].isEmpty() ? new String[0] : ids);
            }
        }
        for (String line : lines) { // X_attr index entries name each slot of styleable X
            String[] p = line.split(" ", 4);
            if (p.length < 4 || !p[1].equals("styleable") || p[0].equals("int[]")) continue;
            // The longest matching prefix wins, so for Foo_Bar_size the styleable Foo_Bar is
            // chosen over Foo.
            String styleable = arrays.keySet().stream().filter(a -> p[2].startsWith(a + "_"))
                    .max(Comparator.comparingInt(String::length)).orElse(null);
            if (styleable == null) continue;
            String attr = p[2].substring(styleable.length() + 1);
            String[] ids = arrays.get(styleable);
            int i = Integer.parseInt(p[3].trim());
            // The slot gets the app's id for the attr, or "0" if the app has none; android_ attrs
            // keep the library's id, and an index past the array is ignored. The array is changed
            // in place for the next loop.
            if (!attr.startsWith("android_") && i < ids.length) ids[i] = values.getOrDefault("attr " + attr, "0");
        }
        // A TreeMap keeps the nested type classes sorted by name.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value;
            if (p[0].equals("int[]")) { // aapt's merged styleable (sorted by attr id) when the app has it
                // The library's patched array is used only when the app's R.txt has no styleable
                // of that name.
                value = values.getOrDefault("styleable " + p[2], "{ " + String.join(", ", arrays.get(p[2])) + " }");
            } else if (p[1].equals("styleable")) {
                value = values.getOrDefault("styleable " + p[2], p[3]);
            } else {
                // Other resources that aapt gave no id in the app are left out of the class.
                value = values.get(p[1] + " " + p[2]);
                if (value == null) continue;
            }
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order deletes children before their parent directories.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
