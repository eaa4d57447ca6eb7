/*
 * Holds an immutable country entry. Its convenience constructor takes the display name from the
 * ISO code through Locale and finds the flag drawable by resource name.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;

import java.util.Locale;

/**
 * One entry of the phone country picker (CountryAdapter): ISO region code, calling code, the
 * country's name in the device language and its flag drawable ("flag_" + lower-case ISO code;
 * 0 when the app has no such flag).
 */
public class Country {
    private final String mIso;
    private final int mCountryCode;
    private final String mName;
    private final int mResId;

    public Country(String iso, int countryCode, String name, int resId) {
        // Upper-cased with a fixed locale, so the result does not change with the device's
        // language rules for letter case.
        mIso = iso.toUpperCase(Locale.US);
        mCountryCode = countryCode;
        mName = name;
        mResId = resId;
    }

    /** E.g. new Country(context, "TW", 886). */
    public Country(Context context, String iso, int countryCode) {
        // getIdentifier returns 0 when no drawable of that name exists. getDisplayCountry names
        // the country in the device's default locale.
        this(iso, countryCode, new Locale("", iso).getDisplayCountry(),
                context.getResources().getIdentifier("flag_" + iso.toLowerCase(Locale.US), "drawable",
                        context.getPackageName()));
    }

    public String getIso() {
        return mIso;
    }

    public int getCountryCode() {
        return mCountryCode;
    }

    /** The calling code with its plus sign, e.g. "+886". */
    public String getCountryCodeStr() {
        return "+" + mCountryCode;
    }

    public String getName() {
        return mName;
    }

    public int getResId() {
        return mResId;
    }

    @Override
    public String toString() {
        // Example: "Taiwan (+886)" on a device set to English.
        return mName + " (" + getCountryCodeStr() + ")";
    }
}
