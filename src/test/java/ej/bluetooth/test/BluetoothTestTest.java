/*
 * Checks the rules by which BluetoothTest passes or fails a flow, from plain JUnit threads.
 * waitTestDone must return once another thread calls notifyTestDone. It must fail with the timeout
 * in its message when nothing wakes it, and rethrow the very error given to uncaughtException.
 * checkAdvertisementData must accept the data that createAdvertisementData builds, but not a
 * changed name or the name under another field type. Flow exists only because BluetoothTest is
 * abstract.
 */
package ej.bluetooth.test;

import org.junit.Assert;
import org.junit.jupiter.api.Test;

/**
 * The rules of BluetoothTest that decide whether a complete flow passes or fails.
 */
public class BluetoothTestTest
{
    /**
     * Ten seconds: long enough that a test waiting on another thread ends by that thread's notify
     * or error, not by this timeout.
     */
    private static final long LONG_TIMEOUT = 10 * 1000;
    
    // a flow whose listeners are left to the test
    private static class Flow extends BluetoothTest
    {
    }
    
    @Test
    public void waitTestDoneReturnsOnceNotified()
    {
        final Flow flow = new Flow();
        new Thread()
        {
            @Override
            public void run()
            {
                flow.notifyTestDone();
            }
        }.start();
        // The thread may call notifyTestDone before this call; testDone then stays true, so the
        // loop is skipped and the call returns without waiting.
        flow.waitTestDone(LONG_TIMEOUT);
    }
    
    @Test
    public void waitTestDoneFailsAfterTheTimeout()
    {
        AssertionError error = null;
        try
        {
            // Nothing notifies this flow, so the loop runs until remaining drops to 0, and
            // Assert.fail throws an AssertionError whose message ends with "timeout of 100 ms".
            new Flow().waitTestDone(100);
        }
        catch (AssertionError e)
        {
            error = e;
        }
        Assert.assertNotNull(error);
        Assert.assertTrue(error.getMessage(), error.getMessage().contains("timeout of 100 ms"));
    }
    
    @Test
    public void waitTestDoneThrowsTheErrorOfAnotherThread()
    {
        final AssertionError failure = new AssertionError("listener failed");
        Flow flow = new Flow();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The thread below sets no handler of its own, so its uncaught AssertionError reaches
        // flow.uncaughtException; finally puts the previous default back so that later tests are
        // not affected.
        Thread.setDefaultUncaughtExceptionHandler(flow);
        AssertionError error = null;
        try
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    throw failure;
                }
            }.start();
            flow.waitTestDone(LONG_TIMEOUT);
        }
        catch (AssertionError e)
        {
            error = e;
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // assertSame: waitTestDone rethrows an Error as it is, so the caught object must be the
        // failure itself, not an AssertionError wrapping it.
        Assert.assertSame(failure, error);
    }
    
    @Test
    public void checkAdvertisementDataAcceptsOnlyTheSuiteName()
    {
        byte[] data = BluetoothTest.createAdvertisementData();
        Assert.assertTrue(BluetoothTest.checkAdvertisementData(data));
        
        // another complete local name
        data[data.length - 1]++;
        // The changed last name byte keeps the field's length and type, so the walk reaches the
        // name field but Arrays.equals fails, and with no field after it the method returns false.
        Assert.assertFalse(BluetoothTest.checkAdvertisementData(data));
        
        // the suite's name in a shortened local name field (0x08): no complete local name field
        data = BluetoothTest.createAdvertisementData();
        // Index 4 is the type of the name field: the flags field takes bytes 0 to 2, and byte 3 is
        // the name field's length.
        data[4] = (byte) 0x08;
        Assert.assertFalse(BluetoothTest.checkAdvertisementData(data));
    }
}
