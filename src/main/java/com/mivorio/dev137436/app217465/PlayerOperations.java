/*
 * Keeps track of a MediaPlayer's lifecycle state next to the player. Each wrapper method calls the
 * player and then records the state the player moved to. The constructor sends the player's
 * prepared, completion and error callbacks to this object, which sets the state and then passes
 * each callback on to the caller's listener. Callers ask canPerform before START, PAUSE, STOP,
 * SEEK_TO or GET_POSITION, so an operation is never sent in a state that would put the player into
 * error.
 */
package com.mivorio.dev137436.app217465;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows its state machine, so a caller can ask with canPerform whether
 * an operation is allowed before calling it. The MediaPlayer events update the state first and
 * are then handed to the listeners given to the constructor.
 */
public class PlayerOperations implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum Operation
    {
        START,
        PAUSE,
        STOP,
        SEEK_TO,
        GET_POSITION
    }

    enum State
    {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR,
        END
    }

    private final MediaPlayer mediaPlayer;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    /**
     * Starts at IDLE, so the state is correct only if the player given to the constructor has not
     * been configured yet.
     */
    State state = State.IDLE;

    PlayerOperations(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener)
    {
        this.mediaPlayer = mediaPlayer;
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        // Registering this object replaces any listeners already on the player, so the state is
        // updated before the caller's listeners run.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * The states in which MediaPlayer allows each operation without going to its error state.
     */
    boolean canPerform(Operation operation)
    {
        switch (operation)
        {
            case START:
                return this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED;
            case PAUSE:
                // PAUSE is allowed while already PAUSED, so calling pause twice stays valid.
                return this.state == State.STARTED || this.state == State.PAUSED;
            case STOP:
                // STOPPED is not in START's list, so after stop the player needs prepareAsync and
                // onPrepared before it can start again.
                return this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.STOPPED || this.state == State.COMPLETED;
            case SEEK_TO:
                return this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.COMPLETED;
            case GET_POSITION:
                return this.state == State.PREPARED || this.state == State.STARTED || this.state == State.PAUSED || this.state == State.STOPPED || this.state == State.COMPLETED;
            default:
                return false;
        }
    }

    void setDataSource(String url) throws IOException
    {
        this.mediaPlayer.setDataSource(url);
        // The state changes only after the call returns, so if setDataSource throws, the state
        // stays as it was.
        this.state = State.INITIALIZED;
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
    {
        this.mediaPlayer.setDataSource(fd, offset, length);
        this.state = State.INITIALIZED;
    }

    void prepareAsync()
    {
        this.mediaPlayer.prepareAsync();
        // No operation is allowed during PREPARING; it ends when onPrepared sets PREPARED.
        this.state = State.PREPARING;
    }

    void start()
    {
        this.mediaPlayer.start();
        this.state = State.STARTED;
    }

    void pause()
    {
        this.mediaPlayer.pause();
        this.state = State.PAUSED;
    }

    void stop()
    {
        this.mediaPlayer.stop();
        this.state = State.STOPPED;
    }

    void seekTo(int position)
    {
        // Seeking does not change the state.
        this.mediaPlayer.seekTo(position);
    }

    int getCurrentPosition()
    {
        return this.mediaPlayer.getCurrentPosition();
    }

    void reset()
    {
        this.mediaPlayer.reset();
        // Always sets IDLE, so a player in ERROR can be reused with a new data source.
        this.state = State.IDLE;
    }

    void release()
    {
        this.mediaPlayer.release();
        // END matches no operation in canPerform, so the wrapper blocks every call after release.
        this.state = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        this.state = State.PREPARED;
        this.preparedListener.onPrepared(player);
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        this.state = State.COMPLETED;
        this.completionListener.onCompletion(player);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        // ERROR blocks every operation until reset. The listener's return value goes back to
        // MediaPlayer unchanged.
        this.state = State.ERROR;
        return this.errorListener.onError(player, what, extra);
    }
}
