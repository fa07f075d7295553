/*
 * Dismiss listener for the storage failover dialog; it clears P4PStorageManager's static dialog
 * reference only when the dismissed dialog is the one recorded there.
 */
package com.obnomex.p4p.policies.storage;

import android.content.DialogInterface;

final class StorageDialogDismissListener implements DialogInterface.OnDismissListener
{
    StorageDialogDismissListener()
    {
        super();
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        if(dialog == P4PStorageManager.mLastShownStorageUnavailableFailoverDialog)
            P4PStorageManager.mLastShownStorageUnavailableFailoverDialog = null;
    }
}
