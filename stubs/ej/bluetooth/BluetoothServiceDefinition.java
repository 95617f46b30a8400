/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The structure of a service that the adapter adds.
 */
public class BluetoothServiceDefinition
{
    // size of an attribute on the link: its properties and its UUID
    private static final int ATTRIBUTE_SIZE = 4 + 16;
    static final int DESCRIPTOR = -1;

    final BluetoothUuid uuid;
    // the characteristics and their descriptors in order, a descriptor with the properties DESCRIPTOR
    final List<BluetoothUuid> uuids = new ArrayList<>();
    final List<Integer> properties = new ArrayList<>();

    public BluetoothServiceDefinition(BluetoothUuid uuid)
    {
        this.uuid = uuid;
    }

    /**
     * This stub ignores permissions here and in addDescriptor, unlike MicroEJ, which keeps them
     * with each attribute.
     */
    public void addCharacteristic(BluetoothUuid uuid, byte properties, byte permissions)
    {
        this.uuids.add(uuid);
        this.properties.add(Integer.valueOf(properties & 0xFF));
    }

    /**
     * Adds a descriptor to the last characteristic added.
     */
    public void addDescriptor(BluetoothUuid uuid, byte permissions)
    {
        this.uuids.add(uuid);
        this.properties.add(Integer.valueOf(DESCRIPTOR));
    }

    // the definition as the server sends it in a discovery
    byte[] toBytes()
    {
        ByteBuffer buffer = ByteBuffer.allocate(16 + ATTRIBUTE_SIZE * this.uuids.size());
        this.uuid.write(buffer);
        for (int i = 0; i < this.uuids.size(); i++)
        {
            buffer.putInt(this.properties.get(i).intValue());
            this.uuids.get(i).write(buffer);
        }
        return buffer.array();
    }

    static BluetoothServiceDefinition fromBytes(byte[] bytes)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        BluetoothServiceDefinition definition = new BluetoothServiceDefinition(BluetoothUuid.read(buffer));
        while (buffer.hasRemaining())
        {
            Integer properties = Integer.valueOf(buffer.getInt());
            definition.uuids.add(BluetoothUuid.read(buffer));
            definition.properties.add(properties);
        }
        return definition;
    }
}
