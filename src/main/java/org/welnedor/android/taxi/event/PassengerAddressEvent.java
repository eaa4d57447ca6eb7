/*
 * Carries a passenger address string. toString embeds it and prints null when it is absent.
 */
package org.welnedor.android.taxi.event;

public class PassengerAddressEvent {
    public String address;

    public PassengerAddressEvent(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "PassengerAddressEvent [address=" + address + "]";
    }
}
