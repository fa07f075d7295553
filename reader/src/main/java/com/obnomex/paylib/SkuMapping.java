package com.obnomex.paylib;

/**
 * Translates between the product ids of the platform (P4P) and the skus of the store.
 */
public interface SkuMapping {
    String mapToStoreSku(String platformSku);

    String mapToPlatformSku(String storeSku);
}
