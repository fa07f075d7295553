// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.MessageLanguage, with only the
// language the reader uses.
package com.sourcepoint.cmplibrary.model

enum class MessageLanguage {
    GERMAN
}
