// Stand-in for the headset maker's SDK (no registry serves it; the headset is a device):
// only the members the app calls. It scans for nothing; it keeps the listeners it is handed,
// so that a test can play a headset through them.
package com.boby.bluetoothconnect;

import android.content.Context;
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.boby.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.boby.bluetoothconnect.classic.listener.OnConnectListener;

public class LinkManager {
    public OnConnectListener onConnectListener;
    public EEGPowerDataListener eegPowerDataListener;
    public boolean scanning;

    private LinkManager() {}

    public static LinkManager init(Context context) {
        return new LinkManager();
    }

    public void setDebug(boolean debug) {}

    public void setMaxConnectSize(int size) {}

    public void setWhiteList(String names) {}

    public void setOnConnectListener(OnConnectListener listener) {
        onConnectListener = listener;
    }

    public void setMultiEEGPowerDataListener(EEGPowerDataListener listener) {
        eegPowerDataListener = listener;
    }

    public void setDataType(int type) {}

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public void disconnectDevice(BlueConnectDevice device) {}

    public void onDestroy() {
        scanning = false;
    }
}
