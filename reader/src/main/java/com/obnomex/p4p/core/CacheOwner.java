package com.obnomex.p4p.core;

/**
 * Marks who owns a data object's cache output (P4PDataSource sets its own).
 */
public class CacheOwner {
}
