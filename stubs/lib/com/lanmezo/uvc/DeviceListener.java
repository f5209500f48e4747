/*
 * Stand-in for the USB (UVC) camera library's device listener: the library is the SDK maker's own
 * and not served, and the camera is a device.
 */
package com.lanmezo.uvc;

public interface DeviceListener {

    void onDeviceAttached(Device device);

    void onDeviceDetached(Device device);

    void onDevicePermissionGranted(Device device);

    void onDevicePermissionDenied(Device device);
}
