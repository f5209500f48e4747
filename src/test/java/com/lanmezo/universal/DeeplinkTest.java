/*
 * Feeds links to Deeplink.parse and checks what kind of link results: a register link gives an
 * AgentRegistrationStep, a custom-scheme link gives a FetchReferenceStep whose hash comes from a
 * query parameter, and a call link without its hash is Malformed. A debug link, run through
 * Universal.start on a fresh SDK, switches which log levels the SDK's Logger lets through.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lanmezo.universal.scenario.steps.AgentRegistrationStep;
import com.lanmezo.universal.util.Deeplink;

import net.midanex.sdk.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {

    private static Deeplink parse(String link) {
        return Deeplink.parse(Uri.parse(link));
    }

    @Test
    public void aRegisterLinkRegistersTheAgentWithItsToken() {
        Deeplink link = parse("https://api.universal.example/register/T0KEN");

        assertTrue(((Deeplink.Step) link).step() instanceof AgentRegistrationStep);
    }

    @Test
    public void aCustomSchemeLinkTakesTheHashFromItsParameter() {
        // The hash comes from the lanmezo query parameter, not from the path.
        Deeplink link = parse("lanmezo://ppr?lanmezo=guest-demo&uid=guest-1&displayname=Guest");

        assertEquals("FetchReferenceStep{hash='guest-demo'}", ((Deeplink.Step) link).step().toString());
    }

    @Test
    public void aCallLinkWithoutItsHashIsMalformed() {
        assertTrue(parse("https://api.universal.example/call") instanceof Deeplink.Malformed);
    }

    @Test
    public void aDebugLinkSetsWhatTheSdkLogs() throws Exception {
        GuestUser.freshSdk();
        Logger logger = Logger.get("DeeplinkTest");
        // After debug/false, info is dropped while warnings still get through.
        Universal.start("https://api.universal.example/debug/false");
        logger.i("info, below the warnings");
        logger.w("a warning");
        // After debug/true, even debug messages are logged.
        Universal.start("https://api.universal.example/debug/true");
        logger.d("debug");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeeplinkTest")) logged.add(item.msg);
        assertEquals(List.of("a warning", "debug"), logged);
    }
}
