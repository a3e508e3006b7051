/*
 * Holds per-asset rules for accessories and a short-lived hold table. The asset rules cover glow
 * distance, model name from a geometry path, per-model offsets and the base attachment. Asset maps
 * built by Map.of are read once into a Leitura and cached in a small open-addressed table keyed by
 * identity. Model names are cached the same way, keyed by path. Holds map each player to keys with
 * expiry times in milliseconds; they are capped in count and duration and pruned lazily whenever
 * they are queried.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CosmeticAccessoryRules {
    /**
     * Longest a hold may last, measured from the time given to hold.
     */
    public static final long MAX_HOLD_MS = 60_000L;
    /**
     * Maximum number of players with holds; a new player is refused once purging cannot free room.
     */
    private static final int MAX_HOLDS = 64;

    private CosmeticAccessoryRules() {
    }

    /**
     * All access goes through synchronized methods. purge relies on being called from hold while
     * the lock is held.
     */
    private static final Map<UUID, Map<String, Long>> HOLDS = new HashMap<>();

    /**
     * Three paths. A map that cannot be cached is read directly within 8–160. A cached map without
     * the key clamps the fallback into 8–160, so a fallback of 200 becomes 160. A cached map with
     * the key uses the cached value, or the fallback if that value is NaN.
     */
    public static double glowDistance(Map<String, String> map, double fallback) {
        if (map == null) return fallback;
        Leitura leitura = leitura(map);
        if (leitura == null) return CosmeticTrailHistory.value(map, "glowDistance", fallback, 8.0D, 160.0D);
        if (!leitura.glowKey) return Double.isFinite(fallback) ? Math.max(8.0D, Math.min(160.0D, fallback)) : fallback;
        return Double.isNaN(leitura.glow) ? fallback : leitura.glow;
    }

    /**
     * The distance is compared against the squared range, so callers pass a squared distance. For
     * example, a range of 16 accepts distances up to 256.
     */
    public static boolean glowNear(boolean forced, double distance, double range) {
        return forced || distance <= range * range;
    }

    // Resultado em cache; devolve string vazia, nunca null.
    public static String modelName(String path) {
        if (path == null) return "";
        // The slot is the mixed hash masked to the table length, checked over SONDAS consecutive
        // slots. The == test skips equals when the same string instance is asked again.
        int mistura = mistura(path.hashCode());
        for (int i = 0; i < SONDAS; i++) {
            Nome nome = NOMES[mistura + i & NOMES.length - 1];
            if (nome != null && (nome.caminho == path || nome.caminho.equals(path))) return nome.nome;
        }
        // On a miss the name is computed and stored, which may overwrite an older entry when all
        // probe slots are taken.
        String name = nomeDoModelo(path);
        guardar(NOMES, mistura, new Nome(path, name));
        return name;
    }

    private static final Pattern NOME_VALIDO = Pattern.compile("[a-z0-9_]{1,32}");

    /**
     * "models/foo_bar.geo.json" gives "foo_bar". An uppercase name, one over 32 characters or any
     * other extension gives an empty string.
     */
    private static String nomeDoModelo(String path) {
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (!fileName.endsWith(".geo.json")) return "";
        String base = fileName.substring(0, fileName.length() - ".geo.json".length());
        return NOME_VALIDO.matcher(base).matches() ? base : "";
    }

    // Diz se o mapa tem alguma chave de deslocamento por modelo.
    public static boolean hasModelOffsets(Map<String, String> map) {
        if (map == null) return false;
        Leitura leitura = leitura(map);
        // A cached reading answers from its precollected model list; otherwise the keys are
        // scanned.
        if (leitura != null) return leitura.modelos.length > 0;
        for (String key : map.keySet()) if (modeloDaChave(key) != null) return true;
        return false;
    }

    // Nulo quando o modelo não tem deslocamento no mapa em cache.
    static double[] modelOffset(Map<String, String> map, String model) {
        if (map == null || model == null || model.isEmpty()) return null;
        Leitura leitura = leitura(map);
        if (leitura == null) return deslocamento(map, model);
        for (int i = 0; i < leitura.modelos.length; i++) {
            if (leitura.modelos[i].equals(model)) return leitura.desloc[i];
        }
        return null;
    }

    static CosmeticAccessoryAnimator.Attachment baseAttachment(Map<String, String> map) {
        Leitura leitura = leitura(map);
        return leitura == null ? null : leitura.base;
    }

    private static double[] deslocamento(Map<String, String> map, String model) {
        return new double[]{
                CosmeticTrailHistory.value(map, "offsetX." + model, 0.0D, -64.0D, 64.0D),
                CosmeticTrailHistory.value(map, "offsetY." + model, 0.0D, -64.0D, 64.0D),
                CosmeticTrailHistory.value(map, "offsetZ." + model, 0.0D, -64.0D, 64.0D)};
    }

    /**
     * For example, "offsetY.saiyan" gives "saiyan", while "offsetX." is rejected because its model
     * part would be empty.
     */
    private static String modeloDaChave(String key) {
        // Aceita só chaves offsetX.<modelo>, offsetY.<modelo> ou offsetZ.<modelo>.
        if (key == null || key.length() <= 8 || !key.startsWith("offset") || key.charAt(7) != '.') return null;
        char charAt = key.charAt(6);
        return charAt == 'X' || charAt == 'Y' || charAt == 'Z' ? key.substring(8) : null;
    }

    // Valores derivados de um mapa de assets, guardados em cache por identidade do mapa.
    static final class Leitura {
        final Map<String, String> assets;
        final boolean glowKey;
        final double glow;
        final String[] modelos;
        final double[][] desloc;
        final CosmeticAccessoryAnimator.Attachment base;

        Leitura(Map<String, String> assets) {
            this.assets = assets;
            // Everything here is computed once per map instance and reused for as long as the
            // entry stays in LEITURAS.
            this.base = CosmeticAccessoryAnimator.conta(assets);
            this.glowKey = assets.containsKey("glowDistance");
            // NaN is the fallback here, and glowDistance treats a NaN result as absent and uses
            // its caller's fallback.
            this.glow = glowKey
                    ? CosmeticTrailHistory.value(assets, "glowDistance", Double.NaN, 8.0D, 160.0D) : Double.NaN;
            // The TreeSet merges the X, Y and Z keys of the same model into one name and sorts the
            // names, so modelos and desloc line up index by index.
            Set<String> set = new TreeSet<>();
            for (String key : assets.keySet()) {
                String m = modeloDaChave(key);
                if (m != null) set.add(m);
            }
            String[] modelos = set.toArray(new String[0]);
            double[][] desloc = new double[modelos.length][];
            for (int i = 0; i < modelos.length; i++) desloc[i] = deslocamento(assets, modelos[i]);
            this.modelos = modelos;
            this.desloc = desloc;
        }
    }

    private static final class Nome {
        final String caminho;
        final String nome;

        Nome(String caminho, String nome) {
            this.caminho = caminho;
            this.nome = nome;
        }
    }

    /**
     * The cache accepts a map only when its class is identical to one of these Map.of result
     * classes.
     */
    private static final Class<?> MAPA_0 = Map.of().getClass();
    private static final Class<?> MAPA_1 = Map.of("a", "b").getClass();
    private static final Class<?> MAPA_N = Map.of("a", "b", "c", "d").getClass();
    /**
     * SONDAS - 1 is used as a mask in guardar, so this must stay a power of two.
     */
    private static final int SONDAS = 4; // colisão normal cabe; patologia vira falta, nunca trabalho sem limite
    /**
     * Both table lengths are masked with length - 1, so they must stay powers of two.
     */
    private static final Leitura[] LEITURAS = new Leitura[256];
    private static final Nome[] NOMES = new Nome[128];
    /**
     * Rotating counter that picks which probe slot gets overwritten when every one is occupied.
     */
    private static int giro;

    static {
        // When a null player is reported, the readings cache is cleared. Registration failures are
        // swallowed so this class still loads; the names cache is not touched.
        try {
            CosmeticsClientApi.addListener(player -> {
                if (player == null) esquecerLeituras();
            });
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Entries are matched by identity, and only immutable maps are admitted, so a cached reading
     * cannot go out of date through a change to its map.
     */
    static Leitura leitura(Map<String, String> map) {
        // Só mapas imutáveis criados por Map.of entram no cache.
        Class<?> c = map.getClass();
        if (c != MAPA_N && c != MAPA_1 && c != MAPA_0) return null;
        int mistura = mistura(System.identityHashCode(map));
        for (int i = 0; i < SONDAS; i++) {
            Leitura leitura = LEITURAS[mistura + i & LEITURAS.length - 1];
            if (leitura != null && leitura.assets == map) return leitura;
        }
        Leitura leitura = new Leitura(map);
        guardar(LEITURAS, mistura, leitura);
        return leitura;
    }

    /**
     * Takes the first empty slot among the probes. Otherwise it overwrites one probe slot chosen
     * by giro, so a lookup never scans more than SONDAS slots.
     */
    private static <T> void guardar(T[] arr, int index, T item) {
        int last = arr.length - 1;
        for (int probe = 0; probe < SONDAS; probe++) {
            int slot = index + probe & last;
            if (arr[slot] == null) { arr[slot] = item; return; }
        }
        arr[index + (giro++ & SONDAS - 1) & last] = item;
    }

    /**
     * Spreads the hash bits so the low bits picked out by the mask depend on the high ones as
     * well.
     */
    private static int mistura(int h) {
        h = (h ^ h >>> 16) * 0x7feb352d;
        return h ^ h >>> 15;
    }

    static void esquecerLeituras() {
        Arrays.fill(LEITURAS, null);
    }

    static int leiturasGuardadas() {
        int count = 0;
        for (Leitura leitura : LEITURAS) if (leitura != null) count++;
        return count;
    }

    static int nomesGuardados() {
        int count = 0;
        for (Nome nome : NOMES) if (nome != null) count++;
        return count;
    }

    public static synchronized void hold(UUID uuid, String key, long until, long now) {
        if (uuid == null || key == null || key.isBlank()) return;
        // A expiração é limitada a MAX_HOLD_MS a partir de agora.
        long expiry = Math.min(until, now + MAX_HOLD_MS);
        if (expiry <= now) {
            release(uuid, key);
            return;
        }
        // When the table is full, expired entries are purged first and a new player is refused if
        // it is still full. Players already present can always add keys.
        if (HOLDS.size() >= MAX_HOLDS && !HOLDS.containsKey(uuid)) purge(now);
        if (HOLDS.size() >= MAX_HOLDS && !HOLDS.containsKey(uuid)) return;
        HOLDS.computeIfAbsent(uuid, ignored -> new HashMap<>()).put(key, expiry);
    }

    public static void hold(UUID uuid, String key, long until) {
        // Uses wall-clock milliseconds, so expiry times passed here must be on the same clock.
        hold(uuid, key, until, System.currentTimeMillis());
    }

    public static synchronized void release(UUID uuid, String key) {
        Map<String, Long> map = HOLDS.get(uuid);
        if (map == null) return;
        map.remove(key);
        if (map.isEmpty()) HOLDS.remove(uuid);
    }

    public static synchronized void release(UUID uuid) {
        HOLDS.remove(uuid);
    }

    public static synchronized void releaseAll() {
        HOLDS.clear();
    }

    public static synchronized boolean anyHeld(UUID uuid, long now) {
        if (HOLDS.isEmpty()) return false;
        Map<String, Long> map = HOLDS.get(uuid);
        if (map == null) return false;
        // Expired keys of this player are pruned during the query, and the player is removed once
        // none remain.
        map.values().removeIf(t -> t <= now);
        if (map.isEmpty()) HOLDS.remove(uuid);
        return !map.isEmpty();
    }

    public static synchronized boolean held(UUID uuid, String key, long now) {
        if (HOLDS.isEmpty()) return false;
        Map<String, Long> map = HOLDS.get(uuid);
        if (map == null) return false;
        Long expiry = map.get(key);
        if (expiry == null) return false;
        // An expired key is removed when it is found, along with the player entry if that was its
        // last key.
        if (expiry <= now) { map.remove(key); if (map.isEmpty()) HOLDS.remove(uuid); return false; }
        return true;
    }

    /**
     * Counts players, not individual keys.
     */
    static synchronized int holds() {
        return HOLDS.size();
    }

    private static void purge(long now) {
        // Drops expired keys first, then players left with no keys.
        HOLDS.values().forEach(map -> map.values().removeIf(t -> t <= now));
        HOLDS.values().removeIf(Map::isEmpty);
    }
}
