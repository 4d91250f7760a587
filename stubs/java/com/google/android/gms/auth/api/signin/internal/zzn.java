// Stand-in for the sign-in internals of play-services-auth 8.4.0 (not served by a registry): the
// store of the signed-in account. Build only.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class zzn {
    public static zzn zzae(Context context) {
        return new zzn();
    }

    public void zzb(GoogleSignInAccount account, GoogleSignInOptions options) {
    }
}
