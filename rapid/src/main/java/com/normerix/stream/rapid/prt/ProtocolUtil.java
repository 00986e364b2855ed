/*
 * Holds static protocol state: three address caches that map an address to a server id, a
 * key-value settings map, buffer water marks chosen once from device storage, and the lookup from
 * protocol number to name.
 */
package com.normerix.stream.rapid.prt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.normerix.stream.rapid.AppInfo;
import com.normerix.stream.rapid.config.AddressCache;

public final class ProtocolUtil {

    public static final AddressCache liveLookup = new AddressCache();
    public static final AddressCache vodLookup = new AddressCache();
    public static final AddressCache catchupLookup = new AddressCache();

    public static final Map<String, Object> settings = new LinkedHashMap<>();

    public static int lowWaterMark = 50;

    public static int highWaterMark = 100;

    /**
     * Returns the stored value whenever the key is present, even if that value is null; the
     * default applies only to absent keys.
     */
    public static Object getSetting(String key, Object defaultValue) {
        return settings.containsKey(key) ? settings.get(key) : defaultValue;
    }

    public static String secretKey = null;

    /**
     * Tries the live, then VOD, then catch-up cache and returns the first hit. Null input gives
     * null, and an address found in no cache gives "unknown".
     */
    public static String resolveName(String address) {
        if (address == null) {
            return null;
        }

        String serverId = liveLookup.lookup(address);
        if (serverId != null) {
            return serverId;
        }

        serverId = vodLookup.lookup(address);
        if (serverId != null) {
            return serverId;
        }

        serverId = catchupLookup.lookup(address);
        if (serverId != null) {
            return serverId;
        }

        return "unknown";
    }

    public static String getProtocol(int protocolNumber) {
        String retval = null;
        boolean good = false;
        switch (protocolNumber) {
            case 0:
            case 3:
            case 9:
                retval = "PRPD";
                good = true;
                break;
            case 1:
                retval = "MPT";
                good = true;
                break;
            case 2:
                retval = "MPQ";
                good = true;
                break;
            case 4:
            case 5:
            case 7:
            case 8:
                retval = "DRM";
                good = true;
                break;
            case 6:
                retval = "RPD";
                good = true;
                break;
        }
        if (protocolNumber >= 100 && protocolNumber <= 102) {
            retval = "TIMESHIFT";
            good = true;
        }
        // Any number outside the cases above, e.g. 10 or 103, throws here instead of returning
        // null.
        if (!good) {
            throw new IllegalStateException("getProtocol: invalid solutionType " + protocolNumber);
        }
        return retval;
    }

    static {
        // Picks the marks by storage tier (64 and up, 16 and up, below 16); each tier sets low 50
        // and high 100.
        if (AppInfo.storageGb >= 64) {
            lowWaterMark = 50;
            highWaterMark = 100;
        } else if (AppInfo.storageGb >= 16) {
            lowWaterMark = 50;
            highWaterMark = 100;
        } else {
            lowWaterMark = 50;
            highWaterMark = 100;
        }
    }
}
