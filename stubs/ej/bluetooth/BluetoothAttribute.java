/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

/**
 * A characteristic or a descriptor of a service, local or remote.
 */
public abstract class BluetoothAttribute
{
    final BluetoothService service;
    final BluetoothUuid uuid;
    // the attribute's handle on the device that holds the service
    final int handle;

    BluetoothAttribute(BluetoothService service, BluetoothUuid uuid, int handle)
    {
        this.service = service;
        this.uuid = uuid;
        this.handle = handle;
    }

    public BluetoothUuid getUuid()
    {
        return this.uuid;
    }
}
