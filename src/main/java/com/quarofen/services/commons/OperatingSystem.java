package com.quarofen.services.commons;

/**
 * Plain holder for a device's operating system: its type, name and version. Setters do no checks.
 */
public class OperatingSystem {
    private OperatingSystemType _type;
    private String _name;
    private String _version;


    public OperatingSystem(OperatingSystemType type) {
        this._type = type;
    }


    public void setName(String name) {
        this._name = name;
    }


    public void setVersion(String version) {
        this._version = version;
    }


    public enum OperatingSystemType {
        ANDROID
    }
}
