// Stand-in for the sign-in internals of play-services-auth 8.4.0 (not served by a registry): the
// sign-in client, whose zzqs() is the remote service. Build only.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

public abstract class zzd {
    public abstract IInterface zzqs();
}
