/*
 * A TMGS item of CUSTOM type that carries the unique id its caller gives.
 */
package com.obnomex.app.tmgs;

import com.obnomex.p4p.tmgs.TMGSItem;

public class FAZTMGSEmptyItem extends TMGSItem {

    protected FAZTMGSEmptyItem(int uniqueId){
        super(0L);
        mType = ItemType.CUSTOM;
        mUniqueId = uniqueId;
    }
}
