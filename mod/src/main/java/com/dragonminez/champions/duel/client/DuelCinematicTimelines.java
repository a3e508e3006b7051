/*
 * Holds the static data and pure functions that drive the client-side duel cinematic. Each scene
 * is a Segment of keyed camera and overlay tracks, read at a scene-relative tick through scalar or
 * linear for Key arrays, and through vector (with the segment's cuts) or at for VKey arrays.
 * Member counts become entry letters through entry, and clip timing, clip names and formation
 * slots all come from those letters. Wave helpers and clanEnd turn member indices into start
 * ticks. All fields are static final, but SOUNDS is a mutable map filled once by the static block.
 */
package com.dragonminez.champions.duel.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Linhas do tempo da cinemática de duelo: segmentos de câmera, clipes de entrada e vitória,
 * trajetórias dos portões, cores, sons e música.
 */
public final class DuelCinematicTimelines {

    public static final int ARENA = 0, CLA = 1, LIDER = 2, LIDER_RAIZ = 3, BOSS = 4, BOSS_RAIZ = 5;

    /** Chave escalar; interpolação suave {@code u³·(u·(6u−15)+10)} entre chaves. */
    public record Key(float t, float v) {}

    /** Chave vetorial; {@code ease} 1 = linear, 2 = cúbica, demais = suave. */
    public record VKey(float t, float x, float y, float z, int ease, int anchor) {}

    /** Segmento contíguo de uma cena, em tique relativo ao início da cena. */
    public record Segment(String id, VKey[] camPos, VKey[] camFocus, float[] cuts,
                          Key[] bars, Key[] black, Key[] flash, Key[] shake,
                          Key[] fov, Key[] cameraWeight, Key[] card) {}

    /** Duração, tique de cruzamento e impactos por clipe de pose. */
    public record ClipInfo(int duration, int crossTick, float[][] impacts) {}

    /** Cue de som. */
    public record Sound(String id, float pitch, float volume) {}

    /**
     * A single key at tick 0 with value 0, so scalar and linear return 0 at every tick on it.
     * DEATH and END both share this array as their card track, so writing into it would change
     * both.
     */
    private static final Key[] NONE = {new Key(0, 0)};

    /* ===== Geometria compartilhada líder ↔ guerreiros ===== */

    /** Portão dos guerreiros. */
    public static final float GATE_MEMBRANE = -1.15f, GATE_BACK = -2.10f;
    /**
     * GATE_START equals the first value of LEADER_ROOT (-1.62), so the leader's root track begins
     * on this line.
     */
    public static final float GATE_START = -1.62f, GATE_WIDTH = 1.4f, GATE_HEIGHT = 2.4f;
    public static final int GATE_RISE = 10, GATE_OPEN = 16, GATE_CLOSE = 12, GATE_SHOW = 16;

    /** Portão do boss. */
    public static final float BOSS_GATE_MEMBRANE = -1.90f;
    /**
     * BOSS_GATE_START equals the first value of BOSS_ROOT (-2.70).
     */
    public static final float BOSS_GATE_START = -2.70f, BOSS_GATE_BACK = -3.40f;
    public static final float BOSS_GATE_WIDTH = 2.6f, BOSS_GATE_HEIGHT = 4.2f;
    public static final int BOSS_GATE_RISE = 14, BOSS_GATE_OPEN = 22, BOSS_GATE_CLOSE = 14, BOSS_GATE_SHOW = 22;

    /** Formação fixa por contagem do clã, de 1 a 5 membros. */
    public static final float[][][] FORMATION = {
            {{0f, 0f}},
            {{0f, -0.85f}, {0f, 0.85f}},
            {{0.50f, 0f}, {-0.10f, -1.65f}, {-0.10f, 1.65f}},
            {{0.45f, -0.82f}, {0.45f, 0.82f}, {-0.25f, -2.45f}, {-0.25f, 2.45f}},
            {{0.60f, 0f}, {0.05f, -1.60f}, {0.05f, 1.60f}, {-0.55f, -3.20f}, {-0.55f, 3.20f}},
    };

    /** Posição do slot {@code i} no pelotão de {@code total}; com 6+ membros, fileiras extras atrás. */
    public static float[] slot(int total, int i) {
        // The row is chosen by count, so total 3 reads FORMATION[2] for slots 0 to 2. A total of 0
        // or less is treated as 1, leaving only i = 0 valid, and in general i must be below max(1,
        // total) or the index throws. This branch and the next return the shared inner array
        // itself, so callers must not write into it.
        if (total <= 5) return FORMATION[Math.max(1, total) - 1][i];
        // From six members on, the first five slots reuse the five-member row unchanged.
        if (i < 5) return FORMATION[4][i];
        // k counts extra rows. With k = 0 the formula would give (-0.55, ±3.2), the outer pair of
        // the five-member row, so each extra pair continues that line. i = 5 and 6 give k = 1, and
        // i = 7 and 8 give k = 2.
        int k = (i - 3) / 2;
        // Odd slots take the negative side and even slots the positive side, as slots 3 and 4 do
        // in the five-member row.
        float side = (i % 2 == 1) ? -1f : 1f;
        // Each extra row steps 0.55 further back and 1.6 further out: i = 5 gives {-1.10, -4.8}, i
        // = 6 gives {-1.10, 4.8}, and i = 7 gives {-1.65, -6.4}.
        return new float[]{-0.55f - 0.55f * k, side * (3.2f + 1.6f * k)};
    }

