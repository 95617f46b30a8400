package ej.bluetooth.test;

import ej.annotation.Nullable;
import ej.bluetooth.BluetoothAddress;
import ej.bluetooth.BluetoothConnection;
import ej.bluetooth.BluetoothService;
import ej.bluetooth.listeners.ConnectionListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assert;

/**
 * Base of the complete flow tests: waits for the end of a flow that runs in the listeners, on the Bluetooth stack's
 * thread, and builds and checks the advertisement of the suite's peripheral.
 */
public abstract class BluetoothTest implements ConnectionListener, Thread.UncaughtExceptionHandler
{
    // complete local name of the suite's peripheral
    private static final byte[] DEVICE_NAME = "BluetoothTest".getBytes(StandardCharsets.UTF_8);
    
    // advertisement field types
    private static final byte FLAGS_FIELD = (byte) 0x01;
    /**
     * Legacy advertising data holds at most 31 bytes, so with the 5 header bytes below the name
     * can take at most 26.
     */
    private static final byte COMPLETE_LOCAL_NAME_FIELD = (byte) 0x09;
    // LE general discoverable mode, BR/EDR not supported
    private static final byte FLAGS = (byte) 0x06;
    
    /**
     * Both fields are read and written only under this object's lock, because listeners set them
     * from the Bluetooth stack's thread.
     */
    private boolean testDone;
    @Nullable
    private Throwable error;
    
    /**
     * Blocks until notifyTestDone() is called, throws the error of a failed listener, fails after the timeout.
     */
    protected synchronized void waitTestDone(long timeout)
    {
        // The deadline is fixed once, so waking up early neither restarts nor lengthens the whole
        // wait.
        long end = System.currentTimeMillis() + timeout;
        // The condition is checked again after each wake because wait can return without a notify;
        // an error ends the wait even if notifyTestDone is never called.
        while (!this.testDone && this.error == null)
        {
            long remaining = end - System.currentTimeMillis();
            // This also stops wait(0) from being reached, because wait(0) would block with no
            // timeout at all.
            if (remaining <= 0)
            {
                Assert.fail("Test not done before the timeout of " + timeout + " ms");
            }
            try
            {
                wait(remaining);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // An error still fails the test if it arrived after notifyTestDone but before this thread
        // woke.
        Throwable error = this.error;
        if (error instanceof Error)
        {
            // An Error such as a failed assertion is thrown as it is, so the report shows the
            // listener's own message; any other throwable is wrapped.
            throw (Error) error;
        }
        else if (error != null)
        {
            throw new AssertionError(error);
        }
    }
    
    protected synchronized void notifyTestDone()
    {
        this.testDone = true;
        notifyAll();
    }
    
    // keeps the first error thrown by a listener and wakes the waiting test
    @Override
    public synchronized void uncaughtException(Thread thread, Throwable error)
    {
        if (this.error == null)
        {
            this.error = error;
        }
        notifyAll();
    }
    
    /**
     * Builds the advertisement data of the suite's peripheral: flags and complete local name fields.
     */
    protected static byte[] createAdvertisementData()
    {
        // Holds 5 + 13 = 18 bytes for "BluetoothTest": [2][0x01][0x06] [14][0x09][13 name bytes].
        // Each length byte counts the type byte plus the data.
        byte[] data = new byte[5 + DEVICE_NAME.length];
        data[0] = (byte) 2;
        data[1] = FLAGS_FIELD;
        data[2] = FLAGS;
        data[3] = (byte) (1 + DEVICE_NAME.length);
        data[4] = COMPLETE_LOCAL_NAME_FIELD;
        System.arraycopy(DEVICE_NAME, 0, data, 5, DEVICE_NAME.length);
        return data;
    }
    
    /**
     * Tells whether the advertisement data holds the complete local name of the suite's peripheral.
     */
    protected static boolean checkAdvertisementData(byte[] data)
    {
        // AD structures: [length][type][data], the length counting the type
        int index = 0;
        while (index < data.length)
        {
            // For example, the name structure at index 3 with length 14 gives end = 18, the size
            // of the suite's data.
            int end = index + 1 + (data[index] & 0xFF);
            // A zero length has no type byte, and a structure that runs past the array is cut.
            // Both end the parse as not found, which keeps data[index + 1] and the range below in
            // bounds.
            if (end == index + 1 || end > data.length)
            {
                return false;
            }
            // The ranged Arrays.equals also compares lengths, so a longer name that starts with
            // the suite's name does not match.
            if (data[index + 1] == COMPLETE_LOCAL_NAME_FIELD
                    && Arrays.equals(data, index + 2, end, DEVICE_NAME, 0, DEVICE_NAME.length))
            {
                return true;
            }
            index = end;
        }
        return false;
    }
    
    /**
     * A flow overrides only the events of its own side; every other event is ignored.
     */
    @Override
    public void onScanResult(BluetoothAddress address, byte[] advertisementData, int rssi)
    {
        // do nothing
    }
    
    @Override
    public void onScanCompleted()
    {
        // do nothing
    }
    
    @Override
    public void onAdvertisementCompleted()
    {
        // do nothing
    }
    
    @Override
    public void onConnectFailed(BluetoothAddress address)
    {
        // do nothing
    }
    
    @Override
    public void onConnected(BluetoothConnection connection)
    {
        // do nothing
    }
    
    @Override
    public void onDisconnected(BluetoothConnection connection)
    {
        // do nothing
    }
    
    @Override
    public void onPairRequest(BluetoothConnection connection)
    {
        // do nothing
    }
    
    @Override
    public void onPairCompleted(BluetoothConnection connection, boolean success)
    {
        // do nothing
    }
    
    @Override
    public void onDiscoveryResult(BluetoothConnection connection, BluetoothService service)
    {
        // do nothing
    }
    
    @Override
    public void onDiscoveryCompleted(BluetoothConnection connection)
    {
        // do nothing
    }
}
