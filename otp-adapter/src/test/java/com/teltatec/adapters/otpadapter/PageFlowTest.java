/*
 * Drives whole sign-ons through lookupAuthN with a TestHost whose user joe has mail and mobile as
 * chained attributes, so no data store is needed. Each request reuses the host's session, so a
 * test walks the selection, passcode, success and error pages in order. It reads the returned
 * status, the HTML body and what the recording publishers were given. The tests cover passcode
 * entry, attempt and resend limits, cancel, users without devices, automatic and preferred
 * selection, and success screens turned off.
 */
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

    /**
     * The attribute names match the contact attributes of the e-mail and SMS rows, so joe has two
     * devices.
     */
    private static TestHost joe(Map<String, String> fields) throws Exception {
        return new TestHost(fields).chained("mail", "joe.smith@example.com").chained("mobile", "+12015550123");
    }

    /**
     * Returns the value attribute of the option whose text starts with label, the device id the
     * form posts back. When there is no such option, the test fails and prints the page.
     */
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
        // Targets are masked: the mail keeps two characters before the at sign, and the number
        // keeps its first four and last two characters. No unfilled $ placeholder may remain.
        assertTrue(page.contains("Email: jo****@example.com"), page);
        assertTrue(page.contains("Text message: +120*****23"), page);
        assertFalse(page.contains("$"), page);

        host.page("selected.device.id", deviceId(page, "Text message"));
        assertEquals("sms-publisher", host.sent.get(0).publisher);
        assertEquals("+12015550123", host.sent.get(0).destination);
        assertTrue(host.body().contains("We sent a passcode to Text message: +120*****23"), host.body());

        // A wrong passcode keeps the user on the passcode page. The right one is the passcode most
        // recently sent.
        host.page("otp", "wrong");
        assertTrue(host.body().contains("The passcode is not valid. Please try again."), host.body());
        host.page("otp", host.lastOtp());
        assertTrue(host.body().contains("Your passcode was verified."), host.body());

        // Continuing from the success screen ends the transaction. The attributes give the method
        // by its row key, sms, and the target in full, unmasked.
        AuthnAdapterResponse done = host.page("continue.authentication", "true");
        assertEquals(AUTHN_STATUS.SUCCESS, done.getAuthnStatus());
        assertEquals(Map.of("status", "success", "otp_method", "sms", "otp_target", "+12015550123",
                "username", "joe"), done.getAttributeMap());
    }

    /** Picks the phone on the selection page; the passcode goes out. */
    private static TestHost joeAtPasscodePage(Map<String, String> fields) throws Exception {
        TestHost host = joe(fields);
        host.page();
        host.page("selected.device.id", deviceId(host.body(), "Text message"));
        return host;
    }

    @Test
    void continueWithoutPasscodeStaysOnPasscodePage() throws Exception {
        TestHost host = joeAtPasscodePage(Map.of());
        // Continue before a passcode is verified is ignored, and the passcode page is shown again.
        assertEquals(AUTHN_STATUS.IN_PROGRESS, host.page("continue.authentication", "true").getAuthnStatus());
        assertTrue(host.body().contains("We sent a passcode to Text message: +120*****23"), host.body());
    }

    @Test
    void attemptsLimitShowsFailurePageOrFails() throws Exception {
        // With a limit of 2, the second wrong passcode shows the too-many page while the status
        // stays IN_PROGRESS. Even the right passcode after that reaches only the failure page.
        TestHost host = joeAtPasscodePage(Map.of("Max OTP Attempts", "2"));
        host.page("otp", "wrong");
        assertEquals(AUTHN_STATUS.IN_PROGRESS, host.page("otp", "wrong").getAuthnStatus());
        assertTrue(host.body().contains("Too many invalid passcodes were entered."), host.body());
        host.page("otp", host.lastOtp());
        assertTrue(host.body().contains("Authentication failed"), host.body());

        // With a limit of 1 and error screens off, the first wrong passcode ends the transaction
        // with FAILURE and a message instead of a page.
        host = joeAtPasscodePage(Map.of("Max OTP Attempts", "1", "Show Error Screens", "false"));
        AuthnAdapterResponse failed = host.page("otp", "wrong");
        assertEquals(AUTHN_STATUS.FAILURE, failed.getAuthnStatus());
        assertEquals("The user performed too many unsuccessful passcode attempts.", failed.getErrorMessage());
    }

    @Test
    void resendSendsSamePasscodeUntilLimit() throws Exception {
        // A limit of 1 allows a single resend, which sends the same passcode again (two sends in
        // all). The next resend sends nothing and shows the limit message.
        TestHost host = joeAtPasscodePage(Map.of("Max OTP Resends", "1"));
        host.page("resend.otp", "true");
        assertEquals(2, host.sent.size());
        assertEquals(host.sent.get(0).otp, host.sent.get(1).otp);
        host.page("resend.otp", "true");
        assertEquals(2, host.sent.size());
        assertTrue(host.body().contains("No more passcodes can be sent to this device."), host.body());
    }

    @Test
    void cancelFails() throws Exception {
        TestHost host = joe(Map.of());
        host.page();
        assertEquals(AUTHN_STATUS.FAILURE, host.page("cancel.authentication", "true").getAuthnStatus());
    }

    @Test
    void userWithoutDevicesIsBlockedOrBypassed() throws Exception {
        // No chained attributes means no devices. The default Failure Mode, Block User, fails,
        // while Bypass Authentication succeeds with an empty otp_method.
        assertEquals(AUTHN_STATUS.FAILURE, new TestHost(Map.of()).page().getAuthnStatus());
        AuthnAdapterResponse bypassed = new TestHost(Map.of("Failure Mode", "Bypass Authentication")).page();
        assertEquals(AUTHN_STATUS.SUCCESS, bypassed.getAuthnStatus());
        assertEquals("", bypassed.getAttributeMap().get("otp_method"));
    }

    @Test
    void automaticSelectionAndPreferredMethodSkipSelectionPage() throws Exception {
        // Automatic selection skips the selection page and sends on the first request, here to the
        // e-mail device.
        TestHost host = joe(Map.of("Device Selection", "Automatic"));
        host.page();
        assertEquals("email-publisher", host.sent.get(0).publisher);
        assertTrue(host.body().contains("We sent a passcode to Email"), host.body());

        // The preferred attribute holds a row key, sms, so the passcode goes to the phone without
        // the selection page.
        host = joe(Map.of("Preferred Delivery Method Attribute", "preferred")).chained("preferred", "sms");
        host.page();
        assertEquals("sms-publisher", host.sent.get(0).publisher);
    }

    @Test
    void withoutSuccessScreensRightPasscodeSucceedsAtOnce() throws Exception {
        // With success screens off, the right passcode returns SUCCESS in the same request.
        TestHost host = joeAtPasscodePage(Map.of("Show Success Screens", "false"));
        assertEquals(AUTHN_STATUS.SUCCESS, host.page("otp", host.lastOtp()).getAuthnStatus());
    }
}
