package com.ixravio.careaware.connect.log;

import java.io.IOException;

/**
 * Thrown when a {@link RollingPolicy} cannot move on to a new log file.
 */
public class RolloverException extends IOException {
}
