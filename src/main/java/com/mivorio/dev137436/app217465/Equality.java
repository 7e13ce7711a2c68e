/*
 * Static helper that compares two ints with plain ==.
 */
package com.mivorio.dev137436.app217465;

final class Equality {
    private Equality() {
    }

    static boolean areEqual(int a, int b) {
        return a == b;
    }
}
