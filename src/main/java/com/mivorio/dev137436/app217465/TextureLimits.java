package com.mivorio.dev137436.app217465;

// Largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout records it
// on its first draw; 0 until then.
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
