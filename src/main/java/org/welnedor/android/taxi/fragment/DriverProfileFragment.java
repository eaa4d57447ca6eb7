/*
 * Shows a driver's profile screen. The driver id comes from the application object, and the driver
 * record is fetched from the v4 API. onCreate builds a Service that holds only that id, so
 * onCreateView can start the fetch. When the response arrives, jsonItem and service are replaced
 * with the full record, and setUI fills every view: contact details, ratings, tags, album, header
 * image and the favourite comment. Comments are loaded by a second request only when the record
 * reports ratings. AQuery calls the click handlers by method name, so those public methods must
 * keep their names.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.FullscreenPhotoActivity;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.model.Service;
import org.welnedor.android.taxi.util.LayoutUtil;
import org.welnedor.android.taxi.util.TagUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;

/**
 * Fragment whose views are all reached through the AQuery instance aq, which is bound to the
 * inflated layout in onCreateView.
 */
public class DriverProfileFragment extends BaseFragment {

    protected static final String TAG = "DriverProfileFragment";

    AQuery aq;

    TaxiApp mTaxiApp;
    Driver mDriver;

    /**
     * Set by setUI from getAvatarUrl and read later by openAvatar, so openAvatar always shows the
     * image that is currently displayed.
     */
    private String avatar;

    private DateFormat df = DateFormat.getDateInstance();

    /**
     * Assigned only when the record has an album. The photo listener and openHeaderAlbum serialize
     * it into the fullscreen viewer's intent.
     */
    private JSONArray albumArray;

