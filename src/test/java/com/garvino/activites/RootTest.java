/*
 * Checks that Root takes its server and WebSocket URLs from the string resources picked by the
 * manifest's channel, and that its login URL equals the config_login_server_url string.
 */
package com.garvino.activites;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootTest {

    /** The manifest's UMENG_CHANNEL picks the production URL strings, which point at this machine. */
    @Test
    public void serverUrlsComeFromTheChannelsStrings() {
        Root root = Root.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:18080/", root.getServerUrl());
        assertEquals("ws://127.0.0.1:18081/", root.getWebSocketServerUrl());
        assertEquals(root.getString(R.string.config_login_server_url), root.getLoginServerUrl());
    }
}
