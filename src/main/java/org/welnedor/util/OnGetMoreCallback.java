/*
 * Single-method listener whose onGetMore takes no arguments and returns nothing.
 */
package org.welnedor.util;

public interface OnGetMoreCallback {
    void onGetMore();
}
