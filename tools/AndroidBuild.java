/*
 * Work runs in a fixed order from main: sources are copied fresh, every AAR under target/aar/all
 * is unpacked, and only those also named in target/aar/main add resource folders and R packages. A
 * generated ids file is then written and passed to aapt after all other resource folders. State
 * between runs lives in the target directory: unpack leaves a stamp so later builds skip AARs
 * already extracted, while target/src and the R output folder are deleted and rebuilt each time. A
 * nonzero aapt exit throws before the test properties are written.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run at its initialize phase:
 * lays out the app's sources less the pom's exclusion list in target/src,
 * puts each AAR's classes on the class path (test-only AARs on the test one),
 * links the app's and the AARs' resources with Debian's aapt into R and target/resources.ap_,
 * and writes the test_config.properties that Robolectric reads.
 * Arguments: project dir, framework-res.apk, exclusion list (paths under src/main/java).
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "cl.solrotec.isci.transportinspector";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // The exclusion list arrives as one whitespace-separated argument; a missing third
        // argument or extra blanks yield no entries.
        List<String> excludes = Arrays.stream(args.length > 2 ? args[2].split("\\s+") : new String[0])
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
        Files.createDirectories(target.resolve("tmp"));
        layOutSources(base.resolve("src/main/java"), target.resolve("src"), excludes);

        // AARs are matched by file name alone: one in aar/all whose name is also in aar/main is a
        // main AAR, and any other goes to test-classes and adds no resources or packages.
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aar/all"))) {
            boolean main = mainAars.contains(aar.getFileName().toString());
            Path out = target.resolve("aar-unpacked").resolve(aar.getFileName().toString());
            unpack(aar, out, target.resolve(main ? "classes" : "test-classes"));
            if (!main) continue;
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
            Path rTxt = out.resolve("R.txt");
            // Only an AAR with a nonempty R.txt adds its manifest package to --extra-packages, so
            // aapt also writes an R class there; the app's own package is left out because -M
            // already covers it.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
                if (pkg != null && !pkg.equals(APP_PACKAGE)) packages.add(pkg);
            }
        }
        Path ids = target.resolve("ids/res");
        // Written after every AAR res folder is collected so the scan sees their layouts too, and
        // added last so it follows them in the -S order.
        writeIds(resDirs, ids.resolve("values/ids.xml"));
        resDirs.add(ids);

        Path rDir = target.resolve("generated-sources/r");
        // Cleared so R sources for packages no longer listed don't linger.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1]));
        // A folder that does not exist is skipped, so a missing src/main/res is simply not passed.
        for (Path r : resDirs) if (Files.isDirectory(r)) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Example: packages {c.d, a.b} are passed as "a.b:c.d", in the TreeSet's sorted order.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets path is written even when that folder does not exist and was not passed to
        // aapt.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void layOutSources(Path src, Path out, List<String> excludes) throws IOException {
        deleteTree(out);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                // Paths are compared with forward slashes on any OS. Example: an entry "cl/x/"
                // drops every file under that folder, while "cl/x/A.java" drops only that file.
                if (excludes.stream().anyMatch(e -> e.endsWith("/") ? rel.startsWith(e) : rel.equals(e))) continue;
                Path to = out.resolve(rel);
                Files.createDirectories(to.getParent());
                // Copying without options would throw if the file existed; the deleteTree above
                // leaves out empty.
                Files.copy(f, to);
            }
        }
    }

    /** Unzips an AAR once: its jars' classes into classesDir, the rest (res, R.txt, manifest) into out. */
    static void unpack(Path aar, Path out, Path classesDir) throws IOException {
        // The stamp is named after the classes folder, so an AAR that moves between classes and
        // test-classes is unpacked again; it is written only after a full extraction, so an
        // interrupted run redoes the work.
        Path stamp = out.resolve(".done-" + classesDir.getFileName());
        if (Files.exists(stamp)) return;
        deleteTree(out);
        Files.createDirectories(classesDir);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.endsWith(".jar")) {
                    // A jar inside the AAR is read into memory and walked as its own zip; its
                    // classes go straight into classesDir, where a file of the same path from
                    // another AAR is overwritten.
                    extractClasses(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), classesDir);
                } else if (name.startsWith("res/") && name.endsWith(".xml") && name.contains("/values")) {
                    write(out.resolve(name), fixValues(new String(zip.readAllBytes(), "UTF-8")).getBytes("UTF-8"));
                } else {
                    write(out.resolve(name), zip.readAllBytes());
                }
            }
        }
        // Makes sure out exists for the stamp even when the AAR held nothing but jars.
        Files.createDirectories(out);
        Files.writeString(stamp, "");
    }

    static void extractClasses(ZipInputStream jar, Path classesDir) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Jar metadata such as manifests and signature files is dropped, keeping only class
            // and resource entries.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            write(classesDir.resolve(e.getName()), jar.readAllBytes());
        }
    }

    /** What Debian's aapt v1 can't read in newer AAR values: id tags and format on android: attrs. */
    static String fixValues(String xml) {
        // Example: <id name="foo" /> becomes <item type="id" name="foo"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Declares every @+id that a layout or menu names, so that forward @id references link. */
    static void writeIds(List<Path> resDirs, Path file) throws IOException {
        Set<String> ids = new TreeSet<>();
        // Matches are gathered into a TreeSet, so each id is declared once and in sorted order;
        // every .xml file under a folder is scanned, not only layouts and menus.
        Pattern id = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path res : resDirs) {
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> files = Files.walk(res)) {
                for (Path f : files.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = id.matcher(Files.readString(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String i : ids) sb.append("  <item type=\"id\" name=\"").append(i).append("\"/>\n");
        write(file, sb.append("</resources>\n").toString().getBytes("UTF-8"));
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package= attribute anywhere in the text; null when there is none or no
        // manifest file.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as empty, so without aar/main every AAR is treated as test-only.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        // Sorting fixes the order in which AARs are unpacked and their res folders are handed to
        // aapt.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void write(Path f, byte[] data) throws IOException {
        Files.createDirectories(f.getParent());
        Files.write(f, data);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
