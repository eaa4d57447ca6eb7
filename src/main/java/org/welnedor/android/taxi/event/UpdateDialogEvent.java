/*
 * Carries a dialog type string, an accept flag read through isAccept, and a request code. The
 * two-argument constructor sets the request code to 0, so callers that need to tell requests apart
 * must use the three-argument form.
 */
package org.welnedor.android.taxi.event;

public final class UpdateDialogEvent {
    private boolean mbol;
    private String mType;
    private int mRequestCode;

    public UpdateDialogEvent(String type, boolean bol, int requestCode) {
        this.mbol = bol;
        this.mType = type;
        this.mRequestCode = requestCode;
    }

    public UpdateDialogEvent(String type, boolean bol) {
        this.mbol = bol;
        this.mType = type;
        this.mRequestCode = 0;
    }

    public boolean isAccept() {
        return mbol;
    }

    public String getType() {
        return mType;
    }

    public int getRequestCode() { return mRequestCode; }

    @Override
    public String toString() {
        return "UpdateDialogEvent{" +
                "mbol=" + mbol +
                ", mType='" + mType + '\'' +
                ", mRequestCode=" + mRequestCode +
                '}';
    }
}
