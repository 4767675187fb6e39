// Stand-in for the maker's controller base library, which can't be had: the log the core writes to, with
// its level and the queue of records for the server while remote logging is on.
package ru.p5277.controller.base.log;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.List;

import ru.p5277.controller.base.enums.ELogLevel;

public abstract class Log {
    protected volatile boolean remote_logging = false;
    private ELogLevel level;
    
    public abstract List<LogRecord> get_records();
    public abstract void put_record(LogRecord l_record);
    public abstract void set_informed(Collection<LogRecord> l_records);
    public abstract void log(ELogType l_elt, String l_tag, Object l_message);
    
    public ELogLevel get_level() {
        return level;
    }
    
    public void set_level(ELogLevel l_level) {
        level = l_level;
    }
    
    public void set_remote_logging(boolean l_remote_logging) {
        remote_logging = l_remote_logging;
    }
}
