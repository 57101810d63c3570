/*
 * Represents one message attachment backed by a file path, in-memory text or decoded bitmaps.
 * Incoming bytes or content URIs are copied by copyStream into a fresh PART_n file in the MMS
 * parts directory and then wrapped with fromPath. Images and thumbnails are decoded lazily from
 * that path and cached on the instance. clearParts empties the same directory that newPartFile
 * fills.
 */
package com.valnelin.sms.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.utils.BitmapLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

public final class Attachment {

    public String path;
    public String text;
    public String name;
    public Bitmap image;
    public Bitmap thumbnail;

    public Attachment() { }

    public boolean hasContent() {
        return image != null || path != null;
    }

    public String contentType() {
        // fromPath and fromText always set name, so for objects built by them the later branches
        // are never reached.
        if (name != null) return name;
        else if (text != null)  return "text";
        else if (path != null) return new File(path).getName();
        return image != null ? "image" : "attach";
    }

    /**
     * Decodes on the first call and caches the bitmap; while image is still null, path must be
     * set, since it is what gets loaded.
     */
    public Bitmap loadImage() {
        if (image == null)
            image = new BitmapLoader().fromPath(path).load();
        return image;
    }

    public Bitmap loadThumbnail() {
        if (thumbnail == null)
            thumbnail = new BitmapLoader().setWidth(250).fromPath(path).load();
        return thumbnail;
    }

    public File file() {
        return new File(path);
    }

    public static Attachment fromPath(String path) {
        Attachment a = new Attachment();
        a.path = path;
        a.name = new File(a.path).getName();
        return a;
    }

    public static Attachment fromText(String text) {
        Attachment a = new Attachment();
        a.text = text;
        a.name = "text";
        return a;
    }

    public static Attachment fromBytes(Context context, byte[] bytes) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            return copyStream(context, stream);
        } finally {
            stream.close();
        }
    }

    /**
     * openInputStream can return null, which copyStream turns into a null result instead of a
     * file.
     */
    public static Attachment fromUri(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return copyStream(context, in);
        } finally {
            if (in != null)
                in.close();
        }
    }

    private static Attachment copyStream(Context context, InputStream in) throws IOException {
        Attachment ret = null;
        if (in != null) {
            in = new BufferedInputStream(in);
            File dest = newPartFile(context);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
            try {
                byte[] buffer = new byte[1024];
                int nread;
                // Copies in 1 KB chunks until read reports end of stream (-1) or returns no bytes.
                while ((nread = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, nread);
                }
                out.flush();
            } finally {
                out.close();
            }
            // Wraps only after out is closed, so the file is complete on disk when the Attachment
            // is returned.
            ret = fromPath(dest.getAbsolutePath());
        }
        return ret;
    }

    /**
     * Picks the first name in the sequence PART_0, PART_1, ... that is not yet present in the
     * parts directory. It does not create the file, so the FileOutputStream in copyStream is what
     * claims it. The counter goes through a locale number format, so grouping may apply: 1000
     * becomes PART_1,000 in an English locale.
     */
    static File newPartFile(Context context) {
        File partDir = StorageDirs.getMmsPartsDir(context);
        int i = 0;
        NumberFormat df = NumberFormat.getNumberInstance();
        df.setMaximumIntegerDigits(5);
        File dest;
        do {
            dest = new File(partDir, "PART_" + df.format(i++));
        } while (dest.exists());
        return dest;
    }

    public static void clearParts(Context context) {
        File partDir = StorageDirs.getMmsPartsDir(context);
        if (partDir.exists())
            for (File file : partDir.listFiles())
                file.delete();
    }
}
