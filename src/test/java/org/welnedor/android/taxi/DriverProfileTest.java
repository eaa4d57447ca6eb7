/*
 * Checks a signed-in driver's settings screens: the verification overview with its phone and
 * licence entries, the profile edit and the read-only profile. Each test registers a new driver
 * through signInDriver with its own raw id, so its phone, plate and licence id differ from the
 * other tests'. Results are checked both on screen and in the Driver that TaxiApp holds, which
 * driver() reads again on each call, so a waitUntil condition sees a profile the app has replaced.
 */
package org.welnedor.android.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.welnedor.android.taxi.fragment.DriverProfileFragment;
import org.welnedor.android.taxi.fragment.DriverSettingFragment;
import org.welnedor.android.taxi.fragment.VerifyCheckFragment;
import org.welnedor.android.taxi.fragment.VerifyLicenseFragment;
import org.welnedor.android.taxi.model.Driver;

/** A signed-in driver's verification status, licence and phone, profile edit and profile view. */
public class DriverProfileTest extends AppTest {
    private Driver driver() { return ((TaxiApp) app).getDriver(); }

    /**
     * Opens the verification overview from the settings page, for a driver who has just been
     * registered.
     */
    private DriverActivity openVerifyCheck(String rawId, String name) {
        DriverActivity da = signInDriver(rawId, name);
        click(da, R.id.text_setting);
        click(da, R.id.validate);
        assertTrue(fragment(da) instanceof VerifyCheckFragment);
        return da;
    }

    /**
     * Gives the resource id the ImageView's drawable was created from, so a status icon can be
     * compared with an R.drawable constant.
     */
    private int icon(DriverActivity da, int id) {
        return shadowOf(((ImageView) da.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void verifiedDriverChangesThePhoneFromTheVerificationOverview() {
        DriverActivity da = openVerifyCheck("4101", "Tom Su");
        assertEquals(R.drawable.icon_check_box_outline, icon(da, R.id.phone_status));
        click(da, R.id.phone_holder);
        // 0955123456 drops its leading 0 for +886, so the app must now hold +886955123456.
        verifyDriverPhone(da, "0955123456");
        waitUntil("profile refreshed", () -> "+886955123456".equals(driver().getPhone()));
        assertTrue(driver().isValidationPhone());
        // The licence id set at registration ("L" + raw id) must survive the phone change.
        assertEquals("L4101", driver().getLicenseId());
        assertTrue(fragment(da) instanceof VerifyCheckFragment);
    }

    @Test
    public void driverUpdatesLicencePhotoAndPlateFromTheVerificationOverview() {
        DriverActivity da = openVerifyCheck("4201", "Lin Po");
        assertEquals(R.drawable.icon_check_box_outline, icon(da, R.id.license_status));
        // Kept so the check at 736 can show that a new licence picture replaced the old one.
        String oldLicence = driver().getLicense();
        click(da, R.id.license_holder);
        assertTrue(fragment(da) instanceof VerifyLicenseFragment);
        // When the licence page is opened from the overview, the menu is hidden and the ID card
        // number cannot be edited.
        assertFalse(da.findViewById(R.id.menu).isShown());
        assertFalse(da.findViewById(R.id.edit_id_card_no).isEnabled());
        assertEquals("TX-4201", ((EditText) da.findViewById(R.id.plate)).getText().toString());
        EditText month = da.findViewById(R.id.edit_license_exp_month);
        month.setText("1");
        // The first character is replaced, as when a month is picked and typed again; the field
        // must end up holding "9", not "19" or "91".
        month.getText().replace(0, 1, "9"); // the month selected and typed again
        assertEquals("9", month.getText().toString());
        pickPicture(da, R.id.img_license);
        type(da, R.id.plate, "new-42");
        click(da, R.id.btn_submit);
        waitUntil("saved", () -> app.getString(R.string.license_validate_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment(da) instanceof VerifyCheckFragment);
        // The plate typed as "new-42" is saved upper-cased.
        assertEquals("NEW-42", driver().getPlate());
        assertNotEquals(oldLicence, driver().getLicense());
    }

    @Test
    public void driverEditsNameAndAvatarThroughTheProfileScreens() {
        DriverActivity da = signInDriver("4301", "Sam Yeh");
        click(da, R.id.text_setting);
        click(da, R.id.edit_profile);
        type(da, R.id.name, "Samuel Yeh");
        pickPicture(da, R.id.avatar);
        click(da, R.id.btn_next);
        ListView services = da.findViewById(android.R.id.list);
        // The last row of the services list is the one that moves on, as in signInDriver.
        services.performItemClick(null, services.getCount() - 1, 0);
        idle(50);
        click(da, R.id.btn_next);
        // In the edit flow the submit button reads profile_edit_complete.
        assertEquals(app.getString(R.string.profile_edit_complete), ((TextView) da.findViewById(R.id.btn_submit)).getText().toString());
        click(da, R.id.btn_submit);
        waitUntil("saved", () -> fragment(da) instanceof DriverSettingFragment);
        assertEquals("Samuel Yeh", driver().getName());
        // The new avatar was uploaded, so the photo is now a URL on the file server.
        assertTrue(driver().getPhoto().startsWith("https://files.example/files/"));
    }

    @Test
    public void driverViewsOwnProfileAsTheServerHoldsIt() {
        DriverActivity da = signInDriver("4401", "Ivy Kao");
        click(da, R.id.text_setting);
        click(da, R.id.profile);
        assertTrue(fragment(da) instanceof DriverProfileFragment);
        // The service holder only shows once the profile has come from the server.
        waitUntil("profile", () -> da.findViewById(R.id.holder_service).isShown());
        assertEquals("Ivy Kao", ((TextView) da.findViewById(R.id.name)).getText().toString());
        assertEquals("TX-4401", ((TextView) da.findViewById(R.id.plate)).getText().toString());
        // The model is the spinner's entry 1 chosen in fillLicence; the seats are the "4" typed
        // there.
        assertEquals("Toyota Wish", ((TextView) da.findViewById(R.id.model)).getText().toString());
        assertEquals("4", ((TextView) da.findViewById(R.id.seats)).getText().toString());
    }
}
