package com.ixravio.careaware.connect.log;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.ixravio.ion.util.Validate;
import com.google.common.base.Charsets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Optional;

/**
 * A specialized file handler that writes to a log file.  If needed, this class rolls over files based on a
 * defined policy.  This is important to help prevent a very large file from accumulating on the device.
 */
public final class FileRoller {

    private static final String TAG = FileRoller.class.getSimpleName();

    private final transient Object fileLock = new Object();
    private final transient WeakReference<Context> context;
    private final RollingPolicy rollingPolicy;

    private transient OutputStream outputStream;
    private transient FileOutputStream fos;
    private transient File currentlyActiveFile;

    /**
     * Creates a new file roller with the specified rolling policy.  This may construct a roller that operates on an
     * existing log file.
     *
     * @param rollingPolicy Controls how log files are named and controls how they are rolled over as they age.  Cannot
     *                      be null.
     * @param context The Android context.
     * @throws IOException If an existing log file cannot be found and a new log file cannot be created.
     */
    @SuppressWarnings("unused")
    public FileRoller(RollingPolicy rollingPolicy, Context context) throws IOException {
        Validate.notNull(rollingPolicy, "rollingPolicy");
        Log.d(TAG, "Init unencrypted file roller");
        this.rollingPolicy = rollingPolicy;
        this.context = new WeakReference<>(context);
        rollingPolicy.purgeOldFiles();
        openExistingFile();
    }

    /**
     * Attempts to open the latest existing log file or creates a new one if one doesn't exist and it is possible to
     * create a new file.
     *
     * @throws IOException If an existing log file cannot be found and a new log file cannot be created.
     */
    private synchronized void openExistingFile() throws IOException {
        Log.d(TAG, "openExistingFile()");
        currentlyActiveFile = rollingPolicy.getLatestFile();

        if (currentlyActiveFile == null) {
            Log.d(TAG, "No current file found, creating new file");
            currentlyActiveFile = new File(rollingPolicy.getActiveFileName());
            final File logDir = currentlyActiveFile.getParentFile();
            if (!logDir.exists() && !logDir.mkdirs()) {
                throw new IOException("Unable to create parent directory for logger files");
            }
        } else {
            Log.d(TAG, "An existing log file was found.  Appending new logs to: " + currentlyActiveFile.getName());
        }

        Log.d(TAG, "OpenExistingFile: Opening file to write: " + currentlyActiveFile.getName()); // NOPMD
        //Create a filestream
        fos = new FileOutputStream(currentlyActiveFile, true);
        outputStream = new BufferedOutputStream(fos);
        appendProcessInfoToLogFile();
    }

    /**
     * Writes a string to the log.  If the string is null, no action is taken.
     *
     * @param stringToWrite May be null.
     * @throws IOException If an error occurs while writing.
     */
    public void write(final String stringToWrite) throws IOException {
        if (stringToWrite != null) {
            final byte[] bytesToWrite = stringToWrite.getBytes(Charsets.UTF_8);
            write(bytesToWrite);
        }
    }

    /**
     * Writes the specified byte array to the log file.  If the byte array is null, no bytes are written.
     *
     * @param bytesToWrite Bytes to write to the current log file.
     * @throws IOException If an error occurs while writing to the file.
     */
    void write(final byte[] bytesToWrite) throws IOException {
        if (bytesToWrite != null) {
            //The if condition can trigger a roll over of logs if logs are old or past size
            //the file can also be rolled over if the logger was just started and needs a file
            if ((outputStream == null) || rollingPolicy.shouldTriggerRollover(
                    currentlyActiveFile,
                    bytesToWrite)) {
                rollover();
            }

            try {
                //detect a deleted log file and throw specific exception
                synchronized (fileLock) {
                    if (!currentlyActiveFile.exists()) {
                        throw new IOException("File doesn't exist and may have been "
                                + "deleted from the file system: "
                                + currentlyActiveFile.getAbsolutePath());
                    } else {
                        outputStream.write(bytesToWrite);
                        // The rolling policy measures the file on disk, so nothing may wait in the buffer.
                        outputStream.flush();
                    }
                }
            } catch (final IOException e) {
                try {
                    closeStream();
                } catch (final IOException ioException) {
                    Log.e(TAG, "An exception occurred while closing logger output stream", ioException);
                }
                throw new IOException("Failed to write bytes.", e);
            }
        }
    }

    /**
     * Ensures the current log file stream is closed and starts a new stream.  The underlying rolling policy will
     * cleanup and set up its own names based on its configuration and policies.
     *
     * @throws IOException An error occurred while trying to rollover log files.
     */
    public synchronized void rollover() throws IOException {
        synchronized (fileLock) {
            Log.d(TAG, "performing rollover");
            closeStream();
            rollingPolicy.rollover();
            attemptOpenFile();
        }
    }

    /**
     * Closes the underlying output stream associated with this file roller.  If there is no open stream, no action
     * is taken.
     *
     * @throws IOException If an error occurs while closing the logger output stream.
     */
    public void closeStream() throws IOException {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (final IOException e) {
            throw new IOException("Failed to close logger stream.", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (final IOException e) {
                throw new IOException("Failed to close logger stream.", e);
            }
        }
    }

    /**
     * Checks the output stream to ensure the output stream is open.  If the stream (and underlying log file) is closed,
     * a new log file will be opened.
     *
     * @throws IOException If an error occurs while opening the log file.
     */
    synchronized void attemptOpenFile() throws IOException {
        //After rollover it is important to ensure the state is properly set
        Log.d(TAG, "attemptOpenFile()");
        if (outputStream != null) {
            Log.d(TAG, "Output stream already open.");
            return;
        }

        currentlyActiveFile = new File(rollingPolicy.getActiveFileName());

        final File logDir = currentlyActiveFile.getParentFile();
        if (!logDir.exists() && !logDir.mkdirs()) {
            throw new IOException("Unable to create parent directory for logger files");
        }

        Log.d(TAG, "attemptOpenFile: Opening file to write: " + currentlyActiveFile.getName()); // NOPMD
        //Create a filestream
        fos = new FileOutputStream(currentlyActiveFile, true);
        outputStream = new BufferedOutputStream(new FileOutputStream(currentlyActiveFile, true));
        appendProcessInfoToLogFile();
    }

    @SuppressWarnings("WeakerAccess")
    void appendProcessInfoToLogFile() throws IOException {
        Log.d(TAG, "Prepend at beginning of file");
        outputStream.write("/***** BEGINNING OF PID CAPTURE *****/\n".getBytes(Charset.defaultCharset()));
        // Get handle to activity manager; should never be null but should not fail if it is
        ActivityManager activityManager = Optional.of(context)
                .map(Reference::get)
                .map(context -> context.getSystemService(Context.ACTIVITY_SERVICE))
                .filter(ActivityManager.class::isInstance)
                .map(ActivityManager.class::cast)
                .orElse(null);

        if(activityManager != null) {
            for(ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                outputStream.write(String.format("Process: %s :: Process ID:%s\n", appProcess.processName, appProcess.pid).getBytes(Charset.defaultCharset()));
            }
        } else {
            outputStream.write("Failed to get reference to ActivityManager".getBytes(Charset.defaultCharset()));
        }

        outputStream.write("/***** END OF PID CAPTURE *****/\n\n".getBytes(Charset.defaultCharset()));
    }

    /**
     * @return The specified rolling policy which controls the rollover behavior associated with this file roller.
     */
    @SuppressWarnings("unused")
    public RollingPolicy getRollingPolicy() {
        return rollingPolicy;
    }

}
