package com.obnomex.util;

import com.obnomex.p4p.core.App;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The older plain HTTP helper (kept beside P4PHttp): synchronous GET and form POST that give the
 * body as text. No P4P standard params and no Digest auth are added; the clients are P4PHttp's.
 */
public class HttpHelper {

    /**
     * The result of a request; the content is the body text.
     */
    public static class Response<T> {
        protected int mHttpCode;
        protected boolean mCommOk;
        protected T mContent;
        protected Throwable mThrownError;

        /**
         * @return true when the server answered (whatever the code)
         */
        public boolean commStatusOk() {
            return mCommOk;
        }

        /**
         * @return true when the server answered 200
         */
        public boolean httpOK() {
            return mCommOk && mHttpCode == 200;
        }

        public int getHttpCode() {
            return mHttpCode;
        }

        public T getContent() {
            return mContent;
        }

        public Throwable getThrownError() {
            return mThrownError;
        }
    }

    public static OkHttpClient getHttpClient() {
        return App.get().p4pHttp().getBaseHttpClient();
    }

    public static OkHttpClient getAuthorizedHttpClientBasicAuth(String user, String password) {
        return App.get().p4pHttp().getAuthorizedHttpClientBasicAuth(user, password);
    }

    public static Response<String> RequestGet(String url) {
        return RequestGet(getHttpClient(), url);
    }

    public static Response<String> RequestGet(OkHttpClient client, String url) {
        Response<String> res = new Response<>();
        try {
            exec(client, new Request.Builder().url(url).get().build(), res);
        } catch (Throwable t) {
            res.mThrownError = t;
        }
        return res;
    }

    public static Response<String> RequestPost(String url, Map<String, String> params) {
        return RequestPost(getHttpClient(), url, params);
    }

    public static Response<String> RequestPost(OkHttpClient client, String url, Map<String, String> params) {
        Response<String> res = new Response<>();
        try {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null)
                for (Map.Entry<String, String> e : params.entrySet())
                    if (e.getKey() != null && e.getValue() != null)
                        form.add(e.getKey(), e.getValue());
            exec(client, new Request.Builder().url(url).post(form.build()).build(), res);
        } catch (Throwable t) {
            res.mThrownError = t;
        }
        return res;
    }

    private static void exec(OkHttpClient client, Request request, Response<String> res) throws java.io.IOException {
        okhttp3.Response r = client.newCall(request).execute();
        try {
            res.mHttpCode = r.code();
            res.mContent = r.body() != null ? r.body().string() : null;
            res.mCommOk = true;
        } finally {
            r.close();
        }
    }
}
