package com.ixravio.careaware.connect.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Date

/**
 * A generic class for handling file operations.
 */
@SuppressWarnings("TooManyFunctions")
object FileUtils {

    private const val TAG = "FileUtils"

    /**
     * Returns a [File] handle for the specified path and filename after searching for paths for
     * the specified arguments. First through the external storage directory and then through the
     * App-specific sandbox.
     *
     * @param context the app context for accessing resources.
     * @param sandbox if true it will force a search through the application's sandbox storage.
     * @param externalDirectory the directory that will be searched through for the
     * external storage.
     * @param path the path to search for.
     * @param filename the name of the file to search for
     *
     * @return the [File] handle if it was possible to create an empty path or null if a file
     * handle could not be created.
     */
    @JvmStatic
    @JvmOverloads
    fun getFileHandle(
        context: Context,
        sandbox: Boolean = false,
        externalDirectory: String? = null,
        path: String? = null,
        filename: String? = null
    ): File? {
        if (sandbox) {
            return getSandboxFileHandle(context, path, filename)
        }

        // Falls back to the sandbox on API 30 and above, when storage is not mounted, or when the
        // external directory cannot be created.
        return getExternalFileHandle(externalDirectory, path, filename)
            ?: getSandboxFileHandle(context, path, filename)
    }

