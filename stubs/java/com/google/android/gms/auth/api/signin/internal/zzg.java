// Stand-in for the sign-in internals of play-services-auth 8.4.0 (not served by a registry): the
// remote sign-in service. Build only.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface zzg extends IInterface {
    void zza(zza callbacks, GoogleSignInOptions options) throws RemoteException;

    void zzb(zza callbacks, GoogleSignInOptions options) throws RemoteException;

    void zzc(zza callbacks, GoogleSignInOptions options) throws RemoteException;
}
