package com.garraren.edgelighting;

/**
 * The app's device admin receiver, declared in the manifest. EdgeLightingView2 asks for and removes
 * device admin under its component name; no callback is handled here.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
