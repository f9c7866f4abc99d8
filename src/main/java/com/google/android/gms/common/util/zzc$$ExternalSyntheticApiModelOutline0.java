/*
 * Static helpers that pass their arguments unchanged to Android platform constructors or to a
 * ClassValue lookup and return the result; two no-argument methods have empty bodies.
 */
package com.google.android.gms.common.util;

import android.app.slice.Slice;
import android.os.Bundle;
import android.service.credentials.Action;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.CredentialEntry;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class zzc$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * The returned loader searches the dex path in str before delegating to classLoader, so
     * classes found there win over the parent's copies.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ Action m(Slice slice) {
        return new Action(slice);
    }

    public static /* synthetic */ BeginGetCredentialOption m(String str, String str2, Bundle bundle) {
        return new BeginGetCredentialOption(str, str2, bundle);
    }

    public static /* synthetic */ CredentialEntry m(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }

    /**
     * ClassValue.get computes the value for cls on first request and returns the cached one
     * afterwards.
     */
    public static /* synthetic */ Object m(ClassValue classValueCtorCache, Class cls) {
        return classValueCtorCache.get(cls);
    }
}
