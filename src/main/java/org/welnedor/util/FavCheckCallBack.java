/*
 * Single-method listener whose onFavCheckChange receives an int id.
 */
package org.welnedor.util;

public interface FavCheckCallBack {
    void onFavCheckChange(int favid);
}
