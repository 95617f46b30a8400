/*
 * Drives one full central-side session against a peer that advertises the test service, as a chain
 * of adapter and connection callbacks: scan, connect, pair, discover the service, write then read
 * back the characteristic and its descriptor, wait for two pushed values, and disconnect. Each
 * callback checks the flags set by earlier steps, sets its own flag and sends the request whose
 * completion fires the next callback, so the steps must happen strictly in this order. run only
 * starts the chain and blocks in waitTestDone; onDisconnected ends it with notifyTestDone. Two
 * counters route write and read completions to the right step.
 */
package ej.bluetooth.test.central;

import ej.annotation.Nullable;
import ej.bluetooth.BluetoothAdapter;
import ej.bluetooth.BluetoothAddress;
import ej.bluetooth.BluetoothAttribute;
import ej.bluetooth.BluetoothCharacteristic;
import ej.bluetooth.BluetoothConnection;
import ej.bluetooth.BluetoothDescriptor;
import ej.bluetooth.BluetoothScanFilter;
import ej.bluetooth.BluetoothService;
import ej.bluetooth.listeners.RemoteServiceListener;
import ej.bluetooth.test.BluetoothTest;
import ej.bluetooth.test.TestService;

import org.junit.jupiter.api.AfterEach;
import org.junit.Assert;
import org.junit.jupiter.api.RepeatedTest;

/**
 * Registers itself as both the connection listener and the remote-service listener, so all
 * progress lives in these instance fields and every callback shares them.
 */
public class CompleteFlowTest extends BluetoothTest implements RemoteServiceListener
{
    /**
     * 20 * 1000 = 20000, handed to waitTestDone as the limit for the whole chain from scan to
     * disconnect.
     */
    private static final int FAIL_TIMEOUT = 20 * 1000;
    
    /**
     * Fetched once when the class loads and reused by every repetition; run asserts that
     * getAdapter still returns this same object.
     */
    private static final BluetoothAdapter ADAPTER = BluetoothAdapter.getAdapter();
    
    /**
     * Set by the first matching scan result. Once it is non-null it also means a connection is
     * already under way, so later scan results are ignored.
     */
    @Nullable
    private BluetoothAddress connectAddress;
    @Nullable
    private BluetoothConnection connection;
    /**
     * One flag per step. Each step asserts that its own flag is still false, so a duplicate
     * callback fails, and that the previous step's flag is true, so a callback out of order fails.
     */
    private boolean scanCompleted;
    private boolean paired;
    @Nullable
    private BluetoothCharacteristic characteristic;
    @Nullable
    private BluetoothDescriptor descriptor;
    private boolean serviceDiscovered;
    private boolean writeCharacteristicShortDataCompleted;
    private boolean writeCharacteristicLongDataCompleted;
    private boolean readCharacteristicShortDataCompleted;
    private boolean readCharacteristicLongDataCompleted;
    private boolean writeDescriptorShortDataCompleted;
    private boolean writeDescriptorLongDataCompleted;
    private boolean readDescriptorLongDataCompleted;
    private boolean readDescriptorShortDataCompleted;
    /**
     * Set by the first pushed value. notificationReceived is set by the second. The callback only
     * counts arrivals and does not tell the two kinds apart.
     */
    private boolean indicationReceived;
    private boolean notificationReceived;
    /**
     * Count finished reads and writes. Values 0 and 1 belong to the characteristic, 2 and 3 to the
     * descriptor, and any other value fails the test.
     */
    private int readCompletedIndex;
    private int writeCompletedIndex;
    
    /**
     * Runs the whole flow twenty times. Each run starts the chain and then blocks until
     * onDisconnected signals completion or the timeout expires.
     */
    @RepeatedTest(20)
    public void run()
    {
        System.out.println(getClass().getName());
        
        // reset
        this.connectAddress = null;
        this.connection = null;
        this.scanCompleted = false;
        this.paired = false;
        this.characteristic = null;
        this.descriptor = null;
        this.serviceDiscovered = false;
        this.writeCharacteristicShortDataCompleted = false;
        this.writeCharacteristicLongDataCompleted = false;
        this.readCharacteristicShortDataCompleted = false;
        this.readCharacteristicLongDataCompleted = false;
        this.writeDescriptorShortDataCompleted = false;
        this.writeDescriptorLongDataCompleted = false;
        this.readDescriptorLongDataCompleted = false;
        this.readDescriptorShortDataCompleted = false;
        this.indicationReceived = false;
        this.notificationReceived = false;
        this.readCompletedIndex = 0;
        this.writeCompletedIndex = 0;
        
        // check bluetooth adapter status
        Assert.assertEquals(ADAPTER, BluetoothAdapter.getAdapter());
        // The adapter must enable, because every later request goes through it. after() disables
        // it again, so each repetition enables from the disabled state.
        boolean result = ADAPTER.enable();
        Assert.assertTrue(result);
        // start the test
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Must be registered before scanning starts, so that the first scan result already reaches
        // onScanResult.
        ADAPTER.setConnectionListener(this);
        // 0x09: complete local name advertisement field
        result = ADAPTER.startScanning(BluetoothScanFilter.fieldExists((byte) 0x09));
        // A false return fails here, before any waiting. Results then arrive through onScanResult.
        Assert.assertTrue(result);
        
        // Returns only after notifyTestDone or when FAIL_TIMEOUT runs out, so every check from
        // here on happens inside the callbacks.
        waitTestDone(FAIL_TIMEOUT);
    }
    
