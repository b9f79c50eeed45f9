// Stand-in for the device's WebView package, which Robolectric lacks: no WebView feature is supported.
package com.drabedor.bigbazar;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return false;
    }
}
