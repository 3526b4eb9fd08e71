/* Stand-in for the host's SDK: what an adapter tells the host about itself. */
package org.sourceid.saml20.adapter.idp.authn;

import com.teltatec.sdk.IdpAuthenticationAdapterV2;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {

    private final IdpAuthenticationAdapterV2 adapter;
    private final String type;
    private final Set<String> attributeContract;
    private final boolean supportsExtendedContract;
    private final AdapterConfigurationGuiDescriptor guiDescriptor;

    public IdpAuthnAdapterDescriptor(IdpAuthenticationAdapterV2 adapter, String type, Set<String> attributeContract,
            boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor, boolean unused) {
        this.adapter = adapter;
        this.type = type;
        this.attributeContract = attributeContract;
        this.supportsExtendedContract = supportsExtendedContract;
        this.guiDescriptor = guiDescriptor;
    }

    public IdpAuthenticationAdapterV2 getAdapter() {
        return adapter;
    }

    public String getType() {
        return type;
    }

    public Set<String> getAttributeContract() {
        return attributeContract;
    }

    public boolean isSupportsExtendedContract() {
        return supportsExtendedContract;
    }

    public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
        return guiDescriptor;
    }
}
