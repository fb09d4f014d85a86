/*
 * Default ServiceListener that only logs both callbacks under AudioService's tag; bindService
 * takes this type, so callers supply it or a subclass that overrides them.
 */
package com.lorderel.app.bas;

import android.util.Log;

import com.lorderel.app.ABPlayer;

public class AudioServiceListener implements AudioService.ServiceListener {
    @Override
    public void onPlayerReady(ABPlayer mediaPlayer, AudioService audioService) {
        Log.d(AudioService.TAG, "AudioServiceListener.onPlayerReady mediaPlayer=" + mediaPlayer + ", audioService=" + audioService);
    }

    @Override
    public void onDisconnected() {
        Log.d(AudioService.TAG, "AudioServiceListener.onDisconnected");
    }

}
