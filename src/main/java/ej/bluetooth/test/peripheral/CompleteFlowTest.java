/*
 * Runs the peripheral side of a Bluetooth test flow: it enables the adapter, registers the test
 * service, advertises, and then checks, through listener callbacks, that a remote device drives a
 * fixed sequence of operations. The sequence is connect, pair, then a short write, a prepared long
 * write, two reads and blob reads on the characteristic, then the same on the descriptor, then two
 * notifications and a disconnect. Each callback asserts that the previous step's flag is set and
 * its own is not, so a step out of order fails. The run method blocks in waitTestDone until
 * onDisconnected calls notifyTestDone. All flow state lives in instance fields that run resets at
 * the start of each repetition.
 */
package ej.bluetooth.test.peripheral;

import ej.annotation.Nullable;
import ej.bluetooth.BluetoothAdapter;
import ej.bluetooth.BluetoothAttribute;
import ej.bluetooth.BluetoothCharacteristic;
import ej.bluetooth.BluetoothConnection;
import ej.bluetooth.BluetoothDescriptor;
import ej.bluetooth.BluetoothService;
import ej.bluetooth.listeners.LocalServiceListener;
import ej.bluetooth.test.BluetoothTest;
import ej.bluetooth.test.TestService;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.Assert;
import org.junit.jupiter.api.RepeatedTest;

/**
 * The instance itself is passed as the connection listener, the local service listener and the
 * default uncaught exception handler, so every callback reads and writes the same fields.
 */
public class CompleteFlowTest extends BluetoothTest implements LocalServiceListener {

	/**
	 * Handed to waitTestDone in run, which bounds how long one repetition may take to reach
	 * onDisconnected.
	 */
	private static final int FAIL_TIMEOUT = 20000;
	/**
	 * Static, so all repetitions share one adapter, and run asserts that getAdapter still returns
	 * this same instance.
	 */
	private static final BluetoothAdapter ADAPTER = BluetoothAdapter.getAdapter();

	private @Nullable BluetoothCharacteristic characteristic;
	private @Nullable BluetoothDescriptor descriptor;
	private boolean advCompleted;
	private @Nullable BluetoothConnection connection;
	private boolean paired;
	private boolean writeCharacteristicShortDataHandled;
	private boolean writePrepareCharacteristicHandled;
	private boolean writeCharacteristicLongDataHandled;
	private boolean readCharacteristicShortDataHandled;
	private boolean readCharacteristicLongDataHandled;
	private boolean readBlobCharacteristicHandled;
	private boolean writeDescriptorShortDataHandled;
	private boolean writePrepareDescriptorHandled;
	private boolean writeDescriptorLongDataHandled;
	private boolean readDescriptorLongDataHandled;
	private boolean readBlobDescriptorHandled;
	private boolean readDescriptorShortDataHandled;
	private boolean indicationSent;
	private boolean notificationSent;
	/**
	 * Counts plain read requests across both attributes. Values 0 and 1 are characteristic reads,
	 * and 2 and 3 are descriptor reads. Blob reads never change it.
	 */
	private int readRequestIndex;
	/**
	 * Holds the prepared-write fragments merged so far. It stays null until the first fragment
	 * arrives and is compared as a whole on execute.
	 */
	private @Nullable byte[] characteristicLongWriteData;
	private @Nullable byte[] descriptorLongWriteData;

