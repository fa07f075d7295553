package com.obnomex.p4p.policies.migration.legacyp4p;

import com.obnomex.p4p.policies.access.PrintAboValidator;
import com.obnomex.paylib.BasePayLib;

/**
 * Settings of the legacy P4P library that code carried over from it still reads.
 */
public class LegacyConfig {

    /**
     * The html reader remembers the last page read on the device.
     */
    public static final boolean USES_LOCAL_LAST_READ_PAGE = true;

    /**
     * The last page read is also synchronised as a cloud bookmark (it wins over the local one).
     */
    public static final boolean USES_CLOUD_BOOKMARKS = true;

    public static final LegacyConfig get = new LegacyConfig();

    /**
     * A print abo is checked again after this time ...
     */
    public final long PRINT_ABO_CHECK_INTERVAL_MS = PrintAboValidator.CHECK_INTERVAL_MS;

    /**
     * ... and stays valid this long after its last good check.
     */
    public final long PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS = PrintAboValidator.MAX_VALID_TIME_MS;

    /**
     * Purchases grant access only once the P4P server confirmed them; without a pay lib too.
     */
    public static boolean usesPaymentValidation() {
        return BasePayLib.get() == null || BasePayLib.get().usesPaymentValidation();
    }
}
