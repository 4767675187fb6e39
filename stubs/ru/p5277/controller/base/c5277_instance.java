// Stand-in for the maker's controller core, which talks to the server and can't be had: it logs its start
// and reads the server's commands from standard input instead, one a line, so a person can drive it.
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;

public class c5277_instance {
    private static final String TAG = "c5277";
    
    private final Log log;
    private final String info;
    private boolean shell_execute_allowed;
    private boolean protocol_logging;
    private boolean scenarios_logging;
    private boolean traffic_compress;
    private volatile Integer exit_status = null;
    private Thread watchdog;
    private FileOutputStream watchdog_os;
    
    public c5277_instance(Log l_log, String l_info) {
        log = l_log;
        info = l_info;
    }
    
    public void set_shell_execute_alowed(boolean l_allowed) {
        shell_execute_allowed = l_allowed;
    }
    
    public void set_protocol_logging(boolean l_enabled) {
        protocol_logging = l_enabled;
    }
    
    public void set_scenarios_logging(boolean l_enabled) {
        scenarios_logging = l_enabled;
    }
    
    public void set_traffic_compress(boolean l_enabled) {
        traffic_compress = l_enabled;
    }
    
    public void start(int l_site_id, int l_port, Config l_config, Loader l_loader, Object l_obj, EProtocolType l_ept) throws Exception {
        l_config.load();
        log.log(ELogType.INFO, TAG, "start site " + l_site_id + " port " + l_port + " protocol " + l_ept);
        log.log(ELogType.INFO, TAG, info);
        log.log(ELogType.INFO, TAG, null==l_config.serial ? "no auth pair" : "serial " + Long.toHexString(l_config.serial));
        log.log(ELogType.INFO, TAG, "config " + l_config.values);
        log.log(ELogType.DEBUG, TAG, "shell execute allowed " + shell_execute_allowed + ", protocol logging " + protocol_logging + ", scenarios logging " + scenarios_logging + ", traffic compress " + traffic_compress);
        
        Thread reader = new Thread() {
            @Override
            public void run() {
                Scanner sc = new Scanner(System.in);
                while(sc.hasNextLine()) {
                    String line = sc.nextLine();
                    if(protocol_logging) {
                        log.log(ELogType.DEBUG, TAG, line);
                    }
                    try {
                        execute(line, l_config, l_loader);
                    }
                    catch(Exception ex) {
                        log.log(ELogType.ERROR, TAG, line + ": " + ex);
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
    
    // The server's commands; the last argument takes the rest of the line.
    private void execute(String l_line, Config l_config, Loader l_loader) throws Exception {
        String[] parts = l_line.split(" ", 3);
        switch(parts[0]) {
            case "exit":
                exit_status = Integer.parseInt(parts[1]);
                break;
            case "load":
                log.log(ELogType.INFO, TAG, "loaded " + l_loader.load(parts[1], parts[2]).getName());
                break;
            case "auth":
                l_config.serial = Long.parseLong(parts[1], 16);
                l_config.key = parts[2];
                l_config.save();
                break;
            case "conf":
                l_config.values.setProperty(parts[1], parts[2]);
                l_config.save();
                break;
            case "var":
                if(2==parts.length) {
                    log.log(ELogType.INFO, TAG, "var " + parts[1] + " = " + l_config.read_var(parts[1]));
                }
                else {
                    l_config.write_var(parts[1], parts[2]);
                }
                break;
            case "remote":
                log.set_remote_logging(parts[1].equals("on"));
                break;
            case "send":
                // Stands in for delivering the queued records to the server.
                List<LogRecord> records = log.get_records();
                log.set_informed(records);
                log.log(ELogType.INFO, TAG, "sent " + records.size() + " records");
                break;
            default:
                log.log(ELogType.WARNING, TAG, "unknown command: " + l_line);
        }
    }
    
    public void watchdog_enable(String l_path) throws IOException {
        watchdog_os = new FileOutputStream(l_path);
        watchdog = new Thread() {
            @Override
            public void run() {
                try {
                    while(!isInterrupted()) {
                        watchdog_os.write(0);
                        Thread.sleep(1000);
                    }
                }
                catch(Exception ex) {
                }
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
        log.log(ELogType.INFO, TAG, "watchdog enabled: " + l_path);
    }
    
    public void shutdown() {
        try {
            watchdog.interrupt();
            watchdog.join();
            watchdog_os.write('V');
            watchdog_os.close();
            log.log(ELogType.INFO, TAG, "watchdog closed");
        }
        catch(Exception ex) {
            log.log(ELogType.ERROR, TAG, "watchdog: " + ex);
        }
    }
    
    public Integer get_exit_status() {
        return exit_status;
    }
}
