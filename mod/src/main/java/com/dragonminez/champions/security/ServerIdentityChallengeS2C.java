/*
 * Carries the server's identity challenge to the client: nonce, key id, encoded public key, Base64
 * signature and expiry in epoch seconds. Both constructors and the array accessors copy arrays, so
 * instances do not share buffers with callers. The buffer constructor reads fields in the same
 * order encode writes them, and handle passes the packet to client-only code. canonicalPayload
 * builds the string the server signs, so both sides must join fields identically.
 */
package com.dragonminez.champions.security;

import com.dragonminez.champions.client.ServerIdentityChallengeClient;

import java.util.Base64;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ServerIdentityChallengeS2C {
    private final byte[] nonce;
    private final String keyId;
    private final byte[] publicKey;
    private final String signature;
    private final long expiresAt;

    public ServerIdentityChallengeS2C(byte[] nonce, String keyId, byte[] publicKey, String signature, long expiresAt) {
        this.nonce = nonce.clone();
        this.keyId = keyId;
        this.publicKey = publicKey.clone();
        this.signature = signature;
        this.expiresAt = expiresAt;
    }

    public ServerIdentityChallengeS2C(FriendlyByteBuf buffer) {
        // The numbers are the limits passed to the read calls, tried in the same order encode
        // writes the fields.
        this.nonce = buffer.m_130101_(64);
        this.keyId = buffer.m_130136_(128);
        this.publicKey = buffer.m_130101_(256);
        this.signature = buffer.m_130136_(512);
        this.expiresAt = buffer.readLong();
    }

    public void encode(FriendlyByteBuf buffer) {
        // Changing this order or a field type breaks the buffer constructor, which reads in the
        // same sequence.
        buffer.m_130087_(nonce);
        buffer.m_130072_(keyId, 128);
        buffer.m_130087_(publicKey);
        buffer.m_130072_(signature, 512);
        buffer.writeLong(expiresAt);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The queued work runs only on the client dist, so the server never touches the client
        // handler class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ServerIdentityChallengeClient.handle(this)
        ));
        context.setPacketHandled(true);
    }

    public byte[] nonce() {
        return nonce.clone();
    }

    public String keyId() {
        return keyId;
    }

    public byte[] publicKey() {
        return publicKey.clone();
    }

    public String signature() {
        return signature;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public static String canonicalPayload(
            byte[] nonce,
            String keyId,
            String publicKey,
            long expiresAt,
            String buildId
    ) {
        // With expiry 1010 the result is "<nonce Base64>|<keyId>|<public key
        // Base64>|1010|<buildId>"; the server passes the public key already Base64-encoded.
        return Base64.getEncoder().encodeToString(nonce)
                + '|' + keyId
                + '|' + publicKey
                + '|' + expiresAt
                + '|' + buildId;
    }
}
