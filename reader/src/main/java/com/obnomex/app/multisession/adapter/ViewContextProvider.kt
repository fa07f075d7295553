package com.obnomex.app.multisession.adapter

import android.content.Context
import android.view.View

/**
 * Supplies the context of the given view when invoked.
 */
private class ViewContextProvider(
        private val view: View
) : () -> Context {
    /**
     * Reads the context on every call rather than capturing it once.
     */
    override fun invoke(): Context = view.context
}
