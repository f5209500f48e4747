/*
 * Stand-in for the USB (UVC) camera library's device: the library is the SDK maker's own and not
 * served, and the camera is a device. It wraps the USB device Android's UsbManager lists.
 */
package com.lanmezo.uvc;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

public class Device {

    private final DeviceManager manager;
    final UsbDevice usbDevice;

    Device(DeviceManager manager, UsbDevice usbDevice) {
        this.manager = manager;
        this.usbDevice = usbDevice;
    }

    public boolean hasPermission() {
        return manager.usbManager.hasPermission(usbDevice);
    }

    /**
     * Asks the user; the answer reaches the listeners of the manager.
     */
    public void requestPermission() {
        Intent intent = new Intent(DeviceManager.ACTION_PERMISSION).setPackage(manager.context.getPackageName());
        manager.usbManager.requestPermission(usbDevice,
                PendingIntent.getBroadcast(manager.context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }
}
