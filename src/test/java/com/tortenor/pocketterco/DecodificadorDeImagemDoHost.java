package com.tortenor.pocketterco;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The host's part (registered in robolectric.properties): Robolectric's legacy ImageDecoder shadow
 * has no decoder for a file descriptor on SDK 35, whose native call gained a length, so
 * ImageView.setImageURI(file) (MainActivity's message banner) hits a null decoder, and the
 * shadow's own file-descriptor decoder is unsupported. This reads the descriptor as a stream, as
 * ImageDecoder itself does when it cannot seek the descriptor.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = DecodificadorDeImagemDoHost.Picker.class)
public class DecodificadorDeImagemDoHost extends ShadowImageDecoder {

    /** In the native graphics mode (StartApp) Robolectric's native decoder stays. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(DecodificadorDeImagemDoHost.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