    /**
     * Sequência de entradas por quantidade de guerreiros. Letras:
     * Líder · Guerreiro · Salto · Desafio · Flutua.
     */
    public static final String[] ENTRIES = {
            "", "L", "LG", "LSS", "LGSS", "LFFSS", "LFFSSD", "LFFSSDD", "LFFSSDDG", "LFFSSDDGG"};

    /**
     * Tick spacing between consecutive waves, used by waveStart and clanEnd.
     */
    public static final int WAVE = 5;
    /**
     * MEMBERS_EXIT is the start tick of wave 1, while the leader's wave 0 starts at tick 0.
     */
    public static final int MEMBERS_EXIT = 60, LEADER_GATE_CLOSE = 28, MEMBER_GATE_CLOSE = 30;

    /**
     * Ticks that clanEnd adds after the last entry.
     */
    public static final int CLAN_CARD_HOLD = 26;

    /**
     * Matches the last key of BOSS_ROOT, which is at tick 60.
     */
    public static final int BOSS_CLIP = 60;

    public static final int REGISTRATION_CLIP = 24;

    public static char entry(int members, int i) {
        // members is clamped to 1..9, so 0 or a negative count uses "L" and ENTRIES[0] is never
        // read. Each row's length equals its index, so members = 4 gives "LGSS", and i = 2 then
        // gives 'S'.
        String e = ENTRIES[Math.min(9, Math.max(1, members))];
        // An index past the row falls back to 'G'. For example, members = 12 is clamped to the
        // nine-letter row, and i = 10 returns 'G'.
        return i < e.length() ? e.charAt(i) : 'G';
    }

    /** Clipe de entrada; fora o líder, sufixo {@code _e} para z negativo e {@code _d} caso contrário. */
    public static String entryClip(char letter, float b) {
        // entryClip('S', -0.85f) gives "duelo.entrada_salto_e", and the leader gets
        // "duelo.entrada_lider" whatever b is. A b of exactly 0 takes "_d".
        return "duelo.entrada_" + NAMES(letter) + (letter == 'L' ? "" : (b < 0 ? "_e" : "_d"));
    }

    /** Clipe de pose na fila, com o mesmo sufixo de lado da entrada. */
    public static String poseClip(char letter, float b) {
        // Example: poseClip('G', 0.85f) gives "duelo.pose_guerreiro_d".
        return "duelo.pose_" + NAMES(letter) + (letter == 'L' ? "" : (b < 0 ? "_e" : "_d"));
    }

    private static String NAMES(char letter) {
        // Any letter other than L, S, D or F, including 'G', maps to "guerreiro". The callers
        // above still add a side suffix to such letters, because only 'L' skips it.
        return switch (letter) {
            case 'L' -> "lider";
            case 'S' -> "salto";
            case 'D' -> "desafio";
            case 'F' -> "flutua";
            default -> "guerreiro";
        };
    }

    /** Onda do guerreiro {@code i}: o líder entra só, depois os demais em pares. */
    public static int wave(int total, int i) {
        // i = 1 and 2 give wave 1, and i = 3 and 4 give wave 2, so each wave after the leader
        // holds two entrants.
        return i == 0 ? 0 : (i + 1) / 2;
    }

    /** Tique de início da onda. */
    public static int waveStart(int wave) {
        // Wave 1 starts at 60 and each later wave starts 5 ticks after the one before: wave 2 at
        // 65 and wave 3 at 70.
        return wave == 0 ? 0 : MEMBERS_EXIT + WAVE * (wave - 1);
    }

    /** Fim efetivo da cena CLA: depois da última entrada (no mínimo 109), mais a pausa do cartaz. */
    public static int clanEnd(int contenderSize) {
        // (contenderSize - 1 + 1) / 2 equals wave(contenderSize - 1), the wave of the last entrant
        // when there are two or more. Then 54 ticks are added after that wave's start; for 5
        // members this gives 60 + 5·(2 − 1) + 54 = 119.
        int lastEntry = MEMBERS_EXIT + WAVE * ((contenderSize - 1 + 1) / 2 - 1) + 54;
        // The floor of 109 applies for any size of 1 or less: size 1 gives 60 − 5 + 54 = 109, then
        // 109 + 26 = 135. Size 5 gives 119 + 26 = 145, and size 9 gives 129 + 26 = 155.
        return Math.max(109, lastEntry) + CLAN_CARD_HOLD;
    }

    /** Duração (tiques), tique de cruzamento e impactos por clipe de entrada. */
    public static ClipInfo clip(char letter) {
        // Every impact's first value is a tick inside its clip's duration. The leader clip's 70
        // ticks match the last key of LEADER_ROOT.
        return switch (letter) {
                    case 'L' -> new ClipInfo(70, 15, new float[][]{
                            {11, 0.06f}, {24, 0.07f}, {37, 0.08f}, {45, 0.05f}});
                    case 'S' -> new ClipInfo(46, 9, new float[][]{{21, 0.55f}});
                    case 'D' -> new ClipInfo(52, 7, new float[][]{{46, 0.14f}});
                    case 'F' -> new ClipInfo(50, 8, new float[][]{{30, 0.15f}, {38, 0.30f}});
                    case 'G' -> new ClipInfo(44, 6, new float[][]{{24, 0.18f}});
                    // Letters without a case of their own get the warrior timing (44, 6) but no
                    // impacts.
                    default -> new ClipInfo(44, 6, new float[][]{});
                };
    }

