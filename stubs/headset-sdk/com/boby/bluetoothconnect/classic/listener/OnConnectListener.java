// Stand-in for the headset SDK's connection listener (see LinkManager).
package com.boby.bluetoothconnect.classic.listener;

import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface OnConnectListener {
    void onConnectStart(BlueConnectDevice device);
    void onConnectting(BlueConnectDevice device);
    void onConnectSuccess(BlueConnectDevice device);
    void onConnectFailed(BlueConnectDevice device);
    void onConnectionLost(BlueConnectDevice device);
    void onError(Exception e);
}
