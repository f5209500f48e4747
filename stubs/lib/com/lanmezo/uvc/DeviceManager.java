/*
 * Stand-in for the USB (UVC) camera library's device manager: the library is the SDK maker's own
 * and not served, and the camera is a device. It finds a video-class device among those Android's
 * UsbManager lists and tells its listeners of attach, detach and permission answers.
 */
package com.lanmezo.uvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

    static final String ACTION_PERMISSION = "com.lanmezo.uvc.USB_PERMISSION";

    private static DeviceManager instance;

    final Context context;
    final UsbManager usbManager;
    private final List<DeviceListener> listeners = new ArrayList<>();

    private DeviceManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice == null || !isCamera(usbDevice)) {
                    return;
                }
                Device device = new Device(DeviceManager.this, usbDevice);
                for (DeviceListener listener : new ArrayList<>(listeners)) {
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                        listener.onDeviceAttached(device);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        listener.onDeviceDetached(device);
                    } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        listener.onDevicePermissionGranted(device);
                    } else {
                        listener.onDevicePermissionDenied(device);
                    }
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static synchronized DeviceManager instance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    private static boolean isCamera(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first attached camera, null if none
     */
    public Device getDevice() {
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (isCamera(usbDevice)) {
                return new Device(this, usbDevice);
            }
        }
        return null;
    }

    public void addDeviceListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }
}
