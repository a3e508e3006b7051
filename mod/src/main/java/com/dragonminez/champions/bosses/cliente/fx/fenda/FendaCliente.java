/*
 * Keeps the client's copy of every open rift and turns it into per-frame visual state. Server rift
 * views arrive as JSON through receber, are stored by event id in FENDAS, and bump versao whenever
 * a rift appears, disappears, changes state or opens or closes its entrance. FendaFx polls abertas
 * each frame, which runs estado on each rift in the player's dimension and drives FendaSons. A
 * clock offset taken from server timestamps makes agora() follow the server clock, and every
 * timing here reads it. Logging out clears all of this shared static state.
 */
package com.dragonminez.champions.bosses.cliente.fx.fenda;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.comum.BossFendaVisao;
import com.dragonminez.champions.bosses.fenda.FendaRegras;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.cosmos.fenda.FendaEstado;
import com.dragonminez.champions.cosmos.fenda.FendaFx;
import com.dragonminez.champions.cosmos.fenda.FendaTempo;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class FendaCliente {

    private FendaCliente() {}

    /**
     * One rift as seen by the client: the latest server view plus the geometry frame, effect
     * instance and stage built once from the first view of that event.
     */
    public static final class Aberta {
        /**
         * Replaced on each later update while q, fx and palco keep the position and axes of the
         * first view.
         */
        public BossFendaVisao v;
        final FendaRegras.Quadro q;
        final FendaFx.Instancia fx;
        final FendaPalco palco;
        Aberta(BossFendaVisao v) {
            this.v = v;
            this.q = new FendaRegras.Quadro(new double[]{v.x, v.y, v.z},
                new double[]{v.fx, v.fy, v.fz});
            this.fx = new FendaFx.Instancia(v.eventoId, q.c, q.x, q.y, q.z, 118.0,
                v.semente, FendaFx.Cor.VAZIO, false);
            // Direction from the rift centre toward a fixed far point, normalised and used by the
            // effect as its sun direction.
            double[] sol = FendaRegras.norm(FendaRegras.sub(FendaRegras.v(-32768.0, 128.0, 0.0), q.c));
            this.fx.sol = sol;
            this.palco = new FendaPalco(this);
            this.fx.extra = this.palco;
        }
    }

    /**
     * Insertion-ordered, so iteration follows the order in which rifts first arrived.
     */
    private static final Map<String, Aberta> FENDAS = new LinkedHashMap<>();
    /**
     * Change counter that other code compares against to know when to rebuild derived data.
     */
    private static int versao;

    public static int versao() { return versao; }
    public static Collection<Aberta> todas() { return FENDAS.values(); }
    public static boolean alguma() { return !FENDAS.isEmpty(); }

    private static long desvioMs;
    private static boolean temDesvio;

    /**
     * Server-aligned wall time in milliseconds; it equals the local clock until the first sample
     * arrives.
     */
    public static long agora() {
        return System.currentTimeMillis() + desvioMs;
    }

    // Offset between server and client clocks: first sample is taken as is, later ones may only lower it slowly.
    static void relogio(long agoraServidorMs) {
        if (agoraServidorMs <= 0) return;
        long amostra = agoraServidorMs - System.currentTimeMillis();
        if (!temDesvio) { desvioMs = amostra; temDesvio = true; return; }
        // The offset rises at once to a larger sample but falls by at most 2 ms per sample; with
        // an offset of 500, a sample of 300 gives 498 and a sample of 700 gives 700.
        desvioMs = Math.max(amostra, desvioMs - 2L);
    }

    /**
     * Messages without an event id are dropped before the clock is touched.
     */
    static void receber(String json) {
        BossFendaVisao v = BossesRede.ler(json, BossFendaVisao.class);
        if (v == null || v.eventoId == null || v.eventoId.isEmpty()) return;
        relogio(v.agoraMs);
        // The ended state removes the rift, and once none remain the effect system is released.
        if ("encerrado".equals(v.estado)) {
            Aberta a = FENDAS.remove(v.eventoId);
            if (a != null) { FendaFx.apagar(a.fx); versao++; }
            if (FENDAS.isEmpty()) FendaFx.soltar();
            return;
        }
        Aberta cur = FENDAS.get(v.eventoId);
        if (cur == null) {
            FENDAS.put(v.eventoId, new Aberta(v));
            versao++;
        } else {
            // Other changes to the view, such as boss life, replace it without bumping versao.
            if (!v.estado.equals(cur.v.estado) || v.entradaAberta != cur.v.entradaAberta) versao++;
            cur.v = v;
        }
    }

    /**
     * Fills e in seconds: t from inicioMs, rest until zeroMs (negative once passed) and faseS
     * since faseMs, or 0 when faseMs is not positive.
     */
    static void estado(Aberta a, FendaEstado e) {
        BossFendaVisao v = a.v;
        long agora = agora();
        double t = (agora - v.inicioMs) / 1000.0;
        double rest = (v.zeroMs - agora) / 1000.0;
        double faseS = v.faseMs > 0 ? (agora - v.faseMs) / 1000.0 : 0.0;
        // The same state object is reused every frame, so old values are cleared before the branch
        // for the current phase writes new ones.
        e.limpar();
        e.janela = a.fx.janela;
        switch (v.estado) {
            case "colapso":
                // After the collapse animation only the implosion wave and flash remain.
                if (faseS >= 1.7) {
                    e.colapso = 1.0; e.cacos = 0.0;
                    e.t = t; e.sumirTrincas = 0.0; e.anelAlfa = 0.0; e.placaAlfa = 0.0;
                    e.arcosN = 0; e.brilhoCentro = 0.0; e.g = 1.0;
                    // The values set here are fixed apart from the time terms; at faseS 1.7 the
                    // wave is 0.2 and the flash exp(-1), about 0.37.
                    e.dtR = t - 5.5; e.ondaImplosao = faseS - 1.5;
                    e.flashImplosao = Math.exp(-(faseS - 1.5) / 0.2);
                    break;
                }
                FendaTempo.colapso(faseS, t, e); break;
            case "fuga":
            case "rastro":
                if (faseS >= 1.7) {
                    e.colapso = 1.0; e.cacos = 0.0;
                    e.t = t; e.sumirTrincas = 0.0; e.anelAlfa = 0.0; e.placaAlfa = 0.0;
                    e.arcosN = 0; e.brilhoCentro = 0.0; e.g = 1.0;
                    e.dtR = t - 5.5; e.ondaImplosao = faseS - 1.5;
                    e.flashImplosao = Math.exp(-(faseS - 1.5) / 0.2);
                    break;
                }
                FendaTempo.colapso(faseS, t, e); break;
            case "abertura":
                FendaTempo.abertura(Math.max(0.0, -rest), t, e); break;
            case "luta":
                FendaTempo.aberto(-rest, t, v.vidaBoss, e); break;
            case "golpe_conjunto":
            case "selando":
                FendaTempo.selando(faseS, -rest, t, v.vidaBoss, e); break;
            // Before zeroMs a countdown runs with the seconds left; afterwards the opening plays,
            // as when zeroMs was 3000 ms ago and -rest is 3.
            default:
                if (rest <= 0) FendaTempo.abertura(-rest, t, e);
                else FendaTempo.preparo(rest, t, e);
                break;
        }
    }

    /**
     * Registered as an effect source; appends the instances to draw this frame and updates their
     * state and sounds along the way.
     */
    private static void abertas(List<FendaFx.Instancia> saida) {
        if (FENDAS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // The dimension string from mc.f_91073_ must match a rift's dim for it to be drawn.
        if (mc.f_91073_ == null) return;
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        for (Aberta a : FENDAS.values()) {
            if (!dim.equals(a.v.dim)) continue;
            estado(a, a.fx.estado);
            // A rift in the trail state stays drawn only for its first six seconds of phase.
            if ("rastro".equals(a.v.estado)) {
                double faseS = (agora() - a.v.faseMs) / 1000.0;
                if (faseS > 6.0) continue;
            }
            // Sound is stepped with the straight-line distance between the point read from
            // mc.f_91074_ and the rift centre.
            if (mc.f_91074_ != null) {
                double dx = mc.f_91074_.m_20185_() - a.v.x;
                double dy = mc.f_91074_.m_20186_() - a.v.y;
                double dz = mc.f_91074_.m_20189_() - a.v.z;
                FendaSons.passo(a, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            saida.add(a.fx);
        }
    }

    /**
     * Effects are erased from a copy of the values before the map is cleared.
     */
    private static void limpar() {
        for (Aberta a : new java.util.ArrayList<>(FENDAS.values())) FendaFx.apagar(a.fx);
        if (!FENDAS.isEmpty()) versao++;
        FENDAS.clear();
        // Resetting this makes the next server timestamp be taken as is again.
        temDesvio = false;
        FendaSons.limpar();
        FendaSalaCliente.apagar();
        FendaFx.soltar();
    }

    /**
     * Mod-bus setup: registers the reload hook and the message handlers and effect sources.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {
        private Subida() {}
        @SubscribeEvent
        public static void recarregar(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) r -> FendaPalco.recarregou());
        }
        @SubscribeEvent
        public static void subiu(FMLClientSetupEvent e) {
            // Channel 3 is given two handlers, one for the room client and one for radar markers.
            BossesCliente.aoReceber(4, FendaCliente::receber);
            FendaFx.fonte(FendaCliente::abertas);
            BossesCliente.aoReceber(3, FendaSalaCliente::receber);
            FendaFx.fonte(FendaSalaCliente::abertas);
            BossesCliente.aoReceber(0, FendaContatos::aoEstado);
            BossesCliente.aoReceber(3, FendaContatos::aoFx);
        }
    }

    /**
     * Game-bus handlers for leaving a server and for overlay system messages.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Eventos {
        private Eventos() {}
        /**
         * Even with no rifts open, the room and the clock offset are still reset.
         */
        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
            FendaContatos.semRastro();
            FendaContatos.semMarcas();
            if (FendaCliente.alguma()) limpar();
            else { FendaSalaCliente.apagar(); temDesvio = false; }
        }
        /**
         * Overlay system messages whose translation key starts with bosses.fenda. are restyled
         * with the menu theme font.
         */
        @SubscribeEvent
        public static void aviso(ClientChatReceivedEvent.System e) {
            if (e.isOverlay() && e.getMessage() != null
                    && e.getMessage().m_214077_() instanceof TranslatableContents traduzido
                    && traduzido.m_237508_().startsWith("bosses.fenda.")) {
                ResourceLocation fonte = ChampionsMenuTheme.font();
                e.setMessage(e.getMessage().m_6881_()
                    .m_130938_(s -> s.m_131150_(fonte)));
            }
        }
    }
}
