/*
 * Converts between app product ids and lower-cased store skus, restoring the original casing by a
 * case-insensitive search over every group's product ids in the app state.
 */
package com.obnomex.paylib;


import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;

import java.util.Locale;

/**
 * sku mapping that lower-cases store skus and maps them back to product ids
 */
public class LowerCaseSkuMapping implements SkuMapping {

    public LowerCaseSkuMapping() {
    }

    @Override
    public String mapToPlatformSku(String mStoreSku) {
        // A null sku or missing app state returns the input unchanged, as does a search with no
        // match; the first match in group order wins.
        if(mStoreSku == null || App.get().getState() == null || App.get().getState().getPdfPlaces() == null || App.get().getState().getPdfPlaces().getGroups() == null ) return mStoreSku;

        for (Group group : App.get().getState().getPdfPlaces().getGroups()){
            for (AboProduct aboProduct : group.getProducts()){
                if(aboProduct.getProductId() != null && aboProduct.getProductId().equalsIgnoreCase(mStoreSku)){
                    return aboProduct.getProductId();
                }
            }
        }
        return mStoreSku;
    }

    @Override
    public String mapToStoreSku(String sku) {
        if(sku!=null){
            return sku.toLowerCase(Locale.getDefault());
        }
        return null;
    }
}
