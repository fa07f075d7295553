// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustConfig: the app token, environment, log level and app
// secret that Adjust.onCreate takes. It keeps only the environment, for the log.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
    }
}
