package com.obnomex.p4p.policies.bookmarks;

/**
 * The builder of {@link InactiveBookmarksPolicy}. That policy stores no bookmarks, so the models
 * built here hold none.
 */
public class InactiveBookmarksModelBuilder extends BookmarksModelBuilder {
}