    /** Impactos do clipe do boss. */
    public static final float[][] BOSS_IMPACTS = {{11, 0.50f}, {23, 0.60f}, {36, 0.90f}};

    /**
     * Each duration equals the last tick of its segment's scalar tracks: INTRO ends at 56, VS at
     * 22 and FIGHT at 28.
     */
    public static final int INTRO_DURATION = 56, VS_DURATION = 22, FIGHT_DURATION = 28;
    /**
     * CLAN and BOSS_SEG start their tracks at these negative ticks, so those scenes have frames
     * before tick 0. BOSS_END is the last tick of BOSS_SEG.
     */
    public static final int CLA_START = -16, BOSS_START = -22, BOSS_END = 50;
    public static final int BOSS_GATE_CLOSE_AT = 36;

    /**
     * Camera keys end at 55.99, so vector's half-open intervals cover ticks up to just under 56
     * and return the last key from 56 on. black holds 1 until tick 3 and reaches 0 by 12. card
     * rises between ticks 5 and 11 and falls back between 49 and 56.
     */
    public static final Segment INTRO = new Segment("INTRO",
            new VKey[]{new VKey(0, -12.6f, 11.4f, -7.2f, 0, 0), new VKey(55.99f, -9f, 7f, -10f, 0, 0)},
            new VKey[]{new VKey(0, 1.8f, 0, 0, 0, 0), new VKey(55.99f, 0, 0.6f, 0, 0, 0)}, new float[]{},
            new Key[]{new Key(0, 1), new Key(56, 1)}, new Key[]{new Key(0, 1), new Key(3, 1), new Key(12, 0), new Key(56, 0)},
            new Key[]{new Key(0, 0), new Key(56, 0)}, new Key[]{new Key(0, 0), new Key(56, 0)},
            new Key[]{new Key(0, 1.06f), new Key(56, 1f)}, new Key[]{new Key(0, 1), new Key(56, 1)},
            new Key[]{new Key(0, 0), new Key(5, 0), new Key(11, 1), new Key(49, 1), new Key(56, 0)});

    /**
     * Keys come in pairs such as 45.99 and 46 so the camera jumps at each cut in {0, 46, 96}.
     * Scalar tracks span CLA_START to 140, and card stays 0 until tick 96 and then reaches 1 by
     * 103.
     */
    public static final Segment CLAN = new Segment("CLA",
            new VKey[]{
                    new VKey(CLA_START, 4.6f, 1.05f, 1.5f, 0, 2),
                    new VKey(-0.01f, 3.6f, 0.8f, 0.75f, 0, 2),
                    new VKey(0, 3.1f, 0.45f, -0.6f, 0, 2),
                    new VKey(45.99f, 2.2f, 0.55f, -0.35f, 0, 2),
                    new VKey(46, 5.9f, 1f, 2f, 0, 1),
                    new VKey(95.99f, 5f, 0.85f, -0.8f, 0, 1),
                    new VKey(96, 4.6f, 0.4f, -2.4f, 0, 1),
                    new VKey(135.99f, 3.9f, 0.58f, 1.4f, 0, 1)},
                new VKey[]{
                    new VKey(CLA_START, -1.2f, 1.35f, 0, 0, 2),
                    new VKey(-0.01f, -1.15f, 1.28f, 0, 0, 2),
                    new VKey(0, 0.2f, 1.36f, 0, 0, 3),
                    new VKey(45.99f, 0.15f, 1.42f, 0, 0, 3),
                    new VKey(46, -0.7f, 1.2f, 0, 0, 1),
                    new VKey(95.99f, -0.45f, 1.15f, 0, 0, 1),
                    new VKey(96, 0, 1.15f, 0, 0, 1),
                    new VKey(135.99f, 0, 1.22f, 0, 0, 1)},
                new float[]{0, 46, 96},
                new Key[]{new Key(CLA_START, 1), new Key(140, 1)}, new Key[]{new Key(CLA_START, 0), new Key(140, 0)},
                new Key[]{new Key(CLA_START, 0), new Key(140, 0)},
                new Key[]{new Key(CLA_START, 0), new Key(140, 0)},
                new Key[]{new Key(CLA_START, 0.92f), new Key(-0.01f, 0.88f),
                        new Key(0, 0.82f), new Key(45.99f, 0.78f), new Key(46, 0.97f),
                        new Key(95.99f, 0.94f), new Key(96, 0.92f), new Key(140, 0.90f)},
                new Key[]{new Key(CLA_START, 1), new Key(140, 1)},
                new Key[]{new Key(CLA_START, 0), new Key(96, 0), new Key(103, 1), new Key(140, 1)});

    /**
     * flash rises to 0.35 at tick 1 and is back to 0 by tick 6. shake reaches 0.25 at tick 1 and
     * is back to 0 by tick 5.
     */
    public static final Segment VS = new Segment("VS",
            new VKey[]{new VKey(0, -2f, 15f, 3f, 0, 0), new VKey(21.99f, -1f, 13.6f, 4.2f, 0, 0)},
            new VKey[]{new VKey(0, 0.5f, 0, 0, 0, 0), new VKey(21.99f, 0.4f, 0, 0, 0, 0)}, new float[]{},
            new Key[]{new Key(0, 1), new Key(22, 1)}, new Key[]{new Key(0, 0), new Key(22, 0)},
            new Key[]{new Key(0, 0), new Key(1, 0.35f), new Key(6, 0), new Key(22, 0)},
            new Key[]{new Key(0, 0), new Key(1, 0.25f), new Key(5, 0), new Key(22, 0)},
            new Key[]{new Key(0, 1), new Key(22, 0.97f)}, new Key[]{new Key(0, 1), new Key(22, 1)},
            new Key[]{new Key(0, 0), new Key(2, 1), new Key(18, 1), new Key(22, 0)});

