/*
 * Listener run when an ImageDecoder has read an image header. It asks for sRGB output and applies
 * the shared settings from DecoderHelpers. If the holder currently has a texture entry, it then
 * reports the image's width and height to the Flutter engine through a native callback keyed by
 * that entry's handle.
 */
package unnamed;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final SemanticsHolder holder;

    public HeaderDecodedListener(SemanticsHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        SemanticsHolder holder = this.holder;
        // Sets sRGB as the target color space, so decoded pixels are converted to sRGB whatever
        // color space the source declares.
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        DecoderHelpers.configure(imageDecoder);
        TextureEntry entry = (TextureEntry) holder.texture;
        // With no texture entry the size is not reported, but the decoder settings above still
        // apply.
        if (entry != null) {
            Size size = imageInfo.getSize();
            FlutterJNI.nativeImageHeaderCallback(entry.handle, size.getWidth(), size.getHeight());
        }
    }
}
