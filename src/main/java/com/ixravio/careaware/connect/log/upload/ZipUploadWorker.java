/*
 * Runs as a WorkManager job that gathers log files, zips them and queues them for upload. doWork
 * first moves a JSON details file and the contents of the logs directory into a filesToUpload
 * staging directory. It then zips the staged entries into a timestamped archive under zipFiles,
 * hands the staging directory to FileUtils for deletion, reads the archive into memory and queues
 * a multipart POST. The job reports success once the request is queued, and the Volley callbacks
 * later report a success or failure checkpoint event.
 */
package com.ixravio.careaware.connect.log.upload;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.ixravio.careaware.connect.common.activities.LogUploadActivity;
import com.ixravio.careaware.connect.common.model.DeviceAndUserData;
import com.ixravio.careaware.connect.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * This worker will zip log files and upload them to the
 * backend server for analysis.
 *
 * The zip file will be named based on the current date/time.  The filename will have the form:
 *
 *      LogZip-yyyy-MM-dd-HH-mm-ss-SSS.zip
 *
 * e.g.  LogZip-2019-11-21-14-15-15-123.zip
 */
public class ZipUploadWorker extends Worker{

    protected static final String CHECKPOINT_CAC_COMMON_DEBUG_LOGS_UPLOAD_SUCCESS =
            "CAC_COMMON_DEBUG.LOGS_UPLOAD_REQUEST_SUCCESS";

    protected static final String CHECKPOINT_CAC_COMMON_DEBUG_LOGS_UPLOAD_FAILURE =
            "CAC_COMMON_DEBUG.LOGS_UPLOAD_REQUEST_FAILURE";

    /**
     * Passed to FileUtils.purgeExcessFilesByDate after each upload as the limit for the zip
     * directory.
     */
    private static final int MAX_NUMBER_OF_ZIP_FILES = 10;

    private static final String UPLOAD_FILE_NAME = "uploadDetails.json";

    /**
     * Shared by all worker instances and not thread-safe, so createOutputZipFile formats under a
     * lock on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd" +
            "-HH-mm-ss-SSS", Locale.US);

    private static final String TAG = ZipUploadWorker.class.getSimpleName();

    private static final String METADATA_FILE_SIZE_KB = "FILE_SIZE_KB";

    /**
     * Read once when the class is initialised, so LogUploadActivity's upload-logs info must be
     * available before this class is first used.
     */
    private static final String BASE_DIRECTORY_NAME =
            LogUploadActivity.Companion.provideUploadLogsInfo().getBaseDirectoryName();

    private static final String METADATA_HTTP_ERROR_CODE = "HTTP_ERROR_CODE";

    private static final String METADATA_REQUEST_PATH = "REQUEST_PATH";

    private static final String METADATA_FEEDBACK = "FEEDBACK";

    private static final String LOGS_DIRECTORY = "logs";

    private static final String FILES_TO_UPLOAD_DIRECTORY_NAME = "filesToUpload";

    private final transient String userFeedBack;

    public ZipUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Null when the input data has no feedback; it is passed to the details file and to both
        // checkpoint events.
        userFeedBack = getInputData().getString("com.ixravio.careaware.connect.extra.FEEDBACK");
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            File filesToUploadDirectory = FileUtils.getFileHandle(getApplicationContext(), false,
                BASE_DIRECTORY_NAME, FILES_TO_UPLOAD_DIRECTORY_NAME);

            if (filesToUploadDirectory == null) {
                Log.e(TAG, "The necessary directory for log file upload was null. Upload will " +
                        "be ignored.");
                return Result.failure();
            }
            // The details file is staged before the logs so both end up in the same archive. A
            // failure inside writeUploadDetails is caught there and does not stop the upload.
            writeUploadDetails(userFeedBack, filesToUploadDirectory);
            moveLogsToUploadDirectory(filesToUploadDirectory);

            File outputZipFile = createOutputZipFile();

            // A null zip handle, a zip directory that can't be created, an empty staging
            // directory, or an archive that is missing or zero bytes long each end the job as a
            // failure.
            if (outputZipFile == null || !isZipSuccessful(filesToUploadDirectory, outputZipFile)) {
                return Result.failure();
            }

            // Reached only after the archive is confirmed non-empty, so staged files are handed
            // off for deletion only once the zip holds them.
            FileUtils.deleteFile(getApplicationContext(), FILES_TO_UPLOAD_DIRECTORY_NAME,
                    null, false, BASE_DIRECTORY_NAME);

