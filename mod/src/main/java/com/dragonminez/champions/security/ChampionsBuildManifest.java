/*
 * Signed description of one mod build, read from and written to JSON with Gson. The compact
 * constructor trims and lowercases fields, so signing and verifying both see the same canonical
 * text. sign and verify both work on canonicalPayload through ChampionsCrypto.
 */
package com.dragonminez.champions.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;
import java.util.Objects;

public record ChampionsBuildManifest(
        String version,
        String upstreamSha,
        String buildId,
        String protocol,
        String distribution,
        String sha256,
        String keyId,
        String signature
) {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The six build fields must not be blank; keyId and signature are optional and become empty
     * text, so an unsigned manifest still constructs.
     */
    public ChampionsBuildManifest {
        version = required(version, "version");
        upstreamSha = required(upstreamSha, "upstreamSha").toLowerCase(Locale.ROOT);
        buildId = required(buildId, "buildId");
        protocol = required(protocol, "protocol");
        distribution = required(distribution, "distribution").toLowerCase(Locale.ROOT);
        sha256 = required(sha256, "sha256").toLowerCase(Locale.ROOT);
        keyId = Objects.requireNonNullElse(keyId, "").trim();
        signature = Objects.requireNonNullElse(signature, "").trim();
    }

    public static ChampionsBuildManifest fromJson(String json) {
        ChampionsBuildManifest manifest = GSON.fromJson(json, ChampionsBuildManifest.class);
        // Gson returns null for empty input, and that null is turned into an exception here.
        if (manifest == null) throw new IllegalArgumentException("Empty Champions build manifest");
        return manifest;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * The field order is fixed and the signature is left out, so the payload that was signed
     * equals the payload rebuilt later for checking; keyId is included, so changing it breaks the
     * signature.
     */
    public String canonicalPayload() {
        JsonObject object = new JsonObject();
        object.addProperty("version", version);
        object.addProperty("upstreamSha", upstreamSha);
        object.addProperty("buildId", buildId);
        object.addProperty("protocol", protocol);
        object.addProperty("distribution", distribution);
        object.addProperty("sha256", sha256);
        object.addProperty("keyId", keyId);
        return GSON.toJson(object);
    }

    public ChampionsBuildManifest sign(String keyId, PrivateKey privateKey) {
        // This copy carries the new keyId before its payload is built, because that id is part of
        // the signed text.
        ChampionsBuildManifest unsigned = new ChampionsBuildManifest(version, upstreamSha, buildId, protocol,
                distribution, sha256, keyId, "");
        return new ChampionsBuildManifest(version, upstreamSha, buildId, protocol, distribution, sha256, keyId,
                ChampionsCrypto.sign(unsigned.canonicalPayload(), privateKey));
    }

    public boolean verify(PublicKey publicKey) {
        return ChampionsCrypto.verify(this.canonicalPayload(), signature, publicKey);
    }

    public boolean isDevelopment() {
        // distribution is lowercased on construction, so DEV or Beta also count.
        return "dev".equals(distribution) || "beta".equals(distribution);
    }

    private static String required(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing manifest field: " + name);
        return value.trim();
    }
}
