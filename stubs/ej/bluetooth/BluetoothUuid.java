/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A 128-bit Bluetooth UUID.
 */
public class BluetoothUuid
{
    // the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB, which holds the short UUIDs
    private static final long BASE_MOST_SIGNIFICANT = 0x0000000000001000L;
    private static final long BASE_LEAST_SIGNIFICANT = 0x800000805F9B34FBL;

    private final UUID uuid;

    public BluetoothUuid(String uuid)
    {
        this(UUID.fromString(uuid));
    }

    public BluetoothUuid(int uuid)
    {
        this(new UUID(BASE_MOST_SIGNIFICANT | ((long) uuid << 32), BASE_LEAST_SIGNIFICANT));
    }

    private BluetoothUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    static BluetoothUuid read(ByteBuffer buffer)
    {
        return new BluetoothUuid(new UUID(buffer.getLong(), buffer.getLong()));
    }

    void write(ByteBuffer buffer)
    {
        buffer.putLong(this.uuid.getMostSignificantBits());
        buffer.putLong(this.uuid.getLeastSignificantBits());
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof BluetoothUuid && this.uuid.equals(((BluetoothUuid) object).uuid);
    }

    @Override
    public int hashCode()
    {
        return this.uuid.hashCode();
    }
}
