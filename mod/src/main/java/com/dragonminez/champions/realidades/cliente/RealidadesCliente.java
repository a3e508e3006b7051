/*
 * Routes server-to-client Realidades messages on the client and decides when its screens may open.
 * receber first records every message in RealidadesDados and then dispatches by type. State
 * updates go to the nexus screen and close everything when the state is inactive, map requests may
 * open the map, and results only raise a pending flag. tique reads that flag on later ticks and
 * opens the result screen once nothing is in the way. Logging out clears the flag and the cached
 * data.
 */
package com.dragonminez.champions.realidades.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.realidades.cliente.cena.CenasRl;
import com.dragonminez.champions.realidades.cliente.hud.CartaoRealidade;
import com.dragonminez.champions.realidades.cliente.hud.MundoFx;
import com.dragonminez.champions.realidades.cliente.hud.RealidadesHud;
import com.dragonminez.champions.realidades.cliente.tela.RealidadesTela;
import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.SonsRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.cliente.tela.nexo.EncruzilhadaTela;
import com.dragonminez.champions.realidades.cliente.tela.nexo.NexoTela;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.realidades.rede.RealidadesResultadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesTelaS2C;
import com.dragonminez.champions.realidades.regras.cliente.RegrasCliente;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Portaria do lado do cliente: encaminha pacotes S2C, controla a abertura da tela e as abas. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RealidadesCliente {

    /**
     * Set when a result arrives, and cleared when the result screen opens, when f_91074_ is null,
     * after 120 seconds, or on logout.
     */
    private static boolean resultadoPendente;
    /**
     * Holds the arrival time in milliseconds; a second result that arrives before the first is
     * shown restarts the 120-second window.
     */
    private static long resultadoDesde;
    /** Cor de acento das Realidades (ARGB). */
    public static final int ACENTO = 0xFFE07CFF;

    private RealidadesCliente() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void cliente(FMLClientSetupEvent event) {
            // The receiver is registered through enqueueWork, with receber wrapped by
            // RegrasCliente.envolver.
            event.enqueueWork(() -> RealidadesRede.definirReceptorCliente(
                    RegrasCliente.envolver(
                            RealidadesCliente::receber)));
        }
    }

    static void receber(Object msg) {
        long agora = System.currentTimeMillis();
        // Every message reaches RealidadesDados first with the same timestamp, so the branches
        // below read data that is already updated, such as mapa().
        RealidadesDados.receber(msg, agora);
        if (msg instanceof RealidadesEstadoS2C estado) {
            NexoTela.estado(estado);
            if (!estado.ativo) fecharTudo();
        } else if (msg instanceof RealidadesTelaS2C abrir) {
            Vistas.Mapa mapa = RealidadesDados.mapa();
            // The map opens only for tab 0, when the stored map exists with abrir set and
            // podeAbrir allows it; otherwise the request is dropped.
            if (abrir.aba == 0 && mapa != null && mapa.abrir && podeAbrir()) {
                RealidadesTela.abrir(VistaRl.Id.MAPA);
            }
        } else if (msg instanceof RealidadesEscolhaS2C escolha) {
            NexoTela.receber(escolha);
        } else if (msg instanceof RealidadesResultadoS2C) {
            // The result is not shown immediately; tique opens it later.
            resultadoPendente = true;
            resultadoDesde = agora;
        } else if (msg instanceof RealidadesFxS2C fx) {
            fx(fx);
        }
    }

    static void fx(RealidadesFxS2C fx) {
        // REGRA_AVISO plays a sound only when ref is non-empty, and any type not listed does
        // nothing.
        switch (FxTipo.de(fx.tipo)) {
            case QUEDA, PROTEGIDO -> RealidadesHud.fx(fx);
            case PROTOTIPO -> { RealidadesHud.fx(fx); MundoFx.fx(fx); }
            case SALA_AVISO -> { EncruzilhadaTela.aviso(fx); RealidadesHud.fx(fx); MundoFx.fx(fx); }
            case REGRA_AVISO -> {
                if (!fx.ref.isEmpty()) SonsRl.tocar("regra_aviso");
            }
            case CARTAO_REALIDADE -> CartaoRealidade.fx(fx);
            default -> {}
        }
    }

    /** Só abre sobre o mundo, o chat ou o hub (BaseMenuScreen). */
    static boolean podeAbrir() {
        Minecraft mc = Minecraft.m_91087_();
        // Any screen in f_91080_ other than a ChatScreen or a BaseMenuScreen blocks opening, as
        // does a null f_91074_.
        return mc.f_91074_ != null && (mc.f_91080_ == null
                || mc.f_91080_ instanceof ChatScreen
                || mc.f_91080_ instanceof BaseMenuScreen);
    }

    /** Verdadeiro quando não há cinemática escondendo o HUD nem cena de Realidades em curso. */
    static boolean semCena() {
        boolean parada;
        // A check that throws counts as false, so an error does not hold back the pending result
        // forever.
        try { parada = ChampionsCinematicClientState.isLocalHudHidden(); }
        catch (RuntimeException | LinkageError ignorado) { parada = false; }
        boolean cena;
        try { cena = CenasRl.emCena(); }
        catch (RuntimeException | LinkageError ignorado) { cena = false; }
        return !parada && !cena;
    }

    /** Sala encerrada: fecha a tela de Realidades, se aberta, e limpa HUD, cartão e efeitos de mundo. */
    private static void fecharTudo() {
        Minecraft mc = Minecraft.m_91087_();
        // Only a RealidadesTela is replaced; any other open screen stays.
        if (mc.f_91080_ instanceof RealidadesTela) mc.m_91152_(null);
        RealidadesHud.limpar();
        CartaoRealidade.limpar();
        MundoFx.limpar();
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent event) {
        // Acts only in the END phase and only while a result is pending.
        if (event.phase != TickEvent.Phase.END || !resultadoPendente) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) { resultadoPendente = false; return; }
        if (System.currentTimeMillis() - resultadoDesde > 120_000L) { resultadoPendente = false; return; }
        // While a cinematic hides the HUD, a scene plays or emSubida is true, the check repeats on
        // the next tick.
        if (!semCena() || RealidadesDados.emSubida()) return;
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof BaseMenuScreen)) return;
        // The flag is cleared before opening, so each result opens the screen once.
        resultadoPendente = false;
        RealidadesTela.abrir(VistaRl.Id.RESULTADO);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        resultadoPendente = false;
        RealidadesDados.limpar();
        RealidadesHud.limpar();
        CartaoRealidade.limpar();
        MundoFx.limpar();
        try { PincelRlGui.Miniaturas.esquecer(); }
        catch (RuntimeException | LinkageError ignorado) {}
    }

    public static boolean abaVisivel() {
        return RealidadesDados.ativo();
    }

    /** Acrescenta a aba de Realidades ao hub, logo antes de Configurações (ou no fim, se não houver). */
    public static BaseMenuScreen.MenuTabId[] ordem(BaseMenuScreen.MenuTabId[] base) {
        List<BaseMenuScreen.MenuTabId> ids = new ArrayList<>();
        for (BaseMenuScreen.MenuTabId id : base) {
            // Any REALIDADES entry in the input is removed first, so the tab appears at most once
            // and only when abaVisivel is true.
            if (id != BaseMenuScreen.MenuTabId.REALIDADES) ids.add(id);
        }
        if (!abaVisivel()) return ids.toArray(new BaseMenuScreen.MenuTabId[0]);
        int config = ids.indexOf(BaseMenuScreen.MenuTabId.CONFIG);
        // For example, [A, CONFIG, B] becomes [A, REALIDADES, CONFIG, B]; without CONFIG the tab
        // goes at the end.
        ids.add(config < 0 ? ids.size() : config, BaseMenuScreen.MenuTabId.REALIDADES);
        return ids.toArray(new BaseMenuScreen.MenuTabId[0]);
    }

    /** Selo visual da aba: 1 quando há um resultado disponível. */
    public static int selo() {
        return RealidadesDados.resultado() != null ? 1 : 0;
    }
}
