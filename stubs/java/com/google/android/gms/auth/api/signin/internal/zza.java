// Stand-in for the sign-in internals of play-services-auth 8.4.0 (not served by a registry): the
// callbacks of the remote sign-in service. Build only.
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class zza {
    public void zza(GoogleSignInAccount account, Status status) throws RemoteException {
    }

    public void zzl(Status status) throws RemoteException {
    }

    public void zzm(Status status) throws RemoteException {
    }
}
