package org.welnedor.android.taxi.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects edits that would take the number outside min..max. The bounds may be given in either
 * order.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // the current text with the new input in place of the replaced range
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            // e.g. with 1..100, "10" plus "5" typed at the end parses as 105 and is rejected.
            // Non-numeric text is rejected as well.
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        // Returning "" discards the edit; the null returned above keeps it.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
