// Stand-in for the maker's controller base library, which can't be had: one log record.
package ru.p5277.controller.base.log;

import c5277_interfaces.enums.ELogType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogRecord {
    private final long time;
    private final ELogType type;
    private final String tag;
    private final Object message;
    
    public LogRecord(long l_time, ELogType l_type, String l_tag, Object l_message) {
        time = l_time;
        type = l_type;
        tag = l_tag;
        message = l_message;
    }
    
    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)) + " " + type + " " + tag + ": " + message;
    }
}
