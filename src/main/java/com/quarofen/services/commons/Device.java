/*
 * Mutable holder for one device's identifier, model, Wi-Fi and Bluetooth MAC addresses and
 * operating system, with plain getters and setters and no validation. Every field stays null until
 * its setter runs.
 */
package com.quarofen.services.commons;

public class Device {
    private String _deviceId;
    private String _model;
    private String _wifiMacAddress;
    private String _bluetoothMacAddress;
    /**
     * Stored as a reference, so the getter returns the same object that was set.
     */
    private OperatingSystem _operatingSystem;


    public String getDeviceId() {
        return _deviceId;
    }

    public void setDeviceId(String deviceId) {
        this._deviceId = deviceId;
    }


    public String getModel() {
        return _model;
    }

    public void setModel(String model) {
        this._model = model;
    }


    public String getWifiMacAddress() {
        return _wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this._wifiMacAddress = wifiMacAddress;
    }


    public String getBluetoothMacAddress() {
        return _bluetoothMacAddress;
    }

    public void setBluetoothMacAddress(String bluetoothMacAddress) {
        this._bluetoothMacAddress = bluetoothMacAddress;
    }


    public OperatingSystem getOperatingSystem() {
        return _operatingSystem;
    }

    public void setOperatingSystem(OperatingSystem operatingSystem) {
        this._operatingSystem = operatingSystem;
    }
}
