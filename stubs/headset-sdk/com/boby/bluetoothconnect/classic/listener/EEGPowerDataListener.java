// Stand-in for the headset SDK's data listener (see LinkManager).
package com.boby.bluetoothconnect.classic.listener;

import com.boby.bluetoothconnect.bean.BrainWave;
import com.boby.bluetoothconnect.bean.Gravity;
import java.util.ArrayList;

public interface EEGPowerDataListener {
    void onBrainWavedata(String address, BrainWave brainWave);
    void onRawData(String address, int value);
    void onGravity(String address, Gravity gravity);
    void onRR(String address, ArrayList<Integer> rrList, int rr);
}
