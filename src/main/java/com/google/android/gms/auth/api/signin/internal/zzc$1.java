/*
 * Runs a sign-in request as a pending call whose result is a GoogleSignInResult. When executed, it
 * sends the remote service a callback along with the options. If the callback gets a non-null
 * account, it stores that account with the options for the client's context. It then delivers the
 * account and status as the result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

class zzc$1 extends zzc.zza<GoogleSignInResult> {
    final zzc outer;
    final GoogleApiClient client;
    final GoogleSignInOptions options;

    zzc$1(zzc outer, GoogleApiClient apiClient, GoogleApiClient client, GoogleSignInOptions options) {
        // An inner-class superclass needs an enclosing instance. apiClient goes to the base class,
        // while client is kept separately for its context.
        outer.super(apiClient);
        this.outer = outer;
        this.client = client;
        this.options = options;
    }

    /**
     * Builds a result that carries only the status, with a null account. zzc forwards here.
     */
    protected GoogleSignInResult zzn(Status status) {
        return new GoogleSignInResult(null, status);
    }

    protected void zza(zzd signInClient) throws RemoteException {
        ((zzg) signInClient.zzqs()).zza(new com.google.android.gms.auth.api.signin.internal.zza() {
            @Override
            public void zza(GoogleSignInAccount googleSignInAccount, Status status) throws RemoteException {
                // Store the signed-in account before delivering the result
                if (googleSignInAccount != null) {
                    zzn.zzae(zzc$1.this.client.getContext()).zzb(googleSignInAccount, zzc$1.this.options);
                }
                // A null account skips the store above, but a result is still delivered with that
                // status.
                zzc$1.this.zzb(new GoogleSignInResult(googleSignInAccount, status));
            }
        }, this.options);
    }

    /**
     * Narrows the generic client to zzd. Any other client type fails the cast.
     */
    protected void zza(Api.zzb apiClient) throws RemoteException {
        zza((zzd) apiClient);
    }

    protected Result zzc(Status status) {
        return zzn(status);
    }
}
