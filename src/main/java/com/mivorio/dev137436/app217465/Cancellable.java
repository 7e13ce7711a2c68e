/*
 * Declares one cancel operation taking a boolean argument and returning a boolean.
 */
package com.mivorio.dev137436.app217465;

public interface Cancellable
{
    boolean cancel(boolean param);
}
