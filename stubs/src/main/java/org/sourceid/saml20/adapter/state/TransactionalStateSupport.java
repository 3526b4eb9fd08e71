/* Stand-in for the host's SDK: per-transaction state kept in the HTTP session under the resume path. */
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TransactionalStateSupport {

    private final String resumePath;

    public TransactionalStateSupport(String resumePath) {
        this.resumePath = resumePath;
    }

    private String key(String name) {
        return resumePath + "|" + name;
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp) {
        req.getSession(true).setAttribute(key(name), value);
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        HttpSession session = req.getSession(false);
        return session == null ? null : session.getAttribute(key(name));
    }

    public Object removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return null;
        }
        Object value = session.getAttribute(key(name));
        session.removeAttribute(key(name));
        return value;
    }
}
