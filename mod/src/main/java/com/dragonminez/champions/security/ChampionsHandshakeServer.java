/*
 * Runs the server side of a login challenge and tracks each challenged player until the challenge
 * is answered, rejected or timed out. On login it signs a fresh nonce with the server key pair,
 * records a Pending entry and sends a ServerIdentityChallengeS2C. accept then checks the returned
 * BuildAttestationC2S against that entry and clears it only on success. The tick handler rejects
 * anyone whose deadline passes first. PENDING is the state shared by the login, logout, tick and
 * accept paths, and accept only succeeds after onPlayerLogin has created an entry for the same
 * player.
 */
package com.dragonminez.champions.security;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.common.network.NetworkHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChampionsHandshakeServer {
    /**
     * Added to the m_129921_ value at login to form deadlineTick, which onServerTick compares with
     * the same call on the server.
     */
    private static final long HANDSHAKE_TIMEOUT_TICKS = 200L;
    /**
     * Keyed by the player's UUID; an entry exists from a successful challenge send until accept
     * succeeds, reject runs, the player logs out or the tick sweep expires it.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * Volatile so the unsynchronized first read in keyPair sees a fully built pair published by
     * another thread.
     */
    private static volatile KeyPair sessionKey;

    private ChampionsHandshakeServer() {}

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Entities that are not ServerPlayer get no challenge and no Pending entry.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // No Pending entry is made here, so the tick sweep never rejects development players.
        if (ChampionsSecurity.isDevelopment()) {
            // Development servers skip the identity challenge.
            return;
        }
        // Rejecting before keyPair runs avoids trying to read key files whose environment
        // variables are unset or blank.
        if (!ChampionsSecurity.isDevelopment() && !productionServerIdentityAvailable()) {
            reject(player, "security.dragonminez.production_unconfigured");
            return;
        }
        try {
            KeyPair key = keyPair();
            // The same 32 random bytes go into the signed payload, the Pending record and the
            // packet; the record and packet constructors clone the array.
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            // Wall-clock expiry in epoch seconds, ten seconds ahead; if now is 1000 this is 1010,
            // and accept still allows 1010 but rejects from 1011 on.
            long expiresAt = Instant.now().plusSeconds(10).getEpochSecond();
            String keyId = serverKeyId();
            String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
            // The signature covers the nonce, key id, Base64 public key, expiry and this server's
            // manifest build id, joined by canonicalPayload.
            String signature = ChampionsCrypto.sign(
                    ServerIdentityChallengeS2C.canonicalPayload(
                            nonce,
                            keyId,
                            publicKey,
                            expiresAt,
                            ChampionsSecurity.manifest().buildId()
                    ),
                    key.getPrivate()
            );
            // The entry is stored before sending, so a reply cannot reach accept before its entry
            // exists.
            PENDING.put(player.m_20148_(), new Pending(nonce, expiresAt, player.f_8924_.m_129921_() + HANDSHAKE_TIMEOUT_TICKS));
            NetworkHandler.sendToPlayer(
                    new ServerIdentityChallengeS2C(nonce, keyId, key.getPublic().getEncoded(), signature, expiresAt),
                    player
            );
        } catch (RuntimeException exception) {
            // Any runtime failure, including the IllegalStateException from keyPair when key files
            // are missing or unreadable, ends in a rejection rather than leaving the player
            // unchallenged.
            LogUtil.error(Env.SERVER, "Champions identity challenge failed", exception);
            reject(player, "security.dragonminez.handshake_failed");
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this, a player who leaves mid-handshake would stay in PENDING until the sweep
        // removes the entry.
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs the sweep, so it happens once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = event.getServer().m_129921_();
        // Expired entries are removed whether or not the player is still online; offline players
        // simply drop out.
        PENDING.entrySet().removeIf(entry -> {
            if (entry.getValue().deadlineTick() > now) {
                return false;
            }
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player != null) {
                reject(player, "security.dragonminez.handshake_expired");
            }
            return true;
        });
    }

    /**
     * The entry must exist, hold the same nonce bytes and not be past its expiry second; then the
     * manifest sent by the client is parsed and checked.
     */
    static void accept(ServerPlayer player, BuildAttestationC2S attestation) {
        Pending pending = PENDING.get(player.m_20148_());
        if (pending == null
                || !Arrays.equals(pending.nonce(), attestation.nonce())
                || pending.expiresAt() < Instant.now().getEpochSecond()) {
            reject(player, "security.dragonminez.handshake_invalid");
            return;
        }
        try {
            ChampionsBuildManifest manifest = ChampionsBuildManifest.fromJson(attestation.manifestJson());
            // Protocol and upstream SHA must always match this build. In development the client
            // manifest must also be a development one. Otherwise the policy must accept its build
            // id, it must not be a development manifest, and its signature must verify with the
            // build public key.
            boolean valid = manifest.protocol().equals(ChampionsBuildInfo.PROTOCOL)
                    && manifest.upstreamSha().equals(ChampionsBuildInfo.UPSTREAM_SHA)
                    && (ChampionsSecurity.isDevelopment()
                    ? manifest.isDevelopment()
                    : ChampionsSecurity.policy().acceptsBuild(manifest.buildId())
                    && !manifest.isDevelopment()
                    && manifest.verify(loadBuildPublicKey()));
            if (!valid) {
                reject(player, "security.dragonminez.attestation_invalid");
                return;
            }
            // Outside development the client's reported runtime jar hash must equal the manifest
            // hash, ignoring case.
            if (!ChampionsSecurity.isDevelopment() && !attestation.runtimeSha256().equalsIgnoreCase(manifest.sha256())) {
                reject(player, "security.dragonminez.attestation_hash_invalid");
                return;
            }
            // Removing the entry is the only effect of success; it stops the tick sweep from
            // rejecting this player.
            PENDING.remove(player.m_20148_());
        } catch (RuntimeException exception) {
            // Covers manifest parse errors and the IllegalStateException from loadBuildPublicKey
            // when its variable is unset.
            reject(player, "security.dragonminez.attestation_invalid");
        }
    }

    private static KeyPair keyPair() {
        KeyPair current = sessionKey;
        if (current != null) {
            return current;
        }
        // Second check under the lock so that only one thread loads or generates the pair.
        synchronized (ChampionsHandshakeServer.class) {
            if (sessionKey != null) {
                return sessionKey;
            }
            try {
                // Production loads a fixed pair from files; development generates a new Ed25519
                // pair once per server run.
                if (!ChampionsSecurity.isDevelopment()) {
                    sessionKey = loadProductionKeyPair();
                    return sessionKey;
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
                sessionKey = generator.generateKeyPair();
                return sessionKey;
            } catch (Exception exception) {
                throw new IllegalStateException("Ed25519 is unavailable", exception);
            }
        }
    }

    private static boolean productionServerIdentityAvailable() {
        // All three variables must be set and non-blank.
        return nonBlankEnv("DMZ_CHAMPIONS_SERVER_PRIVATE_KEY_FILE")
                && nonBlankEnv("DMZ_CHAMPIONS_SERVER_PUBLIC_KEY_FILE")
                && nonBlankEnv("DMZ_CHAMPIONS_SERVER_KEY_ID");
    }

    private static KeyPair loadProductionKeyPair() {
        if (!productionServerIdentityAvailable()) {
            throw new IllegalStateException("Missing external Champions server identity files");
        }
        try {
            String privateText = Files.readString(
                    Path.of(System.getenv("DMZ_CHAMPIONS_SERVER_PRIVATE_KEY_FILE")),
                    StandardCharsets.UTF_8
            );
            String publicText = Files.readString(
                    Path.of(System.getenv("DMZ_CHAMPIONS_SERVER_PUBLIC_KEY_FILE")),
                    StandardCharsets.UTF_8
            );
            // KeyPair takes the public key first, then the private one.
            return new KeyPair(
                    ChampionsCrypto.decodePublicKey(publicText),
                    ChampionsCrypto.decodePrivateKey(privateText)
            );
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load external Champions server identity", exception);
        }
    }

    private static String serverKeyId() {
        if (ChampionsSecurity.isDevelopment()) {
            // The default "dev-ephemeral" is the only key id ChampionsSecurity.verifyServerKey
            // accepts in development.
            return System.getProperty("dmz.champions.serverKeyId", "dev-ephemeral");
        }
        return System.getenv("DMZ_CHAMPIONS_SERVER_KEY_ID");
    }

    private static boolean nonBlankEnv(String name) {
        String value = System.getenv(name);
        return value != null && !value.isBlank();
    }

    private static PublicKey loadBuildPublicKey() {
        // Read on each call; the value is passed directly to ChampionsCrypto.decodePublicKey as
        // text.
        String encoded = System.getenv("DMZ_CHAMPIONS_BUILD_PUBLIC_KEY");
        if (encoded != null && !encoded.isBlank()) {
            return ChampionsCrypto.decodePublicKey(encoded);
        }
        throw new IllegalStateException("Missing build public key");
    }

    private static void reject(ServerPlayer player, String key) {
        // Dropping the entry first keeps the tick sweep from rejecting the same player again.
        PENDING.remove(player.m_20148_());
        player.f_8906_.m_9942_(Component.m_237115_(key));
    }

    private record Pending(byte[] nonce, long expiresAt, long deadlineTick) {
        private Pending {
            // Cloning keeps later changes to the caller's array out of the stored nonce.
            nonce = nonce.clone();
        }
    }
}
