/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

import ej.annotation.Nullable;
import ej.bluetooth.listeners.LocalServiceListener;
import ej.bluetooth.listeners.RemoteServiceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A service: local when the adapter added it, remote when a discovery found it.
 */
public class BluetoothService
{
    final BluetoothServiceDefinition definition;
    // the handle of its first attribute, the others follow
    final int handle;
    private final List<BluetoothCharacteristic> characteristics = new ArrayList<>();
    @Nullable
    LocalServiceListener localListener;
    @Nullable
    RemoteServiceListener remoteListener;

    // builds the attributes of the definition and puts them in the given handle table
    BluetoothService(BluetoothServiceDefinition definition, int handle, Map<Integer, BluetoothAttribute> attributes)
    {
        this.definition = definition;
        this.handle = handle;
        BluetoothCharacteristic characteristic = null;
        for (int i = 0; i < definition.uuids.size(); i++)
        {
            int properties = definition.properties.get(i).intValue();
            BluetoothAttribute attribute;
            if (properties == BluetoothServiceDefinition.DESCRIPTOR)
            {
                BluetoothDescriptor descriptor = new BluetoothDescriptor(characteristic, definition.uuids.get(i), handle + i);
                characteristic.descriptors.add(descriptor);
                attribute = descriptor;
            }
            else
            {
                characteristic = new BluetoothCharacteristic(this, definition.uuids.get(i), handle + i, (byte) properties);
                this.characteristics.add(characteristic);
                attribute = characteristic;
            }
            attributes.put(Integer.valueOf(handle + i), attribute);
        }
    }

    public BluetoothUuid getUuid()
    {
        return this.definition.uuid;
    }

    public int getNumCharacteristics()
    {
        return this.characteristics.size();
    }

    public BluetoothCharacteristic getCharacteristic(int index)
    {
        return this.characteristics.get(index);
    }

    public void setLocalListener(LocalServiceListener listener)
    {
        this.localListener = listener;
    }

    public void setRemoteListener(RemoteServiceListener listener)
    {
        this.remoteListener = listener;
    }
}
