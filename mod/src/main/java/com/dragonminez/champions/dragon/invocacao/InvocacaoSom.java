package com.dragonminez.champions.dragon.invocacao;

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

public final class InvocacaoSom {

    /**
     * The pre-roar marker fires at 38.597 s, and ruge() centers the roar hold at 38.847 s, 0.25 s
     * later.
     */
    public static final String RUGIDO = "dragonminez:shenron";
    /** Prefixo dos ids de som da invocação. */
    public static final String SFX = "dragonminez:invocacao_sfx_";
    /** Som oficial da dispersão, tocado durante o adeus. */
    public static final String CANON_DISPERSAO = "dragonminez:invocacao_canon_dispersao";

    /** Quanto antes da volta do céu a dispersão oficial toca (segundos). */
    static final float CANON_GOLPE = 0.74f;

    public static final String CANON_INICIO = "dragonminez:invocacao_canon_inicio";
    public static final float CANON_INICIO_EM = 0f;
    public static final float CANON_INICIO_FIM = 30.75f;
    public static final float CANON_INICIO_VOLUME = 1f;
    /** Até onde a canção substitui as deixas do evento. */
    static final float CANON_SUBSTITUI_ATE = 25f;
    /** Volume relativo da ambiência que fica por cima da canção. */
    static final float CANON_AMBIENTE = 0.7f;
    /** Quanto a trilha abaixa enquanto a canção oficial toca. */
    static final float CANON_MUSICA = 0.78f;
    static final float CANON_MUSICA_ATE = 25f;
    /** Quantos segundos a trilha leva pra voltar ao volume cheio. */
    static final float CANON_MUSICA_VOLTA = 2f;

