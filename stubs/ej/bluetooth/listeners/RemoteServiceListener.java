/*
 * Stand-in for the MicroEJ Bluetooth API over a loopback link: see BluetoothAdapter.
 */
package ej.bluetooth.listeners;

import ej.bluetooth.BluetoothAttribute;
import ej.bluetooth.BluetoothCharacteristic;
import ej.bluetooth.BluetoothConnection;

/**
 * Receives the completions of the requests on the attributes of a discovered service, and its notifications.
 */
public interface RemoteServiceListener
{
    void onReadCompleted(BluetoothConnection connection, BluetoothAttribute attribute, byte status, byte[] value);

    void onWriteCompleted(BluetoothConnection connection, BluetoothAttribute attribute, byte status);

    void onNotificationReceived(BluetoothConnection connection, BluetoothCharacteristic characteristic, byte[] value);
}
