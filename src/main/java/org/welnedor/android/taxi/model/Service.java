/*
 * Turns one server JSON object describing a service (a driver or account profile) into plain
 * public fields, all filled once in the constructor. Flat keys are read with opt* defaults, and
 * the nested "photo" and "vip_feature" objects are read only when present. The completion ratio is
 * turned into a display string up front. After construction the is* methods only read these fields
 * or test the id prefix, and nothing is shared between instances.
 */
package org.welnedor.android.taxi.model;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welnedor.android.taxi.util.TaxiUtil;

public class Service {
	public String id;
	public boolean available;
	public boolean validatePhone;
	public boolean validateLicense;
	public boolean partner;
	public String name;
	public String phone;
	public String plate;
	public String model;
	public String intro;
	public JSONArray tag;
	public String photo;
	public JSONArray album;
	public String license;
	public double distance;
	public JSONObject loc;
	public float rank;
	public int rankCount;
	public String uniqueId;
	public int favCount;
	public int noShowCount;
	public int donateSum;
	public boolean vipHeroImage;
	public boolean vipCustomizeRingtone;
	public boolean vipFavoriteComment;
	public boolean vipInAppPayment;
	public boolean vipShowLiked;
	public JSONObject favCommentObj;
	public String formatComplRatio;
	
	public Service(JSONObject json) {
		id = json.optString("id");
		available = json.optBoolean("available");		
		validatePhone = json.optBoolean("validation_phone");
		validateLicense = json.optBoolean("validation_license");
		partner = json.optBoolean("partner");
		name = json.optString("name");
		phone = json.optString("phone");
		plate = json.optString("plate");
		model = json.optString("model");
		// isNull is true for both a missing key and an explicit JSON null, so intro stays null in
		// either case instead of becoming a string.
		intro = json.isNull("intro") ? null : json.optString("intro");
		// Starting from an empty array means tag is not left null when "tag" is missing or null.
		tag = new JSONArray();
		if(!json.isNull("tag")) {
			tag = json.optJSONArray("tag");
		}
		
		// photo, album and license each stay null unless the nested "photo" object holds that key
		// with a non-null value.
		if(!json.isNull("photo")) {
			if(!json.optJSONObject("photo").isNull("photo")) {
				photo = json.optJSONObject("photo").optString("photo");
			}
			if(!json.optJSONObject("photo").isNull("album")) {
				album = json.optJSONObject("photo").optJSONArray("album");
			}
			if(!json.optJSONObject("photo").isNull("license")) {
				license = json.optJSONObject("photo").optString("license");
			}
		}
		
		// A missing or non-numeric distance becomes -1.0, so a negative value marks "no distance
		// given".
		distance = json.optDouble("distance", -1.0);
		if(!json.isNull("loc")) {
			loc = json.optJSONObject("loc");
		}
		// With no avg_rank, rank keeps its default of 0.
		if(!json.isNull("avg_rank")) {
			rank = (float) json.optDouble("avg_rank");
		}
		rankCount = json.optInt("rank_count");
		uniqueId = json.optString("unique_id");
		favCount = json.optInt("fav_count");
		noShowCount = json.optInt("no_show_count");
		
		// All VIP values are set to off first, so they are defined even when "vip_feature" is
		// absent; only the block below turns them on.
		donateSum = 0;
		vipHeroImage = false;
		vipCustomizeRingtone = false;
		vipFavoriteComment = false;
		vipInAppPayment = false;
		vipShowLiked = false;
		
		if(!json.isNull("vip_feature")) {
			JSONObject vip = json.optJSONObject("vip_feature");
			
			donateSum = vip.optInt("sum");
			vipHeroImage = vip.optBoolean("hero_image");
			vipCustomizeRingtone = vip.optBoolean("customize_ringtone");
			vipFavoriteComment = vip.optBoolean("favorite_comment");
			vipInAppPayment = vip.optBoolean("inapp_payment");
			vipShowLiked = vip.optBoolean("show_liked");
		}
		
		favCommentObj = json.optJSONObject("favorite_comment");
		
		// The ratio is scaled to a percent with at most one decimal: 0.876 gives "87.6", 1.0 gives
		// "100", and a missing or null value gives "--".
		if(json.isNull("cmpl_ratio")) {
			formatComplRatio = "--";
		} else {
			double ratio = json.optDouble("cmpl_ratio") * 100;
			formatComplRatio = new DecimalFormat("#.#").format(ratio);
		}
	}

	public boolean isPartner() {
		return partner;
	}
	
	public boolean isDriver() {
		return TaxiUtil.isDriver(id);
	}
	
	/**
	 * id comes from optString, so it is "" when missing and both prefix checks then return false.
	 */
	public boolean isGoogleAccount() {
		return id.startsWith("google_");
	}
	
	public boolean isFacebookAccount() {
		return id.startsWith("fb_");
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public boolean isValidatePhone() {
		return validatePhone;
	}

	public boolean isValidateLicense() {
		return validateLicense;
	}
}
