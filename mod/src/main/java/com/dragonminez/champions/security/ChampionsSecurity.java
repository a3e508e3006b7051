/*
 * Loads the endpoint policy, build manifest and trusted policy keys from bundled JSON resources
 * once during class initialization, then answers security questions from them. Development mode
 * holds only when both ChampionsBuildInfo and the manifest say development, and most checks branch
 * on it. Outside development, allowing an address or server key depends on policyIsTrusted, which
 * verifies the policy signature against a trust root keyed by the policy's key id. A missing
 * policy or manifest throws during initialization, while a missing or malformed trust file yields
 * an empty map.
 */
package com.dragonminez.champions.security;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class ChampionsSecurity {
    private static final String POLICY_RESOURCE = "/META-INF/champions/endpoint-policy.json";
    private static final String MANIFEST_RESOURCE = "/META-INF/champions/build-manifest.json";
    private static final String TRUST_RESOURCE = "/META-INF/champions/trusted-policy-keys.json";
    /**
     * Initialized in declaration order; an exception from either loader makes the class fail
     * initialization.
     */
    private static final ChampionsEndpointPolicy POLICY = loadPolicy();
    private static final ChampionsBuildManifest MANIFEST = loadManifest();
    private static final Map<String, String> TRUSTED_POLICY_KEYS = loadTrustRoots();

    private ChampionsSecurity() {}

    public static ChampionsBuildManifest manifest() {
        return MANIFEST;
    }

    public static ChampionsEndpointPolicy policy() {
        return POLICY;
    }

    public static boolean isDevelopment() {
        // If the build info and manifest disagree, this is false and the production-side checks
        // apply.
        return ChampionsBuildInfo.isDevelopment() && MANIFEST.isDevelopment();
    }

    public static boolean isProduction() {
        return ChampionsBuildInfo.isProduction() && !MANIFEST.isDevelopment();
    }

    public static boolean allowsLocalWorld() {
        return false;
    }

    /**
     * In development an address passes if it is a policy endpoint host and port, a literal
     * loopback host, or allowed by the policy for this build id.
     */
    public static boolean allowsAddress(String host, int port) {
        if (isDevelopment()) {
            return isDevelopmentTestEndpoint(host, port)
                    || ChampionsEndpointPolicy.isLiteralLoopback(host)
                    || POLICY.allows(host, port, MANIFEST.buildId());
        }
        // Outside development, only a trusted policy may allow an address.
        return policyIsTrusted() && POLICY.allows(host, port, MANIFEST.buildId());
    }

    public static boolean isDevelopmentTestEndpoint(String host, int port) {
        // Null hosts and ports outside 1 to 65535 are refused before the policy is consulted.
        if (!isDevelopment() || host == null || port < 1 || port > 65535) {
            return false;
        }
        // Normalized first so it compares equal to the policy's endpoint hosts.
        String normalized = ChampionsEndpointPolicy.normalizeHost(host);
        return POLICY.endpoints().stream()
                .anyMatch(endpoint -> endpoint.matchesPort(port) && endpoint.host().equals(normalized));
    }

    public static boolean policyIsTrusted() {
        // Development treats the bundled policy as trusted without checking any signature.
        if (isDevelopment()) {
            return true;
        }
        if (!POLICY.isSigned()) {
            return false;
        }
        String encodedKey = TRUSTED_POLICY_KEYS.get(POLICY.keyId());
        if (encodedKey == null || encodedKey.isBlank()) {
            return false;
        }
        try {
            // Verification is time-dependent, passing the current instant to the policy; a trust
            // key that fails to decode counts as untrusted.
            return POLICY.verify(ChampionsCrypto.decodePublicKey(encodedKey), Instant.now());
        } catch (RuntimeException invalidTrustRoot) {
            return false;
        }
    }

    public static String runtimeJarSha256() {
        try {
            // Hashes the file at this class's code source location. A directory location, or any
            // failure, gives the empty string.
            URI location = ChampionsSecurity.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path path = Path.of(location);
            if (!Files.isRegularFile(path)) {
                return "";
            }
            return ChampionsCrypto.sha256(Files.readAllBytes(path));
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean verifyServerKey(String keyId, byte[] encodedPublicKey) {
        // Outside development an untrusted policy refuses every key.
        if (keyId == null || encodedPublicKey == null || !isDevelopment() && !policyIsTrusted()) {
            return false;
        }
        if (isDevelopment()) {
            // Development accepts only the id "dev-ephemeral" with any non-empty key.
            return "dev-ephemeral".equals(keyId) && encodedPublicKey.length > 0;
        }
        String expected = POLICY.serverKeys().get(keyId);
        if (expected == null) {
            return false;
        }
        try {
            // Production requires an exact byte match with the policy's Base64 key for that id;
            // bad Base64 refuses.
            return Arrays.equals(Base64.getDecoder().decode(expected), encodedPublicKey);
        } catch (IllegalArgumentException invalidKey) {
            return false;
        }
    }

    public static String rejectionKey() {
        return isDevelopment() ? "security.dragonminez.local_only" : "security.dragonminez.official_only";
    }

    private static ChampionsBuildManifest loadManifest() {
        return loadText(MANIFEST_RESOURCE)
                .map(ChampionsBuildManifest::fromJson)
                .orElseThrow(() -> new IllegalStateException("Missing Champions build manifest"));
    }

    private static ChampionsEndpointPolicy loadPolicy() {
        return loadText(POLICY_RESOURCE)
                .map(ChampionsEndpointPolicy::fromJson)
                .orElseThrow(() -> new IllegalStateException("Missing Champions endpoint policy"));
    }

    private static Map<String, String> loadTrustRoots() {
        return loadText(TRUST_RESOURCE).map(json -> {
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                Map<String, String> roots = new HashMap<>();
                object.entrySet().forEach(entry -> {
                    // Only primitive values are kept as encoded keys; objects and arrays under a
                    // key id are skipped.
                    if (entry.getValue().isJsonPrimitive()) {
                        roots.put(entry.getKey(), entry.getValue().getAsString());
                    }
                });
                return Map.copyOf(roots);
            } catch (RuntimeException invalidJson) {
                // Malformed trust JSON gives an empty map, so outside development policyIsTrusted
                // returns false.
                return Map.<String, String>of();
            }
        }).orElseGet(Map::of);
    }

    private static Optional<String> loadText(String resource) {
        try (InputStream input = ChampionsSecurity.class.getResourceAsStream(resource)) {
            // A null stream means the resource is absent, which the loaders above treat as
            // missing.
            if (input == null) {
                return Optional.empty();
            }
            return Optional.of(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }
}
