/*
 * Holds one instance in a nested holder, created when InstanceHolder is first initialized by the
 * JVM.
 */
package com.mivorio.dev137436.app217465;

public final class SecondSingleton {
    private SecondSingleton() {
    }

    SecondSingleton(byte unused) {
        this();
    }

    static final class InstanceHolder {
        public static final SecondSingleton instance = new SecondSingleton((byte) 0);
    }
}
