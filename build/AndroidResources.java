/*
 * Prepares Android resources for the Maven build so Robolectric tests can run against real
 * resources. It unpacks every AAR under target/aars, first passing a colorpicker AAR through
 * Jetifier, and copies each library's classes.jar contents into target/classes. It collects each
 * library's res folder and manifest package into one aapt command. That command writes the R
 * sources and a resource apk. It then compiles those R sources into target/classes and writes a
 * Robolectric config file that names the apk. The steps must run in this order: aapt needs every
 * library unpacked, and javac needs aapt's generated sources.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by Maven (antrun) before compiling: jetifies the colour picker AAR, puts the
 * classes of every AAR in target/aars into target/classes, builds the R classes and the resource
 * apk with Debian's aapt, and points Robolectric at that apk. Its argument is the target folder.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        // Made absolute because this path is written verbatim into the test config, and the tests
        // read it from a different working directory.
        Path apk = target.resolve("resources.apk").toAbsolutePath();
        // The list starts with the app's own manifest, assets and res folder; the loop below
        // appends one -S per library res folder, and --auto-add-overlay lets those folders add
        // resources that the app's res does not declare.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", "src/main/assets",
                "-J", gen.toString(), "-F", apk.toString(), "-S", "src/main/res"));
        // Manifest packages of libraries that declare resources; aapt's --extra-packages gets them
        // so it writes an R class in each library package as well as the app's.
        List<String> packages = new ArrayList<>();
        Files.createDirectories(gen);
        List<Path> aars;
        try (var list = Files.list(target.resolve("aars"))) {
            // Sorted so the order of the -S folders and of the packages is the same on every
            // build.
            aars = list.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            // Jetifier rewrites this library's support-library references to AndroidX; the
            // converted copy replaces aar for the rest of the iteration, so only the jetified
            // archive is unpacked.
            if (name.startsWith("colorpicker-")) {
                Path jetified = target.resolve(name + "-jetified.aar");
                Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false,
                        false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
                        .transform2(Set.of(new FileMapping(aar.toFile(), jetified.toFile())), true, false);
                aar = jetified;
            }
            Path dir = target.resolve("aar").resolve(name);
            unzip(Files.newInputStream(aar), dir);
            // An AAR without classes.jar contributes only resources; otherwise its classes land
            // beside the app's compiled classes.
            if (Files.exists(dir.resolve("classes.jar"))) {
                unzip(Files.newInputStream(dir.resolve("classes.jar")), classes);
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                aapt.add("-S");
                aapt.add(dir.resolve("res").toString());
            }
            Path symbols = dir.resolve("R.txt");
            // An absent or empty R.txt means the library declares no resources, so no R class is
            // generated for its package; a manifest without a package attribute is skipped the
            // same way.
            if (Files.exists(symbols) && Files.size(symbols) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        aapt.add("--extra-packages");
        aapt.add(String.join(":", packages));
        // inheritIO sends aapt's messages to the build log; any nonzero exit stops the build
        // before stale R classes could be compiled.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // Every .java file aapt generated under gen is compiled straight into target/classes, next
        // to the library classes.
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString()));
        try (var walk = Files.walk(gen)) {
            walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R failed");
        }
        // Robolectric looks for this resource on the test classpath and loads the apk named by
        // android_resource_apk instead of building resources itself.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n");
    }

    /**
     * Extracts every file entry of the stream under dir and closes the stream when done. Directory
     * entries are skipped because each file creates its own parent folders. REPLACE_EXISTING lets
     * a rerun, or jars holding the same entry, overwrite earlier output. Files.copy reads only up
     * to the end of the current entry.
     */
    static void unzip(InputStream in, Path dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
