package com.mivorio.dev137436.app217465;

public interface Controller {
    /**
     * Something that can be reset and can report whether it is ready.
     */
    void reset();

    boolean isReady();
}
