/*
 * Lets the driver see, preview, choose and reset the alert sound. The choice is stored in the
 * "sound" shared preferences under the keys uri, name and chkTime. openRingtoneMenu shows a list
 * dialog that routes to a preview, the system ringtone picker, a document pick of any audio file,
 * or a reset. System picks return through onActivityResult and are saved as the picked URI.
 * Document picks are handed to the AudioPicker, whose callback copies the audio into app-internal
 * storage and saves the copy's file URI. Every save or reset ends in setRingtoneName, which
 * refreshes the label from the application's custom sound and the stored name.
 */
package org.welnedor.android.taxi.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.androidquery.AQuery;
import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenAudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.welnedor.android.taxi.BaseFragment;
import org.welnedor.android.taxi.R;
import org.welnedor.android.taxi.TaxiApp;
import org.welnedor.android.taxi.manager.MyRingtoneManager;
import org.welnedor.util.MediaUriHelper;

public class DriverSettingRingtoneFragment extends BaseFragment {
    private static final String TAG = DriverSettingRingtoneFragment.class.getSimpleName();

    /**
     * Request code for the system ringtone picker. It must differ from REQUEST_PICK_AUDIO_CODE
     * because onActivityResult chooses its branch by this value.
     */
    private static final int REQUEST_PICK_NOTIFICATION_CODE = 10078;

    // Request code of the audio pick that openRingtoneMenu starts; its result goes to the audio picker
    private static final int REQUEST_PICK_AUDIO_CODE = 9777;

    AudioPicker audioPicker;

    private TaxiApp mTaxiApp;
    private AQuery aq;
    private MyRingtoneManager myRingtoneManager;

    public static DriverSettingRingtoneFragment newInstance() {
        return new DriverSettingRingtoneFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_ringtone_title);
        mTaxiApp = ((TaxiApp) getActivity().getApplicationContext());
        mTaxiApp.trackCommonScreenName("/Driver/Setting/RingtoneSetting");

        myRingtoneManager = new MyRingtoneManager(getContext());

        // The picker only processes the result: the fragment starts the pick itself (see
        // openRingtoneMenu), so the result arrives in onActivityResult and reaches it via submit().
        audioPicker = new AudioPicker(getActivity());
        audioPicker.setAudioPickerCallback(new AudioPickerCallback() {
            @Override
            public void onAudiosChosen(List<ChosenAudio> list) {
                // Only the first chosen audio is used, so the callback expects a non-empty list.
                // Its query URI is then copied into internal storage.
                ChosenAudio audio = list.get(0);
                Log.d(TAG, "audioPicker:" + list.get(0).getOriginalPath()
                        + " uri:" + audio.getQueryUri()
                        + " name:" + audio.getDisplayName());
                saveRingtoneToInternalStorage(Uri.parse(audio.getQueryUri()), audio.getDisplayName());
            }

            @Override
            public void onError(String s) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ringtone_setting_fragment, container, false);
        aq = new AQuery(view);
        // Like every AQuery binding in these fragments, this one calls the method by name, so
        // openRingtoneMenu must stay public.
        aq.id(R.id.holder_ringtone).clicked(this, "openRingtoneMenu");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRingtoneName();
    }

    /**
     * A null name triggers restore, which clears the stored uri and name and then calls this
     * method again. The label is set only when getRingtoneName returns a non-null name.
     */
    private void setRingtoneName() {
        String ringtoneName = getRingtoneName();
        if (ringtoneName == null) {
            restore();
        } else {
            aq.id(R.id.text_ringtone).text(ringtoneName);
        }
    }

