// Stand-in for the Places SDK's AutocompleteActivityMode (the served 6.x lacks it).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { OVERLAY, FULLSCREEN }
