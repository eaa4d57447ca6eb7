/*
 * Final screen of the AOTP flow: a single confirm button ends the hosting activity with RESULT_OK,
 * so the screen that started that activity for a result sees success.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;

public class AOTPSuccessFragment extends BaseFragment {
    public final static String TAG = AOTPSuccessFragment.class.getSimpleName();

    private AQuery aq;

    /**
     * No arguments are needed, but an empty bundle is still attached.
     */
    public static AOTPSuccessFragment newInstance() {
        AOTPSuccessFragment fragment = new AOTPSuccessFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowActionBar(true);
        setTitle(R.string.aotp_title);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aotp_success_fragment, container, false);
        aq = new AQuery(view);

        // The button is made visible and wired by AQuery to the public confirm method by its name.
        aq.id(R.id.btn_confirm).visible().clicked(this, "confirm");

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    public void confirm() {
        // The result is set before finish so that it is delivered with the closing activity.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

}
