/*
 * Drives the adapter's JSON API through TestHost as a client would: it starts a flow, selects a
 * device, checks and resends passcodes, and reads each state's status, links and error details.
 * Each call asserts that the adapter is still IN_PROGRESS and parses the body it wrote. The final
 * continue or cancel is checked through the returned AuthnAdapterResponse instead. A further test
 * compares the API spec's states and action ids with the expected ones.
 */
package com.teltatec.adapters.otpadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ApiFlowTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private TestHost host;

    /**
     * A null action and body ask for the current state, as the OTP_REQUIRED check in errorAnswers
     * shows.
     */
    private JsonNode call(String action, String body) throws Exception {
        assertEquals(AUTHN_STATUS.IN_PROGRESS, host.api(action, body).getAuthnStatus());
        return JSON.readTree(host.body());
    }

    private static List<String> links(JsonNode state) {
        List<String> links = new ArrayList<>();
        // Link names come in the JSON field order, so the assertions also check their order.
        state.get("_links").fieldNames().forEachRemaining(links::add);
        return links;
    }

    /** Starts joe's flow and selects his phone; the passcode goes out. */
    private JsonNode startAndSelectPhone(Map<String, String> fields) throws Exception {
        // The chained mail and mobile become joe's two devices, with the phone second.
        host = new TestHost(fields).chained("mail", "joe.smith@example.com").chained("mobile", "+12015550123");
        JsonNode selection = call(null, null);
        assertEquals("DEVICE_SELECTION_REQUIRED", selection.get("status").asText());
        assertEquals(List.of("selectDevice", "cancelAuthentication"), links(selection));
        assertEquals("joe", selection.get("user").get("username").asText());
        JsonNode phone = selection.get("devices").get(1);
        // The number "+12015550123" is shown masked, with its first four and last two characters
        // kept.
        assertEquals("+120*****23", phone.get("target").asText());
        return call("selectDevice", "{\"deviceRef\":{\"id\":\"" + phone.get("id").asText() + "\"}}");
    }

    @Test
    void apiFlowSignsOn() throws Exception {
        JsonNode otpRequired = startAndSelectPhone(Map.of());
        assertEquals("OTP_REQUIRED", otpRequired.get("status").asText());
        assertEquals(List.of("checkOtp", "cancelAuthentication", "selectDevice", "resendOtp"), links(otpRequired));
        // The passcode goes to the unmasked mobile number.
        assertEquals("+12015550123", host.sent.get(0).destination);

        JsonNode verified = call("checkOtp", "{\"otp\":\"" + host.lastOtp() + "\"}");
        assertEquals("OTP_VERIFIED", verified.get("status").asText());
        // The flow ends with SUCCESS here, which call() would reject because it expects
        // IN_PROGRESS.
        AuthnAdapterResponse done = host.api("continueAuthentication", "{}");
        assertEquals(AUTHN_STATUS.SUCCESS, done.getAuthnStatus());
        assertEquals("sms", done.getAttributeMap().get("otp_method"));
    }

    @Test
    void errorAnswers() throws Exception {
        // Lowered limits of 2 attempts and 1 resend let each limit be reached within a few calls.
        startAndSelectPhone(Map.of("Max OTP Attempts", "2", "Max OTP Resends", "1"));
        // continueAuthentication is not offered in OTP_REQUIRED; the 400 answer leaves the state
        // unchanged, as the next call confirms.
        JsonNode notOffered = call("continueAuthentication", "{}");
        assertEquals(400, host.lastResponse.getStatus());
        assertEquals("INVALID_REQUEST", notOffered.get("code").asText());
        assertEquals("OTP_REQUIRED", call(null, null).get("status").asText());

        JsonNode unknownDevice = call("selectDevice", "{\"deviceRef\":{\"id\":\"nope\"}}");
        assertEquals("VALIDATION_ERROR", unknownDevice.get("code").asText());
        assertEquals("INVALID_DEVICE", unknownDevice.get("details").get(0).get("code").asText());

        // The first resend is allowed; the second goes past the limit of 1.
        call("resendOtp", "{}");
        JsonNode resendLimit = call("resendOtp", "{}");
        assertEquals("OTP_RESEND_LIMIT", resendLimit.get("details").get(0).get("code").asText());

        // The first wrong passcode uses one of two attempts and leaves the flow in OTP_REQUIRED;
        // the second ends it in MFA_FAILED.
        JsonNode wrong = call("checkOtp", "{\"otp\":\"wrong\"}");
        assertEquals("INVALID_REQUEST", wrong.get("code").asText());
        JsonNode detail = wrong.get("details").get(0);
        assertEquals("INVALID_OTP", detail.get("code").asText());
        assertEquals("The passcode is not valid. Please try again.", detail.get("userMessage").asText());

        JsonNode failed = call("checkOtp", "{\"otp\":\"wrong\"}");
        assertEquals("MFA_FAILED", failed.get("status").asText());
        assertEquals("OTP_ATTEMPTS_LIMIT", failed.get("code").asText());
        assertEquals("Too many invalid passcodes were entered.", failed.get("userMessageKey").asText());
        // MFA_FAILED offers only cancellation, which ends the flow with FAILURE.
        assertEquals(AUTHN_STATUS.FAILURE, host.api("cancelAuthentication", "{}").getAuthnStatus());
    }

    @Test
    void apiSpecListsStatesAndActions() {
        Map<String, List<String>> states = new LinkedHashMap<>();
        for (AuthnStateSpec<?> state : new OTPIdpAdapter().getApiSpec().getStates()) {
            states.put(state.getStatus(), state.getActions().stream().map(AuthnActionSpec::getId)
                    .collect(Collectors.toList()));
        }
        // Map equality ignores the order of the states, but list equality checks the order of the
        // actions.
        assertEquals(Map.of("DEVICE_SELECTION_REQUIRED", List.of("selectDevice", "cancelAuthentication"),
                "OTP_REQUIRED", List.of("checkOtp", "cancelAuthentication", "selectDevice", "resendOtp"),
                "OTP_VERIFIED", List.of("continueAuthentication"),
                "MFA_FAILED", List.of("cancelAuthentication")), states);
    }
}
