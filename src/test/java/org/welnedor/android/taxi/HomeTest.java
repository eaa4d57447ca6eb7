package org.welnedor.android.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welnedor.android.taxi.fragment.NearbyDriverMapFragment;

public class HomeTest extends AppTest {
    @Test
    public void passengerButtonOpensNearbyDrivers() {
        ChooseRole home = startApp();
        click(home, R.id.passenger);
        MainActivity main = follow(home);
        assertEquals("nearby_driver", main.getIntent().getStringExtra("page"));
        assertTrue(fragment(main) instanceof NearbyDriverMapFragment);
    }

    @Test
    public void driverButtonOpensDriverSide() {
        ChooseRole home = startApp();
        click(home, R.id.driver);
        DriverActivity driver = follow(home);
        assertTrue(fragment(driver) != null);
    }
}
