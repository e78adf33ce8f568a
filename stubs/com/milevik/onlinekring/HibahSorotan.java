// Stand-in for the system's screen-capture grant: the media projection binder that the consent
// dialog hands back in its result. The app's own MediaProjectionManager builds a real
// MediaProjection from it.
package com.milevik.onlinekring;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

public final class HibahSorotan extends Binder implements IMediaProjection {
    private static final String DESKRIPTOR = "android.media.projection.IMediaProjection";
    private IMediaProjectionCallback panggilanBalik;

    private HibahSorotan() {
        attachInterface(this, DESKRIPTOR);
    }

    /** The consent dialog's result data when the user allows the capture. */
    public static Intent hasilIzin() {
        Bundle tambahan = new Bundle();
        tambahan.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new HibahSorotan());
        return new Intent().putExtras(tambahan);
    }

    @Override
    public void start(IMediaProjectionCallback panggilanBalik) {
        this.panggilanBalik = panggilanBalik;
    }

    @Override
    public void stop() throws RemoteException {
        if (panggilanBalik != null) {
            panggilanBalik.onStop();
        }
        panggilanBalik = null;
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int bendera) {
        return bendera;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback panggilanBalik) {
        this.panggilanBalik = panggilanBalik;
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback panggilanBalik) {
        this.panggilanBalik = null;
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    /**
     * Nothing is kept here, so getLaunchCookie and getTaskId always give null and -1, unlike the
     * system's projection, which stores both.
     */
    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie kue) {
    }

    @Override
    public void setTaskId(int tugas) {
    }

    @Override
    public boolean isValid() {
        return panggilanBalik != null;
    }

    @Override
    public void notifyVirtualDisplayCreated(int tampilan) {
    }

    @Override
    public Binder asBinder() {
        return this;
    }
}
