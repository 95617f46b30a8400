/*
 * Starts two JVMs that each run the JUnit console launcher on one side's CompleteFlowTest, so the
 * peripheral and the central flows meet over the loopback link. It then waits for each process,
 * reads its log and requires exactly 20 successful and 0 failed tests. Both sides get the same
 * free port through the bluetooth.stub.port property. The finally block kills any process still
 * alive, so a side that hangs does not outlive the test.
 */
package ej.bluetooth.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.jupiter.api.Test;

/**
 * Runs the peripheral and the central complete flows at the same time, each in its own JVM, as the README's start
 * does.
 */
public class CompleteFlowJobTest
{
    private static final String[] SIDES = {"peripheral", "central"};
    
    @Test
    public void peripheralAndCentralPassAgainstEachOther() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed before the sides start, so
        // that the peripheral's advertiser can listen on that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Process[] processes = new Process[SIDES.length];
        try
        {
            for (int i = 0; i < SIDES.length; i++)
            {
                processes[i] = start(SIDES[i], port);
            }
            for (int i = 0; i < SIDES.length; i++)
            {
                // waitFor returns false if the side is still running after five minutes. The waits
                // run one after the other, so the central's wait counts from the end of the
                // peripheral's.
                Assert.assertTrue(SIDES[i] + " still running", processes[i].waitFor(5, TimeUnit.MINUTES));
                String output = new String(Files.readAllBytes(log(SIDES[i]).toPath()), StandardCharsets.UTF_8);
                // (?s) lets .* cross line ends in the launcher's multi-line summary. The count
                // must be exactly 20, so a side that runs more or fewer tests also fails here; the
                // whole log is the failure message.
                Assert.assertTrue(output, output.matches("(?s).*\\[ +20 tests successful +\\].*"));
                Assert.assertTrue(output, output.matches("(?s).*\\[ +0 tests failed +\\].*"));
            }
        }
        finally
        {
            for (Process process : processes)
            {
                if (process != null)
                {
                    process.destroyForcibly();
                }
            }
        }
    }
    
    private static Process start(String side, int port) throws IOException
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // With -jar the JVM takes its classpath from the jar alone, so the test classes reach the
        // console launcher through its own -cp option. Output and errors go to one file per side,
        // which each start replaces.
        return new ProcessBuilder(java, "-Dbluetooth.stub.port=" + port,
                "-jar", "target/lib/junit-platform-console-standalone.jar", "execute",
                "-cp", "target/classes" + File.pathSeparator + "target/lib/junit.jar",
                "--select-class", "ej.bluetooth.test." + side + ".CompleteFlowTest")
                .redirectErrorStream(true).redirectOutput(log(side)).start();
    }
    
    private static File log(String side)
    {
        // The path is relative to the working directory, which the child processes inherit, so the
        // test must run from the directory that holds target.
        return new File("target", side + ".log");
    }
}