	@RepeatedTest(20)
	public void run() {
		System.out.println(this.getClass().getName());

		// Each callback asserts on these values, so they must start cleared or a repetition would
		// see the previous repetition's progress.
		this.characteristic = null;
		this.descriptor = null;
		this.advCompleted = false;
		this.connection = null;
		this.paired = false;
		this.writeCharacteristicShortDataHandled = false;
		this.writePrepareCharacteristicHandled = false;
		this.writeCharacteristicLongDataHandled = false;
		this.readCharacteristicShortDataHandled = false;
		this.readCharacteristicLongDataHandled = false;
		this.readBlobCharacteristicHandled = false;
		this.writeDescriptorShortDataHandled = false;
		this.writePrepareDescriptorHandled = false;
		this.writeDescriptorLongDataHandled = false;
		this.readDescriptorLongDataHandled = false;
		this.readBlobDescriptorHandled = false;
		this.readDescriptorShortDataHandled = false;
		this.indicationSent = false;
		this.notificationSent = false;
		this.readRequestIndex = 0;
		this.characteristicLongWriteData = null;
		this.descriptorLongWriteData = null;

		// adapter creation
		Assert.assertEquals(ADAPTER, BluetoothAdapter.getAdapter());

		// adapter initialization
		boolean result = ADAPTER.enable();
		// The adapter must be enabled before listeners, services and advertising are set up.
		Assert.assertTrue(result);

		// thread setup
		Thread.setDefaultUncaughtExceptionHandler(this);

		// set listeners
		ADAPTER.setConnectionListener(this);
		// The returned service may be null, which the next assertion rejects.
		BluetoothService service = ADAPTER.addService(TestService.getDefinition());

		// service creation
		Assert.assertNotNull(service);
		Assert.assertEquals(TestService.SERVICE_UUID, service.getUuid());

		// characteristic creations
		Assert.assertEquals(1, service.getNumCharacteristics());
		BluetoothCharacteristic characteristic = service.getCharacteristic(0);
		Assert.assertNotNull(characteristic);
		Assert.assertEquals(TestService.CHARACTERISTIC_UUID, characteristic.getUuid());
		Assert.assertEquals(TestService.CHARACTERISTIC_PROP, characteristic.getProperties());
		Assert.assertEquals(service, characteristic.getService());

		// descriptor creation
		Assert.assertEquals(1, characteristic.getNumDescriptors());
		BluetoothDescriptor descriptor = characteristic.getDescriptor(0);
		Assert.assertNotNull(descriptor);
		Assert.assertEquals(TestService.DESCRIPTOR_UUID, descriptor.getUuid());
		Assert.assertEquals(characteristic, descriptor.getCharacteristic());
		Assert.assertEquals(service, descriptor.getService());
		// Stored only after all structural checks pass. Each handler compares the incoming
		// attribute against these fields.
		this.characteristic = characteristic;
		this.descriptor = descriptor;

		// listener setup
		service.setLocalListener(this);

		// start advertising
		result = ADAPTER.startAdvertising(createAdvertisementData());
		Assert.assertTrue(result);

		// fail if test not completed before timeout
		waitTestDone(FAIL_TIMEOUT);
	}

	/**
	 * Disabling after each repetition lets the next repetition's enable call start from a disabled
	 * adapter.
	 */
	@AfterEach
	public void after() {
		// adapter uninitialization
		ADAPTER.disable();
	}

	@Override
	public void onAdvertisementCompleted() {
		System.out.println("CompleteFlowTest.onAdvertisementCompleted()");
		// Advertising must complete exactly once, and onDisconnected requires that it did.
		Assert.assertFalse(this.advCompleted);
		this.advCompleted = true;
	}

	@Override
	public void onConnected(BluetoothConnection connection) {
		System.out.println("CompleteFlowTest.onConnected()");
		// Only one connection is accepted per repetition, and every later callback checks that it
		// comes from this same connection.
		Assert.assertNull(this.connection);
		Assert.assertNotNull(connection);
		this.connection = connection;
	}

	@Override
	public void onPairRequest(BluetoothConnection connection) {
		System.out.println("CompleteFlowTest.onPairRequest()");
		// Pairing is accepted once, and the first characteristic write requires it to have
		// happened.
		Assert.assertFalse(this.paired);
		Assert.assertEquals(this.connection, connection);
		this.paired = true;

		// send pair response
		connection.sendPairResponse(true);
	}

	@Override
	public void onWriteRequest(BluetoothConnection connection, BluetoothAttribute attribute, byte[] value) {
		// Any attribute that is not a characteristic is cast to a descriptor. The same split is
		// used by the prepare, execute and blob dispatchers below.
		if (attribute instanceof BluetoothCharacteristic) {
			onWriteRequestShortData(connection, (BluetoothCharacteristic) attribute, value);
		} else {
			onWriteRequestShortData(connection, (BluetoothDescriptor) attribute, value);
		}
	}

	@Override
	public void onPrepareWriteRequest(BluetoothConnection connection, BluetoothAttribute attribute, byte[] value,
			int offset) {
		if (attribute instanceof BluetoothCharacteristic) {
			onPrepareWriteRequest(connection, (BluetoothCharacteristic) attribute, value, offset);
		} else {
			onPrepareWriteRequest(connection, (BluetoothDescriptor) attribute, value, offset);
		}
	}

