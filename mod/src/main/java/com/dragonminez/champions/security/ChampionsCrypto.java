package com.dragonminez.champions.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Ed25519 signatures over UTF-8 text, Base64 keys and signatures, and SHA-256 digests.
 */
public final class ChampionsCrypto {

    private static final String ALGORITHM = "Ed25519";

    private ChampionsCrypto() {
    }

    /** The Base64 signature of the payload. */
    public static String sign(String payload, PrivateKey privateKey) {
        try {
            Signature signer = Signature.getInstance(ALGORITHM);
            signer.initSign(privateKey);
            signer.update(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Could not sign", exception);
        }
    }

    /** Whether signature (Base64) is a valid signature of payload by publicKey; false when malformed. */
    public static boolean verify(String payload, String signature, PublicKey publicKey) {
        if (payload == null || signature == null || signature.isBlank() || publicKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    /** A public key from Base64 X.509 (PEM armour and whitespace are ignored). */
    public static PublicKey decodePublicKey(String encoded) {
        try {
            return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(bytes(encoded)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("Invalid public key", exception);
        }
    }

    /** A private key from Base64 PKCS#8 (PEM armour and whitespace are ignored). */
    public static PrivateKey decodePrivateKey(String encoded) {
        try {
            return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(bytes(encoded)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalArgumentException("Invalid private key", exception);
        }
    }

    /** Lowercase hex SHA-256 of the bytes. */
    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static byte[] bytes(String encoded) {
        if (encoded == null) throw new IllegalArgumentException("Missing key");
        String text = encoded.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(text);
    }
}
