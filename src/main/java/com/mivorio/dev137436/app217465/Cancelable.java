/*
 * Declares Cancelable as a subtype of Cancellable that adds no methods.
 */
package com.mivorio.dev137436.app217465;

public interface Cancelable extends Cancellable
{
}
