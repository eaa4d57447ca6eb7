/*
 * Customises the Account Kit login screens by choosing which button type appears at each login
 * step, and can be parcelled by writing its three enum settings as names after the base class's
 * own data. The public constructor and the parcel constructor fill the same three final fields.
 * writeToParcel and the private constructor must handle them in the same order: confirm button,
 * entry button, then text position. Each header request gets a new blank fragment.
 */
package org.welnedor.android.taxi.util;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.ui.BaseUIManager;
import com.facebook.accountkit.ui.ButtonType;
import com.facebook.accountkit.ui.LoginFlowState;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.TextPosition;

public class AccountKitUIManager extends BaseUIManager {
    /**
     * Rebuilds instances from a parcel through the private constructor, so Android can restore
     * this manager from its parcelled form.
     */
    public static final Parcelable.Creator<AccountKitUIManager> CREATOR =
            new Parcelable.Creator<AccountKitUIManager>() {
                public AccountKitUIManager createFromParcel(final Parcel source) {
                    return new AccountKitUIManager(source);
                }

                public AccountKitUIManager[] newArray(final int size) {
                    return new AccountKitUIManager[size];
                }
            };

    private final ButtonType confirmButton;
    private final ButtonType entryButton;
    private final TextPosition textPosition;

    public AccountKitUIManager(final ButtonType confirmButton,
                               final ButtonType entryButton,
                               final LoginType loginType,
                               final TextPosition textPosition,
                               final int themeResourceId) {
        // The base is given -1 rather than themeResourceId. loginType and themeResourceId are not
        // stored, so neither is written to the parcel.
        super(-1);

        this.confirmButton = confirmButton;
        this.entryButton = entryButton;
        this.textPosition = textPosition;
    }

    private AccountKitUIManager(final Parcel source) {
        // The base class reads its own data first, matching writeToParcel, where super writes
        // before the three names.
        super(source);

        // A null string stands for an unset value. valueOf throws on any name that does not match
        // a constant of the enum.
        final String confirmButtonName = source.readString();
        final ButtonType confirmButton =
                (confirmButtonName == null ? null : ButtonType.valueOf(confirmButtonName));

        final String entryButtonName = source.readString();
        final ButtonType entryButton =
                (entryButtonName == null ? null : ButtonType.valueOf(entryButtonName));

        final String textPositionName = source.readString();
        final TextPosition textPosition =
                (textPositionName == null ? null : TextPosition.valueOf(textPositionName));

        this.confirmButton = confirmButton;
        this.entryButton = entryButton;
        this.textPosition = textPosition;
    }

    @Override
    @Nullable
    public Fragment getHeaderFragment(final LoginFlowState loginFlowState) {
        loginFlowState.ordinal();
        return new Fragment();
    }

    @Override
    @Nullable
    public ButtonType getButtonType(final LoginFlowState loginFlowState) {
        // Phone and email entry both show the entry button, code input shows the confirm button,
        // and every other step gets null.
        switch (loginFlowState) {
            case PHONE_NUMBER_INPUT:
                return entryButton;
            case EMAIL_INPUT:
                return entryButton;
            case CODE_INPUT:
                return confirmButton;
            default:
                return null;
        }
    }

    @Override
    public void onError(AccountKitError accountKitError) {

    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Each enum goes out as its name, with null written as null, in the order the parcel
        // constructor reads them back.
        dest.writeString(confirmButton != null ? confirmButton.name() : null);
        dest.writeString(entryButton != null ? entryButton.name() : null);
        dest.writeString(textPosition != null ? textPosition.name() : null);
    }
}
