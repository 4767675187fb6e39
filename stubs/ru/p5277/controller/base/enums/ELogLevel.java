// Stand-in for the maker's controller base library, which can't be had: logging levels 0 (nothing) to 5.
package ru.p5277.controller.base.enums;

public enum ELogLevel {
    NONE, ERROR, WARNING, INFO, DEBUG, ALL;
    
    public static ELogLevel fromInt(int l_id) {
        return values()[l_id];
    }
    
    public int get_id() {
        return ordinal();
    }
}
