/*
 * Checks that DeviceChannel.getChannel, given the Robolectric test application, returns
 * CHANNEL_MUCH_TV_DEFAULT when the packed manifest's channel names no brand.
 */
package com.talvora.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {

    @Test
    public void manifestChannelWithoutBrandIsTheDefault() {
        // the packed manifest's UMENG_CHANNEL names no brand
        assertEquals(DeviceChannel.CHANNEL_MUCH_TV_DEFAULT,
                DeviceChannel.getChannel(RuntimeEnvironment.getApplication()));
    }
}
