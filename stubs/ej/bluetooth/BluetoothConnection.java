/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth;

import ej.annotation.Nullable;
import ej.bluetooth.listeners.ConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A link with another device: the link of a scan or of an advertising, which becomes the connection.
 * Each message on the link is [type][handle][argument][value length][value].
 */
public class BluetoothConnection
{
    // the messages of the link
    static final int ADVERTISEMENT = 0;
    static final int CONNECT = 1;
    private static final int PAIR_REQUEST = 2;
    private static final int PAIR_RESPONSE = 3;
    private static final int DISCOVER = 4;
    private static final int SERVICE = 5;
    private static final int DISCOVERY_DONE = 6;
    private static final int WRITE = 7;
    private static final int PREPARE_WRITE = 8;
    private static final int EXECUTE_WRITE = 9;
    private static final int WRITE_RESPONSE = 10;
    private static final int PREPARE_WRITE_RESPONSE = 11;
    private static final int READ = 12;
    private static final int READ_BLOB = 13;
    private static final int READ_RESPONSE = 14;
    private static final int NOTIFICATION = 15;
    private static final int CONFIRMATION = 16;
    // handed on by the link itself when it ends
    private static final int DISCONNECTED = 17;

    // the states of the link
    static final int SEEN = 0;
    static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    // the value sizes of the attribute protocol with the default ATT MTU of 23
    private static final int MAX_WRITE = 20;
    private static final int MAX_PREPARE_WRITE = 18;
    private static final int MAX_READ = 22;
    // a loopback link has no signal strength
    private static final int RSSI = 0;
    private static final byte[] EMPTY = new byte[0];

    private final BluetoothAdapter adapter;
    private final Socket socket;
    private final DataOutputStream out;
    // the scan's filter on the scanner's side, null on the advertiser's side
    @Nullable
    private final BluetoothScanFilter filter;
    @Nullable
    BluetoothAddress address;
    int state = SEEN;
    // the attributes of the services that discoveries found, by handle
    private final Map<Integer, BluetoothAttribute> remoteAttributes = new HashMap<>();
    // the long write and the read of the client in progress
    private byte[] writeValue = EMPTY;
    private int writeOffset;
    private final ByteArrayOutputStream readValue = new ByteArrayOutputStream();

