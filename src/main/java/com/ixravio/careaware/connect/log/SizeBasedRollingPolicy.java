package com.ixravio.careaware.connect.log;

import com.ixravio.careaware.connect.utils.FileUtils;
import com.ixravio.ion.util.Validate;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A rolling policy that creates files based on a user defined maximum file size.  If the maximum file size would
 * be exceeded when appending to the existing file, then this policy triggers a rollover.  This class requires a
 * maximum number of files before the oldest files are deleted.
 */
public class SizeBasedRollingPolicy implements RollingPolicy {

    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
        }
    };

    private final long maxFileSize;
    private final int maxFiles;
    private final File directory;
    private final String filePrefix;

    private transient String activeFileName;

    /**
     * Creates a new rolling policy that allows infinite file rollover at the specified file size.
     *
     * @param directory The directory where files will be created.  Cannot be null.
     * @param filePrefix The prefix of the file name.  Cannot be null or blank.
     * @param maxFileSize The maximum size, in bytes, of the log file before a rollover occurs.
     * @param maxFiles The maximum number of files that will exist after a rollover.
     */
    public SizeBasedRollingPolicy(File directory, String filePrefix, long maxFileSize, int maxFiles) {
        Validate.notNull(directory, "directory");
        Validate.notNullOrBlank(filePrefix, "filePrefix");
        Validate.isPositive(maxFileSize, "maxFileSize");
        Validate.isPositive(maxFiles, "maxFiles");
        this.maxFileSize = maxFileSize;
        this.maxFiles = maxFiles;
        this.directory = directory;
        this.filePrefix = filePrefix;
    }

    @Override
    public boolean shouldTriggerRollover(File currentLogFile, byte[] dataToWrite) {
        Validate.notNull(currentLogFile, "activeFile");
        Validate.notNull(dataToWrite, "bytes");
        return ((currentLogFile.length() + dataToWrite.length) >= maxFileSize);
    }

    @Override
    public synchronized void rollover() throws RolloverException {
        purgeOldFiles();
        activeFileName = generateFilename();
    }

    @Override
    public synchronized String getActiveFileName() {
        if (activeFileName == null) {
            activeFileName = generateFilename();
        }

        return activeFileName;
    }

    private String generateFilename() {
        return directory + File.separator + filePrefix + '-' + DATE_FORMAT.get().format(new Date()) + ".log";
    }

    @Override
    public synchronized void purgeOldFiles() {
        final String filePattern = Pattern.quote(filePrefix) + "-\\d+\\.log";
        FileUtils.purgeExcessFilesByDate(directory, maxFiles - 1, filePattern);
    }

    @Override
    public File getLatestFile() {
        final Pattern directoryFilterPattern = Pattern.compile(Pattern.quote(filePrefix) + "-\\d+\\.log");
        final FilenameFilter filenameMatches =
                (dir, name) -> directoryFilterPattern.matcher(name).matches();
        return Arrays.stream(Optional.ofNullable(directory.listFiles(filenameMatches)).orElse(new File[0]))
                .max(Comparator.comparingLong(File::lastModified)).orElse(null);
    }

    /**
     * @return The directory attached to this rolling policy.
     */
    @SuppressWarnings("unused")
    public File getDirectory() {
        return directory;
    }

    /**
     * @return The file prefix that all files will use.
     */
    @SuppressWarnings("unused")
    public String getFilePrefix() {
        return filePrefix;
    }

    /**
     * @return The maximum size, in bytes, that any file can grow to before it is considered a candidate for rollover.
     */
    @SuppressWarnings("unused")
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * @return The maximum number of files that will remain on the system after a rollover occurs.
     */
    public int getMaxFiles() {
        return maxFiles;
    }
}
