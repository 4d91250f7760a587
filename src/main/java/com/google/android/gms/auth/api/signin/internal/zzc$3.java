/*
 * Works like its zzb counterpart but invokes zzc on the remote service. The status arrives through
 * the callback's zzm and becomes the call's Status result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

class zzc$3 extends zzc.zza<Status> {
    final zzc outer;
    final GoogleApiClient client;

    zzc$3(zzc outer, GoogleApiClient apiClient, GoogleApiClient client) {
        outer.super(apiClient);
        this.outer = outer;
        this.client = client;
    }

    /**
     * A failure status is returned unchanged as the result.
     */
    protected Status zzb(Status status) {
        return status;
    }

    /**
     * Delegating to zzc here is the only difference from the sibling call.
     */
    protected void zza(zzd signInClient) throws RemoteException {
        ((zzg) signInClient.zzqs()).zzc(new com.google.android.gms.auth.api.signin.internal.zza() {
            @Override
            public void zzm(Status status) throws RemoteException {
                zzc$3.this.zzb((Result) status);
            }
        }, this.outer.zza(this.client));
    }

    protected void zza(Api.zzb apiClient) throws RemoteException {
        zza((zzd) apiClient);
    }

    protected Result zzc(Status status) {
        return zzb(status);
    }
}
