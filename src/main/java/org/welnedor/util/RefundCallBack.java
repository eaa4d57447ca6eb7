/*
 * Single-method listener whose onRefund receives an int result id.
 */
package org.welnedor.util;

public interface RefundCallBack {

    void onRefund(int resultid);
}
