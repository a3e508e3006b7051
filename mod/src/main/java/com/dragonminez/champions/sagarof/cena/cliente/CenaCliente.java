package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.CenasRof;
import com.dragonminez.champions.sagarof.cena.rede.CenaRede;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The client side of the saga scenes: takes the server's scene packets (channel 29: tocar, parar,
 * votos, fora, objetivo), plays the scene it names on its own clock (in ticks, from the moment the
 * packet came), draws each frame, plays its sounds, and sends back the skip request (held sneak) and
 * the end. While a started scene has not ended it covers the screen.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenaCliente {

    /** Holding sneak this long asks to skip. */
    static final long SEGURAR_MS = 350L;
    /** After its last tick the scene waits this long for the server's "parar" before ending alone. */
    static final long ESPERA_FIM_MS = 3000L;

    /** One scene being played on this client. */
    public static final class Sessao {
        /** The scene being played. */
        public final CenaRof cena;
        /** The server's sequence number of this session. */
        final int seq;
        final long inicioNanos = System.nanoTime();
        /** Scene time, in ticks of the scene. */
        public double t;
        /** True once the first frame of the scene has been shown. */
        public boolean comecou;
        /** True once the scene has ended, stopped or been skipped. */
        public boolean acabou;
        /** Milliseconds the scene has been running. */
        public long correuMs;
        /** The skip hint shows only once correuMs reaches this. */
        public long pularAposMs;
        /** How long the skip key has been held, in ms; 0 when it is not held. */
        public long segurandoMs;
        /** True once this player asked to skip. */
        public boolean pediu;
        /** Players watching the scene together. */
        public int grupo = 1;
        /** Skip votes cast so far, out of {@link #de}. */
        public int votos;
        /** Votes needed to skip. */
        public int de = 1;
        /** True when the scene was already seen, so the hint reads as a replay. */
        public boolean vista;
        PalcoCliente palco;
        CenaSom som;
        boolean prontoEnviado;
        long fimMs = -1L;

        public Sessao(CenaRof cena) {
            this(cena, 0);
        }

        Sessao(CenaRof cena, int seq) {
            this.cena = cena;
            this.seq = seq;
        }
    }

    private static volatile Sessao sessao;

    private CenaCliente() {
    }

    /** The scene being played, or null when none is. */
    public static Sessao sessao() {
        return sessao;
    }

    /** True while a started scene has not ended: the scene then owns the whole screen. */
    public static boolean cobrindo() {
        Sessao s = sessao;
        return s != null && s.comecou && !s.acabou;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {

        private Subida() {
        }

        @SubscribeEvent
        public static void preparar(FMLClientSetupEvent evento) {
            evento.enqueueWork(() -> CenaRede.instalarCliente(CenaCliente::receber));
        }
    }

    /** One scene packet from the server. */
    static void receber(JsonObject j) {
        String etapa = j.has("etapa") ? j.get("etapa").getAsString() : "";
        switch (etapa) {
            case CenaRede.TOCAR -> tocar(j);
            case CenaRede.PARAR -> {
                Sessao s = sessao;
                if (s != null && (!j.has("seq") || j.get("seq").getAsInt() == s.seq)) acabar(s);
            }
            case CenaRede.VOTOS -> {
                Sessao s = sessao;
                if (s != null && j.has("seq") && j.get("seq").getAsInt() == s.seq) {
                    s.votos = j.has("votos") ? j.get("votos").getAsInt() : s.votos;
                    s.de = j.has("de") ? Math.max(1, j.get("de").getAsInt()) : s.de;
                }
            }
            case CenaRede.FORA -> VisaoP3.pacote(j);
            case CenaRede.OBJETIVO -> {
                if (j.has("texto")) {
                    Component texto = Component.Serializer.m_130701_(j.get("texto").getAsString());
                    if (texto != null) CenaHud.objetivo(texto);
                }
            }
            default -> {
            }
        }
    }

    private static void tocar(JsonObject j) {
        String id = j.has("cena") ? j.get("cena").getAsString() : "";
        CenaRof rof = CenasRof.de(id);
        if (rof == null) {
            LogUtils.getLogger().warn("[sf9 cenas] cena desconhecida no cliente: {}", id);
            return;
        }
        Sessao antiga = sessao;
        if (antiga != null) acabar(antiga);
        Sessao s = new Sessao(rof, j.has("seq") ? j.get("seq").getAsInt() : 0);
        s.pularAposMs = j.has("pularAposMs") ? j.get("pularAposMs").getAsLong() : 0L;
        s.grupo = j.has("grupo") ? Math.max(1, j.get("grupo").getAsInt()) : 1;
        s.de = s.grupo;
        s.vista = j.has("vista") && j.get("vista").getAsBoolean();
        try {
            s.palco = PalcoCliente.abrir(rof);
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("[sf9 cenas] palco da cena {}: {}", id, e.toString());
        }
        s.som = new CenaSom(rof);
        sessao = s;
        CenaHud.ligar();
    }

    private static void acabar(Sessao s) {
        if (s.acabou) return;
        s.acabou = true;
        if (s.som != null) s.som.calar(0.6);
        if (s.palco != null) s.palco.fechar();
        CenaPos.fechar();
        CenaHud.desligar();
        if (sessao == s) sessao = null;
    }

    private static void pedir(Sessao s, int acao) {
        try {
            SagaRofRede.pedir((byte) 6, s.seq, acao);
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().debug("[sf9 cenas] pedido: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        VisaoP3.passo();
        Sessao s = sessao;
        if (s == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            acabar(s);
            return;
        }
        s.correuMs = (System.nanoTime() - s.inicioNanos) / 1_000_000L;
        s.t = Math.min(s.cena.duracao, s.correuMs / 50.0);
        Vec3 ouvinte = mc.f_91074_.m_20182_();
        if (s.som != null) s.som.passo(s.t, ouvinte);
        // Holding sneak past SEGURAR_MS asks once to skip, after the minimum time.
        if (mc.f_91066_.f_92090_.m_90857_() && s.correuMs >= s.pularAposMs) {
            s.segurandoMs += 50L;
            if (!s.pediu && s.segurandoMs >= SEGURAR_MS) {
                s.pediu = true;
                pedir(s, CenaRede.PULAR);
            }
        } else {
            s.segurandoMs = 0L;
        }
        if (s.t >= s.cena.duracao) {
            if (!s.prontoEnviado) {
                s.prontoEnviado = true;
                s.fimMs = s.correuMs;
                pedir(s, CenaRede.PRONTO);
            } else if (s.correuMs - s.fimMs > ESPERA_FIM_MS) {
                acabar(s);
            }
        }
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        Sessao s = sessao;
        if (s == null || s.acabou || e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        double t = Math.min(s.cena.duracao, (System.nanoTime() - s.inicioNanos) / 1e9 * 20.0);
        try {
            CenaDesenho.quadro(s.cena, t, s.palco, true, e.getPartialTick(), 0.0);
            s.comecou = true;
        } catch (RuntimeException | LinkageError erro) {
            LogUtils.getLogger().error("[sf9 cenas] quadro da cena {}: {}", s.cena.id, erro.toString());
            acabar(s);
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        Sessao s = sessao;
        if (s != null) acabar(s);
        CenaHud.limpar();
        VisaoP3.limpar();
    }
}
