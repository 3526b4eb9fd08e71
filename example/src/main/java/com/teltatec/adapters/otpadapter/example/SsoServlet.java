/*
 * Handles the host side of sign-on: a request to /sso with a user parameter opens a transaction
 * under a random id, and /sso/<id> resumes it. Each request hands the adapter's lookupAuthN the
 * user, tracking id, resume path and chained attributes as input parameters. While the adapter
 * answers IN_PROGRESS, the servlet writes nothing and keeps the transaction. Any other status,
 * including an AuthnAdapterException turned into FAILURE, removes the transaction and writes the
 * host's own answer. Transactions are held only in a concurrent in-memory map shared by all
 * requests.
 */
package com.teltatec.adapters.otpadapter.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.adapters.otpadapter.OTPIdpAdapter;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;

/**
 * The host's sign-on endpoint: {@code /sso?user=<id>} starts a transaction, its resume path
 * {@code /sso/<transaction id>} continues it, and the host answers the outcome once the adapter
 * is done.
 */
class SsoServlet extends HttpServlet {

    /**
     * Prefix of every input parameter name the adapter is given, as in IN + "userid".
     */
    private static final String IN = "com.teltatec.adapter.input.parameter.";

    private final OTPIdpAdapter adapter;
    private final Map<String, Map<String, String>> chained;
    /**
     * Keyed by the id in the resume path. An entry is removed once an outcome other than
     * IN_PROGRESS is answered; an abandoned one stays.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    /** One sign-on transaction: the user, its tracking id and its chained attributes. */
    private static final class Transaction {
        final String user;
        /**
         * Fixed for the transaction, so every request of one sign-on carries the same tracking id.
         */
        final String trackingId = UUID.randomUUID().toString();
        final Map<String, Object> chainedAttributes = new HashMap<>();

        Transaction(String user, Map<String, String> attributes) {
            this.user = user;
            // The values are wrapped once at start, and this same map is handed to the adapter on
            // every request of the transaction.
            attributes.forEach((name, value) -> chainedAttributes.put(name, new AttributeValue(value)));
        }
    }

    SsoServlet(OTPIdpAdapter adapter, Map<String, Map<String, String>> chained) {
        this.adapter = adapter;
        this.chained = chained;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Path info "/abc" gives id "abc"; /sso has no path info and /sso/ has "/", and both give
        // "" and start a new transaction.
        String id = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        Transaction transaction = transactions.get(id);
        if (id.isEmpty()) {
            String user = req.getParameter("user");
            if (user == null || user.isBlank()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Start with /sso?user=<id>");
                return;
            }
            // A fresh id for each start, so two starts for one user give two separate
            // transactions.
            id = UUID.randomUUID().toString();
            transaction = new Transaction(user, chained.getOrDefault(user, Map.of()));
            transactions.put(id, transaction);
            // The API's links use the request URL: make it the resume path's.
            StringBuffer url = req.getRequestURL();
            String resumeUrl = url.substring(0, url.length() - req.getRequestURI().length()) + "/sso/" + id;
            req = new HttpServletRequestWrapper(req) {
                @Override
                public StringBuffer getRequestURL() {
                    return new StringBuffer(resumeUrl);
                }
            };
        } else if (transaction == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such sign-on transaction");
            return;
        }
        Map<String, Object> in = new HashMap<>();
        in.put(IN + "userid", transaction.user);
        in.put(IN + "tracking.id", transaction.trackingId);
        in.put(IN + "resume.path", "/sso/" + id);
        in.put(IN + "chained.attributes", transaction.chainedAttributes);
        AuthnAdapterResponse result;
        try {
            result = adapter.lookupAuthN(req, resp, in);
        } catch (AuthnAdapterException e) {
            // A thrown failure still ends the transaction and gets the host's answer instead of a
            // servlet error.
            result = new AuthnAdapterResponse();
            result.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
            result.setErrorMessage(e.getMessage());
        }
        if (result.getAuthnStatus() != AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
            transactions.remove(id);
            answer(req, resp, result);
        }
    }

    /** The host's own answer to the outcome: JSON for an API request, else a short page. */
    private static void answer(HttpServletRequest req, HttpServletResponse resp, AuthnAdapterResponse result)
            throws IOException {
        boolean success = result.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS;
        Map<String, Object> outcome = new LinkedHashMap<>();
        // The LinkedHashMap keeps "status" first. Attributes are added only on success, and the
        // error message only on failure, when one is set.
        outcome.put("status", result.getAuthnStatus().name());
        if (success) {
            outcome.put("attributes", result.getAttributeMap());
        } else if (result.getErrorMessage() != null) {
            outcome.put("errorMessage", result.getErrorMessage());
        }
        if (AuthnApiSupport.getDefault().isApiRequest(req)) {
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(new ObjectMapper().writeValueAsString(outcome));
        } else {
            String text = success ? "Signed on: " + result.getAttributeMap() : "Sign-on failed. "
                    + (result.getErrorMessage() == null ? "" : result.getErrorMessage());
            resp.setContentType("text/html;charset=UTF-8");
            // "&" is escaped before "<" so that "&lt;" is not escaped again: "a<b&c" becomes
            // "a&lt;b&amp;c".
            resp.getWriter().write("<!DOCTYPE html><html><body><p>" + text.replace("&", "&amp;")
                    .replace("<", "&lt;") + "</p></body></html>");
        }
    }
}
