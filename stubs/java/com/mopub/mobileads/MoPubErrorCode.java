// Stand-in for the MoPub SDK (ad services are not rebuilt): load error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL
}
