package de.fensatra.button;

/**
 * Callback that playTone runs when a tone completes, after stopping the player and before
 * releasing it.
 */
public interface NormalizerAfterFinish {
    void onFinish();
}
