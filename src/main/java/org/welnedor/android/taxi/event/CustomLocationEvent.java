/*
 * Carries a location together with an address string as one event object, with both fields public
 * and set once by the constructor.
 */
package org.welnedor.android.taxi.event;

import android.location.Location;

public class CustomLocationEvent {
	public Location location;
	public String address;
	
	public CustomLocationEvent(Location location, String address) {
		super();
		this.location = location;
		this.address = address;
	}

	@Override
	public String toString() {
		return "CustomLocationEvent [location=" + location + ", address="
				+ address + "]";
	}

	
}
