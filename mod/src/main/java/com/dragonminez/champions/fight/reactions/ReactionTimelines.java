/*
 * Central table of reaction constants: phase durations in ticks, hit cones, and tuning for launch,
 * wall, bounce, ground and flight. It also holds name arrays with their index constants, plus maps
 * from reaction keys to sound cues, camera kicks and effect timings. ReactionExits compares ages
 * and speeds against VOO_MAX, RECUPERA_MIN, RECUPERA_VEL and DEITADO_MIN, and RecoveryMotion sizes
 * its clip by RECUPERA. The maps come from Map.of and Map.ofEntries, so they are unmodifiable, and
 * get returns null for a missing key.
 */
package com.dragonminez.champions.fight.reactions;

import java.util.Map;
import java.util.regex.Pattern;

/** Reaction timelines and tuning tables. Durations are in ticks. */
public final class ReactionTimelines {
    // Reaction durations.
    public static final int IMPACTO = 4;
    public static final int LEVE = 7;
    public static final int BLOQUEIO = 6;
    public static final int MEDIA = 10;
    public static final int LANCADO = 6;
    public static final int VOO = 16;
    public static final int PAREDE = 14;
    public static final int QUIQUE = 7;
    public static final int CHAO = 9;
    public static final int DEITADO = 24;
    public static final int LEVANTA = 14;
    /**
     * Length of the recovery clip in RecoveryMotion, which moves DISTANCE 1.2 over these 9 ticks
     * along a cubic ease-out. Tick 0 covers 1.2 × (1 − (8/9)³) ≈ 0.357, and ages 9 and up give
     * zero.
     */
    public static final int RECUPERA = 9;
    public static final int POUSO = 8;

    // Hit direction cones, in degrees.
    public static final double FRENTE_GRAUS = 50.0;
    public static final double COSTAS_GRAUS = 130.0;

    public static final double MEDIA_DANO = 0.06;

    // Hit sequence window and count.
    public static final int SEQ_JANELA = 14;
    public static final int SEQ_MEDIA = 4;

    // Launch velocities.
    public static final double LANCE_H = 0.8;
    public static final double LANCE_SOBE = 0.6;
    public static final double LANCE_DESCE = -0.7;

    public static final int INTERVALO_MIN = 2;
    public static final int MEDIA_NAO_CORTA = 6;

    // Wall impact.
    public static final double PAREDE_VEL = 0.55;
    public static final int PAREDE_SEGURA = 4;
    public static final double PAREDE_SOLTA = 0.05;
    public static final int PAREDE_POUSO = 12;

    // Bounce.
    public static final double QUIQUE_VEL = 0.9;
    public static final double QUIQUE_SOBE = 0.45;
    public static final double QUIQUE_HORIZ = 0.4;
    public static final double QUIQUE_MAX = 0.7;

    // Ground.
    public static final double DEITA_VEL = 0.5;
    public static final double CHAO_FORTE = 0.7;
    public static final int ROLA_DUR = 16;
    /**
     * ReactionExits.getUp allows the quick get-up on a move or request only once now − start
     * reaches 10. With start 100, now 109, a move and downedUntil 124, it still returns FICA.
     */
    public static final int DEITADO_MIN = 10;
    public static final int DEITADO_MAX = 30;
    public static final double LEVANTA_RAPIDO = 1.6;

    // Flight and in-flight recovery.
    public static final int VOO_MAX = 80;
    public static final int VOO_MIN_IDADE = 2;
    /**
     * ReactionExits.autoRecovers needs at least these 8 ticks since the spin, alongside its other
     * conditions.
     */
    public static final int RECUPERA_MIN = 8;
    /**
     * autoRecovers needs speed strictly below 0.35 unless flight was switched on, so a speed of
     * exactly 0.35 does not qualify.
     */
    public static final double RECUPERA_VEL = 0.35;
    public static final double RECUPERA_ALTURA = 0.4;
    public static final double ARRASTO_VOO = 0.86;
    public static final double VOANDO_MEDIA = 1.5;

    /**
     * Blocks instantiation; the class only holds static members.
     */
    private ReactionTimelines() {
    }

    /**
     * Order matters here, because ZONA_RE_ZONA stores indexes into this array.
     */
    public static final String[] ZONAS = {"rosto", "barriga", "costas", "flanco_esq", "flanco_dir", "queixo", "cima"};
    /**
     * The HIT_leve, HIT_media and HIT_bloqueio keys in TRANCOS reuse these strings. LEVE_I through
     * BLOQUEIO_I are their positions, so reordering the array breaks those constants.
     */
    public static final String[] FORCAS = {"leve", "media", "pesada", "bloqueio"};
    /**
     * Index 5, baixo, is the one ReactionExits.spike treats as a spike.
     */
    public static final String[] LANCES = {"frente", "costas", "esq", "dir", "cima", "baixo"};
    /**
     * The CHAO_pouso, CHAO_rola and CHAO_deita keys in SONS and TRANCOS reuse these strings, and
     * POUSO_I through DEITA_I are their positions.
     */
    public static final String[] QUEDAS = {"pouso", "rola", "deita"};
    public static final int LEVE_I = 0;
    public static final int MEDIA_I = 1;
    public static final int PESADA_I = 2;
    public static final int BLOQUEIO_I = 3;
    public static final int POUSO_I = 0;
    public static final int ROLA_I = 1;
    public static final int DEITA_I = 2;

