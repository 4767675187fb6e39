// Stand-in for the maker's library c5277_interfaces, which can't be had: log record types, ids 1 (error)
// and up to the most verbose.
package c5277_interfaces.enums;

public enum ELogType {
    ERROR, WARNING, INFO, DEBUG;
    
    public int get_id() {
        return ordinal() + 1;
    }
}
