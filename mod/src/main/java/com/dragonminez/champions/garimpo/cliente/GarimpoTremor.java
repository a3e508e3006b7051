package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.garimpo.cliente.fx.GxTremor;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tremor de câmera dos momentos da sala (katchin, desabamentos, pulsos da erupção, veio
 * raro) via {@link FightCamera#kickNearby}, escalado pela distância, + som opcional.
 * Se a luta já está com a câmera, os tremores da sala silenciam.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoTremor {
    private GarimpoTremor() {
    }

    /**
     * One instance, changed in place by config and reset by limpar.
     */
    static final GxTremor.Config CFG = new GxTremor.Config();

    /**
     * -1 means no phase seen yet. Joining while already in phase 8 gives only pulses, never the
     * opening shake.
     */
    private static int faseVista = -1;
    private static long proxErupcaoMs;     // relógio local dos pulsos da erupção e do desabamento
    private static long proxDesabMs;
    private static long ultimoMs;          // último tremor disparado (debounce dos ecos)
    /**
     * Advanced on every eruption scheduling and passed to the interval function.
     */
    private static long nPulso;            // contador de pulsos da erupção

    /** Aplica a configuração recebida. */
    static void config(Map<String, String> drop) {
        CFG.aplicar(drop);
    }

    /** Volta a configuração ao padrão e zera os relógios. */
    static void limpar() {
        CFG.padrao();
        faseVista = -1;
        ultimoMs = 0L;
        // Zero means not scheduled, so the next tick schedules a pulse instead of firing one.
        proxDesabMs = proxErupcaoMs = 0L;
    }

    /** Ao sair do servidor, limpa tudo. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        limpar();
    }

    /** O katchin: tremor forçado no ponto dado. */
    static void katchin(double x, double y, double z) {
        momento(GxTremor.Momento.KATCHIN, x, y, z, 1.0, true);
    }

    /** A queda: até a etapa 1, o tremor cheio; depois, pulsos escalados pelo quanto já fechou. */
    static void desabamento(int etapa) {
        double[] ep = epicentro();
        if (ep == null) return;
        if (etapa <= 1) {
            momento(GxTremor.Momento.DESABAMENTO, ep[0], ep[1], ep[2], 1.0, true);
        } else {
            // Later stages are scaled by how much has closed, at 1.25 times the periodic pulse
            // strength.
            momento(GxTremor.Momento.DESABAMENTO_PULSO, ep[0], ep[1], ep[2],
                    GxTremor.forcaPulsoDesabamento(fechouAgora()) * 1.25, true);
        }
        // reagenda o próximo pulso pelo fechamento atual
        proxDesabMs = GarimpoCliente.agora() + (long) (GxTremor.intervaloPulsoDesabamentoS(fechouAgora()) * 1000L);
    }

    /** Quanto o desabamento já fechou, pelo raio atual (140 sem desabamento conhecido). */
    static double fechouAgora() {
        GarimpoMundoS2C.Desabamento d = GarimpoCliente.desabamento;
        // The render's local radius wins. Otherwise the synced radius is used, then 140.
        return GxTremor.fechou(GarimpoRender.C.desabaRaio > 0
                ? GarimpoRender.C.desabaRaio : d != null ? d.raioAtual() : 140.0);
    }

    /** Tremor do veio raro (sujeito ao debounce). */
    static void veioRaro(double x, double y, double z) {
        momento(GxTremor.Momento.VEIO_RARO, x, y, z, 1.0, false);
    }

    /** Centro do desabamento em curso ou, sem ele, o ponto do katchin do mapa. */
    static double[] epicentro() {
        GarimpoMundoS2C.Desabamento d = GarimpoCliente.desabamento;
        // etapa above 0 marks a collapse in progress.
        if (d != null && d.etapa() > 0) return new double[]{d.cx(), d.cy(), d.cz()};
        GarimpoMapaS2C m = GarimpoCliente.mapa;
        return m == null ? null : new double[]{m.katX, m.katY, m.katZ};
    }

    /** A erupção: o 1º tremor ao entrar na fase 8; depois pulsos em intervalos. Desabamento
     *  (fases 9 a 11): pulsos conforme o quanto já fechou. */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91104_()) return;
        if (!GarimpoCliente.naDimensao() || GarimpoCliente.estado == null) {
            // fora da dimensão a borda de abertura não herda o estado do último ciclo
            faseVista = -1;
            return;
        }
        try {
            int fase = GarimpoCliente.estado.fase;
            long t = GarimpoCliente.agora();
            double[] ep = epicentro();
            if (ep == null) return;
            // Fires only on the transition from a seen phase below 8 into 8.
            if (fase == 8 && faseVista >= 0 && faseVista < 8) {
                momento(GxTremor.Momento.ERUPCAO, ep[0], ep[1], ep[2], 1.0, true);
                proxErupcaoMs = t + (long) (GxTremor.intervaloPulsoErupcaoS(nPulso++) * 1000L);
            }
            faseVista = fase;
            if (fase == 8) {
                // Reached without that transition (e.g. joining mid-eruption): schedules the first
                // pulse without shaking.
                if (proxErupcaoMs == 0) {
                    proxErupcaoMs = t + (long) (GxTremor.intervaloPulsoErupcaoS(nPulso++) * 1000L);
                } else if (t >= proxErupcaoMs) {
                    momento(GxTremor.Momento.ERUPCAO_PULSO, ep[0], ep[1], ep[2], 1.0, false);
                    proxErupcaoMs = t + (long) (GxTremor.intervaloPulsoErupcaoS(nPulso++) * 1000L);
                }
            } else {
                // Leaving phase 8 unschedules, so re-entering starts fresh.
                proxErupcaoMs = 0;
            }
            GarimpoMundoS2C.Desabamento d = GarimpoCliente.desabamento;
            if (d != null && d.etapa() > 0 && fase >= 9 && fase <= 11) {
                // intervalo e força recalculados a cada tique pelo fechamento atual
                double fechou = fechouAgora();
                if (proxDesabMs == 0) {
                    proxDesabMs = t + (long) (GxTremor.intervaloPulsoDesabamentoS(fechou) * 1000L);
                } else if (t >= proxDesabMs) {
                    momento(GxTremor.Momento.DESABAMENTO_PULSO, ep[0], ep[1], ep[2], GxTremor.forcaPulsoDesabamento(fechou), false);
                    proxDesabMs = t + (long) (GxTremor.intervaloPulsoDesabamentoS(fechou) * 1000L);
                }
            } else {
                proxDesabMs = 0;
            }
        } catch (RuntimeException e) {
            GarimpoCliente.LOG.debug("tremor da Coleta: {}", e.toString());
        }
    }

    /** Um momento da sala: shake escalado pela distância do jogador + som opcional.
     *  {@code forcado} ignora o debounce de 3 s. */
    static void momento(GxTremor.Momento momento, double x, double y, double z, double escala, boolean forcado) {
        Minecraft mc = Minecraft.m_91087_();
        if (!CFG.ligado || mc.f_91074_ == null || mc.f_91073_ == null) return;
        long agora = GarimpoCliente.agora();
        // Unforced moments within 3 s of the last accepted one are dropped. Forced moments still
        // reset the window.
        if (!forcado && agora - ultimoMs < 3000L) return;
        // a luta com a câmera ou uma cena em curso calam o tremor
        if (FightCamera.claims() || GarimpoCenas.tipo != 0) return;
        Vec3 olho = mc.f_91074_.m_146892_();
        double dx = olho.f_82479_ - x, dy = olho.f_82480_ - y, dz = olho.f_82481_ - z;
        double f = GxTremor.queda(Math.sqrt(dx * dx + dy * dy + dz * dz), momento.perto, momento.longe);
        // A moment too far away to register does not use up the debounce window.
        if (f <= 0.01) return;
        // Stamped before the shake check, so a moment that only plays sound still counts.
        ultimoMs = agora;
        float shake = (float) (momento.graus * escala * f * CFG.intensidade);
        if (shake > 0.01f) {
            FightCamera.kickNearby(shake, 0f, momento.tiques);
        }
        GxTremor.Som som = CFG.som(momento);
        // Intensity 0 mutes the sound as well as the shake.
        if (som == null || CFG.intensidade <= 0) return;
        // Volume runs from 35% at the far edge to 100% up close; for example f=0.5 gives 67.5%.
        float vol = (float) (som.volume() * (0.35 + 0.65 * f));
        // Not attenuated and relative to the listener, so distance affects the sound only through
        // vol.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                new ResourceLocation(som.id()), SoundSource.BLOCKS, vol, som.tom(),
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE,
                0, 0, 0, true));
    }

}