            byte[] bytesToSend;
            try (InputStream fileInputStream = new FileInputStream(outputZipFile)) {
                // The whole archive is read into memory because VolleyMultipartRequest builds its
                // body from a byte array.
                bytesToSend = IOUtils.toByteArray(fileInputStream);
            } catch (IOException e) {
                Log.e(TAG, "An error occurred while reading the file and it won't be uploaded.",
                        e);
                return Result.failure();
            }

            String loggingUrl = LogUploadActivity.Companion.provideUploadLogsInfo().getLoggingUrl();
            // This only enqueues the request; its outcome arrives later through the callbacks in
            // performUpload, after doWork has returned success.
            performUpload(loggingUrl, outputZipFile, bytesToSend);
            FileUtils.purgeExcessFilesByDate(outputZipFile.getParentFile(), MAX_NUMBER_OF_ZIP_FILES);

            Log.i(TAG, "Log file zip and upload completed.");
            return Result.success();
        }
        catch (Exception e) {
            Log.e(TAG, "Error uploading:" + e.getMessage());
        }
        return Result.failure();
    }

    @Nullable
    private File createOutputZipFile() {
        String fileName;
        // Millisecond precision gives runs that start in different milliseconds different names,
        // and the zero-padded fields make name order follow time order.
        synchronized (DATE_FORMAT) {
            fileName = DATE_FORMAT.format(new Date());
        }
        File outputZipFile = FileUtils.getFileHandle(getApplicationContext(), false,
                BASE_DIRECTORY_NAME, "zipFiles",
                "LogZip-" + fileName + ".zip");

        if (outputZipFile == null) {
            Log.e(TAG, "Zip file was null. Zip and upload of " +
                    "logs will be ignored.");
            return null;
        } else if (outputZipFile.getParentFile() != null && !outputZipFile.getParentFile().exists()) {
            if (!outputZipFile.getParentFile().mkdirs()) {
                Log.e(TAG, "Parent directory for zip file was unable to be created. " +
                        "Zip and upload of logs will be ignored: " + outputZipFile.getAbsolutePath());
                return null;
            }
        }

        return outputZipFile;
    }

    private boolean isZipSuccessful(@Nullable final File fileToUploadDirectory,
                                    @NonNull final File outputZipFile) {
        // listFiles returns null for an unreadable or non-directory path, and that case is treated
        // as an empty directory.
        File[] innerFilesOfParentDirectory =
                Optional.ofNullable(fileToUploadDirectory.listFiles())
                        .orElse(new File[0]);
        if (innerFilesOfParentDirectory.length > 0) {
            ZipManager.getInstance().zip(innerFilesOfParentDirectory, outputZipFile);
            // ZipManager.zip returns nothing and deletes a partial archive on IOException, so
            // existence and non-zero length are the only signs of success.
            if (outputZipFile.exists() && outputZipFile.length() > 0) {
                return true;
            }
            Log.i(TAG, "Zip archive wasn't created or is empty. Ignoring upload.");
        } else {
            Log.d(TAG, "No files were found to be zipped, ignoring upload.");
        }
        return false;
    }

    /**
     * Writes out a file with the Device and User information and moves it into the
     * upload directory.
     */
    protected void  writeUploadDetails(final String feedBack, final File fileToUploadDirectory) {

        // The details file is created outside the staging directory and then moved into it by
        // FileConsolidator, which renames a single file into the target directory and skips one
        // that is zero bytes long.
        File uploadFile = FileUtils.getFileHandle(getApplicationContext(), false,
                BASE_DIRECTORY_NAME, null, UPLOAD_FILE_NAME);

        try {
            if (uploadFile != null) {
                Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                DeviceAndUserData deviceAndUserData = new DeviceAndUserData(feedBack,
                        LogUploadActivity.Companion.provideUploadLogsInfo()
                                .getMetaData());
                String jsonUploadDetails = gson.toJson(deviceAndUserData);
                FileUtils.writeContentsToFile(uploadFile, jsonUploadDetails);
                FileConsolidator.getInstance().consolidate(uploadFile, fileToUploadDirectory);
            } else {
                Log.i(TAG, "Upload file was not present. Will not be added to zip file.");
            }
        }catch (Exception exception){
            Log.e(TAG, "Error in getting upload details");
        }
    }

    protected void moveLogsToUploadDirectory(final File fileToUploadDirectory) {
        final FileConsolidator fileConsolidator = FileConsolidator.getInstance();
        final File logsDirectory = FileUtils.getFileHandle(getApplicationContext(), false,
                BASE_DIRECTORY_NAME, LOGS_DIRECTORY);

        if (logsDirectory != null) {
            // The count includes subdirectories as well as files, and a null listing counts as
            // zero.
            final int numberOfLogFiles = Optional.ofNullable(logsDirectory.listFiles())
                    .map(files -> files.length).orElse(0);

            Log.i(TAG, "A total of " + numberOfLogFiles + " ADB log files are being uploaded.");
            if (numberOfLogFiles <= 0) {
                Log.w(TAG, "The files may have been deleted to conserve space.");
            }

            // Runs even when the count is zero. It moves each non-empty file by rename and keeps
            // subfolder layout, so the logs and staging directories must be on the same file
            // system.
            fileConsolidator.consolidate(logsDirectory, fileToUploadDirectory);

        } else {
            Log.e(TAG, "The logs directory was null and won't be uploaded.");
        }
    }

    /**
     * The upload is queued on the request queue provided by {@link LogUploadActivity}
     *
     * @param requestPath The POST request path
     * @param outputZipFile The file output
     * @param bytesToSend The content to POST
     */
    protected void performUpload(final String requestPath, File outputZipFile, byte[] bytesToSend) {
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                requestPath, outputZipFile, bytesToSend,
                response -> {
                    Log.i(TAG, "Zip archive upload successful: " + outputZipFile.getAbsolutePath());
                    // Size is in whole KB by integer division, so 2,560 bytes gives 2. A null
                    // error code leaves HTTP_ERROR_CODE out of the event.
                    logUploadLogsCheckpoint(requestPath, outputZipFile.length() / 1024, userFeedBack,
                            null, CHECKPOINT_CAC_COMMON_DEBUG_LOGS_UPLOAD_SUCCESS);

                }, error -> {
                    // With no network response, the body is logged as the text null and the status
                    // code as null.
                    String errorBody = error.networkResponse != null ?
                            new String(error.networkResponse.data, StandardCharsets.UTF_8) : "null";
                    Log.e(TAG, String.format("Zip archive upload error code=%1$s, " +
                                    "message=%2$s, body: %3$s, fileSizeKB:%4$d",
                            error.networkResponse != null ?
                                    String.valueOf(error.networkResponse.statusCode) : null,
                            error.getMessage(), errorBody, outputZipFile.length() / 1024),
                            error.getCause());
                    logUploadLogsCheckpoint(requestPath, outputZipFile.length() / 1024, userFeedBack,
                            error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) :
                                    null, CHECKPOINT_CAC_COMMON_DEBUG_LOGS_UPLOAD_FAILURE);
                },
                getApplicationContext());

        LogUploadActivity.Companion.provideUploadLogsInfo().getQueue().add(multipartRequest);
    }

    protected void logUploadLogsCheckpoint(final String requestPath, final long fileSize,
                                                 final String feedBack, final String networkErrorCode,
                                                 final String checkPointType) {

        // Starts from a mutable copy of every input-data entry, so the event carries whatever the
        // caller passed to the worker.
        Map<String, Object> params = new ConcurrentHashMap<>(getInputData().getKeyValueMap());

        if (networkErrorCode != null) {
            // performUpload passes String.valueOf of the HTTP status, and this turns it back into
            // an Integer.
            params.put(METADATA_HTTP_ERROR_CODE, Integer.parseInt(networkErrorCode));
        }

        params.put(METADATA_REQUEST_PATH, requestPath);
        params.put(METADATA_FILE_SIZE_KB, fileSize);
        // The raw feedback entry copied from the input data is dropped, so only the escaped
        // FEEDBACK value is reported.
        params.remove("com.ixravio.careaware.connect.extra.FEEDBACK");

        if(feedBack != null) {
            params.put(METADATA_FEEDBACK, escapeString(feedBack));
        }

        LogUploadActivity.Companion.provideOrionEventReporter().reportEvent(checkPointType, "GENERAL", params);
    }

    private static String escapeString(@NonNull  String toClean) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslashes
        // added for quotes would be doubled too. For example, a"b\ becomes a\"b\\.
        return toClean.replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }
}