	@Override
	public void onExecuteWriteRequest(BluetoothConnection connection, BluetoothAttribute attribute, boolean execute) {
		if (attribute instanceof BluetoothCharacteristic) {
			onExecuteWriteRequest(connection, (BluetoothCharacteristic) attribute, execute);
		} else {
			onExecuteWriteRequest(connection, (BluetoothDescriptor) attribute, execute);
		}
	}

	@Override
	public void onReadRequest(BluetoothConnection connection, BluetoothAttribute attribute) {
		if (attribute instanceof BluetoothCharacteristic) {
			// The expected order is a characteristic short read (0), a characteristic long read
			// (1), a descriptor long read (2) and a descriptor short read (3). Any other
			// combination fails. The index only advances if the handler returns without an
			// assertion error.
			if (this.readRequestIndex == 0) {
				onReadRequestShortData(connection, (BluetoothCharacteristic) attribute);
			} else if (this.readRequestIndex == 1) {
				onReadRequestLongData(connection, (BluetoothCharacteristic) attribute);
			} else {
				Assert.assertTrue(false);
			}
		} else {
			if (this.readRequestIndex == 2) {
				onReadRequestLongData(connection, (BluetoothDescriptor) attribute);
			} else if (this.readRequestIndex == 3) {
				onReadRequestShortData(connection, (BluetoothDescriptor) attribute);
			} else {
				Assert.assertTrue(false);
			}
		}
		this.readRequestIndex++;
	}

	@Override
	public void onReadBlobRequest(BluetoothConnection connection, BluetoothAttribute attribute, int offset) {
		if (attribute instanceof BluetoothCharacteristic) {
			onReadBlobRequest(connection, (BluetoothCharacteristic) attribute, offset);
		} else {
			onReadBlobRequest(connection, (BluetoothDescriptor) attribute, offset);
		}
	}

	/**
	 * Grows the buffer so that it covers offset plus value length, then copies value in at offset.
	 * For example, with a null buffer, 4 bytes at offset 0 give a 4-byte array. Then 3 bytes at
	 * offset 4 give a 7-byte array with the old 4 bytes kept. Gaps between fragments stay zero,
	 * and a fragment inside the current length overwrites in place.
	 */
	private static byte[] mergeValue(@Nullable byte[] buffer, byte[] value, int offset) {
		byte[] data = buffer;
		if (data == null) {
			data = new byte[offset + value.length];
		} else if (data.length < (offset + value.length)) {
			byte[] temp = new byte[offset + value.length];
			System.arraycopy(data, 0, temp, 0, data.length);
			data = temp;
		}
		System.arraycopy(value, 0, data, offset, value.length);
		return data;
	}

	private void onWriteRequestShortData(BluetoothConnection connection, BluetoothCharacteristic characteristic,
			byte[] value) {
		System.out.println("CompleteFlowTest.onWriteRequestShortData(characteristic)");
		// This is the first GATT request expected after pairing. A status byte of 0 accepts it.
		Assert.assertFalse(this.writeCharacteristicShortDataHandled);
		Assert.assertTrue(this.paired);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		Assert.assertArrayEquals(TestService.NEW_SHORT_DATA, value);
		this.writeCharacteristicShortDataHandled = true;

		// send write response
		boolean result = connection.sendWriteResponse(characteristic, (byte) 0);
		Assert.assertTrue(result);
	}

