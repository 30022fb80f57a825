/*
 * Finds a device name by reading android.os.Build.MODEL through reflection, so the class loads
 * even where the Android classes are absent. It falls back to the host name when Build cannot be
 * found.
 */
package it.pelnovex.passwordid.utils;

import it.pelnovex.common.logger.LogFacade;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DeviceInfo {
    /**
     * Reads a static String field, hence field.get(null); any reflection failure is printed and
     * leaves the result null.
     */
    private static String readStaticField(final Class<?> clz, final String fieldName) {
        String value = null;
        Field field;

        try {
            field = clz.getDeclaredField(fieldName);
            field.setAccessible(true);

            if (field.isAccessible()) {
                value = (String) field.get(null);
            } else {
                value = "";
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getDeviceModel() {
        String deviceModel = "Unknown";
        Class<?> clz = null;
        try {
            clz = Class.forName("android.os.Build");
            // If reading MODEL fails, null replaces the "Unknown" default and is returned as is.
            deviceModel = readStaticField(clz, "MODEL");
        } catch (ClassNotFoundException e) {
            try {
                // Only reached when Build is missing; if the host name cannot be resolved the
                // result stays "Unknown".
                deviceModel = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e1) {
                LogFacade.errorDefault("Hostname can not be resolved");
            } catch (Exception e1) {
                LogFacade.errorDefault("Hostname can not be resolved");
            }
        }

        return deviceModel;
    }
}
