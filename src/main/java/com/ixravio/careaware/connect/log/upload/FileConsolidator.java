package com.ixravio.careaware.connect.log.upload;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Singleton for consolidating groups of files into a common directory structure.
 *
 * The implementation here relies heavily upon the {@link File#renameTo(File)} method.  Because of
 * this, source and destination directories should be located on the same file system and mounted
 * to the file system.
 */
public final class FileConsolidator {

    private static final String TAG = FileConsolidator.class.getSimpleName();

    private static FileConsolidator instance;

    private FileConsolidator() {
    }

    public static synchronized FileConsolidator getInstance() {
        if(instance == null) {
            instance = new FileConsolidator();
        }

        return instance;
    }

    /**
     * Consolidates the passed source file/directory into the passed destination location
     *
     * @param sourceDir The source directory to copy
     * @param workingDir The non-null directory to work out of
     */
    public void consolidate(@Nullable final File sourceDir, @NonNull final File workingDir) {
        // Directories are walked recursively. Files directly inside sourceDir are moved into
        // workingDir under their own names, and each nested folder keeps its place below workingDir.
        // The emptied source directories are left in place.
        if(sourceDir == null) {
            Log.w(TAG, "No location was provided and request will be ignored");
            return;
        }
        Log.d(TAG, String.format("Consolidating from: %1$s to: %2$s", sourceDir.getAbsolutePath(),
                workingDir.getAbsolutePath()));
        if(!sourceDir.exists()) {
            Log.w(TAG, String.format("Provided location: %1$s does not exist and request will be " +
                    "ignored", sourceDir.getAbsolutePath()));
        } else if(sourceDir.isDirectory()) {
            // Argument order swaps here: checkAndConsolidate takes the destination first.
            checkAndConsolidate(workingDir, sourceDir);
        } else {
            stripAndProcess(sourceDir, workingDir);
        }
    }

    private void checkAndConsolidate(@NonNull final File workingDir,
                                     @NonNull final File sourceDir) {
        if(existsOrMkdir(workingDir)) {
            if(workingDir.isDirectory()) {
                File[] dirContents = sourceDir.listFiles();
                // Each child goes back through consolidate; a nested folder gets its own folder
                // below workingDir, so files of the same name in different folders both stay.
                // An unlistable directory moves nothing.
                if (dirContents != null) {
                    for(File dirFile : dirContents) {
                        consolidate(dirFile, dirFile.isDirectory()
                                ? new File(workingDir, dirFile.getName()) : workingDir);
                    }
                }
            } else {
                Log.e(TAG, String.format("An attempt was made to copy a directory to a non-" +
                                "directory file. From dest: %1$s to: %2$s", sourceDir.getAbsolutePath(),
                        workingDir.getAbsolutePath()));
            }
        } else {
            Log.e(TAG, String.format("Wasn't able to create %1$s directory for consolidation " +
                            "destination: %2$s  Operation ignored.", workingDir.getAbsolutePath(),
                    workingDir));
        }
    }

    private void stripAndProcess(@NonNull final File sourceFile, @NonNull final File workingDir) {
        // Zero-length files are not moved and stay in the source location.
        if(sourceFile.length() == 0) {
            Log.d(TAG, "Skipping archive/upload of file because it is empty: " +
                    sourceFile.getAbsolutePath());
        } else if(existsOrMkdir(workingDir)) {
            if(workingDir.isDirectory()) {
                strip(workingDir, sourceFile);
            } else {
                Log.d(TAG, "Moving: " + sourceFile.getName() + " to: " + workingDir.getName());
                // When workingDir exists but is not a directory, the source file is renamed onto
                // that path itself.
                if (!sourceFile.renameTo(workingDir)) {
                    Log.e(TAG, String.format("Rename of: %1$s to: %2$s failed and will be ignored.",
                            sourceFile.getAbsolutePath(), workingDir.getAbsolutePath()));
                }
            }
        } else {
            Log.e(TAG, String.format("Wasn't able to create %1$s directory for consolidation " +
                            "destination: %2$s  Operation ignored.", workingDir.getAbsolutePath(),
                    workingDir));
        }
    }

    private void strip(File workingDir, File sourceFile) {
        // The target is workingDir plus the source's name, e.g. logs/a.txt moved to
        // filesToUpload/a.txt.
        File workingFile = new File(workingDir, sourceFile.getName());
        if (existsOrMkdir(workingFile.getParentFile())) {
            Log.d(TAG, String.format("Moving: %1$s to: %2$s", sourceFile.getName(),
                    workingDir.getName()));
            if (!sourceFile.renameTo(workingFile)) {
                Log.e(TAG, "Moving file failed: " + workingFile.getAbsolutePath());
            }
        } else {
            Log.e(TAG, String.format("Wasn't able to create %1$s directory for consolidation " +
                    "destination: %2$s  Operation ignored.", workingFile.getAbsolutePath(),
                    workingFile));
        }
    }

    private boolean existsOrMkdir(File workingFile) {
        // Returns false for null. mkdirs also creates any missing parents.
        return workingFile != null && (workingFile.exists() || workingFile.mkdirs());
    }
}
