/* Stand-in for the host's SDK (authentication API): recognises API requests and actions, reads
   their JSON bodies and writes state and error answers. */
package com.teltatec.sdk.api.authn.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.exception.AuthnErrorException;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnState;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthnApiSupport {
    private static final AuthnApiSupport DEFAULT = new AuthnApiSupport();

    /** Request attribute that keeps the body once it has been read. */
    private static final String BODY_ATTRIBUTE = AuthnApiSupport.class.getName() + ".body";
    private static final String ACTION_TYPE_PREFIX = "application/vnd.teltatec.";
    private static final String ACTION_TYPE_SUFFIX = "+json";
    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    /** Leaves nulls out, writes empty beans as {}, and refuses unknown properties and trailing data. */
    private final ObjectMapper mapper = JsonMapper.builder()
            .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, null))
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private AuthnApiSupport() {
    }

    public static AuthnApiSupport getDefault() {
        return DEFAULT;
    }

    /**
     * True when the Accept or Content-Type header names JSON.
     */
    public boolean isApiRequest(HttpServletRequest req) {
        return namesJson(req.getHeader("Accept")) || namesJson(req.getContentType());
    }

    /**
     * The action id of a POST whose Content-Type is application/vnd.teltatec.[actionId]+json, else null.
     */
    public String getActionId(HttpServletRequest req) {
        String contentType = req.getContentType();
        if (!"POST".equalsIgnoreCase(req.getMethod()) || contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
        int prefixLength = ACTION_TYPE_PREFIX.length();
        int suffixStart = type.length() - ACTION_TYPE_SUFFIX.length();
        if (suffixStart <= prefixLength
                || !type.regionMatches(true, 0, ACTION_TYPE_PREFIX, 0, prefixLength)
                || !type.regionMatches(true, suffixStart, ACTION_TYPE_SUFFIX, 0, ACTION_TYPE_SUFFIX.length())) {
            return null;
        }
        return type.substring(prefixLength, suffixStart);
    }

    /**
     * True when the request's action is one of the map's keys and its body reads as the mapped
     * model class (a null class takes an empty body or a JSON object). Otherwise writes an
     * INVALID_REQUEST error answer and gives false.
     */
    public boolean isValidAuthnApiPostRequest(HttpServletRequest req, HttpServletResponse resp,
                                              Map<String, Class<?>> actions) throws IOException {
        String actionId = getActionId(req);
        String problem = null;
        if (actionId == null) {
            problem = "The request names no action: an action is a POST with the Content-Type "
                    + ACTION_TYPE_PREFIX + "<actionId>" + ACTION_TYPE_SUFFIX + ".";
        } else if (!actions.containsKey(actionId)) {
            problem = "Unexpected action '" + actionId + "' here; expected one of "
                    + new TreeSet<>(actions.keySet()) + ".";
        }
        if (problem != null) {
            writeErrorResponse(req, resp, invalidRequest(problem));
            return false;
        }
        try {
            readModel(req, actions.get(actionId));
            return true;
        } catch (AuthnErrorException e) {
            writeErrorResponse(req, resp, e.getValidationError());
            return false;
        }
    }

    /**
     * Reads the request body (kept from an earlier read if there was one) as the model class. With a
     * null model class the body must be empty or a JSON object, and the answer is null.
     *
     * @throws AuthnErrorException with an INVALID_REQUEST error when the body can't be read
     */
    public <M> M readModel(HttpServletRequest req, Class<M> modelClass) throws AuthnErrorException {
        String body;
        try {
            body = getBody(req);
        } catch (IOException e) {
            throw new AuthnErrorException(invalidRequest("The request body could not be read: " + e.getMessage()));
        }
        try {
            if (modelClass == null) {
                if (!body.trim().isEmpty() && !mapper.readTree(body).isObject()) {
                    throw new AuthnErrorException(
                            invalidRequest("The body of this action must be empty or a JSON object."));
                }
                return null;
            }
            M model = body.trim().isEmpty() ? null : mapper.readValue(body, modelClass);
            if (model == null) {
                throw new AuthnErrorException(invalidRequest("The body of this action must be a JSON object ("
                        + modelClass.getSimpleName() + ")."));
            }
            return model;
        } catch (JsonProcessingException e) {
            String what = modelClass == null ? "JSON" : modelClass.getSimpleName();
            throw new AuthnErrorException(invalidRequest("The request body could not be read as " + what + ": "
                    + e.getOriginalMessage()));
        }
    }

    /**
     * A state with the spec's status and action ids and the given model.
     */
    public <M> AuthnState<M> makeAuthnState(HttpServletRequest req, AuthnStateSpec<M> spec, M model) {
        AuthnState<M> state = new AuthnState<>();
        state.setStatus(spec.getStatus());
        state.setModel(model);
        state.setActionIds(spec.getActions().stream().map(AuthnActionSpec::getId).collect(Collectors.toList()));
        return state;
    }

    /**
     * Writes a 200 answer: status, then the model's properties, then a link to the request URL for
     * each action.
     */
    public void writeAuthnStateResponse(HttpServletRequest req, HttpServletResponse resp, AuthnState<?> state)
            throws IOException {
        ObjectNode json = mapper.createObjectNode();
        json.put("status", state.getStatus());
        if (state.getModel() != null) {
            JsonNode model = mapper.valueToTree(state.getModel());
            if (model.isObject()) {
                json.setAll((ObjectNode) model);
            }
        }
        ObjectNode links = json.putObject("_links");
        String href = req.getRequestURL().toString();
        if (state.getActionIds() != null) {
            for (String actionId : state.getActionIds()) {
                links.putObject(actionId).put("href", href);
            }
        }
        writeJson(resp, HttpServletResponse.SC_OK, json);
    }

    /**
     * Writes a 400 answer with the error's code, message and details.
     */
    public void writeErrorResponse(HttpServletRequest req, HttpServletResponse resp, AuthnError error)
            throws IOException {
        writeJson(resp, HttpServletResponse.SC_BAD_REQUEST, error);
    }

    private void writeJson(HttpServletResponse resp, int status, Object value) throws IOException {
        resp.setStatus(status);
        resp.setContentType(JSON_CONTENT_TYPE);
        PrintWriter writer = resp.getWriter();
        writer.write(mapper.writeValueAsString(value));
        writer.flush();
    }

    private String getBody(HttpServletRequest req) throws IOException {
        Object kept = req.getAttribute(BODY_ATTRIBUTE);
        if (kept instanceof String) {
            return (String) kept;
        }
        String body = "";
        InputStream in = req.getInputStream();
        if (in != null) {
            body = new String(in.readAllBytes(), charsetOf(req));
        }
        req.setAttribute(BODY_ATTRIBUTE, body);
        return body;
    }

    private static Charset charsetOf(HttpServletRequest req) {
        String encoding = req.getCharacterEncoding();
        try {
            return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static boolean namesJson(String header) {
        return header != null && header.toLowerCase(Locale.ROOT).contains("json");
    }

    private static AuthnError invalidRequest(String message) {
        AuthnError error = CommonErrorSpec.INVALID_REQUEST.makeInstance();
        error.setMessage(message);
        return error;
    }
}
