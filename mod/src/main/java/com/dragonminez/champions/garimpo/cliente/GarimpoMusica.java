/*
 * Plays the client-side soundtrack for the collection event. Each client tick, tick() asks
 * desejo() which cue should play and applies the player's music options. It then starts,
 * crossfades or releases Voz instances and pushes one gain value into every live voice. tocou()
 * records other music in OUTRAS so the gain can duck under it, and saiu() stops every voice and
 * clears the static state when the player logs out. All state is static and shared by these
 * handlers, and each Voz reads its target gain from the alvo field that tick() writes.
 */
package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.ambiente.comum.NatalMusicaCalc;
import com.dragonminez.champions.garimpo.cliente.musica.GxTrilha;
import com.dragonminez.champions.garimpo.rede.GarimpoEstadoS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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

/**
 * Trilha sonora do evento de coleta no cliente: escolhe a deixa que deve
 * tocar, troca com fade e abaixa o volume quando outra musica esta tocando.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoMusica {

    private GarimpoMusica() {
    }

    /** Musicas que sabemos que NAO sao a nossa. O resto, MUSIC sem atenuacao, conta. */
    static final Set<String> NAO_CONTAM = Set.of(
            "com.dragonminez.champions.musica.cliente.MusicaSom",
            "com.dragonminez.champions.colheita.cliente.ColheitaMusica$Faixa",
            "com.dragonminez.champions.ambiente.cliente.NatalMusica$Faixa");

    /** Cada trilha entra e sai com fade: nada aparece de repente nem morre seco. */
    static final class Voz extends AbstractTickableSoundInstance {

        final GxTrilha.Deixa deixa;
        /**
         * Age is measured from construction, not from when the sound manager actually starts the
         * sound, so fades and cue end checks run on this clock.
         */
        final long inicioNs = System.nanoTime();
        final double entraS;
        double saiS;
        /**
         * A value of -1 means the voice is not fading out; any value of zero or more is the
         * nanoTime at which the fade-out began.
         */
        long saiDesdeNs = -1;
        /**
         * This is the target gain written by tick() every tick. It starts at 0, so the volume
         * stays at the 0.0001 floor until the first tick sets it.
         */
        float alvo;

        Voz(GxTrilha.Deixa deixa, double entraS) {
            super(SoundEvent.m_262824_(new ResourceLocation("dragonminez", deixa.som())),
                    SoundSource.RECORDS, SoundInstance.m_235150_());
            this.deixa = deixa;
            this.entraS = entraS;
            this.f_119578_ = deixa.laco;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = Attenuation.NONE;
            // The voice starts almost silent so the fade-in computed in m_7788_ rises from near
            // zero.
            this.f_119573_ = 0.0001f;
        }

        double idade() {
            return (System.nanoTime() - inicioNs) / 1e9;
        }

        boolean saindo() {
            return saiDesdeNs >= 0;
        }

        void sair(double segundos) {
            // Only the first call counts, so a later call cannot restart or stretch a fade-out
            // already in progress.
            if (!saindo()) {
                saiDesdeNs = System.nanoTime();
                // The 0.05 s minimum keeps the divisor in m_7788_ above zero. For example, sair(0)
                // fades out over 0.05 s.
                saiS = Math.max(0.05, segundos);
            }
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // An entry time of zero or less means full level at once. Otherwise the fade-in
            // progress is age over entry time: for example, with entraS 3 at age 1.5,
            // GxTrilha.entrando gets 0.5.
            double fade = entraS <= 0 ? 1.0 : GxTrilha.entrando(idade() / entraS);
            if (saindo()) {
                // This is the fraction of the fade-out already elapsed. At 1.0 or more the voice
                // stops before any volume is written.
                double p = (System.nanoTime() - saiDesdeNs) / 1e9 / saiS;
                fade *= GxTrilha.saindo(p);
                if (p >= 1.0) {
                    m_119609_();
                    return;
                }
            }
            // para com uma pequena folga antes do fim da deixa
            if (GxTrilha.acabou(deixa, idade() + 0.05)) {
                m_119609_();
                return;
            }
            // o volume nunca chega a zero cravado
            f_119573_ = (float) Math.max(0.0001, fade * alvo);
        }

        /** Se a voz ja terminou, segundo o estado dela e o do gerenciador de som. */
        boolean acabou() {
            boolean tocando;
            // If asking the sound manager throws, the voice is treated as still playing.
            // NatalMusicaCalc.acabou then decides from the voice's own stopped flag, that answer
            // and its age.
            try {
                tocando = Minecraft.m_91087_().m_91106_().m_120403_(this);
            } catch (RuntimeException ignorar) {
                tocando = true;
            }
            return NatalMusicaCalc.acabou(m_7801_(), tocando, idade());
        }
    }

    /**
     * This is the one voice that crossfade and switch logic act on. Every voice replaced or
     * released goes to SAINDO so its gain keeps tracking until it ends.
     */
    private static Voz atual;
    private static final List<Voz> SAINDO = new java.util.ArrayList<>();
    /**
     * These are weak keys, so entries also disappear once the sound instance is no longer
     * referenced elsewhere. outraMusica() prunes entries that have stopped playing.
     */
    private static final Set<SoundInstance> OUTRAS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static GxTrilha.Deixa trocaPara;
    private static long trocaEmNs;
    /**
     * This holds the event id for which CHEGADA has already started. desejo() passes the
     * comparison to GxTrilha.desejada, so the arrival cue plays once per event.
     */
    private static String chegadaDoEvento = "";
    private static String ultimaDoEvento = "";
    /**
     * MIN_VALUE ensures that no real result timestamp matches before a result cue has started.
     */
    private static long resultadoTocadoMs = Long.MIN_VALUE;
    private static float ganhoPapel = 1f;
    private static float duck = 1f;
    private static long vanillaMs;

    /** Opcoes do jogador, ou null se nao conseguir ler. */
    static GeneralUserConfig opcoes() {
        // LinkageError is caught as well, so a missing config class also yields null. Callers
        // treat null as music on at volume 0.7.
        try {
            return ConfigManager.getUserConfig();
        } catch (RuntimeException | LinkageError adormecido) {
            return null;
        }
    }

    /** Qualquer coisa que nao seja a nossa trilha conta; o duck existe pra isso. */
    @SubscribeEvent
    public static void tocou(PlaySoundEvent evento) {
        SoundInstance som = evento.getSound();
        if (som == null || som instanceof Voz) {
            return;
        }
        SoundSource cat = som.m_8070_();
        // Only MUSIC or RECORDS sounds without attenuation count as music. Voz is excluded above,
        // and the listed class names are excluded here.
        if ((cat == SoundSource.MUSIC || cat == SoundSource.RECORDS)
                && som.m_7438_() == SoundInstance.Attenuation.NONE
                && !NAO_CONTAM.contains(som.getClass().getName())) {
            OUTRAS.add(som);
        }
    }

    static boolean outraMusica() {
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        // The loop iterates over a copy so removing stopped entries does not disturb the set. It
        // returns at the first sound still playing, so later entries are not pruned that tick.
        for (SoundInstance outra : new java.util.ArrayList<>(OUTRAS)) {
            if (sm.m_120403_(outra)) {
                return true;
            }
            OUTRAS.remove(outra);
        }
        return false;
    }

    static GxTrilha.Deixa desejo() {
        GarimpoEstadoS2C e = GarimpoCliente.estado;
        long agora = GarimpoCliente.agora();
        // A result counts while it is younger than RESULTADO.dur seconds and the role is not 3 or
        // 4. For example, if dur were 12.5, the window would be 12500 ms after resultadoMs.
        boolean noResultado = GarimpoCliente.resultado != null
                && GarimpoCliente.resultadoMs > 0
                && agora - GarimpoCliente.resultadoMs
                < (long) (GxTrilha.Deixa.RESULTADO.dur * 1000.0)
                && (e == null || (e.papel != 3
                        && e.papel != 4));
        // um resultado que ja tocou nao volta a tocar depois de trocado
        if (noResultado && resultadoTocadoMs == GarimpoCliente.resultadoMs
                && (atual == null || atual.deixa != GxTrilha.Deixa.RESULTADO)) {
            noResultado = false;
        }
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        if (lp != null && lp.m_21224_() && !noResultado) {
            return null;
        }
        if (e == null) {
            return noResultado ? GxTrilha.Deixa.RESULTADO : null;
        }
        boolean forte = GarimpoCliente.katchin != null
                && GarimpoCliente.katchin.estado() >= 2;
        String evento = e.evento == null ? "" : e.evento;
        GxTrilha.Deixa d = GxTrilha.desejada(GarimpoCliente.naDimensao(), e.papel, e.fase, forte,
                evento.equals(chegadaDoEvento), noResultado);
        // While ULTIMA is already playing it is kept. Otherwise it starts only once per event and
        // only when the phase is 10.
        if (d == GxTrilha.Deixa.ULTIMA
                && (atual == null || atual.deixa != GxTrilha.Deixa.ULTIMA)) {
            // a ultima toca uma vez por evento, e so entra na fase 10
            if (evento.equals(ultimaDoEvento) || e.fase != 10) {
                d = null;
            }
        }
        return d;
    }

    private static void iniciar(GxTrilha.Deixa deixa, double entrada) {
        // The per-event markers are recorded here, so later desejo() calls see the cue as played.
        // This overwrites atual, so every caller first moves or clears the previous voice.
        Voz voz = new Voz(deixa, entrada);
        String evento = GarimpoCliente.estado != null && GarimpoCliente.estado.evento != null
                ? GarimpoCliente.estado.evento : "";
        if (deixa == GxTrilha.Deixa.CHEGADA) {
            chegadaDoEvento = evento;
        }
        if (deixa == GxTrilha.Deixa.ULTIMA) {
            ultimaDoEvento = evento;
        }
        if (deixa == GxTrilha.Deixa.RESULTADO) {
            resultadoTocadoMs = GarimpoCliente.resultadoMs;
        }
        Minecraft.m_91087_().m_91106_().m_120367_(voz);
        atual = voz;
        trocaPara = null;
    }

    private static void soltarAtual(double segundos) {
        if (atual == null) {
            return;
        }
        atual.sair(segundos);
        // The released voice stays in SAINDO and keeps receiving the current gain until acabou()
        // reports it ended.
        SAINDO.add(atual);
        atual = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent evento) {
        // The handler runs once per tick, at the END phase only. Its order is: pick the desire,
        // apply options, apply the arrival rules, detect ended voices, switch, then set the gain.
        if (evento.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            // sem jogador no mundo nao ha trilha
            GxTrilha.Deixa desejo = mc.f_91074_ == null ? null : desejo();
            GeneralUserConfig opcoes = opcoes();
            boolean opcaoLigada = opcoes == null || opcoes.getEventoMusica();
            float gostoJogador = opcoes == null ? 0.7f : opcoes.getEventoMusicaVolume().floatValue();
            // Music switched off, or a volume of 0.001 or less, empties the desire, so the current
            // voice fades out over 3 s below.
            if (!opcaoLigada || gostoJogador <= 0.001f) {
                desejo = null;
            }

            // a tregua nao corta a chegada: ela segue tocando
            if (atual != null && atual.deixa == GxTrilha.Deixa.CHEGADA
                    && desejo == GxTrilha.Deixa.TREGUA) {
                desejo = GxTrilha.Deixa.CHEGADA;
            }

            // perto do fim da chegada, a proxima deixa entra por crossfade
            // enquanto a chegada sai devagar
            if (atual != null && atual.deixa == GxTrilha.Deixa.CHEGADA
                    && atual.idade() >= GxTrilha.Deixa.CHEGADA.dur - 7.0
                    && !atual.saindo()) {
                // The crossfade starts 7 s before CHEGADA.dur. The next cue fades in over 7 s
                // while the arrival fades out over 7.5 s. The old voice goes to SAINDO before
                // iniciar replaces atual, and desejo becomes proximo so the switch code below sees
                // a match.
                GxTrilha.Deixa proximo = desejoSemChegada();
                Voz fala = atual;
                SAINDO.add(fala);
                atual = null;
                if (proximo != null) {
                    iniciar(proximo, 7.0);
                }
                fala.sair(7.5);
                desejo = proximo;
            }

            // voz que ja terminou deixa de ser a atual
            if (atual != null && atual.acabou()) {
                atual = null;
            }

            if (desejo == null) {
                trocaPara = null;
                soltarAtual(3.0);
            } else if (atual == null) {
                iniciar(desejo, 3.0);
            } else if (atual.deixa != desejo) {
                if (desejo == GxTrilha.Deixa.RESULTADO) {
                    // o resultado entra ja, sem esperar a frase
                    soltarAtual(4.0);
                    iniciar(desejo, 4.0);
                } else if (trocaPara != desejo) {
                    trocaPara = desejo;
                    trocaEmNs = System.nanoTime() + (long) (GxTrilha.esperaAteFrase(
                            atual.deixa, atual.idade()) * 1e9);
                } else if (System.nanoTime() >= trocaEmNs) {
                    soltarAtual(6.0);
                    iniciar(desejo, 6.0);
                }
            } else {
                // A desire that matches the current cue cancels any pending switch.
                trocaPara = null;
            }

            // o duck acompanha se tem outra musica tocando agora: abaixa rapido
            // e volta devagar
            boolean alguem = outraMusica();
            float alvoDuck = alguem ? 0f : 1f;
            // The duck eases toward its target by 12% per tick going down and 3% per tick going
            // up. For example, from 1 with other music playing it becomes 0.88 after one tick, and
            // from 0 it recovers to 0.03.
            duck += (alvoDuck - duck) * (alvoDuck < duck ? 0.12f : 0.03f);

            // o ganho do papel muda aos poucos, sem pulo
            float alvoPapel = (float) GxTrilha.ganhoPapel(GarimpoCliente.papel());
            ganhoPapel += (alvoPapel - ganhoPapel) * 0.07f;
            // With volume 0.7, no duck and role gain 1, the gain is 0.7 × 1 × 1 = 0.7.
            float ganho = gostoJogador * duck * ganhoPapel;
            if (atual != null) {
                atual.alvo = ganho;
                // enquanto a trilha toca, para a musica vanilla no maximo uma vez por segundo
                long agora = System.currentTimeMillis();
                // This call is limited to once per 1000 ms while the soundtrack plays.
                if (agora - vanillaMs > 1000L) {
                    vanillaMs = agora;
                    mc.m_91397_().m_120186_();
                }
            }
            for (Voz saindo : SAINDO) {
                saindo.alvo = ganho;
            }
            // Fading voices are dropped only after every one has received this tick's gain.
            SAINDO.removeIf(Voz::acabou);
        } catch (RuntimeException ignorar) {
            // a trilha nunca pode derrubar o tick
            GarimpoCliente.LOG.warn("[Coleta] trilha: tick falhou: {}", ignorar.toString());
        }
    }

    /** O que tocaria agora se a fala da chegada nao contasse: manda na troca. */
    private static GxTrilha.Deixa desejoSemChegada() {
        // The arrival flag is passed as true and the result flag as false, so CHEGADA and
        // RESULTADO are never picked here. The same music-option check as tick() applies.
        GarimpoEstadoS2C e = GarimpoCliente.estado;
        if (e == null) {
            return null;
        }
        boolean forte = GarimpoCliente.katchin != null
                && GarimpoCliente.katchin.estado() >= 2;
        GxTrilha.Deixa d = GxTrilha.desejada(GarimpoCliente.naDimensao(), e.papel, e.fase, forte,
                true, false);
        GeneralUserConfig opcoes = opcoes();
        return opcoes == null || (opcoes.getEventoMusica()
                && opcoes.getEventoMusicaVolume() > 0.001) ? d : null;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Every voice stops immediately, without a fade. The per-event markers are reset so a
        // later session can play CHEGADA, ULTIMA and the result again.
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        if (atual != null) {
            sm.m_120399_(atual);
        }
        for (Voz saindo : SAINDO) {
            sm.m_120399_(saindo);
        }
        atual = null;
        SAINDO.clear();
        OUTRAS.clear();
        trocaPara = null;
        chegadaDoEvento = "";
        ultimaDoEvento = "";
        resultadoTocadoMs = Long.MIN_VALUE;
        ganhoPapel = 1f;
        duck = 1f;
    }

    /** Linha de diagnostico com o estado da trilha. */
    public static String auditInfo() {
        // Only the current voice is reported. Fading voices do not appear, and "-" means no
        // current voice.
        if (atual == null) {
            return "coletaMusica=-";
        }
        return String.format(Locale.ROOT, "coletaMusica=%s vol=%.2f idade=%.0f duck=%.2f "
                        + "papel=%.2f troca=%s",
                atual.deixa.id, atual.m_7769_(), atual.idade(), duck, ganhoPapel,
                trocaPara == null ? "-" : trocaPara.id);
    }
}
