package com.ixravio.careaware.connect.log;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixravio.careaware.connect.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * A service that can be started at any point during an application's lifecycle to capture the current log output
 * of the device and write it to the file system.  This service will be started using
 * {@link android.content.Context#startService(Intent)}.  The intent should be created using {@link
 * android.content.Intent#Intent(Context, Class)} which points to this class (ie logging service component).  The
 * intent may contain a string extra value of "com.ixravio.careaware.connect.log.intent.extra.LOG_CAT_COMMAND" which
 * contains the full log cat command to be used to capture logs.  See {@link java.lang.Runtime#exec(String)} and
 * {@link android.util.Log} for complete documentation on valid log cat command formatting.
 *
 * A sample log cat command may be as follows:
 *
 *  logcat -v threadtime
 *
 *  An example intent might be:
 *
 *  new Intent(context, RollingLogService.class).putExtra(RollingLogService.EXTRA_LOG_CAT_COMMAND, "logcat -v
 *  threadtime");
 *
 *  This class also will use the following optional intent extras:
 *
 *  EXTRA_EXTERNAL_DIRECTORY -  Should contain a <code>java.lang.String</code> used to define where this component
 *  should create its logging data; points to an external location such as the standard logging directory
 *
 *  EXTRA_LOG_DIRECTORY_PATH -  Should contain a <code>java.lang.String</code> used to define where this component
 *  should create its logging data; it can be the name of an external directory located within the external
 *  storage directory defined in EXTRA_EXTERNAL_DIRECTORY; if none is provided, logging will take place in the root
 *  of the external directory or the default logging directory
 *
 *  EXTRA_LOG_MAX_BYTES - Should contain an <code>int</code> used to set the maximum number of bytes that can be written
 *  to a logging file; defaults to 5 MiB
 *
 *  EXTRA_LOG_MAX_FILES - Should contain an <code>int</code> used to set the maximum number of files that can
 *  accumulate before deleting the oldest
 *
 *  EXTRA_PURGE_DATA - Should contain a <code>boolean</code> used to determine whether or not the current logging file
 *  directory should be purged
 *
 *  EXTRA_FOREGROUND_NOTIFICATION - Should contain a <code>android.app.Notification</code>; if this extra is present
 *  then the service will start up as a foreground service and display the notification; the notification must specify
 *  a small icon and title
 *
 */
public class RollingLogService extends Service implements Thread.UncaughtExceptionHandler {

    private static final String TAG = RollingLogService.class.getSimpleName();

    //  Allow the client to provide the logcat command via an intent extra.  The string
    // passed should be a valid log cat command and will be utilized with Runtime.getRuntime().exec(command)
    public static final String EXTRA_LOG_CAT_COMMAND = "com.ixravio.careaware.connect.log.intent.extra.LOG_CAT_COMMAND";

    /**
     * Alter where logs will be placed.
     *
     * @see #EXTRA_EXTERNAL_DIRECTORY
     */
    public static final String EXTRA_LOG_DIRECTORY_PATH = "com.ixravio.careaware.connect.log.intent.extra.LOG_DIRECTORY_NAME";

    /**
     * Alter where log will be placed within external storage.
     */
    public static final String EXTRA_EXTERNAL_DIRECTORY = "com.ixravio.careaware.connect.log.intent.extra.EXTERNAL_DIRECTORY";

    /**
     * The maximum number of log files that can be used before the current logs will be flushed.
     *
     * @see #EXTRA_EXTERNAL_DIRECTORY
     */
    public static final String EXTRA_LOG_MAX_FILES = "com.ixravio.careaware.connect.log.intent.extra.LOG_MAX_FILES";

    /**
     * Maximum number of bytes used per logging file before flushing to a new file.
     *
     * @see #EXTRA_EXTERNAL_DIRECTORY
     */
    public static final String EXTRA_LOG_MAX_BYTES = "com.ixravio.careaware.connect.log.intent.extra.LOG_MAX_BYTES";

    /**
     * true to purge logs during service initialization, false otherwise.
     */
    public static final String EXTRA_PURGE_DATA = "com.ixravio.careaware.connect.log.intent.extra.SHOULD_PURGE_DATA";

    /**
     * Used to allow the client to provide a notification to turn this into a foreground service.  If the client
     * provides this extra, the service will immediately promote itself.
     *
     * @see #EXTRA_EXTERNAL_DIRECTORY
     */
    public static final String EXTRA_FOREGROUND_NOTIFICATION = "com.ixravio.careaware.connect.log.intent.extra.FOREGROUND_NOTIFICATION";

    private static final int DEFAULT_MAX_NUMBER_OF_FILES = 20;
    // Number of bytes used for logging.  Currently set to 5 Megabyte
    private static final int DEFAULT_MAX_FILE_BYTES = 5 * 1024 * 1024;
    // Default directory of the log on the external storage device.
    private static final String DEFAULT_EXTERNAL_DIRECTORY = "ConnectLogs";
    //Default directory used if no sub directory is available within the default external storage directory
    private static final String DEFAULT_LOG_DIRECTORY_PATH = "";
    // Default Logcat Command.
    private static final String DEFAULT_LOGCAT_COMMAND = "logcat -v threadtime";
    // Log Service default NotificationID.
    private static final int LOGGER_SERVICE_NOTIFICATION_ID = 390183710;

    //Program globals
    private transient LoggerThread loggerThread;
    private transient FileRoller roller;
    private transient Process loggingProcess;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand issued");

        final Optional<Intent> intentHolder = Optional.ofNullable(intent);
        final String command = intentHolder.map(it -> it.getStringExtra(EXTRA_LOG_CAT_COMMAND))
                .filter(StringUtils::isNotBlank)
                .orElse(DEFAULT_LOGCAT_COMMAND);
        Log.d(TAG, "LogCat Command being used: " + command);

        final String externalFileDir = intentHolder.map(it -> it.getStringExtra(EXTRA_EXTERNAL_DIRECTORY))
                .filter(Objects::nonNull)
                .orElse(DEFAULT_EXTERNAL_DIRECTORY);

        final String logDirectoryName = intentHolder.map(it -> it.getStringExtra(EXTRA_LOG_DIRECTORY_PATH))
                .filter(Objects::nonNull)
                .orElse(DEFAULT_LOG_DIRECTORY_PATH);
        Log.d(TAG, "Logging capture path: " + logDirectoryName);

        final int bytesInFile = intentHolder.map(it -> it.getIntExtra(EXTRA_LOG_MAX_BYTES, DEFAULT_MAX_FILE_BYTES))
                .filter(bytes -> bytes > 0)
                .orElse(DEFAULT_MAX_FILE_BYTES);

        final int filesAllowed = intentHolder.map(it -> it.getIntExtra(EXTRA_LOG_MAX_FILES, DEFAULT_MAX_NUMBER_OF_FILES))
                .filter(files -> files > 0)
                .orElse(DEFAULT_MAX_NUMBER_OF_FILES);
        Log.d(TAG, "Logging max number of files: " + filesAllowed);

        intentHolder.map(it -> it.getParcelableExtra(EXTRA_FOREGROUND_NOTIFICATION))
                .filter(Notification.class::isInstance)
                .map(Notification.class::cast)
                .ifPresent(notification -> {
                    Log.i(TAG, "Running logger service as foreground service.");
                    startForeground(LOGGER_SERVICE_NOTIFICATION_ID, notification);
                });

        final File loggingDirectory = FileUtils.getFileHandle(
                RollingLogService.this,
                false,
                externalFileDir,
                logDirectoryName
        );

        if(loggingDirectory != null) {
            Log.d(TAG, "Logging absolute directory = " + loggingDirectory.getAbsolutePath()); // NOPMD
            try {
                // A repeated start replaces the roller; the previous one is closed once the new one
                // is in place.
                final FileRoller previousRoller = roller;
                roller = new FileRoller(
                        new SizeBasedRollingPolicy(
                                loggingDirectory,
                                getPackageName(),
                                bytesInFile,
                                filesAllowed),
                        RollingLogService.this);
                if (previousRoller != null) {
                    previousRoller.closeStream();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error opening unencrypted file roller. Logger service will not be started", e);
                stopSelf();
            }
            intentHolder.map(it -> it.getBooleanExtra(EXTRA_PURGE_DATA, false))
                    .filter(Boolean::booleanValue)
                    .ifPresent(b -> {
                        try {
                            Log.d(TAG, "Deleting previous log files");
                            org.apache.commons.io.FileUtils.cleanDirectory(loggingDirectory);
                        } catch (IOException e) {
                            Log.e(TAG, "Log file directory could not be cleared", e);
                        }
                    });
            if (loggerThread == null && roller != null) {
                loggerThread = new LoggerThread(command);
                loggerThread.start();
            }
        } else {
            final String msg = "Error opening unencrypted file roller because logging path was null. Logger service "
                    + "will not be started"; // NOPMD
            Log.e(TAG, msg);
            stopSelf();
        }
        return Service.START_REDELIVER_INTENT;
    }

    //////////////////////////////
    /** Service lifecycle events */
    ///////////////////////////////
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        if(loggerThread != null) {
            loggerThread.shouldInterrupt = true;
        }
        // Ends the capture command, so the logger thread stops reading and no child outlives us.
        if (loggingProcess != null) {
            loggingProcess.destroy();
        }

        try {
            if(roller != null) {
                roller.closeStream();
            }
        } catch (IOException e) {
            Log.e(TAG, "File roller couldn't be closed.", e);
        } finally {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w(TAG, "onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
    }

    //////////////////////////////
    /**
     * Uncaught exception handler
     * */
    ///////////////////////////////
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception occurred!", ex);
    }

    private class LoggerThread extends Thread {

        private final transient String logcatCommand;
        private transient volatile boolean shouldInterrupt;

        public LoggerThread(final String newLogCatCommand) {
            Log.d(TAG, "LogCat Command being used: " + newLogCatCommand);
            logcatCommand = newLogCatCommand;
        }

        @Override
        public void run() {
            try {
                while (!shouldInterrupt) {
                    captureLogs();
                }
            } catch (Exception e) {
                Log.e(TAG, "Logger thread either couldn't start or was interrupted", e);
            }
            finally {
                Log.d(TAG, "LoggerThread, executing final block");
                if (loggingProcess != null) {
                    loggingProcess.destroy();
                }
            }
        }

        /**
         * Captures the current log output of the device and writes it to the current file logger.  This call will
         * block until the log output of the logcat process ends.
         */
        private void captureLogs() {
            Log.d(TAG, "Starting capture");
            try {
                final String currentPackageName = getPackageName();
                Log.v(TAG, "Current package name:: " + currentPackageName);
                //Execute the logcat command to get the log messages
                if (loggingProcess != null) {
                    loggingProcess.destroy();
                }
                loggingProcess = Runtime.getRuntime().exec(logcatCommand);
                //Open a buffered reader to read in the messages from the logcat command, used for basic block operation
                try (BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(loggingProcess.getInputStream(), Charset.defaultCharset())
                )) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        try {
                            roller.write(line + "\n");
                        } catch (IOException e) {
                            Log.w(
                                    TAG,
                                    "An error occurred attempting to write to file.  A new file will be attempted.",
                                    e
                            );
                            roller.rollover();
                            roller.write(line + "\n");
                        }
                    }
                }
                //Catch any potential exceptions
            } catch(IOException e) {
                Log.e(TAG, "Log couldn't be captured. IO Exception", e);
            }

        }

    }

}
