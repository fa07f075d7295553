package com.obnomex.p4p.core;

/**
 * A fragment or dialog that may consume a back press before its activity does.
 */
public interface BackPressHandler {
    /**
     * @return true when the back press was handled and must go no further
     */
    boolean handleBackPressed();
}
