/*
 * Filesystem helpers for a layout where a subdirectory built from two ids sits under a configured
 * root. getParentPath builds that relative subdirectory, and the other methods resolve it against
 * a root to unpack a zip through ZipUtil, parse a JSON file, or read Bundle-SymbolicName from a
 * jar manifest. Missing input is reported differently: unzip returns null, read returns an empty
 * string, and getPackage and getSymbolicName throw RuntimeException.
 */
package cool.doudou.doudada.iot.codec.core.util;

import com.alibaba.fastjson2.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.springframework.util.StringUtils;

public class FileUtil {

    /**
     * 获取父路径
     */
    public static String getParentPath(String manufactureId, String productId) {
        // Example: ("m1", "p1") gives "m1/p1" on Unix, ("", "p1") gives "p1", and null or empty
        // for both gives "", which resolves to the root itself.
        String parentPath = "";
        if (StringUtils.hasLength(manufactureId)) {
            parentPath = manufactureId;
        }
        if (StringUtils.hasLength(productId)) {
            // The separator is added only after a manufacturer part, so the result never starts
            // with a separator.
            if (!"".equals(parentPath)) {
                parentPath += File.separator;
            }
            parentPath += productId;
        }
        return parentPath;
    }

    /**
     * 解压bundle.zip
     */
    public static List<String> unzip(String zipPath, String zipFileName, String bundlePath, String parentPath) {
        File zipFile = new File(zipPath, zipFileName);
        if (!zipFile.exists()) {
            // Null rather than an empty list, so callers must check for it before iterating.
            return null;
        }

        File bundleParentFile = new File(bundlePath, parentPath);
        if (!bundleParentFile.exists()) {
            // The extraction target is created first, so ZipUtil receives an existing absolute
            // directory.
            bundleParentFile.mkdirs();
        }

        return ZipUtil.unzip(zipFile, bundleParentFile.getAbsolutePath());
    }

    /**
     * 获取package文件
     */
    public static JSONObject getPackage(String packagePath, String parentPath, String packageFileName) throws RuntimeException {
        File packageParentFile = new File(packagePath, parentPath);
        if (!packageParentFile.exists()) {
            // The directory is created even when the file turns out to be missing, so a failed
            // lookup still leaves an empty directory behind.
            packageParentFile.mkdirs();
        }

        File packageFile = new File(packageParentFile, packageFileName);
        if (!packageFile.exists()) {
            throw new RuntimeException("packageFile not exists");
        }

        try {
            String packageStr = FileUtils.readFileToString(packageFile, StandardCharsets.UTF_8);
            // The whole UTF-8 file is read into memory and parsed as one JSON object.
            return JSONObject.parseObject(packageStr, JSONObject.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取jar包的symbolicName
     */
    public static String getSymbolicName(String jarPath, String parentPath, String jarFileName) throws RuntimeException {
        File jarParentFile = new File(jarPath, parentPath);
        if (!jarParentFile.exists()) {
            jarParentFile.mkdirs();
        }

        File jarFile = new File(jarParentFile, jarFileName);
        if (!jarFile.exists()) {
            throw new RuntimeException("jarFile not exists");
        }

        Manifest manifest;
        // JarInputStream reads the manifest from the start of the stream; both streams are closed
        // by try-with-resources.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(jarFile));
             JarInputStream jarInputStream = new JarInputStream(bufferedInputStream)) {
            manifest = jarInputStream.getManifest();
        } catch (Exception e) {
            // Only the message is carried over, so the original exception is not attached as the
            // cause.
            throw new RuntimeException(e.getMessage());
        }
        // getManifest returns null when the jar holds no manifest at its start.
        if (manifest == null) {
            throw new RuntimeException("manifest.mf not found");
        }

        Attributes attributes = manifest.getMainAttributes();
        // The header is returned as written, so a value such as "a.b;singleton:=true" keeps its
        // directives.
        String bundleSymbolicName = attributes.getValue("Bundle-SymbolicName");
        if (bundleSymbolicName == null) {
            throw new RuntimeException("Bundle-SymbolicName not set");
        }
        return bundleSymbolicName;
    }

    public static String read(String path, String fileName) throws IOException {
        File file = new File(path, fileName);
        if (!file.exists()) {
            // An absent file and an empty file both yield "" to the caller.
            return "";
        }
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void write(String path, String fileName, String content) throws IOException {
        File file = new File(path, fileName);
        // Commons IO creates missing parent directories and overwrites any existing content.
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

}
