// Stand-in for the support library's Fragment: multipicker 1.1.31's AudioPicker names it in a constructor; the app uses androidx.
package android.support.v4.app;

public class Fragment {
}