    /** As deixas da cerimônia, em segundos do relógio da invocação. */
    public static final Deixa[] DEIXAS = {
            new Deixa(0.0f, "dragonminez:dragonballssound", 1.0f, 1.0f),
            new Deixa(0.3f, "dragonminez:oozaru_heartbeat", 0.8f, 1.0f),
            new Deixa(1.5f, "dragonminez:oozaru_heartbeat", 0.95f, 1.15f),
            new Deixa(2.09f, "dragonminez:oozaru_heartbeat", 0.95f, 1.25f),
            new Deixa(3.178f, "dragonminez:champions_explosion_pop", 0.85f, 0.85f),
            new Deixa(3.228f, "dragonminez:halloween_revelacao_impacto", 0.55f, 1.25f),
            new Deixa(5.705f, "dragonminez:ki_explosion_charge", 0.7f, 0.85f),
            new Deixa(8.231f, "dragonminez:ki_finalflash_fire", 0.95f, 0.8f),
            new Deixa(8.231f, "dragonminez:halloween_boom_sub", 0.9f, 1.0f),
            new Deixa(8.311f, "dragonminez:amanhecer_vento_frio", 0.5f, 1.0f),
            new Deixa(10.757f, "dragonminez:halloween_rumble_cosmico_loop", 0.5f, 0.9f),
            new Deixa(13.284f, "dragonminez:halloween_trovao_distante", 0.6f, 1.0f),
            new Deixa(20.863f, "dragonminez:champions_genki_charge", 0.5f, 0.8f),
            new Deixa(23.389f, "dragonminez:champions_dash_comet", 0.9f, 0.8f),
            new Deixa(23.409f, "dragonminez:halloween_portal_whoosh", 0.7f, 0.85f),
            new Deixa(24.839f, "dragonminez:halloween_boom_sub", 0.8f, 1.1f),
            new Deixa(29.033f, "dragonminez:champions_fall_whoosh", 0.9f, 0.85f),
            new Deixa(29.6f, "dragonminez:ki_supernova_charge", 0.7f, 0.9f),
            new Deixa(32.6f, "dragonminez:halloween_vidro_trinca_grande", 1.0f, 0.9f),
            new Deixa(32.62f, "dragonminez:halloween_luz_racha", 0.9f, 1.0f),
            new Deixa(33.0f, "dragonminez:halloween_fenda_racha_1", 0.8f, 0.8f),
            new Deixa(33.05f, "dragonminez:halloween_vidro_trinca", 0.9f, 0.85f),
            new Deixa(33.85f, "dragonminez:halloween_fenda_racha_2", 0.7f, 0.85f),
            new Deixa(34.45f, "dragonminez:halloween_fenda_racha_3", 0.7f, 0.8f),
            new Deixa(34.988f, "dragonminez:champions_ground_impact", 0.6f, 0.6f),
            new Deixa(35.138f, "dragonminez:aura_start", 0.45f, 0.55f),
            new Deixa(36.87f, "dragonminez:oozaru_heartbeat", 0.9f, 0.7f),
            new Deixa(38.547f, "dragonminez:halloween_revelacao_impacto", 1.0f, 1.0f),
            new Deixa(38.597f, "dragonminez:shenron", 1.0f, 1.0f),
            new Deixa(40.617f, "dragonminez:halloween_titulo_impacto", 0.55f, 1.0f),
            new Deixa(0.0f, "dragonminez:invocacao_sfx_esferas", 0.75f, 1.0f),
            new Deixa(0.3f, "dragonminez:invocacao_sfx_pulso", 0.6f, 1.0f),
            new Deixa(1.5f, "dragonminez:invocacao_sfx_pulso", 0.7f, 1.05f),
            new Deixa(2.09f, "dragonminez:invocacao_sfx_pulso", 0.75f, 1.1f),
            new Deixa(3.178f, "dragonminez:invocacao_sfx_clarao", 0.9f, 1.0f),
            new Deixa(8.231f, "dragonminez:invocacao_sfx_pilar", 0.9f, 1.0f),
            new Deixa(10.757f, "dragonminez:invocacao_sfx_feixe_corrente", 0.5f, 1.0f),
            new Deixa(13.284f, "dragonminez:invocacao_sfx_vento", 0.55f, 1.0f),
            new Deixa(15.81f, "dragonminez:invocacao_sfx_trovao_ceu", 0.75f, 1.0f),
            new Deixa(18.336f, "dragonminez:invocacao_sfx_feixe_corrente", 0.5f, 0.94f),
            new Deixa(18.736f, "dragonminez:invocacao_sfx_vento", 0.5f, 0.92f),
            new Deixa(21.5f, "dragonminez:amanhecer_aurora_carga", 0.6f, 0.9f),
            new Deixa(22.3f, "dragonminez:halloween_brilho_magico", 0.9f, 1.0f),
            new Deixa(22.9f, "dragonminez:halloween_portal_whoosh", 0.45f, 1.15f),
            new Deixa(23.389f, "dragonminez:invocacao_sfx_saida", 0.95f, 1.0f),
            new Deixa(21.7f, "dragonminez:invocacao_sfx_corpo_luz", 0.5f, 1.0f),
            new Deixa(29.6f, "dragonminez:invocacao_sfx_corpo_luz", 0.5f, 1.06f),
            new Deixa(32.6f, "dragonminez:invocacao_sfx_craquelado", 0.85f, 1.0f),
            new Deixa(33.05f, "dragonminez:invocacao_sfx_estilhaco", 0.9f, 1.0f),
            new Deixa(34.438f, "dragonminez:invocacao_sfx_estilhaco", 0.6f, 1.15f),
            new Deixa(38.547f, "dragonminez:invocacao_sfx_rugido_camada", 0.85f, 1.0f),
    };

    /**
     * The only cue ids that stay audible, scaled by CANON_AMBIENTE, while the official song covers
     * the first 25 s. Every other cue in that span is muted.
     */
    static final Set<String> AMBIENTE = Set.of(
            "dragonminez:amanhecer_vento_frio",
            "dragonminez:halloween_rumble_cosmico_loop",
            "dragonminez:halloween_trovao_distante",
            "dragonminez:invocacao_sfx_vento",
            "dragonminez:invocacao_sfx_trovao_ceu");

    /** Liga o som oficial do início. A system property
     *  ({@code -Ddragonminez.invocacao.somOficial=true}) tem prioridade sobre a
     *  config ({@code efeitos.somOficialInicio}). */
    public static boolean somOficialInicio() {
        // Any property value other than "true" (case-insensitive) turns the mode off even when the
        // config enables it. The config is read only when the property is absent.
        String p = System.getProperty("dragonminez.invocacao.somOficial");
        return p != null ? Boolean.parseBoolean(p)
                : InvocacaoConfig.get().efeitos.somOficialInicio;
    }

    /** O volume do sample com o canon soando por cima do início. */
    static float comOficial(Deixa d) {
        // Cues after 25 s keep their volume. Earlier, amanhecer_vento_frio at 0.5 plays at 0.35,
        // and ki_finalflash_fire plays at 0.
        if (d.t() > CANON_SUBSTITUI_ATE) return d.volume();
        // Só a ambiência fica, mais baixa, atrás da canção; o resto é calado.
        return AMBIENTE.contains(d.id()) ? d.volume() * CANON_AMBIENTE : 0f;
    }

