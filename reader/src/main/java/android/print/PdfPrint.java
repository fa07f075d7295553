package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (a WebView's) to a PDF file without the system print dialog: lays
 * it out with the given attributes, then writes all pages to path/fileName. It lives in
 * android.print because the layout and write callbacks can only be made from this package. The
 * subclass hears of each step: onContentPrintLayouted once laid out, then onContentPrinted with the
 * file, or onContentPrintFailed when layout or writing fails or is cancelled.
 */
public class PdfPrint {

    private final PrintAttributes mPrintAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        mPrintAttributes = printAttributes;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File path, final String fileName) {
        printAdapter.onLayout(null, mPrintAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                onContentPrintLayouted();
                final File pdfFile = new File(path, fileName);
                final ParcelFileDescriptor fd;
                try {
                    path.mkdirs();
                    fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    onContentPrintFailed();
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(fd);
                                onContentPrinted(pdfFile);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(fd);
                                onContentPrintFailed();
                            }

                            @Override
                            public void onWriteCancelled() {
                                close(fd);
                                onContentPrintFailed();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                onContentPrintFailed();
            }

            @Override
            public void onLayoutCancelled() {
                onContentPrintFailed();
            }
        }, null);
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignore) {
        }
    }

    protected void onContentPrinted(File pdfFile) {
    }

    protected void onContentPrintLayouted() {
    }

    protected void onContentPrintFailed() {
    }
}
