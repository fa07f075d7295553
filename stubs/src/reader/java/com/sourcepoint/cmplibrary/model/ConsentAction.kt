// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.model.ConsentAction: the user's
// action in a consent message, which SpClient.onAction hands back. The reader reads none of its members.
package com.sourcepoint.cmplibrary.model

class ConsentAction