    /**
     * One listener is shared by the six album slots. It tells them apart by the suffix of each
     * view's resource name.
     */
    private View.OnClickListener imgTitleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A resource name such as "package:id/img_title_3" splits on "img_title_" into two
            // parts; the second part, "3", is the slot index.
            String buttonName = v.getResources().getResourceName(v.getId());
            buttonName = buttonName.split("img_title_")[1];
            // The index matches the album position, because setImageLayout loads album entry i
            // into slot i.
            int idx = Integer.valueOf(buttonName);
            getActivity().startActivity(new Intent(getActivity(), FullscreenPhotoActivity.class)
                    .putExtra("map", albumArray.toString())
                    .putExtra("position", idx)
            );
        }
    };

    public static DriverProfileFragment newInstance() {
        DriverProfileFragment f = new DriverProfileFragment();
        return f;
    }


    /**
     * Raw driver record from the API. It stays null until the fetch succeeds, and setUI reads
     * seats and rank fields from it directly.
     */
    protected JSONObject jsonItem;
    protected Service service;

    private JSONObject data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the application class is TaxiApp.
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();

        setShowActionBar(false);

        try {
            // This Service carries only the id, which is enough for updateDriverProfile to build
            // its URL. initService replaces it with the full record later.
            service = new Service(new JSONObject().put("id", mTaxiApp.getDriverId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_profile, container, false);
        aq = new AQuery(view);
        // The request is started before the view is returned. Its callbacks later fill this same
        // view through aq.
        updateDriverProfile();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void setUI() {
        aq.id(R.id.booking).gone();
        aq.id(R.id.offline).gone();
        aq.id(R.id.holder_action).gone();

        // AQuery's clicked(handler, name) calls the public method with that name on this fragment.
        // Renaming a handler silently breaks its button.
        aq.id(R.id.btn_edit).clicked(this, "edit");


        if (service.isAvailable()) {
            aq.id(R.id.offline).gone();
            aq.id(R.id.online).visible();
        } else {
            aq.id(R.id.offline).visible();
            aq.id(R.id.online).gone();
        }

        LayoutUtil.setProfileAvgRank(aq, jsonItem);
        LayoutUtil.setProfileAvgRankUnique(aq, jsonItem);


        aq.id(R.id.name).text(service.name);
        aq.id(R.id.phone).text(service.phone);
        aq.id(R.id.plate).text(service.plate);
        aq.id(R.id.model).text(service.model);

        aq.id(R.id.text_success_rate).text(service.formatComplRatio);

        // optInt returns 0 both for a missing field and for an explicit zero, so either case shows
        // the not-set text.
        int seats = jsonItem.optInt("seats");

        if( seats == 0 ) {
            aq.id(R.id.seats).text(R.string.driver_seats_not_set);
        } else {
            aq.id(R.id.seats).text(Integer.toString(seats));
        }

        String note = getNote();
        aq.id(R.id.note).text(note);
        // Lets the user select and copy the intro text.
        aq.id(R.id.note).getTextView().setTextIsSelectable(true);

        aq.id(R.id.call).clicked(this, "call");

        aq.id(R.id.booking).clicked(this, "booking");

        aq.id(R.id.comment_more).clicked(this, "showMoreComment");

        aq.id(R.id.btn_back).clicked(this, "back");
        aq.id(R.id.btn_share).clicked(this, "share");

        aq.id(R.id.albumHolder).gone();

        aq.id(R.id.btn_fav).gone();

        avatar = getAvatarUrl();

        // With no photo URL, the layout's default image stays in place and tapping it opens
        // nothing.
        if (avatar != null) {
            aq.id(R.id.avatar).image(avatar);
            aq.id(R.id.avatar).getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            aq.id(R.id.avatar).clicked(this, "openAvatar");
        }

        // Dims the avatar to half opacity while the service is not available.
        if (!service.isAvailable()) {
            aq.id(R.id.avatar).getImageView().setAlpha(0.5f);
        }

        aq.id(R.id.booking).visible();
        aq.id(R.id.booking_disabled).gone();

        // When the album is null, the album holder stays hidden, as set a few steps above.
        if (service.album != null) {

            albumArray = service.album;

            setImageLayout();

            aq.id(R.id.img_title_0).clicked(imgTitleOnClickListener);
            aq.id(R.id.img_title_1).clicked(imgTitleOnClickListener);
            aq.id(R.id.img_title_2).clicked(imgTitleOnClickListener);
            aq.id(R.id.img_title_3).clicked(imgTitleOnClickListener);
            aq.id(R.id.img_title_4).clicked(imgTitleOnClickListener);
            aq.id(R.id.img_title_5).clicked(imgTitleOnClickListener);
        }

        updateFavCount();

        // Tag codes are turned into display strings by TagUtil before TagGroup renders them. An
        // empty tag array hides the whole panel instead.
        if (service.tag.length() == 0) {
            aq.id(R.id.tag_panel).gone();
        } else {
            aq.id(R.id.tag_panel).visible();

            TagGroup tagGroup = (TagGroup) aq.id(R.id.tag_group).getView();
            ArrayList<String> tags = new ArrayList<>();
            for (int i = 0; i < service.tag.length(); i++) {
                tags.add(TagUtil.getStringFromTag(getActivity(), service.tag.optString(i)));
            }
            tagGroup.setTags(tags);
        }

        aq.id(R.id.booking).gone();

        aq.id(R.id.layout_rating).clicked(this, "scrollToComment");
        aq.id(R.id.layout_rating_unique).clicked(this, "showRatingInfoDialog");

        // The comment request is made only when there is at least one rating. Otherwise the
        // empty-rank text replaces the list, the more button and the spinner.
        if (service.rankCount > 0) {
            aq.id(R.id.text_rank_empty).gone();
            getCommentList();
        } else {
            aq.id(R.id.text_rank_empty).visible();
            aq.id(R.id.comment_more).gone();
            aq.id(R.id.progress_comment).gone();
        }

        // Runs last because it overrides earlier visibility choices for holder_action and reads
        // the album and favourite-comment fields of the fully built service.
        setHeaderView();

    }

    public void edit() {
        DriverActivity c = (DriverActivity) getActivity();

        c.startProfileEditFragment();
    }

    /**
     * Must run after jsonItem is assigned, since both the Service constructor and setUI read it.
     */
    protected void initService() {
        service = new Service(jsonItem);
        setUI();
    }

    private void updateDriverProfile() {
        aq.id(R.id.holder_service).gone();
        aq.id(R.id.progress).visible();

        // At this point service.id is the application's driver id from onCreate.
        String url = "https://taxi.welnedor.org/api/v4/driver/" + service.id;
        ApiCallbackV4 jsonCB = new ApiCallbackV4(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());

                aq.id(R.id.progress_comment).gone();
            }

            @Override
            public void onSuccess(String url, JSONObject jsonItem, AjaxStatus status) {
                // The response can arrive after the fragment has been detached; returning early
                // avoids working with a missing activity.
                if (getActivity() == null) {
                    return;
                }
                aq.id(R.id.progress_comment).gone();

                // Stores the record before initService, which builds the new Service from this
                // field.
                DriverProfileFragment.this.jsonItem = jsonItem;
                initService();
                aq.id(R.id.holder_service).visible();
            }

            @Override
            public void onPostLoading() {
                super.onPostLoading();
                // onPostLoading runs after the request finishes, so the main spinner is hidden on
                // both success and error.
                aq.id(R.id.progress).gone();
            }
        };

        aq.ajax(url, JSONObject.class, jsonCB);
    }




    public String getAvatarUrl() {
        // For these accounts, a stored photo wins. Otherwise the URL is built from the id with its
        // first three characters dropped. Other accounts use service.photo, which may be null.
        return service.isFacebookAccount() ? (service.photo != null ? service.photo : "https://graph.facebook.com/" + service.id.substring(3) + "/picture?type=large") : service.photo;
    }


    public void updateFavCount() {
        aq.id(R.id.fav_count).text(Integer.toString(service.favCount));
    }

    protected String getNote() {
        // A null intro or one made only of whitespace is replaced by a fixed placeholder text.
        return (service.intro == null || service.intro.trim().length() == 0) ? "沒有說明" : service.intro;
    }

    private void getCommentList() {
        // MessageFormat inserts service.id as the {0} argument.
        String urlComment = MessageFormat.format("https://taxi.welnedor.org/api/v4/driver/{0}/comment", service.id);
        ArrayApiCallbackV4 jsonArrayCB = new ArrayApiCallbackV4(getActivity()) {
            @Override
            public void onHttpError(AjaxStatus status) {
                Log.d(TAG, "Status: " + status.getCode() + ", " + status.getMessage() + ", " + status.getError());

                aq.id(R.id.progress_comment).gone();
            }

            @Override
            public void onSuccess(String url, JSONArray jsonArray, AjaxStatus status) {
                if (getActivity() == null) {
                    return;
                }
                aq.id(R.id.progress_comment).gone();

                try {
                    JSONObject jsonObject = null;

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    LinearLayout commentLayout = (LinearLayout) aq.id(R.id.comment_layout).getView();
                    // Each comment object is inflated as its own comment_reply row and appended to
                    // comment_layout in the order the response gives.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        // The row is inflated without a parent, so it takes its layout parameters
                        // from addView on commentLayout.
                        View view = inflater.inflate(R.layout.comment_reply, null);
                        AQuery p = new AQuery(view);

                        JSONObject userObj = jsonObject.optJSONObject("user");
                        p.id(R.id.name).text(userObj.optString("name"));
                        // The time field is read as epoch milliseconds; if it is missing, optLong
                        // gives 0 and the date shown is the epoch.
                        p.id(R.id.date).text(df.format(new Date(jsonObject.optLong("time"))));
                        // A null comment leaves the row's comment view with its layout text rather
                        // than showing the word null.
                        if (!jsonObject.isNull("comment")) {
                            p.id(R.id.comment).text(jsonObject.optString("comment"));
                        }
                        // optInt yields 0 for a missing rank, which shows as an empty rating bar.
                        p.id(R.id.rating).getRatingBar().setRating(jsonObject.optInt("rank"));
                        // The reply block appears only when reply_time is present and not null;
                        // its date is shown in parentheses.
                        if (jsonObject.isNull("reply_time")) {
                            p.id(R.id.reply_layout).gone();
                        } else {
                            p.id(R.id.reply_layout).visible();
                            p.id(R.id.reply_date).text("(" + df.format(new Date(jsonObject.optLong("reply_time"))) + ")");
                            p.id(R.id.reply_comment).text(jsonObject.optString("reply_comment"));
                        }


                        commentLayout.addView(view);
                    }

                    // Fewer than 8 rows means there are no further comments to page to. For
                    // example, 5 rows hide the more button, while 8 rows keep it.
                    if (jsonArray.length() < 8) {
                        aq.id(R.id.comment_more).gone();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        aq.ajax(urlComment, JSONArray.class, jsonArrayCB);
    }

    public void showMoreComment() {
        Log.d(TAG, "comment");

        DriverActivity c = (DriverActivity) getActivity();
        // Hands the driver id to the activity, which opens the full comment list.
        c.startDriverCommentListFragment(service.id);
    }

    public void showPhoneValidationDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_review_unique_title)
                .setMessage(R.string.dialog_review_unique_message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity c = (MainActivity) getActivity();
                                // Opens phone verification for this id with the argument 1; the
                                // cast requires the host to be MainActivity.
                                c.startVerifyPhone(service.id, 1);
                            }
                        }).show();
    }

    private void setImageLayout() {
        int photoCount = albumArray.length();

        // An empty album hides the holder and leaves all six slots untouched.
        if (photoCount > 0) {
            aq.id(R.id.albumHolder).visible();
        } else {
            aq.id(R.id.albumHolder).gone();
            return;
        }

        // Matches the six img_title_ views that setUI wires to the photo listener.
        int photoButtonCount = 6;

        for (int i = 0; i < photoButtonCount; i++) {
            Log.d(TAG, "tag " + aq.tag(String.valueOf(i)).getTag());

            // With 4 photos, slots 0 to 3 load entries 0 to 3 and slots 4 and 5 are hidden. Photos
            // past the sixth are not shown here.
            if (i < photoCount) {
                // The two boolean arguments tell AQuery not to use its memory cache and to use its
                // file cache.
                aq.id(getResourcesId("img_title_" + i)).image(albumArray.optString(i), false, true);
            } else {
                aq.id(getResourcesId("img_title_" + i)).gone();
            }
        }
    }

    private void setHeaderView() {
        // The header image appears only when the hero flag is set and the album has at least one
        // photo; it shows photo 0. The back and share icons switch to white versions to sit over
        // it.
        if (service.vipHeroImage && service.album != null && service.album.length() > 0) {
            aq.id(R.id.img_header)
                    .image(service.album.optString(0))
                    .clicked(this, "openHeaderAlbum");

            aq.id(R.id.img_shadow).visible();

            aq.id(R.id.img_fullscreen).visible()
                    .clicked(this, "openHeaderAlbum");

            aq.id(R.id.btn_back).image(R.drawable.actionbar_icon_back_white);
            aq.id(R.id.btn_share).image(R.drawable.actionbar_icon_share_white);
        } else {
            aq.id(R.id.img_header).gone();
            aq.id(R.id.img_shadow).gone();
            aq.id(R.id.img_fullscreen).gone();
        }


        // padding

        int paddingDp = (service.vipHeroImage && service.album != null && service.album.length() > 0) ? 90 : 30;

        // The dp value is converted to pixels and truncated. For example, 90 dp at density 2.0
        // gives 180 px, and 30 dp at density 1.5 gives 45 px. The larger padding makes room for
        // the header image.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int paddingPixel = (int) (paddingDp * density);
        aq.id(R.id.layout_avatar_holder).getView().setPadding(0, paddingPixel, 0, 0);


        // Shows the favourite comment only when the flag is set and the object is present. It
        // fills a separate rating, comment and info view from the rank, comment, user and time
        // fields.
        if (service.vipFavoriteComment && service.favCommentObj != null) {
            aq.id(R.id.layout_favorite_comment).visible();

            aq.id(R.id.rating).getRatingBar().setRating(service.favCommentObj.optInt("rank"));

            StringBuilder s = new StringBuilder();
            s.append("“" + service.favCommentObj.optString("comment") + "”");
            aq.id(R.id.comment).text(s.toString());

            StringBuilder s1 = new StringBuilder();
            s1.append(service.favCommentObj.optString("user") + " " + TimeDateFormat.getCommentDate(service.favCommentObj.optLong("time")));
            aq.id(R.id.comment_info).text(s1.toString());
        } else {
            aq.id(R.id.layout_favorite_comment).gone();
        }

        aq.id(R.id.text_pay).gone();

        aq.id(R.id.holder_action).gone();

        // Any positive donation sum shows the VIP badge.
        if (service.donateSum > 0) {
            aq.id(R.id.img_vip).visible();
        } else {
            aq.id(R.id.img_vip).gone();
        }
    }

    public void openHeaderAlbum() {
        // Opens the fullscreen viewer on the first album photo, which is the one the header shows.
        getActivity().startActivity(new Intent(getActivity(), FullscreenPhotoActivity.class)
                .putExtra("map", albumArray.toString())
                .putExtra("position", 0)
        );
    }

    private int getResourcesId(String idName) {
        // getIdentifier returns 0 when no id has this name.
        int id = getResources().getIdentifier(idName, "id", getActivity().getPackageName());
        Log.d(TAG, "getResourcesId " + id);
        if (id == 0) return 0;
        return id;
    }

    public void back() {
        Log.d(TAG, "back");
        // Pops this fragment off the activity's back stack to go back one screen.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    public void share() {
        Log.d(TAG, "share");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String shareString = "https://findtaxi.io/a/" + service.uniqueId;

        // Drivers get a link under one path and every other account under another; both end with
        // uniqueId.
        shareString = service.isDriver() ? "https://findtaxi.io/d/" + service.uniqueId : shareString;
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.service_share)));
    }

    private int getHeaderbg() {
        // Picks the profile background by account type: one drawable for drivers, another for
        // agencies.
        return service.isDriver() ? R.drawable.bg_profile : R.drawable.bg_agency_profile;
    }

    public void showRatingInfoDialog() {
        // Shows information only; the OK button does nothing but close the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_review_unique_title)
                .setMessage(R.string.dialog_review_unique_message)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
    }

    public void openAvatar() {
        Log.d(TAG, "openAvatar");

        // Wraps the single avatar URL in a one-element array so the fullscreen viewer can take the
        // same input it takes for album photos.
        JSONArray jsonArray = new JSONArray()
                .put(avatar);

        getActivity().startActivity(new Intent(getActivity(), FullscreenPhotoActivity.class)
                .putExtra("map", jsonArray.toString())
                .putExtra("position", 0)
        );
    }

    public void scrollToComment() {
        ScrollView scrollView = (ScrollView) aq.id(R.id.scrollView).getView();
        // Scrolls so the top of the comment list, measured within the ScrollView's content, sits
        // at the top of the view.
        scrollView.smoothScrollTo(0, aq.id(R.id.comment_layout).getView().getTop());
    }

}
