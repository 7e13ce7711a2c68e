package com.mivorio.dev137436.app217465;

public interface Controller {
    /**
     * Something that can be reset and can report whether it is ready.
     */
    void reset();

    boolean isReady();

    /**
     * Asks for the resource for the given stream type (an AudioManager.STREAM_* value); true when
     * it was granted.
     */
    boolean tryAcquire(int streamType);
}
