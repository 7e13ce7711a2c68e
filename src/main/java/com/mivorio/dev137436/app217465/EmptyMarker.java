/*
 * Public final class with no members beyond its default constructor.
 */
package com.mivorio.dev137436.app217465;

public final class EmptyMarker {
}
