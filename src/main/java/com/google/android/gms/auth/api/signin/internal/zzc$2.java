/*
 * Runs a pending call whose result is a plain Status. Execution calls zzb on the remote service
 * with a callback and the value outer.zza derives from the client. The callback's zzl passes the
 * reported status straight through as the result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

class zzc$2 extends zzc.zza<Status> {
    final zzc outer;
    final GoogleApiClient client;

    zzc$2(zzc outer, GoogleApiClient apiClient, GoogleApiClient client) {
        outer.super(apiClient);
        this.outer = outer;
        this.client = client;
    }

    /**
     * The status itself is the result, so a failed call's result is just that status.
     */
    protected Status zzb(Status status) {
        return status;
    }

    protected void zza(zzd signInClient) throws RemoteException {
        ((zzg) signInClient.zzqs()).zzb(new com.google.android.gms.auth.api.signin.internal.zza() {
            @Override
            public void zzl(Status status) throws RemoteException {
                // The cast selects the Result overload of zzb.
                zzc$2.this.zzb((Result) status);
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
