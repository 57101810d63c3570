/*
 * In this stub, a() always sends one MMS through the platform, even when the message has only
 * text. It never reads the message's type h, its save flag g or its content types e, and it
 * ignores the proxy b and port c in the settings. The library it imitates instead chooses SMS or
 * MMS from that type and those settings.
 */
package com.app.wifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the transaction of the bundled MMS library (see e): a() builds the m-send.req from
 * the message with the platform's PDU classes and hands it, shared through the app's FileProvider,
 * to the platform's SmsManager, which fires the settings' PendingIntent when it is sent.
 */
public final class g {
    private final Context context;
    private final e settings;

    public g(Context context, e settings) {
        this.context = context;
        this.settings = settings;
    }

    public void a(c_2 message) {
        try {
            final SendReq request = new SendReq();
            request.addTo(new EncodedStringValue(message.address));
            if (!TextUtils.isEmpty(message.subject)) {
                request.setSubject(new EncodedStringValue(message.subject));
            }
            request.setDate(System.currentTimeMillis() / 1000L);
            request.setDeliveryReport(settings.h ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
            final PduBody body = new PduBody();
            if (!TextUtils.isEmpty(message.text)) {
                body.addPart(part("text/plain", "text_0.txt", message.text.getBytes(StandardCharsets.UTF_8)));
            }
            for (int i = 0; i < message.d.length; i++) {
                final ByteArrayOutputStream image = new ByteArrayOutputStream();
                message.d[i].compress(Bitmap.CompressFormat.JPEG, 90, image);
                body.addPart(part("image/jpeg", "image_" + i + ".jpg", image.toByteArray()));
            }
            request.setBody(body);
            final File file = new File(context.getCacheDir(), "mms/send_" + System.currentTimeMillis() + ".pdu");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new PduComposer(context, request).make());
            }
            final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".mms", file);
            SmsManager.getDefault().sendMultimediaMessage(context, contentUri, settings.a, null, settings.r);
        } catch (InvalidHeaderValueException | IOException e) {
            Log.e("Transaction", e.toString(), e);
        }
    }

    private static PduPart part(String contentType, String location, byte[] data) {
        final PduPart part = new PduPart();
        part.setContentType(contentType.getBytes(StandardCharsets.US_ASCII));
        part.setContentLocation(location.getBytes(StandardCharsets.US_ASCII));
        part.setContentId(("<" + location + ">").getBytes(StandardCharsets.US_ASCII));
        part.setCharset(CharacterSets.UTF_8);
        part.setData(data);
        return part;
    }
}
