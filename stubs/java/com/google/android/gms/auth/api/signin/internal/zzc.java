// Stand-in for the sign-in internals of play-services-auth 8.4.0 (not served by a registry): just
// the members that the zzc$1..3 calls name, so that they build. Nothing in the app signs in.
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class zzc {
    /** The options that the client was built with. */
    GoogleSignInOptions zza(GoogleApiClient client) {
        return null;
    }

    /** A pending call on the sign-in client; zzb delivers its result. */
    abstract class zza<R extends Result> {
        zza(GoogleApiClient client) {
        }

        protected abstract void zza(Api.zzb client) throws RemoteException;

        protected abstract Result zzc(Status status);

        void zzb(Result result) {
        }
    }
}
