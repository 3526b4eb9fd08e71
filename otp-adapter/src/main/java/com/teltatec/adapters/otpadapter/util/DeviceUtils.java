/*
 * Searches a device list by id or by type, and converts a list to MaskedDevice views; each lookup
 * scans in list order and stops at the first hit.
 */
package com.teltatec.adapters.otpadapter.util;

import com.teltatec.adapters.otpadapter.api.MaskedDevice;
import com.teltatec.sdk.api.authn.model.Device;
import com.teltatec.sdk.api.authn.model.ResourceRef;

import java.util.List;
import java.util.stream.Collectors;

public final class DeviceUtils {
    private DeviceUtils() {
    }


    public static boolean isValidDevice(List<Device> devices, ResourceRef selectedDeviceRef) {
        return devices.stream().anyMatch(device -> device.getId().equals(selectedDeviceRef.getId()));
    }

    /**
     * The type match is exact and case-sensitive, so types made by DeviceTranslator need an
     * upper-case argument; the result is null when nothing matches.
     */
    public static Device fromDeviceType(List<Device> devices, String deviceType) {
        return devices.stream()
                .filter(device -> device.getType().equals(deviceType))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first device whose id equals the ref's id, or null; isValidDevice is the boolean
     * form of the same test.
     */
    public static Device fromSelectedDeviceRef(List<Device> devices, ResourceRef selectedDeviceRef) {
        return devices.stream()
                .filter(device -> device.getId().equals(selectedDeviceRef.getId()))
                .findFirst()
                .orElse(null);
    }

    public static List<MaskedDevice> maskDevices(List<Device> devices) {
        return devices.stream().map(MaskedDevice::fromDevice).collect(Collectors.toList());
    }
}
