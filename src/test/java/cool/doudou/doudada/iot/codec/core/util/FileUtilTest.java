/*
 * Tests `FileUtil` against real files in a temporary directory. It covers unpacking a bundle zip
 * under a manufacturer/product subpath and reading `package.json` and `Bundle-SymbolicName` back
 * from it. It also covers joining path parts, errors for missing inputs, and a write/read round
 * trip. The static `jar` helper builds manifest-only jars and is shared with the
 * auto-configuration test.
 */
package cool.doudou.doudada.iot.codec.core.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

public class FileUtilTest {

    @TempDir
    File dir;

    /**
     * Headers are name, value pairs; an odd count throws `ArrayIndexOutOfBoundsException` when
     * reading the missing value.
     */
    public static File jar(File file, String... headers) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        for (int i = 0; i < headers.length; i += 2) {
            manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
        }
        // Closing at once produces a jar that holds only its manifest, which is all the callers
        // read.
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }

    @Test
    void unzipsBundleZipAndReadsPackageAndSymbolicName() throws IOException {
        File zip = new File(dir, "bundle.zip");
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
            zipOut.putNextEntry(new ZipEntry("codec.jar"));
            // The jar is first built as a file, then copied into the zip as the entry `codec.jar`.
            zipOut.write(java.nio.file.Files.readAllBytes(jar(new File(dir, "codec.jar"), "Bundle-SymbolicName", "demo.codec").toPath()));
            zipOut.putNextEntry(new ZipEntry("package.json"));
            zipOut.write("{\"name\":\"demo\"}".getBytes(StandardCharsets.UTF_8));
        }
        String bundlePath = new File(dir, "bundle").getPath();
        // For ids m1 and p1 this yields a subpath that the assertion below expects as m1/p1.
        String parentPath = FileUtil.getParentPath("m1", "p1");

        List<String> names = FileUtil.unzip(dir.getPath(), "bundle.zip", bundlePath, parentPath);

        // Names come back in zip entry order and are relative, without the bundle path or subpath.
        assertEquals(List.of("codec.jar", "package.json"), names);
        assertTrue(new File(bundlePath, "m1/p1/codec.jar").isFile());
        assertEquals("demo", FileUtil.getPackage(bundlePath, parentPath, "package.json").getString("name"));
        assertEquals("demo.codec", FileUtil.getSymbolicName(bundlePath, parentPath, "codec.jar"));
        // A missing zip yields null, not an exception.
        assertNull(FileUtil.unzip(dir.getPath(), "missing.zip", bundlePath, parentPath));
    }

    @Test
    void getParentPathSkipsEmptyParts() {
        // An empty or null part is dropped rather than leaving a stray separator, and two empty
        // parts give an empty string.
        assertEquals("p1", FileUtil.getParentPath("", "p1"));
        assertEquals("m1", FileUtil.getParentPath("m1", null));
        assertEquals("", FileUtil.getParentPath("", ""));
    }

    @Test
    void missingPackageOrHeaderThrows() throws IOException {
        // A missing `package.json` is expected to throw, unlike `read`, which gives an empty
        // string below.
        assertThrows(RuntimeException.class, () -> FileUtil.getPackage(dir.getPath(), "m1", "package.json"));
        jar(new File(dir, "plain.jar"), "Bundle-Name", "plain");
        // A valid jar without `Bundle-SymbolicName` is expected to fail with exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> FileUtil.getSymbolicName(dir.getPath(), "", "plain.jar"));
        assertEquals("Bundle-SymbolicName not set", e.getMessage());
    }

    @Test
    void writeThenReadAndMissingReadsEmpty() throws IOException {
        // The directory a/b does not exist yet, so `write` is expected to create it.
        FileUtil.write(new File(dir, "a/b").getPath(), "c.txt", "hello");
        assertEquals("hello", FileUtil.read(new File(dir, "a/b").getPath(), "c.txt"));
        assertEquals("", FileUtil.read(dir.getPath(), "none.txt"));
    }

}
