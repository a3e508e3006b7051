package com.dragonminez.champions.salas.cortina;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A cortina do lado do cliente: uma {@link CortinaMente} andando a cada tick, a viagem vista pela
 * troca de mundo ou por um salto de posição, e a tela coberta de preto no nível dela.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CortinaMenteCliente {

    /** Um salto maior que isto num tick conta como viagem. */
    private static final double SALTO = 24.0;

    private static final CortinaMente MENTE = new CortinaMente();
    /** Roda quando a cortina abrir; só uma vez. */
    private static Runnable aoAbrir;
    /** Id da entidade do Whis que precisa estar carregada para a cena ficar pronta; -1 = nenhuma. */
    private static int whis = -1;
    private static ClientLevel mundo;
    private static Vec3 ultimaPos;

    private CortinaMenteCliente() {}

    private static long agora() {
        return System.currentTimeMillis();
    }

    public static CortinaMente.Fase fase() {
        return MENTE.fase();
    }

    /** Fecha a cortina e manda o pedido quando a tela estiver coberta. False se já fechava. */
    public static boolean pedir(Runnable pedido) {
        return MENTE.pedir(agora(), pedido);
    }

    /** Uma saída prevista daqui a ms milissegundos. */
    public static void preverSaida(long ms) {
        MENTE.preverSaida(agora(), ms);
    }

    /** O servidor respondeu sem mandar o jogador a lugar nenhum. */
    public static void respostaSemViagem() {
        MENTE.respostaSemViagem(agora());
    }

    /** A cena começou aqui mesmo, sem viagem. */
    public static void comecouAqui() {
        MENTE.comecouAqui(agora());
    }

    public static boolean segurandoCena() {
        return MENTE.segurandoCena();
    }

    /** A cena só fica pronta quando a entidade do Whis estiver no mundo do cliente. */
    public static void esperarWhis(int id) {
        whis = id;
    }

    /** Roda uma vez quando a cortina abrir (ou já, se ela não está cobrindo). */
    public static void aoAbrir(Runnable acao) {
        if (!MENTE.cobrindo()) {
            acao.run();
            return;
        }
        aoAbrir = acao;
    }

    private static boolean pronto(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        return whis < 0 || mc.f_91073_.m_6815_(whis) != null;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        long t = agora();
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            Vec3 pos = mc.f_91074_.m_20182_();
            boolean trocou = mundo != null && mundo != mc.f_91073_;
            boolean saltou = ultimaPos != null && pos.m_82554_(ultimaPos) > SALTO;
            if (trocou || saltou) MENTE.viagem(t);
            mundo = mc.f_91073_;
            ultimaPos = pos;
        }
        if (MENTE.passo(t, pronto(mc)) == CortinaMente.Evento.ABRIU) {
            whis = -1;
            Runnable acao = aoAbrir;
            aoAbrir = null;
            if (acao != null) acao.run();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void desenhar(RenderGuiEvent.Post evento) {
        float nivel = MENTE.nivel(agora());
        if (nivel <= 0f) return;
        int alfa = Math.round(Math.min(1f, nivel) * 255f);
        var g = evento.getGuiGraphics();
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), alfa << 24);
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut evento) {
        MENTE.zerar();
        aoAbrir = null;
        whis = -1;
        mundo = null;
        ultimaPos = null;
    }
}
