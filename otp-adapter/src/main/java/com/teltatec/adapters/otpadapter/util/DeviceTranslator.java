/*
 * Turns attribute values into Device records, one per configured delivery method. The
 * constructor's map links each message key, naming a delivery method, to an attribute name.
 * translateFromResultMap walks those keys, looks up each attribute's value in a result map and
 * passes the pair to translateFromResult, dropping methods whose value is blank.
 */
package com.teltatec.adapters.otpadapter.util;

import com.teltatec.sdk.api.authn.model.Device;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.shaded.otpadapter.adptlogger.AdptLogger;
import org.shaded.otpadapter.adptlogger.LoggerConfiguration;
import org.shaded.otpadapter.apache.commons.lang3.StringUtils;

public class DeviceTranslator {

    private static final AdptLogger LOG = new AdptLogger(DeviceTranslator.class.getName(), LoggerConfiguration.getInstance());
    private static final String MISSING_ATTRIBUTE_MESSAGE = "Attribute \"%s\" for delivery method \"%s\" was blank and unable to be mapped to an authentication method.";

    private Map<String, String> messageKeyToAttributeMap;

    public DeviceTranslator(Map<String, String> messageKeyToAttributeMap) {
        this.messageKeyToAttributeMap = messageKeyToAttributeMap;
    }

    public Optional<Device> translateFromResult(String messageKey, String attribute) {
        if (StringUtils.isNotBlank(attribute)) {
            Device device = new Device();
            // A fresh random UUID is made on each call, so translating the same result map twice
            // gives devices with different ids.
            device.setId(UUID.randomUUID().toString());
            // The type is the upper-cased message key, e.g. "sms" becomes "SMS".
            device.setType(messageKey.toUpperCase());
            device.setTarget(attribute);
            return Optional.of(device);
        }

        LOG.getLogger().warn(String.format(MISSING_ATTRIBUTE_MESSAGE, messageKeyToAttributeMap.get(messageKey), messageKey));
        return Optional.empty();
    }

    /**
     * The output order follows the iteration order of the constructor map's key set, and the list
     * is empty when every looked-up value is blank or missing.
     */
    public List<Device> translateFromResultMap(Map<String, String> resultMap) {
        return messageKeyToAttributeMap.keySet().stream()
                .map(messageKey -> translateFromResult(messageKey, resultMap.get(messageKeyToAttributeMap.get(messageKey))))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }
}
