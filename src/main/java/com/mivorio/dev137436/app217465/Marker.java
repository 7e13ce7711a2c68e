/*
 * Declares an empty tag interface with no methods, which ItemList implements.
 */
package com.mivorio.dev137436.app217465;

public interface Marker {
}