    /**
     * Returns a [File] handle for the specified path and filename from the external storage
     * directory.
     *
     * @param externalDirectory the directory that will be searched through for the
     * external storage.
     * @param path the path to search for.
     * @param filename the name of the file to search for
     *
     * @return the [File] handle if it was possible to create an empty path or null if a file
     * handle could not be created.
     */
    @JvmStatic
    @JvmOverloads
    fun getExternalFileHandle(
        externalDirectory: String? = null,
        path: String? = null,
        filename: String? = null
    ): File? {
        // External storage is only used below API 30
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val uploadDir = Environment.getExternalStoragePublicDirectory(externalDirectory ?: "")
                val fileDirHandle = File(uploadDir, path ?: "")
                // mkdirs creates any missing parent directories, so creating the folder is a side
                // effect of getting a handle.
                if (fileDirHandle.exists() || fileDirHandle.mkdirs()) {
                    // With no filename, File(dir, "") resolves to the directory itself; the purge
                    // and delete methods rely on this.
                    return File(fileDirHandle, filename ?: "")
                }
            }
        }
        return null
    }

    /**
     * Returns a [File] handle for the specified path and filename from the app's files
     * directory.
     *
     * @param context the app context for accessing resources.
     * @param path the path to search for.
     * @param filename the name of the file to search for
     *
     * @return the [File] handle if it was possible to create an empty path or null if a file
     * handle could not be created.
     */
    @JvmStatic
    @JvmOverloads
    fun getSandboxFileHandle(context: Context, path: String? = null, filename: String? = null): File? {
        val uploadDir = context.filesDir
        val fileDirHandle = File(uploadDir, path ?: "")
        // The result is null only when the directory neither exists nor can be created.
        if (fileDirHandle.exists() || fileDirHandle.mkdirs()) {
            return File(fileDirHandle, filename ?: "")
        }
        return null
    }

    /**
     * Purge excess files from the specified directory until there are only the maximum number
     * of files specified in [maxNumberOfFiles].
     *
     * @param context the app context for accessing resources.
     * @param maxNumberOfFiles the maximum number of logs.
     * @param sandbox if true it will force a search through the application's sandbox storage.
     * @param path the path to access logs.
     * @param externalDirectory the base external directory used for logs.
     *
     */
    @JvmStatic
    @JvmOverloads
    fun purgeExcessFilesByDate(
        context: Context,
        maxNumberOfFiles: Int,
        sandbox: Boolean,
        externalDirectory: String? = null,
        path: String? = null,
        filenamePattern: String = ".*"
    ) {

        // No filename is passed, so the handle is the directory to purge.
        val dir = getFileHandle(context, sandbox, externalDirectory, path) ?: run {
            Log.w(TAG, "Directory is null, excess files will not be purged by date.")
            return
        }
        purgeExcessFilesByDate(dir, maxNumberOfFiles, filenamePattern)
    }
    /**
     * Purge excess files from the specified directory until there are only the maximum number
     * of files specified in [maxNumberOfFiles].
     *
     * @param path the directory where files should be purged.
     * @param maxNumberOfFiles the maximum number of logs.
     *
     */
    @JvmStatic
    @JvmOverloads
    fun purgeExcessFilesByDate(
        path: File,
        maxNumberOfFiles: Int,
        filenamePattern: String = ".*"
    ) {

        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // purged. The name must match the whole pattern, and the default ".*" matches every file.
        // Newest files are kept. For example, with 5 matching files and maxNumberOfFiles 3, the 2
        // oldest are deleted. A value of 0 deletes every match, and a negative value makes drop
        // throw.
        path.listFiles()?.let { listOfFiles ->
            // drop returns a list containing everything except the first n elements
            listOfFiles.filter { it.name.matches(filenamePattern.toRegex()) }
                .sortedByDescending { it.lastModified() }
                .drop(maxNumberOfFiles).forEach {
                    Log.v(TAG, "Deleting file with date: ${Date(it.lastModified())}")
                    // A failed delete is only logged, so a later purge will try the file again.
                    if (it.delete()) {
                        Log.d(TAG, "Successfully deleted: ${it.absoluteFile}")
                    } else {
                        Log.w(TAG, "An error occurred while attempting to delete: ${it.absolutePath}")
                    }
                }
        }
    }

    /**
     * Reads and returns the [File] contents.
     *
     * @param file the file to obtain the contents for.
     *
     * @return the contents of the [File] or null if there was an error reading the file.
     */
    @JvmStatic
    fun loadContentsFromFile(file: File): String? {
        Log.d(TAG, "Reading file: ${file.name}")
        try {
            return FileInputStream(file).use { stream ->
                InputStreamReader(stream, Charset.defaultCharset()).use { reader ->
                    BufferedReader(reader).use {
                        // readLines strips line terminators and joins with no separator, so
                        // multi-line content becomes one line. The trim then drops leading and
                        // trailing spaces and control characters.
                        it.readLines().joinToString(separator = "").trim { char -> char <= ' ' }
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "An error occurred while reading from file: ${file.name}", e)
        }
        return null
    }

    /**
     * Writes the specified contents to the specified [File.]
     *
     * @param file the file to obtain the contents for.
     * @param contents the contents to write.
     */
    @JvmStatic
    fun writeContentsToFile(file: File, contents: String) {
        try {
            // FileOutputStream truncates an existing file before writing.
            FileOutputStream(file).use { stream ->
                OutputStreamWriter(stream, StandardCharsets.UTF_8).use {
                    it.write(contents)
                    it.flush()
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "An error occurred while writing a call's details and the file may not be available.", e)
        }
    }

    /**
     * Deletes the specified file. This method will search the specified from the external storage
     * location or sandbox directory depending on the value of [sandbox].
     *
     * @param context the app context for accessing resources.
     * @param sandbox if true it will search for the attachments in the application's sandbox.
     * @param path the directory path where attachment may be found.
     * @param fileName the name of the attachment to search for.
     * @param baseDirectoryName the base directory name where the attachment may be found.
     *
     */
    @JvmStatic
    fun deleteFile(context: Context, path: String, fileName: String?, sandbox: Boolean, baseDirectoryName: String) {
        // With a null fileName the handle is the directory itself, so the whole directory is
        // removed.
        val localFile = getFileHandle(context, sandbox, baseDirectoryName, path, fileName)
        if (localFile != null && localFile.exists()) {
            Log.i(TAG, "Deleting file: $fileName")
            // deleteQuietly removes directories recursively and never throws on failure.
            org.apache.commons.io.FileUtils.deleteQuietly(localFile)
        } else {
            Log.i(TAG, "File does not exist. Not deleting $fileName")
        }
    }

}
