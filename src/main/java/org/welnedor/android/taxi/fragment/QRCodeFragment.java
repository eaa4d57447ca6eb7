/*
 * Displays the current driver's share link as a QR code and lets the driver share that link as
 * text. onCreate builds the link from the driver's getUniquId(), and it must run before
 * onCreateView, which encodes the link with ZXing into a 250x250 bitmap. onActivityCreated enables
 * the options menu, and onPrepareOptionsMenu adds a share entry to it. Selecting that entry calls
 * share, which sends the driver's name, plate and the same link through a chooser.
 */
package org.welnedor.android.taxi.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.model.Driver;
import org.welnedor.android.taxi.util.MenuUtil;

public class QRCodeFragment extends BaseFragment {
    static final String TAG = "QRCodeFragment";
    public static QRCodeFragment newInstance() {
        QRCodeFragment fragment = new QRCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QRCodeFragment() {
    }

    private String link;
    private Driver mDriver;
    private TaxiApp mTaxiApp;
    private AQuery aq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        TaxiApp app = (TaxiApp) getActivity().getApplication();
        setTitle(R.string.qrcode_page_title);
        mTaxiApp = (TaxiApp) getActivity().getApplicationContext();
        // The driver returned by TaxiApp must be non-null here. Its unique id goes into the link,
        // and its id goes into the tracked screen name.
        mDriver = mTaxiApp.getDriver();
        link = "https://share.example/d/" + mDriver.getUniquId();
        Log.d(TAG, "link:" + link);
        mTaxiApp.trackDriverScreenName("/QRCode/" + mDriver.getId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment, so the share entry never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuUtil.addShare(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A match on R.id.share triggers sharing. Every item, shared or not, still passes through
        // to super, whose result is returned.
        if (item.getItemId() == R.id.share) {
            share();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qrcode_fragment, container, false);
        AQuery aq = this.aq = new AQuery(rootView);

        // link was built in onCreate, which always runs before this method.
        aq.id(R.id.img_qrcode).image(generatorCode(link));

        return rootView;
    }

    /**
     * Encodes the value as a 250 by 250 QR code, using a UTF-8 character set and a quiet zone of
     * one module, then turns the matrix into a bitmap. If ZXing throws WriterException, it logs
     * the error and returns null.
     */
    private Bitmap generatorCode(String value) {
        QRCodeWriter writer = new QRCodeWriter();
        try {

            //要转换的地址或字符串,可以是中文
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = writer.encode(value, BarcodeFormat.QR_CODE, 250, 250, hints);
            return toBitmap(bitMatrix);
        }
        catch (WriterException e) {
            Log.e(TAG, "generatorCode error");
        }
        return null;
    }

    /**
     * Copies the matrix pixel by pixel into an RGB_565 bitmap, which has no alpha channel: set
     * cells become black and clear cells white. A 250x250 matrix takes 62,500 setPixel calls.
     */
    public static Bitmap toBitmap(BitMatrix matrix) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void share() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String name = mDriver.getName();
        // Names longer than 10 characters are cut to their first 10; a 14-character name, for
        // example, keeps characters 0 to 9. Shorter names pass through unchanged. The message
        // string receives name, plate and link as format arguments, in that order.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_qrcode_msg, name.length() > 10 ? name.substring(0, 10) : name, mDriver.getPlate(), link));
        // The chooser, titled with the qrcode_share string, lets the user pick the app that
        // receives the text.
        startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.qrcode_share)));
    }
}
