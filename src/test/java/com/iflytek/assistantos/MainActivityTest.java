/*
 * Checks that one Dart helper reaches both the account and the analytics plugins by channel name.
 * An unknown method on a known channel, and any call on an unknown channel, both answer "not
 * implemented".
 */
package com.iflytek.assistantos;

import static org.junit.Assert.assertEquals;

import example.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bothPluginsAnswerOnTheirChannels() {
        Dart dart = new Dart(false);
        assertEquals("not implemented", dart.call("/channel/account", "nothing", null).kind);
        assertEquals("success", dart.call("idata_flutter_sdk", "getCurrentSessionId", null).kind);
        assertEquals("not implemented", dart.call("unknown_channel", "login", null).kind);
    }
}