	private void onPrepareWriteRequest(BluetoothConnection connection, BluetoothCharacteristic characteristic,
			byte[] value, int offset) {
		System.out.println("CompleteFlowTest.onPrepareWriteRequest(characteristic)");
		// May run once per fragment. The flag is only checked against execute, so any number of
		// prepare requests is accepted before the execute request.
		Assert.assertFalse(this.writeCharacteristicLongDataHandled);
		Assert.assertTrue(this.writeCharacteristicShortDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		this.characteristicLongWriteData = mergeValue(this.characteristicLongWriteData, value, offset);
		this.writePrepareCharacteristicHandled = true;

		// send prepare write response
		boolean result = connection.sendPrepareWriteResponse(characteristic, (byte) 0, value, offset);
		Assert.assertTrue(result);
	}

	private void onExecuteWriteRequest(BluetoothConnection connection, BluetoothCharacteristic characteristic,
			boolean execute) {
		System.out.println("CompleteFlowTest.onExecuteWriteRequest(characteristic)");
		Assert.assertFalse(this.writeCharacteristicLongDataHandled);
		Assert.assertTrue(this.writePrepareCharacteristicHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		// A cancelled execute (false) fails the test. Otherwise the merged fragments must equal
		// NEW_LONG_DATA exactly, length included.
		Assert.assertTrue(execute);
		this.writeCharacteristicLongDataHandled = true;
		Assert.assertArrayEquals(TestService.NEW_LONG_DATA, this.characteristicLongWriteData);

		// send execute write response
		boolean result = connection.sendExecuteWriteResponse(characteristic, (byte) 0);
		Assert.assertTrue(result);
	}

	private void onReadRequestShortData(BluetoothConnection connection, BluetoothCharacteristic characteristic) {
		System.out.println("CompleteFlowTest.onReadRequestShortData(characteristic)");
		Assert.assertFalse(this.readCharacteristicShortDataHandled);
		// The characteristic can only be read after the long write has been executed.
		Assert.assertTrue(this.writeCharacteristicLongDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		this.readCharacteristicShortDataHandled = true;

		// send read response
		boolean result = connection.sendReadResponse(characteristic, (byte) 0,
				TestService.NEW_SHORT_DATA);
		Assert.assertTrue(result);
	}

	private void onReadRequestLongData(BluetoothConnection connection, BluetoothCharacteristic characteristic) {
		System.out.println("CompleteFlowTest.onReadRequestLongData(characteristic)");
		Assert.assertFalse(this.readCharacteristicLongDataHandled);
		// The long read must follow the short read, as also enforced by readRequestIndex being 1.
		Assert.assertTrue(this.readCharacteristicShortDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		this.readCharacteristicLongDataHandled = true;

		// send read response
		boolean result = connection.sendReadResponse(characteristic, (byte) 0,
				TestService.NEW_LONG_DATA);
		Assert.assertTrue(result);
	}

	/**
	 * Repeated blob reads are allowed. They are rejected only once the descriptor short write has
	 * happened, which ends the characteristic phase.
	 */
	private void onReadBlobRequest(BluetoothConnection connection, BluetoothCharacteristic characteristic, int offset) {
		System.out.println("CompleteFlowTest.onReadBlobRequest(characteristic)");
		Assert.assertFalse(this.writeDescriptorShortDataHandled);
		Assert.assertTrue(this.readCharacteristicLongDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		this.readBlobCharacteristicHandled = true;

		// send read blob response
		byte[] data = Arrays.copyOfRange(TestService.NEW_LONG_DATA, offset, TestService.NEW_LONG_DATA.length);
		boolean result = connection.sendReadResponse(characteristic, (byte) 0, data);
		Assert.assertTrue(result);
	}

	private void onWriteRequestShortData(BluetoothConnection connection, BluetoothDescriptor descriptor, byte[] value) {
		System.out.println("CompleteFlowTest.onWriteShortDataRequest(descriptor)");
		Assert.assertFalse(this.writeDescriptorShortDataHandled);
		// The descriptor phase starts only after at least one characteristic blob read.
		Assert.assertTrue(this.readBlobCharacteristicHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.descriptor, descriptor);
		Assert.assertArrayEquals(TestService.NEW_SHORT_DATA, value);
		this.writeDescriptorShortDataHandled = true;

		// send write response
		boolean result = connection.sendWriteResponse(descriptor, (byte) 0);
		Assert.assertTrue(result);
	}

	private void onPrepareWriteRequest(BluetoothConnection connection, BluetoothDescriptor descriptor, byte[] value,
			int offset) {
		System.out.println("CompleteFlowTest.onPrepareWriteRequest(descriptor)");
		Assert.assertFalse(this.writeDescriptorLongDataHandled);
		// Descriptor prepared writes follow the same rules as the characteristic ones, with their
		// own buffer and flags.
		Assert.assertTrue(this.writeDescriptorShortDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.descriptor, descriptor);
		this.descriptorLongWriteData = mergeValue(this.descriptorLongWriteData, value, offset);
		this.writePrepareDescriptorHandled = true;

		// send prepare write response
		boolean result = connection.sendPrepareWriteResponse(descriptor, (byte) 0, value, offset);
		Assert.assertTrue(result);
	}

	private void onExecuteWriteRequest(BluetoothConnection connection, BluetoothDescriptor descriptor, boolean execute) {
		System.out.println("CompleteFlowTest.onExecuteWriteRequest(descriptor)");
		Assert.assertFalse(this.writeDescriptorLongDataHandled);
		Assert.assertTrue(this.writePrepareDescriptorHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.descriptor, descriptor);
		Assert.assertTrue(execute);
		this.writeDescriptorLongDataHandled = true;
		Assert.assertArrayEquals(TestService.NEW_LONG_DATA, this.descriptorLongWriteData);

		// send execute write response
		boolean result = connection.sendExecuteWriteResponse(descriptor, (byte) 0);
		Assert.assertTrue(result);
	}

	private void onReadRequestLongData(BluetoothConnection connection, BluetoothDescriptor descriptor) {
		System.out.println("CompleteFlowTest.onReadRequestLongData(descriptor)");
		Assert.assertFalse(this.readDescriptorLongDataHandled);
		// The descriptor long read requires the descriptor long write to have been executed, and
		// readRequestIndex must be 2.
		Assert.assertTrue(this.writeDescriptorLongDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.descriptor, descriptor);
		this.readDescriptorLongDataHandled = true;

		// send read response
		boolean result = connection.sendReadResponse(descriptor, (byte) 0, TestService.NEW_LONG_DATA);
		Assert.assertTrue(result);
	}

	private void onReadBlobRequest(BluetoothConnection connection, BluetoothDescriptor descriptor, int offset) {
		System.out.println("CompleteFlowTest.onReadBlobRequest(descriptor)");
		// Descriptor blob reads may repeat until the descriptor short read arrives.
		Assert.assertFalse(this.readDescriptorShortDataHandled);
		Assert.assertTrue(this.readDescriptorLongDataHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.descriptor, descriptor);
		this.readBlobDescriptorHandled = true;

		// send read blob response
		byte[] data = Arrays.copyOfRange(TestService.NEW_LONG_DATA, offset, TestService.NEW_LONG_DATA.length);
		boolean result = connection.sendReadResponse(descriptor, (byte) 0, data);
		Assert.assertTrue(result);
	}

	private void onReadRequestShortData(BluetoothConnection connection, BluetoothDescriptor descriptor) {
		System.out.println("CompleteFlowTest.onReadRequestShortData(descriptor)");
		Assert.assertFalse(this.readDescriptorShortDataHandled);
		// This is the last read of the flow. Its handler also starts the notification phase.
		Assert.assertTrue(this.readBlobDescriptorHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.descriptor, descriptor);
		this.readDescriptorShortDataHandled = true;

		// send read response
		boolean result = connection.sendReadResponse(descriptor, (byte) 0,
				TestService.NEW_SHORT_DATA);
		Assert.assertTrue(result);

		// send notification
		assert this.characteristic != null;
		// The first notification is sent with the flag true, and its completion arrives in
		// onNotificationSent.
		result = connection.sendNotification(this.characteristic, TestService.NOTIFY_DATA, true);
		Assert.assertTrue(result);
	}

	@Override
	public void onNotificationSent(BluetoothConnection connection, BluetoothCharacteristic characteristic,
			boolean success) {
		System.out.println("CompleteFlowTest.onNotificationSent(characteristic)");
		// A third completion fails here, because notificationSent is already true after the second
		// one.
		Assert.assertFalse(this.notificationSent);
		Assert.assertTrue(this.readBlobDescriptorHandled);
		Assert.assertEquals(this.connection, connection);
		Assert.assertEquals(this.characteristic, characteristic);
		Assert.assertTrue(success);

		// This is a two-step chain. The first completion sets indicationSent and sends a second
		// notification with the flag false. The second completion sets notificationSent.
		if (this.indicationSent) {
			this.notificationSent = true;
		} else {
			this.indicationSent = true;
			// send notification
			assert this.characteristic != null;
			boolean result = connection.sendNotification(this.characteristic, TestService.NOTIFY_DATA, false);
			Assert.assertTrue(result);
		}
	}

	@Override
	public void onDisconnected(BluetoothConnection connection) {
		System.out.println("CompleteFlowTest.onDisconnected()");
		// The disconnect only ends the test successfully if advertising completed and both
		// notification completions arrived. Otherwise the assertions fail before notifyTestDone
		// releases run.
		Assert.assertTrue(this.advCompleted);
		Assert.assertTrue(this.notificationSent);
		Assert.assertEquals(this.connection, connection);

		// stop test
		notifyTestDone();
	}
}
