// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): an ad object.
package com.facebook.ads;

public interface Ad {
}
