package com.ixravio.careaware.connect.log.upload;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip manager will bundle files found in a directory to a zip file.  In order for files be added
 * to the zip it should be provided at least one level no upstream parent in order to not leak file
 * path information up to parent directories.
 */
public class ZipManager {

    private static final String TAG = ZipManager.class.getSimpleName();

    private static ZipManager instance;

    private static final int BUFFER = 4092;

    /**
     * @return Instance
     */
    public static synchronized ZipManager getInstance() {
        if(instance == null) {
            instance = new ZipManager();
        }

        return instance;
    }

    /**
     * Will compress all of the passed files to the zip file
     *
     * @param files The files to zip
     * @param zipFile The zipped files.  File not necessarily created until this request is fulfilled.
     */
    public void zip(@NonNull final File[] files, @NonNull final File zipFile) {

        // An empty array creates no zip file at all.
        if(files.length > 0) {
            long uncompressedSize = 0;
            try (ZipOutputStream zippedFiles =
                         new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                for (File file : files) {
                    Log.v(TAG, "Adding file: " + file);
                    // Each top-level file's parent path, with a trailing separator, is cut from
                    // entry names. For example, /x/filesToUpload/logs/a.txt becomes logs/a.txt.
                    uncompressedSize += addFileToZip(file, zippedFiles, file.getParentFile().getAbsolutePath() + File.separator);
                }
            } catch (IOException e) {
                Log.e(TAG, "An error occurred while attempting to create a zip file and request will be ignored: "
                        + zipFile.getAbsolutePath(), e);
                // A partial archive is removed, so callers find no zip to upload.
                zipFile.delete();
            }
            // Logged even after a failure. Sizes are integer KB, so a 1500-byte zip shows as 1.
            Log.i(TAG, "Created zip file: " + zipFile.getName() + " Size: " + (zipFile.length() / 1024) + " KB from an " +
                    "uncompressed total size of: " + (uncompressedSize / 1024) + " KB");
        } else {
            Log.d(TAG, "Attempted to zip an empty array of files.  Request will be ignored.");
        }
    }

    private long addFileToZip(@NonNull final File file,
                              @NonNull final ZipOutputStream zippedFiles,
                              @NonNull final String parentDir) {
        long uncompressedByteCount = 0;
        if(file.isDirectory()) {
            // Directories get no entry of their own, so empty directories are absent from the zip.
            // An unlistable directory adds nothing.
            File[] filesToCompress = file.listFiles();
            if (filesToCompress != null) {
                for(File fileToCompress : filesToCompress) {
                    uncompressedByteCount += addFileToZip(fileToCompress, zippedFiles, parentDir);
                }
            }
        } else {
            // Counted before reading, so a file whose read fails still adds to the total.
            uncompressedByteCount += file.length();
            try (BufferedInputStream inputFile = new BufferedInputStream(new FileInputStream(file), BUFFER)) {
                byte data[] = new byte[BUFFER];
                int readCount;
                String unmodifiedFilePath = file.getAbsolutePath();
                // String.replace removes every occurrence of parentDir, not only the leading one.
                String relativePathInZipFile = unmodifiedFilePath.replace(parentDir, "");
                ZipEntry zipEntry = new ZipEntry(relativePathInZipFile);
                zippedFiles.putNextEntry(zipEntry);
                while ((readCount = inputFile.read(data, 0, BUFFER)) != -1) {
                    zippedFiles.write(data, 0, readCount);
                }
            } catch (IOException e) {
                // The error is logged and zipping continues with the remaining files. An entry
                // already opened may hold partial data.
                Log.e(TAG, "An error occurred while attempting to add file to zip archive " +
                                "and may not be readable: " + file.getAbsolutePath(),
                        e);
            }
        }
        return uncompressedByteCount;
    }
}