    /**
     * Cuts at 0 and 28 split the shot, and focus keys between them use anchor 5 while the rest use
     * 4. flash peaks at 0.5 at tick -7, and shake peaks at 1 at tick 35.
     */
    public static final Segment BOSS_SEG = new Segment("BOSS",
            new VKey[]{new VKey(BOSS_START, 7.2f, 0.9f, 2.8f, 0, 4),
                    new VKey(-0.01f, 6.1f, 1f, 2f, 0, 4), new VKey(0, 3.6f, 0.30f, -2.30f, 0, 4),
                    new VKey(27.99f, 3.1f, 0.26f, -1.9f, 0, 4),
                    new VKey(28, 4.3f, 1.50f, 1.90f, 0, 4), new VKey(49.99f, 6.1f, 2.05f, 2.70f, 0, 4)},
            new VKey[]{new VKey(BOSS_START, -1.7f, 2.20f, 0, 0, 4), new VKey(-0.01f, -1.8f, 2.4f, 0, 0, 4),
                    new VKey(0, 0.3f, 1.50f, -1.0f, 0, 5), new VKey(27.99f, 0.1f, 2.70f, -0.85f, 0, 5),
                    new VKey(28, 0f, 2.35f, 0f, 0, 4), new VKey(49.99f, 0.0f, 2.3f, 0.0f, 0, 4)},
            new float[]{0, 28},
            new Key[]{new Key(BOSS_START, 1), new Key(BOSS_END, 1)}, new Key[]{new Key(BOSS_START, 0), new Key(BOSS_END, 0)},
            new Key[]{new Key(BOSS_START, 0), new Key(-8.01f, 0), new Key(-7, 0.5f), new Key(-3, 0.08f), new Key(34, 0), new Key(35.5f, 0.3f), new Key(40, 0), new Key(BOSS_END, 0)},
            new Key[]{new Key(BOSS_START, 0.05f), new Key(-8, 0.15f), new Key(-7, 0.75f),
                    new Key(-3, 0.20f), new Key(30, 0.10f), new Key(35, 1), new Key(44, 0.35f),
                    new Key(50, 0.05f)},
            new Key[]{new Key(BOSS_START, 1f), new Key(-0.01f, 0.96f), new Key(0f, 0.86f),
                    new Key(27.99f, 0.95f), new Key(28, 1.02f), new Key(35, 1.12f), new Key(50, 1.04f)},
            new Key[]{new Key(BOSS_START, 1), new Key(BOSS_END, 1)},
            new Key[]{new Key(BOSS_START, 0), new Key(8, 0), new Key(15, 1), new Key(44, 1), new Key(BOSS_END, 0)});

    /**
     * The first camera position (6.1, 2.05, 2.7) and focus (0, 2.3, 0) equal the last keys of
     * BOSS_SEG with the same anchor 4, so this shot starts where BOSS_SEG ends.
     */
    public static final Segment FIGHT = new Segment("LUTA",
            new VKey[]{new VKey(0, 6.1f, 2.05f, 2.7f, 0, 4), new VKey(27.99f, 6.6f, 2.2f, 2.9f, 0, 4)},
            new VKey[]{new VKey(0, 0, 2.3f, 0, 0, 4), new VKey(27.99f, 0, 2.3f, 0, 0, 4)}, new float[]{},
            new Key[]{new Key(0, 1), new Key(10, 1), new Key(24, 0), new Key(28, 0)},
            new Key[]{new Key(0, 0), new Key(28, 0)},
            new Key[]{new Key(0, 0), new Key(1, 0.22f), new Key(6, 0), new Key(28, 0)},
            new Key[]{new Key(0, 0.08f), new Key(6, 0), new Key(28, 0)},
            new Key[]{new Key(0, 1.04f), new Key(28, 1f)},
            new Key[]{new Key(0, 1), new Key(2, 1), new Key(16, 0), new Key(28, 0)},
            new Key[]{new Key(0, 0), new Key(2, 1), new Key(20, 1), new Key(28, 0)});

    /**
     * These equal the last ticks of DEATH, VICTORY and END.
     */
    public static final int DEATH_DURATION = 96, VICTORY_DURATION = 150, END_DURATION = 24;
    /** Tiques da cena MORTE em que o boss racha e explode. */
    public static final int DEATH_CRACK = 54, DEATH_EXPLODE = 84;

    public static final int VICTORY_APPEAR = 6, VICTORY_WAVE0 = 14, VICTORY_WAVE = 5;
    /**
     * Read by victory(). Index 0 is the leader, and V, P, C and A then follow in pairs.
     */
    public static final String VICTORY_LETTERS = "LVVPPCCAA";
    public static final int DEATH_LIGHT = 0xFFFFE6A0;

