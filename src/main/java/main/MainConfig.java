/*
 * Keeps the controller's stored state under the user's home directory. load() reads the per-site
 * binary file into the base Config, and _save() rewrites both the auth text file that Main reads
 * and that binary file through temporary files. write_var and read_var keep single-value text
 * files in the vars subdirectory. The site id given to the constructor fixes which binary file is
 * used, and every path is built from the user.home system property.
 */
package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.w5277c.libs.wProt.wObject;

public class MainConfig extends Config {
    public static final String APP_PATH             = ".5277/c5277";
    public static final String VARS_PATH            = APP_PATH + "/vars";
    public static final String AUTH_CONFIG          = "auth.conf";
    
    public static final String CONFIG_FILE_PREFIX   = "siteid";
    public static final String CONFIG_FILE_SUFFIX   = ".bin";
    
    private int site_id;
 
    /**
     * Creates the vars directory up front; a failure is only printed, so later var writes report
     * their own errors.
     */
    public MainConfig(c5277_instance l_inst, int l_site_id, Long l_serial, String l_key) throws Exception {
        super(l_inst, l_serial, l_key);
        
        site_id = l_site_id;
        
        try {
            new File(System.getProperty("user.home") + File.separator + VARS_PATH).mkdirs();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void load() throws Exception {
        FileInputStream fis = null;
        try {
            // For site 2 this opens siteid2.bin inside APP_PATH.
            fis = new FileInputStream(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + CONFIG_FILE_PREFIX + Integer.toString(site_id) + CONFIG_FILE_SUFFIX);
            try {
                // A parse error is printed and the config keeps whatever parse() left; reset()
                // runs only when opening or closing the file fails.
                parse(wObject.parse(fis));
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            fis.close();
        }
        catch(Exception ex) {
            try {
                fis.close();
            }
            catch(Exception e) {
            }
            
            reset();
        }
    }
    
    @Override
    public void _save(Long l_serial, String l_key, wObject l_wobj) throws Exception {
        OutputStream os = null;
        try {            
            File home_dir = new File(System.getProperty("user.home") + File.separator + APP_PATH);
            home_dir.mkdirs();
            
            // Write to a temporary file first, then replace the target file
            File tmp_file = new File(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + AUTH_CONFIG + "." + Long.toHexString(System.currentTimeMillis()));
            os = new FileOutputStream(tmp_file);

            // Uses the layout Main reads: name, tab, value, with the serial in hex; a null serial
            // or key is written as an empty value.
            os.write("serial\t".getBytes());
            os.write(((null==l_serial?"":Long.toHexString(l_serial)) + "\r\n").getBytes());
            os.write("key\t".getBytes());
            os.write(((null==l_key?"":l_key) + "\r\n").getBytes());

            os.flush();
            os.close();
            
            File file = new File(System.getProperty("user.home") + File.separator + APP_PATH + File.separator + AUTH_CONFIG);
            // Replaces the target in one step, so the old file stays when the move fails.
            Files.move(tmp_file.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            
            String filename = System.getProperty("user.home") + File.separator + APP_PATH + File.separator + CONFIG_FILE_PREFIX + Integer.toString(site_id) + CONFIG_FILE_SUFFIX;
            tmp_file = new File(filename + "." + Long.toHexString(System.currentTimeMillis()));

            os = new FileOutputStream(tmp_file);
            l_wobj.write(os);
            os.flush();
            os.close();
            
            file = new File(filename);
            Files.move(tmp_file.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            try {
                os.close();
            }
            catch(Exception e) {
            }
            // The stream is closed first, then the exception is rethrown so the caller sees the
            // failure.
            throw ex;
        }
    }
    
    public void write_var(String l_name, String l_value) {
        BufferedWriter bw = null;
        
        try {
            // Overwrites the variable's file with the value; errors, including a rejected name,
            // are printed and not thrown.
            bw = new BufferedWriter(new FileWriter(var_file(l_name)));
            bw.write(l_value);
            bw.flush();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            bw.close();
        }
        catch(Exception ex) {
        }
    }
    
    public String read_var(String l_name) {
        String result = null;
        BufferedReader br = null;
        
        try {
            File file = var_file(l_name);
            if(file.exists()) {
                br = new BufferedReader(new FileReader(file));
                // Only the first line is returned; a missing file or any error gives null.
                result = br.readLine();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            br.close();
        }
        catch(Exception ex) {
        }

        return result;
    }
    
    /**
     * Maps a name to vars/<name>.var after resolving '..' and links: '../auth' resolves outside
     * vars and raises IOException, as does a result equal to the vars directory.
     */
    private static File var_file(String l_name) throws IOException {
        File base = new File(System.getProperty("user.home") + File.separator + VARS_PATH).getCanonicalFile();
        File file = new File(base, l_name + ".var").getCanonicalFile();
        if(!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IOException("Invalid variable name: " + l_name);
        }
        return file;
    }
}
