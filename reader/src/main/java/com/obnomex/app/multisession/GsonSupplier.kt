/*
 * Supplies SessionManager's lazy Gson, a new default instance on each call.
 */
package com.obnomex.app.multisession

import com.google.gson.Gson

internal object GsonSupplier : Function0<Gson> {

    override fun invoke(): Gson {
        return Gson()
    }
}
