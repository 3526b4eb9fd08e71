/* Stand-in for the host's SDK: one attribute value handed to an adapter. */
package org.sourceid.saml20.adapter.attribute;

import java.io.Serializable;

public class AttributeValue implements Serializable {

    private final String value;

    public AttributeValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
