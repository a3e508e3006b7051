/*
 * Plays the timed sound cues of a summoning cutscene on the client, driven by a clock that the
 * caller advances through tick. Each call plays every cue whose time falls between the last time
 * seen and the current one, then stores the new time in shared static state. When the official
 * soundtrack is enabled, two long canonical tracks start at fixed times. While those tracks are
 * playing, most cues they overlap are muted or quietened, and abaixa lowers the music. A separate
 * farewell clock, tAdeus, drives the closing cues. reiniciar, or a backwards jump in either clock,
 * clears the state.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.dragon.invocacao.InvocacaoRaios;
import com.dragonminez.champions.dragon.invocacao.InvocacaoSom;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class PorungaSom {

    static final String PREFIXO_PORUNGA = "dragonminez:invocacao_porunga_sfx_";
    static final String PREFIXO_SFX = "dragonminez:invocacao_sfx_";

    public static final String RUGIDO = "dragonminez:shenron";
    public static final String BOLAS = "dragonminez:dragonballssound";

    public static final String CANON_ESFERAS = "dragonminez:invocacao_porunga_canon_esferas";
    public static final String CANON_INICIO = "dragonminez:invocacao_porunga_canon_inicio";
    /**
     * Canonical window times, on the same clock as t: EM is where a track starts and FIM is where
     * it ends for thunder muting. SUBSTITUI_ATE is the shorter end used when muting scripted cues.
     */
    public static final float CANON_ESFERAS_EM = 3.05f;
    public static final float CANON_ESFERAS_FIM = 7.63f;
    public static final float CANON_INICIO_EM = 12.19f;
    public static final float CANON_INICIO_FIM = 31.45f;
    static final float CANON_ESFERAS_SUBSTITUI_ATE = 7.0f;
    static final float CANON_INICIO_SUBSTITUI_ATE = 24.628f;
    /**
     * Factor applied to ambient cues and thunder while a canonical track covers their time, so
     * they stay audible but softer.
     */
    static final float CANON_AMBIENTE = 0.7f;
    /**
     * Lowest music multiplier that duck can return: at k = 1 it gives 1 - (1 - 0.8) = 0.8.
     */
    static final float CANON_MUSICA = 0.8f;
    static final float CANON_ESFERAS_MUSICA_ATE = 7.0f;
    static final float CANON_INICIO_MUSICA_ATE = 20.463001f;
    static final float CANON_ESFERAS_VOLTA = 2.0f;
    static final float CANON_INICIO_VOLTA = 1.2f;

    /**
     * One scheduled cue: time, sound id, volume, pitch, and peso, which keeps the cue at full
     * volume even inside a canonical window.
     */
    public record Deixa(float t, String id, float volume, float tom, boolean peso) {
        public Deixa(float t, String id, float volume, float tom) {
            this(t, id, volume, tom, false);
        }
    }

    /**
     * Ids that are quietened rather than silenced when a canonical track replaces them.
     */
    static final Set<String> AMBIENTE = Set.of(
            PREFIXO_PORUNGA + "vento",
            PREFIXO_SFX + "vento",
            PREFIXO_SFX + "trovao_ceu",
            PREFIXO_PORUNGA + "noite");

    /**
     * Main cue list. It is not sorted by time; tick scans the whole array on each call, so entries
     * may be added in any order.
     */
    public static final Deixa[] DEIXAS = {
            new Deixa(0.0f, PREFIXO_SFX + "esferas", 0.7f, 1.0f),
            new Deixa(0.78f, PREFIXO_SFX + "pulso", 0.7f, 0.95f),
            new Deixa(0.78f, PREFIXO_PORUNGA + "sol_apaga", 0.8f, 1.0f),
            new Deixa(2.93f, PREFIXO_SFX + "pulso", 0.75f, 0.9f),
            new Deixa(2.93f, PREFIXO_PORUNGA + "sol_apaga", 0.85f, 0.94f),
            new Deixa(5.88f, PREFIXO_SFX + "pulso", 0.8f, 0.85f),
            new Deixa(5.88f, PREFIXO_PORUNGA + "sol_apaga", 0.95f, 0.88f),
            new Deixa(5.90f, PREFIXO_SFX + "clarao", 0.75f, 0.9f),
            new Deixa(5.98f, PREFIXO_PORUNGA + "noite", 0.8f, 1.0f),
            new Deixa(1.565f, PREFIXO_SFX + "pulso", 0.30f, 1.08f),
            new Deixa(2.058f, PREFIXO_SFX + "pulso", 0.30f, 1.08f),
            new Deixa(4.033f, PREFIXO_SFX + "pulso", 0.28f, 1.06f),
            new Deixa(4.526f, PREFIXO_SFX + "pulso", 0.30f, 1.06f),
            new Deixa(5.020f, PREFIXO_SFX + "pulso", 0.32f, 1.06f),
            new Deixa(5.514f, PREFIXO_SFX + "pulso", 0.34f, 1.06f),
            new Deixa(8.475f, PREFIXO_SFX + "pulso", 0.40f, 0.85f),
            new Deixa(9.462f, PREFIXO_SFX + "pulso", 0.45f, 0.88f),
            new Deixa(10.450f, PREFIXO_SFX + "pulso", 0.50f, 0.90f),
            new Deixa(10.943f, PREFIXO_SFX + "pulso", 0.56f, 0.95f),
            new Deixa(11.437f, PREFIXO_SFX + "pulso", 0.62f, 1.00f),
            new Deixa(11.684f, PREFIXO_SFX + "pulso", 0.70f, 1.06f),
            new Deixa(11.930f, PREFIXO_SFX + "pulso", 0.76f, 1.10f),
            new Deixa(12.054f, PREFIXO_SFX + "pulso", 0.80f, 1.15f),
            new Deixa(12.177f, PREFIXO_SFX + "pulso", 0.84f, 1.20f),
            new Deixa(12.010f, PREFIXO_PORUNGA + "inspira", 0.85f, 1.00f, true),
            new Deixa(8.600f, PREFIXO_PORUNGA + "vento", 0.55f, 1.00f),
            new Deixa(9.000f, PREFIXO_SFX + "vento", 0.40f, 0.90f),
            new Deixa(10.600f, PREFIXO_SFX + "trovao_ceu", 0.60f, 0.95f),
            new Deixa(12.350f, PREFIXO_PORUNGA + "coluna", 1.00f, 1.00f),
            new Deixa(12.370001f, PREFIXO_SFX + "pilar", 0.80f, 0.90f),
            new Deixa(12.950001f, PREFIXO_PORUNGA + "coluna_corrente", 0.45f, 1.00f),
            new Deixa(12.470f, PREFIXO_PORUNGA + "onda", 0.70f, 1.05f, true),
            new Deixa(12.560f, PREFIXO_SFX + "trovao_ceu", 0.55f, 0.92f, true),
            new Deixa(16.374f, PREFIXO_SFX + "feixe_corrente", 0.55f, 1.05f),
            new Deixa(18.374f, PREFIXO_SFX + "vento", 0.40f, 0.85f),
            new Deixa(19.323f, PREFIXO_SFX + "corpo_luz", 0.45f, 0.90f),
            new Deixa(20.763f, PREFIXO_PORUNGA + "forma", 0.75f, 1.00f),
            new Deixa(20.813f, PREFIXO_SFX + "corpo_luz", 0.50f, 1.05f),
            new Deixa(22.405f, PREFIXO_SFX + "clarao", 0.45f, 1.20f),
            new Deixa(23.723f, PREFIXO_SFX + "esferas", 0.40f, 1.25f),
            new Deixa(24.128f, PREFIXO_PORUNGA + "ergue", 0.90f, 1.00f, true),
            new Deixa(24.148f, PREFIXO_SFX + "saida", 0.75f, 0.85f),
            new Deixa(20.763f, PREFIXO_PORUNGA + "coluna", 0.55f, 0.85f, true),
            new Deixa(22.405f, PREFIXO_SFX + "pulso", 0.80f, 0.72f, true),
            new Deixa(23.723f, PREFIXO_SFX + "pulso", 0.90f, 0.62f, true),
            new Deixa(24.138f, PREFIXO_PORUNGA + "coluna", 0.60f, 0.75f, true),
            new Deixa(25.653f, PREFIXO_SFX + "pulso", 1.00f, 0.55f),
            new Deixa(25.683f, PREFIXO_PORUNGA + "onda", 0.75f, 0.90f),
            new Deixa(26.003f, PREFIXO_PORUNGA + "torce", 0.80f, 1.00f),
            new Deixa(27.611f, PREFIXO_PORUNGA + "punho_aperta", 0.55f, 0.85f),
            new Deixa(28.311f, PREFIXO_SFX + "craquelado", 0.45f, 0.80f),
            new Deixa(29.211f, PREFIXO_PORUNGA + "bracos", 1.00f, 1.00f),
            new Deixa(29.231f, PREFIXO_SFX + "estilhaco", 0.85f, 0.90f),
            new Deixa(30.400f, PREFIXO_PORUNGA + "punho_aperta", 0.85f, 1.00f),
            new Deixa(32.600f, PREFIXO_PORUNGA + "punho_estouro", 1.00f, 1.00f),
            new Deixa(32.620f, PREFIXO_SFX + "estilhaco", 0.75f, 1.15f),
            new Deixa(33.800f, PREFIXO_PORUNGA + "casca", 0.90f, 1.00f),
            new Deixa(35.000f, PREFIXO_SFX + "craquelado", 0.70f, 1.00f),
            new Deixa(36.600f, PREFIXO_SFX + "craquelado", 0.60f, 1.10f),
            new Deixa(39.900f, PREFIXO_PORUNGA + "olhos", 0.90f, 1.00f),
            new Deixa(39.950f, PREFIXO_SFX + "pulso", 0.80f, 0.70f),
            new Deixa(41.584f, PREFIXO_SFX + "estilhaco", 1.00f, 0.85f),
            new Deixa(41.584f, PREFIXO_SFX + "clarao", 0.70f, 0.85f),
            new Deixa(41.634f, RUGIDO, 1.00f, 0.78f),
            new Deixa(41.634f, PREFIXO_PORUNGA + "rugido_camada", 1.00f, 1.00f),
            new Deixa(41.644f, PREFIXO_SFX + "rugido_camada", 0.85f, 0.85f),
            new Deixa(41.704f, PREFIXO_PORUNGA + "onda", 0.90f, 1.00f),
            new Deixa(44.886f, PREFIXO_SFX + "pulso", 0.75f, 0.62f),
            new Deixa(44.906002f, PREFIXO_SFX + "clarao", 0.35f, 0.70f),
    };

    static final String AURA = "dragonminez:aura_start";
    static final String FAISCAS = "dragonminez:ki_sparks";

    /**
     * Farewell cues, timed on the tAdeus clock. Unlike the main cues, they have no one-second
     * lateness limit.
     */
    public static final Deixa[] ADEUS = {
            new Deixa(0.15f, AURA, 0.50f, 0.63f),
            new Deixa(1.00f, FAISCAS, 0.55f, 0.82f),
            new Deixa(1.00f, PREFIXO_SFX + "pulso", 0.60f, 1.15f),
            new Deixa(2.20f, FAISCAS, 0.50f, 0.76f),
            new Deixa(2.20f, PREFIXO_SFX + "pulso", 0.60f, 1.08f),
            new Deixa(3.40f, PREFIXO_SFX + "corpo_luz", 0.75f, 0.95f),
            new Deixa(3.60f, PREFIXO_SFX + "saida", 0.50f, 0.75f),
            new Deixa(7.30f, BOLAS, 0.75f, 1.10f),
            new Deixa(7.30f, PREFIXO_SFX + "esferas", 0.55f, 1.10f),
    };

    /**
     * Used in place of ADEUS when the farewell is interrupted; it has only the single glowing-body
     * cue.
     */
    public static final Deixa[] ADEUS_INTERROMPIDO = {
            new Deixa(0.5f, PREFIXO_SFX + "corpo_luz", 0.70f, 0.90f),
    };

    static final String SUBIDA = PREFIXO_SFX + "dispersao_subida";
    static final String CANON = "dragonminez:invocacao_canon_dispersao";
    /**
     * The dispersal track is started this many seconds before ceuVolta; for ceuVolta = 8 that
     * gives 7.26.
     */
    static final float CANON_GOLPE = 0.74f;

    /**
     * Minimum gap between two thunder sounds, measured on the bolts' birth times.
     */
    private static final float INTERVALO_TROVAO = 1.4f;
    private static final float RUGIDO_DURA = 4.8f;

    /**
     * Log entry for one sound that was played; adeus marks cues driven by the farewell clock.
     */
    public record Tocou(float t, String id, float volume, float tom, boolean adeus) {}

    /**
     * Filled by tocar only while registrar is true. Nothing here clears it.
     */
    public static final List<Tocou> registro = new ArrayList<>();
    public static volatile boolean registrar;

    /**
     * Last main-clock and farewell-clock times handled; -1 means none yet, which tick treats as a
     * fresh start.
     */
    private static float ultimo = -1f;
    private static float ultimoAdeus = -1f;
    /**
     * Starts at -9 so the first bolt born at or after -7.6 is never throttled.
     */
    private static float ultimoTrovao = -9f;
    private static boolean ceuVoltou;

    /**
     * Set once each canonical track has been started, so it is not started twice. These flags also
     * gate muting and music ducking.
     */
    private static volatile boolean esferasTocou;
    private static volatile boolean inicioTocou;

    /**
     * Time of the latest tick. oficial and abaixa treat the canonical tracks as playing only if
     * this is under 1.5 s old, so muting stops once ticks stop arriving.
     */
    private static volatile long ultimoTickNano;

    private PorungaSom() {}

    /**
     * Puts both clocks and all flags back to their start values, so the next tick behaves like the
     * first.
     */
    public static void reiniciar() {
        ultimo = -1f;
        ultimoAdeus = -1f;
        ultimoTrovao = -9f;
        ceuVoltou = false;
        esferasTocou = false;
        inicioTocou = false;
    }

    /**
     * Returns null when t is outside both canonical windows. Otherwise it returns whether that
     * window's track is actually playing. When substitui is true, the shorter end (SUBSTITUI_ATE)
     * applies.
     */
    private static Boolean oficial(float t, boolean substitui) {
        boolean vivo = System.nanoTime() - ultimoTickNano < 1_500_000_000L
                && InvocacaoSom.somOficialInicio();
        if (t >= CANON_ESFERAS_EM && t <= (substitui ? CANON_ESFERAS_SUBSTITUI_ATE : CANON_ESFERAS_FIM))
            return vivo && esferasTocou;
        if (t >= CANON_INICIO_EM && t <= (substitui ? CANON_INICIO_SUBSTITUI_ATE : CANON_INICIO_FIM))
            return vivo && inicioTocou;
        return null;
    }

    /**
     * Example with the esferas track playing: the noite cue at 5.88 is ambient, so it gets 0.8 *
     * 0.7 = 0.56, while the pulse at 5.88 gets 0. The cue at 8.6 is outside both windows, so it
     * keeps 0.55.
     */
    static float volume(Deixa d) {
        Boolean oficial = oficial(d.t(), true);
        if (oficial != null && oficial) {
            if (d.peso()) return d.volume();
            if (AMBIENTE.contains(d.id())) return d.volume() * CANON_AMBIENTE;
            return 0f;
        }
        return d.volume();
    }

    /**
     * Must be called with t rising over time. A negative tAdeus means the farewell has not
     * started; while tAdeus is 0 or more, main cues, canonical tracks and thunder are skipped.
     */
    static void tick(float t, float tAdeus, float ceuVolta, boolean interrompido,
                     boolean naCena, Vec3 altar, long semente, float taxaRaios,
                     InvocacaoRaios.InvocacaoV2Chao chao) {

        // A drop of more than one second counts as a replay. Example: ultimo 20, t 18.5 resets.
        // Smaller drops are ignored, and nothing new plays until t passes ultimo again.
        if (ultimo >= 0 && t < ultimo - 1f) {
            ultimo = -1f;
            ultimoTrovao = -9f;
            esferasTocou = false;
            inicioTocou = false;
        }
        // A negative or rewound farewell clock re-arms the farewell cues.
        if (tAdeus < 0 || tAdeus < ultimoAdeus - 1f) {
            ultimoAdeus = -1f;
            ceuVoltou = false;
        }

        // On the first call, a t under 0.3 starts the window at -0.01 so the cue at 0.0 passes the
        // strict check. A later t covers only the last 0.06 s, which avoids a burst of every
        // earlier cue.
        float de = ultimo < 0 ? (t < 0.3f ? -0.01f : t - 0.06f) : ultimo;
        // Refreshed before any volume decision, so oficial sees this tick as live.
        ultimoTickNano = System.nanoTime();
        if (tAdeus < 0) {
            if (InvocacaoSom.somOficialInicio()) {
                // Besides a normal crossing, a first tick landing up to one second after the start
                // time still starts the track.
                if (!esferasTocou && (CANON_ESFERAS_EM > de && CANON_ESFERAS_EM <= t
                        || ultimo < 0 && t >= CANON_ESFERAS_EM && t < CANON_ESFERAS_EM + 1f)) {
                    tocar(CANON_ESFERAS, 1.0f, 1.0f, naCena, altar, null, CANON_ESFERAS_EM, false);
                    esferasTocou = true;
                }
                if (!inicioTocou && (CANON_INICIO_EM > de && CANON_INICIO_EM <= t
                        || ultimo < 0 && t >= CANON_INICIO_EM && t < CANON_INICIO_EM + 1f)) {
                    tocar(CANON_INICIO, 1.0f, 1.0f, naCena, altar, null, CANON_INICIO_EM, false);
                    inicioTocou = true;
                }
            }
            // A cue fires once, when it falls in (de, t]. It is dropped if it is already a second
            // or more late, as after a long stall.
            for (Deixa d : DEIXAS)
                if (d.t() > de && d.t() <= t && t - d.t() < 1f) {
                    float v = volume(d);
                    if (v > 0f) tocar(d.id(), v, d.tom(), naCena, altar, null, d.t(), false);
                }
            for (InvocacaoRaios.Raio r : InvocacaoRaios.nascidos(de, t, taxaRaios, semente, chao)) {
                // Bolts born within 1.4 s of the last thunder are skipped silently and do not move
                // ultimoTrovao.
                if (r.nasceu() - ultimoTrovao < INTERVALO_TROVAO) continue;
                ultimoTrovao = r.nasceu();
                float[] p = r.clarao();
                // Horizontal distance from the altar, using only the first and third flash
                // offsets; the bolt counts as near when tipo is nonzero and this is under 70.
                float dist = (float) Math.sqrt(p[0] * p[0] + p[2] * p[2]);
                boolean perto = r.tipo() != 0 && dist < 70f;
                // One byte of the bolt seed maps the pitch into 0.85..1.15; byte 255 gives 1.15.
                // The crack pitch then rescales that into 0.9..1.15.
                float tom = 0.85f + 0.30f * (float) (((r.semente() >>> 8) & 0xFFL) / 255.0);
                // Thunder uses the longer canonical windows (substitui false), so it stays quieter
                // until the track's full end.
                Boolean trovaoOficial = oficial(r.nasceu(), false);
                float amb = (trovaoOficial != null && trovaoOficial) ? CANON_AMBIENTE : 1.0f;
                // The sound is placed at the altar offset by the bolt's flash position.
                Vec3 onde = new Vec3(altar.f_82479_ + p[0], altar.f_82480_ + p[1], altar.f_82481_ + p[2]);
                if (perto) tocar(PREFIXO_SFX + "raio", 0.50f * amb, 0.9f + 0.25f * (tom - 0.85f) / 0.30f,
                        naCena, altar, onde, r.nasceu(), false);
                tocar(PREFIXO_SFX + "trovao_ceu", (perto ? 0.38f : 0.42f) * amb, tom,
                        naCena, altar, onde, r.nasceu(), false);
            }
        }
        // Keeps ultimo from moving backwards; it is updated during the farewell too.
        ultimo = Math.max(ultimo, t);

        if (tAdeus >= 0) {
            // Same half-open window rule as the main cues, on the farewell clock.
            float da = ultimoAdeus < 0 ? -0.01f : ultimoAdeus;
            for (Deixa d : interrompido ? ADEUS_INTERROMPIDO : ADEUS)
                if (d.t() > da && d.t() <= tAdeus)
                    tocar(d.id(), d.volume(), d.tom(), naCena, altar, null, d.t(), true);
            if (!interrompido) {
                // Scheduled relative to ceuVolta. For ceuVolta = 8, the rising sound plays at 4.6
                // and the dispersal track at 7.26.
                float subida = ceuVolta - 3.5f + 0.1f;
                float canon = ceuVolta - CANON_GOLPE;
                if (subida > da && subida <= tAdeus)
                    tocar(SUBIDA, 0.80f, 1.0f, naCena, altar, null, subida, true);
                if (canon > da && canon <= tAdeus)
                    tocar(CANON, 0.95f, 1.0f, naCena, altar, null, canon, true);
            }
            if (!ceuVoltou && ceuVolta > da && ceuVolta <= tAdeus)
                ceuVoltou = true;
            // Kept monotonic like ultimo.
            ultimoAdeus = Math.max(ultimoAdeus, tAdeus);
        }
    }

    /**
     * When naCena is true, the sound plays unattenuated relative to the listener. Otherwise it is
     * placed at onde, or, when onde is null, at altar offset by (0, 8, 0).
     */
    private static void tocar(String id, float volume, float tom, boolean naCena, Vec3 altar,
                              Vec3 onde, float t, boolean adeus) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        // A null parse result skips both playback and logging.
        if (loc == null) return;
        if (registrar) registro.add(new Tocou(t, id, volume, tom, adeus));
        Minecraft mc = Minecraft.m_91087_();
        if (naCena) {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(loc, SoundSource.AMBIENT, volume, tom,
                    RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
            return;
        }
        Vec3 w = onde != null ? onde : altar.m_82520_(0, 8, 0);
        // Volume is scaled by 3 for bolt positions and by 4 for the altar point.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(SoundEvent.m_262824_(loc),
                SoundSource.AMBIENT, volume * (onde != null ? 3 : 4), tom,
                RandomSource.m_216327_(), w.f_82479_, w.f_82480_, w.f_82481_));
    }

    // Each row: instant, lowest level, ramp-in, hold, ramp-out
    static final float[][] ABAIXA = {
            {5.88f,                         0.84f,     0.04f, 0.4f, 0.9f},
            {12.35f,                        0.80f,     0.04f, 0.9f, 1.2f},
            {24.128f,                       0.82f,     0.04f, 0.5f, 0.9f},
            {25.653f,                       0.86f,     0.04f, 0.4f, 0.8f},
            {29.211f,                       0.80f,     0.04f, 0.6f, 1.0f},
            {32.600f,                       0.82f,     0.04f, 0.5f, 0.9f},
    };

    public static float abaixa(float t) {
        float m = 1f;
        for (float[] d : ABAIXA) {
            float x = t - d[0];
            // Each row affects only the span from its ramp-in before the instant to its hold plus
            // ramp-out after it.
            if (x < -d[2] || x > d[3] + d[4]) continue;
            // k rises 0 to 1 over the ramp-in, stays 1 during the hold, then falls. Example for
            // row 12.35 at t = 13.85: x = 1.5, k = 1 - 0.6 / 1.2 = 0.5, giving 1 - 0.2 * 0.5 =
            // 0.9.
            float k = x < 0 ? 1 + x / d[2] : x < d[3] ? 1 : 1 - (x - d[3]) / d[4];
            m = Math.min(m, 1f - (1f - d[1]) * k);
        }
        boolean vivo = System.nanoTime() - ultimoTickNano < 1_500_000_000L
                && InvocacaoSom.somOficialInicio();
        if (vivo && esferasTocou) m *= duck(t, CANON_ESFERAS_EM, CANON_ESFERAS_MUSICA_ATE, CANON_ESFERAS_VOLTA);
        if (vivo && inicioTocou) m *= duck(t, CANON_INICIO_EM, CANON_INICIO_MUSICA_ATE, CANON_INICIO_VOLTA);
        return m;
    }

    /**
     * k is clamped to 0..1: it ramps in over 0.5 s from de and ramps out over volta after ate. For
     * esferas, t = 3.3 gives k = 0.5 and a result of 0.9; t at 9 or later gives 1.
     */
    private static float duck(float t, float de, float ate, float volta) {
        float k = Math.max(0f, Math.min(1f, Math.min((t - de) / 0.5f, 1f - (t - ate) / volta)));
        return 1f - (1f - CANON_MUSICA) * k;
    }

    /**
     * Envelope for the roar layer around 41.684. It rises linearly over entra, holds at 1 for 4.8
     * s, falls over sai, and is 0 outside that span. Example with entra 0.5: t = 41.434 gives 0.5.
     */
    public static float ruge(float t, float entra, float sai) {
        final float r0 = 41.684f;
        if (t < r0 - entra || t > r0 + RUGIDO_DURA + sai) return 0f;
        if (t < r0) return 1f - (r0 - t) / entra;
        if (t > r0 + RUGIDO_DURA) return 1f - (t - r0 - RUGIDO_DURA) / sai;
        return 1f;
    }
}