    // Attack name patterns; ZONA_RE_ZONA holds the ZONAS index each one maps to.
    public static final Pattern[] ZONA_RE = {Pattern.compile("uppercut"), Pattern.compile("gutkick|stab"),
            Pattern.compile("lowkick"), Pattern.compile("slam|slash_vertical"),
            Pattern.compile("slash_horizontal_(right|.*right)|two_handed_spin"),
            Pattern.compile("slash_horizontal_(left|.*left)"), Pattern.compile("punch|black_flash")};
    /**
     * Runs parallel to ZONA_RE: pattern i maps to ZONAS[ZONA_RE_ZONA[i]]. So the uppercut pattern
     * gives 5, queixo, and the punch|black_flash pattern gives 0, rosto. Both arrays must keep the
     * same length and order.
     */
    public static final int[] ZONA_RE_ZONA = {5, 1, 1, 6, 3, 4, 0};

    /** A sound cue: tick offset, sound id, volume and pitch. */
    public record Som(int t, String id, float volume, float tom) {
    }

    /**
     * Some keys end in a force or fall name. Each Som's t is the tick offset of its cue, so
     * LANCADO plays champions_fall_whoosh one tick after knockback_character.
     */
    public static final Map<String, Som[]> SONS = Map.ofEntries(
            Map.entry("HIT_media", new Som[]{new Som(0, "critic_punch1", 0.45F, 1.15F)}),
            Map.entry("HIT_voo", new Som[]{new Som(0, "knockback_character", 0.5F, 1.2F)}),
            Map.entry("HIT_deitado", new Som[]{new Som(0, "champions_ground_impact", 0.35F, 1.3F)}),
            Map.entry("LANCADO", new Som[]{new Som(0, "knockback_character", 0.9F, 1.0F),
                    new Som(1, "champions_fall_whoosh", 0.55F, 1.25F)}),
            Map.entry("PAREDE", new Som[]{new Som(0, "champions_ground_impact", 1.0F, 0.9F),
                    new Som(0, "hammer_slam", 0.45F, 0.8F)}),
            Map.entry("QUIQUE", new Som[]{new Som(0, "champions_ground_impact", 0.85F, 1.05F)}),
            Map.entry("CHAO_deita", new Som[]{new Som(0, "champions_ground_impact", 0.7F, 0.95F)}),
            Map.entry("CHAO_rola", new Som[]{new Som(0, "champions_ground_impact", 0.45F, 1.2F)}),
            Map.entry("CHAO_pouso", new Som[]{new Som(0, "champions_ground_impact", 0.35F, 1.35F)}),
            Map.entry("LEVANTA", new Som[]{new Som(4, "evasion1", 0.45F, 1.1F)}),
            Map.entry("RECUPERA", new Som[]{new Som(0, "evasion2", 0.6F, 0.95F),
                    new Som(2, "aura_start", 0.5F, 1.15F)}));

    /** A camera kick: shake, fov change and duration in ticks. */
    public record Tranco(float shake, float fov, int ticks) {
    }

    // Three kick slots per reaction; null where a slot has none.
    public static final Map<String, Tranco[]> TRANCOS = Map.ofEntries(
            Map.entry("HIT_leve", new Tranco[]{new Tranco(0.35F, 0.012F, 4), new Tranco(0.5F, 0.0F, 4), null}),
            Map.entry("HIT_media", new Tranco[]{new Tranco(0.7F, 0.02F, 6), new Tranco(0.9F, 0.0F, 6),
                    new Tranco(0.3F, 0.0F, 4)}),
            Map.entry("HIT_bloqueio", new Tranco[]{new Tranco(0.3F, 0.0F, 4), new Tranco(0.4F, 0.0F, 4), null}),
            Map.entry("HIT_voo", new Tranco[]{new Tranco(0.6F, 0.015F, 5), new Tranco(0.8F, 0.0F, 5), null}),
            Map.entry("HIT_deitado", new Tranco[]{new Tranco(0.5F, 0.0F, 4), new Tranco(0.6F, 0.0F, 4), null}),
            Map.entry("LANCADO", new Tranco[]{new Tranco(1.2F, 0.035F, 8), new Tranco(1.4F, 0.0F, 8),
                    new Tranco(0.6F, 0.0F, 6)}),
            Map.entry("PAREDE", new Tranco[]{new Tranco(0.8F, 0.0F, 8), new Tranco(1.3F, 0.0F, 8),
                    new Tranco(0.8F, 0.0F, 8)}),
            Map.entry("QUIQUE", new Tranco[]{new Tranco(0.7F, 0.0F, 6), new Tranco(1.0F, 0.0F, 6),
                    new Tranco(0.6F, 0.0F, 6)}),
            Map.entry("CHAO_deita", new Tranco[]{new Tranco(0.5F, 0.0F, 6), new Tranco(0.8F, 0.0F, 6),
                    new Tranco(0.4F, 0.0F, 5)}),
            Map.entry("CHAO_rola", new Tranco[]{null, new Tranco(0.4F, 0.0F, 4), null}),
            Map.entry("CHAO_pouso", new Tranco[]{null, new Tranco(0.4F, 0.0F, 4), null}),
            Map.entry("RECUPERA", new Tranco[]{null, new Tranco(0.3F, -0.02F, 6), null}));

    // Effect durations, light and dirt ticks per effect key.
    public static final Map<String, Integer> FX_DUR = Map.of("media", 7, "pesada", 10,
            "parede", 20, "chao", 20, "recupera", 10, "bloqueio", 6, "chao_leve", 10);
    /**
     * Unlike FX_DUR, it has no chao_leve key, so get returns null for it.
     */
    public static final Map<String, Integer> FX_LUZ = Map.of("media", 7, "pesada", 10,
            "parede", 6, "chao", 4, "recupera", 10, "bloqueio", 6);
    /**
     * Holds only parede, chao and chao_leve; get returns null for every other effect key.
     */
    public static final Map<String, Integer> FX_TERRA = Map.of("parede", 20, "chao", 20, "chao_leve", 10);
}
