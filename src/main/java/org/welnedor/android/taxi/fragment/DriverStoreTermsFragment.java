/*
 * Shows the store terms with the action bar on. A text link opens the FAQ page in an outside
 * viewer, and the OK button moves on, through the host activity, to the store agreement screen.
 * The only state it keeps is the AQuery bound to its view.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.DriverBaseActivity;
import org.welnedor.android.taxi.R;

public class DriverStoreTermsFragment extends BaseFragment {
    public static final String TAG = DriverStoreTermsFragment.class.getSimpleName();

    /**
     * Sent unchanged as the data of an ACTION_VIEW intent, including its fragment anchor.
     */
    private static final String FAQ_URL = "https://support.example/faq/#5a9f6c07759a26db61fe4402";

    private AQuery aq;

    public static DriverStoreTermsFragment newInstance() {
        return new DriverStoreTermsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "@onCreate");
        setShowActionBar(true);
        setTitle(R.string.driver_store_terms_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_driver_store_terms, container, false);
        aq = new AQuery(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // clicked works on any view, so a plain text view acts as the FAQ link here.
        aq.id(R.id.text_more).clicked(this, "openFaq");
        aq.id(R.id.btn_ok).clicked(this, "next");
    }

    public void openFaq() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL)));
    }

    /**
     * Requires the host to be a DriverBaseActivity; requireActivity throws IllegalStateException
     * when detached instead of returning null.
     */
    public void next() {
        Log.d(TAG, "next");
        ((DriverBaseActivity) requireActivity()).startDriverStoreAgreementFragment();
    }

}
