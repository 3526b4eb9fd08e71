/*
 * Checks the target a masked device shows for an e-mail, two phone numbers and plain text. The
 * type is EMAIL in all four cases, so the masking follows the target's form, not the type.
 */
package com.teltatec.adapters.otpadapter.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltatec.sdk.api.authn.model.Device;

import org.junit.jupiter.api.Test;

class MaskedDeviceTest {

    private static String mask(String target) {
        Device device = new Device();
        device.setId("id");
        device.setType("EMAIL");
        device.setTarget(target);
        return MaskedDevice.fromDevice(device).getTarget();
    }

    @Test
    void masksEmailsAndPhonesAndKeepsPlainText() {
        assertEquals("jo****@example.com", mask("john.doe@example.com"));
        assertEquals("+120*****23", mask("+12015550123"));
        assertEquals("*******56", mask("+447911123456"));
        assertEquals("not a device", mask("not a device"));
    }
}
