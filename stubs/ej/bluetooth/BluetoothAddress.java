/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

import java.util.Arrays;

/**
 * The 6-byte address of a device.
 */
public class BluetoothAddress
{
    static final int SIZE = 6;

    final byte[] bytes;

    BluetoothAddress(byte[] bytes)
    {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof BluetoothAddress && Arrays.equals(this.bytes, ((BluetoothAddress) object).bytes);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.bytes);
    }
}
