// Stand-in for the support library's FragmentActivity: multipicker 1.1.31's PickerManager names it (the type of
// Fragment.getActivity()), so the JVM's verifier loads it when a picker is built; the app uses androidx.
package android.support.v4.app;

/**
 * No members of its own, unlike the support FragmentActivity, which adds fragment management.
 */
public class FragmentActivity extends android.app.Activity {
}