    /** Tique em que os guerreiros da onda {@code index} aparecem na cena de vitória. */
    public static int victoryAppear(int index) {
        // Index 0 appears at tick 6 and index 1 at 6 + 14 = 20. Index 2 appears at 25, index 3 at
        // 30, and each later index 5 ticks after the one before.
        return VICTORY_APPEAR + (index == 0 ? 0 : VICTORY_WAVE0 + VICTORY_WAVE * (index - 1));
    }

    /** Gesto de vitória do guerreiro: {@code L} líder · {@code V} v · {@code P} punho · {@code C} cintura · {@code A} aponta. */
    public static char victory(int total) {
        String e = VICTORY_LETTERS;
        // The argument indexes the letters directly, clamped to the last position: 0 gives 'L', 3
        // gives 'P', and 8 or more gives 'A'. A negative argument throws.
        return e.charAt(Math.min(total, e.length() - 1));
    }

    private static String victoryName(char letter) {
        return switch (letter) {
            case 'V' -> "v";
            case 'P' -> "punho";
            case 'C' -> "cintura";
            case 'A' -> "aponta";
            // Unknown letters map to "lider" but still get a side suffix, because only 'L' skips
            // it. So 'X' with b < 0 gives "duelo.vitoria_lider_e".
            default -> "lider";
        };
    }

    public static String victoryClip(char letter, float b) {
        // victoryClip('V', 1f) gives "duelo.vitoria_v_d", and the leader gets
        // "duelo.vitoria_lider".
        return "duelo.vitoria_" + victoryName(letter) + (letter == 'L' ? "" : (b < 0 ? "_e" : "_d"));
    }

    public static String victoryPose(char letter, float b) {
        // Example: victoryPose('C', -1f) gives "duelo.vitoria_pose_cintura_e".
        return "duelo.vitoria_pose_" + victoryName(letter) + (letter == 'L' ? "" : (b < 0 ? "_e" : "_d"));
    }

    /** Duração do gesto de vitória, em tiques. */
    public static int victoryClipDuration(char letter) {
        // Every branch, including the default, returns 40.
        return switch (letter) {
                    case 'V' -> 40;
                    case 'P', 'C' -> 40;
                    case 'A' -> 40;
                    default -> 40;
                };
    }

    /**
     * The cuts are at 20, 54 and 84, and the last two equal DEATH_CRACK and DEATH_EXPLODE. flash
     * jumps to 1 at tick 84, and card uses NONE, so it reads 0 throughout.
     */
    public static final Segment DEATH = new Segment("MORTE",
            new VKey[]{new VKey(0, 2.3f, 1.25f, 1.15f, 0, 4), new VKey(19.99f, 2.0f, 1.12f, 0.95f, 0, 4),
                    new VKey(20, 2.5f, 0.42f, -1.0f, 0, 4), new VKey(53.99f, 2.05f, 0.40f, -0.75f, 0, 4),
                    new VKey(54, 2.7f, 0.50f, 1.30f, 0, 4), new VKey(83.99f, 2.3f, 0.46f, -0.50f, 0, 4),
                    new VKey(84, 2.6f, 0.75f, 0.5f, 0, 4), new VKey(95.99f, 5.8f, 2.0f, 1.5f, 0, 4)},
            new VKey[]{new VKey(0, -0.2f, 1.42f, 0, 0, 4), new VKey(19.99f, -0.3f, 1.28f, 0, 0, 4),
                    new VKey(20, -0.4f, 0.82f, 0, 0, 4), new VKey(53.99f, -0.4f, 0.88f, 0, 0, 4),
                    new VKey(54, -0.4f, 1.32f, 0, 0, 4), new VKey(83.99f, -0.4f, 1.48f, 0, 0, 4),
                    new VKey(84, -0.4f, 1.2f, 0, 0, 4), new VKey(95.99f, -0.4f, 1f, 0, 0, 4)},
            new float[]{20, 54, 84},
            new Key[]{new Key(0, 0), new Key(4, 1), new Key(96, 1)}, new Key[]{new Key(0, 0), new Key(96, 0)},
            new Key[]{new Key(0, 0.35f), new Key(3, 0), new Key(54, 0), new Key(55, 0.25f), new Key(58, 0), new Key(83.99f, 0), new Key(84, 1), new Key(86, 0.5f), new Key(91, 0.35f), new Key(95, 0.9f), new Key(96, 1)},
            new Key[]{new Key(0, 0.6f), new Key(6, 0.1f), new Key(21, 0.1f), new Key(23, 0.45f), new Key(28, 0.08f), new Key(54, 0.05f), new Key(55, 0.4f), new Key(60, 0.15f), new Key(83, 0.7f), new Key(84, 1), new Key(96, 0.4f)},
            new Key[]{new Key(0, 1), new Key(20, 0.95f), new Key(53.99f, 0.92f), new Key(54, 0.9f), new Key(83.99f, 0.8f), new Key(84, 1.15f), new Key(96, 1.1f)},
            new Key[]{new Key(0, 1), new Key(96, 1)}, NONE);

