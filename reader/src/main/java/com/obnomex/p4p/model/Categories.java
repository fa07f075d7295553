/*
 * Holds all group categories plus the subset flagged as main categories. Both lists are built in
 * one pass, so main categories keep the order of the full list. The data can come from a JSON
 * string (fromJSON), from the array the base class parses from a stream, or from the binary cache.
 * The cache format is a version int, a count, then each category's own serialization.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Categories extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable {

    public static final int ALL_CATEGORY_ID = 1;

    /**
     * Written first to the cache and checked on read. A stored value that differs makes
     * deserialization throw CACHED_OLD_STRUCTURE_EX, so the layout must be bumped here when it
     * changes.
     */
    private static final int P4P_CACHE_VERSION = 1;

    private List<GroupCategory> categories = new ArrayList<GroupCategory>();

    /**
     * Never stored on its own; it is always rebuilt from each category's main flag.
     */
    private List<GroupCategory> mainCategories = new ArrayList<GroupCategory>();

    public static Categories fromJSON(String unparsedJsonData) throws JSONException {
        Categories m = new Categories();
        // Unlike BundleProductsModel, parse errors here propagate to the caller.
        JSONArray mCategories = new JSONArray(unparsedJsonData);
        for (int i = 0; i < mCategories.length(); i++) {
            GroupCategory sigCat = GroupCategory.fromJSON(mCategories.getJSONObject(i));
            m.categories.add(sigCat);
            if (sigCat.isMainCategory()) {
                m.mainCategories.add(sigCat);
            }
        }
        return m;
    }

    public GroupCategory findCategoryById(int categoryId) {
        for (GroupCategory item : categories) {
            if (item.getCategoryId() == categoryId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Exact names are searched across all categories before any localized name. A later exact
     * match therefore beats an earlier localized one. Any throwable, for example a category with a
     * null name, makes the method return null.
     */
    public GroupCategory findCategoryByName(String name) {
        try {

            for (GroupCategory cat : categories) {
                if (cat.getName().equals(name)) {
                    return cat;
                }
            }

            for (GroupCategory cat : categories) {
                if (cat.getLocalizedName() != null && cat.getLocalizedName().equals(name)) {
                    return cat;
                }
            }

        } catch (Throwable t) {

        }
        return null;
    }

    public List<GroupCategory> getCategories() {
        return categories;
    }

    public List<GroupCategory> getMainCategories() {
        return mainCategories;
    }

    @Override
    public void loadStateFromOriginalStream(long originalStreamPayloadBytes, InputStream is) throws IOException, JSONException {
        super.loadStateFromOriginalStream(originalStreamPayloadBytes, is);

        // Appends to the existing lists without clearing them, so loading into an already filled
        // instance adds the categories again.
        for (int i = 0; i < mJSONArray.length(); i++) {
            GroupCategory cat = GroupCategory.fromJSON(mJSONArray.getJSONObject(i));
            this.categories.add(cat);
            if (cat.isMainCategory()) {
                this.mainCategories.add(cat);
            }
        }

    }

    @Override
    public void p4pCacheDeserialize(DataInput di) throws Exception {
        int version = di.readInt();
        if (version != P4P_CACHE_VERSION) {
            // Rejects cache data written with another layout before any category is read.
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }

        // The count read here bounds the loop; each GroupCategory reads its own fields and must
        // consume exactly what its serializer wrote.
        int catSize = di.readInt();
        for (int i = 0; i < catSize; i++) {
            GroupCategory gc = new GroupCategory();
            gc.p4pCacheDeserialize(di);
            categories.add(gc);
            if (gc.isMainCategory()) {
                this.mainCategories.add(gc);
            }
        }

    }

    @Override
    public void p4pCacheSerialize(DataOutput dataOutput) throws IOException {
        // The order version, count, then categories must match p4pCacheDeserialize exactly. Main
        // categories are not written, since the flag on each category recreates them.
        dataOutput.writeInt(P4P_CACHE_VERSION);

        int catSize = categories.size();
        dataOutput.writeInt(catSize);
        for (int i = 0; i < catSize; i++) {
            categories.get(i).p4pCacheSerialize(dataOutput);
        }
    }
}
