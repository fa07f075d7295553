/*
 * Answers OkHttp authentication challenges by resending the failed request with an HTTP Basic
 * Authorization header built from the stored credentials, and stops retrying once the response
 * chain reaches three.
 */
package com.obnomex.p4p.core;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class BasicAuthenticator implements Authenticator {

    final String username;
    final String password;

    BasicAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public final Request authenticate(Route route, Response response) {
        // Counts 1 and 2 allow a retry; at 3, returning null makes OkHttp hand back the last
        // challenge response.
        if(P4PHttp.responseCount(response) >= 3) {
            return null;
        } else {
            String credential = Credentials.basic(this.username, this.password);
            return response.request()
                    .newBuilder()
                    .header("Authorization", credential)
                    .build();
        }
    }

}
