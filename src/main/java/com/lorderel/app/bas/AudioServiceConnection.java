/*
 * Adapts Android's ServiceConnection to the ServiceListener callbacks. On connect it unwraps the
 * local binder, keeps the AudioService and hands its player to the listener; on disconnect it
 * clears both and notifies the listener.
 */
package com.lorderel.app.bas;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioServiceConnection implements ServiceConnection {
    boolean bound = false;
    AudioService audioService = null;

    AudioServiceListener listener;

    public AudioServiceConnection(AudioServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for a binder from AudioService.onBind in this process.
        audioService = ((AudioService.ServiceBinder) binder).getService();
        bound = true;
        if (listener != null)
            listener.onPlayerReady(audioService.getMediaPlayer(), audioService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
        audioService = null;
        if (listener != null)
            listener.onDisconnected();
    }

    /**
     * True only after a connect callback and before any disconnect.
     */
    public boolean connected() {
        return bound && audioService != null;
    }

    public AudioService getService() {
        return audioService;
    }

}
