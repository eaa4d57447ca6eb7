// Stand-in for rampo's update checker Store (com.rampo.updatechecker is not served).
package com.rampo.updatechecker.store;

public enum Store {
    GOOGLE_PLAY("https://play.google.com/store/apps/details?id=");

    private final String listingPrefix;

    Store(String listingPrefix) { this.listingPrefix = listingPrefix; }

    public String listing(String packageName) { return listingPrefix + packageName; }
}
