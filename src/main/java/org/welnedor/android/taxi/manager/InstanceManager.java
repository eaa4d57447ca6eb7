package org.welnedor.android.taxi.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.androidquery.AQuery;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Instance;
import org.welnedor.android.taxi.util.HttpUtil;
import org.welnedor.util.ApiCallbackV4;

public class InstanceManager {
	private static final String TAG = InstanceManager.class.getSimpleName();
	
	Context ctx;
	TaxiApp app;
	
	Gson gson = new Gson();
	
	public InstanceManager(Context context){
		ctx=context;
		app = (TaxiApp) ctx.getApplicationContext();
	}

	public Instance getNewInstance() throws ExecutionException, InterruptedException {
		
		// FCMManager.getFCMToken blocks until the token arrives, so this must run off the main
		// thread.
		Instance instance = new Instance(
				app.getInstanceId(),
				2139,
				Build.VERSION.RELEASE,
				Build.MODEL,
				Locale.getDefault().toString(),
				FCMManager.getFCMToken());

		return instance;
	}

	
	//  =============== Save & Get Helper ==========================
	
	private SharedPreferences getPreferences() {
		return ctx.getSharedPreferences(InstanceManager.TAG, Context.MODE_PRIVATE);
	}
	
	public void saveInstance(Instance instance){
		SharedPreferences pre = getPreferences();
		SharedPreferences.Editor editor = pre.edit();
		// Stored as Gson JSON. Fields of Instance that are later renamed will not be filled when
		// older saved values are read back.
		editor.putString("pref_instance", gson.toJson(instance));
		editor.apply();
	}

	public Instance getSavedInstance() {
		SharedPreferences pref = getPreferences();
		String instanceJSON = pref.getString("pref_instance", null);
		// Null until saveInstance has been called at least once.
		if (instanceJSON == null) {
			return null;
		} else {
			return  gson.fromJson(instanceJSON, Instance.class);   
		}	
	}

	/**
	 * The request is asynchronous. The same callback is returned so the caller can wait on it or
	 * read its result.
	 */
	public ApiCallbackV4 updateInstance(Instance instance, ApiCallbackV4 callback) throws JSONException {
		AQuery query = new AQuery(ctx);
		// Gson JSON is turned into a JSONObject and then into request parameters.
		query.ajax("https://taxi-service.example/api/v4/instance",
				HttpUtil.toParams(new JSONObject(gson.toJson(instance))),					
				JSONObject.class, callback);
		return callback;
	}
}
