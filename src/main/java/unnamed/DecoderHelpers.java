package unnamed;

import android.graphics.ImageDecoder;

public abstract class DecoderHelpers {
    /**
     * The engine reads the pixels itself, so they are decoded into ordinary memory.
     */
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
