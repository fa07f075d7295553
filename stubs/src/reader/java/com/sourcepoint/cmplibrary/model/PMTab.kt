// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.PMTab, with only the tab of
// the privacy manager the reader opens.
package com.sourcepoint.cmplibrary.model

enum class PMTab {
    PURPOSES
}
