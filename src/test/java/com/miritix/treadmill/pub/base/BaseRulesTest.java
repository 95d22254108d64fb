package com.miritix.treadmill.pub.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.miritix.treadmill.activity.BindPhoneActivity;
import com.miritix.treadmill.pub.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void showErrorJoinsTheErrorArrayAndFallsBackToTheDataErrorToast() {
        MyActivityBase screen = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        screen.showError("{\"error\":[\"a\",\"b\"]}");
        assertEquals("a\nb", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.showError("{\"error\":[]}");
        assertEquals(0, ShadowToast.shownToastCount());
        screen.showError("not json");
        assertEquals("Data error, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingTheAccountForgetsUserSwitchAndLastDevice() {
        AppConfig config = new AppConfig(Robolectric.buildActivity(BindPhoneActivity.class).get());
        config.saveUserId(7);
        config.saveOn(true);
        config.saveLastDeviceImf("HNK-R1", "C4:7A:10:00:00:01");
        assertArrayEquals(new String[]{"HNK-R1", "C4:7A:10:00:00:01"}, config.getLastDeviceImf());
        config.clearAccountConfig();
        assertEquals(0, config.getUserId());
        assertFalse(config.isOn());
        assertNull(config.getLastDeviceImf()[1]);
    }
}
