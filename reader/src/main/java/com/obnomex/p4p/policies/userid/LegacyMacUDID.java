/*
 * Derives a device id by MD5-hashing the wlan0 interface's hardware address joined with a
 * caller-supplied seed. It returns null when that interface is missing, reports no address,
 * reports the fixed placeholder address, or any step throws.
 */
package com.obnomex.p4p.policies.userid;

import com.obnomex.util.CryptoUtil;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class LegacyMacUDID {

    /**
     * Placeholder address some Android versions report instead of the real one; treated as "no
     * address".
     */
    private static final String ANDROID_6_MAC = "02:00:00:00:00:00";
    /**
     * Length of six bytes as "xx:" groups minus the trailing colon: 6*3-1 = 17.
     */
    private static final int MAC_ADDR_LENGTH = 17;

    public static String genLegacyMacBasedUdid(String seed)
    {
        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces)
            {
                // Only the first interface named wlan0 (case-insensitive) is examined; the method
                // returns from inside this branch either way.
                if (nif.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) return null;
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        // For a byte, %02X prints the unsigned value, so -1 becomes "FF"; bytes
                        // 0x0A,0x1B give "0A:1B:" before trimming and lowercasing.
                        mac.append(String.format("%02X:", b));
                    }
                    if (mac.length() > 0)
                    {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    // An address shorter than six bytes makes substring throw, which the catch
                    // below turns into a null result.
                    String macAddr = mac.toString().toLowerCase().substring(0, MAC_ADDR_LENGTH);
                    if (macAddr.equalsIgnoreCase(ANDROID_6_MAC))
                    {
                        // not available...
                        return null;
                    }
                    String hash = macAddr + seed;
                    String id = CryptoUtil.calculateMD5(hash);
                    return id;
                }
            }
        }
        catch (Exception e) // NOSONAR
        {
        }

        return null;

    }
}
