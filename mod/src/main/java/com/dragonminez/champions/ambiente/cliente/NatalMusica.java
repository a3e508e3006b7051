/*
 * Chooses and plays the client's event music on each client tick. desejo picks the transformation
 * track, the waltz or nothing from the event phase and story second, and tick turns that choice
 * into starting, replacing or fading out a Faixa. The playing track is held in atual, while
 * replaced tracks move to SAINDO and keep fading until they report finished. Music and record
 * sounds started by anything else are collected through tocou into OUTRAS, and while any of them
 * is still active the volume is ducked. Logging out cuts every track and clears all shared state.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalMusicaCalc;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/** Event music: the transformation track once the transformation starts, otherwise the
 *  spawn waltz on a loop with random pauses between passes. Tracks fade in and out and
 *  are ducked while other music plays or a cinematic hides the HUD. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalMusica {

    private NatalMusica() {}

    static final String TRANSF = "natal_transformacao";
    static final String VALSA = "natal_spawn_valsa";
    static final double TRANSF_EM = 7.5, TRANSF_DUR = 74.0, VALSA_DUR = 70.0;

    private static Faixa atual;

    /**
     * A sound that owns its fade: fator runs from 0 to 1, or back down once parar is called, and
     * the played volume is the smoothstep of fator times alvo, which tick sets on every client
     * tick.
     */
    static final class Faixa extends AbstractTickableSoundInstance {
        final String id;
        final long inicioNs = System.nanoTime();
        final double fade;
        float fator;
        float alvo;
        boolean saindo;
        Faixa(String id, boolean loop, double fade) {
            super(SoundEvent.m_262824_(new ResourceLocation("dragonminez", id)), SoundSource.RECORDS, SoundInstance.m_235150_());
            this.id = id;
            // Fades shorter than 0.05 s are raised to 0.05, so the per-step increment stays finite
            // and bounded.
            this.fade = Math.max(0.05, fade);
            this.f_119578_ = loop;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Starts almost silent, and the override below raises the volume from here.
            this.f_119573_ = 0.0001f;
        }
        double idade() { return (System.nanoTime() - inicioNs) / 1_000_000_000.0; }
        @Override public boolean m_7784_() { return true; }
        /**
         * Each call moves fator by 1/(fade*20), so at 20 calls per second a full fade lasts fade
         * seconds; with fade 3 the step is 1/60 and 60 calls reach full volume. Smoothstep at
         * fator 0.5 gives 0.5, so alvo 0.7 plays at 0.35. Once a leaving track reaches 0 it ends
         * itself.
         */
        @Override public void m_7788_() {
            float passo = (float) (1.0 / (fade * 20.0));
            fator = saindo ? Math.max(0f, fator - passo) : Math.min(1f, fator + passo);
            this.f_119573_ = Math.max(0.0001f, fator * fator * (3f - 2f * fator) * alvo);
            if (saindo && fator <= 0f) m_119609_();
        }
        void parar() { saindo = true; }
        /**
         * Combines the looping flag, whether the sound manager still holds this instance and the
         * age in seconds through NatalMusicaCalc.acabou.
         */
        boolean acabou() {
            // Ask the sound manager whether this instance is still active.
            boolean tocando;
            try {
                tocando = Minecraft.m_91087_().m_91106_().m_120403_(this);
            } catch (RuntimeException e) {
                tocando = true; // can't tell → don't report a bogus finish
            }
            return NatalMusicaCalc.acabou(m_7801_(), tocando, idade());
        }
        float vol() { return f_119573_; }
    }

    /**
     * Tracks already replaced or cut that are still fading out; tick keeps their target volume
     * current and drops each one once acabou is true.
     */
    private static final List<Faixa> SAINDO = new ArrayList<>();
    /** True while other music or records are still active, or a cinematic hides the HUD. */
    static boolean outraMusica() {
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        // Iterates a copy because finished sounds are removed from OUTRAS inside the loop; it
        // returns at the first active one, so later finished entries are only pruned on a later
        // call.
        for (SoundInstance som : new ArrayList<>(OUTRAS)) {
            if (manager.m_120403_(som)) return true;
            OUTRAS.remove(som); // já acabou: sai da lista pra não acumular
        }
        try {
            if (ChampionsCinematicClientState.isLocalHudHidden()) {
                return true;
            }
        } catch (RuntimeException | LinkageError e) {
            // cinematic state unavailable → treat as no cinematic
        }
        return false;
    }
    /**
     * Weakly keyed, so sound instances the game no longer references leave the set without an
     * explicit removal.
     */
    private static final Set<SoundInstance> OUTRAS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Ducking multiplier applied to the target volume, moved toward 0 or 1 on each tick.
     */
    private static float duck = 1f;
    /**
     * Earliest wall-clock time for the next waltz pass; 0 means there is no wait.
     */
    private static long proximaVoltaMs;
    private static boolean transfTocada;

    /** User options, or null when they can't be read. */
    static GeneralUserConfig opcoes() {
        try { return ConfigManager.getUserConfig(); }
        catch (RuntimeException | LinkageError e) { return null; }
    }

    @SubscribeEvent
    public static void tocou(PlaySoundEvent evento) {
        SoundInstance s = evento.getSound();
        // Own tracks are skipped, so the event music never ducks itself.
        if (s == null || s instanceof Faixa) return;
        SoundSource src = s.m_8070_();
        if (src == SoundSource.MUSIC || src == SoundSource.RECORDS) OUTRAS.add(s);
    }

    /** Which track should play now: the transformation track, the waltz, or "" for none. */
    static String desejo(NatalEstado st, long agoraMs) {
        NatalEstado.Fase f = NatalCliente.fase();
        double s = NatalCliente.s();
        // A new transformation start timestamp re-arms the transformation track.
        if (st.inicioTransformacaoMs != inicioVisto) { inicioVisto = st.inicioTransformacaoMs; transfTocada = false; }
        // Keep the transformation track while it is still playing.
        if (atual != null && TRANSF.equals(atual.id) && !atual.acabou() && !atual.saindo
                && atual.idade() < TRANSF_DUR) return TRANSF;
        // Start the transformation track at most once per transformation start.
        if (f == NatalEstado.Fase.TRANSFORMANDO && st.som.naTransformacao && !transfTocada
                && s >= TRANSF_EM - 0.25 && s < TRANSF_EM * 1.2) {
            // Reached only inside the window 7.25 s ≤ s < 9.0 s (TRANSF_EM - 0.25 to TRANSF_EM *
            // 1.2). Marking the track played stops later ticks from restarting it, and a client
            // that arrives at s = 12 misses the window and gets the waltz instead.
            transfTocada = true;
            return TRANSF;
        }
        // In the transformation phase the waltz also returns after the track's nominal end, at s ≥
        // 81.5 (7.5 + 74).
        boolean valsa = f == NatalEstado.Fase.PRE_EVENTO || f == NatalEstado.Fase.ZERADO
                || (f == NatalEstado.Fase.TRANSFORMANDO && s >= TRANSF_EM + TRANSF_DUR);
        if (!valsa && f == NatalEstado.Fase.TRANSFORMANDO && st.som.naTransformacao && s >= TRANSF_EM * 1.2) valsa = true;
        return valsa ? VALSA : "";
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent evento) {
        // Only the END phase runs, so the work happens once per client tick.
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
        NatalEstado st = NatalCliente.estado();
        // event-music toggle and event-music volume from the user options
        GeneralUserConfig opt = opcoes();
        // When the options can't be read, music is on at volume 0.7.
        boolean opcaoMusica = opt == null || opt.getEventoMusica();
        float volOpt = opt == null ? 0.7f : opt.getEventoMusicaVolume().floatValue();
        long agora = System.currentTimeMillis();
        // An empty result means stop: no player, no event state, event sound off, music disabled
        // or muted, or NatalCliente.assumiu false.
        String quer = (mc.f_91074_ == null || st == null || !st.som.ligado || !opcaoMusica
                || volOpt <= 0.001f || !NatalCliente.assumiu()) ? "" : desejo(st, agora);

        // Ducking while other music plays (attack fast, release slow)
        float duckAlvo = outraMusica() ? 0f : 1f;
        // Falls at 12 % of the gap per tick and recovers at 3 %: going from 1 toward 0 the first
        // tick gives 0.88, and going from 0 toward 1 it gives 0.03.
        duck += (duckAlvo - duck) * (duckAlvo < duck ? 0.12f : 0.03f);

        float alvoVol = (float) (st == null ? 0.0 : st.som.volume) * volOpt * duck;
        double fadeSeg = st == null ? 3.0 : st.som.fadeSegundos;
        SoundManager sm = mc.m_91106_();

        if (quer.isEmpty()) {
            if (atual != null) {
                atual.parar();
                SAINDO.add(atual);
                atual = null;
                // The next waltz pass waits for the interval NatalMusicaCalc.depoisDoCorte derives
                // from the fade time.
                proximaVoltaMs = NatalMusicaCalc.depoisDoCorte(agora, fadeSeg);
            }
        } else if (TRANSF.equals(quer)) {
            if (atual == null || !TRANSF.equals(atual.id)) {
                if (atual != null) { atual.parar(); SAINDO.add(atual); }
                // The transformation track does not loop and uses a fixed 0.4 s fade, whatever the
                // event's fade setting.
                atual = new Faixa(TRANSF, false, 0.4);
                sm.m_120367_(atual);
            }
        } else {
            // st is non-null here, since quer is only non-empty when st exists; the second pause
            // value also decides through colado whether the waltz loops by itself.
            double[] pausa = st.som.pausaEntreVoltas;
            boolean colado = NatalMusicaCalc.colado(pausa[1]);
            if (atual != null && !VALSA.equals(atual.id)) {
                atual.parar();
                SAINDO.add(atual);
                atual = null;
                // Delays the waltz by one fade, so the outgoing track has faded before the waltz
                // starts.
                proximaVoltaMs = agora + (long) (fadeSeg * 1000.0);
            }
            if (atual != null && atual.acabou()) {
                atual = null;
                // A finished pass schedules the next one after a random pause built from both
                // pause values.
                proximaVoltaMs = NatalMusicaCalc.depoisDoFim(agora, pausa[0], pausa[1], Math.random());
            }
            if (atual == null && agora >= proximaVoltaMs) {
                atual = new Faixa(VALSA, colado, fadeSeg);
                sm.m_120367_(atual);
                proximaVoltaMs = 0L;
            }
        }

        if (atual != null) atual.alvo = alvoVol;
        // Fading tracks follow the current target too, so ducking still applies while they fade
        // out.
        for (Faixa f : SAINDO) f.alvo = alvoVol;
        SAINDO.removeIf(Faixa::acabou);
        } catch (RuntimeException e) {
            // Música é decoração: uma falha aqui não pode derrubar o tick do jogo
            LoggerFactory.getLogger("DMZ/Natal").warn("[Natal] music tick failed: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        // Tracks are cut right away rather than faded, since the session is ending.
        if (atual != null) sm.m_120399_(atual);
        for (Faixa f : SAINDO) sm.m_120399_(f);
        atual = null;
        SAINDO.clear();
        OUTRAS.clear();
        proximaVoltaMs = 0L;
        // Long.MIN_VALUE matches no real start, so the first desejo after rejoining resets
        // transfTocada.
        inicioVisto = Long.MIN_VALUE;
        transfTocada = false;
    }

    private static long inicioVisto = Long.MIN_VALUE;

    /** Estado da trilha para o audit. */
    public static String auditInfo() {
        return atual == null ? "natalMusica=-"
                : String.format(Locale.ROOT, "natalMusica=%s vol=%.2f idade=%.0f duck=%.2f",
                        atual.id, atual.vol(), atual.idade(), duck);
    }
}
