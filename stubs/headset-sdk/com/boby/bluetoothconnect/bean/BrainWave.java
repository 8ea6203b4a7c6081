// Stand-in for the headset SDK's brain-wave frame (see LinkManager): the fields the app reads.
package com.boby.bluetoothconnect.bean;

public class BrainWave {
    public int signal, att, med, batteryCapacity;
    public int delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, middleGamma;
    public int heartRate, ap, grind;
    public float temperature;
    public Integer hardwareversion;
    public int[] hrv;
}
