/*
 * Maps combat events to layered sound presets and plays them through a pluggable sink. doEvento
 * and somDoGolpe turn event codes or a Passo into preset names with pitch and volume factors.
 * camada expands a preset from CAMADAS into its layers. um handles each layer: it picks a '|'
 * variant through a shared rotation counter, adds pitch jitter and passes the result to the Saida
 * installed with saida(...). Until a sink is installed, every play call is silently dropped.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.Passo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class ArmasSom {

    /**
     * Receives each resolved layer: the sound id, volume, pitch, delay in milliseconds and world
     * position; how these are played is up to the installed implementation.
     */
    @FunctionalInterface public interface Saida { void tocar(String id, float vol, float tom, int atraso, double x, double y, double z); }
    /**
     * Kept volatile so that a sink installed on one thread is seen by play calls on another. um
     * reads it once into a local, so a concurrent swap can't null it in the middle of a call.
     */
    private static volatile Saida saida;
    public static void saida(Saida s) { saida = s; }

    /**
     * One sound within a preset. id may hold several variants separated by '|'. vol and tom are
     * base factors that camada multiplies by the caller's. atrasoMs delays this layer relative to
     * the call.
     */
    public record Camada(String id, float vol, float tom, int atrasoMs) {}

    /**
     * Maps each preset name to its ordered layers, read-only at the map level. A layer such as
     * "block1|block2|block3" rotates among three sounds.
     */
    public static final Map<String, Camada[]> CAMADAS;
    static {
        Map<String, Camada[]> m = new LinkedHashMap<>();
        m.put("sopro_leve", l(c("sword_slash", 0.50, 1.18, 0)));
        m.put("sopro_medio", l(c("katana_slash", 0.60, 1.00, 0), c("sword_slash", 0.25, 0.85, 10)));
        m.put("sopro_pesado", l(c("claymore_swing", 0.75, 0.90, 0), c("glaive_slash_slow", 0.35, 0.80, 20)));
        m.put("sopro_forte", l(c("glaive_slash_quick", 0.80, 0.85, 0), c("champions_dash_comet", 0.50, 1.10, 0),
                c("claymore_swing", 0.40, 0.75, 30)));
        m.put("estocada", l(c("rapier_stab", 0.70, 1.00, 0), c("spear_stab", 0.30, 1.10, 10)));
        m.put("acerto_leve", l(c("dagger_slash", 0.45, 1.35, 0), c("punch1|punch3", 0.35, 1.20, 0), c("sword_out", 0.12, 1.9, 15)));
        m.put("acerto_medio", l(c("dagger_slash", 0.50, 1.15, 0), c("critic_punch1", 0.45, 1.05, 0), c("sword_out", 0.16, 1.7, 20)));
        m.put("acerto_pesado", l(c("axe_slash", 0.50, 0.95, 0), c("critic_punch2", 0.60, 0.90, 0),
                c("champions_ground_impact", 0.25, 1.20, 30)));
        m.put("ponta", l(c("rapier_slash", 0.35, 1.45, 0)));
        m.put("bloqueio", l(c("block1|block2|block3", 0.75, 1.00, 0), c("sword_out", 0.28, 1.25, 10)));
        m.put("parry", l(c("parry", 0.95, 1.00, 0), c("sword_in", 0.35, 1.30, 15), c("ki_sparks", 0.18, 1.10, 30)));
        m.put("perfeito", l(c("parry", 1.00, 1.28, 0), c("sword_out", 0.55, 1.70, 0), c("champions_explosion_pop", 0.35, 1.45, 10), c("ki_sparks", 0.35, 1.25, 30)));
        m.put("quebra", l(c("critic_punch2", 0.80, 0.80, 0), c("claymore_slam", 0.70, 0.90, 20),
                c("champions_ground_impact", 0.45, 1.00, 40)));
        m.put("quebra_guarda", l(c("claymore_slam", 0.80, 1.00, 0), c("block2", 0.80, 0.70, 0)));
        m.put("choque", l(c("parry", 0.90, 0.85, 0), c("block2", 0.60, 0.90, 0), c("claymore_slam", 0.35, 1.25, 20)));
        m.put("final_acerto", l(c("axe_slash", 0.60, 1.05, 0), c("critic_punch1", 0.55, 0.95, 0), c("sword_out", 0.25, 1.50, 20)));
        m.put("final_ultimo", l(c("ki_explosion_impact", 0.70, 1.00, 0), c("claymore_slam", 0.80, 0.85, 0), c("critic_punch2", 0.70, 0.75, 10)));
        m.put("final_inicio", l(c("tp_short", 0.60, 1.00, 0), c("lockon", 0.50, 1.00, 0)));
        m.put("dash", l(c("evasion1|evasion2", 0.60, 1.05, 0)));
        m.put("zanzoken", l(c("champions_zanzoken_tight", 0.70, 1.00, 0)));
        m.put("troca", l(c("sword_in", 0.60, 1.10, 0), c("ui_menu_switch", 0.25, 1.00, 0)));
        m.put("troca_fluxo", l(c("sword_out", 0.60, 1.30, 0), c("champions_dash_comet", 0.35, 1.25, 0)));
        m.put("carga", l(c("sword_in", 0.60, 0.80, 0), c("aura_start", 0.25, 1.40, 0)));
        m.put("carga_cheia", l(c("sword_out", 0.70, 1.50, 0), c("ki_sparks", 0.40, 1.30, 0)));
        m.put("vazio", l(c("unblock", 0.40, 1.10, 0)));
        m.put("aviso", l(c("sword_out", 0.35, 1.90, 0)));
        m.put("aviso_vermelho", l(c("lockon", 0.60, 0.75, 0), c("claymore_swing", 0.25, 0.60, 40)));
        m.put("salto", l(c("champions_fall_whoosh", 0.45, 1.25, 0)));
        m.put("derrubado", l(c("champions_ground_impact", 0.55, 1.15, 0), c("critic_punch2", 0.30, 0.80, 0)));
        m.put("onda", l(c("champions_ground_impact", 0.75, 1.00, 0), c("claymore_slam", 0.50, 0.85, 20)));
        m.put("onda_forte", l(c("champions_ground_impact", 0.95, 0.80, 0), c("ki_explosion_impact", 0.50, 0.75, 30),
                c("claymore_slam", 0.60, 0.70, 10)));
        m.put("nivel", l(c("sword_out", 0.50, 1.25, 0), c("ki_sparks", 0.30, 1.15, 0)));
        m.put("armadura", l(c("block2", 0.60, 0.72, 0), c("critic_punch1", 0.25, 0.70, 0)));
        m.put("carga_guardada", l(c("sword_in", 0.50, 1.50, 0), c("ki_sparks", 0.25, 1.40, 20)));
        m.put("estalo", l(c("sword_in", 0.75, 1.90, 0)));
        m.put("ritmo", l(c("katana_slash", 0.30, 1.35, 0)));
        m.put("tropeco", l(c("unblock", 0.60, 0.80, 0)));
        m.put("aguardar", l(c("sword_in", 0.45, 0.85, 0)));
        m.put("salto_temporal", l(c("champions_zanzoken_tight", 0.90, 0.85, 0), c("tp_short", 0.50, 0.90, 30)));
        m.put("projetil", l(c("ki_disk_fire", 0.60, 1.20, 0)));
        m.put("projetil_acerto", l(c("ki_explosion_impact", 0.45, 1.30, 0)));
        m.put("projetil_choque", l(c("champions_explosion_pop", 0.80, 1.00, 0), c("ki_sparks", 0.50, 1.00, 10)));
        m.put("ki_estilhaca", l(c("ki_sparks", 0.80, 0.80, 0), c("champions_explosion_pop", 0.35, 1.60, 0)));
        m.put("invocar", l(c("aura_start", 0.40, 1.50, 0), c("ki_sparks", 0.40, 1.20, 20)));
        m.put("guardar", l(c("ki_sparks", 0.50, 0.90, 0)));
        CAMADAS = Collections.unmodifiableMap(m);
    }

    /**
     * Takes doubles so the table can use plain literals, and narrows them to float for the record.
     */
    private static Camada c(String id, double v, double t, int a) { return new Camada(id, (float) v, (float) t, a); }
    private static Camada[] l(Camada... c) { return c; }

    /**
     * Collects every distinct concrete sound id the table references, splitting '|' groups, in
     * first-seen order; for example, "punch1|punch3" contributes punch1 and punch3. Builds a new
     * set on each call.
     */
    public static Set<String> ids() {
        Set<String> s = new LinkedHashSet<>();
        for (Camada[] l : CAMADAS.values()) for (Camada c : l) Collections.addAll(s, c.id.split("\\|"));
        return s;
    }

    /**
     * Accepts a bare id or one in the dragonminez namespace and returns the bare part. Any other
     * namespace, null or empty gives null. For example, "dragonminez:parry" becomes "parry",
     * "minecraft:parry" becomes null, and "parry" stays as it is.
     */
    public static String semPrefixo(String id) {
        if (id == null || id.isEmpty()) return null;
        int i = id.indexOf(':');
        if (i < 0) return id;
        return id.substring(0, i).equals("dragonminez") ? id.substring(i + 1) : null;
    }

    /**
     * Stores the last index played for each full '|' id string, shared by all callers and guarded
     * by synchronizing on the map itself.
     */
    private static final Map<String, Integer> RODIZIO = new HashMap<>();
    private static final Random RNG = new Random();

    // Alternates in turn between the variants separated by '|'.
    static String escolher(String id) {
        // A missing entry counts as index 0, so the first call already advances. "punch1|punch3"
        // yields punch3, then punch1, then punch3; with three variants the order is second, third,
        // first.
        if (id.indexOf('|') < 0) return id;
        String[] l = id.split("\\|");
        // The read-modify-write must be atomic, because HashMap is not thread-safe and concurrent
        // plays could otherwise lose updates.
        synchronized (RODIZIO) {
            int k = (RODIZIO.getOrDefault(id, 0) + 1) % l.length;
            RODIZIO.put(id, k);
            return l[k];
        }
    }

    /**
     * Plays one sound id directly instead of a preset. Returns false only when semPrefixo rejects
     * the id; true doesn't mean anything played, since um drops the call when no sink is
     * installed.
     */
    public static boolean tocarId(String id, float vol, float tom, int atrasoMs, double x, double y, double z) {
        String s = semPrefixo(id);
        if (s == null) return false;
        um(s, vol, tom, atrasoMs, x, y, z);
        return true;
    }

    private static void um(String id, float vol, float tom, int atrasoMs, double x, double y, double z) {
        Saida o = saida;
        if (o == null) return;
        String esc = escolher(id);
        // Slight random pitch variation (+-3%).
        float t = tom * (0.97f + RNG.nextFloat() * 0.06f);
        o.tocar(esc, vol, t, atrasoMs, x, y, z);
    }

    /**
     * Plays every layer of a named preset, scaling each layer's volume by vol and its pitch by
     * tom. For example, "ponta" at vol 0.8 plays rapier_slash at 0.35 × 0.8 = 0.28. Unknown names
     * are ignored. Pitch comes before volume in the arguments, as in Toque.
     */
    public static void camada(String nome, float tom, float vol, double x, double y, double z) {
        Camada[] l = CAMADAS.get(nome);
        if (l == null) return;
        for (Camada c : l) um(c.id, c.vol * vol, c.tom * tom, c.atrasoMs, x, y, z);
    }

    // ===== Golpes: sopro + acerto (camadas combináveis) =====

    public record Toque(String camada, float tom, float vol) {}

    /**
     * Checks tipo before parada: tipo 3 wins, then tipo 2 or 6 gives the thrust. Only then does
     * parada pick heavy (2 or more), medium (1) or light. A null step gets light.
     */
    public static String somDoGolpe(Passo p) {
        if (p == null) return "sopro_leve";
        if (p.tipo == 3) return "sopro_forte";
        if (p.tipo == 2 || p.tipo == 6) return "estocada";
        if (p.parada >= 2) return "sopro_pesado";
        if (p.parada == 1) return "sopro_medio";
        return "sopro_leve";
    }

    /**
     * Writes up to two presets into out from index 0 and returns how many it wrote; out needs at
     * least two slots, because a tip hit writes both its hit and "ponta". Where v is used,
     * non-local events play at 0.85. Codes 9 to 13 play only for the local fighter, and unlisted
     * codes return 0.
     */
    public static int doEvento(int tipo, int classe, boolean ponta, double valor, boolean local, Toque[] out) {
        float v = local ? 1.0f : 0.85f;
        int n = 0;
        switch (tipo) {
            case 2 -> {
                // A tip hit counts one class heavier, capped at 3. For example, classe 1 with
                // ponta gives peso 2: acerto_pesado at pitch 1 − 2 × 0.04 = 0.92, then ponta at
                // volume 0.8.
                int peso = Math.min(3, classe + (ponta ? 1 : 0));
                out[n++] = new Toque(peso >= 2 ? "acerto_pesado" : peso == 1 ? "acerto_medio" : "acerto_leve", 1.0f - peso * 0.04f, v);
                if (ponta) out[n++] = new Toque("ponta", 1.0f, 0.8f);
            }
            // Each step of classe lowers the block pitch by 0.05; for example, classe 2 gives
            // 0.90.
            case 3 -> out[n++] = new Toque("bloqueio", 1.0f - classe * 0.05f, 1.0f);
            case 4 -> out[n++] = new Toque("parry", 1.0f, 1.0f);
            case 5 -> out[n++] = new Toque("perfeito", 1.0f, 1.0f);
            case 6 -> out[n++] = new Toque("quebra", 1.0f, 1.0f);
            case 7 -> out[n++] = new Toque(classe == 7 ? "final_ultimo" : "final_acerto", 1.0f, 1.0f);
            case 8 -> out[n++] = new Toque("dash", 1.0f, v);
            case 9 -> { if (local) out[n++] = new Toque("troca", 1.0f, 1.0f); }
            case 10 -> { if (local) out[n++] = new Toque("troca_fluxo", 1.0f, 1.0f); }
            case 11 -> { if (local) out[n++] = new Toque("carga", 1.0f, 0.8f); }
            case 12 -> { if (local) out[n++] = new Toque("carga_cheia", 1.0f, 1.0f); }
            case 13 -> { if (local) out[n++] = new Toque("vazio", 1.0f, 0.8f); }
            // Any non-zero valor selects the red warning.
            case 14 -> out[n++] = new Toque(valor != 0 ? "aviso_vermelho" : "aviso", 1.0f, 0.85f);
            case 15 -> out[n++] = new Toque("choque", 1.0f, 1.0f);
            case 16 -> out[n++] = new Toque("final_inicio", 1.0f, 1.0f);
            case 17 -> out[n++] = new Toque("zanzoken", 1.0f, 1.0f);
            case 18 -> out[n++] = new Toque("quebra_guarda", 1.0f, 1.0f);
            // A valor of 2.5 or more switches to the stronger wave.
            case 23 -> out[n++] = new Toque(valor >= 2.5 ? "onda_forte" : "onda", 1.0f, 1.0f);
            case 24 -> out[n++] = new Toque("armadura", 1.0f, 1.0f);
            // Pitch rises by 0.18 per unit of valor, so valor 2 gives 1.36. ritmo and estalo below
            // use 0.10 and 0.12.
            case 25 -> out[n++] = new Toque("nivel", 1.0f + 0.18f * (float) valor, v);
            case 26 -> out[n++] = new Toque("ritmo", 1.0f + 0.10f * (float) valor, v);
            case 27 -> out[n++] = new Toque("estalo", 1.0f + 0.12f * (float) valor, v);
            case 28 -> out[n++] = new Toque("tropeco", 1.0f, v);
            case 29 -> out[n++] = new Toque("salto_temporal", 1.0f, 1.0f);
            // A valor of 2 or more plays the projectile lower (0.85) than smaller values do
            // (1.05). Codes 51, 53 and 54 reuse this preset with fixed pitches.
            case 30 -> out[n++] = new Toque("projetil", valor >= 2 ? 0.85f : 1.05f, v);
            case 31 -> out[n++] = new Toque("projetil_acerto", 1.0f, 1.0f);
            case 32 -> out[n++] = new Toque("projetil_choque", 1.0f, 1.0f);
            case 34 -> out[n++] = new Toque("ki_estilhaca", 1.0f, 1.0f);
            case 35, 36 -> out[n++] = new Toque("invocar", 1.0f, v);
            case 37 -> out[n++] = new Toque("guardar", 1.0f, v);
            case 42 -> out[n++] = new Toque("salto", 1.0f, v);
            case 43 -> out[n++] = new Toque("aguardar", 1.0f, v);
            case 45 -> out[n++] = new Toque("carga_guardada", 1.0f, 1.0f);
            case 47 -> out[n++] = new Toque("derrubado", 1.0f, 1.0f);
            // Uses the same preset as code 47, but higher and quieter.
            case 48 -> out[n++] = new Toque("derrubado", 1.2f, 0.45f);
            case 51 -> out[n++] = new Toque("projetil", 1.5f, 0.6f);
            case 52 -> out[n++] = new Toque("final_inicio", 0.9f, 1.0f);
            case 53 -> out[n++] = new Toque("projetil", 1.35f, v);
            case 54 -> out[n++] = new Toque("projetil", 0.75f, v * 0.8f);
            default -> { }
        }
        return n;
    }
}
