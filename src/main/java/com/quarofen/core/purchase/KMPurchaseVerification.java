package com.quarofen.core.purchase;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks that purchase data was signed by Google Play, whose RSA public key the developer console
 * gives as Base64 of its X.509 encoding.
 */
public class KMPurchaseVerification {

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData (UTF-8) under the
     * key. Empty input, an unreadable key or signature, or a mismatch all give false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (StringUtils.isEmpty(base64PublicKey) || StringUtils.isEmpty(signedData) || StringUtils.isEmpty(signature)) {
            return false;
        }

        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, a key that is not RSA, or a malformed signature
            return false;
        }
    }
}
