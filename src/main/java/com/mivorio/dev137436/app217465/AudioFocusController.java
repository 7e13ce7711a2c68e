/*
 * Requests and gives back audio focus through AudioManager, and turns focus changes into calls on
 * AudioService's pause and play methods and its controllerState field. hasFocus mirrors the last
 * request result or focus change. pausedByLoss records whether a short loss paused a playing
 * track, so a regain resumes only in that case.
 */
package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Takes the audio focus for an AudioService. It is ready while it holds the focus; reset gives
 * the focus back. A lost focus pauses the service, and a focus that comes back after a short
 * loss resumes what that loss paused.
 */
public class AudioFocusController implements Controller, AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;
    private boolean hasFocus;
    private boolean pausedByLoss;

    AudioFocusController(AudioService service)
    {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean tryAcquire(int streamType)
    {
        // A refused request leaves hasFocus false.
        this.hasFocus = this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return this.hasFocus;
    }

    @Override
    public boolean isReady()
    {
        return this.hasFocus;
    }

    @Override
    public void reset()
    {
        this.audioManager.abandonAudioFocus(this);
        this.hasFocus = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS:
                this.hasFocus = false;
                // A permanent loss clears pausedByLoss, so a later gain never resumes playback.
                this.pausedByLoss = false;
                this.service.controllerState = AudioService.ControllerState.RELEASED;
                this.service.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.hasFocus = false;
                // The flag is read before pausing, because pausing changes the state isPlaying
                // reports.
                this.pausedByLoss = this.service.isPlaying();
                this.service.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                this.hasFocus = true;
                if (this.pausedByLoss)
                {
                    this.pausedByLoss = false;
                    // playIfPaused checks again that the user has not paused in the meantime.
                    this.service.playIfPaused(new Intent(this.service.getPlayAction()));
                }
                break;
            // Other changes, such as a loss that allows ducking, are ignored.
            default:
                break;
        }
    }
}
