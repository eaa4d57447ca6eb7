/*
 * Carries a driver address string. toString embeds it and prints null when it is absent.
 */
package org.welnedor.android.taxi.event;

public class DriverAddressEvent {
    public String address;

    public DriverAddressEvent(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "DriverAddressEvent [address=" + address + "]";
    }
}
