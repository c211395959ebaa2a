package com.gk.blfinder;

/**
 * A device found by a scan: its hardware address, its name (empty when it has none) and its bond
 * state as text.
 */
public class BTDevice {
    private final String address;
    private final String name;
    private final String bondState;

    public BTDevice(String address, String name, String bondState) {
        this.address = address;
        this.name = name;
        this.bondState = bondState;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
