/*
 * Wraps OkHttp for the app: it hands out configured clients, wraps each call in a fluent
 * RequestBuilder, and turns the raw reply into a Response through a pluggable ResponseProcessor. A
 * caller picks GET, HEAD or POST, then adds headers, a body and a processor, and build() yields a
 * Request run by execSync or execAsync. The p4p variants first pass the uri through
 * setupP4PHttpStdParams and use the digest-authorized client. The processor fills the Response's
 * string, bytes or files and records its own failures as processing errors, while transport
 * failures become communication errors. Authorized clients are kept in a map keyed by their
 * credentials and reused.
 */
package com.obnomex.p4p.core;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;
import com.obnomex.BuildTypeSettings;
import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PHttp {

    private OkHttpClient mHttpClient;

    public static final boolean DBG = false;
    public static final String TAG = "P4PHttp";
    public static final String HTTP_UA_HEADER = "User-Agent";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType BINARY_FILE = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    public static final String EV_ASYNC_REQUEST_DONE = "P4PHttp_asyncReqDone";
    /**
     * Timeouts in milliseconds, read only when a client is built; changing them affects clients
     * built afterwards, not ones already held in mAuthorizedHttpClients.
     */
    public int HTTP_CONNECTION_TIMEOUT_MILLIS = 30000;
    public int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60000;
    public int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60000;

    /**
     * Authorized clients keyed by credential string; digest keys are username+password, and basic
     * keys carry the BasicHttpAuth- prefix so the two kinds for the same credentials get separate
     * entries.
     */
    private HashMap<String, OkHttpClient> mAuthorizedHttpClients = new HashMap<>();

    /**
     * Package-private, so instances are created from within com.obnomex.p4p.core.
     */
    P4PHttp() {}

    public OkHttpClient getBaseHttpClient() {

        // Returns mHttpClient when it is non-null; otherwise a client is built with the three
        // timeouts (30 s connect, 60 s read and write by default) and the build type's network
        // interceptor.
        if (mHttpClient != null) return mHttpClient;

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout  (HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout (HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                ;

        BuildTypeSettings.addNetworkInterceptor(builder);

        OkHttpClient client = builder.build();

        return client;
    }


    public OkHttpClient getAuthorizedHttpClient(String username, String password) {

        // For username "a" and password "b" the key is "ab"; a hit returns the stored client
        // without building a new one.
        String authId = username + password;
        OkHttpClient cachedClient = mAuthorizedHttpClients.get(authId);
        if (cachedClient != null) return cachedClient;

        OkHttpClient base = getBaseHttpClient();

        // The digest authenticator answers server authentication challenges with these
        // credentials; derived from the base client, the new client shares its setup.
        final Authenticator authenticator = new DigestAuthenticator(new Credentials(username, password));

        OkHttpClient.Builder builder = base.newBuilder()
                .connectTimeout    (HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout       (HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout      (HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .authenticator     (authenticator)
                ;

        BuildTypeSettings.addNetworkInterceptor(builder);

        OkHttpClient client = builder.build();

        mAuthorizedHttpClients.put(username + password, client);

        return client;
    }

    public OkHttpClient getAuthorizedHttpClientBasicAuth(String username, String password) {
        // Same flow as getAuthorizedHttpClient, but with BasicAuthenticator, which gives up after
        // the third response in a chain.
        String authId = "BasicHttpAuth-" + username + password;

        OkHttpClient cachedClient = mAuthorizedHttpClients.get(authId);
        if (cachedClient != null) return cachedClient;

        OkHttpClient base = getBaseHttpClient();

        final Authenticator authenticator = new BasicAuthenticator(username, password);

        OkHttpClient.Builder builder = base.newBuilder()
                .connectTimeout    (HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout       (HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout      (HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .authenticator     (authenticator)
                ;

        BuildTypeSettings.addNetworkInterceptor(builder);

        OkHttpClient client = builder.build();

        mAuthorizedHttpClients.put(authId, client);

        return client;
    }

    public OkHttpClient getP4PHttpClient() {
        // Digest-authorized client using the app's configured HTTP credentials; after the first
        // call it comes from the map.
        return getAuthorizedHttpClient(App.get().getAppConsts().HTTP_USERNAME(), App.get().getAppConsts().HTTP_PASSWORD());
    }

    public OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient httpClient) {
        // newBuilder leaves the passed client unchanged; each call creates a fresh
        // MemoryCookieJar, so cookies are shared only among calls made on the returned client.
        OkHttpClient.Builder b = httpClient.newBuilder()
                .cookieJar(new MemoryCookieJar());

        BuildTypeSettings.addNetworkInterceptor(b);

        return b.build();
    }

    /* GET */

    public RequestBuilder GET(String sUrl) {
        // The string overloads parse with Uri.parse and delegate to the Uri versions, which use
        // the base client with no authenticator.
        return GET(Uri.parse(sUrl));
    }

    public RequestBuilder HEAD(String sUrl) {
        return HEAD(Uri.parse(sUrl));
    }

    /*POST*/

    public RequestBuilder POST(String sUrl) {
        return POST(Uri.parse(sUrl));
    }

    /* ===================================================  */
    /* ====== OK_HTTP TRANSLATIONS ====== */
    /* ===================================================  */

    public RequestBuilder GET(String sUrl, OkHttpClient client) {
        // These overloads take an explicit client, for example one returned by
        // addBasicCookieJarToHttpClient.
        return GET(Uri.parse(sUrl), client);
    }

    public RequestBuilder HEAD(String sUrl, OkHttpClient client) {
        return HEAD(Uri.parse(sUrl), client);
    }

    public RequestBuilder POST(String sUrl, OkHttpClient client) {
        return POST(Uri.parse(sUrl), client);
    }

    public RequestBuilder GET(Uri uri, OkHttpClient client) {
        // The full uri, query included, becomes the URL; GET is the OkHttp builder's default
        // method, so nothing more is set here.
        okhttp3.Request.Builder okReqB = new okhttp3.Request.Builder().url(uri.toString());
        RequestBuilder rBuilder = new RequestBuilder(uri, METHOD.GET, okReqB, client);

        return rBuilder;
    }

    public RequestBuilder HEAD(Uri uri, OkHttpClient client) {
        okhttp3.Request.Builder okReqB = new okhttp3.Request.Builder().url(uri.toString());
        RequestBuilder rBuilder = new RequestBuilder(uri, METHOD.HEAD, okReqB, client);

        return rBuilder;
    }

    public RequestBuilder POST(Uri uri, OkHttpClient client) {

        // query params are sent as form params, so the url is built without them
        String scheme = uri.getScheme();
        String authority = uri.getEncodedAuthority();
        String path = uri.getEncodedPath();
        String newUriStr = scheme + "://" + authority + path;

        okhttp3.Request.Builder okReqB = new okhttp3.Request.Builder().url(newUriStr);
        RequestBuilder rBuilder = new RequestBuilder(uri, METHOD.POST, okReqB, client);

        return rBuilder;
    }

    /* === P4P SPECIFIC STUFF === */

    public RequestBuilder p4pGET(String sUrl) {
        return p4pGET(Uri.parse(sUrl));
    }

    public RequestBuilder p4pHEAD(String sUrl) {
        return p4pHEAD(Uri.parse(sUrl));
    }

    public RequestBuilder p4pPOST(String sUrl) {
        return p4pPOST(Uri.parse(sUrl));
    }


    public RequestBuilder p4pGET(Uri uri) {
        // The uri returned by setupP4PHttpStdParams is used before the method builder runs, so for
        // POST any query params it carries end up as form params.
        uri = App.get().p4pInstanceParams().setupP4PHttpStdParams(uri);
        return GET(uri, getP4PHttpClient());
    }

    public RequestBuilder p4pHEAD(Uri uri) {
        uri = App.get().p4pInstanceParams().setupP4PHttpStdParams(uri);
        return HEAD(uri, getP4PHttpClient());
    }

    public RequestBuilder p4pPOST(Uri uri) {
        uri = App.get().p4pInstanceParams().setupP4PHttpStdParams(uri);
        return POST(uri, getP4PHttpClient());
    }



    /* ===================================================  */
    /* ====== PRE-DEFINED HTTP METHOD BUILDERS ====== */

    public RequestBuilder GET(Uri uri) {
        return GET(uri, getBaseHttpClient());
    }

    public RequestBuilder HEAD(Uri uri) {
        return HEAD(uri, getBaseHttpClient());
    }

    public RequestBuilder POST(Uri uri) {
        return POST(uri, getBaseHttpClient());
    }

    /* ===== HELPERS ===== */
    public static int responseCount(okhttp3.Response response) {
        // Counts this response and each prior one in its chain, so a reply that followed two
        // earlier ones yields 3; the authenticators stop retrying at that count.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /* ===================================================  */
    /* ====== HTTP RESPONSE PROCESSORS ====== */

    public interface ResponseProcessor {
        /**
         * Runs once per execution after the HTTP call returns; it fills the given Response and
         * returns it, and the implementations here catch their own errors and store them through
         * setProcessingError instead of throwing.
         */
        public Response processResponse(Response p4pResponse);
    }

    /**
     * Streams the body as UTF-8 into processJson through Gson's JsonReader and a 32 KB buffer, so
     * the whole body need not be held in memory; the body is closed in finally whether processJson
     * succeeds or throws.
     */
    public static abstract class GSONStreamProcessor implements ResponseProcessor {

        protected final String mStreamEncoding = "utf-8";

        public abstract void processJson(JsonReader jr);

        @Override
        public final Response processResponse(Response response) {
            try {
                long contLen = response.mOkResponse.body().contentLength();

                BufferedInputStream bis = new BufferedInputStream(response.mOkResponse.body().byteStream() , 32 * 1024); // 32KB
                InputStreamReader isr = new InputStreamReader(bis, mStreamEncoding);
                JsonReader jr = new JsonReader(isr);

                processJson(jr);

                jr.close();


            } catch (Throwable t) {
                response.setProcessingError(t);

            } finally {
                response.mOkResponse.body().close();
            }

            return response;
        }

    }

    /**
     * Reads only the first entry of a zip body and stores it as a UTF-8 string in
     * mRespContentString; with no entries it returns early with the string still null and no
     * error, and finally still closes the body.
     */
    public static class ZippedTxtFileProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response response) {

            try {
                BufferedInputStream bis = new BufferedInputStream(response.mOkResponse.body().byteStream());
                ZipInputStream zipStream = new ZipInputStream(bis);

                ZipEntry ze = zipStream.getNextEntry();

                if (ze == null) return response;

                byte[] buf = new byte[1024 * 100];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int len;

                // Copies the entry in 100 KB chunks until read returns -1, which marks the end of
                // the current entry.
                while ((len = zipStream.read(buf, 0, buf.length)) >= 0) {
                    os.write(buf, 0, len);
                }

                zipStream.closeEntry();
                zipStream.close();
                os.close();

                byte[] fileBytes = os.toByteArray();
                String newTxtStr = new String(fileBytes, "utf-8");

                response.mRespContentString = newTxtStr;

            } catch (Throwable t) {
                response.setProcessingError(t);
            } finally {
                response.mOkResponse.body().close();
            }

            return response;
        }
    }

    // !!! DOES NOT CREATE PARENT FOLDER if it doesnt exist
    public static class DownloadFileProcessor implements ResponseProcessor {

        protected File mTargetFile;

        public DownloadFileProcessor(File targetFile) {
            mTargetFile = targetFile;
        }

        @Override
        public Response processResponse(Response response) {
            FileOutputStream fOut = null;
            try {
                InputStream inStream = response.mOkResponse.body().byteStream();

                byte[] buf = new byte[1024 * 100];

                // An existing target is deleted first, then written from scratch.
                if (mTargetFile.exists()) mTargetFile.delete();
                fOut = new FileOutputStream(mTargetFile);

                // The first chunk comes from a plain read and later ones from
                // FilesUtil.readStreamToFillBuffer; the loop ends once a read returns a negative
                // length, and after any chunk shorter than the 100 KB buffer the thread sleeps 5
                // ms before reading on.
                int len = inStream.read(buf, 0, buf.length);
                while (len >= 0) {
                    fOut.write(buf, 0, len);
                    if (len < buf.length) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) { }
                    }
                    len = FilesUtil.readStreamToFillBuffer(inStream, buf);
                }

                inStream.close();
                fOut.flush();
                fOut.close();

            } catch (Throwable t) {
                response.setProcessingError(t);
            } finally {
                // The body is closed on every path; fOut is closed again here because an error
                // before the normal close would leave it open, and a second close of a
                // FileOutputStream does nothing.
                response.mOkResponse.body().close();
                try {
                    if (fOut != null) fOut.close();
                } catch (IOException ignored) { }
            }

            return response;
        }
    }

    public static class DownloadZipProcessor implements ResponseProcessor {

        protected File mTargetDir;

        /**
         * Protected, so outside this package the processor is created through a subclass.
         */
        protected DownloadZipProcessor(File targetDir) {
            mTargetDir = targetDir;
        }

        @Override
        public Response processResponse(Response response) {

            ZipInputStream stream = null;
            try {

                // Creates the target dir with its parents when missing; if that fails, the
                // IOException ends up as a processing error.
                if (!mTargetDir.isDirectory() && !mTargetDir.mkdirs()) {
                    throw new IOException("Unable to acquire target dir: " + mTargetDir.getAbsolutePath());
                }

                int BUFFER = 8192;
                byte data[] = new byte[BUFFER];
                InputStream is = response.mOkResponse.body().byteStream();

                stream = new ZipInputStream(new BufferedInputStream(is, BUFFER));
                // Each entry's canonical path must equal the target dir or lie under it; canonical
                // paths resolve .. and symlinks, so an entry ../x under /data/out resolves to
                // /data/x and stops extraction, leaving the entries already written in place.
                String targetDirPath = mTargetDir.getCanonicalPath();
                ZipEntry ze;
                while ((ze = stream.getNextEntry()) != null) {
                    File file = new File(mTargetDir, ze.getName());
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(targetDirPath) && !filePath.startsWith(targetDirPath + File.separator)) {
                        throw new SecurityException("zt"); // ZipTraversal
                    }

                    if (ze.isDirectory()) {
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        // Parents are made for file entries as well, since a zip can list a file
                        // before, or without, its directory entry.
                        if (!file.getParentFile().isDirectory()) {
                            file.getParentFile().mkdirs();
                        }
                        // Existing files are overwritten; try-with-resources flushes and closes
                        // the buffered stream, and finally closes the underlying stream again.
                        FileOutputStream fOs = new FileOutputStream(file, false);
                        try(BufferedOutputStream fos = new BufferedOutputStream(fOs, BUFFER)) {
                            int count;
                            // -1 here marks the end of the current entry, not of the whole
                            // archive.
                            while ((count = stream.read(data, 0, BUFFER)) != -1) {
                                fos.write(data, 0, count);
                            }
                            stream.closeEntry();
                        }
                        finally {
                            fOs.flush();
                            fOs.close();
                        }
                    }
                }
            } catch (Throwable t) {
                response.setProcessingError(t);
            } finally {
                // Closing the zip stream also closes the body stream it wraps; close errors are
                // ignored so they cannot replace an extraction error.
                try {
                    if (stream != null) stream.close();
                } catch (Throwable later) { }
            }

            return response;
        }
    }

    public static class StringResponseProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response response) {
            try {
                // string() reads the whole body, decodes it by the response charset (UTF-8 when
                // none is given) and closes the body.
                response.mRespContentString  = response.mOkResponse.body().string();
            }  catch (Throwable t) {
                response.setProcessingError(t);
            }

            return response;
        }
    }

    public static class BytesResponseProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response response) {
            try {
                // bytes() loads the whole body into memory and closes it.
                response.mRespContentBytes = response.mOkResponse.body().bytes();
            }  catch (Throwable t) {
                response.setProcessingError(t);
            }

            return response;
        }
    }

    /* /////// INNER ///////// */

    static final class MemoryCookieJar implements CookieJar {

        /**
         * Only the host name is used as the key, so cookie path, domain and expiry are not
         * consulted, and cookies last only as long as this jar.
         */
        final HashMap<String, List<Cookie>> cookies = new HashMap<>(); // filled from responses, keyed by host

        @Override
        public final synchronized List<Cookie> loadForRequest(HttpUrl httpUrl) {
            // Returns the stored list itself, or a new empty list for a host with nothing stored.
            List<Cookie> cookies = this.cookies.get(httpUrl.host());
            if (cookies == null) cookies = new ArrayList<>();
            return cookies;
        }

        @Override
        public final synchronized void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            // Each response replaces the host's whole list, so earlier cookies missing from this
            // list are dropped; both methods lock on the jar.
            cookies.put(httpUrl.host(), list);
        }
    }

    /* ///// ИНКАПСУЛЬРОВАННЫЙ БИЛДЕР ХТТП ЗАПРОСА ///// */

    public enum METHOD {
        GET, POST, PUT, HEAD
    }

    /**
     * A request ready to run, typed by the result object that processes its response (read by the
     * caller after execSync). A RequestBuilder is one.
     */
    public interface Call<T> {
        Response execSync();
    }

    /**
     * Collects method, headers, body and processor, and build() applies them to the prepared
     * OkHttp builder and client; withBasicAuth and withTrustedCerts swap mOkHttpClient for a
     * derived copy, so they must be called before build or execSync.
     */
    @SuppressWarnings("rawtypes")
    public static class RequestBuilder implements Call {

        protected METHOD mMethod;
        protected Uri mUri;

        /**
         * Null unless setHeaders was called; when set, build replaces every header already on the
         * OkHttp builder with these.
         */
        protected Map<String, String> mForceHeaders;
        /**
         * Applied after the force headers, one value per name; a later addHeader with the same
         * name replaces the earlier value.
         */
        protected Map<String, String> mAddHeaders = new HashMap<>();

        /**
         * Query params of a POST uri, copied in the constructor; in build they override
         * mPostFormParams entries of the same name.
         */
        protected Map<String, String> mPostFormParamsFromUri = new HashMap<>();

        protected Map<String, String> mPostFormParams = new HashMap<>(); // final post form params...
        /**
         * Through the post methods, at most one of mPostFile and mAdditionalPostData is set,
         * because each of those methods clears the other.
         */
        protected String mPostFileNameParam;
        protected File mPostFile;
        protected RequestBody mAdditionalPostData;

        protected ResponseProcessor mRespProcessor;

        // PREBUILD...
        protected okhttp3.Request.Builder mOkReqBuilder;
        protected OkHttpClient mOkHttpClient;

        protected RequestBuilder(Uri uri, METHOD method, okhttp3.Request.Builder okReqB, OkHttpClient client) {
            mUri = uri;
            mMethod = method;
            mOkReqBuilder = okReqB;
            mOkHttpClient = client;

            // for POST the query params of the uri are sent as form params
            if (method == METHOD.POST) {
                for (String paramName: uri.getQueryParameterNames()) {
                    // getQueryParameter returns the first value for a name, so for ?a=1&a=2 only
                    // a=1 is kept.
                    String paramVal = uri.getQueryParameter(paramName);
                    mPostFormParamsFromUri.put(paramName, paramVal);
                }
            }
        }


        /* /////////////////////////////////////////////////////////////// */
        /* /////////////////////   INTERMEDIATE METHODS ////////////////// */
        /* /////////////////////////////////////////////////////////////// */

        /* =================  ADD  HEADERS ================= */
        public RequestBuilder addHeader(String name, String value) {
            mAddHeaders.put(name, value);
            return this;
        }

        public RequestBuilder addHeaders(Map<String, String> toCopyFrom) {
            mAddHeaders.putAll(toCopyFrom);
            return this;
        }

        /* =================  SET HEADERS ================= */
        public RequestBuilder setHeaders(Map<String, String> toCopyFrom) { // resets headers (!!!)
            // Null gives an empty force map, which in build clears every header set before it, the
            // User-Agent included.
            if (toCopyFrom == null) {
                mForceHeaders = new HashMap<>();
            } else {
                mForceHeaders = new HashMap<>(toCopyFrom);
            }

            return this;
        }


        /* =================  BUILD  ================= */
        protected Request mReq;
        public Request build() {
            mReq = new Request();
            mReq.mOkHttpClient = mOkHttpClient;

            // HEADERS
            String userAgent = App.get().p4pInstanceParams().getUserAgent();
            // The User-Agent goes first, so mAddHeaders can override it; a non-null mForceHeaders
            // wipes it, because headers() replaces the whole set.
            mOkReqBuilder.header(HTTP_UA_HEADER, userAgent);

            if (mForceHeaders != null) mOkReqBuilder.headers(Headers.of(mForceHeaders));

            if (mAddHeaders != null) {
                for (String headerName: mAddHeaders.keySet()) {
                    String headerVal = mAddHeaders.get(headerName);
                    // header() replaces any value with that name instead of appending a second
                    // one.
                    mOkReqBuilder.header(headerName, headerVal);
                }
            }

            // DATA :

            if (mMethod == METHOD.GET) {
                // do nothing
            }


            else if (mMethod == METHOD.HEAD) {
                // head() switches the OkHttp request to HEAD and removes any body.
                mOkReqBuilder.head();
            }


            else if (mMethod == METHOD.POST) {

                // ADD ALL param-values from URI
                HashMap<String, String> finalParams = new HashMap<>(mPostFormParams);

                // Uri params are put last so they win: postParams {a=1} with ?a=2 sends a=2.
                for (Map.Entry<String, String> e: mPostFormParamsFromUri.entrySet()) {
                    finalParams.put(e.getKey(), e.getValue());
                }

                // With no params at all this still posts an empty form body.
                if (mAdditionalPostData == null && mPostFile == null) {

                    // SIMPLE STRING FORM PARAMS...
                    FormBody.Builder b = new FormBody.Builder();
                    for (Map.Entry<String, String> e: finalParams.entrySet()) {
                        b.add(e.getKey(), e.getValue());
                    }

                    FormBody body = b.build();
                    mOkReqBuilder.post(body);
                }

                // mostly for raw json post data, but in theory quite usable for MultipartBody(s)
                else if (mAdditionalPostData != null) {

                    // The raw body is sent alone when there are no params; otherwise a multipart
                    // form carries the params first and the raw body as an unnamed last part.
                    if (finalParams.isEmpty()) {
                        mOkReqBuilder.post(mAdditionalPostData);

                    } else {
                        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        for (Map.Entry<String, String> e: finalParams.entrySet()) {
                            b.addFormDataPart(e.getKey(), e.getValue());
                        }

                        b.addPart(mAdditionalPostData);
                        MultipartBody body = b.build();

                        mOkReqBuilder.post(body);
                    }


                }

                else if (mPostFile != null && mPostFileNameParam != null) {
                    MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (Map.Entry<String, String> e: finalParams.entrySet()) {
                        b.addFormDataPart(e.getKey(), e.getValue());
                    }

                    // The file goes under mPostFileNameParam as application/octet-stream, with its
                    // own name as the filename, and is read from disk when the request body is
                    // written.
                    final RequestBody fileBody = RequestBody.create(BINARY_FILE, mPostFile);
                    RequestBody body = b.addFormDataPart(mPostFileNameParam, mPostFile.getName(), fileBody).build();

                    mOkReqBuilder.post(body);
                }
            }

            // The OkHttp request is fixed here, so header, body or client changes made after build
            // do not reach this Request.
            mReq.mOkRequest = mOkReqBuilder.build();

            // Without a chosen processor, the body is read as a string.
            if (mRespProcessor == null) {
                mReq.mResponseProcessor = new StringResponseProcessor();
            } else {
                mReq.mResponseProcessor = mRespProcessor;
            }

            return mReq;
        }

        public Response execSync() {
            // Builds anew on every call and runs the new Request synchronously.
            return build().execSync();
        }


        /* ==================================================== */
        /* ================ POST DATA ====================== */
        /* ================================================= */

        public RequestBuilder postParams(Map<String, String> formParams) {
            // Merges with earlier params, replacing same names; uri query params still override
            // these in build.
            mPostFormParams.putAll(formParams);
            return this;
        }

        public RequestBuilder postPlainText(String plainText) {
            mPostFile = null;
            mPostFileNameParam = null;
            // Replaces any file or JSON set earlier; sent as UTF-8 text/plain, either alone or as
            // the last multipart part when form params exist.
            mAdditionalPostData = RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, plainText);
            return this;
        }

        public RequestBuilder postDataJSON(JSONArray json) {
            return postDataJSON(json.toString());
        }

        public RequestBuilder postDataJSON(String json) {
            mPostFile = null;
            mPostFileNameParam = null;

            // Sent as application/json with UTF-8 charset, following the same alone-or-last-part
            // rule as plain text.
            mAdditionalPostData = RequestBody.create(JSON, json);
            return this;
        }

        public RequestBuilder postDataJSON(JSONObject json) {
            return postDataJSON(json.toString());
        }

        public RequestBuilder postDataFile(String fileParamName, File postFile) {
            // Clearing the raw data makes build take the file branch; both arguments must be
            // non-null for build to attach the file.
            mAdditionalPostData = null;
            mPostFileNameParam = fileParamName;
            mPostFile = postFile;

            return this;
        }


        /* =================  RESP PROCESSING ================= */

        public RequestBuilder processResponseAsString() {
            // Each of the processResponse and saveResponse methods replaces the processor chosen
            // before, so only the last one runs.
            mRespProcessor = new StringResponseProcessor();
            return this;
        }

        public RequestBuilder processResponseAsBytes() {
            mRespProcessor = new BytesResponseProcessor();
            return this;
        }

        public RequestBuilder processResponseAsZippedTxtFile() {
            mRespProcessor = new ZippedTxtFileProcessor();
            return this;
        }

        public RequestBuilder saveResponseAsFile(File toFile) {
            mRespProcessor = new DownloadFileProcessor(toFile);
            return this;
        }

        public RequestBuilder processResponseWith(ResponseProcessor processor) {
            // Null here falls back to StringResponseProcessor in build.
            mRespProcessor = processor;
            return this;
        }

        /* ===================  SECURITY  =================== */

        public RequestBuilder withBasicAuth(String login, String pass) {
            // Copies the current client with BuilderBasicAuthenticator, replacing any
            // authenticator it had, such as the digest one on p4p requests; the copy is not added
            // to mAuthorizedHttpClients.
            OkHttpClient.Builder b = mOkHttpClient.newBuilder().authenticator(new BuilderBasicAuthenticator(login, pass));

            mOkHttpClient = b.build();

            return this;
        }


        public RequestBuilder withTrustedCerts(String ... cers) {
            // Null or no arguments leave the client unchanged.
            if (cers == null || cers.length == 0) return this;

            SSLSocketFactory sSLSocketFactory;
            X509TrustManager trustManager;
            try {
                // CryptoUtil.trustManagerForCertificates builds a trust manager from the given
                // strings, and it becomes the only trust manager of the derived client's TLS
                // context.
                trustManager = CryptoUtil.trustManagerForCertificates("KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray(), cers);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                sSLSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Setup failures surface as an unchecked exception from this builder call, not as
                // a response error.
                throw new RuntimeException(e);
            }

            OkHttpClient.Builder b = mOkHttpClient.newBuilder().sslSocketFactory(sSLSocketFactory, trustManager);
            mOkHttpClient = b.build();

            return this;
        }

    }

    /**
     * Holds either an OkHttp response plus whatever its processor extracted, or a communication
     * error with no OkHttp response; processing failures are stored alongside a present OkHttp
     * response.
     */
    public static class Response {

        protected okhttp3.Response mOkResponse = null;

        protected String mRespContentString = null;
        protected byte[] mRespContentBytes = null;

        protected Throwable mCommError = null;
        protected Throwable mProcessingError = null;

        protected Request mRequest;

        protected Response(Request origRequest, okhttp3.Response response) {
            mRequest = origRequest;

            mOkResponse = response;
        }

        public byte[] getContentBytes() {
            return mRespContentBytes;
        }

        // PROCESSING errors - such as OOM, or IOException : Response ended prematurely
        // CommErrors - such as connection loss, reconnection errors

        protected Response(Request errenousRequest, Throwable commError) { // or processing error
            // mOkResponse stays null, so code() is -1, headers() is null, and commOk() and
            // success() are both false.
            mRequest = errenousRequest;

            mCommError = commError;
        }



        public Request getRequest() {
            return mRequest;
        }

        public int code() {
            if (mOkResponse == null) return -1;
            return mOkResponse.code();
        }

        public Headers headers() {
            if (mOkResponse == null) return null;
            return mOkResponse.headers();
        }

        public boolean commOk() {
            // True once a reply arrived, even with a processing error or a non-2xx status.
            return mOkResponse != null && mCommError == null;
        }

        public boolean success() {
            // Also false after a processing error; the HTTP status is not checked, so a 404 whose
            // body was read counts as success.
            return mOkResponse != null && mCommError == null && mProcessingError == null;
        }

        public Throwable getError() {
            // The communication error takes precedence; the result is null when neither kind of
            // error happened.
            if (mCommError != null) return mCommError;
            else return mProcessingError;
        }

        public String getContentStr() {

            return mRespContentString;
        }

        public void setProcessingError(Throwable t) {
            mProcessingError = t;
        }
    }


    // """""""""""""""" Request """""""""""""""""""""

    public static class Request {

        protected ResponseProcessor mResponseProcessor;

        protected okhttp3.Request mOkRequest;
        protected OkHttpClient mOkHttpClient;

        /**
         * Set while a run is active; execSync uses it to refuse a second concurrent run.
         */
        protected AtomicBoolean mIsInProgress = new AtomicBoolean(false);

        /**
         * Result of the latest run, which async callers read after EV_ASYNC_REQUEST_DONE is
         * posted.
         */
        protected Response mLastResponse;

        protected Request() {

        }

        public boolean isInProgress() {
            return mIsInProgress.get();
        }

        public Response execSync() {

            // getAndSet checks and claims the flag in one atomic step; if another run holds it,
            // this returns null at once instead of waiting, so callers must handle null.
            if (!mIsInProgress.getAndSet(true)) {
                mIsInProgress.set(true);

                try {
                    // execute() blocks until the reply arrives, and the processor then reads the
                    // body on this same thread.
                    final okhttp3.Response okResponse = mOkHttpClient.newCall(mOkRequest).execute();
                    final Response p4pResp = new Response(Request.this, okResponse);

                    mLastResponse = mResponseProcessor.processResponse(p4pResp);

                } catch (Throwable t) {
                    // Transport failures and anything a processor throws both become a
                    // communication-error Response, and the flag is cleared before returning.
                    final Response errenousResponse = new Response(this, t);
                    mLastResponse = errenousResponse;
                    mIsInProgress.set(false);

                    return mLastResponse;
                }

            } else {
                return null;
            }

            mIsInProgress.set(false);

            return mLastResponse;
        }

        public void execAsync() {

            // Unlike execSync, this sets the flag without checking it, so a second execAsync on
            // the same Request starts another call.
            mIsInProgress.set(true);
            okhttp3.Call c = mOkHttpClient.newCall(mOkRequest);
            c.enqueue(new Callback() {
                @Override public final void onFailure(okhttp3.Call call, IOException e) {
                    mLastResponse = new Response(Request.this, e);
                    mIsInProgress.set(false);

                    // The Request itself is the event payload; listeners read getLastResponse from
                    // it.
                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                }

                @Override public final void onResponse(okhttp3.Call call, okhttp3.Response okHttpResponse) {

                    try {
                        final Response response = new Response(Request.this, okHttpResponse);
                        final Response processedResponse  = mResponseProcessor.processResponse(response);

                        mLastResponse = processedResponse;
                    } catch (Throwable t) {
                        // A throwing processor yields a communication-error response here too;
                        // finally clears the flag before posting, so listeners see isInProgress
                        // false.
                        mLastResponse = new Response(Request.this, t);
                    }

                    finally {
                        mIsInProgress.set(false);
                        EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                    }
                }
            });
        }

        public Response getLastResponse() {
            return mLastResponse;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "mResponseProcessor=" + (mResponseProcessor == null ? "null" : mResponseProcessor) +
                    ", mIsInProgress=" + mIsInProgress +
                    ", mLastResponse=" + (mLastResponse == null ? "null" : mLastResponse) +
                    ", mOkRequest=" + (mOkRequest != null ? mOkRequest : "null") +
                    '}';
        }
    }


    // =============== UTILITY P4P HTTP-RESULTS ========================== //

    public static abstract class P4PResult implements P4PHttp.ResponseProcessor {

        /**
         * The JSON getters set this before reading, even when they return null or throw, so it
         * marks that parsing was attempted, not that it succeeded.
         */
        protected boolean mReady = false;
        /**
         * Stays 0 until a successful response is read; a failed response leaves the previous
         * value.
         */
        protected int mHttpCode;

        protected boolean mCommOk;

        protected Throwable mThrownError;

        public int getHttpCode() {
            return mHttpCode;
        }

        public boolean ready() {
            return mReady;
        }

        public Throwable getThrownError() { return mThrownError; }

        public boolean httpOk() {
            // Only exactly 200 counts, so 201 or 204 give false.
            return mCommOk && (mHttpCode == 200);
        }

        protected JSONArray getResponseAsJSONArray(Response resp) throws JSONException {
            mReady = true;
            String stringResponse = getResponseAsString(resp);
            if (stringResponse == null) return null;
            // Surrounding whitespace is trimmed first; malformed text throws JSONException to the
            // caller.
            return new JSONArray(stringResponse.trim());
        }

        protected JSONObject getResponseAsJSONObject(Response resp) throws JSONException {
            mReady = true;
            String stringResponse = getResponseAsString(resp);
            if (stringResponse == null) return null;

            stringResponse = stringResponse.trim();
            // A top-level array yields its first element, or null for []; getJSONObject throws if
            // that element is not an object.
            if (stringResponse.startsWith("[")) {
                JSONArray ja = new JSONArray(stringResponse);
                if (ja.length() > 0) return ja.getJSONObject(0);
                else  return null;

            } else {
                return new JSONObject(stringResponse);
            }
        }

        protected String getResponseAsString(Response resp) { // NOTE: mReady NOT(!!!) set

            // Reads the OkHttp body directly, so the body must not have been consumed before this
            // call.
            if (resp.success()) {
                mHttpCode = resp.code();
                mCommOk = true;
                try {
                    return resp.mOkResponse.body().string();
                } catch (IOException e) {
                    mThrownError = e;
                    return null;
                }
            } else {
                mCommOk = false;
                // When success() failed only because of a processing error, mCommError is null, so
                // mThrownError becomes null as well.
                mThrownError = resp.mCommError;

                return null;
            }
        }
    }
}
