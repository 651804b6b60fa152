/*
 * Stand-in for Google Analytics' HitBuilders: the analytics service is not rebuilt. A built hit
 * is a plain map of its type.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