    /**
     * Runs after every repetition, including failed ones, so the adapter never stays enabled into
     * the next repetition.
     */
    @AfterEach
    public void after()
    {
        // stop test
        ADAPTER.disable();
    }
    
    /**
     * Connects to the first result whose advertisement data passes checkAdvertisementData, and
     * ignores everything after it.
     */
    @Override
    public void onScanResult(BluetoothAddress address, byte[] advertisementData, int rssi)
    {
        Assert.assertNotNull(address);
        Assert.assertNotNull(advertisementData);
        
        // The null check means that repeated advertisements from the same or another peer cannot
        // start a second connect.
        if (this.connectAddress == null && checkAdvertisementData(advertisementData))
        {
            System.out.println("CompleteFlowTest.onScanResult() FOUND");
            // keep the remote address used to test
            this.connectAddress = address;
            
            // check if the bluetooth adapter can start a new connection
            boolean result = ADAPTER.connect(address);
            // A refused connect fails at once rather than leaving the test waiting until the
            // timeout.
            Assert.assertTrue(result);
        }
    }
    
    /**
     * Must arrive exactly once, and only after a peer has been picked; a scan that ends with no
     * match fails here.
     */
    @Override
    public void onScanCompleted()
    {
        System.out.println("CompleteFlowTest.onScanCompleted()");
        
        Assert.assertFalse(this.scanCompleted);
        Assert.assertNotNull(this.connectAddress);
        
        this.scanCompleted = true;
    }
    
    /**
     * Any connection failure ends the repetition as failed.
     */
    @Override
    public void onConnectFailed(BluetoothAddress address)
    {
        Assert.fail();
    }
    
    /**
     * Stores the connection and starts pairing; onPairCompleted continues the chain.
     */
    @Override
    public void onConnected(BluetoothConnection connection)
    {
        System.out.println("CompleteFlowTest.onConnected()");
        
        // A second onConnected, or a connection to a different address than the one chosen during
        // scanning, fails here.
        Assert.assertNull(this.connection);
        Assert.assertEquals(this.connectAddress, connection.getAddress());
        
        // keep the connection on test
        this.connection = connection;
        
        // check if pair can be done
        boolean result = connection.sendPairRequest();
        // A refused pair request fails at once, since nothing else would move the chain forward.
        Assert.assertTrue(result);
    }
    
    /**
     * Requires exactly one successful pairing on the stored connection, then asks for discovery of
     * the test service UUID only.
     */
    @Override
    public void onPairCompleted(BluetoothConnection connection, boolean success)
    {
        System.out.println("CompleteFlowTest.onPairCompleted()");
        
        Assert.assertFalse(this.paired);
        Assert.assertEquals(this.connection, connection);
        Assert.assertTrue(success);
        
        this.paired = true;
        
        // check if service discovery can be done
        boolean result = connection.discoverService(TestService.SERVICE_UUID);
        Assert.assertTrue(result);
    }
    
