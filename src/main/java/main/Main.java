/*
 * Starts the device controller by parsing command-line flags and filling a missing serial/key pair
 * from the auth file under the user's home. It then builds an in-memory Log, configures a
 * c5277_instance and starts it with a MainConfig and a MainLoader. Flags are read in one pass, so
 * a repeated flag overrides the earlier one, and the auth file is read only when the command line
 * does not supply both halves of the pair. The main thread then polls the instance until it
 * reports an exit status and exits the JVM with that status.
 */
package main;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;

public class Main {
    /**
     * In the auth file, text from this marker to the end of the line is dropped, and a line that
     * starts with it is skipped whole.
     */
    private static final String COMMENT_MARKER = "#";
    
    public static void main(String[] args) throws Exception {
        Integer exit_status = null;
        String watchdog_device = null;
        // Passed through ELogLevel.fromInt before use; the help text gives 0-5 as the range.
        int log_level = 3;
        // Each transport has its own default port; -p overwrites both, and only the one matching
        // the chosen protocol reaches start().
        int tcp_port = 5277;
        int udp_port = 5282;
        EProtocolType ept = EProtocolType.UDP;
        
        boolean scenarios_logging = false;
        boolean protocol_logging = false;
        boolean shell_execute_allowed = true;
        boolean traffic_compress = false;
        int site_id = 1;
        
        // Both stay null unless -a or the auth file supplies them; a pair missing either half is
        // nulled again before start.
        Long serial = null;
        String key = null;

        if(0 != args.length) {
            // Help is printed only when it is the sole argument, and the process then exits with
            // status 1; -h among other flags falls through to the loop and matches nothing.
            if(  (  1 == args.length) && (  ( args[ 0].equalsIgnoreCase( "-h")) || ( args[ 0].equalsIgnoreCase( "--help")))) {
                System.out.println("Devices controller of project 5277");
                System.out.println("Lib. version: 0.9.12");
                System.out.println("Author: devuser(devuser@mail.example), company: AcmeGroup(info@acme.example)");
                System.out.println();
                System.out.println("Usage: java -jar c5277.jar [-a serial,key][args...]");
                System.out.println("\t-c\t\ttraffic compress");
                System.out.println("\t-l N\t\tlogging level 0-5 (5-panic)");
                System.out.println("\t-p N\t\tTCP/UDP port for server connecting (5277/5282 default)");
                System.out.println("\t-P N\t\tTCP/UDP/UDPm2 protocol (" + ept.toString() + " default)");
                System.out.println("\t-s\t\tscenarios logging");
                System.out.println("\t-j\t\tprotocol logging");
                System.out.println("\t-dse\t\tdisable shell executing");
                System.out.println("\t-w file\t\tenable watchdog");
                System.out.println("\t-siteid N\tset site for registration:");
                System.out.println("\t\t\t\t0 - localhost");
                System.out.println("\t\t\t\t1 - portal.example");
                System.out.println("\t\t\t\t2 - auto.acme.example");
                System.out.println("\t\t\t\t3 - acmelab");
                System.out.println("\t-h\t\thelp");
                System.exit(1);
            }
            else {
                // Option values are consumed by advancing the index; the flag itself stays in arg
                for(int index = 0;index < args.length;index++) {
                    String arg = args[index];
                    // Flags that take a value are matched by prefix and act only when another
                    // argument follows, so a trailing '-l' is ignored; '-l 5' sets log_level to 5
                    // and moves index past the '5'.
                    if((arg.startsWith("-l"))&&args.length>index+1) {
                        log_level = Integer.parseInt(args[++index]);
                    }
                    if((arg.startsWith("-p"))&&args.length>index+1) {
                        tcp_port = Integer.parseInt(args[++index]);
                        udp_port = tcp_port;
                    }
                    if((arg.startsWith("-P"))&&args.length>index+1) {
                        // Any value other than tcp or udpm2, compared case-insensitively, selects
                        // UDP.
                        String prot = args[++index];
                        if(prot.equalsIgnoreCase("tcp")) {
                            ept = EProtocolType.TCP;
                        }
                        else if(prot.equalsIgnoreCase("udpm2")) {
                            ept = EProtocolType.UDPm2;
                        }
                        else {
                            ept = EProtocolType.UDP;
                        }
                    }
                    if((arg.startsWith("-w"))&&args.length>index+1) {
                        watchdog_device = args[++index];
                    }
                    if(arg.equals("-a")) {
                        // The value is 'serial,key' with the serial in hexadecimal: '-a 1f,abc'
                        // gives serial 31 and key 'abc'.
                        String[] pair = args[++index].split(",");
                        
                        serial = Long.parseLong(pair[ 0].trim(), 16);
                        key = pair[ 1].trim();
                    }
                    if(arg.equals("-c")) {
                        traffic_compress = true;
                    }
                    if(arg.equals("-s")) {
                        scenarios_logging = true;
                    }
                    if(arg.equals("-j")) {
                        protocol_logging = true;
                    }
                    // The site id picks the file MainConfig reads and writes, e.g. 2 selects
                    // siteid2.bin.
                    if((arg.startsWith("-siteid"))&&args.length>index+1) {
                        site_id = Integer.parseInt(args[++index]);
                    }
                    if(arg.equals("-dse")) {
                        shell_execute_allowed = false;
                    }
                }
            }
        }
        
        // Reads the auth file line by line, where each line holds a name, whitespace, then a
        // value; later lines win, and a missing file is silently ignored.
        if((null==serial)||(null==key)||(key.isEmpty())) {
            try(Scanner file_sc = new Scanner(new FileInputStream(System.getProperty("user.home") + File.separator + MainConfig.APP_PATH + File.separator + MainConfig.AUTH_CONFIG))) {
                while(file_sc.hasNextLine()) {
                    String line = file_sc.nextLine();
                    int comment_marker_pos = line.indexOf(COMMENT_MARKER);
                    if(0==comment_marker_pos) {
                        continue;
                    }
                    if(-1!=comment_marker_pos) {
                        line = line.substring(0, comment_marker_pos);
                    }

                    if(line.isEmpty()) {
                        continue;
                    }
                    line = line.trim();
                    
                    // Splits at the first whitespace character only: 'serial 1A2B # x' loses its
                    // comment, trims to 'serial 1A2B', and sets serial to 0x1A2B = 6699.
                    String[] pair = line.split("\\s", 2);
                    if(pair[ 0].trim().equalsIgnoreCase("serial")) {
                        serial = Long.parseLong(pair[ 1].trim(), 16);
                    }
                    if(pair[ 0].trim().equalsIgnoreCase("key")) {
                        key = pair[ 1].trim();
                    }
                }                
            }
            catch(FileNotFoundException ex) {
            }
            catch(Exception ex) {
                // A malformed line ends the reading; the cause is printed and the pair stays as read.
                ex.printStackTrace();
            }
        }
        
        if((null==serial)||(null==key)||(key.isEmpty())) {
            System.out.println("Auth pair is empty");
            serial = null;
            key = null;
        }
        
        // Builds the description handed to the instance: library version, Java version, and OS
        // name, version and architecture, joined by ' | '.
        StringBuilder info_sb = new StringBuilder();
        info_sb.append("0.9.12");
        info_sb.append(" | ");
        info_sb.append(System.getProperty("java.version"));
        info_sb.append(" | ");
        info_sb.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" ").append(System.getProperty("os.arch"));
        
