/*
 * Exposes the app's cloud-to-device message permission name as a string constant.
 */
package org.welnedor.android.taxi;

public final class Manifest { 
  public static final class permission {
    public static final String C2D_MESSAGE="org.welnedor.android.taxi.permission.C2D_MESSAGE";
  }
}