    BluetoothConnection(BluetoothAdapter adapter, Socket socket, @Nullable BluetoothScanFilter filter) throws IOException
    {
        this.adapter = adapter;
        this.socket = socket;
        this.filter = filter;
        socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public BluetoothAddress getAddress()
    {
        return this.address;
    }

    public boolean disconnect()
    {
        close();
        return true;
    }

    public boolean sendPairRequest()
    {
        return send(PAIR_REQUEST, 0, 0, EMPTY);
    }

    public boolean sendPairResponse(boolean accept)
    {
        int result = accept ? 1 : 0;
        // the pairing completes on both sides
        this.adapter.post(new Message(PAIR_RESPONSE, 0, result, EMPTY));
        return send(PAIR_RESPONSE, 0, result, EMPTY);
    }

    public boolean discoverService(BluetoothUuid uuid)
    {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        uuid.write(buffer);
        return send(DISCOVER, 0, 0, buffer.array());
    }

    public boolean sendWriteRequest(BluetoothAttribute attribute, byte[] value)
    {
        if (value.length <= MAX_WRITE)
        {
            return send(WRITE, attribute.handle, 0, value);
        }
        // a long write: prepared parts, then their execution
        this.writeValue = value;
        this.writeOffset = 0;
        return prepareWrite(attribute.handle);
    }

    public boolean sendReadRequest(BluetoothAttribute attribute)
    {
        this.readValue.reset();
        return send(READ, attribute.handle, 0, EMPTY);
    }

    public boolean sendWriteResponse(BluetoothAttribute attribute, byte status)
    {
        return send(WRITE_RESPONSE, attribute.handle, status, EMPTY);
    }

    /**
     * This stub ignores value and offset. In the attribute protocol, a prepare write response
     * echoes the handle, the offset and the value, so that the client can check them against its
     * request.
     */
    public boolean sendPrepareWriteResponse(BluetoothAttribute attribute, byte status, byte[] value, int offset)
    {
        // the client keeps its own offset: the response carries the status only
        return send(PREPARE_WRITE_RESPONSE, attribute.handle, status, EMPTY);
    }

    public boolean sendExecuteWriteResponse(BluetoothAttribute attribute, byte status)
    {
        return sendWriteResponse(attribute, status);
    }

    public boolean sendReadResponse(BluetoothAttribute attribute, byte status, byte[] value)
    {
        return send(READ_RESPONSE, attribute.handle, status, Arrays.copyOf(value, Math.min(value.length, MAX_READ)));
    }

    public boolean sendNotification(BluetoothCharacteristic characteristic, byte[] value, boolean confirm)
    {
        if (!confirm)
        {
            // sent at once, before anything that the other side's answer can cause
            this.adapter.post(new Message(CONFIRMATION, characteristic.handle, 0, EMPTY));
        }
        return send(NOTIFICATION, characteristic.handle, confirm ? 1 : 0, value);
    }

    private boolean prepareWrite(int handle)
    {
        int offset = this.writeOffset;
        this.writeOffset = Math.min(offset + MAX_PREPARE_WRITE, this.writeValue.length);
        return send(PREPARE_WRITE, handle, offset, Arrays.copyOfRange(this.writeValue, offset, this.writeOffset));
    }

    synchronized boolean send(int type, int handle, int argument, byte[] value)
    {
        try
        {
            this.out.writeByte(type);
            this.out.writeInt(handle);
            this.out.writeInt(argument);
            this.out.writeInt(value.length);
            this.out.write(value);
            this.out.flush();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    void close()
    {
        try
        {
            this.socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    // reads the link on its radio's thread until it ends, handing each message on to the stack thread
    void read()
    {
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
            while (true)
            {
                int type = in.readByte();
                int handle = in.readInt();
                int argument = in.readInt();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                this.adapter.post(new Message(type, handle, argument, value));
            }
        }
        catch (IOException e)
        {
            close();
            this.adapter.post(new Message(DISCONNECTED, 0, 0, EMPTY));
        }
    }

    // handles a message on the stack thread, with the adapter's lock
    private void receive(int type, int handle, int argument, byte[] value)
    {
        ConnectionListener listener = this.adapter.connectionListener;
        BluetoothAttribute local = this.adapter.attributes.get(Integer.valueOf(handle));
        BluetoothAttribute remote = this.remoteAttributes.get(Integer.valueOf(handle));
        switch (type)
        {
        case ADVERTISEMENT:
            this.address = new BluetoothAddress(Arrays.copyOf(value, BluetoothAddress.SIZE));
            byte[] data = Arrays.copyOfRange(value, BluetoothAddress.SIZE, value.length);
            if (this.filter.matches(data))
            {
                // Every scan result carries an RSSI of 0 in this stub, whereas a real radio
                // reports the measured signal strength of each advertisement it receives.
                listener.onScanResult(this.address, data, RSSI);
            }
            break;
        case CONNECT:
            this.state = CONNECTED;
            if (this.filter == null)
            {
                // the advertiser accepts the scanner's connection
                this.address = new BluetoothAddress(value);
                send(CONNECT, 0, 0, EMPTY);
                this.adapter.stopAdvertising();
                listener.onAdvertisementCompleted();
            }
            else
            {
                this.adapter.stopScanning();
                listener.onScanCompleted();
            }
            listener.onConnected(this);
            break;
        case PAIR_REQUEST:
            listener.onPairRequest(this);
            break;
        case PAIR_RESPONSE:
            listener.onPairCompleted(this, argument != 0);
            break;
        case DISCOVER:
            BluetoothUuid uuid = BluetoothUuid.read(ByteBuffer.wrap(value));
            for (BluetoothService service : this.adapter.services)
            {
                if (service.getUuid().equals(uuid))
                {
                    send(SERVICE, service.handle, 0, service.definition.toBytes());
                }
            }
            send(DISCOVERY_DONE, 0, 0, EMPTY);
            break;
        case SERVICE:
            BluetoothServiceDefinition definition = BluetoothServiceDefinition.fromBytes(value);
            listener.onDiscoveryResult(this, new BluetoothService(definition, handle, this.remoteAttributes));
            break;
        case DISCOVERY_DONE:
            listener.onDiscoveryCompleted(this);
            break;
        case WRITE:
            local.service.localListener.onWriteRequest(this, local, value);
            break;
        case PREPARE_WRITE:
            local.service.localListener.onPrepareWriteRequest(this, local, value, argument);
            break;
        case EXECUTE_WRITE:
            local.service.localListener.onExecuteWriteRequest(this, local, argument != 0);
            break;
        case READ:
            local.service.localListener.onReadRequest(this, local);
            break;
        case READ_BLOB:
            local.service.localListener.onReadBlobRequest(this, local, argument);
            break;
        case CONFIRMATION:
            local.service.localListener.onNotificationSent(this, (BluetoothCharacteristic) local, true);
            break;
        case WRITE_RESPONSE:
            remote.service.remoteListener.onWriteCompleted(this, remote, (byte) argument);
            break;
        case PREPARE_WRITE_RESPONSE:
            if (argument == 0 && this.writeOffset < this.writeValue.length)
            {
                prepareWrite(handle);
            }
            else
            {
                // executes the prepared parts, or cancels them after an error
                send(EXECUTE_WRITE, handle, argument == 0 ? 1 : 0, EMPTY);
            }
            break;
        case READ_RESPONSE:
            this.readValue.write(value, 0, value.length);
            if (argument == 0 && value.length == MAX_READ)
            {
                // a full response: the rest is read from the next offset
                send(READ_BLOB, handle, this.readValue.size(), EMPTY);
            }
            else
            {
                remote.service.remoteListener.onReadCompleted(this, remote, (byte) argument, this.readValue.toByteArray());
            }
            break;
        case NOTIFICATION:
            if (argument != 0)
            {
                send(CONFIRMATION, handle, 0, EMPTY);
            }
            remote.service.remoteListener.onNotificationReceived(this, (BluetoothCharacteristic) remote, value);
            break;
        default:
            // DISCONNECTED
            this.adapter.links.remove(this);
            if (this.state == CONNECTED)
            {
                listener.onDisconnected(this);
            }
            else if (this.state == CONNECTING)
            {
                listener.onConnectFailed(this.address);
            }
        }
    }

    // a message handed on to the stack thread, dropped once the adapter no longer holds its link
    private class Message implements Runnable
    {
        private final int type;
        private final int handle;
        private final int argument;
        private final byte[] value;

        Message(int type, int handle, int argument, byte[] value)
        {
            this.type = type;
            this.handle = handle;
            this.argument = argument;
            this.value = value;
        }

        @Override
        public void run()
        {
            synchronized (BluetoothConnection.this.adapter)
            {
                if (BluetoothConnection.this.adapter.links.contains(BluetoothConnection.this))
                {
                    receive(this.type, this.handle, this.argument, this.value);
                }
            }
        }
    }
}
