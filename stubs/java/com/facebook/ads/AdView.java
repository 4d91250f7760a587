// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): a banner view.
// There is no ad server, so a banner never fills and the view stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /**
     * Does nothing here; the SDK's AdView requests a banner.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
