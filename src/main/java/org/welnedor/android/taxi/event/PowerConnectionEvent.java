/*
 * Carries no data, so instances are told apart only by their class.
 */
package org.welnedor.android.taxi.event;

public class PowerConnectionEvent {
}
