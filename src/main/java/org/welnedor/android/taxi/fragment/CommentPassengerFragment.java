/*
 * Lets a driver rate a passenger from one to five whole stars, with optional text, and send it to
 * the server as a new comment or as an edit of an existing one. The factory methods put the task
 * id, the passenger JSON and, for edits, the existing comment into the fragment arguments.
 * onCreate parses them back, and onViewCreated fills in the name, stars and text. The submit
 * button runs chkCommentDialog, which checks the input and asks for confirmation, then calls
 * submit when no comment was passed in and editComment otherwise. After a new comment succeeds,
 * onFinishComment closes the screen and may bump a five-star counter kept in the "ratingPassenger"
 * preferences, which decides when a donation invitation appears.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverActivity;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.API;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class CommentPassengerFragment extends BaseFragment{
	protected static final String TAG = "CommentPassengerFragment";
	private SharedPreferences pref;
	/**
	 * Hosting activity as a DriverActivity; the donation dialog hands it the invitation type and
	 * asks it to open the donate menu.
	 */
	private DriverActivity activity;
	private AQuery aq;
	private RatingBar ratingBar;
	/**
	 * Task id, used to build both the create and the edit URL.
	 */
	private String task;
	private JSONObject user;
	/**
	 * Stays null unless the edit factory was used; null means chkCommentDialog calls submit,
	 * non-null means it calls editComment and onViewCreated pre-fills the form.
	 */
	private JSONObject comment;
	private TaxiApp mTaxiApp;
	/**
	 * Set by the switch in showInviteDonateDialog and read later, when the invitation's OK button
	 * is clicked.
	 */
	String invitationType;	
	
	/**
	 * Factory for a new comment; user must be non-null because its toString is stored.
	 */
	public static CommentPassengerFragment newInstance(String task,
			JSONObject user) {
		CommentPassengerFragment fragment = new CommentPassengerFragment();
		Bundle args = new Bundle();
		args.putString("task", task);
		args.putString("user", user.toString());
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Factory for editing; the comment JSON is stored as a string and re-parsed in onCreate.
	 */
	public static CommentPassengerFragment newInstance(String task, JSONObject comment,
			JSONObject user) {
		CommentPassengerFragment fragment = new CommentPassengerFragment();
		Bundle args = new Bundle();
		args.putString("task", task);
		args.putString("comment", comment.toString());
		args.putString("user", user.toString());
		fragment.setArguments(args);
		return fragment;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		task = getArguments().getString("task", null);
		if (getArguments().containsKey("comment")){
			try {
				// If parsing fails, comment stays null, and the fragment then behaves as if
				// creating a new comment.
				comment = new JSONObject(getArguments().getString("comment", null));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		if (getArguments().containsKey("user")){
			try {
				user = new JSONObject(getArguments().getString("user", null));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		// The application must be a TaxiApp and the activity a DriverActivity, or these casts
		// throw ClassCastException.
		mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());	
		// Mode 0 is MODE_PRIVATE; this file holds the five-star counter "rating_count".
		pref = getActivity().getSharedPreferences("ratingPassenger", 0);
		activity = (DriverActivity)getActivity();
		setTitle(R.string.service_review_passenger);
		mTaxiApp.trackScreenName("/CommentPassenger");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comment_passenger_fragment, container, false);
		aq = new AQuery(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		aq.id(R.id.name).text(getString(R.string.passenger_name, user.optString("name")));
		// AQuery binds the click by method name through reflection, so chkCommentDialog must stay
		// public and keep this exact name.
		aq.id(R.id.btn_submit).clicked(this, "chkCommentDialog");

		this.ratingBar = aq.id(R.id.ratingBar).getRatingBar();

		// Whole stars only, so the rating is always an integral value.
		ratingBar.setStepSize(1f);
		ratingBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Keeps the minimum at one star; a tap that would clear the bar to 0 is set back
				// to 1.
				if (rating <= 1)
					ratingBar.setRating(1);
			}
		});
		
		if (comment != null) {
			// A missing "rank" reads as 0, which the listener above raises to 1.
			ratingBar.setRating(comment.optInt("rank"));
			aq.id(R.id.editTextComment).text(comment.optString("comment"));
		}
	}
	
	public void chkCommentDialog() {
		// Ratings of three stars or fewer need some text; without it a hint is shown and nothing
		// is sent.
		if (ratingBar.getRating() <= 3
				&& aq.id(R.id.editTextComment).getText().length() == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.service_rating_user_low_hint),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// The rating is cast to int for the message, for example 4.0 shows as 4; any comment
			// text is added on its own line.
			String message = getActivity().getString(R.string.comment_check_info_rank, (int)ratingBar.getRating());

			if (aq.id(R.id.editTextComment).getText().length() > 0)
				message += "\n"
						+ aq.id(R.id.editTextComment).getText();

			// The confirmation appears only for a non-zero rating; OK sends the data, and Cancel
			// just closes the dialog.
			if (ratingBar.getRating() != 0f)
				new AlertDialog.Builder(getActivity())
						.setTitle(
								R.string.comment_check_title_user)
						.setMessage(
								message)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (comment == null) {
											submit();
										} else {
											editComment();
										}
									}
								})
						.setNegativeButton(
								android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
		}		
	}
	
	
	public void submit() {
		try {
			// rank is sent as a float such as 5.0, and the comment text is trimmed of surrounding
			// whitespace.
			JSONObject commentObj = new JSONObject()
			    .put("rank", ratingBar.getRating())
			    .put("comment", aq.id(R.id.editTextComment).getText().toString().trim());
			Log.d(TAG, "comment: " + commentObj.toString(2));
			
			String url = API.userComment(task);

			// The transmitting dialog opened here is closed in onPostLoading of the callback
			// below.
			showTransmittingDialog();

			// Sending params with AQuery's ajax makes this a POST of the fields produced by
			// HttpUtil.toParams.
			aq.ajax(url, HttpUtil.toParams(commentObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));

						Toast.makeText(getActivity(), R.string.submit_rating_success, Toast.LENGTH_SHORT).show();
						onFinishComment();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHttpError(AjaxStatus status) {
					// A 400 reply is expected to carry {"error":{"code":...}}; the same-user code
					// gets a translated message, any other code is shown raw, and other statuses
					// go to the base handler.
					if (status.getCode() == 400) {
						try {
							JSONObject json = new JSONObject(status.getError());
							// getJSONObject throws when there is no "error" object, so control
							// goes to the catch and no toast is shown.
							String code = json.getJSONObject("error").optString("code");

							boolean sameUser = "DRIVER_AND_USER_IS_THE_SAME".equals(code);

							if (sameUser) {
								Toast.makeText(getActivity(), getString(R.string.comment_error_user_driver_the_same), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), code, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						super.onHttpError(status);
					}
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					// Closes the transmitting dialog opened before the request.
					dismissTransmittingDialog();
				}
			});
		} catch (JSONException e1) {			
			e1.printStackTrace();	
		}
	}
	
	private void onFinishComment() {
		FragmentManager fm = requireActivity().getSupportFragmentManager();
		// Returns to the previous screen; the rating bar is still read afterwards to decide about
		// the donation invitation.
		fm.popBackStack();

		// every third five-star rating invites a donation while the donate sum is low
		if (ratingBar.getRating() == 5 && getDonateSum() < 300) {
			// The counter only grows for five-star ratings made while the donation sum is under
			// 300.
			countRatingTime();

			// Fires on counts 3, 6, 9 and so on; count/3 gives 1, 2, 3, then 4 again, which
			// getLevel turns back into 1.
			if (getRatingCount() % 3 == 0) {
				int level = getLevel(getRatingCount() / 3);
				showInviteDonateDialog(level);
			}
		}
	}

	/**
	 * Folds a cycle number into 1..3: 1→1, 2→2, 3→3, 4→1, and 0 also gives 3.
	 */
	private int getLevel(int level) {
		int donateLevel = level % 3;

		if (donateLevel == 0) {
			donateLevel = 3;
		}

		return donateLevel;
	}

	/**
	 * 需要邀請捐款叫趴
	 */
	private void showInviteDonateDialog(int level) {
		// Custom dialog whose width and height come from dimension resources.
		final Dialog dialog = new Dialog(getActivity(), R.style.TimeDialog);
		dialog.setContentView(R.layout.dialog_invite_donate);
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_sub_medium);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_width_sub_height);
		dialog.getWindow().setLayout(width, height);
		TextView donateText = (TextView) dialog.findViewById(R.id.text_donate);
		ImageView donateImage = (ImageView) dialog.findViewById(R.id.img_donate);
		// Each level picks its own text, image and invitationType; any other value leaves the
		// layout defaults and the previous invitationType.
		switch (level) {
			case 3:
				donateText.setText(R.string.dialog_invite_donate_msg_3);
				donateImage.setImageResource(R.drawable.ic_screen_calltopay_03);
				invitationType = "beggar";
				break;
			case 2:
				donateText.setText(R.string.dialog_invite_donate_msg_2);
				donateImage.setImageResource(R.drawable.ic_screen_calltopay_02);
				invitationType = "bow";
				break;
			case 1:
				donateText.setText(R.string.dialog_invite_donate_msg_1);
				donateImage.setImageResource(R.drawable.ic_screen_calltopay_01);
				invitationType = "rocket";
				break;
		}

		TextView yesButton = (TextView) dialog.findViewById(R.id.btn_ok);

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The type is passed before the donate menu is opened, so that screen can read it.
				activity.setInvitationType(invitationType);
				activity.startDonateMenuFragment();
			}
		});

		TextView noButton = (TextView) dialog.findViewById(R.id.btn_cancel);

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private int getRatingCount() {
		// Defaults to 0 until the first counted five-star rating.
		return pref.getInt("rating_count", 0);
	}

	private int getDonateSum() {
		return mTaxiApp.getDonateSum();
	}

	private void countRatingTime() {
		int count = pref.getInt("rating_count", 0) + 1;

		// apply updates the in-memory value at once and writes to disk in the background, so
		// getRatingCount right afterwards sees the new count.
		pref.edit()
		    .putInt("rating_count", count)
		    .apply();
	}


	/**
	 * Sends the changed rating and text to the existing comment's URL; on success it only closes
	 * the screen and never touches the donation counter.
	 */
	public void editComment() {
		try {
			JSONObject commentObj = new JSONObject()
			    .put("rank", ratingBar.getRating())
			    .put("comment", aq.id(R.id.editTextComment).getText());
			Log.d(TAG, "commentObj: " + commentObj.toString(2));

			// Fills the placeholders with the task id and the id of the comment being edited.
			String url = API.format("https://service.example/api/v4/task/{0}/user_comment/{1}", task, comment.optString("id"));

			showTransmittingDialog();

			aq.ajax(url, HttpUtil.toParams(commentObj), JSONObject.class, new ApiCallbackV4(getActivity()) {
				@Override
				public void onSuccess(String url, JSONObject json, AjaxStatus status) {
					try {
						Log.d(TAG, json.toString(2));

						Toast.makeText(getActivity(), R.string.submit_rating_success, Toast.LENGTH_SHORT).show();

						FragmentManager fm = requireActivity().getSupportFragmentManager();
						fm.popBackStack();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPostLoading() {
					super.onPostLoading();
					dismissTransmittingDialog();
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}
}
