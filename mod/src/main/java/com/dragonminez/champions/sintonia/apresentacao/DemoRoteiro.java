/*
 * Holds a fixed catalogue of looping demo scenes, each pairing a student animation track with a
 * Whis animation track on a normalised phase from 0 to 1, plus marker times for defences, contacts
 * and key prompts. Callers look up a scene with cena, turn elapsed demo time into a phase with
 * fase, then use trecho and tempo to pick the active clip and its offset, contou to count markers
 * passed, and tecla to get a prompt strength. vivo builds a JSON HUD state for that phase through
 * calcular and keeps it in a per-scene table of 100 precomputed frames. The scene map and the
 * frame cache are static and shared by all callers.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class DemoRoteiro {

    /**
     * Clip names used in the student (aluno) tracks.
     */
    static final String GUARDA = "tm.guarda";
    static final String BLOQ = "base.block";
    static final String JAB_D = "base.jab_right";
    static final String JAB_E = "base.jab_left";
    static final String KI = "base.ki_charge";
    static final String ESQ = "base.dodge_back";
    static final String FIN = "combat.golpe_jab";

    /**
     * Clip names used in the Whis tracks.
     */
    static final String W_IDLE = "idle";
    static final String W_DEDO = "atk_finger_tap";
    static final String W_LEVE = "hit_light";
    static final String W_FORTE = "hit_heavy";
    static final String W_BLOQ = "block_finger";
    static final String W_FINTA = "staff_tap";

    private DemoRoteiro() {}

    /**
     * u is the phase where the segment starts. laco is true for segments built by mantido and
     * false for those built by pontual.
     */
    public record Trecho(float u, String clipe, boolean laco) {}

    /**
     * periodo is the loop length in milliseconds. defesas, contatos and tecla are phase markers
     * read by contou and tecla. whisAtras is true only in sentir_2. finta and agora are -1 in
     * every scene except sentir_3 (finta 0.16) and conter_3 (agora 0.16).
     */
    public record Cena(String id, long periodo, Trecho[] aluno, Trecho[] whis,
                       boolean whisAtras,
                       float[] defesas, float[] contatos,
                       float finta, float agora, String papel, float[] tecla) {}

    private static Trecho pontual(float u, String clipe) { return new Trecho(u, clipe, false); }
    private static Trecho mantido(float u, String clipe) { return new Trecho(u, clipe, true); }
    /**
     * Returns the varargs array itself, so vetor() yields an empty marker array.
     */
    private static float[] vetor(float... v) { return v; }

    /**
     * Keyed by scene id. It is filled only by the static block below, so a scene missing from that
     * block cannot be found through cena.
     */
    private static final Map<String, Cena> CENAS = new HashMap<>();

    static {
        put(new Cena("sentir_1", 3200,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.50f, BLOQ), mantido(0.74f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.34f, W_DEDO), mantido(0.76f, W_IDLE) },
                false, vetor(0.56f), vetor(), -1f, -1f, "defender", vetor(0.555f)));

        put(new Cena("sentir_2", 3200,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.50f, BLOQ), mantido(0.74f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.34f, W_DEDO), mantido(0.76f, W_IDLE) },
                true, vetor(0.56f), vetor(), -1f, -1f, "defender", vetor(0.555f)));

        put(new Cena("sentir_3", 4000,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.50f, BLOQ), pontual(0.62f, JAB_D), mantido(0.80f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.08f, W_FINTA), mantido(0.34f, W_IDLE),
                        pontual(0.38f, W_DEDO), pontual(0.655f, W_LEVE), mantido(0.86f, W_IDLE) },
                false, vetor(0.55f), vetor(0.665f), 0.16f, -1f, "defender", vetor(0.545f)));

        put(new Cena("conter_1", 3600,
                new Trecho[]{ mantido(0f, GUARDA), pontual(0.10f, JAB_D), pontual(0.24f, JAB_E),
                        pontual(0.38f, JAB_D), pontual(0.52f, JAB_E), mantido(0.68f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.125f, W_LEVE), pontual(0.265f, W_LEVE),
                        pontual(0.405f, W_LEVE), pontual(0.545f, W_FORTE), mantido(0.90f, W_IDLE) },
                false, vetor(), vetor(0.13f, 0.27f, 0.41f, 0.55f), -1f, -1f, "atacar", vetor(0.11f, 0.25f, 0.39f, 0.53f)));

        put(new Cena("conter_2", 4000,
                new Trecho[]{ mantido(0f, GUARDA), pontual(0.10f, JAB_D), pontual(0.22f, JAB_E),
                        pontual(0.34f, JAB_D), pontual(0.46f, JAB_E), pontual(0.64f, FIN), mantido(0.86f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.125f, W_LEVE), pontual(0.245f, W_LEVE),
                        pontual(0.365f, W_LEVE), pontual(0.485f, W_LEVE), pontual(0.67f, W_FORTE), mantido(0.95f, W_IDLE) },
                false, vetor(), vetor(0.13f, 0.25f, 0.37f, 0.49f, 0.68f), -1f, -1f, "atacar", vetor(0.11f, 0.23f, 0.35f, 0.47f, 0.65f)));

        // The role "ki" makes tecla hold at least 0.80 between phases 0.24 and 0.48, on top of the
        // three prompt peaks listed here.
        put(new Cena("conter_3", 4000,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.24f, KI), pontual(0.38f, JAB_D), mantido(0.50f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.405f, W_LEVE), mantido(0.72f, W_IDLE) },
                false, vetor(), vetor(0.41f), -1f, 0.16f, "ki", vetor(0.30f, 0.36f, 0.42f)));

        put(new Cena("sustentar_1", 3600,
                new Trecho[]{ mantido(0f, GUARDA), pontual(0.06f, JAB_D), pontual(0.18f, JAB_E),
                        pontual(0.30f, JAB_D), pontual(0.42f, JAB_E), pontual(0.54f, JAB_D),
                        pontual(0.66f, JAB_E), pontual(0.78f, JAB_D), mantido(0.90f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.07f, W_BLOQ), pontual(0.31f, W_BLOQ),
                        pontual(0.55f, W_BLOQ), pontual(0.79f, W_BLOQ) },
                false, vetor(), vetor(0.08f, 0.20f, 0.32f, 0.44f, 0.56f, 0.68f, 0.80f),
                -1f, -1f, "atacar", vetor(0.07f, 0.19f, 0.31f, 0.43f, 0.55f, 0.67f, 0.79f)));

        put(new Cena("sustentar_2", 4000,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.15f, BLOQ), mantido(0.30f, GUARDA),
                        pontual(0.44f, ESQ), mantido(0.58f, GUARDA), mantido(0.75f, BLOQ), mantido(0.90f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.08f, W_DEDO), pontual(0.38f, W_DEDO),
                        pontual(0.68f, W_DEDO), mantido(0.95f, W_IDLE) },
                false, vetor(0.18f, 0.47f, 0.78f), vetor(),
                -1f, -1f, "defender", vetor(0.17f, 0.77f)));

        put(new Cena("sustentar_3", 4000,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.34f, BLOQ), mantido(0.50f, GUARDA),
                        mantido(0.74f, BLOQ), mantido(0.90f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.27f, W_DEDO), pontual(0.67f, W_DEDO),
                        mantido(0.95f, W_IDLE) },
                false, vetor(0.38f, 0.78f), vetor(),
                -1f, -1f, "defender", vetor(0.37f, 0.77f)));

        put(new Cena("prova", 4800,
                new Trecho[]{ mantido(0f, GUARDA), mantido(0.15f, BLOQ), mantido(0.30f, GUARDA),
                        pontual(0.40f, JAB_D), pontual(0.50f, JAB_E), mantido(0.62f, GUARDA),
                        mantido(0.80f, BLOQ), mantido(0.95f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.08f, W_DEDO), mantido(0.30f, W_IDLE),
                        pontual(0.425f, W_LEVE), pontual(0.525f, W_FORTE), mantido(0.70f, W_IDLE),
                        pontual(0.730f, W_DEDO), mantido(0.97f, W_IDLE) },
                false, vetor(0.18f, 0.83f), vetor(0.43f, 0.53f),
                -1f, -1f, "defender", vetor(0.175f, 0.825f)));

        put(new Cena("provacao_destruicao", 3200,
                new Trecho[]{ mantido(0f, GUARDA), pontual(0.10f, JAB_D), pontual(0.30f, JAB_E),
                        pontual(0.50f, JAB_D), pontual(0.70f, JAB_E), mantido(0.86f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE) },
                false, vetor(), vetor(0.13f, 0.33f, 0.53f, 0.73f),
                -1f, -1f, "atacar", vetor(0.11f, 0.31f, 0.51f, 0.71f)));

        put(new Cena("provacao_anjo", 3200,
                new Trecho[]{ mantido(0f, GUARDA), pontual(0.48f, ESQ), mantido(0.66f, GUARDA) },
                new Trecho[]{ mantido(0f, W_IDLE), pontual(0.34f, W_DEDO), mantido(0.76f, W_IDLE) },
                false, vetor(0.55f), vetor(),
                -1f, -1f, "esquivar", vetor(0.50f)));

        // Empty role and empty marker arrays, so tecla returns 0, contou returns 0, and fase with
        // travado set falls back to 0.5.
        put(new Cena("provacao_kaioshin", 3600,
                new Trecho[]{ mantido(0f, KI) },
                new Trecho[]{ mantido(0f, W_IDLE) },
                false, vetor(), vetor(),
                -1f, -1f, "", vetor()));
    }

    /**
     * A null or unknown scene id gets the saga_whis value.
     */
    public static String patrono(String cena) {
        return switch (cena == null ? "" : cena) {
            case "provacao_kaioshin" -> "dragonminez:master_kaiosama";
            case "provacao_destruicao" -> "dragonminez:saga_beerus";
            default -> "dragonminez:saga_whis";
        };
    }

    public static boolean provacao(String cena) {
        return cena != null && cena.startsWith("provacao_");
    }

    private static void put(Cena c) { CENAS.put(c.id(), c); }

    /**
     * A null or unknown id falls back to sentir_1, because HashMap.get returns null for a missing
     * key, including null.
     */
    public static Cena cena(String id) {
        Cena c = CENAS.get(id);
        return c != null ? c : CENAS.get("sentir_1");
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public static Collection<Cena> todas() { return CENAS.values(); }

    /**
     * When travado is set, the phase freezes at the first key marker, or at 0.5 if there is none.
     * Otherwise the demo time wraps by the period: with periodo 3200 and tempoDemo 4800, the
     * remainder 1600 gives 0.5.
     */
    public static float fase(Cena cena, long tempoDemo, boolean travado) {
        if (travado) {
            return cena.tecla().length > 0 ? cena.tecla()[0] : 0.5f;
        }
        return (tempoDemo % cena.periodo()) / (float) cena.periodo();
    }

    /**
     * Scans every segment and keeps the last one whose start is at or before u, so the result
     * depends on ascending order. With starts 0, 0.50 and 0.74 and u 0.60, it returns the 0.50
     * segment. An empty track throws on trilha[0].
     */
    public static Trecho trecho(Trecho[] trilha, float u) {
        Trecho atual = trilha[0];
        for (Trecho t : trilha) if (t.u() <= u) atual = t;
        return atual;
    }

    /**
     * Seconds since the segment began. With periodo 4000, a segment at 0.50 and u 0.62, this gives
     * 0.12 × 4000 / 1000 = 0.48. It is clamped at 0 when u is before the segment start.
     */
    public static float tempo(Cena cena, Trecho trecho, float u) {
        return Math.max(0f, (u - trecho.u()) * cena.periodo() / 1000f);
    }

    /**
     * Counts markers already reached, inclusive. With markers 0.18 and 0.83 and u 0.20, it returns
     * 1.
     */
    public static int contou(float[] partes, float u) {
        int n = 0;
        for (float p : partes) if (u >= p) n++;
        return n;
    }

    /**
     * Each key marker adds a parabolic bump 0.06 wide on each side, and the strongest bump wins.
     * With u 0.58 and marker 0.555, d is about 0.417, giving about 0.83. Outside every window the
     * result is 0 unless the ki rule applies.
     */
    public static float tecla(Cena cena, float u) {
        float forca = 0f;
        for (float p : cena.tecla()) {
            float d = Math.abs(u - p) / 0.06f;
            if (d < 1f) forca = Math.max(forca, 1f - d * d);
        }
        if ("ki".equals(cena.papel()) && u >= 0.24f && u <= 0.48f) forca = Math.max(forca, 0.80f);
        return forca;
    }

    /**
     * Number of cached frames per scene.
     */
    private static final int PASSOS = 100;
    /**
     * Frame cache keyed by scene id. Each array is created on first use and each slot is filled
     * lazily.
     */
    private static final Map<String, VivoQuadro[]> VIVOS = new HashMap<>();

    public static VivoQuadro vivo(Cena cena, float u) {
        VivoQuadro[] tabela = VIVOS.computeIfAbsent(cena.id(), k -> new VivoQuadro[PASSOS]);
        // The phase is floored to a hundredth and clamped to 0..99, so u 0.537 reads slot 53 and u
        // 1.0 reads slot 99.
        int i = Math.max(0, Math.min(PASSOS - 1, (int) (u * PASSOS)));
        // The frame is computed at the slot's own phase, i / 100, not at the caller's exact u, so
        // every phase in the same slot shares one result.
        if (tabela[i] == null) tabela[i] = calcular(cena, i / (float) PASSOS);
        return tabela[i];
    }

    static VivoQuadro calcular(Cena cena, float u) {
        String id = cena.id();
        int defesas = contou(cena.defesas(), u);
        int contatos = contou(cena.contatos(), u);

        int movimento = 0;
        Object[] hud;
        int enchimento = 0;
        // Each branch builds a positional HUD array. The sentir, conter and sustentar branches
        // produce 12 entries and the default branch produces 8. The final string in each array is
        // copied as is.
        switch (id) {
            case "sentir_1", "sentir_2" -> hud = new Object[]{2 + defesas, id.equals("sentir_1") ? 6 : 8,
                    id.equals("sentir_2") ? 1 + defesas : 0, id.equals("sentir_2") ? 3 : 0,
                    1, id.equals("sentir_1") ? 5 : 6, 0, 0, 0, 0, 0, "2:14"};
            case "sentir_3" -> hud = new Object[]{6 + defesas, 8, 0, 3, 1, 6, 0, 2, 0, 0, 0, "3:02"};
            case "conter_1" -> hud = new Object[]{contatos >= 4 ? 1 : 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, "2:20"};
            case "conter_2" -> hud = new Object[]{contatos >= 5 ? 1 : 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, "3:10"};
            case "conter_3" -> hud = new Object[]{u >= 0.54f ? 1 : 0, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0, "3:05"};
            case "sustentar_1" -> {
                // The fill rises with phase and is capped at the total of 20. At u 0.5 it is
                // round(4 + 8) = 12.
                enchimento = Math.min(20, Math.round(4 + u * 16));
                hud = new Object[]{0, 0, 0, 0, 0, 0, 0, 0, enchimento, 20, 0, "1:48"};
            }
            case "sustentar_2" -> {
                enchimento = Math.min(45, Math.round(12 + u * 30));
                hud = new Object[]{0, 0, 0, 0, 0, 3, 0, 0, enchimento, 45, 0, "2:31"};
            }
            case "sustentar_3" -> {
                enchimento = Math.min(30, Math.round(6 + u * 22));
                hud = new Object[]{0, 0, 0, 0, 0, 3, 0, 0, enchimento, 30, 0, "3:40"};
            }
            // Covers prova and the three provacao scenes. The phase is split into three moves at
            // 0.30 and 0.62.
            default -> {
                movimento = u < 0.30f ? 0 : u < 0.62f ? 1 : 2;
                int abertas = movimento == 0 ? 3 + defesas : movimento == 1 ? (contatos >= 2 ? 1 : 0) : 0;
                // The fill grows only in the third move. At u 0.80 it is round(10 + 0.18 × 40) =
                // 17.
                enchimento = movimento == 2 ? Math.round(10 + (u - 0.62f) * 40) : 0;
                hud = new Object[]{abertas, movimento == 0 ? 8 : 2, enchimento, 45, 0, 3, movimento, "4:12"};
            }
        }

        boolean prova = "prova".equals(id);
        JsonObject estado = new JsonObject();
        estado.addProperty("id", id);
        estado.addProperty("fim", false);
        estado.addProperty("sucesso", false);
        estado.addProperty("fase", "LUTA");
        // Only prova keys its text by move number. Every other scene, including the provacao ones,
        // keys by its id.
        estado.addProperty("chave", prova ? "sintonia.hud.prova." + movimento : "sintonia.hud." + id);
        JsonArray hudJson = new JsonArray();
        // HUD values are stored as strings, which is why the prova ratio below parses them back.
        for (Object o : hud) hudJson.add(String.valueOf(o));
        estado.add("hud", hudJson);
        if (prova) {
            estado.addProperty("movimento", movimento);
            // In the third move this is fill / 45. Before that it is open count / slot count from
            // the HUD: at u 0.20 in prova, one defence gives 4 / 8 = 0.5. The divisor is 8 or 2 in
            // this branch, never 0.
            estado.addProperty("enchimento", movimento == 2
                    ? (double) enchimento / 45.0
                    : Integer.parseInt(String.valueOf(hud[0])) / (double) Integer.parseInt(String.valueOf(hud[1])));
            estado.addProperty("abertas", 0);
            estado.addProperty("seladas", movimento);
            estado.addProperty("toleradas", 3);
        } else {
            estado.addProperty("progresso", 0.30);
            estado.addProperty("virou", false);
            estado.addProperty("lentidao", 0);
        }
        return VivoQuadro.de(estado);
    }

    /**
     * Collects the distinct clip names of one side across all scenes. The TreeSet sorts them
     * alphabetically, and the returned list is unmodifiable.
     */
    public static List<String> clipes(boolean whis) {
        Set<String> vistos = new TreeSet<>();
        for (Cena cena : CENAS.values()) {
            for (Trecho t : whis ? cena.whis() : cena.aluno()) vistos.add(t.clipe());
        }
        return List.copyOf(vistos);
    }
}
