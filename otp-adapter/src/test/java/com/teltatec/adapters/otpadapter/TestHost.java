package com.teltatec.adapters.otpadapter;

import com.teltatec.adapters.otpadapter.configuration.OTPAdapterConfiguration;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.notification.PublishResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Plays the host in tests: saves the adapter's configuration as the admin screen does, registers
 * publishers that keep what they are given, and drives lookupAuthN for one sign-on transaction
 * with spring-test's mock request, response and session.
 */
public class TestHost {

    /** What a publisher was given: its instance id, the destination address and the passcode. */
    public static class Sent {
        public final String publisher;
        public final String destination;
        public final String otp;

        Sent(String publisher, String destination, String otp) {
            this.publisher = publisher;
            this.destination = destination;
            this.otp = otp;
        }
    }

    public final OTPIdpAdapter adapter = new OTPIdpAdapter();
    public final List<Sent> sent = new ArrayList<>();
    public final Map<String, Object> chainedAttributes = new HashMap<>();
    /**
     * A random resume path per host keeps each host its own transaction. The tracking id is
     * derived from it.
     */
    public final String resumePath = "/sso/" + UUID.randomUUID();
    /**
     * One session across all calls holds the flow's state between pages.
     */
    public final MockHttpSession session = new MockHttpSession();
    public String userId = "joe";
    public MockHttpServletResponse lastResponse;

    public static Map<String, String> row(String publisher, String contactAttribute, String messageKey) {
        Map<String, String> row = new HashMap<>();
        row.put("Notification Publisher", publisher);
        row.put("Contact Attribute", contactAttribute);
        row.put("Language Properties and Templates Key", messageKey);
        return row;
    }

    /** Rows for e-mail (attribute "mail") and SMS (attribute "mobile"). */
    public static List<Map<String, String>> emailAndSmsRows() {
        return List.of(row("email-publisher", "mail", "email"), row("sms-publisher", "mobile", "sms"));
    }

    public TestHost(Map<String, String> fields) throws ValidationException {
        this(fields, emailAndSmsRows());
    }

    public TestHost(Map<String, String> fields, List<Map<String, String>> rows) throws ValidationException {
        for (String publisher : List.of("email-publisher", "sms-publisher")) {
            // The lambda adds to this host's sent list, keeping the destination from the publisher
            // configuration and the passcode from the data under "OTP".
            MgmtFactory.getNotificationPublisherPluginManager().register(publisher, publisher, (type, data, conf) -> {
                sent.add(new Sent(publisher, conf.get("com.teltatec.notification.config.destination.address"),
                        data.get("OTP")));
                return new PublishResult(PublishResult.NOTIFICATION_STATUS.SUCCESS);
            });
        }
        // Saving runs the configuration validator, so bad fields throw ValidationException here.
        adapter.configure(save(fields, rows));
    }

    /** Saves the fields and delivery method rows as the admin screen does. */
    public static Configuration save(Map<String, String> fields, List<Map<String, String>> rows)
            throws ValidationException {
        // Uses the same descriptor and table name, "Notification Delivery Methods", as the admin
        // screen.
        return OTPAdapterConfiguration.makeAdapterConfigurationGuiDescriptor()
                .save(fields, Collections.singletonMap("Notification Delivery Methods", rows));
    }

    public TestHost chained(String name, String value) {
        chainedAttributes.put(name, new AttributeValue(value));
        return this;
    }

    public String lastOtp() {
        // Throws when nothing has been sent yet.
        return sent.get(sent.size() - 1).otp;
    }

    public String body() throws Exception {
        // The body of the most recent call only. It is null before the first call.
        return lastResponse.getContentAsString();
    }

    /** A page request: a GET without parameters, or a form POST with name/value pairs. */
    public AuthnAdapterResponse page(String... params) throws Exception {
        // params are name/value pairs and must have an even length.
        MockHttpServletRequest req = new MockHttpServletRequest(params.length == 0 ? "GET" : "POST", resumePath);
        for (int i = 0; i < params.length; i += 2) {
            req.addParameter(params[i], params[i + 1]);
        }
        return call(req);
    }

    /** An API request: a GET when action is null, else a POST of that action with a JSON body. */
    public AuthnAdapterResponse api(String action, String json) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest(action == null ? "GET" : "POST", resumePath);
        req.addHeader("Accept", "application/json");
        if (action != null) {
            // The action is carried in the content type, not in a parameter.
            req.setContentType("application/vnd.teltatec." + action + "+json");
            req.setContent(json.getBytes(StandardCharsets.UTF_8));
        }
        return call(req);
    }

    private AuthnAdapterResponse call(MockHttpServletRequest req) throws Exception {
        req.setSession(session);
        // A fresh response for each call, so body() never mixes pages.
        lastResponse = new MockHttpServletResponse();
        Map<String, Object> in = new HashMap<>();
        in.put("com.teltatec.adapter.input.parameter.userid", userId);
        in.put("com.teltatec.adapter.input.parameter.tracking.id", "tid-" + resumePath);
        in.put("com.teltatec.adapter.input.parameter.resume.path", resumePath);
        in.put("com.teltatec.adapter.input.parameter.chained.attributes", chainedAttributes);
        return adapter.lookupAuthN(req, lastResponse, in);
    }
}
