/*
 * Provides bold and regular serif typefaces, each loaded from the app context on first use and
 * then reused.
 */
package com.obnomex.app.multisession.util

import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.obnomex.app.R
import com.obnomex.p4p.core.App

object FontUtil {
     /**
      * Nullable, since the font lookup may return null.
      */
     val bold : Typeface? by lazy {
         ResourcesCompat.getFont(
             App.get(),
             R.font.pt_serif_bold
         )

     }

      val regular : Typeface? by lazy {
          ResourcesCompat.getFont(
              App.get(),
              R.font.pt_serif
          )

      }
}
