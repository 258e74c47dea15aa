package com.oppo.statistics.log;

/**
 * One statistics log record. The type code tells the receiving statistics service how to read
 * the record.
 */
public interface LogEntry {
    int getType();
}
