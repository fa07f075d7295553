package com.obnomex.p4p.inappmsg;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.P4PHttp;

import java.io.File;

/**
 * Processes download by saving to file and post an event to inform (i.e. UI) of new content
 */
final class HtmlContentDownloadProcessor extends P4PHttp.DownloadFileProcessor {

    final InappMessage message;

    HtmlContentDownloadProcessor(File target, InappMessage message) {
        super(target);
        this.message = message;
    }


    @Override
    public final P4PHttp.Response processResponse(P4PHttp.Response response) {
        // The base class writes the target file first, so listeners of the event below find the
        // content already on disk.
        response = super.processResponse(response);
        if (response != null && response.success()) {
            // Request successful, content was stored; send event.
            EV.post("evInappMessageContentUpdated", message);
        }
        return response;
    }

}
