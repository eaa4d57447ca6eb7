/*
 * Turns system-bar and display-cutout insets into padding or height on one view. Each helper
 * ignores a null view, installs an inset listener through ViewCompat, and then calls
 * requestApplyInsets so the listener runs even if insets were dispatched earlier. Padding is
 * recomputed from values read at install time, so repeated dispatches never accumulate. The
 * edge-aware helpers also rerun on layout changes through a shared runnable.
 */
package org.welnedor.android.taxi.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Utility helpers for applying edge-to-edge window insets to views.
 *
 * <p>View padding values are captured when listeners are installed because
 * {@code OnApplyWindowInsetsListener} instances are registered per view and do not stack.</p>
 */
public final class EdgeToEdgeUtil {
    private EdgeToEdgeUtil() {
    }

    /**
     * Applies all system-bar insets to the view's existing padding.
     */
    public static void applySystemBarInsets(@Nullable final View view) {
        if (view == null) {
            return;
        }

        final int startPadding = view.getPaddingLeft();
        final int topPadding = view.getPaddingTop();
        final int endPadding = view.getPaddingRight();
        final int bottomPadding = view.getPaddingBottom();

        // With a base top padding of 8 and a 24 px status bar, the top padding is 32 on every
        // dispatch, never 56.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            final Insets bars = barsOf(windowInsets);
            v.setPadding(
                    startPadding + bars.left,
                    topPadding + bars.top,
                    endPadding + bars.right,
                    bottomPadding + bars.bottom);
            // Consuming the insets means child views receive none from this dispatch.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Sets the view height to the current top system-bar inset.
     */
    public static void applyTopInsetAsHeight(@Nullable final View view) {
        if (view == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            final int topInset = barsOf(windowInsets).top;
            final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // An unchanged height is skipped so each dispatch does not request a new layout. A
            // view without layout params is left alone.
            if (layoutParams != null && layoutParams.height != topInset) {
                layoutParams.height = topInset;
                v.setLayoutParams(layoutParams);
            }
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Adds the top inset only when the view is at the screen's top edge.
     */
    public static void applyTopInsetPadding(@Nullable final View view) {
        // This call also passes horizontal=true, so side insets are added whenever the view
        // touches a side edge.
        applyEdgeAwareInsets(view, true, false, true);
    }

    /**
     * Adds the bottom inset only when the view is at the screen's bottom edge.
     */
    public static void applyBottomInsetPadding(@Nullable final View view) {
        applyEdgeAwareInsets(view, false, true, true);
    }

    /**
     * Adds the larger of the bottom system-bar inset and the keyboard inset to the view.
     */
    public static void applyBottomInsetWithImePadding(@Nullable final View view) {
        if (view == null) {
            return;
        }

        final int originalBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            final int systemBottom = barsOf(windowInsets).bottom;
            final int imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // The maximum is used, not the sum. With a 48 px navigation bar and a 300 px keyboard,
            // the extra bottom padding is 300. With the keyboard hidden the IME inset is 0, so it
            // falls back to 48.
            final int bottomPadding = originalBottom + Math.max(systemBottom, imeBottom);
            if (v.getPaddingBottom() != bottomPadding) {
                // Left, top and right padding are read from the view at this moment, so padding
                // that other code set on those sides is kept.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding);
                v.post(v::requestLayout);
            }
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Adds horizontal insets only when the view touches the relevant screen edge.
     */
    public static void applyHorizontalInsetPadding(@Nullable final View view) {
        applyEdgeAwareInsets(view, false, false, true);
    }

    private static void applyEdgeAwareInsets(
            @Nullable final View view, final boolean top, final boolean bottom, final boolean horizontal) {
        if (view == null) {
            return;
        }

        final int originalStart = view.getPaddingLeft();
        final int originalTop = view.getPaddingTop();
        final int originalEnd = view.getPaddingRight();
        final int originalBottom = view.getPaddingBottom();
        // A one-element array lets the inset listener hand its latest insets to the runnable,
        // because a lambda can only capture effectively final locals.
        final Insets[] barsHolder = new Insets[1];
        final Runnable refreshPadding = () -> {
            final Insets bars = barsHolder[0];
            if (bars == null || view.getWidth() == 0 || view.getHeight() == 0) {
                return;
            }

            final View root = view.getRootView();
            final int[] location = new int[2];
            view.getLocationInWindow(location);
            // Edges are judged by the view's position in the window against the root view's size.
            // A view at y=0 that is as tall as the root counts as touching both top and bottom.
            final boolean atStart = location[0] <= 0;
            final boolean atTop = location[1] <= 0;
            final boolean atEnd = location[0] + view.getWidth() >= root.getWidth();
            final boolean atBottom = location[1] + view.getHeight() >= root.getHeight();

            final int paddingStart = originalStart + (horizontal && atStart ? bars.left : 0);
            final int paddingTop = originalTop + (top && atTop ? bars.top : 0);
            final int paddingEnd = originalEnd + (horizontal && atEnd ? bars.right : 0);
            final int paddingBottom = originalBottom + (bottom && atBottom ? bars.bottom : 0);
            // Padding is set only when a value differs. This ends the cycle of setPadding, layout,
            // and this runnable running again.
            if (paddingStart != view.getPaddingLeft()
                    || paddingTop != view.getPaddingTop()
                    || paddingEnd != view.getPaddingRight()
                    || paddingBottom != view.getPaddingBottom()) {
                view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
                view.post(view::requestLayout);
            }
        };

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            barsHolder[0] = barsOf(windowInsets);
            refreshPadding.run();
            return windowInsets;
        });
        // The check reruns after every layout, because moving or resizing the view can change
        // which edges it touches without a new inset dispatch.
        view.addOnLayoutChangeListener((v, left, previousTop, right, bottomBound, oldLeft, oldTop, oldRight, oldBottom) -> refreshPadding.run());
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Combining both types gives, on each side, the larger of the system-bar and cutout insets, so
     * a cutout deeper than the status bar is still cleared.
     */
    private static Insets barsOf(final WindowInsetsCompat windowInsets) {
        return windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
    }
}
