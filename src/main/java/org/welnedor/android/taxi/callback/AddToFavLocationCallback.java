/*
 * Callback invoked once adding a location to favourites has finished.
 */
package org.welnedor.android.taxi.callback;

public interface AddToFavLocationCallback {
    void onAddToFavLocationFinished();
}
