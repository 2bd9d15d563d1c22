package com.ixravio.careaware.connect.log;

import java.io.File;

/**
 * Names the log files of a {@link FileRoller} and decides when it moves on to a new one.
 */
public interface RollingPolicy {

    /**
     * @return true when writing the data to the current file should start a new file first.
     */
    boolean shouldTriggerRollover(File currentLogFile, byte[] dataToWrite);

    /**
     * Purges old files and names the next active file.
     */
    void rollover() throws RolloverException;

    /**
     * @return the full path of the file to write to.
     */
    String getActiveFileName();

    /**
     * Deletes the files that exceed the policy's limits.
     */
    void purgeOldFiles();

    /**
     * @return the newest existing log file of this policy, or null when there is none.
     */
    File getLatestFile();
}
