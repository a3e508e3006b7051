/*
 * Signed policy listing the allowed endpoints, the accepted build ids, and the server keys by id.
 * verify checks the policy's own validity window and then the signature over canonicalPayload.
 * allows and serverKeyFor then match a host and port against the endpoints, with hosts normalized
 * the same way when an Endpoint is built as when one is looked up.
 */
package com.dragonminez.champions.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URI;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record ChampionsEndpointPolicy(
        int policyVersion,
        String issuedAt,
        String expiresAt,
        List<Endpoint> endpoints,
        Set<String> acceptedBuilds,
        Map<String, String> serverKeys,
        String keyId,
        String signature
) {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Only the version and the two timestamps are required; missing collections become empty, and
     * all collections are copied into immutable ones, which reject null elements. The timestamps
     * are not parsed until verify runs.
     */
    public ChampionsEndpointPolicy {
        if (policyVersion < 1) throw new IllegalArgumentException("Invalid Champions policy version");
        issuedAt = Objects.requireNonNull(issuedAt, "issuedAt");
        expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        endpoints = List.copyOf(Objects.requireNonNullElse(endpoints, List.of()));
        acceptedBuilds = Set.copyOf(Objects.requireNonNullElse(acceptedBuilds, Set.of()));
        serverKeys = Map.copyOf(Objects.requireNonNullElse(serverKeys, Map.of()));
        keyId = Objects.requireNonNullElse(keyId, "").trim();
        signature = Objects.requireNonNullElse(signature, "").trim();
    }

    public static ChampionsEndpointPolicy fromJson(String json) {
        ChampionsEndpointPolicy policy = GSON.fromJson(json, ChampionsEndpointPolicy.class);
        if (policy == null) throw new IllegalArgumentException("Empty Champions endpoint policy");
        return policy;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public String canonicalPayload() {
        JsonObject object = new JsonObject();
        object.addProperty("policyVersion", policyVersion);
        object.addProperty("issuedAt", issuedAt);
        object.addProperty("expiresAt", expiresAt);
        JsonArray endpointArray = new JsonArray();
        // Endpoints, builds and keys are sorted before they are written, so the payload does not
        // depend on collection order, which the copied sets and maps leave unspecified; the
        // signature itself is left out.
        endpoints.stream().sorted(Comparator.comparing(Endpoint::host).thenComparingInt(Endpoint::port))
                .forEach(endpoint -> {
                    JsonObject endpointObject = new JsonObject();
                    endpointObject.addProperty("host", endpoint.host());
                    endpointObject.addProperty("port", endpoint.port());
                    endpointObject.addProperty("serverKeyId", endpoint.serverKeyId());
                    endpointArray.add(endpointObject);
                });
        object.add("endpoints", endpointArray);
        JsonArray build = new JsonArray();
        acceptedBuilds.stream().sorted().forEach(build::add);
        object.add("acceptedBuilds", build);
        JsonObject keys = new JsonObject();
        serverKeys.keySet().stream().sorted().forEach(serverKeyId -> keys.addProperty(serverKeyId,
                serverKeys.get(serverKeyId)));
        object.add("serverKeys", keys);
        object.addProperty("keyId", keyId);
        return GSON.toJson(object);
    }

    public boolean isSigned() {
        return !keyId.isBlank() && !signature.isBlank();
    }

    public boolean verify(PublicKey publicKey, Instant now) {
        if (publicKey == null || !isSigned()) return false;
        try {
            Instant start = Instant.parse(issuedAt);
            Instant end = Instant.parse(expiresAt);
            // The window is half-open: a now equal to issuedAt is valid, but a now equal to
            // expiresAt is not, and a timestamp that fails to parse rejects the policy.
            if (now.isBefore(start) || !now.isBefore(end)) return false;
        } catch (RuntimeException ignored) {
            return false;
        }
        return ChampionsCrypto.verify(canonicalPayload(), signature, publicKey);
    }

    public boolean acceptsBuild(String buildId) {
        return buildId != null && acceptedBuilds.contains(buildId);
    }

    /**
     * Requires an accepted build and an endpoint whose normalized host and port both match and
     * whose key id is present in serverKeys; a null host or build id returns false.
     */
    public boolean allows(String host, int port, String buildId) {
        if (host == null || buildId == null || !acceptsBuild(buildId)) {
            return false;
        }
        String normalized = normalizeHost(host);

        return endpoints.stream().anyMatch(endpoint -> endpoint.host().equals(normalized)
                && endpoint.matchesPort(port)
                && endpoint.serverKeyId() != null
                && serverKeys.containsKey(endpoint.serverKeyId()));
    }

    public String serverKeyFor(String host, int port) {
        String normalized = normalizeHost(host);
        // Returns the key id of the first matching endpoint in list order, or empty text when none
        // matches; the build and serverKeys are not checked here.
        return endpoints.stream()
                .filter(endpoint -> endpoint.host().equals(normalized) && endpoint.matchesPort(port))
                .map(Endpoint::serverKeyId)
                .findFirst()
                .orElse("");
    }

    /**
     * For example, " [::1] " becomes ::1, and Example.COM becomes example.com.
     */
    public static String normalizeHost(String host) {
        String normalized = host.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Apart from the localhost names, only literal addresses count: the text must equal the
     * resolved address's own textual form, or be ::1 in short or full form. A hostname that merely
     * resolves to loopback is therefore rejected, and a lookup failure returns false.
     */
    public static boolean isLiteralLoopback(String host) {
        String normalized = normalizeHost(host);
        if (normalized.equals("localhost") || normalized.equals("ip6-localhost")) return true;
        try {
            InetAddress address = InetAddress.getByName(normalized);
            return address.isLoopbackAddress()
                    && (normalized.equals(address.getHostAddress())
                    || normalized.equals("::1") || normalized.equals("0:0:0:0:0:0:0:1"));
        } catch (Exception ignored) {
            return false;
        }
    }

    public record Endpoint(String host, int port, String serverKeyId) {
        public Endpoint {
            host = normalizeHost(Objects.requireNonNull(host, "host"));
            if (port < 0 || port > 65_535) throw new IllegalArgumentException("Invalid endpoint port");
            serverKeyId = Objects.requireNonNullElse(serverKeyId, "").trim();
        }

        /**
         * Port 0 in an endpoint matches any real port, while a stored 25565 matches only 25565,
         * and a queried value outside 1 to 65535 never matches.
         */
        public boolean matchesPort(int value) {
            return value >= 1 && value <= 65_535 && (port == 0 || port == value);
        }

        public URI asUri() {
            // A wildcard port of 0 is left out of the URI.
            return URI.create(port == 0 ? "minecraft://" + host : "minecraft://" + host + ":" + port);
        }
    }
}
