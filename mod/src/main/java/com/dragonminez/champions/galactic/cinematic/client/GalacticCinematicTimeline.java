/*
 * Holds the fixed script of an opening cinematic, measured in seconds: shot boundaries, keyframed
 * effect curves, timed sound cues, faction looks, route geometry and the layout of the baked
 * camera and hero tables. Effect arrays are flat time/value pairs read by amostra, while racha and
 * tique derive a crack level and a decaying pulse from the TIQUES list. planoEm maps a time to its
 * shot, and GalacticCinematicTabelas.camera compares the shots of neighbouring frames to decide
 * where to cut instead of interpolating. GalacticCinematicTabelas also indexes its rows with
 * CAM_T0, HEROI_T0, CAM_N, HEROI_N, TABELA_HZ and the length of DESTAQUES, so changing these
 * values shifts which stored frames are read.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import net.minecraft.world.phys.Vec3;

public final class GalacticCinematicTimeline {
    /**
     * Key times in seconds, in increasing order; PLANOS chains them so that each shot ends exactly
     * where the next one begins.
     */
    public static final float INICIO = 0.0F;
    public static final float ORBITA = 2.6F;

    public static final float RACHA = 4.75F;

    public static final float FENDA = 7.75F;

    public static final float PASSAGEM = 9.9F;

    public static final float SCOUTER = 11.6F;

    public static final float MERGULHO = 13.4F;

    public static final float QUEDA = 14.5F;

    public static final float CHAO = 14.8F;

    public static final float IMPACTO = 17.3F;

    public static final float TITULO = 19.4F;

    public static final float FIM = 21.9F;

    private GalacticCinematicTimeline() {
    }

    /**
     * Spacing between successive batida times. The tick counts match the second marks at 20 ticks
     * per second: INTRO_TICKS 290 = QUEDA 14.5 × 20, DURACAO_TICKS 438 = FIM 21.9 × 20, and 10
     * ticks are 0.5 s.
     */
    public static final float BATIDA = 0.4983F;
    public static final int QUEDA_INTERVALO_TICKS = 10;
    public static final int INTRO_TICKS = 290;
    public static final int DURACAO_TICKS = 438;

    /**
     * Time of beat k counted from CHAO; for example, k = 2 gives 14.8 + 2 × 0.4983 = 15.7966, and
     * a negative k lands before CHAO.
     */
    public static float batida(int k) {
        return CHAO + k * BATIDA;
    }

    /**
     * Each row is a start time and the crack level reached at that step. Rows must stay in
     * increasing time order, because racha stops at the first row not yet reached and tique keeps
     * the last row reached. Every start time also has a ki_sparks and a block3 cue in SONS.
     */
    public static final float[][] TIQUES = {
            {3.10F, 0.06F},
            {3.80F, 0.11F},
            {4.45F, 0.17F},
            {5.10F, 0.25F},
            {5.60F, 0.34F},
            {6.05F, 0.44F},
            {6.45F, 0.54F},
            {6.80F, 0.64F},
            {7.10F, 0.74F},
            {7.33F, 0.83F},
            {7.50F, 0.91F},
            {7.62F, 1.00F}
    };

    /**
     * Crack level at t: walks the rows in order, easing from the previous row's level to the
     * current one over 0.07 s, and returns the last value computed. It is 0 before 3.10 and stays
     * at 1 from 7.69 on.
     */
    public static float racha(float t) {
        float g = 0.0F, g0 = 0.0F;
        for (float[] k : TIQUES) {
            if (t < k[0]) break;
            float u = Math.min(1.0F, (t - k[0]) / 0.07F);

            // Ease-out cubic. At t = 3.135 the first row gives u = 0.5 and g = 0.06 × (1 − 0.125)
            // = 0.0525. A fully passed row gives u = 1 and so exactly its own level, which then
            // becomes g0.
            g = g0 + (k[1] - g0) * (1.0F - (1.0F - u) * (1.0F - u) * (1.0F - u));
            g0 = k[1];
        }
        return g;
    }

    /**
     * Pulse of the most recent tick: 1 at the tick time, then decaying with a 0.16 s time
     * constant, so 0.16 s after 3.10 it is e^-1 ≈ 0.37. It is 0 before the first tick. The loop
     * never breaks, so each later row reached overwrites the value of the earlier one.
     */
    public static float tique(float t) {
        float k = 0;
        for (float[] q : TIQUES) if (t >= q[0]) k = (float) Math.exp(-(t - q[0]) / 0.16F);
        return k;
    }

    /**
     * Effect curves for amostra: flat pairs of time and value, with times non-decreasing and an
     * even length, since amostra reads k[i + 1] after each time. A key at 99 lies past FIM, so the
     * value before it holds to the end.
     */
    public static final float[] FX_BARRAS = {0, 0, 0.5F, 1, 21.0F, 1, 21.9F, 0};

    public static final float[] FX_RACHA = {2.6F, 0.05F, RACHA, 0.45F, 7.15F, 1, 99, 1};

    public static final float[] FX_INSPIRA = {5.15F, 0, 7.70F, 1, 7.95F, 0, 99, 0};

    public static final float[] FX_ABRE = {7.73F, 0, 8.30F, 0.92F, 9.55F, 1, 99, 1};

    public static final float[] FX_ONDA = {FENDA, 0, 9.15F, 1, 99, 1};

    /**
     * Two flashes: one around FENDA (7.73 to 8.25) and a weaker one that starts just before the
     * IMPACTO_P shot at 17.30.
     */
    public static final float[] FX_CLARAO = {7.73F, 0, 7.75F, 0.95F, 7.87F, 0.85F, 8.25F, 0, 17.28F, 0, 17.30F, 0.25F, 17.55F, 0};

    public static final float[] FX_IMPACTO = {7.77F, 0, 7.81F, 1, 7.91F, 1, 7.95F, 0};

    public static final float[] FX_ESCURO = {4.75F, 0, 7.65F, 0.45F, FENDA, 0, 99, 0};

    public static final float[] FX_CEUABRE = {FENDA, 0, 8.95F, 1, 99, 1};

    public static final float[] FX_SCOUTER = {11.75F, 0, 12.00F, 1, 13.25F, 1, MERGULHO, 0};

    public static final float[] FX_TITULO = {19.5F, 0, 19.9F, 1, 21.2F, 1, 21.8F, 0};

    /**
     * Shake strength; its highest key, 1.2 at 7.79, comes 0.04 s after FENDA.
     */
    public static final float[] FX_TREMOR = {
            7.73F, 0, 7.79F, 1.2F, 8.65F, 0.15F, 9.9F, 0.05F,
            10.4F, 0.35F, 10.9F, 0.05F, 13.40F, 0.10F,
            14.75F, 0.35F, 14.8F, 0.10F, 17.28F, 0.10F,
            17.35F, 0.90F, 19.4F, 0.25F, 20.0F, 0.05F, 21.9F, 0
    };

    /**
     * Shot type ids 0 to 9; each one is used by exactly one entry of PLANOS, in the same order.
     */
    public static final int PRESSAGIO = 0;
    public static final int ORBITA_P = 1;
    public static final int RACHA_P = 2;
    public static final int ARMADA = 3;
    public static final int PASSAGEM_P = 4;
    public static final int SCOUTER_P = 5;
    public static final int MERGULHO_P = 6;
    public static final int DEFENSORES = 7;
    public static final int IMPACTO_P = 8;
    public static final int TITULO_P = 9;

    /**
     * Smoothstep interpolation over the pair list k. Before the first time it returns the first
     * value, past the last time it returns the last value, and otherwise it eases between the two
     * keys around t. With FX_BARRAS at t = 0.25, u = 0.5 and s = 0.5, giving 0.5. At t = 21.45 the
     * segment 21.0 to 21.9 gives u = 0.5 and the value 1 − 0.5 = 0.5.
     */
    public static float amostra(float[] k, float t) {
        if (t <= k[0]) return k[1];
        for (int i = 2; i < k.length; i += 2) {
            if (t <= k[i]) {
                // The 1.0E-6 floor keeps the division finite if two keys share a time. t reaches
                // this line only when it is above k[i − 2], so a zero-width segment is never the
                // one sampled.
                float u = (t - k[i - 2]) / Math.max(1.0E-6F, k[i] - k[i - 2]);
                float s = u * u * (3.0F - 2.0F * u);
                return k[i - 1] + (k[i + 1] - k[i - 1]) * s;
            }
        }
        return k[k.length - 1];
    }

    /**
     * One shot, from de (inclusive) to ate (exclusive); espaco is true for the six shots from
     * ORBITA_P through MERGULHO_P.
     */
    public record Plano(float de, float ate, boolean espaco, int tipo) {
    }

    /**
     * Entries are contiguous and ordered, each ate equal to the next de, so together they cover 0
     * to FIM without gaps.
     */
    public static final Plano[] PLANOS = {
            new Plano(0, 2.60F, false, PRESSAGIO),
            new Plano(2.60F, RACHA, true, ORBITA_P),
            new Plano(RACHA, FENDA, true, RACHA_P),
            new Plano(FENDA, PASSAGEM, true, ARMADA),
            new Plano(PASSAGEM, SCOUTER, true, PASSAGEM_P),
            new Plano(SCOUTER, MERGULHO, true, SCOUTER_P),
            new Plano(MERGULHO, CHAO, true, MERGULHO_P),
            new Plano(CHAO, 17.30F, false, DEFENSORES),
            new Plano(17.30F, TITULO, false, IMPACTO_P),
            new Plano(TITULO, FIM, false, TITULO_P)
    };

    /**
     * Linear search for the shot containing t. It returns the array's own elements, so callers can
     * compare results with ==, as the camera table does to find cuts. For example, frames at 4.70
     * and 4.75 fall in ORBITA_P and RACHA_P, so the camera jumps between them instead of blending.
     */
    public static Plano planoEm(float t) {
        for (Plano p : PLANOS) if (t >= p.de && t < p.ate) return p;
        // Times below 0, and times at or after FIM, both fall through to the title shot.
        return PLANOS[PLANOS.length - 1];
    }

    /**
     * One cue: start time in seconds, sound name, volume and pitch.
     */
    public record Som(float t, String som, float volume, float tom) {
    }

    /**
     * Cues are sorted by time, and several share a time, such as the paired ki_sparks and block3
     * at each TIQUES step. From 3.10 on, ki_sparks grows louder and lower, from volume 0.30 at
     * pitch 1.65 to volume 0.75 at pitch 1.26.
     */
    public static final Som[] SONS = {
            new Som(0.05F, "champions_sun_pressure", 0.55F, 0.55F),

            new Som(1.60F, "oozaru_heartbeat", 0.70F, 0.80F),
            new Som(1.90F, "ki_sparks", 0.45F, 1.80F),

            new Som(2.90F, "oozaru_heartbeat", 0.80F, 0.75F),
            new Som(3.10F, "ki_sparks", 0.30F, 1.65F),
            new Som(3.10F, "block3",    0.22F, 1.90F),
            new Som(3.80F, "ki_sparks", 0.34F, 1.61F),
            new Som(3.80F, "block3",    0.26F, 1.90F),
            new Som(4.45F, "ki_sparks", 0.38F, 1.58F),
            new Som(4.45F, "block3",    0.29F, 1.90F),

            new Som(4.95F, "champions_orbs_converge", 0.80F, 0.70F),
            new Som(5.10F, "ki_sparks", 0.42F, 1.54F),
            new Som(5.10F, "block3",    0.33F, 1.90F),
            new Som(5.60F, "ki_sparks", 0.46F, 1.51F),
            new Som(5.60F, "block3",    0.37F, 1.90F),
            new Som(6.05F, "ki_sparks", 0.50F, 1.47F),
            new Som(6.05F, "block3",    0.40F, 1.90F),
            new Som(6.35F, "ki_explosion_charge", 0.70F, 0.75F),

            new Som(6.45F, "ki_sparks", 0.55F, 1.44F),
            new Som(6.45F, "block3",    0.44F, 1.90F),
            new Som(6.80F, "ki_sparks", 0.59F, 1.40F),
            new Som(6.80F, "block3",    0.47F, 1.90F),
            new Som(7.10F, "ki_sparks", 0.63F, 1.37F),
            new Som(7.10F, "block3",    0.51F, 1.90F),
            new Som(7.33F, "ki_sparks", 0.67F, 1.33F),
            new Som(7.33F, "block3",    0.55F, 1.90F),
            new Som(7.50F, "ki_sparks", 0.71F, 1.30F),
            new Som(7.50F, "block3",    0.58F, 1.90F),
            new Som(7.62F, "ki_sparks", 0.75F, 1.26F),
            new Som(7.62F, "block3",    0.62F, 1.90F),

            new Som(FENDA, "champions_ultimate_explosion", 1.00F, 0.70F),

            new Som(8.35F, "ui_nave_takeoff", 0.80F, 0.70F),

            new Som(10.25F, "champions_fall_whoosh", 0.90F, 1.00F),

            new Som(11.80F, "lockon", 0.80F, 1.20F),
            new Som(12.15F, "dragonradar", 0.55F, 1.35F),

            new Som(13.60F, "champions_dash_comet", 0.90F, 0.80F),

            new Som(15.40F, "champions_fall_whoosh", 0.80F, 0.70F),

            new Som(19.50F, "entity.frieza.s.ambient", 0.90F, 1.00F)
    };

    public static float ceuRompido(float t) {
        return 0.75F + 0.15F * (float) GalacticRift.sm(FENDA, CHAO, t);
    }

    public static final float ABERTA = 12.75F;
    public static final double PERTO_ABERTA = 95.0D;

    /**
     * Alternative cue list picked by sonsDoModo. It drops the per-tick ki_sparks and block3 pairs
     * and adds menu pips, a charge loop and extra cues around FENDA.
     */
    public static final Som[] SONS_ROMPIMENTO = {
            new Som(0.05F, "champions_sun_pressure", 0.55F, 0.55F),

            new Som(0.25F, "pip_menu", 0.55F, 0.60F),
            new Som(0.55F, "pip_menu", 0.55F, 0.60F),

            new Som(1.60F, "oozaru_heartbeat", 0.70F, 0.80F),

            new Som(2.90F, "oozaru_heartbeat", 0.80F, 0.75F),

            new Som(4.95F, "champions_orbs_converge", 0.80F, 0.70F),
            new Som(5.00F, "ki_charge_loop", 0.50F, 0.60F),
            new Som(6.35F, "ki_explosion_charge", 0.70F, 0.75F),

            new Som(7.20F, "lockon", 0.75F, 0.80F),
            new Som(7.75F, "champions_ultimate_explosion", 1.00F, 0.70F),
            new Som(7.83F, "champions_dash_comet", 0.85F, 0.75F),
            new Som(8.35F, "ui_nave_takeoff", 0.80F, 0.70F),

            new Som(10.25F, "champions_fall_whoosh", 0.90F, 1.00F),

            new Som(11.80F, "lockon", 0.80F, 1.20F),
            new Som(12.15F, "dragonradar", 0.55F, 1.35F),

            new Som(13.60F, "champions_dash_comet", 0.90F, 0.80F),

            new Som(15.40F, "champions_fall_whoosh", 0.80F, 0.70F),

            new Som(19.50F, "entity.frieza.s.ambient", 0.90F, 1.00F)
    };

    public static final String SOM_IMPACTO = "champions_ground_impact";

    /**
     * true selects SONS_ROMPIMENTO and false selects SONS.
     */
    public static Som[] sonsDoModo(boolean rompimento) {
        return rompimento ? SONS_ROMPIMENTO : SONS;
    }

    public static final String MUSICA = "dragonminez:invasao_abertura";
    public static final float MUSICA_VOLUME = 1.0F;
    public static final float MUSICA_FIM = 27.45F;
    public static final float MUSICA_SAI = 4.0F;

    /**
     * Look and cast of one faction. destaque must match an entry of DESTAQUES, which destaque()
     * turns into the hero-table column; an unmatched name falls to index 0.
     */
    public record Faccao(String nome, int borda, int brilho, int fundo, int miolo, int raio, boolean nave, String destaque, String[] soldados, String[] membros, int casco, int faixa, int janelas, int luz) {
    }

    /**
     * faccao looks entries up by nome; freeza comes first, so it is what faccao returns for an
     * unknown name.
     */
    public static final Faccao[] FACCOES = {
            new Faccao("freeza", 0xFFFFFFFF, 0xffc77dff, 0xff3a0e6e, 0xffff5ce1, 0xffe9c8ff,
                    true, "esquadrao",
                    new String[]{"saga_friezasoldier01", "saga_friezasoldier02", "saga_friezasoldier03"},
                    new String[0],
                    0xffe9e6ee, 0xff7a4fb8, 0xffff7a3d, 0xffffd27a),
            new Faccao("ginyu", 0xFFFFFFFF, 0xffb98cff, 0xff2a0e5e, 0xffffd25c, 0xffffe7a8,
                    false, "poses",
                    new String[]{"saga_friezasoldier01", "saga_friezasoldier02", "saga_friezasoldier03"},
                    new String[]{"saga_ginyu", "saga_jeice", "saga_burter", "saga_recoome", "saga_guldo"},
                    0xffe9e6ee, 0xff7a4fb8, 0xffff7a3d, 0xffffd27a),

            new Faccao("cooler", 0xfffff4f6, 0xffff4d7a, 0xff3d0618, 0xffff2a55, 0xffffc2d0,
                    true, "esquadrao_cooler",
                    new String[]{"saga_friezasoldier02", "saga_friezasoldier03"},
                    new String[]{"saga_cooler", "saga_salza", "saga_neiz", "saga_dore"},
                    0xff3c2f4a, 0xffa0204a, 0xffff3355, 0xffff8aa0),
    };

    /**
     * Linear match on nome; a null argument fails every equals and returns the first faction.
     */
    public static Faccao faccao(String nome) {
        for (Faccao f : FACCOES) if (f.nome.equals(nome)) return f;
        return FACCOES[0];
    }

    public static final String[] POSE_GINYU = {
            "invasao.pose_ginyu", "invasao.pose_jeice", "invasao.pose_burter",
            "invasao.pose_recoome", "invasao.pose_guldo"
    };

    public static final String[] PRESSAGIOS = {
            "invasao.pressagio_a", "invasao.pressagio_b", "invasao.pressagio_c"
    };

    public static final String[] POSTURAS = {
            "invasao.postura_bracos", "invasao.postura_luta", "invasao.postura_punho",
            "invasao.postura_aponta", "invasao.postura_soco"
    };

    /**
     * Geometry of one route. lua is null with raioLua 0 on routes without a moon, so code reading
     * lua must allow null. On every route, naveInicio 8.6 plus naveDur 6.0 ends at 14.6, just
     * before CHAO.
     */
    public record Rota(String nome, float raioPlaneta, Vec3 sol, Vec3 fendaC, Vec3 fendaX, Vec3 fendaY, Vec3 fendaZ, float fendaL, Vec3 alvo, Vec3 scouter, Vec3 lua, float raioLua, Vec3 naveDe, Vec3 naveAte, float naveInicio, float naveDur, float naveDiametro, Vec3 naveEspera, Vec3 naveEsperaAte, Vec3 heroiDir, Vec3 heroiLado, Vec3 heroiCima) {
    }

    /**
     * The array order is the route index. It is the row in the camera table, and, multiplied by
     * DESTAQUES.length, the base row in the hero table, so reordering entries pairs routes with
     * the wrong baked rows.
     */
    public static final Rota[] ROTAS = {

            new Rota("borda", 170,
                    new Vec3(-0.5493, 0.3495, 0.7590),
                    new Vec3(40, 245, 150), new Vec3(0.9414, 0.2417, 0.2351),
                    new Vec3(-0.3046, 0.9086, 0.2858), new Vec3(-0.1445, -0.3406, 0.9290), 110.0F,
                    new Vec3(22.1073, 95.3316, 139.0077), new Vec3(60.1916, 184.9004, 152.1057),
                    null, 0, new Vec3(46.3586, 259.9882, 109.1231), new Vec3(120.6251, 201.6445, 275.8129), 8.6F, 6.0F, 80.0F,
                    new Vec3(113.6713, 276.2179, 248.2547), new Vec3(69.9371, 189.8202, 196.0745),
                    new Vec3(0.3477, -0.4686, 0.8121), new Vec3(-0.9372, -0.1997, 0.2860),
                    new Vec3(-0.0281, 0.8605, 0.5086)),

            new Rota("lua", 170,
                    new Vec3(-0.6991, 0.2996, 0.6492),
                    new Vec3(-95, 210, 160), new Vec3(0.8203, -0.2826, -0.4972),
                    new Vec3(0.3884, 0.9134, 0.1216), new Vec3(0.4198, -0.2929, 0.8591), 110.0F,
                    new Vec3(-52.3278, 77.0349, 142.2232), new Vec3(-51.1871, 141.6888, 137.0850),
                    new Vec3(160, 120, 330), 46,
                    new Vec3(-113.4702, 222.8862, 122.2005), new Vec3(22.4324, 122.4359, 212.4514),
                    8.6F, 6.0F, 80.0F, new Vec3(-134.4464, 248.8127, 273.9892), new Vec3(-95.4345, 167.2065, 211.3914),
                    new Vec3(-0.1864, -0.6963, 0.6932), new Vec3(-0.9470, -0.0607, -0.3155),
                    new Vec3(-0.2618, 0.7152, 0.6481)),
            new Rota("abismo", 170,
                    new Vec3(-0.5499, 0.6198, 0.5599),
                    new Vec3(30, 275, 110), new Vec3(0.9918, 0.1190, 0.0474),
                    new Vec3(-0.1127, 0.9866, -0.1176), new Vec3(-0.0607, 0.1113, 0.9919), 110.0F,
                    new Vec3(17.2896, 115.5958, 123.4451), new Vec3(54.0334, 206.8371, 117.4713),
                    null, 0, new Vec3(32.6721, 270.1011, 66.3553), new Vec3(120.0868, 272.0368, 236.825),
                    8.6F, 6.0F, 80.0F, new Vec3(121.0927, 328.2361, 180.1715), new Vec3(74.1672, 232.1092, 154.5275),
                    new Vec3(0.2723, -0.6522, 0.7074), new Vec3(-0.9593, -0.1264, 0.2527),
                    new Vec3(0.0754, 0.7474, 0.6600))
    };

    /**
     * Index of the route named nome, or 0 (borda) when none matches, including for null.
     */
    public static int rota(String nome) {
        for (int i = 0; i < ROTAS.length; i++) if (ROTAS[i].nome.equals(nome)) return i;
        return 0;
    }

    /**
     * The order gives the hero-table column: route r with highlight d reads row r × 3 + d, so lua
     * with poses is row 4.
     */
    public static final String[] DESTAQUES = {"esquadrao", "poses", "esquadrao_cooler"};

    /**
     * Offset lists per highlight, in DESTAQUES order. The second and third hold five and four
     * offsets, as many as the ginyu and cooler factions list in membros.
     */
    public static final float[][][] FORMACAO = {
            {{0, 0, 0}, {-2.4F, 2.6F, -0.4F}, {2.4F, 2.6F, -0.4F}, {-4.8F, 5.2F, -0.8F}, {4.8F, 5.2F, -0.8F}},
            {{0, 0, 1.3F}, {-2.7F, 0.6F, 0.5F}, {2.7F, 0.6F, 0.5F}, {-1.4F, -0.4F, -0.8F}, {1.3F, -0.6F, -1.5F}},
            {{0, 3.2F, 0.6F}, {-2.2F, 0, 0}, {2.2F, 0, 0}, {0, 0.6F, -1.6F}}
    };

    /**
     * Same fallback as rota: unknown names map to 0, esquadrao.
     */
    public static int destaque(String nome) {
        for (int i = 0; i < DESTAQUES.length; i++) if (DESTAQUES[i].equals(nome)) return i;
        return 0;
    }

    /**
     * Time of the first table frame. With TABELA_HZ = 20, CAM_N = 245 frames reach 2.6 + 244 / 20
     * = 14.8, and HEROI_N = 122 frames from HEROI_T0 reach 8.75 + 121 / 20 = 14.8, so both tables
     * end at CHAO.
     */
    public static final float CAM_T0 = ORBITA;
    public static final float HEROI_T0 = 8.75F;

    /**
     * camera clamps its frame index to CAM_N − 2 and holds the last frame past the end, while
     * heroi returns null outside 0 to HEROI_N − 1. These counts must therefore not exceed the
     * frames stored per row in the binary.
     */
    public static final int CAM_N = 245;
    public static final int HEROI_N = 122;
    public static final int TABELA_HZ = 20;
}