    /**
     * The cuts are at 36, 70 and 108, and flash starts at 1 and reaches 0 by tick 14. The final
     * camera key (7.0, 3.2, 2.5) with focus (0, 1.20, 0) is where END begins.
     */
    public static final Segment VICTORY = new Segment("VITORIA",
            new VKey[]{new VKey(0, 2.9f, 0.62f, 1.15f, 0, 2), new VKey(35.99f, 2.5f, 0.58f, 0.95f, 0, 2),
                    new VKey(36, 5.2f, 0.60f, 2.2f, 0, 1), new VKey(69.99f, 4.6f, 0.55f, 1.8f, 0, 1),
                    new VKey(70, 4.4f, 0.85f, -2.0f, 0, 1), new VKey(107.99f, 3.5f, 0.95f, -1.3f, 0, 1),
                    new VKey(108, 3.6f, 1.05f, 0.9f, 0, 1), new VKey(149.99f, 7.0f, 3.2f, 2.5f, 0, 1)},
            new VKey[]{new VKey(0, 0, 1.20f, 0, 0, 2), new VKey(35.99f, 0, 1.40f, 0, 0, 2),
                    new VKey(36, 0, 1.15f, 0, 0, 1), new VKey(69.99f, 0, 1.22f, 0, 0, 1),
                    new VKey(70, 0, 1.30f, 0, 0, 1), new VKey(107.99f, 0, 1.42f, 0, 0, 1),
                    new VKey(108, 0, 1.35f, 0, 0, 1), new VKey(149.99f, 0, 1.20f, 0, 0, 1)},
            new float[]{36, 70, 108},
            new Key[]{new Key(0, 1), new Key(150, 1)}, new Key[]{new Key(0, 0), new Key(150, 0)},
            new Key[]{new Key(0, 1), new Key(14, 0), new Key(150, 0)},
            new Key[]{new Key(0, 0.50f), new Key(8, 0.05f), new Key(150, 0)},
            new Key[]{new Key(0, 1.10f), new Key(44, 1f), new Key(150, 0.96f)},
            new Key[]{new Key(0, 1), new Key(150, 1)},
            new Key[]{new Key(0, 0), new Key(72, 0), new Key(80, 1), new Key(142, 1), new Key(150, 0)});

    /**
     * END starts at VICTORY's final position and focus with the same anchor 1. bars fades from 1
     * to 0 between ticks 8 and 22.
     */
    public static final Segment END = new Segment("FIM",
            new VKey[]{new VKey(0, 7.0f, 3.2f, 2.5f, 0, 1), new VKey(23.99f, 7.3f, 3.35f, 2.65f, 0, 1)},
            new VKey[]{new VKey(0, 0, 1.20f, 0, 0, 1), new VKey(23.99f, 0, 1.20f, 0, 0, 1)}, new float[]{},
            new Key[]{new Key(0, 1), new Key(8, 1), new Key(22, 0), new Key(24, 0)},
            new Key[]{new Key(0, 0), new Key(24, 0)}, new Key[]{new Key(0, 0), new Key(24, 0)},
            new Key[]{new Key(0, 0), new Key(24, 0)}, new Key[]{new Key(0, 0.96f), new Key(24, 1)},
            new Key[]{new Key(0, 1), new Key(2, 1), new Key(20, 0), new Key(24, 0)}, NONE);

    /* ===== Trajetórias da raiz na saída do portão ===== */

    public static final Key[] LEADER_ROOT = {
            new Key(0, -1.62f), new Key(2, -1.62f), new Key(4, -1.62f), new Key(6, -1.615f),
            new Key(8, -1.572f), new Key(10, -1.502f), new Key(12, -1.434f), new Key(14, -1.381f),
            new Key(16, -1.313f), new Key(18, -1.208f), new Key(20, -1.086f), new Key(22, -0.976f),
            new Key(24, -0.904f), new Key(26, -0.860f), new Key(28, -0.814f), new Key(30, -0.732f),
            new Key(32, -0.618f), new Key(34, -0.497f), new Key(36, -0.398f), new Key(38, -0.337f),
            new Key(40, -0.276f), new Key(42, -0.179f), new Key(44, -0.072f), new Key(46, 0),
            new Key(48, 0), new Key(50, 0), new Key(52, 0), new Key(54, 0), new Key(56, 0),
            new Key(58, 0), new Key(60, 0), new Key(62, 0), new Key(64, 0), new Key(66, 0),
            new Key(68, 0), new Key(70, 0)};

    /**
     * BOSS_ROOT is sampled every 2 ticks, from BOSS_GATE_START up to 0 at tick 28, passing just
     * above 0 at ticks 24 and 26, and then held at 0 to tick 60. LEADER_ROOT follows the same
     * pattern from GATE_START to 0 at tick 46, held to tick 70. Both are ordinary Key arrays read
     * by scalar or linear.
     */
    public static final Key[] BOSS_ROOT = {
            new Key(0, -2.70f), new Key(2, -2.669f), new Key(4, -2.588f), new Key(6, -2.299f),
            new Key(8, -1.766f), new Key(10, -1.400f), new Key(12, -1.348f), new Key(14, -1.350f),
            new Key(16, -1.136f), new Key(18, -0.809f), new Key(20, -0.423f), new Key(22, -0.091f),
            new Key(24, 0.017f), new Key(26, 0.013f), new Key(28, 0), new Key(30, 0),
            new Key(32, 0), new Key(34, 0), new Key(36, 0), new Key(38, 0), new Key(40, 0),
            new Key(42, 0), new Key(44, 0), new Key(46, 0), new Key(48, 0), new Key(50, 0),
            new Key(52, 0), new Key(54, 0), new Key(56, 0), new Key(58, 0), new Key(60, 0)};

    /* ===== Paleta ===== */

    public static final int[] CLAN_COLORS = {0xFF94CFE2, 0xFFEBC568, 0xFFB6A4E3};

    public static final int BOSS_COLOR = 0xFFFF5C6A;

