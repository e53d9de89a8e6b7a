/*
 * Plays a single sound through one MediaPlayer held by a singleton, gated by a soundActivated flag
 * that the activity turns on in onResume and off in onPause. playTone reuses the current player
 * while its tone is unfinished and otherwise creates a new one. On completion the player stops, is
 * marked finished, calls the caller's onFinish and is then released. pause stops and releases the
 * current player at once, and every playback error is swallowed.
 */
package de.fensatra.button;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundEffectPlayer {

    private SoundEffectPlayer() {}
    /**
     * Eagerly created single instance shared by all callers.
     */
    private static SoundEffectPlayer instance = new SoundEffectPlayer();

    public boolean isSoundActivated() {
        return soundActivated;
    }

    public void setSoundActivated(boolean soundActivated) {
        this.soundActivated = soundActivated;
    }

    private boolean soundActivated;

    public static SoundEffectPlayer getInstance() {
        return instance;
    }
    private MediaPlayer mediaPlayer;

    public enum ToneType  {
        TONE1;
    }
    /**
     * Set when the current player's tone completes; that player is then released, so playTone must
     * build a new one instead of reusing it.
     */
    boolean finished =false;

    /**
     * Maps a tone to its raw resource; a type without a case yields null, and start on it throws
     * into playTone's catch.
     */
    MediaPlayer getPlayerByTone(Context context, SoundEffectPlayer.ToneType type) {
        MediaPlayer mediaPlayer  = null;
        switch (type) {
            case TONE1 : mediaPlayer = MediaPlayer.create(context, R.raw.anthem); break;
        }
        return mediaPlayer;
    }
 public void playTone(final Context context, SoundEffectPlayer.ToneType type, final NormalizerAfterFinish normalizer) {
     try{
        if (soundActivated) {
            final MediaPlayer player;
            // Only a player whose tone has not completed is reused; after completion the field
            // still points at the released player.
            if (mediaPlayer != null && !finished) {
                player = mediaPlayer;
            }else {
                player = getPlayerByTone(context, type);
            }
            finished = false;
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Order matters here: the caller's onFinish runs before the player is
                    // released.
                    mp.stop();
                    finished = true;
                    normalizer.onFinish();
                    if (mp != null) {
                        player.release();
                    }
                }
            });
            mediaPlayer = player;
        }
        }catch(Exception x) {}
    }


    /**
     * Stopping early does not trigger the completion listener, so onFinish is not called on this
     * path.
     */
    public void pause() {
        try {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Clearing the field makes the next playTone create a fresh player.
            mediaPlayer = null;
        }
        }catch(Exception x) { }
    }
}