        // Every record that passes the level check is printed; it is also queued, up to MAX_SIZE
        // records, only while remote_logging is set.
        Log log = new Log() {
            int MAX_SIZE = 512;
            ConcurrentLinkedQueue<LogRecord> queue = new ConcurrentLinkedQueue<>();
            
            @Override
            public LinkedList<LogRecord> get_records() {
                LinkedList<LogRecord> result;
                synchronized(queue) {
                    // The copy is taken under the queue lock, so the caller gets a snapshot that
                    // later adds or removals do not change.
                    result = new LinkedList<>(queue);
                }
                return result;
            }
            
            @Override
            public void put_record(LogRecord l_record) {
                // Once the queue holds MAX_SIZE records, new ones are dropped rather than older
                // ones being evicted.
                if(queue.size()<MAX_SIZE) {
                    synchronized(queue) {
                        queue.add(l_record);
                    }
                }
            }
            
            @Override
            public void set_informed(Collection<LogRecord> l_records) {
                // Removes each given record under the same lock as the snapshot; records no longer
                // present are skipped.
                synchronized(queue) {
                    for(LogRecord record:l_records) {
                        queue.remove(record);
                    }
                }
            }
            
            @Override
            public void log(ELogType l_elt, String l_tag, Object l_message) {
                // A record passes when its type id is at or below the current level id; with level
                // 3, a type of id 4 is neither printed nor queued.
                if(this.get_level().get_id()>=l_elt.get_id()) {
                    LogRecord record = new LogRecord(System.currentTimeMillis(), l_elt, l_tag, l_message);
                    System.out.println(record.toString());
                    if(remote_logging) {
                        put_record(record);
                    }
                }
            }
        };
        log.set_level(ELogLevel.fromInt(log_level));
        
        c5277_instance inst = new c5277_instance(log, info_sb.toString());
        inst.set_shell_execute_alowed(shell_execute_allowed);
        inst.set_protocol_logging(protocol_logging);
        inst.set_scenarios_logging(scenarios_logging);
        inst.set_traffic_compress(traffic_compress);
        

        // The port follows the protocol: TCP uses tcp_port, while UDP and UDPm2 use udp_port, so
        // the defaults connect by UDP on 5282.
        inst.start(site_id, EProtocolType.TCP==ept?tcp_port:udp_port, new MainConfig(inst, site_id, serial, key), new MainLoader(), null, ept);
        
        if((null!=watchdog_device)&&(!watchdog_device.isEmpty())) {
            inst.watchdog_enable(watchdog_device);
            // The shutdown hook is added only when a watchdog device is given, so inst.shutdown()
            // runs on JVM exit in that case alone.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    inst.shutdown();
                }
            });
        }
        
        // Checks every 100 ms; the main thread does nothing else until the instance sets an exit
        // status.
        do {
            Thread.sleep(100);
            exit_status = inst.get_exit_status();
        } while(null==exit_status);
        
        System.exit(exit_status);
    }
}