    public static final int[] ENERGY_COLORS = {0xFF3CD2FF, 0xFFFFC23A, 0xFFB07BFF};

    public static final int ENERGY_BOSS = 0xFFFF3048;

    /** Cor por arena; arenas desconhecidas usam a cor padrão. */
    public static int arenaColor(String arenaId) {
        // A null id becomes the empty string, and other ids are lower-cased with Locale.ROOT so
        // casing does not depend on the default locale. As a result, "PVP_2" matches like "pvp_2".
        // Unmatched ids fall to 0xFF94CFE2, the same value as CLAN_COLORS[0].
        return switch (arenaId == null ? "" : arenaId.toLowerCase(Locale.ROOT)) {
            case "pvp_1", "caverna", "cave" -> 0xFFBAA2DF;
            case "pvp_2", "deserto", "desert" -> 0xFFEBC568;
            case "pvp_3", "fogo", "fire" -> 0xFFEB9B7D;
            case "pvp_4", "gelo", "ice" -> 0xFF8BCDDD;
            default -> 0xFF94CFE2;
        };
    }

    /**
     * The map is keyed by cue name, and a lookup with an unknown name returns null. Each Sound
     * holds the namespaced id, then pitch, then volume.
     */
    public static final Map<String, Sound> SOUNDS = new HashMap<>();
    static {
        SOUNDS.put("sigilo", new Sound("dragonminez:switch_on", 1.20f, 0.50f));
        SOUNDS.put("sobe", new Sound("dragonminez:ship_landing_open", 1.15f, 0.70f));
        SOUNDS.put("abre", new Sound("dragonminez:ship_open", 1.30f, 0.55f));
        SOUNDS.put("faisca", new Sound("dragonminez:ki_sparks", 1.00f, 0.60f));
        SOUNDS.put("sai", new Sound("dragonminez:champions_fall_whoosh", 1.10f, 0.55f));
        // pouso, boss_passo and joelho share champions_ground_impact at pitches 1.00, 0.70 and
        // 0.65.
        SOUNDS.put("pouso", new Sound("dragonminez:champions_ground_impact", 1.00f, 0.80f));
        SOUNDS.put("poder", new Sound("dragonminez:aura_start", 1.00f, 0.70f));
        SOUNDS.put("fecha", new Sound("dragonminez:switch_off", 1.20f, 0.45f));
        SOUNDS.put("vs", new Sound("dragonminez:transform_on", 1.20f, 0.80f));
        SOUNDS.put("boss_sobe", new Sound("dragonminez:champions_sun_pressure", 0.90f, 1.00f));
        // boss_abre and carga share champions_explosion_build at pitches 0.80 and 0.90.
        SOUNDS.put("boss_abre", new Sound("dragonminez:champions_explosion_build", 0.80f, 0.90f));
        SOUNDS.put("boss_passo", new Sound("dragonminez:champions_ground_impact", 0.70f, 1.00f));
        SOUNDS.put("boss_ruge", new Sound("dragonminez:vegeta_oozaru_growl", 0.90f, 1.00f));
        SOUNDS.put("luta", new Sound("dragonminez:lockon", 1.00f, 0.90f));
        SOUNDS.put("registro", new Sound("dragonminez:tp", 1.20f, 0.50f));
        SOUNDS.put("golpe", new Sound("dragonminez:critic_punch1", 0.85f, 1.00f));
        SOUNDS.put("joelho", new Sound("dragonminez:champions_ground_impact", 0.65f, 0.90f));
        SOUNDS.put("racha", new Sound("dragonminez:ki_explosion_charge", 1.10f, 0.80f));
        SOUNDS.put("invasao", new Sound("dragonminez:champions_dash_comet", 0.90f, 0.90f));
        SOUNDS.put("carga", new Sound("dragonminez:champions_explosion_build", 0.90f, 0.90f));
        SOUNDS.put("explode", new Sound("dragonminez:champions_ultimate_explosion", 1.00f, 1.00f));
        SOUNDS.put("estouro", new Sound("dragonminez:champions_explosion_pop", 0.80f, 0.80f));
    }

    /** Parâmetros de uma faixa musical da cinemática; {@code bars} são as marcas de compasso em segundos. */
    public record MusicSpec(String sound, boolean hasMark, float mark, float from, float volume,
                            float in, float hold, float out,
                            float skip, float cut, float maxDelay,
                            float[] bars) {}

    /**
     * bars holds 28 marks about 1.42 apart, from 0 to 38.314, all before the mark value 39.731.
     * INVASION_MUSIC repeats every value here except hold and out.
     */
    public static final MusicSpec OPENING_MUSIC = new MusicSpec(
            "dragonminez:duelo_abertura", true, 39.731f, 0f, 0.85f,
            0.35f, 0.40f, 4.5f, 0.80f, 0.25f, 2.0f,
            new float[]{0f, 1.421f, 2.841f, 4.262f, 5.683f, 7.104f, 8.524f, 9.945f,
                    11.366f, 12.787f, 14.207f, 15.628f, 17.049f, 18.470f, 19.890f,
                    21.311f, 22.732f, 24.149f, 25.565f, 26.982f, 28.398f, 29.815f,
                    31.231f, 32.648f, 34.065f, 35.481f, 36.898f, 38.314f});
    /**
     * This spec uses a different track and an empty bars array.
     */
    public static final MusicSpec FINALE_MUSIC = new MusicSpec(
            "dragonminez:menu_music_32", true, 3.002f, 0f, 0.68f,
            0.30f, 0.40f, 5.0f, 0.80f, 0.25f, 2.0f, new float[]{});