    /** O volume que um toque teria com o modo oficial ligado.
     *  Reproduz a regra do {@code tick} casando toque com deixa. */
    public static float volumeComOficial(Tocou s) {
        // Farewell sounds are never touched by the official mode.
        if (s.adeus()) return s.volume();
        for (Deixa d : DEIXAS) {
            // A recorded sound matches a cue by id and by a time within 1 ms. The first match
            // wins. Every cue volume is non-zero, so the division is defined.
            if (d.id().equals(s.id()) && Math.abs(d.t() - s.t()) < 1e-3f)
                return s.volume() * comOficial(d) / d.volume();
        }
        // Toques que não são deixas (trovões) ficam contidos enquanto o canon toca.
        return s.t() < CANON_INICIO_FIM ? s.volume() * CANON_AMBIENTE : s.volume();
    }

    /** As deixas do adeus, em segundos do relógio do adeus. */
    public static final Deixa[] ADEUS = {
            new Deixa(0.15f, "dragonminez:aura_start", 0.50f, 0.70f),
            new Deixa(1.00f, "dragonminez:ki_sparks", 0.55f, 0.90f),
            new Deixa(2.90f, "dragonminez:dragonballssound", 0.75f, 1.20f),
    };

    public static final String TROVAO_PERTO = "dragonminez:halloween_trovao_raio";
    public static final String TROVAO_LONGE = "dragonminez:halloween_trovao_distante";
    /** Intervalo mínimo entre dois trovões, em segundos. */
    private static final float INTERVALO_TROVAO = 1.3f;

    /** Duração da segurada do rugido, em segundos. */
    private static final float RUGIDO_DURA = 6.5f;

    /** Uma deixa: quando (segundos), qual som, volume e altura (pitch). */
    public record Deixa(float t, String id, float volume, float tom) {}

    /** Um toque registrado. */
    public record Tocou(float t, String id, float volume, float tom, boolean adeus) {}

    /** Tudo que o som tocou, na ordem, enquanto {@link #registrar} estiver ligado. */
    public static final List<Tocou> registro = new ArrayList<>();
    /**
     * Calls to tocar append to registro only while this is true. Entries are added before playback
     * and whether or not naCena is set.
     */
    public static volatile boolean registrar;

    private static float ultimo = -1f;
    private static float ultimoAdeus = -1f;
    /**
     * Starts at -9 so the first bolt always passes the 1.3 s spacing check.
     */
    private static float ultimoTrovao = -9f;
    /** Se a canção oficial já começou nesta passagem. */
    private static volatile boolean canonTocou;
    /** Quando o tick rodou pela última vez (nanos). */
    private static volatile long ultimoTickNano;

    public static void reiniciar() {
        ultimo = -1f;
        ultimoAdeus = -1f;
        ultimoTrovao = -9f;
        // ultimoTickNano is left alone, so oficialAtivo() also needs canonTocou set again by a
        // later tick.
        canonTocou = false;
    }

    /** A canção oficial está tocando? Exige um tick recente e o modo ligado. */
    static boolean oficialAtivo() {
        // Goes false on its own once ticks stop for 1.5 s, so the music dip in abaixa() cannot
        // stay stuck after the ceremony stops updating.
        return canonTocou && System.nanoTime() - ultimoTickNano < 1_500_000_000L
                && somOficialInicio();
    }

