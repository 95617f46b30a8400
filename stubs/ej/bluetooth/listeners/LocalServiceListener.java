/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth.listeners;

import ej.bluetooth.BluetoothAttribute;
import ej.bluetooth.BluetoothCharacteristic;
import ej.bluetooth.BluetoothConnection;

/**
 * Receives the requests of the remote devices on the attributes of a local service.
 */
public interface LocalServiceListener
{
    void onReadRequest(BluetoothConnection connection, BluetoothAttribute attribute);

    void onReadBlobRequest(BluetoothConnection connection, BluetoothAttribute attribute, int offset);

    void onWriteRequest(BluetoothConnection connection, BluetoothAttribute attribute, byte[] value);

    void onPrepareWriteRequest(BluetoothConnection connection, BluetoothAttribute attribute, byte[] value, int offset);

    void onExecuteWriteRequest(BluetoothConnection connection, BluetoothAttribute attribute, boolean execute);

    void onNotificationSent(BluetoothConnection connection, BluetoothCharacteristic characteristic, boolean success);
}