    /**
     * Checks that the discovered service matches the TestService layout exactly: one
     * characteristic with the expected UUID and properties, and one descriptor with the expected
     * UUID that links back to both. It then stores both and registers this object as the service's
     * remote listener, which is how onNotificationReceived gets called.
     */
    @Override
    public void onDiscoveryResult(BluetoothConnection connection, BluetoothService service)
    {
        System.out.println("CompleteFlowTest.onDiscoveryResult()");
        
        Assert.assertTrue(this.paired);
        // Both are still null only if this is the first discovery result, so a second result fails
        // here.
        Assert.assertNull(this.characteristic);
        Assert.assertNull(this.descriptor);
        Assert.assertEquals(this.connection, connection);
        Assert.assertNotNull(service);
        Assert.assertEquals(TestService.SERVICE_UUID, service.getUuid());
        Assert.assertEquals(1, service.getNumCharacteristics());
        
        BluetoothCharacteristic characteristic = service.getCharacteristic(0);
        Assert.assertNotNull(characteristic);
        Assert.assertEquals(TestService.CHARACTERISTIC_UUID, characteristic.getUuid());
        Assert.assertEquals(TestService.CHARACTERISTIC_PROP, characteristic.getProperties());
        Assert.assertEquals(service, characteristic.getService());
        Assert.assertEquals(1, characteristic.getNumDescriptors());
        
        BluetoothDescriptor descriptor = characteristic.getDescriptor(0);
        Assert.assertNotNull(descriptor);
        Assert.assertEquals(TestService.DESCRIPTOR_UUID, descriptor.getUuid());
        Assert.assertEquals(characteristic, descriptor.getCharacteristic());
        Assert.assertEquals(service, descriptor.getService());
        
        // keep the characteristic & descriptor on test
        this.characteristic = characteristic;
        // Both attributes must be stored before onDiscoveryCompleted runs, because that callback
        // asserts they are non-null and writes to the characteristic.
        this.descriptor = descriptor;
        
        // enable notification listener
        service.setRemoteListener(this);
    }
    
    /**
     * Marks discovery as done and sends the first write, NEW_SHORT_DATA to the characteristic; its
     * completion arrives in onWriteCompleted with writeCompletedIndex still 0.
     */
    @Override
    public void onDiscoveryCompleted(BluetoothConnection connection)
    {
        System.out.println("CompleteFlowTest.onDiscoveryCompleted()");
        
        Assert.assertNotNull(this.characteristic);
        Assert.assertNotNull(this.descriptor);
        Assert.assertEquals(this.connection, connection);
        
        this.serviceDiscovered = true;
        
        // With JVM assertions disabled this line has no effect; the Assert.assertNotNull call
        // above already fails the test when the field is null.
        assert this.characteristic != null;

        // check 1st write data
        boolean result = connection.sendWriteRequest(this.characteristic, TestService.NEW_SHORT_DATA);
        Assert.assertTrue(result);
    }
    
    /**
     * Sends each write completion to its step by attribute type and counter. Example: after the
     * two characteristic writes the counter is 2, so the next completion, for the descriptor, goes
     * to the descriptor short-data check.
     */
    @Override
    public void onWriteCompleted(BluetoothConnection connection, BluetoothAttribute attribute, byte status)
    {
        if (attribute instanceof BluetoothCharacteristic)
        {
            if (this.writeCompletedIndex == 0)
            {
                // check 1st write data
                onWriteCompletedShortData(connection, (BluetoothCharacteristic) attribute, status);
            }
            else if (this.writeCompletedIndex == 1)
            {
                // check 2nd write data
                onWriteCompletedLongData(connection, (BluetoothCharacteristic) attribute, status);
            }
            else
            {
                // A third completion for the characteristic fails the test.
                Assert.assertTrue(false);
            }
        }
        else
        {
            if (this.writeCompletedIndex == 2)
            {
                // check 3rd write data
                onWriteCompletedShortData(connection, (BluetoothDescriptor) attribute, status);
            }
            else if (this.writeCompletedIndex == 3)
            {
                // check 4th write data
                onWriteCompletedLongData(connection, (BluetoothDescriptor) attribute, status);
            }
            else
            {
                // A descriptor write completion that arrives before the characteristic writes have
                // finished, or after both descriptor writes, fails here.
                Assert.assertTrue(false);
            }
        }
        // Incremented only after the step returns, so a step whose assertion fails leaves the
        // counter where it was.
        this.writeCompletedIndex++;
    }
    