    /** {@code t} é o tempo da cerimônia e {@code tAdeus} o do adeus, ou negativo
     *  enquanto não há adeus. */
    static void tick(float t, float tAdeus, boolean naCena, Vec3 altar,
                     long semente, float taxaRaios, InvocacaoRaios.InvocacaoV2Chao chao) {
        // Relógio voltou (seek pra trás): zera o estado.
        if (ultimo >= 0f && t < ultimo - 1f) {
            // A jump back of more than 1 s counts as a seek. Smaller jitter is ignored, so cues do
            // not fire twice.
            ultimo = -1f;
            ultimoTrovao = -9f;
            canonTocou = false;
        }
        // A negative or rewound farewell clock makes the next farewell frame start its window
        // over.
        if (tAdeus < 0f || tAdeus < ultimoAdeus - 1f) ultimoAdeus = -1f;
        // No primeiro frame só a janela de um frame conta.
        float de = ultimo < 0f ? (t < 0.3f ? -0.01f : t - 0.06f) : ultimo;

        ultimoTickNano = System.nanoTime();
        // The song may start again only on the first frame of a pass or right after a seek.
        if (ultimo < 0f) canonTocou = false;
        // The song starts when the clock crosses 0 between frames. It also starts when the first
        // frame lands in [0, 1), which covers joining shortly after the start.
        boolean cruzou = 0f > de && 0f <= t;
        boolean chegou = ultimo < 0f && t >= 0f && t < 1f;
        // With a farewell clock running, the opening song never starts.
        if (tAdeus < 0f && !canonTocou && (cruzou || chegou) && somOficialInicio()) {
            tocar(CANON_INICIO, 1f, 1f, naCena, altar, null, 0f, false);
            canonTocou = true;
        }
        // Com o canon ligado as deixas do início mudam de volume.
        boolean oficial = oficialAtivo();
        // On the first frame, de is -0.01 if t < 0.3, so the 0.0 cues fire. Otherwise de is t -
        // 0.06, so only cues from the last 60 ms fire instead of a burst of past ones.
        if (tAdeus < 0f) for (Deixa d : DEIXAS) if (d.t() > de && d.t() <= t
                && t - d.t() < 1f) { // deixas com mais de 1s de atraso não tocam
            float v = oficial ? comOficial(d) : d.volume();
            if (v > 0f) tocar(d.id(), v, d.tom(), naCena, altar, null, d.t(), false);
        }

        // Trovões dos raios nascidos neste intervalo; com a canção oficial vão mais baixos.
        float amb = oficial && t < CANON_INICIO_FIM ? CANON_AMBIENTE : 1f;
        // This uses the same (de, t] window as the cues, so each bolt is heard in one frame only.
        for (InvocacaoRaios.Raio r : InvocacaoRaios.nascidos(de, t, taxaRaios, semente, chao)) {
            // Spacing is measured between bolt birth times, not wall time. A skipped bolt does not
            // move ultimoTrovao.
            if (r.nasceu() - ultimoTrovao < INTERVALO_TROVAO) continue;
            ultimoTrovao = r.nasceu();
            float[] p = r.clarao();
            // Only the horizontal distance from the altar counts; the height p[1] is ignored.
            float dist = (float) Math.sqrt(p[0] * p[0] + p[2] * p[2]);
            boolean perto = r.tipo() != 0 && dist < 70f;
            // Altura do trovão variando por raio: 0.85–1.15.
            float tom = 0.85f + 0.30f * (float) ((r.semente() >>> 8 & 0xffL) / 255d);
            tocar(perto ? TROVAO_PERTO : TROVAO_LONGE,
                    (perto ? 0.50f : 0.42f) * amb, tom,
                    naCena, altar, new Vec3(altar.f_82479_ + p[0], altar.f_82480_ + p[1], altar.f_82481_ + p[2]),
                    r.nasceu(), false);
            // Maps the thunder pitch from 0.85–1.15 onto 0.90–1.15.
            if (perto) tocar(SFX + "raio", 0.50f * amb, 0.90f + 0.25f * (tom - 0.85f)/0.30f, // acompanha o tom do trovão
                    naCena, altar, new Vec3(altar.f_82479_ + p[0], altar.f_82480_ + p[1], altar.f_82481_ + p[2]),
                    r.nasceu(), false);
        }
        // Set after the thunder pass, because that pass still needs the old de. A small step back
        // keeps the later time, so the cues of that span do not play again.
        ultimo = Math.max(ultimo, t);

        if (tAdeus >= 0f) {
            // Starting the window at -0.01 lets a cue at exactly 0 fire on the first farewell
            // frame.
            float da = ultimoAdeus < 0f ? -0.01f : ultimoAdeus;
            for (Deixa d : ADEUS) if (d.t() > da && d.t() <= tAdeus)
                tocar(d.id(), d.volume(), d.tom(), naCena, altar, null, d.t(), true);
            // A dispersão, medida a partir da volta do céu.
            float ceu = InvocacaoV2.ceuVoltaDepoisDoPedido();
            // Times are relative to the sky return. With ceu = 10, the rise fires at 6.6 and the
            // official dispersal at 9.26. A negative result never fires, because the window starts
            // at -0.01.
            float subida = ceu - 3.5f + 0.10f;
            Deixa[] dispersao = {
                    new Deixa(subida, SFX + "dispersao_subida", 0.8f, 1.0f),
                    new Deixa(ceu - CANON_GOLPE, CANON_DISPERSAO, 0.95f, 1.0f),
            };
            for (Deixa d : dispersao) if (d.t() > da && d.t() <= tAdeus)
                tocar(d.id(), d.volume(), d.tom(), naCena, altar, null, d.t(), true);
            ultimoAdeus = Math.max(ultimoAdeus, tAdeus);
        }
    }

