/*
 * Holds the identifiers, property and permission bytes and payloads of a test GATT service, and
 * builds its definition: one service with one characteristic that carries one client
 * characteristic configuration descriptor. The same constants both build the definition and act as
 * expected values when the central test checks what a remote device reports, so changing one
 * changes both sides at once.
 */
package ej.bluetooth.test;

import ej.bluetooth.BluetoothServiceDefinition;
import ej.bluetooth.BluetoothUuid;

/**
 * Holds only static members and is never instantiated.
 */
public class TestService
{
    public static final BluetoothUuid SERVICE_UUID = new BluetoothUuid("00000000-0000-0000-0000-000000000001");
    
    public static final BluetoothUuid CHARACTERISTIC_UUID = new BluetoothUuid("00000000-0000-0000-0000-000000000002");
    /**
     * Property and permission bits passed unchanged to addCharacteristic; the central test
     * compares the discovered characteristic's getProperties() with CHARACTERISTIC_PROP, so
     * editing it also changes that expectation.
     */
    public static final byte CHARACTERISTIC_PROP = (byte) 0x3A;
    public static final byte CHARACTERISTIC_PERM = (byte) 0x11;
    
    // client characteristic configuration descriptor (0x2902)
    public static final BluetoothUuid DESCRIPTOR_UUID = new BluetoothUuid(0x2902);
    /**
     * Permission bits passed unchanged to addDescriptor.
     */
    public static final byte DESCRIPTOR_PERM = (byte) 0x11;
    
    /**
     * Value that the central test expects in every notification or indication of the
     * characteristic.
     */
    public static final byte[] NOTIFY_DATA = new byte[]{(byte) 0x42, (byte) 0x42};
    
    /**
     * Two-byte payload that the central test writes first to the characteristic and later to the
     * descriptor, then expects back from a read.
     */
    public static final byte[] NEW_SHORT_DATA = new byte[]{(byte) 0xFF, (byte) 0x00};
    /**
     * 160 bytes made of sixteen runs of ten equal bytes, so a segment that is lost, duplicated or
     * reordered on read-back fails the array comparison.
     */
    public static final byte[] NEW_LONG_DATA = new byte[]{
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0x11,
        (byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0x11, (byte) 0x11,
        (byte) 0x22, (byte) 0x22, (byte) 0x22, (byte) 0x22, (byte) 0x22,
        (byte) 0x22, (byte) 0x22, (byte) 0x22, (byte) 0x22, (byte) 0x22,
        (byte) 0x33, (byte) 0x33, (byte) 0x33, (byte) 0x33, (byte) 0x33,
        (byte) 0x33, (byte) 0x33, (byte) 0x33, (byte) 0x33, (byte) 0x33,
        (byte) 0x44, (byte) 0x44, (byte) 0x44, (byte) 0x44, (byte) 0x44,
        (byte) 0x44, (byte) 0x44, (byte) 0x44, (byte) 0x44, (byte) 0x44,
        (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
        (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,
        (byte) 0x66, (byte) 0x66, (byte) 0x66, (byte) 0x66, (byte) 0x66,
        (byte) 0x66, (byte) 0x66, (byte) 0x66, (byte) 0x66, (byte) 0x66,
        (byte) 0x77, (byte) 0x77, (byte) 0x77, (byte) 0x77, (byte) 0x77,
        (byte) 0x77, (byte) 0x77, (byte) 0x77, (byte) 0x77, (byte) 0x77,
        (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88,
        (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88,
        (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99,
        (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99,
        (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
        (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB,
        (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB,
        (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC,
        (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC,
        (byte) 0xDD, (byte) 0xDD, (byte) 0xDD, (byte) 0xDD, (byte) 0xDD,
        (byte) 0xDD, (byte) 0xDD, (byte) 0xDD, (byte) 0xDD, (byte) 0xDD,
        (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE,
        (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0xEE,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
    };
    
    /**
     * Private so that no instance can be made.
     */
    private TestService()
    {
        // do nothing
    }
    
    /**
     * Builds a new definition on each call. The descriptor is added right after the
     * characteristic, and the central test expects that characteristic to own it.
     */
    public static BluetoothServiceDefinition getDefinition()
    {
        BluetoothServiceDefinition def = new BluetoothServiceDefinition(SERVICE_UUID);
        def.addCharacteristic(CHARACTERISTIC_UUID, CHARACTERISTIC_PROP, CHARACTERISTIC_PERM);
        def.addDescriptor(DESCRIPTOR_UUID, DESCRIPTOR_PERM);
        return def;
    }
}