    /**
     * Sends read completions the same way. The characteristic expects short data and then long
     * data, while the descriptor expects long data first and short data second.
     */
    @Override
    public void onReadCompleted(BluetoothConnection connection, BluetoothAttribute attribute, byte status, byte[] value)
    {
        if (attribute instanceof BluetoothCharacteristic)
        {
            if (this.readCompletedIndex == 0)
            {
                // check 1st read data
                onReadCompletedShortData(connection, (BluetoothCharacteristic) attribute, status, value);
            }
            else if (this.readCompletedIndex == 1)
            {
                // check 2nd read data
                onReadCompletedLongData(connection, (BluetoothCharacteristic) attribute, status, value);
            }
            else
            {
                Assert.assertTrue(false);
            }
        }
        else
        {
            // With the counter at 2, the first descriptor read is checked against NEW_LONG_DATA,
            // the value most recently written to the descriptor.
            if (this.readCompletedIndex == 2)
            {
                // check 3rd read data
                onReadCompletedLongData(connection, (BluetoothDescriptor) attribute, status, value);
            }
            else if (this.readCompletedIndex == 3)
            {
                // check 4th read data
                onReadCompletedShortData(connection, (BluetoothDescriptor) attribute, status, value);
            }
            else
            {
                Assert.assertTrue(false);
            }
        }
        // Like the write counter, it advances only after the step returns without failing.
        this.readCompletedIndex++;
    }
    
    /**
     * First write step: it requires discovery to be done and status 0, then writes NEW_LONG_DATA
     * to the same characteristic.
     */
    private void onWriteCompletedShortData(BluetoothConnection connection, BluetoothCharacteristic characteristic, byte status)
    {
        System.out.println("CompleteFlowTest.onWriteCompletedShortData(characteristic)");
        
        Assert.assertFalse(this.writeCharacteristicShortDataCompleted);
        Assert.assertTrue(this.serviceDiscovered);
        Assert.assertEquals(this.characteristic, characteristic);
        Assert.assertEquals(0, status);
        
        this.writeCharacteristicShortDataCompleted = true;
        
        // check 2nd write data
        boolean result = connection.sendWriteRequest(characteristic, TestService.NEW_LONG_DATA);
        Assert.assertTrue(result);
    }
    
    /**
     * Second write step: it requires the short write first, then asks for a read of the
     * characteristic.
     */
    private void onWriteCompletedLongData(BluetoothConnection connection, BluetoothCharacteristic characteristic, byte status)
    {
        System.out.println("CompleteFlowTest.onWriteCompletedLongData(characteristic)");
        
        Assert.assertFalse(this.writeCharacteristicLongDataCompleted);
        Assert.assertTrue(this.writeCharacteristicShortDataCompleted);
        Assert.assertEquals(this.characteristic, characteristic);
        Assert.assertEquals(0, status);
        
        this.writeCharacteristicLongDataCompleted = true;
        
        // check 1st read data
        boolean result = connection.sendReadRequest(characteristic);
        Assert.assertTrue(result);
    }
    
    /**
     * Expects the characteristic's first read to return NEW_SHORT_DATA, then sends a second read.
     */
    private void onReadCompletedShortData(BluetoothConnection connection, BluetoothCharacteristic characteristic, byte status, byte[] value)
    {
        System.out.println("CompleteFlowTest.onReadCompletedShortData(characteristic)");
        
        Assert.assertFalse(this.readCharacteristicShortDataCompleted);
        Assert.assertTrue(this.writeCharacteristicLongDataCompleted);
        Assert.assertEquals(this.characteristic, characteristic);
        Assert.assertEquals(0, status);
        Assert.assertArrayEquals(TestService.NEW_SHORT_DATA, value);
        
        this.readCharacteristicShortDataCompleted = true;
        
        // check 2nd read data
        boolean result = connection.sendReadRequest(characteristic);
        Assert.assertTrue(result);
    }
    
    /**
     * Expects the second characteristic read to return NEW_LONG_DATA, then moves the chain on to
     * the descriptor by writing NEW_SHORT_DATA to it.
     */
    private void onReadCompletedLongData(BluetoothConnection connection, BluetoothCharacteristic characteristic, byte status, byte[] value)
    {
        System.out.println("CompleteFlowTest.onReadCompletedLongData(characteristic)");
        
        Assert.assertFalse(this.readCharacteristicLongDataCompleted);
        Assert.assertTrue(this.readCharacteristicShortDataCompleted);
        Assert.assertEquals(this.characteristic, characteristic);
        Assert.assertEquals(0, status);
        Assert.assertArrayEquals(TestService.NEW_LONG_DATA, value);
        
        this.readCharacteristicLongDataCompleted = true;
        
        // Has no effect when JVM assertions are disabled.
        assert this.descriptor != null;

        // check 3rd write data
        boolean result = connection.sendWriteRequest(this.descriptor, TestService.NEW_SHORT_DATA);
        Assert.assertTrue(result);
    }
    
