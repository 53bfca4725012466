/*
 * Extracts every entry of a zip under a destination directory and returns the relative names of
 * the files written.
 */
package cool.doudou.doudada.iot.codec.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * 解压zip到destPath, 返回解压出的文件名
     */
    public static List<String> unzip(File zipFile, String destPath) {
        List<String> fileNameList = new ArrayList<>();
        // A missing or unreadable zip fails here with an `IOException`, which is rethrown below as
        // an unchecked exception.
        try (InputStream inputStream = new FileInputStream(zipFile);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Entry names resolve relative to `destPath`; for example, entry lib/a.jar under
                // /x is written to /x/lib/a.jar.
                File file = new File(destPath, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip need not hold directory entries before its files, so each file creates its
                // own parent directories.
                file.getParentFile().mkdirs();
                // `ZipInputStream` reports end of stream at the entry's boundary, so only this
                // entry is copied; files left from an earlier unpack are overwritten.
                Files.copy(zipInputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Only file entries are recorded, in zip order, as the name inside the zip, not
                // the absolute path.
                fileNameList.add(zipEntry.getName());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return fileNameList;
    }

}
