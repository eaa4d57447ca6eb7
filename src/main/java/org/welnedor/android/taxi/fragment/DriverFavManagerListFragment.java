/*
 * Lists the users who marked the driver as a favorite and lets the driver allow or disallow each
 * one. getDriverCommentData fetches the array from the server into dataArray and hands it to the
 * adapter. A toggle in a row reports its position, and reject or approve calls the matching
 * endpoint, then flips driver_allow at that index and re-sets the adapter data. setListShown swaps
 * the list container and a progress container, guarded by mListShown. The empty view shows either
 * a network error with a reload button or blank text, and tapping a row opens that user's task
 * history.
 */
package org.welnedor.android.taxi.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.DriverFavByUserListAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.android.taxi.util.MenuUtil;
import org.welnedor.util.ApiCallbackV4;
import org.welnedor.util.ArrayApiCallbackV4;
import org.welnedor.util.FavCheckCallBack;

public class DriverFavManagerListFragment extends BaseListFragment {
	private static final String TAG = DriverFavManagerListFragment.class.getSimpleName();
	private TaxiApp mTaxiApp;
	private AQuery aq;
	private DriverFavByUserListAdapter mDriverFavByUserListAdapter;
	/**
	 * Tracks which of the two containers is visible so setListShown can skip repeat calls; it
	 * starts true, so the first load switches to progress.
	 */
	boolean mListShown = true;
	/**
	 * Last array fetched from the server; the toggle callback and both request handlers index into
	 * it by row position.
	 */
	private JSONArray dataArray;

	public static DriverFavManagerListFragment newInstance() {
		DriverFavManagerListFragment f = new DriverFavManagerListFragment();
		Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);

		setTitle(R.string.favorite_by_user_setting);

