package com.dragonminez.champions.entrada.client.cena;

import com.dragonminez.champions.client.title.ChampionsMenuMusic;
import com.dragonminez.champions.entrada.client.EntradaClient;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Client-side music and sound control for the entrance: it fades the entrance track in and out,
 * crossfades between tracks, and keeps track of which sounds belong to the scene.
 */
public final class EntradaSom {

    private EntradaSom() {}

    private static double fator = 1.0;
    private static double alvo = 1.0;

    private static boolean conduz;

    private static long jogarEm = -1L;

    private static long loginEm = -1L;

    /**
     * Weak keys, so a scene sound drops out once nothing else holds it; logout clears it outright.
     */
    private static final Set<SoundInstance> CENA =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static ResourceLocation faixaCenario;
    private static SoundInstance propria;
    private static Faixa saindo;
    private static final double TROCA = 1.6D;

    public static SoundInstance faixa(SoundEvent som) {
        return new Faixa(som);
    }

    public static SoundInstance faixa(SoundEvent som, SoundSource source) {
        return new Faixa(som, source);
    }

    /**
     * Volume is recomputed each tick as the global fader times this track's own crossfade
     * progress, so both fades multiply.
     */
    public static final class Faixa extends AbstractTickableSoundInstance {
        Faixa(SoundEvent som) {
            this(som, SoundSource.RECORDS);
        }

        Faixa(SoundEvent som, SoundSource source) {
            super(som, source, SoundInstance.m_235150_());
            this.f_119578_ = false;
            this.f_119579_ = 0;
            // The volume starts from the fader's value at the moment the track is built, so there
            // is no jump before the first tick.
            this.f_119573_ = (float) EntradaSom.fator;
            this.f_119574_ = 1.0F;
            this.f_119575_ = 0.0D;
            this.f_119576_ = 0.0D;
            this.f_119577_ = 0.0D;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        float progresso = 1.0F;

        @Override
        public void m_7788_() {
            this.f_119573_ = (float) EntradaSom.fator * this.progresso;
        }
    }

    public static void jogarPressionado() {
        jogarEm = Util.m_137550_();
    }

    /**
     * The entrance only takes over the music if play was pressed within the last 60 s. The mark is
     * cleared either way, so a later login without a new press does not count.
     */
    public static void login() {
        if (jogarEm > 0L && Util.m_137550_() - jogarEm < 60_000L) {
            loginEm = Util.m_137550_();
            conduz = true;
            alvo = 1.0D;
        }
        jogarEm = -1L;
    }

    public static void logout() {
        conduz = false;
        loginEm = -1L;
        jogarEm = -1L;
        fator = 1.0D;
        alvo = 1.0D;
        CENA.clear();
        propria = null;
        saindo = null;
        faixaCenario = null;
    }

    /**
     * Blank ids, ids that do not parse, and ids outside the dragonminez namespace all leave
     * faixaCenario null, and then the menu music is used instead.
     */
    public static void faixaDoCenario(String id) {
        var rl = id != null && !id.isBlank() ? ResourceLocation.m_135820_(id) : null;
        faixaCenario = rl != null && "dragonminez".equals(rl.m_135827_()) ? rl : null;
    }

    /**
     * Does nothing while our own track is still current, or while the menu is already playing the
     * scene's track. It also never starts a track while the RECORDS or MASTER option value is zero
     * or less.
     */
    private static void garantirMusica() {
        var mc = Minecraft.m_91087_();
        if (propria != null && mc.m_91106_().m_120403_(propria)) return;
        propria = null;
        if (faixaCenario == null) {
            ChampionsMenuMusic.ensurePlayingInEntry(true);
            return;
        }
        SoundInstance menu = ChampionsMenuMusic.current();
        boolean menuTocando = menu != null && mc.m_91106_().m_120403_(menu);
        if (menuTocando && faixaCenario.equals(menu.m_7904_())) return;
        if (mc.f_91066_.m_92147_(SoundSource.RECORDS) <= 0.0F
                || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F) return;
        var som = BuiltInRegistries.f_256894_.m_7745_(faixaCenario);
        if (som == null) { ChampionsMenuMusic.ensurePlayingInEntry(true); return; }
        mc.m_91397_().m_120186_();
        propria = faixa(som);
        // Only one outgoing track at a time. If the menu's track is a Faixa and no crossfade is
        // running, it fades out while the new one fades in from 0; otherwise the menu is stopped
        // hard.
        if (menuTocando && menu instanceof Faixa f && saindo == null) {
            saindo = f;
            ((Faixa) propria).progresso = 0.0F;
            ((Faixa) propria).m_7788_();
        } else if (menuTocando) {
            ChampionsMenuMusic.parar();
        }
        mc.m_91106_().m_120367_(propria);
    }

