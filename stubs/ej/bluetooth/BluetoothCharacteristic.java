/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * A characteristic of a service.
 */
public class BluetoothCharacteristic extends BluetoothAttribute
{
    private final byte properties;
    final List<BluetoothDescriptor> descriptors = new ArrayList<>();

    BluetoothCharacteristic(BluetoothService service, BluetoothUuid uuid, int handle, byte properties)
    {
        super(service, uuid, handle);
        this.properties = properties;
    }

    public BluetoothService getService()
    {
        return this.service;
    }

    public byte getProperties()
    {
        return this.properties;
    }

    public int getNumDescriptors()
    {
        return this.descriptors.size();
    }

    public BluetoothDescriptor getDescriptor(int index)
    {
        return this.descriptors.get(index);
    }
}
