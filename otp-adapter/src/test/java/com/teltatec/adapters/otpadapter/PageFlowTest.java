package com.teltatec.adapters.otpadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PageFlowTest {

    private static TestHost joe(Map<String, String> fields) throws Exception {
        return new TestHost(fields).chained("mail", "joe.smith@example.com").chained("mobile", "+12015550123");
    }

    private static String deviceId(String page, String label) {
        Matcher matcher = Pattern.compile("value=\"([^\"]+)\">" + label).matcher(page);
        assertTrue(matcher.find(), page);
        return matcher.group(1);
    }

    @Test
    void userPicksPhoneAndSignsOn() throws Exception {
        TestHost host = joe(Map.of());
        assertEquals(AUTHN_STATUS.IN_PROGRESS, host.page().getAuthnStatus());
        String page = host.body();
        assertTrue(page.contains("Email: jo****@example.com"), page);
        assertTrue(page.contains("Text message: +120*****23"), page);
        assertFalse(page.contains("$"), page);

        host.page("selected.device.id", deviceId(page, "Text message"));
        assertEquals("sms-publisher", host.sent.get(0).publisher);
        assertEquals("+12015550123", host.sent.get(0).destination);
        assertTrue(host.body().contains("We sent a passcode to Text message: +120*****23"), host.body());

        host.page("otp", "wrong");
        assertTrue(host.body().contains("The passcode is not valid. Please try again."), host.body());
        host.page("otp", host.lastOtp());
        assertTrue(host.body().contains("Your passcode was verified."), host.body());

        AuthnAdapterResponse done = host.page("continue.authentication", "true");
        assertEquals(AUTHN_STATUS.SUCCESS, done.getAuthnStatus());
        assertEquals(Map.of("status", "success", "otp_method", "sms", "otp_target", "+12015550123",
                "username", "joe"), done.getAttributeMap());
    }
}
