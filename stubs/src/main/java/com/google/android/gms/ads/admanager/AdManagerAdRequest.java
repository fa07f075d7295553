// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdRequest: an Ad Manager ad
// request with custom targeting (key to values) and network extras, made by its Builder. The error codes come
// from AdRequest.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built request holds unmodifiable copies of the Builder's targeting and extras, so later
 * Builder calls leave it unchanged; unlike the real class it offers no getter for either.
 */
public class AdManagerAdRequest extends AdRequest {
    private final Map<String, List<String>> customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(builder.networkExtras));
    }

    public static class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            customTargeting.put(key, values);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
