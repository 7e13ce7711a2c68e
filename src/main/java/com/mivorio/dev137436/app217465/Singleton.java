/*
 * Nested InstanceHolder creates the shared instance lazily, when that class is first initialized.
 */
package com.mivorio.dev137436.app217465;

public final class Singleton {
    private Singleton() {
    }

    Singleton(byte unused) {
        this();
    }

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton((byte) 0);
    }
}
