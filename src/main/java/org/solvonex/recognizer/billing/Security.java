/*
 * Checks that purchase data carries a valid store signature, using SHA1withRSA and a Base64 X.509
 * public key. The two-argument form reads the key from a string resource and delegates. Every
 * failure is logged and returned as false rather than thrown, whether the key is missing, an input
 * is malformed or the signature does not match.
 */
package org.solvonex.recognizer.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;

/**
 * Checks the store's signature on purchase data (SHA1withRSA) against the app's public key. Without a
 * key, or without a valid signature, a purchase is never accepted.
 */
public class Security {
    private static final String TAG = Security.class.getSimpleName();

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies against the key in the string resource billing_public_key.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // The key is read from the resources on every call.
        return verifyPurchase(RecognizerApplication.getInstance().getString(R.string.billing_public_key), signedData, signature);
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key rejects every purchase; it does not skip the check.
        if (TextUtils.isEmpty(base64PublicKey)) {
            Log.e(TAG, "No billing public key: purchase not verified");
            return false;
        }
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase data or signature missing");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding; anything else
            // throws and becomes false below.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON as received, which is why
            // callers pass Purchase.getOriginalJson() and not a re-serialized copy.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot verify purchase: " + e.getMessage(), e);
            return false;
        }
    }
}
