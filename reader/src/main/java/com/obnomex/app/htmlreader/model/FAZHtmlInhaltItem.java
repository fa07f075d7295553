/*
 * Common contract for the items of an HTML page, article or advert, giving index, identity and
 * advert data.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.app.model.AdManager;

public interface FAZHtmlInhaltItem {


    public long getUniqueId();

    public int getIdx();

    public void updateIdx(int newIdx);

    public int getRawPageIdx();

    public boolean isAdvertPage();

    public AdManager.GAdvert getAdvert();


}
