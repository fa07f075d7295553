/*
 * Pairs a question string resource with its answer string resource.
 */
package com.obnomex.app.multisession.model

import androidx.annotation.StringRes

data class Question(@StringRes val question: Int, @StringRes val answer: Int)
