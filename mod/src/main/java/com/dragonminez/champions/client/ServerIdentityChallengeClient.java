/*
 * Answers a server's identity challenge on the client. When the challenge checks out, or when
 * development mode is on and the connected address is a development test endpoint, a build
 * attestation made from the challenge nonce is sent back. Otherwise, if a level is loaded, a
 * disconnect screen for an invalid server identity is shown. Verification first checks nonce
 * length, key presence and expiry, then checks the server address and key id with
 * ChampionsSecurity, and finally checks a signature over a canonical payload that includes the
 * local build id.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.security.BuildAttestationC2S;
import com.dragonminez.champions.security.ChampionsCrypto;
import com.dragonminez.champions.security.ChampionsSecurity;
import com.dragonminez.champions.security.ServerIdentityChallengeS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.time.Instant;
import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ServerIdentityChallengeClient {
    private ServerIdentityChallengeClient() {
    }

    public static void handle(ServerIdentityChallengeS2C challenge) {
        if (isDevelopmentTestEndpoint()) {
            // Development test endpoints are answered without verifying the server identity.
            NetworkHandler.sendToServer(
                    BuildAttestationC2S.forCurrentBuild(challenge.nonce()));
        } else if (verify(challenge)) {
            NetworkHandler.sendToServer(
                    BuildAttestationC2S.forCurrentBuild(challenge.nonce()));
        } else {
            Minecraft minecraft = Minecraft.m_91087_();
            // The disconnect screen is shown only while a level is loaded; with none loaded, the
            // challenge simply goes unanswered.
            if (minecraft.f_91073_ != null) {
                minecraft.m_91152_(new DisconnectedScreen(
                        minecraft.f_91080_,
                        Component.m_237115_("security.dragonminez.invalid_server_identity"),
                        CommonComponents.f_130660_));
            }
        }
    }

    private static boolean isDevelopmentTestEndpoint() {
        if (!ChampionsSecurity.isDevelopment()) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without current server data there is no address to compare, so the development path is
        // not taken.
        if (minecraft.m_91089_() == null) return false;
        try {
            ServerAddress address = ServerAddress.m_171864_(minecraft.m_91089_().f_105363_);
            return ChampionsSecurity.isDevelopmentTestEndpoint(address.m_171863_(), address.m_171866_());
        } catch (RuntimeException invalidAddress) {
            return false;
        }
    }

    private static boolean verify(ServerIdentityChallengeS2C challenge) {
        byte[] nonce = challenge.nonce();
        byte[] publicKey = challenge.publicKey();
        // Rejects a nonce under 16 bytes, an empty public key, and a challenge whose expiresAt, in
        // epoch seconds, has already passed.
        if (nonce.length < 16 || publicKey.length == 0
                || challenge.expiresAt() < Instant.now().getEpochSecond()) return false;

        // With no current server data these initial host and port values are passed to
        // allowsAddress unchanged, and that call decides.
        String host = "";
        int port = -1;
        if (Minecraft.m_91087_().m_91089_() != null) {
            ServerAddress address = ServerAddress.m_171864_(
                    Minecraft.m_91087_().m_91089_().f_105363_);
            host = address.m_171863_();
            port = address.m_171866_();
        }
        if (!ChampionsSecurity.allowsAddress(host, port)
                || !ChampionsSecurity.verifyServerKey(challenge.keyId(), publicKey)) return false;

        try {
            String encoded = Base64.getEncoder().encodeToString(publicKey);
            // The payload is rebuilt from the challenge fields plus this client's own build id, so
            // a signature made for another build id fails to verify.
            String payload = ServerIdentityChallengeS2C.canonicalPayload(nonce,
                    challenge.keyId(), encoded, challenge.expiresAt(),
                    ChampionsSecurity.manifest().buildId());
            return ChampionsCrypto.verify(payload, challenge.signature(),
                    ChampionsCrypto.decodePublicKey(encoded));
        } catch (RuntimeException invalidKey) {
            return false;
        }
    }
}
