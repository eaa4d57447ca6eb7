/*
 * Extends the base user with vehicle, photo, identity-card, notification and payment fields, again
 * built from explicit values, from server JSON or from a Parcel. The JSON constructor lets
 * BaseUser parse the shared keys first, then reads nested objects for photos and VIP features,
 * keeping absent text fields null but giving tag and album an empty JSON array as text. Tags stay
 * a JSON array string, and getTagArrayList parses them back into a list. Parceling writes
 * BaseUser's fields first and this class's after them, so both parcel methods must keep one order.
 */
package org.welnedor.android.taxi.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.JSONUtil;

public class Driver extends BaseUser {
    private String mModel;
    private String mPlate;
    private String mIntro;
    private String mTag;
    private String mPhoto;
    private String mAlbum;
    private String mLicense;
    private String mUniquId;
    private float mRank;
    private boolean mAvailable;
    /**
     * Shadows the BaseUser field of the same name; the overridden setValidationPhone and
     * isValidationPhone work on this copy only. Both constructors set both copies, and a parcel
     * carries both, the base one through super.writeToParcel and this one right after mAvailable.
     */
    private boolean mValidation_phone;
    private int mSeats;
    private boolean mVisible;
    private boolean mSearchable;
    private boolean mNotify_realtime;
    private boolean mNotify_reservation;
    private boolean mOffline;
    private boolean mValidation_license;
    private int mNotify_range;
    private int mNotify_reservation_range;
    private String mLicenseId;
    private String mReal_name;
    private String mReferral_code;
    private boolean mInapp_payment;

    private long mLicense_date;
    private String mCarPhoto;
    private String mIdCardFront;
    private String mIdCardBack;
    private String mIdCardNo;

    public static final int NOTIFY_RANGE = 10;
    public static final int RESERVATION_NOTIFY_RANGE = 30;
    public static final String SEATS = "seats";

    /**
     * Parameters are assigned by position and their order differs from the field order, for
     * example searchable comes last, so callers must match this signature exactly.
     */
    public Driver(String id, String provider, String name, String avatar, String email, String phone, String model,
            String plate, String intro, String tag, String photo, int version,
            boolean available, float rank, String unique_id, String album, boolean validation_phone,
            String license, int seats, boolean visible, boolean notify_realtime, boolean notify_reservation,
            boolean isOffine, boolean validation_license, int notify_range, String licenseId, String real_name,
            String referral_code, boolean inapp_payment, long license_date, String car_photo, String id_card_front,
            String id_card_back, String id_card_no, int notify_reservation_range, boolean searchable) {

        // The base constructor stores the shared fields, including its own copy of
        // validation_phone; the assignments below then set this class's copy and the driver
        // fields.
        super(id, provider, name, avatar, email, phone, version, validation_phone);
        mModel = model;
        mPlate = plate;
        mIntro = intro;
        mTag = tag;
        mPhoto = photo;
        mAvailable = available;
        mRank = rank;
        mUniquId = unique_id;
        mAlbum = album;
        mValidation_phone = validation_phone;
        mValidation_license = validation_license;
        mLicense = license;
        mSeats = seats;
        mVisible = visible;
        mSearchable = searchable;
        mNotify_realtime = notify_realtime;
        mNotify_reservation = notify_reservation;
        mOffline = isOffine;
        mNotify_range = notify_range;
        mLicenseId = licenseId;
        mReal_name = real_name;
        mReferral_code = referral_code;
        mInapp_payment = inapp_payment;

        mCarPhoto = car_photo;
        mIdCardFront = id_card_front;
        mIdCardBack = id_card_back;

        mLicense_date = license_date;
        mIdCardNo = id_card_no;
        mNotify_reservation_range = notify_reservation_range;
    }

