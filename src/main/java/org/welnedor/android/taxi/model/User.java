/*
 * Adds a nullable ride preference to BaseUser and carries it through the JSON constructor, the
 * Parcelable path and toString.
 */
package org.welnedor.android.taxi.model;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * The passenger. Besides the BaseUser fields it keeps the free-text ride preference.
 */
public class User extends BaseUser {
    private String mPreference;

    /**
     * A user built from the sign-in provider's data: the photo becomes the avatar.
     */
    public User(String provider, String id, String name, String email, String photo, String phone, int version,
            boolean validationPhone, String preference) {
        super(id, provider, name, photo, email, phone, version, validationPhone);
        mPreference = preference;
    }

    /**
     * A user from the server's User JSON; the same "_" rule on the id as BaseUser applies, and
     * preference stays null when absent.
     */
    public User(JSONObject json) {
        super(json);
        // isNull is true for both a missing key and an explicit JSON null, so neither one turns
        // into text.
        if (!json.isNull("preference")) {
            mPreference = json.optString("preference");
        }
    }

    public String getPreference() {
        return mPreference;
    }

    public void setPreference(String preference) {
        mPreference = preference;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the BaseUser fields; the Parcel constructor must read them back in the
        // same order.
        dest.writeString(mPreference);
    }

    protected User(Parcel in) {
        super(in);
        // Read last, matching the order of writeToParcel.
        mPreference = in.readString();
    }

    /**
     * Parcelable requires this to rebuild User instances from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public String toString() {
        return super.toString() + " [mPreference=" + mPreference + "]";
    }
}
