// Stand-in for the maker's library wProt, which can't be had: a name/value object that reads back what it
// writes, handed on to java.util.Properties.
package ru.w5277c.libs.wProt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class wObject extends Properties {
    public static wObject parse(InputStream l_is) throws IOException {
        wObject result = new wObject();
        result.load(l_is);
        return result;
    }
    
    public void write(OutputStream l_os) throws IOException {
        store(l_os, null);
    }
}
