package com.dragonminez.champions.torneio.cliente;

import com.dragonminez.champions.arenas.cliente.ArenasComunidadeCliente;
import com.dragonminez.champions.torneio.blocos.TorneioBlocos;
import com.dragonminez.champions.torneio.cliente.anim.TransicaoControle;
import com.dragonminez.champions.torneio.cliente.hud.BordaHud;
import com.dragonminez.champions.torneio.cliente.hud.PlacarHud;
import com.dragonminez.champions.torneio.cliente.hud.PlateiaControle;
import com.dragonminez.champions.torneio.cliente.hud.TransmissaoHud;
import com.dragonminez.champions.torneio.cliente.mundo.PlacaHallRenderer;
import com.dragonminez.champions.torneio.cliente.mundo.QuadroChavesRenderer;
import com.dragonminez.champions.torneio.cliente.tela.ChaveTela;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.CriarTorneioTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.MinhasArenasTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.PainelAnfitriaoTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.RevisaoArenasTela;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Configuração do cliente do torneio: camadas de HUD, teclas, renderers dos blocos do quadro e da
 * placa, e os abridores de telas que o estado chama a pedido do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TorneioClienteSetup {

    private TorneioClienteSetup() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // enqueueWork runs this on the main thread after parallel setup. The volatile fields make
        // the openers visible to the network thread.
        e.enqueueWork(() -> {
            TorneioClienteEstado.abridorHub = TorneioClienteSetup::abrirHub;
            TorneioClienteEstado.abridorChave = TorneioClienteSetup::abrirChave;
            TorneioClienteEstado.transicoes = TransicaoControle::chegou;
            // Criar, Arenas and Revisao ignore the id.
            TorneioClienteEstado.abridorCriar = id -> abrirCriar();
            TorneioClienteEstado.abridorPainel = TorneioClienteSetup::abrirPainel;
            TorneioClienteEstado.abridorArenas = id -> abrirArenas();
            TorneioClienteEstado.abridorRevisao = id -> abrirRevisao();
            // The arena-side hooks reuse the same openers, so both paths apply the same
            // already-open checks.
            ArenasComunidadeCliente.abridorMinhas = TorneioClienteSetup::abrirArenas;
            ArenasComunidadeCliente.abridorRevisao = TorneioClienteSetup::abrirRevisao;
            TorneioSonsGatilho.instalar();
        });
    }

    // --------- camadas de HUD ---------

    @SubscribeEvent
    public static void camadas(RegisterGuiOverlaysEvent e) {
        // Borda por BAIXO de tudo
        e.registerBelowAll("torneio_borda", BordaHud::desenhar);
        // Placar, transição e transmissão por cima de tudo
        e.registerAboveAll("torneio_placar", PlacarHud::desenhar);
        // Layers above all draw in registration order, each over the earlier one, so transmission
        // ends up topmost.
        e.registerAboveAll("torneio_transicao", TransicaoControle::desenharHud);
        e.registerAboveAll("torneio_transmissao", TransmissaoHud::desenhar);
    }

    // --------- teclas ---------

    @SubscribeEvent
    public static void teclas(RegisterKeyMappingsEvent e) {
        PlateiaControle.registrar(e);
    }

    // --------- renderers dos blocos ---------

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Block entity types are resolved with get(), so they must already be registered when this
        // event fires.
        e.registerBlockEntityRenderer(TorneioBlocos.QUADRO_TIPO.get(), QuadroChavesRenderer::new);
        e.registerBlockEntityRenderer(TorneioBlocos.PLACA_TIPO.get(), PlacaHallRenderer::new);
    }

    // --------- abridores de telas ---------

    /** Abre a tela de torneios ou, se já aberta, seleciona nela o torneio pedido. */
    public static void abrirHub(int id) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing opens while f_91074_ is null.
        if (mc.f_91074_ == null) return;
        Screen atual = mc.f_91080_;
        if (atual instanceof TorneiosTela tela) {
            // A negative id keeps the current selection.
            if (id >= 0) tela.auditSelecionar(id);
            return;
        }
        mc.m_91152_(new TorneiosTela(id));
    }

    /** Abre a tela 'Criar Torneio'. */
    public static void abrirCriar() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ instanceof CriarTorneioTela) return;
        mc.m_91152_(new CriarTorneioTela());
    }

    /** Abre a tela 'Painel do Anfitrião' do torneio; se já aberta nele, pede o painel de novo. */
    public static void abrirPainel(int id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The same tournament is refreshed instead of being reopened.
        if (mc.f_91080_ instanceof PainelAnfitriaoTela p && p.torneioId == id) {
            TorneioClienteEstado.pedirPainel(id);
            return;
        }
        // Com a tela de criar aberta, o painel abre dentro dela.
        if (mc.f_91080_ instanceof CriarTorneioTela c) {
            c.abrirPainel(id);
            return;
        }
        mc.m_91152_(new PainelAnfitriaoTela(id));
    }

    /** Abre a tela 'Minhas Arenas'. */
    public static void abrirArenas() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ instanceof MinhasArenasTela) return;
        mc.m_91152_(new MinhasArenasTela());
    }

    /** Abre a tela de revisão de arenas. */
    public static void abrirRevisao() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ instanceof RevisaoArenasTela) return;
        mc.m_91152_(new RevisaoArenasTela());
    }

    /** Abre a visualização da chave na tela de confrontos. */
    public static void abrirChave(int id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // For a different tournament, or from another screen, the chave is requested again before
        // the new screen opens.
        if (mc.f_91080_ instanceof ChaveTela ct && ct.torneioId == id) return; // já está nela
        TorneioClienteEstado.pedirChave(id);
        mc.m_91152_(new ChaveTela(id));
    }
}
