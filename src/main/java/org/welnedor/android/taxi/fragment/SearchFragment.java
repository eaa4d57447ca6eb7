/*
 * Lets a passenger type a query, fetch matching drivers from the search API and list them, and
 * tapping a row opens that driver's page. submit reads the text box and passes only a non-empty
 * query on to getSearchData. getSearchData shows the network-error tip and the spinner before the
 * request, and only the success and API-error paths replace that tip. A successful reply is
 * reordered by TaxiUtil, filtered to driver entries, stored and handed to the adapter. The
 * fragment sets the host MainActivity's search-mode flag in onCreate and clears it in onDestroy.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseListFragment;
import org.welnedor.android.taxi.MainActivity;
import org.welnedor.android.taxi.PassengerActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.adapter.SearchAdapter;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.TaxiUtil;
import org.welnedor.util.ArrayApiCallbackV4;

public class SearchFragment extends BaseListFragment {
	protected static final String TAG = "SearchFragment";

	public static SearchFragment newInstance() {
		SearchFragment sd = new SearchFragment();
		Bundle args = new Bundle();
		sd.setArguments(args);
		return sd;
	}

	/**
	 * Holds the filtered array last stored by setServiceList, never the raw reply.
	 */
	private JSONArray driverList;
	private String serviceId;
	private AQuery aq;
	private SearchAdapter contentAdapter;
	private TaxiApp mTaxiApp;
	private InputMethodManager inputManager;

	@Override
	public void onCreate(final android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		aq = new AQuery(getActivity());
		contentAdapter = new SearchAdapter(getActivity());
		inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
		mTaxiApp.trackScreenName("/Search");
		setTitle(R.string.choose_role_search);
		// setSearchMode casts the host, so this fragment must be hosted by a MainActivity.
		setSearchMode(true);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.search_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(contentAdapter);
		
		// AQuery binds the button by method name, so submit must stay public, parameterless and
		// named exactly this; a rename breaks the button without a compile error.
		aq.id(R.id.submit).clicked(this, "submit");
		final EditText et = aq.id(R.id.edit_query).getEditText();
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action runs a search; returning false for other
				// actions leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submit();
					return true;
				}
				return false;
			}

		});
		// Focus comes first so the implicit show request has a focused editor to open the keyboard
		// for.
		et.requestFocus();
		InputMethodManager keyboard = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	public void submit() {
		Log.d(TAG, "submit");
		// The text is not trimmed, so a query of only spaces has length > 0 and is sent.
		String key = aq.id(R.id.edit_query).getText().toString();
		if (key.length() > 0) {
			getSearchData(key);
			closeKeyboard();
		} else {
			Toast.makeText(getActivity(), R.string.search_hint,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void getSearchData(String key) {
		// If the HTTP request fails, only setListShownNoAnimation runs, so this network-error tip
		// stays visible.
		setNetworkErrorView();
		aq.id(R.id.progressContainer).visible();
		getListView().setVisibility(View.INVISIBLE);
		// Clears the previous results so old drivers are not shown while the new search loads.
		setServiceList(null);
		String url = API.searchDriver(key);
		Log.d(TAG, "getApiUrl:" + url);
		aq.ajax(url, null, JSONArray.class, new ArrayApiCallbackV4(getActivity()) {

			@Override
			public void onSuccess(String url, JSONArray json, AjaxStatus status) {
				try {
					Log.d(TAG, json.toString(2));
					json = processData(json);
					setServiceList(json);
					// This checks the reordered reply before setServiceList filters it, so a reply
					// with only non-driver entries shows an empty list but no toast.
					if (json.length() == 0) {
						Toast.makeText(SearchFragment.this.getActivity(),
								R.string.search_result_empty,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setEmpyView();
				getListView().setVisibility(View.VISIBLE);
			}

			@Override
			public void onApiError(JSONArray json) {
				setEmpyView();
				setListShownNoAnimation(true);
			}

			@Override
			public void onHttpError(AjaxStatus status) {
				setListShownNoAnimation(true);
			}

			@Override
			public void onPostLoading() {
				aq.id(R.id.progressContainer).invisible();
			}
	    	
	    });
	}

	private void setNetworkErrorView() {
		aq.id(R.id.emptyTipImage).visible();
		aq.id(R.id.emptyTipText).text(R.string.nearby_network_error);
		aq.id(R.id.reloadButton).visible();
		aq.id(R.id.offlineButton).visible();
	}

	private void setEmpyView() {
		aq.id(R.id.emptyTipImage).gone();
		aq.id(R.id.emptyTipText).text(R.string.nearby_empty);
		aq.id(R.id.reloadButton).gone();
		aq.id(R.id.offlineButton).gone();
	}

	private JSONArray processData(JSONArray json) {
		json = TaxiUtil.moveOnlineDriversToTop(json);
		return json;
	}
	
	/**
	 * Null becomes an empty array, so passing null clears the list; both the stored field and the
	 * adapter get the filtered copy.
	 */
	void setServiceList(JSONArray json) {
		if (json == null)
			json = new JSONArray();
        json = filterDriver(json);
        driverList = json;
        updateDriverListView(json);
	}
		
	private void updateDriverListView(JSONArray json) {
		if (json == null)
    		json = new JSONArray();
    	contentAdapter.setData(json);
	}
	
	/**
	 * Builds a new array holding only the entries TaxiUtil.isDriver accepts, in their original
	 * order; a non-object element reaches isDriver as null through optJSONObject.
	 */
	public static JSONArray filterDriver(JSONArray json) {
		JSONArray driverList = new JSONArray();
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.optJSONObject(i);
			if (TaxiUtil.isDriver(obj)) {
				driverList.put(obj);
			}
		}
		Log.d(TAG, "res:" + driverList);
		return driverList;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		((PassengerActivity) getActivity()).startDriverFragment(
				contentAdapter.getItem(position), true, true);
	}
	
	private void closeKeyboard() {
		EditText et = aq.id(R.id.edit_query).getEditText();
		et.clearFocus();
		// The query box has just lost focus, so the window token comes from whichever view holds
		// focus now; if none does, the keyboard is left alone.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	private void setSearchMode(boolean b) {
		MainActivity activity = (MainActivity)getActivity();
		activity.setIsInSearchMode(b);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the flag set in onCreate, so the host leaves search mode once this fragment is
		// gone.
		setSearchMode(false);
	}
	
}
