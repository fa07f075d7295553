/*
 * Cancel listener for the storage chooser: it dismisses the chooser and reruns runStorageCheck,
 * whose unmount events can bring back the failover dialog.
 */
package com.obnomex.p4p.policies.storage;

import android.content.DialogInterface;

final class StorageCheckRetryListener implements DialogInterface.OnClickListener
{
    StorageCheckRetryListener()
    {
        super();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        P4PStorageManager.runStorageCheck(); // run check again, might produce dialog again
    }
}