    /**
     * super(json) runs first, so an id without an underscore fails there before any driver key is
     * read.
     */
    public Driver(JSONObject json) {
        super(json);

        // do not set default values for those fields
        if (!json.isNull("model")) {
            mModel = json.optString("model");
        }
        if (!json.isNull("plate")) {
            mPlate = json.optString("plate");
        }
        if (!json.isNull("intro")) {
            mIntro = json.optString("intro");
        }

        // Tag defaults to the text "[]" so getTagArrayList yields an empty list when the key is
        // missing or JSON null. A present tag that is not an array makes optJSONArray return null,
        // and the toString call then throws NullPointerException.
        mTag = new JSONArray().toString();
        if (!json.isNull("tag")) {
            mTag = json.optJSONArray("tag").toString();
        }

        mAlbum = new JSONArray().toString();
        // Photo, album and license all come from the nested "photo" object, each taken only when
        // its own key is present and not null; album keeps its "[]" default otherwise, while photo
        // and license stay null. A "photo" value that is not an object makes optJSONObject return
        // null and the next call throw NullPointerException.
        if (!json.isNull("photo")) {

            if (!json.optJSONObject("photo").isNull("photo")) {
                mPhoto = json.optJSONObject("photo").optString("photo");
            }
            if (!json.optJSONObject("photo").isNull("album")) {
                mAlbum = json.optJSONObject("photo").optJSONArray("album").toString();
            }
            if (!json.optJSONObject("photo").isNull("license")) {
                mLicense = json.optJSONObject("photo").optString("license");
            }
        }
        if (!json.isNull("avg_rank")) {
            // The double is narrowed to float; without avg_rank the rank stays 0.0.
            mRank = (float) json.optDouble("avg_rank");
        }
        if (!json.isNull("unique_id")) {
            mUniquId = json.optString("unique_id");
        }

        // Each flag read this way is false when its key is missing.
        mAvailable = json.optBoolean("available");
        mOffline = json.optBoolean("offline");
        mValidation_phone = json.optBoolean("validation_phone");
        mValidation_license = json.optBoolean("validation_license");

        mSeats = json.optInt("seats");
        mVisible = json.optBoolean("visible");

        // Searchable is the one flag here that defaults to true when its key is absent.
        mSearchable = json.optBoolean("searchable", true);

        mNotify_reservation = json.optBoolean("notify_reservation");
        mNotify_realtime = json.optBoolean("notify_realtime");
        // Both ranges read as 0 when their keys are absent, as does license_date below as a long.
        mNotify_range = json.optInt("notify_range");
        mNotify_reservation_range = json.optInt("notify_reservation_range");
        mLicense_date = json.optLong("license_date");
        if (!json.isNull("license_id")) {
            mLicenseId = json.optString("license_id");
        }

        if (!json.isNull("real_name")) {
            mReal_name = json.optString("real_name");
        }

        if (!json.isNull("car_photo")) {
            mCarPhoto = json.optString("car_photo");
        }

        if (!json.isNull("id_card_front")) {
            mIdCardFront = json.optString("id_card_front");
        }

        if (!json.isNull("id_card_back")) {
            mIdCardBack = json.optString("id_card_back");
        }

        if (!json.isNull("id_card_no")) {
            mIdCardNo = json.optString("id_card_no");
        }

        if (!json.isNull("referral_code")) {
            mReferral_code = json.optString("referral_code");
        }

        // In-app payment is a member of the nested vip_feature object; when that object is missing
        // or JSON null the flag is false.
        if (!json.isNull("vip_feature")) {
            mInapp_payment = json.optJSONObject("vip_feature").optBoolean("inapp_payment");
        } else {
            mInapp_payment = false;
        }

    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getModel() {
        return mModel;
    }

    public void setLicenseId(String licenseId) {
        mLicenseId = licenseId;
    }

    public String getLicenseId() {
        return mLicenseId;
    }

    public String getRealName() {
        return mReal_name;
    }

    public String getReferralCode() {
        return mReferral_code;

    }

    public int getSeats() {
        return mSeats;
    }

    public void setSeats(int seats) {
        mSeats = seats;
    }

    public void setIdCardNo(String idcardNo) {
        mIdCardNo = idcardNo;
    }

    public long getLicenseDate() {
        return mLicense_date;
    }

    public void setLicenseDate(long licensedate) {
        mLicense_date = licensedate;
    }

    public void setPlate(String plate) {
        mPlate = plate;
    }

    public String getPlate() {
        return mPlate;
    }

    public void setIntro(String intro) {
        mIntro = intro;
    }

    public String getIntro() {
        return mIntro;
    }

    public float getRank() {
        return mRank;
    }

    public String getUniquId() {
        return mUniquId;
    }

    public String getIdCardNo() {
        return mIdCardNo;
    }

    public void setRank(float rank) {
        mRank = rank;
    }

    public void setTag(String tag) {
        // The tag, photo, album, license and card image accessors log the value passed or returned
        // at debug level under the "Driver" tag.
        Log.d("Driver", "setTag: " + tag);
        mTag = tag;
    }

    public String getTag() {
        Log.d("Driver", "getTag: " + mTag);
        return mTag;
    }

    /**
     * Turns the stored JSON array text back into a list. A null tag, as after setTag(null) or a
     * parcel carrying null, gives an empty list; text that fails to parse prints the stack trace
     * and also gives an empty list. Parsed text such as ["a","b"] is handed to
     * JSONUtil.toArrayList for the conversion.
     */
    public ArrayList<String> getTagArrayList() {
        Log.d("Driver", "getTag: " + mTag);

        if (mTag == null) {
            return new ArrayList<String>();
        } else {
            JSONArray jA = null;
            try {
                jA = new JSONArray(mTag);
                return JSONUtil.toArrayList(jA);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<String>();
            }
        }
    }

    public void setPhoto(String photo) {
        Log.d("Driver", "setPhoto: " + photo);
        mPhoto = photo;
    }

    public String getPhoto() {
        Log.d("Driver", "getPhoto: " + mPhoto);
        return mPhoto;
    }

    public void setAlbum(String album) {
        Log.d("Driver", "setAlbum: " + album);
        mAlbum = album;
    }

    public String getAlbum() {
        Log.d("Driver", "getAlbum: " + mAlbum);
        return mAlbum;
    }

    public void setLicense(String license) {
        Log.d("Driver", "setLicense: " + license);
        mLicense = license;
    }

    public String getLicense() {
        Log.d("Driver", "getLicense: " + mLicense);
        return mLicense;
    }

    public void setCarPhoto(String car_photo) {
        Log.d("Driver", "setCarPhoto: " + car_photo);
        mCarPhoto = car_photo;
    }

    public void setIdCardFront(String id_card_front) {
        Log.d("Driver", "serIdCardFront: " + id_card_front);
        mIdCardFront = id_card_front;
    }

    public void setIdCardBack(String id_card_back) {
        Log.d("Driver", "serIdCardBack: " + id_card_back);
        mIdCardBack = id_card_back;
    }

    public String getCarPhoto() {
        Log.d("Driver", "getCarPhoto: " + mCarPhoto);
        return mCarPhoto;
    }

    public String getIdCardFront() {
        Log.d("Driver", "getIdCardFront: " + mIdCardFront);
        return mIdCardFront;
    }

    public String getIdCardBack() {
        Log.d("Driver", "getIdCardBack: " + mIdCardBack);
        return mIdCardBack;
    }

    public int getNotifyRange() {
        return mNotify_range;
    }

    public int getNotifyReservationRange() {
        return mNotify_reservation_range;
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setSearchable(boolean searchable) {
        mSearchable = searchable;
    }

    @Override
    public void setValidationPhone(boolean validation_phone) {
        mValidation_phone = validation_phone;
    }

    public void setValidationLicense(boolean validation_license) {
        mValidation_license = validation_license;
    }

    public void setNotifyReservation(boolean notify_reservation) {
        mNotify_reservation = notify_reservation;
    }

    public void setNotifyRange(int notify_range) {
        mNotify_range = notify_range;
    }

    public void setNotifyRealtime(boolean notify_realtime) {
        mNotify_realtime = notify_realtime;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public boolean isOffline() {
        return mOffline;
    }

    public boolean isNotifyReservation() {
        return mNotify_reservation;
    }

    public boolean isNotifyRealtime() {
        return mNotify_realtime;
    }

    @Override
    public boolean isValidationPhone() {
        return mValidation_phone;
    }

    public boolean isValidation_license() {
        return mValidation_license;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isSearchable() {
        return mSearchable;
    }

    public boolean isInappPayment() {
        return mInapp_payment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first so that the Parcel constructor's super(in) consumes exactly
        // them before this class reads its own in the order below.
        super.writeToParcel(dest, flags);
        dest.writeString(mModel);
        dest.writeString(mPlate);
        dest.writeString(mIntro);
        dest.writeString(mTag);
        dest.writeString(mPhoto);
        dest.writeString(mLicense);

        // Booleans are written as 1 or 0 and read back with == 1.
        dest.writeInt((mAvailable == true) ? 1 : 0);
        dest.writeInt((mValidation_phone == true) ? 1 : 0);

        dest.writeFloat(mRank);
        dest.writeString(mUniquId);
        dest.writeInt(mSeats);
        dest.writeInt((mVisible == true) ? 1 : 0);
        dest.writeInt((mSearchable == true) ? 1 : 0);
        dest.writeInt((mNotify_realtime == true) ? 1 : 0);
        dest.writeInt((mNotify_reservation == true) ? 1 : 0);

        dest.writeInt((mOffline == true) ? 1 : 0);
        dest.writeInt((mValidation_license == true) ? 1 : 0);

        dest.writeInt(mNotify_range);
        dest.writeString(mLicenseId);
        dest.writeString(mReal_name);
        dest.writeString(mReferral_code);
        dest.writeInt((mInapp_payment == true) ? 1 : 0);
        dest.writeLong(mLicense_date);
        dest.writeString(mCarPhoto);
        dest.writeString(mIdCardFront);
        dest.writeString(mIdCardBack);
        dest.writeString(mIdCardNo);
        // Last value on both sides; a new field must be appended at the same position here and in
        // the Parcel constructor, or every later read shifts onto the wrong value.
        dest.writeInt(mNotify_reservation_range);
    }

    protected Driver(Parcel in) {
        // Reads BaseUser's fields first, mirroring super.writeToParcel.
        super(in);
        mModel = in.readString();
        mPlate = in.readString();
        mIntro = in.readString();
        mTag = in.readString();
        mPhoto = in.readString();
        mLicense = in.readString();

        mAvailable = in.readInt() == 1;
        mValidation_phone = in.readInt() == 1;

        mRank = in.readFloat();
        mUniquId = in.readString();
        mSeats = in.readInt();
        mVisible = in.readInt() == 1;
        mSearchable = in.readInt() == 1;
        mNotify_realtime = in.readInt() == 1;
        mNotify_reservation = in.readInt() == 1;
        mOffline = in.readInt() == 1;
        mValidation_license = in.readInt() == 1;
        mNotify_range = in.readInt();
        mLicenseId = in.readString();
        mReal_name = in.readString();
        mReferral_code = in.readString();
        mInapp_payment = in.readInt() == 1;
        mLicense_date = in.readLong();

        mCarPhoto = in.readString();
        mIdCardFront = in.readString();
        mIdCardBack = in.readString();
        mIdCardNo = in.readString();

        mNotify_reservation_range = in.readInt();
    }

    /**
     * Driver needs its own CREATOR because Android unparcels through the CREATOR of the concrete
     * class; relying on BaseUser's alone would rebuild a Driver as a plain BaseUser and leave the
     * driver values unread.
     */
    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    @Override
    public String toString() {
        // Lists this class's fields only; the inherited id, name and contact fields are left out.
        return "Driver" + "{"
                + "mAlbum='" + mAlbum + '\''
                + ", mModel='" + mModel + '\''
                + ", mPlate='" + mPlate + '\''
                + ", mIntro='" + mIntro + '\''
                + ", mTag='" + mTag + '\''
                + ", mPhoto='" + mPhoto + '\''
                + ", mLicense='" + mLicense + '\''
                + ", mUniquId='" + mUniquId + '\''
                + ", mRank=" + mRank
                + ", mAvailable=" + mAvailable
                + ", mValidation_phone=" + mValidation_phone
                + ", mSeats=" + mSeats
                + ", mVisible=" + mVisible
                + ", mSearchable=" + mSearchable
                + ", mNotify_realtime=" + mNotify_realtime
                + ", mNotify_reservation=" + mNotify_reservation
                + ", mOffline=" + mOffline
                + ", mValidation_license=" + mValidation_license
                + ", mNotify_range=" + mNotify_range
                + ", mLicenseId=" + mLicenseId
                + ", mReal_name=" + mReal_name
                + ", mReferral_code=" + mReferral_code
                + ", mInapp_payment=" + mInapp_payment
                + ", mLicense_date=" + mLicense_date
                + ", mCarPhoto=" + mCarPhoto
                + ", mIdCardFront=" + mIdCardFront
                + ", mIdCardBack=" + mIdCardBack
                + ", mIdCardNo=" + mIdCardNo
                + ", mReservationNotify_range=" + mNotify_reservation_range
                + '}';
    }

}