    /**
     * When turning on from idle with nothing playing, the fader starts at 0, so the music fades in
     * instead of starting at full volume. Clearing loginEm cancels the 8 s login timeout.
     */
    public static void musica(boolean ligada) {
        if (ligada && !conduz) {
            conduz = true;
            if (!tocandoMenu()) fator = 0.0D;
        }
        alvo = ligada ? 1.0D : 0.0D;
        loginEm = -1L;
    }

    private static boolean tocandoMenu() {
        var mc = Minecraft.m_91087_();
        return (ChampionsMenuMusic.current() != null && mc.m_91106_().m_120403_(ChampionsMenuMusic.current()))
                || (propria != null && mc.m_91106_().m_120403_(propria));
    }

    public static void tick(double dt, boolean entradaAtiva) {
        // If the entrance has not started 8 s after login, the music fades out.
        if (loginEm > 0L && !entradaAtiva && Util.m_137550_() - loginEm > 8_000L) {
            loginEm = -1L;
            alvo = 0.0D;
        }
        if (!conduz) return;
        if (alvo > 0.0D) garantirMusica();
        trocar(dt);
        // Exponential ease toward alvo that does not depend on tick rate. With dt = 0.05, about
        // 10% of the gap closes each tick, and going from 1 to below 0.005 takes about 2.4 s.
        fator += (alvo - fator) * (1.0D - Math.exp(-dt * 2.2D));
        // Once silent, everything is stopped and the fader is reset to 1, so the next Faixa starts
        // at full volume.
        if (alvo == 0.0D && fator < 0.005D) {
            ChampionsMenuMusic.parar();
            if (propria != null) Minecraft.m_91087_().m_91106_().m_120399_(propria);
            propria = null;
            saindo = null;
            conduz = false;
            fator = 1.0D;
            alvo = 1.0D;
        }
    }

    /**
     * A crossfade lasts TROCA = 1.6 s. With dt = 0.05, progress moves 0.03125 per tick, which
     * takes 32 ticks.
     */
    private static void trocar(double dt) {
        float passo = (float) (dt / TROCA);
        if (propria instanceof Faixa f && f.progresso < 1.0F)
            f.progresso = Math.min(1.0F, f.progresso + passo);
        if (saindo == null) return;
        saindo.progresso = Math.max(0.0F, saindo.progresso - passo);
        // The outgoing track is removed when it has faded to 0 or has already stopped. If it is
        // the menu's track, it is stopped through ChampionsMenuMusic.
        if (saindo.progresso <= 0.0F || !Minecraft.m_91087_().m_91106_().m_120403_(saindo)) {
            if (ChampionsMenuMusic.current() == saindo) ChampionsMenuMusic.parar();
            else Minecraft.m_91087_().m_91106_().m_120399_(saindo);
            saindo = null;
        }
    }

    /**
     * True within 60 s of pressing play, while the music is being driven, or while scene sounds
     * exist during an active entrance.
     */
    public static boolean preservaSons() {
        boolean jogar = jogarEm > 0L && Util.m_137550_() - jogarEm < 60_000L;
        return jogar || conduz || (!CENA.isEmpty() && EntradaClient.ativa());
    }

    public static boolean somDaCena(SoundInstance som) {
        return som != null
                && (som == ChampionsMenuMusic.current() || som == propria || CENA.contains(som));
    }

    public static void tocar(SoundEvent som, float volume, float tom) {
        if (som == null) return;
        SoundInstance s = SimpleSoundInstance.m_119755_(som, tom, volume);
        CENA.add(s);
        Minecraft.m_91087_().m_91106_().m_120367_(s);
    }
}
