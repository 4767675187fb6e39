/*
 * Runs the program's Main in a separate JVM and checks its combined output, exit status and the
 * files it leaves under a throwaway home folder. start builds the command, run_with feeds the
 * commands on standard input and waits, and read returns a file's text. The child reads one
 * command per line. Once standard input is closed and the child exits, the tests look for exact
 * log lines and saved file contents.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program in a child JVM with user.home at a fresh folder and commands on its standard input.
 */
public class MainTest {
    /**
     * JUnit creates a new empty folder before each test and deletes it afterwards, so the auth
     * pair, config and variables saved in one test never reach another.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    /**
     * Set only by run_with, so a test that calls start directly leaves it unchanged.
     */
    private int exit_code;
    
    private Process start(String l_classpath, String... l_args) throws Exception {
        // Uses the java binary of the running JVM, and moves user.home so that everything the
        // program saves lands in the temporary folder.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home.getRoot(), "-cp", l_classpath, "main.Main"));
        cmd.addAll(Arrays.asList(l_args));
        // Standard error is merged into standard output and both go to out.txt, so a log line on
        // either stream can be found with read.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home.getRoot(), "out.txt")).start();
    }
    
    private String run_with(String l_classpath, String l_input, String... l_args) throws Exception {
        Process process = start(l_classpath, l_args);
        // Closing the stream ends the child's input, so its command reader stops after the last
        // line.
        try(OutputStream os = process.getOutputStream()) {
            os.write(l_input.getBytes());
        }
        // Fails the test instead of hanging if the child has not exited within 60 seconds;
        // exitValue is only valid once the process has ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exit_code = process.exitValue();
        return read("out.txt");
    }
    
    private String run(String l_input, String... l_args) throws Exception {
        return run_with(System.getProperty("java.class.path"), l_input, l_args);
    }
    
    private String read(String l_name) throws Exception {
        return new String(Files.readAllBytes(new File(home.getRoot(), l_name).toPath()), "UTF-8");
    }
    
    private static String path_of(Class<?> l_class) throws Exception {
        // The code source location is the jar or class folder the class was loaded from.
        return new File(l_class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
    
    @Test
    public void help_prints_usage_and_exits_1() throws Exception {
        assertTrue(run("", "-h").contains("Usage: java -jar c5277.jar"));
        assertEquals(1, exit_code);
    }
    
    @Test
    public void options_reach_the_core_and_exit_status_is_returned() throws Exception {
        // The child should end with exit status 3, taken from the exit command. The line "exit 3"
        // shows up as a DEBUG record because protocol logging echoes each input line.
        String out = run("exit 3\n", "-l", "4", "-P", "tcp", "-p", "6000", "-siteid", "0", "-dse", "-c", "-j", "-a", "1f,k1");
        assertEquals(3, exit_code);
        assertFalse(out.contains("Auth pair is empty"));
        assertTrue(out.contains("INFO c5277: start site 0 port 6000 protocol TCP"));
        assertTrue(out.contains("INFO c5277: serial 1f"));
        assertTrue(out.contains("DEBUG c5277: shell execute allowed false, protocol logging true, scenarios logging false, traffic compress true"));
        assertTrue(out.contains("DEBUG c5277: exit 3"));
    }
    
    @Test
    public void level_below_info_prints_no_info_record() throws Exception {
        assertFalse(run("exit 0\n", "-l", "2").contains("INFO"));
        assertEquals(0, exit_code);
    }
    
    @Test
    public void load_finds_module_class_only_through_main_loader() throws Exception {
        String jar = path_of(Assert.class);
        // The child's class path holds only the location of Main's classes. org.junit.Assert can
        // therefore be reached only through the jar named in the load command, and a missing class
        // should produce an ERROR line.
        String out = run_with(path_of(Main.class), "load " + jar + " org.junit.Assert\nload " + jar + " no.Such\nexit 0\n");
        assertTrue(out.contains("INFO c5277: loaded org.junit.Assert"));
        assertTrue(out.contains("ERROR c5277: load " + jar + " no.Such: java.lang.ClassNotFoundException: no.Such"));
    }
    
    @Test
    public void watchdog_is_fed_and_closed_with_V_on_sigterm() throws Exception {
        File device = new File(home.getRoot(), "watchdog");
        Process process = start(System.getProperty("java.class.path"), "-w", device.getPath());
        // Polls for at most 300 × 100 ms = 30 s until the first byte is written to the file.
        for(int i = 0;i < 300 && device.length() == 0;i++) {
            Thread.sleep(100);
        }
        assertTrue(device.length() > 0);
        // destroy asks the child to terminate, and its shutdown should write a final 'V' after the
        // fed bytes.
        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(read("watchdog").endsWith("V"));
    }
    
    @Test
    public void auth_pair_and_site_config_are_saved_and_loaded_back() throws Exception {
        assertTrue(run("auth 2a k 1\nconf a b\nexit 0\n").contains("Auth pair is empty"));
        // The serial is saved in hex and the key keeps its inner space, with tab separators and
        // CRLF line endings.
        assertEquals("serial\t2a\r\nkey\tk 1\r\n", read(".5277/c5277/auth.conf"));
        String out = run("exit 0\n");
        assertFalse(out.contains("Auth pair is empty"));
        assertTrue(out.contains("INFO c5277: serial 2a"));
        assertTrue(out.contains("INFO c5277: config {a=b}"));
        // Site 2 does not see the config saved under the default site.
        assertTrue(run("exit 0\n", "-siteid", "2").contains("INFO c5277: config {}"));
    }
    
    @Test
    public void auth_file_skips_comments_and_keeps_spaces_in_key() throws Exception {
        File dir = new File(home.getRoot(), ".5277/c5277");
        dir.mkdirs();
        // The file is written by hand with a comment line, a trailing comment and space
        // separators; saving the config rewrites it in the tab and CRLF form.
        Files.write(new File(dir, "auth.conf").toPath(), "# pair\nserial 2a # comment\nkey k 1\n".getBytes());
        assertFalse(run("conf a b\nexit 0\n").contains("Auth pair is empty"));
        assertEquals("serial\t2a\r\nkey\tk 1\r\n", read(".5277/c5277/auth.conf"));
    }
    
    @Test
    public void variables_are_written_read_back_and_kept_inside_vars() throws Exception {
        String out = run("var x 5\nvar x\nvar ../y 1\nvar ../y\nexit 0\n");
        assertTrue(out.contains("INFO c5277: var x = 5"));
        assertEquals("5", read(".5277/c5277/vars/x.var"));
        // A name that climbs out of vars is expected to read back null and to leave no file one
        // folder up.
        assertTrue(out.contains("INFO c5277: var ../y = null"));
        assertFalse(new File(home.getRoot(), ".5277/c5277/y.var").exists());
    }
    
    @Test
    public void remote_queue_is_off_by_default_capped_and_emptied_by_send() throws Exception {
        StringBuilder input = new StringBuilder("send\nremote on\n");
        for(int i = 0;i < 600;i++) {
            input.append("unknown\n");
        }
        String out = run(input.append("send\nsend\nexit 0\n").toString());
        // The first send comes before "remote on", so nothing has been queued yet.
        assertTrue(out.contains("INFO c5277: sent 0 records"));
        // The 600 unknown commands each log a warning, but the queue is expected to hold only 512
        // of them.
        assertTrue(out.contains("INFO c5277: sent 512 records"));
        // The "sent 512 records" line is itself queued after that send, so the next send delivers
        // exactly that one record.
        assertTrue(out.contains("INFO c5277: sent 1 records"));
    }
}
