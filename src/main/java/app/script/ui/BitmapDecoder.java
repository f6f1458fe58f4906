/*
 * RxJava Function that turns an InputStream into an ImageWrapper holding the decoded bitmap,
 * shared through a single INSTANCE.
 */
package app.script.ui;

import android.graphics.BitmapFactory;

import com.stardust.lormerex.core.image.ImageWrapper;

import app.lib.common.helper.Utils;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder implements Function {

    public static final BitmapDecoder INSTANCE = new BitmapDecoder();

    @Override
    public final Object apply(Object obj) throws IOException {
        InputStream inputStream = (InputStream) obj;
        Utils.checkState();
        try {
            return ImageWrapper.ofBitmap(BitmapFactory.decodeStream(inputStream));
        } finally {
            inputStream.close();
        }
    }
}
