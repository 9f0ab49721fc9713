// Stand-in for Google's Play expansion downloader library's DownloaderService. Before any download
// the library asks Google Play's licensing server whether this user may have the files; that
// server can't be had here, and its stand-in always refuses, so the service ends in
// STATE_FAILED_UNLICENSED and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * Declares no abstract methods; the library's DownloaderService extends its own IntentService and
 * makes subclasses supply getPublicKey, getSALT and getAlarmReceiverClassName.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private Messenger mClientMessenger;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    /** The licensing server's answer: never licensed. */
    private void checkLicense() {
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClientMessenger != null) {
            try {
                mClientMessenger.send(Message.obtain(null,
                        DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                mClientMessenger = null;
            }
        }
    }

    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    public void requestContinueDownload() {
        checkLicense();
    }

    public void setDownloadFlags(int flags) {
        mFlags = flags;
    }

    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        setState(mState);
    }
}
