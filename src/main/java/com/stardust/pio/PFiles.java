/*
 * Static helpers that read an asset as UTF-8 text and copy an asset folder tree onto disk, both
 * through one 8 KB stream copy loop. Any IOException is rethrown as UncheckedIOException, so
 * callers see no checked exceptions.
 */
package com.stardust.pio;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PFiles {
    private PFiles() {
    }

    public static String readAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the asset folder dir into dest, recursively, leaving out the names in skip. */
    public static void copyAssetDir(AssetManager assets, String dir, String dest, String[] skip) {
        try {
            String[] names = assets.list(dir);
            // The destination folder is made before any file is written into it; the mkdirs result
            // is ignored, so a folder that cannot be made shows up as a failed FileOutputStream.
            new File(dest).mkdirs();
            // A null listing is treated as an empty folder, so nothing is copied.
            for (String name : names == null ? new String[0] : names) {
                if (skip != null && Arrays.asList(skip).contains(name)) {
                    continue;
                }
                String path = dir + "/" + name;
                String[] children = assets.list(path);
                // An entry with children is copied recursively into a subfolder of the same name;
                // an entry whose listing is null or empty is opened and copied as a file.
                if (children != null && children.length > 0) {
                    copyAssetDir(assets, path, new File(dest, name).getPath(), skip);
                } else {
                    try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(new File(dest, name))) {
                        copy(in, out);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