    /** Música da invasão: mesma faixa da abertura, com entrada e saída mais curtas. */
    public static final MusicSpec INVASION_MUSIC = new MusicSpec(
            "dragonminez:duelo_abertura", true, 39.731f, 0f, 0.85f,
            0.35f, 0.20f, 3.5f, 0.80f, 0.25f, 2.0f,
            new float[]{0f, 1.421f, 2.841f, 4.262f, 5.683f, 7.104f, 8.524f, 9.945f,
                    11.366f, 12.787f, 14.207f, 15.628f, 17.049f, 18.470f, 19.890f,
                    21.311f, 22.732f, 24.149f, 25.565f, 26.982f, 28.398f, 29.815f,
                    31.231f, 32.648f, 34.065f, 35.481f, 36.898f, 38.314f});

    public static final int MUSIC_ROAR_TAU = 36;

    public static final int INVASION_MUSIC_TAU = 96;

    /** S-curve 6u^5−15u^4+10u^3. */
    private static float smoother(float u) {
        // Clamping first lets callers pass an unclamped fraction: below 0 gives 0 and above 1
        // gives 1. The curve is flat at both ends, u = 0.5 gives 0.5, and u = 0.25 gives about
        // 0.104.
        u = Math.max(0, Math.min(1, u));
        return u * u * u * (u * (u * 6 - 15) + 10);
    }

    /**
     * keys must be non-empty and sorted by ascending t. Reaching index i means t was above
     * keys[i-1].t, so the divisor below is positive even when two keys share a tick.
     */
    public static float scalar(Key[] keys, float t) {
        // Ticks at or before the first key clamp to its value, so CLAN tracks read their CLA_START
        // value for earlier ticks.
        if (t <= keys[0].t()) return keys[0].v();
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i].t()) {
                // Example with INTRO black keys (3, 1) and (12, 0) at t = 7.5: u = smoother(0.5) =
                // 0.5, giving 1 + (0 − 1)·0.5 = 0.5.
                float u = smoother((t - keys[i - 1].t()) / (keys[i].t() - keys[i - 1].t()));
                return keys[i - 1].v() + (keys[i].v() - keys[i - 1].v()) * u;
            }
        }
        // Past the last key its value holds; for example, INTRO card stays 0 after tick 56.
        return keys[keys.length - 1].v();
    }

    /** Interpolação linear entre chaves. */
    public static float linear(Key[] keys, float t) {
        if (t <= keys[0].t()) return keys[0].v();
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i].t()) {
                // This is the same search as scalar without easing. Keys (0, 0) and (8, 1) at t =
                // 2 give 0.25, where scalar would give about 0.104.
                return keys[i - 1].v() + (keys[i].v() - keys[i - 1].v()) * (t - keys[i - 1].t()) / (keys[i].t() - keys[i - 1].t());
            }
        }
        return keys[keys.length - 1].v();
    }

    /** Keyframe vigente no tique {@code t}. */
    public static VKey at(VKey[] keys, float t) {
        // Returns the key that opens the interval containing t, and a tick equal to a key's time
        // belongs to that key. Ticks before the second key return keys[0]. For example, CLAN
        // camPos at t = 50 returns the key at 46, which has anchor 1.
        for (int i = 1; i < keys.length; i++) if (t < keys[i].t()) return keys[i - 1];
        // From the last key's time on, the last key is returned, so a one-element array returns
        // its only key.
        return keys[keys.length - 1];
    }

    /** Interpolação vetorial; antes de um corte, mantém a pose anterior sem interpolar. */
    public static float[] vector(VKey[] keys, float[] cuts, float t) {
        // keys must be non-empty and sorted. Intervals are half-open [a.t, b.t), so a tick equal
        // to a key's time starts the next interval.
        for (int i = 1; i < keys.length; i++) {
            if (t >= keys[i - 1].t() && t < keys[i].t()) {
                VKey a = keys[i - 1], b = keys[i];
                // When b's time lies within 0.01 of a cut, a's pose is held unchanged. For CLAN
                // camPos at t = 45.995, b is the key at 46, which is a cut, so the 45.99 pose is
                // returned and the jump lands exactly at tick 46.
                for (float c : cuts) if (Math.abs(c - b.t()) < 0.01f) return new float[]{a.x(), a.y(), a.z()};
                float u = (t - a.t()) / (b.t() - a.t());
                // Every VKey in the segments above uses ease 0, which selects the smoother curve.
                // anchor is not read here, but at returns the whole key, anchor included.
                float e = a.ease() == 1 ? u : a.ease() == 2 ? u * u * u : smoother(u);
                return new float[]{a.x() + (b.x() - a.x()) * e,
                        a.y() + (b.y() - a.y()) * e, a.z() + (b.z() - a.z()) * e};
            }
        }
        // Outside every interval, a tick before the first key gets the first pose and any other
        // tick gets the last. For example, INTRO at tick 56 reads its 55.99 key.
        VKey e = t < keys[0].t() ? keys[0] : keys[keys.length - 1];
        return new float[]{e.x(), e.y(), e.z()};
    }

    /**
     * The private constructor means the class only ever serves its static data and functions.
     */
    private DuelCinematicTimelines() {}
}