    /**
     * First descriptor write, valid only after both characteristic reads; it then writes
     * NEW_LONG_DATA to the descriptor.
     */
    private void onWriteCompletedShortData(BluetoothConnection connection, BluetoothDescriptor descriptor, byte status)
    {
        System.out.println("CompleteFlowTest.onWriteCompletedShortData(descriptor)");
        
        Assert.assertFalse(this.writeDescriptorShortDataCompleted);
        Assert.assertTrue(this.readCharacteristicLongDataCompleted);
        Assert.assertEquals(this.descriptor, descriptor);
        Assert.assertEquals(0, status);
        
        this.writeDescriptorShortDataCompleted = true;
        
        // check 4th write data
        boolean result = connection.sendWriteRequest(descriptor, TestService.NEW_LONG_DATA);
        Assert.assertTrue(result);
    }
    
    /**
     * Second descriptor write; it then reads the descriptor back.
     */
    private void onWriteCompletedLongData(BluetoothConnection connection, BluetoothDescriptor descriptor, byte status)
    {
        System.out.println("CompleteFlowTest.onWriteCompletedLongData(descriptor)");
        
        Assert.assertFalse(this.writeDescriptorLongDataCompleted);
        Assert.assertTrue(this.writeDescriptorShortDataCompleted);
        Assert.assertEquals(this.descriptor, descriptor);
        Assert.assertEquals(0, status);
        
        this.writeDescriptorLongDataCompleted = true;
        
        // check 3rd read data
        boolean result = connection.sendReadRequest(descriptor);
        Assert.assertTrue(result);
    }
    
    /**
     * Expects the first descriptor read to return the long value just written, then sends one more
     * read.
     */
    private void onReadCompletedLongData(BluetoothConnection connection, BluetoothDescriptor descriptor, byte status, byte[] value)
    {
        System.out.println("CompleteFlowTest.onReadCompletedLongData(descriptor)");
        
        Assert.assertFalse(this.readDescriptorLongDataCompleted);
        Assert.assertTrue(this.writeDescriptorLongDataCompleted);
        Assert.assertEquals(this.descriptor, descriptor);
        Assert.assertEquals(0, status);
        Assert.assertArrayEquals(TestService.NEW_LONG_DATA, value);
        
        this.readDescriptorLongDataCompleted = true;
        
        // check 4th read data
        boolean result = connection.sendReadRequest(descriptor);
        Assert.assertTrue(result);
    }
    
    /**
     * Last read step. It sends no further request, so the chain then waits for the pushed values
     * handled in onNotificationReceived.
     */
    private void onReadCompletedShortData(BluetoothConnection connection, BluetoothDescriptor descriptor, byte status, byte[] value)
    {
        System.out.println("CompleteFlowTest.onReadCompletedShortData(descriptor)");
        
        Assert.assertFalse(this.readDescriptorShortDataCompleted);
        Assert.assertTrue(this.readDescriptorLongDataCompleted);
        Assert.assertEquals(this.descriptor, descriptor);
        Assert.assertEquals(0, status);
        Assert.assertArrayEquals(TestService.NEW_SHORT_DATA, value);
        
        this.readDescriptorShortDataCompleted = true;
    }
    
    /**
     * Counts two arrivals of NOTIFY_DATA for the stored characteristic. The first only sets
     * indicationReceived; the second sets notificationReceived and disconnects.
     */
    @Override
    public void onNotificationReceived(BluetoothConnection connection, BluetoothCharacteristic characteristic, byte[] value)
    {
        System.out.println("CompleteFlowTest.onNotificationReceived(characteristic)");
        
        // A third arrival fails here, because notificationReceived is already true.
        Assert.assertFalse(this.notificationReceived);
        Assert.assertEquals(this.characteristic, characteristic);
        Assert.assertArrayEquals(TestService.NOTIFY_DATA, value);
        
        if (this.indicationReceived)
        {
            this.notificationReceived = true;
            
            // both indication & notification received, just disconnect
            assert this.connection != null;
            // The disconnect leads to onDisconnected, which ends the wait in run.
            boolean result = this.connection.disconnect();
            Assert.assertTrue(result);
        }
        else
        {
            this.indicationReceived = true;
        }
    }
    
    /**
     * Ends the repetition. It checks that scanning finished, that the descriptor long-data read
     * was done and that both pushed values arrived before it releases waitTestDone.
     */
    @Override
    public void onDisconnected(BluetoothConnection connection)
    {
        System.out.println("CompleteFlowTest.onDisconnected()");
        
        Assert.assertTrue(this.scanCompleted);
        Assert.assertTrue(this.readDescriptorLongDataCompleted);
        Assert.assertTrue(this.notificationReceived);
        Assert.assertEquals(this.connection, connection);
        
        // stop test
        notifyTestDone();
    }
}
