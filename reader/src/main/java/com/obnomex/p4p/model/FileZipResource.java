/*
 * Downloads a zip resource to its target file through P4PHttp's zip processor and then acts on the
 * result. On success it stamps the target with the resource's modification time and reports the
 * download. On failure it resets the time of any existing target file or directory to zero and
 * reports the failure.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FilesUtil;

public class FileZipResource extends FileResource
{
	protected FileZipResource(String name, String url, String modified) {
		super(name, url, modified);
	}


	@Override
	protected P4PHttp.ResponseProcessor getDownloadFileProcessor() {
		return new P4PHttp.DownloadZipProcessor(this.getTargetFile()) {
			@Override
			public final P4PHttp.Response processResponse(P4PHttp.Response resp) {
				resp = super.processResponse(resp);
				if(resp!=null && resp.success()) {

					// The download is reported only if setting the time succeeds; otherwise
					// neither callback runs.
					if(FilesUtil.setLastModified(FileZipResource.this.getTargetFile(), FileZipResource.this.getLastModifiedForFile()))
						FileZipResource.this.onResourceDownloaded();
				} else {
					if(FileZipResource.this.getTargetFile().isDirectory() || FileZipResource.this.getTargetFile().isFile()) {
						if (FileZipResource.this.getTargetFile().exists())
							FilesUtil.setLastModified(FileZipResource.this.getTargetFile(), 0);
					}
					FileZipResource.this.onResourceDownloadFailed();
				}
				return resp;
			}
		};
	}

}