    public void openRingtoneMenu() {
        // Menu choices are matched by text against four string resources, not by position. The
        // array's order may change, but each item must equal one of those strings exactly, and an
        // item that matches none does nothing.
        final String[] mArray = getResources().getStringArray(R.array.ringtone_setting_item);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, mArray);
        new AlertDialog.Builder(getActivity()).setCancelable(true).setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mArray[which].equals(getString(R.string.ringtone_menu_play))) {
                            showPlayDialog();
                        } else if (mArray[which].equals(getString(R.string.ringtone_menu_pick_from_system))) {
                            pickFromSystemNotification();
                        } else if (mArray[which].equals(getString(R.string.ringtone_menu_setup))) {
                            // CATEGORY_OPENABLE limits the offer to content that can be opened as
                            // a stream, which saveRingtoneToInternalStorage later reads. The
                            // result returns to onActivityResult under REQUEST_PICK_AUDIO_CODE.
                            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK_AUDIO_CODE);
                        } else if (mArray[which].equals(getString(R.string.ringtone_menu_restore))) {
                            showRestoreConfirmDialog();
                        }
                    }
                }).show();
    }

    private void showPlayDialog() {
        // Playback starts before the dialog appears. Every way of closing the dialog, whether the
        // Stop button, back, or a touch outside since it is cancelable, reaches the dismiss
        // listener that stops playback. That is why Stop's own click handler can stay empty.
        myRingtoneManager.playReservation();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ringtone_menu_play)
                .setMessage(getRingtoneName())
                .setCancelable(true).setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                Log.d(TAG, "onDismiss ringtone");
                myRingtoneManager.stop();
            }
        }).create().show();
    }

    private void pickFromSystemNotification() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // TYPE_RINGTONE lists phone ringtones. Passing a null existing URI opens the picker with
        // no current sound marked.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.setting_ringtone_title));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        startActivityForResult(intent, REQUEST_PICK_NOTIFICATION_CODE);
    }

    private void showRestoreConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_default_ringtone_msg)
                .setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restore();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore.
            }
        }).create().show();
    }

    private void restore() {
        // Mode 0 is MODE_PRIVATE. Only uri and name are removed, and chkTime stays. apply updates
        // the in-memory preferences at once, so the setRingtoneName call that follows already
        // reads the removal.
        getActivity().getSharedPreferences("sound", 0).edit().remove("uri").remove("name").apply();
        setRingtoneName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed pick saves nothing. super still receives every result.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_NOTIFICATION_CODE) {
                // The picked URI can be null, and setRingtonePreference then stores nothing. Any
                // failure while looking up the name falls back to the custom_ringtone string.
                Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                setRingtonePreference(pickedUri, getRealNameFromURI(pickedUri));
            } else if (requestCode == REQUEST_PICK_AUDIO_CODE) {
                // The returned intent is passed to the picker, which resolves it and calls
                // onAudiosChosen.
                audioPicker.submit(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The audio is copied to one fixed file, FindTaxi/findtaxi_ringtone under the app's files
     * directory, so each new pick overwrites the last. The preference then stores that copy's file
     * URI and the picker's display name. An IOException is only logged and saves no preference.
     * Both streams are closed in finally, and errors while closing are ignored.
     */
    private void saveRingtoneToInternalStorage(Uri uri, String name) {
        Log.d(TAG, "saveRingtoneToExternalStorage path:" + uri + " name:" + name);
        InputStream input = null;
        OutputStream output = null;
        try {
            input = getActivity().getContentResolver().openInputStream(uri);
            File path = new File(getActivity().getFilesDir() + File.separator + "FindTaxi" + File.separator);
            // The result of mkdirs is not checked, because it is also false when the folder
            // already exists. If the folder truly cannot be made, FileOutputStream throws, and the
            // catch below handles it.
            path.mkdirs();
            File file = new File(path, "findtaxi_ringtone");
            Uri fileUri = Uri.fromFile(file);
            output = new FileOutputStream(file);
            copyFile(input, output);
            Log.d(TAG, "Uri:" + fileUri.toString());
            // This asks the media scanner to index the copied file.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            setRingtonePreference(Uri.fromFile(file), name);
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy file: " + uri, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // The copy runs in 1 KB chunks until read returns -1. A 2500-byte source, for example, is
        // written as 1024, 1024 and then 452 bytes. Closing the streams is left to the caller.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void setRingtonePreference(Uri uri, String name) {
        // A null URI is ignored, so the previous choice stays. Otherwise the URI string, the
        // current time as chkTime, and the name are saved together, and then the label is
        // refreshed.
        if (uri != null) {
            Log.d(TAG, "uri:" + uri.toString() + " " + uri.getEncodedPath() + " " + uri.getPath());
            getActivity()
                    .getSharedPreferences("sound", 0)
                    .edit()
                    .putString("uri", uri.toString())
                    .putLong("chkTime", System.currentTimeMillis())
                    .putString("name", name)
                    .apply();
            setRingtoneName();
        }
    }

    /**
     * If the application reports no custom sound, the default name is used. Otherwise the stored
     * name is used, falling back to the last segment of the custom sound URI. For example, a
     * stored copy with no saved name shows as "findtaxi_ringtone".
     */
    private String getRingtoneName() {
        String defaultName = getString(R.string.default_ringtone);
        String customSound = mTaxiApp.getCustomSound();
        if (customSound != null) {
            String name = getActivity().getSharedPreferences("sound", 0)
                    .getString("name", Uri.parse(customSound).getLastPathSegment());
            return name;
        } else {
            return defaultName;
        }
    }

    public String getRealPathFromUri(Uri contentUri) {
        String path = MediaUriHelper.getPath(getActivity(), contentUri);
        return path;
    }

    /**
     * The URI is resolved to a file path and its last segment is kept, so a path ending in
     * ringtones/Bell.ogg gives "Bell.ogg". Any exception, including one from an unresolvable URI,
     * returns the generic custom-ringtone string.
     */
    private String getRealNameFromURI(Uri contentUri) {
        try {
            String path = MediaUriHelper.getPath(getActivity(), contentUri);
            return Uri.parse(path).getLastPathSegment();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException:" + e.getMessage());
            return getString(R.string.custom_ringtone);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
            return getString(R.string.custom_ringtone);
        }
    }

    private void showUnsupportedAudioFormatDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_select_ringtone_error_msg)
                .setCancelable(true).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();

    }

}
