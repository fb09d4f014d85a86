/*
 * Turns hardware and headset media keys into start commands for the running AudioService. The
 * receiver ignores anything that is not a media button intent, and it also does nothing when
 * HomeActivity holds no service. For a fresh key press it reads the current playing state and maps
 * the key code to FORWARD, REWIND, PLAY or PAUSE. The action is then delivered with startService.
 */
package com.lorderel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lorderel.app.bas.AudioService;

/**
 * The media button receiver of AudioService's session. Keys that reach it (for example when the
 * session is not active) are handed to the running AudioService as the same actions that the
 * playback notification sends; with no running service they are dropped.
 */
public class RemoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // HomeActivity.audioService is the only way to reach the service here; when it is null, no
        // command is sent and no service is started.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || HomeActivity.audioService == null)
            return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // As in the session callback, only the first ACTION_DOWN of a press counts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
            return;

        // A service without a media player counts as not playing, so play/pause then sends PLAY.
        boolean playing = HomeActivity.audioService.getMediaPlayer() != null
                && HomeActivity.audioService.getMediaPlayer().isPlaying();
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = AudioService.FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = AudioService.REWIND;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // An explicit PLAY while already playing, or PAUSE while paused, returns without
                // sending anything.
                if (playing)
                    return;
                action = AudioService.PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (!playing)
                    return;
                action = AudioService.PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = playing ? AudioService.PAUSE : AudioService.PLAY;
                break;
            default:
                return;
        }
        // startService hands the action to the already running AudioService as a new start
        // command.
        context.startService(new Intent(context, AudioService.class).setAction(action));
    }
}
