/*
 * Shows the driver's single favorite comment and lets the driver pick a new one or remove it. The
 * comment arrives as a JSON string argument and is kept in item; setFavCommentUI redraws from item
 * on every resume, switching between the comment card and an empty state. Choosing opens a list
 * fragment whose onChoose callback replaces item, and the new value is drawn when this fragment
 * resumes after the back stack pops. Removal sends a DELETE request and, on success, swaps item
 * for an empty object so the empty state appears.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.TimeDateFormat;
import org.welnedor.util.ApiCallbackV4;

public class DriverFavCommentFragment extends BaseFragment implements DriverChooseCommentListFragment.ChooseFavCommentCallback {
    private static final String TAG = DriverFavCommentFragment.class.getSimpleName();
    private TaxiApp mTaxiApp;
    private AQuery aq;
    /**
     * Current favorite: null if the argument failed to parse, and an object with no keys after a
     * removal. setFavCommentUI treats both as no favorite.
     */
    JSONObject item;

    /**
     * The object is stored as a string because a Bundle cannot hold a JSONObject; onCreate parses
     * it back.
     */
    public static DriverFavCommentFragment newInstance(JSONObject jsonObject) {
        DriverFavCommentFragment f = new DriverFavCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", jsonObject.toString());
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On a parse error item stays null, which later renders the empty state.
            item = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setTitle(R.string.fav_comment_title);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName("/DriverFavCommentFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fav_comment, container, false);
        aq = new AQuery(v);
        // AQuery finds these handlers by name through reflection, so
        // startDriverChooseCommentListFragment and openMenu must stay public and keep these names.
        aq.id(R.id.btn_setting).clicked(this, "startDriverChooseCommentListFragment");
        aq.id(R.id.btn_modify).clicked(this, "openMenu");

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void openMenu(){

        final String[] mArray = getResources().getStringArray(R.array.fav_comment_menu);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mArray);
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row is identified by comparing its text with the resource
                        // strings, so the menu array must contain those exact strings; any other
                        // entry does nothing.
                        String s = mArray[which];
                        if(s.equals(getString(R.string.fav_comment_choose))) {
                            startDriverChooseCommentListFragment();
                        } else if(s.equals( getString(R.string.fav_comment_remove) )) {
                            showRemoveConfirmDialog();
                        }
                    }
                })
                .show();
    }

    private void showRemoveConfirmDialog() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.fav_comment_remove_confirm_msg).setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delFavComment();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //no need to implement
                    }
                }).create().show();
    }


    private void setFavCommentUI(){
        // A comment exists only when item is non-null and has at least one key. Missing fields
        // then fall back to an empty string or 0, so a comment without a time is formatted from 0.
        if(item != null && item.length()>0){
            aq.id(R.id.btn_setting).gone();
            aq.id(R.id.btn_modify).visible();
            aq.id(R.id.text_empty).gone();
            aq.id(R.id.layout_favorite_comment).visible();
            // Wraps the text in curly quotes, so Nice ride becomes “Nice ride”.
            aq.id(R.id.comment).text("“"+ item.optString("comment")+"”");
            String info = item.optString("user") + " "
                    +  TimeDateFormat.getCommentDate(item.optLong("time"));
            aq.id(R.id.comment_info).text(info);
            aq.id(R.id.rating).getRatingBar().setRating((float)item.optDouble("rank"));
        }else{
            aq.id(R.id.layout_favorite_comment).gone();
            aq.id(R.id.text_empty).visible();
            aq.id(R.id.btn_setting).visible();
            aq.id(R.id.btn_modify).gone();
        }
    }

    public void startDriverChooseCommentListFragment() {
        DriverChooseCommentListFragment f = DriverChooseCommentListFragment.newInstance();
        // The target fragment is how the list fragment reaches this one to deliver onChoose.
        f.setTargetFragment(this, 0);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, f, "choose_fav_comment");
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets the switch go through even after state was saved, at the
        // cost that it may be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void delFavComment() {
        showTransmittingDialog();
        // The path carries the driver id and the id of the comment held in item.
        String url = API.format("https://api.service.example/api/v4/driver/{0}/comment/{1}/favorite", mTaxiApp.getDriverId(), item.optString("id"));
        aq
                .ajax(url, HttpUtil.toParams(new JSONObject()), JSONObject.class,
                        new ApiCallbackV4(getActivity()) {
                            @Override
                            public void onSuccess(String url, JSONObject json,
                                                  AjaxStatus status) {
                                try {
                                    Log.d(TAG, json.toString(2));
                                    // An empty object rather than null keeps item usable while
                                    // still reading as no favorite.
                                    item = new JSONObject();
                                    setFavCommentUI();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onPostLoading() {
                                super.onPostLoading();
                                // Closes the progress dialog opened at the start of delFavComment
                                // once loading ends.
                                dismissTransmittingDialog();
                            }
                        }.method(AQuery.METHOD_DELETE));
    }

    @Override
    public void onChoose(JSONObject json) {
        // Only stores the choice; the view is redrawn by onResume when this fragment comes back
        // into view.
        item = json;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing here makes a choice made in the list fragment show up on return.
        setFavCommentUI();
    }

}