    private static void tocar(String id, float volume, float tom, boolean naCena,
                              Vec3 altar, Vec3 onde, float t, boolean adeus) {
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        // A null location means the id did not parse. Nothing is recorded or played.
        if (loc == null) return; // id inválido
        if (registrar) registro.add(new Tocou(t, id, volume, tom, adeus));
        Minecraft mc = Minecraft.m_91087_();
        if (naCena) {
            // In-scene sounds are non-attenuated and carry no world position.
            mc.m_91106_().m_120367_(new SimpleSoundInstance(loc, SoundSource.AMBIENT,
                    volume, tom, RandomSource.m_216327_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
            return;
        }
        // Fora da cena: som posicionado no mundo, com ganho extra.
        Vec3 w = onde != null ? onde : altar.m_82520_(0, 6, 0);
        mc.m_91106_().m_120367_(new SimpleSoundInstance(SoundEvent.m_262824_(loc),
                SoundSource.AMBIENT, volume * (onde != null ? 3f : 4f), tom,
                RandomSource.m_216327_(), w.f_82479_, w.f_82480_, w.f_82481_));
    }

    /**
     * Os momentos em que a trilha abaixa: cada pico entra rápido, segura e
     * volta em rampa.
     */
    static final float[][] ABAIXA = {
            // {t, mult, entrada (seg), sustento, volta}
            {3.178f, 0.78f, 0.04f, 0.5f, 0.9f},
            {8.231f, 0.80f, 0.04f, 1.0f, 1.2f},
            {23.389f, 0.80f, 0.04f, 0.6f, 1.0f},
            {32.60f, 0.84f, 0.04f, 1.2f, 1.2f},
    };

    /** Multiplicador atual da trilha no tempo {@code t}. */
    public static float abaixa(float t) {
        float m = 1f;
        for (float[] d : ABAIXA) {
            float x = t - d[0];
            // A cue affects the track only from t0 - entrada to t0 + sustento + volta.
            if (x < -d[2] || x > d[3] + d[4]) continue;
            // entrada, sustento, depois volta linear
            float k = x < 0f ? 1f + x / d[2] : x < d[3] ? 1f : 1f - (x - d[3]) / d[4];
            // Overlapping dips keep the deepest one. At 3.178 the multiplier is 0.78; at 4.128,
            // halfway down the 0.9 s return, it is 0.89.
            m = Math.min(m, 1f - (1f - d[1]) * k);
        }
        if (t >= 0f && oficialAtivo()) { // com a canção oficial a trilha fica mais baixa até ~25s
            // Ramps in over 0.5 s, holds, then ramps back from 25 to 27. At t = 26, k = 0.5 and
            // the factor is 0.89. The 25 and 2 equal CANON_MUSICA_ATE and CANON_MUSICA_VOLTA;
            // change them together.
            float k = Math.max(0f, Math.min(1f, Math.min(t / 0.5f, 1f - (t - 25f) / 2f)));
            m *= 1f - (1f - CANON_MUSICA) * k; // volta em rampa de 25 a 27
        }
        return m;
    }

    /**
     * A intensidade do rugido: 0 fora, 1 durante a segurada, com rampas de
     * entrada e saída de {@code entra} e {@code sai} segundos.
     */
    public static float ruge(float t, float entra, float sai) {
        float r0 = 38.847f;
        // With entra or sai at 0, the matching ramp branch is never reached, so nothing is divided
        // by zero.
        if (t < r0 - entra || t > r0 + RUGIDO_DURA + sai) return 0f;
        // For example, with entra = 0.5, t = 38.597 gives 0.5. The hold lasts until 45.347.
        if (t < r0) return 1f - (r0 - t) / entra;
        if (t > r0 + RUGIDO_DURA) return 1f - (t - r0 - RUGIDO_DURA) / sai;
        return 1f;
    }
}
