/*
 * Shows a pending payment as three barcodes, with its amount and deadline. The factory stores the
 * payment JSON as a string argument, and onCreate parses it back into data. onCreateView then
 * fills in the amount and deadline text. onViewCreated draws each entry of data's "barcode" object
 * as an image and also shows it as text. createBarcodeImage renders each code as a bitmap one
 * pixel high, and that bitmap is what the layout's image views display.
 */
package org.welnedor.android.taxi.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.util.TimeDateFormat;

public class DonateBarcodeFragment extends BaseFragment {

    private final static String TAG = DonateBarcodeFragment.class.getSimpleName();
    /**
     * Payment JSON rebuilt from the "data" argument in onCreate. onCreateView and onViewCreated
     * both read it, so it must be parsed before either of them runs.
     */
    private JSONObject data;

    private AQuery aq;
    private TaxiApp mTaxiApp;

    public static DonateBarcodeFragment newInstance(JSONObject data) {

        DonateBarcodeFragment f = new DonateBarcodeFragment();

        Bundle bundle = new Bundle();
        // A Bundle cannot hold a JSONObject directly, so the object travels as its string form.
        // This keeps the payload in the arguments when the fragment is recreated.
        bundle.putString("data", data.toString());
        f.setArguments(bundle);

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.donate_barcode);

        try {
            // On a malformed argument the exception is only printed, and data stays unset.
            data = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        mTaxiApp.trackCommonScreenName(TAG);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.donate_barcode_fragment, container, false);
        aq = new AQuery(v);

        // The stored amount already includes a fixed fee of 20, which is shown separately: an
        // amount of 120 displays as "100+20" followed by the fee label.
        String amountStr = String.valueOf(data.optInt("amount") - 20);
        aq.id(R.id.text_amount).text(amountStr+"+20"+" (超商手續費)");
        // expire_at is read as a long, with 0 when it is missing, and TimeDateFormat formats it as
        // the deadline.
        aq.id(R.id.text_deadline).text(TimeDateFormat.getDonateExpireDate(data.optLong("expire_at")));


        return v;
    }

    /**
     * Encodes barcodeInfo as a CODE_39 bitmap 300dp wide and one pixel high. When the writer
     * throws, it returns null and the caller's setImageBitmap shows no image. Example: on a screen
     * with density 2.0 the width is 600 px.
     */
    private Bitmap createBarcodeImage(String barcodeInfo) {

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int px = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                300,
                getActivity().getResources().getDisplayMetrics()
        );
        Log.d(TAG, "barcodeWidth: "+px);

        int barcodeWidth  = px;
        // One row is enough because a one-dimensional barcode repeats the same pattern in every
        // row.
        int barcodeHeight = 1;

        Map<EncodeHintType, Object> tWriterHints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        tWriterHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            tWriterHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // The loop below reads only row 0 of the result, for the first barcodeWidth columns,
            // so each bitmap pixel maps to one matrix cell.
            BitMatrix result = writer.encode(
                    barcodeInfo,
                    BarcodeFormat.CODE_39,
                    barcodeWidth,
                    barcodeHeight,
                    tWriterHints);

            Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < barcodeWidth; i++) {
                // Paint columns of width 1
                bitmap.setPixel(i, 0, result.get(i, 0) ? Color.BLACK : Color.WHITE);

            }

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Barcode_1 to Barcode_3 come from the nested "barcode" object. Each value is used twice:
        // once to draw its image and once as its readable text.
        JSONObject b = data.optJSONObject("barcode");

        aq.id(R.id.img_barcode_1).getImageView().setImageBitmap(createBarcodeImage(b.optString("Barcode_1")));
        aq.id(R.id.img_barcode_2).getImageView().setImageBitmap(createBarcodeImage(b.optString("Barcode_2")));
        aq.id(R.id.img_barcode_3).getImageView().setImageBitmap(createBarcodeImage(b.optString("Barcode_3")));

        aq.id(R.id.text_barcode_1).text(b.optString("Barcode_1"));
        aq.id(R.id.text_barcode_2).text(b.optString("Barcode_2"));
        aq.id(R.id.text_barcode_3).text(b.optString("Barcode_3"));
    }

}
