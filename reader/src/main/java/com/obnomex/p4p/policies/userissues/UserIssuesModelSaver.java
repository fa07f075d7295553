/*
 * Writes a user issues model to an encrypted file named "uim" in the app's base data directory, as
 * the UTF-8 text of the model's JSON form. It is a Runnable so the caller can queue the write on
 * an executor, and it swallows any error raised while opening, encrypting or writing.
 */
package com.obnomex.p4p.policies.userissues;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

final class UserIssuesModelSaver implements Runnable {

    final UserIssuesModel model;

    /**
     * Keeps a reference to the given model; the JSON is taken only when run() executes, so it
     * reflects the model's state at that moment.
     */
    UserIssuesModelSaver(UserIssuesModel userIssueModel) {
        this.model = userIssueModel;
    }

    @Override
    public final void run() {
        OutputStream fos = null;
        try {
            File uimFile = new File(App.get().getStoragePolicy().getBaseDataDir(), "uim");
            fos = FilesUtil.openCryptedFileOutputStream(uimFile, App.get().getAppConsts().GENERAL_MODEL_PASSWORD());
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            pw.write(model.toJson().toString());
            pw.flush();
            pw.close();
        } catch (Throwable e) {
        } finally {
            // Closes the underlying stream again in case writing failed before the writer was
            // closed; if opening failed, fos is null and the resulting exception is ignored here.
            try { fos.close(); } catch (Throwable e) {}
        }

    }
}
