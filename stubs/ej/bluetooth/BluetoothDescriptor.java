/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

/**
 * A descriptor of a characteristic.
 */
public class BluetoothDescriptor extends BluetoothAttribute
{
    private final BluetoothCharacteristic characteristic;

    BluetoothDescriptor(BluetoothCharacteristic characteristic, BluetoothUuid uuid, int handle)
    {
        super(characteristic.service, uuid, handle);
        this.characteristic = characteristic;
    }

    public BluetoothCharacteristic getCharacteristic()
    {
        return this.characteristic;
    }

    public BluetoothService getService()
    {
        return this.service;
    }
}
