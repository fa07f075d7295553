// Stand-in for ThinDownloadManager's com.thin.downloadmanager.ThinDownloadManager (the library is not served
// here): a small working download queue. Each request is fetched on one of the given number of background
// threads over HttpURLConnection (http/https) or read from a file URI, into its destination file; a resumable
// request continues a partial file with a Range request. Progress, completion and failure reach the request's
// listener on the main looper. Requests run in the order they were added; the priority is kept but not used.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager implements DownloadManager {
    private static final String TAG = "ThinDownloadManager";

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();

    public ThinDownloadManager(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public int add(DownloadRequest request) {
        if (request.destinationUri == null || request.destinationUri.getPath() == null) {
            throw new IllegalArgumentException("DownloadRequest has no destination file URI");
        }
        int id = nextId.getAndIncrement();
        request.downloadId = id;
        Task task = new Task(request);
        synchronized (tasks) {
            tasks.put(id, task);
        }
        executor.execute(task);
        return id;
    }

    @Override
    public int cancel(int downloadId) {
        Task task;
        synchronized (tasks) {
            task = tasks.remove(downloadId);
        }
        if (task == null) {
            return 0;
        }
        task.stop(true);
        return 1;
    }

    @Override
    public void cancelAll() {
        for (Task task : removeAll()) {
            task.stop(true);
        }
    }

    @Override
    public void pauseAll() {
        for (Task task : removeAll()) {
            task.stop(false);
        }
    }

    @Override
    public int query(int downloadId) {
        synchronized (tasks) {
            Task task = tasks.get(downloadId);
            return task == null ? STATUS_NOT_FOUND : task.status;
        }
    }

    private List<Task> removeAll() {
        synchronized (tasks) {
            List<Task> all = new ArrayList<>(tasks.values());
            tasks.clear();
            return all;
        }
    }

    private void remove(Task task) {
        synchronized (tasks) {
            if (tasks.get(task.request.downloadId) == task) {
                tasks.remove(task.request.downloadId);
            }
        }
    }

    /** A failure that ends the download without another try. */
    private static final class DownloadError extends Exception {
        final int code;

        DownloadError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final class Task implements Runnable {
        final DownloadRequest request;
        volatile int status = STATUS_PENDING;
        /** Set by whoever delivers the final callback (or by a pause, which delivers none). */
        final AtomicBoolean ended = new AtomicBoolean(false);
        volatile HttpURLConnection connection;
        int lastProgress = -1;

        Task(DownloadRequest request) {
            this.request = request;
        }

        void stop(boolean notifyCancel) {
            if (!ended.compareAndSet(false, true)) {
                return;
            }
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
            if (notifyCancel && request.statusListener != null) {
                mainHandler.post(() -> request.statusListener.onDownloadFailed(request, ERROR_DOWNLOAD_CANCELLED,
                        "Download cancelled"));
            }
        }

        @Override
        public void run() {
            if (ended.get()) {
                return;
            }
            status = STATUS_STARTED;
            File destination = new File(request.destinationUri.getPath());
            int triesLeft = Math.max(0, request.retryPolicy.maxRetries);
            while (true) {
                try {
                    download(destination);
                    finish(true, 0, null, destination);
                    return;
                } catch (DownloadError e) {
                    finish(false, e.code, e.getMessage(), destination);
                    return;
                } catch (IOException e) {
                    if (ended.get()) {
                        return;
                    }
                    if (triesLeft-- > 0) {
                        Log.d(TAG, "download " + request.downloadId + " retried after " + e);
                        continue;
                    }
                    finish(false, ERROR_HTTP_DATA_ERROR, String.valueOf(e), destination);
                    return;
                }
            }
        }

        private void download(File destination) throws IOException, DownloadError {
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new DownloadError(ERROR_FILE_ERROR, "Cannot create " + parent);
            }
            long existing = (request.downloadResumable && destination.exists()) ? destination.length() : 0;
            status = STATUS_CONNECTING;

            InputStream in;
            long total;
            boolean append;
            String scheme = request.uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                HttpURLConnection c = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection = c;
                c.setConnectTimeout(request.retryPolicy.timeoutMillis);
                c.setReadTimeout(request.retryPolicy.timeoutMillis);
                if (existing > 0) {
                    c.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                int code = c.getResponseCode();
                long length = c.getContentLengthLong();
                if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                    append = true;
                    total = length < 0 ? -1 : existing + length;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    existing = 0;
                    total = length;
                } else if (code == 416 && existing > 0) {
                    // the partial file is already whole
                    c.disconnect();
                    progress(existing, existing);
                    return;
                } else {
                    c.disconnect();
                    throw new DownloadError(ERROR_UNHANDLED_HTTP_CODE, "HTTP " + code + " for " + request.uri);
                }
                in = c.getInputStream();
            } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                File source = new File(request.uri.getPath());
                if (!source.isFile()) {
                    throw new DownloadError(ERROR_FILE_ERROR, "No file " + source);
                }
                total = source.length();
                append = existing > 0 && existing <= total;
                if (!append) {
                    existing = 0;
                }
                in = new FileInputStream(source);
                long skipped = 0;
                while (skipped < existing) {
                    long n = in.skip(existing - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
            } else {
                throw new DownloadError(ERROR_UNHANDLED_HTTP_CODE, "Unsupported URI " + request.uri);
            }

            status = STATUS_RUNNING;
            long done = existing;
            try (InputStream input = in; OutputStream out = new FileOutputStream(destination, append)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    if (ended.get()) {
                        throw new IOException("stopped");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    progress(total, done);
                }
            } finally {
                connection = null;
            }
            if (total >= 0 && done < total) {
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
            progress(done, done);
        }

        private void progress(long total, long done) {
            int percent = total > 0 ? (int) (done * 100 / total) : -1;
            if (percent == lastProgress && percent >= 0) {
                return;
            }
            lastProgress = percent;
            final DownloadStatusListenerV1 listener = request.statusListener;
            if (listener != null && !ended.get()) {
                final int progress = Math.max(percent, 0);
                mainHandler.post(() -> {
                    if (!ended.get()) {
                        listener.onProgress(request, total, done, progress);
                    }
                });
            }
        }

        private void finish(boolean success, int errorCode, String message, File destination) {
            if (!ended.compareAndSet(false, true)) {
                return;
            }
            status = success ? STATUS_SUCCESSFUL : STATUS_FAILED;
            remove(this);
            if (!success) {
                Log.w(TAG, "download " + request.downloadId + " failed: " + errorCode + " " + message);
                if (request.deleteDestinationFileOnFailure) {
                    destination.delete();
                }
            }
            final DownloadStatusListenerV1 listener = request.statusListener;
            if (listener == null) {
                return;
            }
            mainHandler.post(() -> {
                if (success) {
                    listener.onDownloadComplete(request);
                } else {
                    listener.onDownloadFailed(request, errorCode, message);
                }
            });
        }
    }
}
