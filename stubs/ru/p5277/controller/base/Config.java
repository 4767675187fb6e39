// Stand-in for the maker's controller base library, which can't be had: the auth pair and the config's
// values that the core keeps, loaded and saved by the program's subclass.
package ru.p5277.controller.base;

import ru.w5277c.libs.wProt.wObject;

public abstract class Config {
    Long serial;
    String key;
    wObject values = new wObject();
    
    public Config(c5277_instance l_inst, Long l_serial, String l_key) {
        serial = l_serial;
        key = l_key;
    }
    
    public abstract void load() throws Exception;
    public abstract void _save(Long l_serial, String l_key, wObject l_wobj) throws Exception;
    public abstract void write_var(String l_name, String l_value);
    public abstract String read_var(String l_name);
    
    public void parse(wObject l_wobj) {
        values = l_wobj;
    }
    
    public void reset() {
        values = new wObject();
    }
    
    public void save() throws Exception {
        _save(serial, key, values);
    }
}