		mTaxiApp = (TaxiApp) getActivity().getApplication();
		// The adapter is created once here, so it outlives view recreation; onViewCreated attaches
		// it and onDestroyView detaches it.
		mDriverFavByUserListAdapter = new DriverFavByUserListAdapter(getActivity());
		mTaxiApp.trackDriverScreenName("/DriverCommentListFragment");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + savedInstanceState);
		View rootView = inflater.inflate(R.layout.driver_fav_list, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		aq = new AQuery(view);

		// When there are no rows, the list view shows the view with id empty in their place.
		aq
				.id(android.R.id.list)
				.getListView()
				.setEmptyView(
						aq
								.id(android.R.id.empty)
								.getView());

		setListAdapter(mDriverFavByUserListAdapter);

		getDriverCommentData();

		mDriverFavByUserListAdapter.setOnCheckedChange(new FavCheckCallBack() {

			@Override
			public void onFavCheckChange(int position) {
				Log.d(TAG, "onFavCheckChange position" + position);
				JSONObject object = dataArray.optJSONObject(position);
				// A missing driver_allow counts as allowed, so the first toggle on such a row
				// disallows the user.
				boolean driver_allow = object.optBoolean("driver_allow", true);
				if (driver_allow) {
					reject(position, object);
				} else {
					approve(position, object);
				}

			}
		});

	}

	/**
	 * Disallows one user: posts an empty parameter set to the disallow endpoint built from the
	 * driver id and the user's id, and on success shows a toast naming the user.
	 */
	private void reject(final int position, JSONObject object) {
		final String name = object
				.optJSONObject("user")
				.optString("name");

		String uid = object
				.optJSONObject("user")
				.optString("id");

		String did = mTaxiApp.getDriverId();

		String url = API.format("https://api.service.example/api/v4/driver/{0}/favorites/{1}/disallow", did, uid);

		JSONObject params = new JSONObject();
		aq
				.ajax(url, HttpUtil.toParams(params), JSONObject.class,
						new ApiCallbackV4(getActivity()) {

							@Override
							public void onSuccess(String url,
									JSONObject json, AjaxStatus status) {
								Toast.makeText(aq.getContext(), getActivity().getString(R.string.driver_reject_fav_success, name), Toast.LENGTH_SHORT).show();
								// The row is re-read from dataArray by the saved position. put on
								// a JSONObject returns the same object, so the flag is changed in
								// place and the array slot is set to that object again.
								JSONObject o = dataArray.optJSONObject(position);

								try {
									dataArray.put(position, o.put("driver_allow", false));
									// Passing the array again makes the adapter redraw with the
									// new flag.
									mDriverFavByUserListAdapter.setData(dataArray);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						});
	}

	/**
	 * Mirror of reject: calls the allow endpoint and sets driver_allow back to true on success.
	 */
	private void approve(final int position, JSONObject object) {
		final String name = object
				.optJSONObject("user")
				.optString("name");

		String uid = object
				.optJSONObject("user")
				.optString("id");

		String did = mTaxiApp.getDriverId();

		String url = API.format("https://api.service.example/api/v4/driver/{0}/favorites/{1}/allow", did, uid);

		JSONObject params = new JSONObject();
		aq
				.ajax(url, HttpUtil.toParams(params), JSONObject.class,
						new ApiCallbackV4(getActivity()) {

							@Override
							public void onSuccess(String url,
									JSONObject json, AjaxStatus status) {
								Toast.makeText(aq.getContext(), getActivity().getString(R.string.driver_allow_fav_success, name), Toast.LENGTH_SHORT).show();
								JSONObject o = dataArray.optJSONObject(position);
								try {
									dataArray.put(position, o.put("driver_allow", true));
									mDriverFavByUserListAdapter.setData(dataArray);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		// Enables the options menu so onPrepareOptionsMenu runs and MenuUtil can add its entry.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		MenuUtil.addMenuInfo(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_info) {
			showFavManagerInfoDialog();

		}
		// The info entry is handled above and then still passed to the superclass, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	private void showFavManagerInfoDialog(){
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.dialog_driver_fav_manager_info_message)
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume keeps the list matching the server when the driver comes back
		// to it.
		getDriverCommentData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter from the view being destroyed; the next view gets it again in
		// onViewCreated.
		setListAdapter(null);
	}

	public void getDriverCommentData() {
		Log.d(TAG, "getDriverCommentData");

		// The error content goes into the empty view before the request, so if the request fails
		// the driver sees the network error and the reload button; a success replaces it through
		// setEmptyView.
		setNetworkErrorView();

		// Shows progress while loading; both error callbacks switch back to the list without
		// animation.
		setListShown(false);

		String did = mTaxiApp.getDriverId();

		String url = API.format("https://api.service.example/api/v4/driver/{0}/favorites", did);
		aq
				.ajax(url, JSONArray.class,  new ArrayApiCallbackV4(getActivity()) {

					@Override
					public void onSuccess(String url, JSONArray json,
										  AjaxStatus status) {
						try {
							Log.d(TAG, json.toString(2));
							// Replaces the whole array, so later toggles index into the fresh
							// data.
							dataArray = json;
							mDriverFavByUserListAdapter.setData(dataArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						setEmptyView();
						setListShown(true);
					}

					@Override
					public void onApiError(JSONArray json) {
						setListShownNoAnimation(true);
					}

					@Override
					public void onHttpError(AjaxStatus status){
						setListShownNoAnimation(true);
					}
				});
	}

	protected void setEmptyView() {
		// After a successful load, an empty list shows no image, blank text and no reload button.
		aq.id(R.id.emptyTipImage).image(R.drawable.img_waiting).gone();
		aq.id(R.id.emptyTipTextTitle).text("");
		aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.BOLD);
		aq
				.id(R.id.emptyTipTextBody)
				.text("")
				.visible();
		aq.id(R.id.reloadButton).gone();
	}

	private void setNetworkErrorView() {
		aq.id(R.id.emptyTipImage).image(R.drawable.bg_img_no_wifi);
		aq.id(R.id.emptyTipTextTitle).text(R.string.task_list_network_error);
		aq.id(R.id.emptyTipTextTitle).getTextView().setTypeface(null, Typeface.NORMAL);
		aq.id(R.id.emptyTipTextBody).gone();
		aq.id(R.id.reloadButton).visible();
		// AQuery invokes getDriverCommentData by name through reflection, so it must stay public
		// under that name.
		aq.id(R.id.reloadButton).clicked(this, "getDriverCommentData");
	}

	/**
	 * Control whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminant progress indicator will be shown instead.
	 *
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator is shown.
	 * @param animate
	 *            If true, an animation will be used to transition to the new
	 *            state.
	 */
	public void setListShown(boolean shown, boolean animate) {
		Log.d(TAG, "setListShown:" + mListShown + ", req:" + shown);
		// Nothing happens when the requested state equals the current one, such as
		// setListShown(true) after a success has already shown the list.
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			if (!shown && animate) {
				aq.id(R.id.progressContainer).animate(android.R.anim.fade_out);
				aq.id(R.id.listContainer).animate(android.R.anim.fade_in);
			}
			aq.id(R.id.progressContainer).gone();
			aq.id(R.id.listContainer).visible();
		} else {
			aq.id(R.id.progressContainer).visible();
			// The list is made invisible rather than gone, so it keeps its place in the layout
			// while the progress container shows.
			aq.id(R.id.listContainer).invisible();
		}
	}

	/**
	 * Control whether the list is being displayed, without animation.
	 *
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator is shown.
	 */
	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Control whether the list is being displayed, with animation.
	 *
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator is shown.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Passes only the row's user object; the host must be a DriverActivity or the cast fails.
		JSONObject uid = mDriverFavByUserListAdapter.getItem(position).optJSONObject("user");
		((DriverActivity) getActivity()).startDriverFavTaskHistoryListFragment(uid);
	}

}
