// The host's part (Robolectric stands in for the device): starts the replacement server, launches the launcher
// activity ChooseRole with TaxiApp as its Application, prints the screen it shows and saves a screenshot.
package org.welnedor.stub.host;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.welnedor.android.taxi.ChooseRole;
import org.welnedor.stub.server.BackendServer;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Granted up front here; on a device the user grants these at run time, so the app's
        // permission prompts never show.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = Robolectric.buildActivity(ChooseRole.class).setup().get();
        // Drains the main looper for about a second (50 × 20 ms); a device's looper keeps running,
        // but work posted later never runs before the screenshot.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/start-screen.png");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof EditText) System.out.println(indent + "[edit " + id + "] " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        else if (view instanceof Button) System.out.println(indent + "[button " + id + "] " + ((Button) view).getText());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(indent + ((TextView) view).getText());
        else if (view instanceof ImageView && view.isClickable()) System.out.println(indent + "[image button " + id + "]");
        else if (view.isClickable() && !(view instanceof ViewGroup)) System.out.println(indent + "[" + id + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            String next = view.isClickable() ? indent + "  [" + id + "] " : indent;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), next.length() > 40 ? indent : next);
        }
    }
}
