package com.mivorio.dev137436.app217465;

import java.util.Arrays;

final class HashCodes {
    private HashCodes() {
    }

    // Folds the elements' hash codes into the seed; a null array counts as 0.
    static int combine(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
