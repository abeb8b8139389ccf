/*
 * Holds one device's fields. Gson fills them from a probe-list entry by matching field names, and
 * Java serialization writes them whole into the saved device and history lists. Every field is
 * public and also has a plain getter and setter, so both reach the same value.
 */
package com.bratator.airConditioner;

import java.io.Serializable;

/**
 * One device as the SDK's probe list gives it (Gson fills it by field name) and as the device and
 * history lists store it.
 */
public class DeviceInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps lists saved earlier readable after the class is rebuilt.
     * Changing it makes reading those old files throw.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Renaming a field breaks both the Gson mapping by name and the reading of lists already
     * saved.
     */
    public String mac;
    public String name;
    public String type;
    public String key;
    public int lock;
    public int password;
    public int id;
    public int subdevice;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSubdevice() {
        return subdevice;
    }

    public void setSubdevice(int subdevice) {
        this.subdevice = subdevice;
    }
}
