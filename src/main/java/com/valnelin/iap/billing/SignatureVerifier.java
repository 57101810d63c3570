/*
 * Checks that a string was signed with the private half of an RSA key. verify first rejects empty
 * input, then parsePublicKey turns the Base642 text into a public key, and verifySignature runs a
 * SHA1withRSA check of the data against the decoded signature. A malformed key throws
 * IllegalArgumentException to the caller, while any failure on the signature side yields false.
 */
package com.valnelin.iap.billing;

import android.text.TextUtils;

import com.valnelin.codec.Base642;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class SignatureVerifier {

    public static boolean verify(String base64PublicKey, String signedData, String signatureStr) {
        // Any null or empty argument returns false before the key is parsed.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signatureStr)) {
            // Key parsing errors are not caught here, so a bad key reaches the caller as an
            // exception instead of false.
            PublicKey key = parsePublicKey(base64PublicKey);
            return verifySignature(key, signedData, signatureStr);
        } else {
            return false;
        }
    }

    private static PublicKey parsePublicKey(String base64PublicKey) {
        try {
            byte[] decodedKey = Base642.decode(base64PublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // X509EncodedKeySpec expects the SubjectPublicKeyInfo DER encoding; any other encoding
            // raises InvalidKeySpecException, which becomes IllegalArgumentException.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base642.DecodeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean verifySignature(PublicKey key, String signedData, String signatureStr) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes() encodes with the platform default charset, and these are the bytes the
            // signature is checked against.
            byte[] signedDataBytes = signedData.getBytes();
            verifier.update(signedDataBytes);
            byte[] signature = Base642.decode(signatureStr);
            return verifier.verify(signature);
        } catch (NoSuchAlgorithmException ignored) {
        } catch (InvalidKeyException ignored) {
        } catch (SignatureException ignored) {
        } catch (Base642.DecodeException ignored) {}

        // Reached only after one of the caught exceptions above.
        return false;
    }
}
