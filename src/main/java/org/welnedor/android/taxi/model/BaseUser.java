/*
 * Holds the account fields shared by users and can be built from explicit values, from a server
 * JSON object, or from a Parcel. The JSON path derives the provider from the id prefix and leaves
 * absent text fields null. writeToParcel and the protected Parcel constructor must write and read
 * the same fields in the same order, because Driver appends its own fields right after them in the
 * same parcel.
 */
package org.welnedor.android.taxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BaseUser implements Parcelable {
    private String mId;
    private String mProvider;
    private String mName;
    private String mAvatar;
    private String mEmail;
    private String mPhone;
    private int mVersion;
    private boolean mValidation_phone;

    public BaseUser(String id, String provider, String name, String avatar, String email, String phone, int version,
        boolean validation_phone) {
        mId = id;
        mProvider = provider;
        mName = name;
        mAvatar = avatar;
        mEmail = email;
        mPhone = phone;
        mVersion = version;
        mValidation_phone = validation_phone;
    }

    public BaseUser(JSONObject json) {
        mId = json.optString("id");
        // The provider is the id text before the first underscore, so "fb_123" gives "fb". An id
        // with no underscore, or a missing id, makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException, so the whole constructor fails.
        mProvider = mId.substring(0, mId.indexOf("_"));

        // do not set default values for those fields
        if (!json.isNull("name")) {
            // isNull is true both for a missing key and for an explicit JSON null, so in either
            // case the field stays null instead of taking the empty string optString would
            // otherwise supply.
            mName = json.optString("name");
        }
        if (!json.isNull("email")) {
            mEmail = json.optString("email");
        }
        if (!json.isNull("phone")) {
            mPhone = json.optString("phone");
        }

        // A missing version reads as 0 and a missing validation_phone as false.
        mVersion = json.optInt("version", 0);
        mValidation_phone = json.optBoolean("validation_phone");
    }

    public String getId() {
        return mId;
    }

    public String getProvider() {
        return mProvider;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public void setValidationPhone(boolean validation_phone) {
        mValidation_phone = validation_phone;
    }

    public boolean isValidationPhone() {
        return mValidation_phone;
    }

    public boolean isFacebookAccount() {
        // Checks the same id prefix that the JSON constructor splits off as the provider.
        return mId.startsWith("fb_");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mProvider);
        dest.writeString(mName);
        dest.writeString(mAvatar);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeInt(mVersion);
        // Booleans travel as 1 or 0, and the Parcel constructor turns them back with == 1.
        dest.writeInt((mValidation_phone == true) ? 1 : 0);
    }

    /**
     * Protected so that Driver's Parcel constructor can read these base fields first through
     * super(in) before reading its own.
     */
    protected BaseUser(Parcel in) {
        mId = in.readString();
        mProvider = in.readString();
        mName = in.readString();
        mAvatar = in.readString();
        mEmail = in.readString();
        mPhone = in.readString();
        mVersion = in.readInt();
        mValidation_phone = in.readInt() == 1;
    }

    public static final Creator<BaseUser> CREATOR = new Creator<BaseUser>() {
        @Override
        public BaseUser createFromParcel(Parcel source) {
            return new BaseUser(source);
        }

        @Override
        public BaseUser[] newArray(int size) {
            return new BaseUser[size];
        }
    };

    @Override
    public String toString() {
        return "User" + " ["
                + "mId=" + mId
                + ", mProvider=" + mProvider
                + ", mName=" + mName
                + ", mAvatar=" + mAvatar
                + ", mEmail=" + mEmail
                + ", mPhone=" + mPhone
                + ", mVersion=" + mVersion
                + ", mValidation_phone=" + mValidation_phone
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
