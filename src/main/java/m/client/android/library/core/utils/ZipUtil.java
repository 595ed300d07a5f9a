/*
 * Builds and extracts zip archives on device storage using two libraries: jazzlib streams for
 * plain archives and zip4j for password-protected ones. Zipping walks files and folders through
 * zipEntry, which writes each regular file as its own entry. Unzipping either streams entries
 * through unzipEntry or lets zip4j extract them by header, and both paths check each entry's
 * canonical target against the target directory before writing. The stream extractor also flags
 * start-page updates on the shared CommonLibHandler instance and removes the counterpart plain or
 * .enc copy of each extracted script or page.
 */
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipInputStream;
import net.sf.jazzlib.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipUtil {
    private static final int BUFFER_SIZE = 4096;
    private static final int COMPRESSION_LEVEL = 8;

    /**
     * Zips a single file or folder into output at COMPRESSION_LEVEL. The source must exist and
     * output must end in ".zip"; otherwise an exception carrying a localized resource message is
     * thrown before anything is written.
     */
    public static void zip(String sourcePath, String output, Context context) throws Exception {
        File sourceFile = new File(sourcePath);

        if (!sourceFile.isFile() && !sourceFile.isDirectory()) {
            throw new Exception(CommonLibUtil.getResourceString(context, "mp_cannot_found_zip_file"));
        }

        if (!output.endsWith(".zip")) {
            throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(COMPRESSION_LEVEL);

            ZipUtil.zipEntry(sourceFile, sourcePath, zos);

            // finish writes the remaining zip structure before the streams are closed in the
            // finally block, outermost stream first.
            zos.finish();
        } finally {
            if (zos != null) {
                zos.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Zips several paths, each a string in sourcePath relative to rootPath. Paths are joined by
     * plain concatenation, so rootPath must end with a separator, e.g. "/sdcard/app/" + "docs".
     * Blank entries and paths that do not exist are skipped silently, and compressionLevel is
     * passed straight to the stream.
     */
    public static void zip(JSONArray sourcePath, String output, String rootPath, int compressionLevel, Context context) throws Exception {
        if (!output.endsWith(".zip")) {
            throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        try {
            File outputFile = new File(rootPath + output);
            // An existing archive with the same name is deleted first so the new one replaces it.
            if (outputFile.exists()) {
                outputFile.delete();
                Logger.i(outputFile.getName() + "  deleted");
            }
            fos = new FileOutputStream(rootPath + output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(compressionLevel);
            for (int i = 0; i < sourcePath.length(); i++) {
                String path = sourcePath.getString(i);
                if (path != null && path.length() > 0) {
                    File sourceFile = new File(rootPath + path);
                    if (sourceFile.isFile() || sourceFile.isDirectory()) {
                        ZipUtil.zipEntry(sourceFile, rootPath + path, zos);
                    }
                }
            }
            zos.finish();
        } finally {
            if (zos != null) {
                zos.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Password variant backed by zip4j: sourcePath holds objects whose "path" value is relative to
     * rootPath; folders are added with their contents and anything else as a file. A null or blank
     * password leaves the archive unencrypted. zip4j failures are logged and swallowed, so the
     * caller sees no exception for them, while JSON errors still propagate.
     */
    public static void zip(JSONArray sourcePath, String output, String rootPath, int compressionLevel, String password, Context context) throws Exception {

        if (!output.endsWith(".zip")) {
            throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
        }

        File outputFile = new File(rootPath + output);
        if (outputFile.exists()) {
            outputFile.delete();
            Logger.i(outputFile.getName() + "  deleted");
        }

        try {
            ZipFile zipFile = new ZipFile(rootPath + output);

            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);                        // set compression method to deflate compression
            parameters.setCompressionLevel(compressionLevel);        // set compression level
            if (password != null && !password.trim().equals("")) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(password);
            }

            for (int i = 0; i < sourcePath.length(); i++) {
                JSONObject item = sourcePath.getJSONObject(i);
                String path = item.getString("path");
                if (path != null && path.length() > 0) {
                    File sourceFile = new File(rootPath + path);
                    if (sourceFile.isDirectory()) {
                        zipFile.addFolder(sourceFile, parameters);
                    } else {
                        zipFile.addFile(sourceFile, parameters);
                    }
                }
            }
        } catch (ZipException e) {
            PLog.printTrace(e);
        }
    }

    /**
     * Recurses through folders, skipping any folder named .metadata in any letter case, and writes
     * each regular file as one entry.
     */
    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws IOException {
        if (sourceFile.isDirectory()) {
            if (sourceFile.getName().equalsIgnoreCase(".metadata")) {
                return;
            }
            File[] fileArray = sourceFile.listFiles();
            for (int i = 0; i < fileArray.length; i++) {
                ZipUtil.zipEntry(fileArray[i], sourcePath, zos);
            }
        } else {
            BufferedInputStream bis = null;
            try {
                String sFilePath = sourceFile.getPath();
                // sourcePath is recomputed as the file's own parent prefix, so the entry name is
                // just the file name: "/a/b/c.txt" gives prefix "/a/b/" and entry "c.txt". Files
                // from nested folders therefore land at the archive root, and two files with the
                // same name in different folders produce entries with the same name.
                sourcePath = sFilePath.substring(0, sFilePath.length() - sourceFile.getName().length());
                String zipEntryName = sFilePath.substring(sourcePath.length(), sFilePath.length());

                bis = new BufferedInputStream(new FileInputStream(sourceFile));

                ZipEntry zentry = new ZipEntry(zipEntryName);
                // The entry keeps the file's modification time.
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
    }

    /**
     * Opens the file as a stream and hands it to the stream-based unZip, which closes the zip
     * stream after a full pass.
     */
    public static boolean unZip(File zipFile, File targetDir) throws IOException {
        return unZip(new FileInputStream(zipFile), targetDir);
    }

    /**
     * Extracts with zip4j, applying the password only when the archive reports encryption. Returns
     * true once every header has been visited, including any that were skipped, and false when
     * zip4j throws.
     */
    public static boolean unZip(String pzipFile, String ptargetDir, String password) throws IOException {

        try {
            ZipFile zipFile = new ZipFile(pzipFile);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            File targetDir = new File(ptargetDir);
            // The trailing separator keeps a sibling such as "/data/outside" from passing the
            // prefix test for the target "/data/out".
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            List<?> fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object item : fileHeaders) {
                    FileHeader fileHeader = (FileHeader) item;
                    // Canonical paths resolve ".." parts, so an entry such as "../x" lands outside
                    // targetPath and is skipped.
                    File targetFile = new File(targetDir, fileHeader.getFileName());

                    // skip entries that would be written outside the target directory
                    if (!targetFile.getCanonicalPath().startsWith(targetPath)) {
                        continue;
                    }

                    zipFile.extractFile(fileHeader, ptargetDir);
                }
            }
            return true;
        } catch (ZipException e) {
            PLog.printTrace(e);
        }

        return false;
    }

    /**
     * Extracts entries one by one from the stream into targetDir, creating parent folders as
     * needed. It returns false and stops at the first entry whose write fails; entries skipped by
     * the path check do not affect the result.
     */
    public static boolean unZip(InputStream zipStream, File targetDir) throws IOException {
        ZipInputStream zis = null;
        ZipEntry zentry = null;
        boolean isSuccess = true;

        zis = new ZipInputStream(zipStream);
        while ((zentry = zis.getNextEntry()) != null) {
            String fileNameToUnzip = zentry.getName();
            PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");

            // An entry whose name equals the configured start page name sets startPageUpdateFlag
            // on the shared handler, before the path check and before extraction succeeds.
            if (fileNameToUnzip.equals(CommonLibHandler.getInstance().g_strStartPageName)) {
                CommonLibHandler.getInstance().startPageUpdateFlag = true;
            }

            File targetFile = new File(targetDir, fileNameToUnzip);

            // skip entries that would be written outside the target directory
            if (!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                continue;
            }

            if (zentry.isDirectory()) {
                // mkdir makes only the last level; a missing parent for a later file is still
                // created by mkdirs below.
                targetFile.mkdir();
                continue;
            } else {
                File parent = new File(targetFile.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }

            try {
                ZipUtil.unzipEntry(zis, targetFile);
                // After a script or page is written, its other form is removed so only one copy
                // remains: "www/app.js.enc" deletes "www/app.js", and "www/index.html" deletes
                // "www/index.html.enc". The tests use contains, so a name like "data.json" also
                // matches ".js".
                if (fileNameToUnzip.contains(".js") || fileNameToUnzip.contains(".html")) {
                    if (fileNameToUnzip.contains(".enc")) {
                        File removeFile = new File(targetDir, fileNameToUnzip.replace(".enc", ""));
                        if (removeFile.exists()) {
                            removeFile.delete();
                            Logger.i(removeFile.getName() + "  deleted");
                        }
                    } else {
                        File removeFile = new File(targetDir, (fileNameToUnzip + ".enc"));
                        if (removeFile.exists()) {
                            removeFile.delete();
                            Logger.i(removeFile.getName() + "  deleted");
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure ends the loop, so entries after it are not extracted.
                PLog.printTrace(e);
                isSuccess = false;

                break;
            }
        }
        if (zis != null) {
            zis.close();
        }

        return isSuccess;
    }

    /**
     * Reads up to the end of the current entry only. Read and write errors are logged and thrown.
     */
    protected static File unzipEntry(ZipInputStream zis, File targetFile) throws IOException {
        // Overwrites any existing file at targetFile. The output stream is closed in finally
        // whether or not the copy fails, and the failure is rethrown so unZip can mark the run
        // unsuccessful.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(targetFile);

            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            PLog.printTrace(e);
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        return targetFile;
    }
}
