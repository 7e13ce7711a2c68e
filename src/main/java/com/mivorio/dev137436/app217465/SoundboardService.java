/*
 * Runs sound playback as a service by mapping intent actions onto AudioService operations.
 * onStartCommand compares each action with fixed strings and calls play, pause, skip, stop,
 * rewind, playUrl, pauseIfPlaying or playIfPaused, and it ignores other actions. When the player
 * is prepared, the state becomes Playing, the notification shows the title with a playing label,
 * and playback starts. The playback and stream hooks are left empty.
 */
package com.mivorio.dev137436.app217465;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev137436.app217465.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev137436.app217465.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev137436.app217465.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev137436.app217465.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev137436.app217465.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackPrepared()
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onStreamStarted(String url, long position)
    {
    }

    @Override
    protected final void onStreamStopped(String url)
    {
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // State and notification are set before startPlayer, so they already read as playing when
        // audio begins.
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        this.setNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayer();
    }

    @Override
    final void resetStateIfReady()
    {
        // 3 is AudioManager.STREAM_MUSIC. Acquisition is tried only when it is not yet held and a
        // controller exists, and a refused request leaves the state unchanged.
        if (this.controllerState != AudioService.ControllerState.ACQUIRED && this.controller != null && this.controller.tryAcquire(3))
        {
            this.controllerState = AudioService.ControllerState.ACQUIRED;
        }
    }

    @Override
    final void play(Intent intent)
    {
        // Restart a sound that is already playing from the beginning
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.canPerform(PlayerOperations.Operation.SEEK_TO))
        {
            // Seeks only when the player reports it can, and super.play then runs as for any other
            // play request.
            this.player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final int getPlayerType()
    {
        return 1;
    }

    @Override
    final int getAlternateType()
    {
        return 2;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips dispatch but still returns the same start mode.
        if (intent != null)
        {
            String action = intent.getAction();
            // Calling equals on the literal also handles a null action without throwing.
            if ("com.mivorio.dev137436.app217465.soundboard.action.PLAY".equals(action))
            {
                this.play(intent);
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.PAUSE".equals(action))
            {
                this.pause(true);
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.SKIP".equals(action))
            {
                this.skip();
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.STOP".equals(action))
            {
                this.stop();
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.REWIND".equals(action))
            {
                this.rewind();
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.URL".equals(action))
            {
                this.playUrl(intent);
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                this.pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app217465.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                this.playIfPaused(intent);
            }
        }

        // 2 is Service.START_NOT_STICKY, so after killing the service the system does not recreate
        // it unless start requests are pending.
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }
}
