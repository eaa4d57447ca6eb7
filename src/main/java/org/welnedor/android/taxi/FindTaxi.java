/*
 * Forwards whatever opened it to ChooseRole, copying every extra of the incoming intent, and
 * closes at once without showing anything itself.
 */
package org.welnedor.android.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The old name of the home screen, still the target of the SYSTEM_MESSAGE notification. It opens
 * ChooseRole with the same extras (ChooseRole shows the message in "data") and closes.
 */
public class FindTaxi extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CLEAR_TOP recreates a ChooseRole already in the task, since it reads its extras in onCreate.
        startActivity(new Intent(this, ChooseRole.class)
                .putExtras(getIntent())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Finishing right after the start keeps this screen off the back stack, so Back from
        // ChooseRole never lands here.
        finish();
    }
}
