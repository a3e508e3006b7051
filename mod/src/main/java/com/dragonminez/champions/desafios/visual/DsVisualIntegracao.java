/*
 * Connects the client-side presentation systems to Forge events. Client setup registers one
 * listener with DsCliente that routes state changes, cues, choices, results and music commands to
 * the music, cinema, HUD and effects classes; it also registers the cinema painter and the
 * animation file. Mod-bus handlers register the entity renderers, the key mappings and the reload
 * listener that rereads the visual data. A nested subscriber on the game bus adds a client command
 * that toggles the local budget meter.
 */
package com.dragonminez.champions.desafios.visual;

import com.dragonminez.champions.api.musica.MusicaCenaS2C;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.cliente.DsHud;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.DsEntidades;
import com.dragonminez.champions.desafios.rede.DsEscolhaS2C;
import com.dragonminez.champions.desafios.visual.cinematica.DsCinema;
import com.dragonminez.champions.desafios.visual.fx.DsAvisos;
import com.dragonminez.champions.desafios.visual.fx.DsCorpoChefe;
import com.dragonminez.champions.desafios.visual.fx.DsMarcadores;
import com.dragonminez.champions.desafios.visual.fx.DsMundoFx;
import com.dragonminez.champions.desafios.visual.fx.DsOrcamento;
import com.dragonminez.champions.desafios.visual.fx.DsPortais;
import com.dragonminez.champions.desafios.visual.hud.DsHudOverlay;
import com.dragonminez.champions.desafios.visual.hud.DsTelaEscolha;
import com.dragonminez.champions.desafios.visual.hud.DsTelaResultado;
import com.dragonminez.champions.desafios.visual.hud.DsVisualTeclas;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.desafios.visual.render.DsChefeRenderer;
import com.dragonminez.champions.desafios.visual.render.DsObjetoRenderer;
import com.dragonminez.champions.desafios.visual.render.DsOrbeRenderer;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightScreen;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Liga os subsistemas de apresentação do lado cliente aos seus gatilhos do Forge.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DsVisualIntegracao {

    private DsVisualIntegracao() {
    }

    /** JSON de animações dos Desafios. */
    public static final ResourceLocation ANIMACOES =
        ResourceLocation.fromNamespaceAndPath("desafios_visual", "animations/desafios.animation.json");

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // enqueueWork runs this block on the main client thread after parallel setup, so listener,
        // painter and hook are all in place only once it has run.
        e.enqueueWork(() -> {
            // From here on, every client state change and cue reaches the Ouvinte below.
            DsCliente.ouvir(Ouvinte.INSTANCIA);   // estado vivo → música, cinema, overlay e efeitos
            FightScreen.paint(DsCinema.DONO, 60, DsCinema.PINTOR);   // pintor das cenas cinemáticas
            FightAnimator.registerAnimations(ANIMACOES);
            // Gives the music client's cenaSegura hook the cinema's temMusica check; until this
            // line runs the hook keeps whatever value it had before.
            DsMusicaCliente.cenaSegura = DsCinema::temMusica;
            LogUtils.getLogger().info("[Desafios] visual pronto (HUD, música, cenas, VFX)");
        });
    }

    // ===================================================================================
    // REGISTROS MOD-BUS
    // ===================================================================================

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // cada renderer só é registrado quando a entidade existe
        if (DsEntidades.CHEFE != null) e.registerEntityRenderer(DsEntidades.CHEFE, DsChefeRenderer::new);
        // ECO reuses the boss renderer.
        if (DsEntidades.ECO != null) e.registerEntityRenderer(DsEntidades.ECO, DsChefeRenderer::new);
        // The four object entities (pillar, crystal, sphere, generator) share DsObjetoRenderer;
        // the null checks skip any entity type that was not created.
        if (DsEntidades.PILAR != null) e.registerEntityRenderer(DsEntidades.PILAR, DsObjetoRenderer::new);
        if (DsEntidades.CRISTAL != null) e.registerEntityRenderer(DsEntidades.CRISTAL, DsObjetoRenderer::new);
        if (DsEntidades.ESFERA != null) e.registerEntityRenderer(DsEntidades.ESFERA, DsObjetoRenderer::new);
        if (DsEntidades.GERADOR != null) e.registerEntityRenderer(DsEntidades.GERADOR, DsObjetoRenderer::new);
        // Renderer próprio do Orbe.
        if (DsEntidades.ORBE != null) e.registerEntityRenderer(DsEntidades.ORBE, DsOrbeRenderer::new);
    }

    @SubscribeEvent
    public static void teclas(RegisterKeyMappingsEvent e) {
        DsVisualTeclas.registrar(e);
    }

    /**
     * Registers RECARGA so musica.json and cenas.json are reread on every client resource reload.
     */
    @SubscribeEvent
    public static void recarga(RegisterClientReloadListenersEvent e) {
        e.registerReloadListener(DsVisualDados.RECARGA);
    }

    // ===================================================================================
    // COMANDOS DO CLIENTE — alterna o medidor local do orçamento.
    // ===================================================================================

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Comandos {

        private Comandos() {
        }

        /**
         * This nested class names no bus, so it listens on the default game bus, where client
         * commands are registered.
         */
        @SubscribeEvent
        public static void registrar(RegisterClientCommandsEvent e) {
            // The command takes no arguments: each run flips the budget meter and reports the new
            // state.
            e.getDispatcher().register(Commands.m_82127_("dsvorcamento").executes(c -> {
                // alternar returns the state after toggling; true selects the "on" message key.
                boolean on = DsOrcamento.alternar();
                c.getSource().m_243053_(Component.m_237115_(on ? "dsv.orcamento.on" : "dsv.orcamento.off"));
                // Returning 1 reports one successful execution to the dispatcher.
                return 1;
            }));
        }
    }

    // ===================================================================================
    // OUVINTE do cliente — roteia eventos para os sistemas do pacote.
    // ===================================================================================

    public static final class Ouvinte implements DsCliente.Ouvinte {

        /**
         * The one instance that setup hands to DsCliente.
         */
        static final Ouvinte INSTANCIA = new Ouvinte();

        /**
         * Music and cinema see every transition first; the cleanup below fires only on specific
         * edges between antes and agora.
         */
        @Override
        public void aoEstado(DsEstado antes, DsEstado agora) {
            DsMusicaCliente.estado(antes, agora);
            DsCinema.aoEstado(antes, agora);
            // Fires once when a run goes from active to inactive, clearing world effects, the
            // overlay and the budget meter together.
            if (antes.ativa() && !agora.ativa()) {
                DsMundoFx.limparTudo();
                DsHudOverlay.limpar();   // fim da corrida limpa o overlay
                DsOrcamento.fimDaCorrida();
            }
            // Only the step into combat clears markers; staying in combat leaves newly received
            // markers alone.
            if (agora.fase().emCombate() && !antes.fase().emCombate()) {
                DsMarcadores.limparMarcadores();   // ao entrar em combate, os marcadores somem
            }
        }

        @Override
        public void aoHud(DsHud hud) {
        }

        /**
         * Routes by the cue type string. "aviso" is the only type that goes to a single system and
         * never reaches the overlay; "portal", marker types and "chefe" go to their system and
         * then the overlay; an unknown type such as "xyz" goes to the overlay alone.
         */
        @Override
        public void aoCue(DsCue c, long chegou) {
            // roteia cada cue ao seu sistema; quase todos também vão ao HUD
            switch (c.tipo()) {
                case "aviso" -> DsAvisos.receber(c, chegou);
                case "portal" -> { DsPortais.receber(c, chegou); DsHudOverlay.aoCue(c, chegou); }
                // This group and the next route identically.
                case "sala", "elite", "ouro", "powerup" -> {
                    DsMarcadores.receber(c, chegou);
                    DsHudOverlay.aoCue(c, chegou);
                }
                case "objetivo", "perigo_zona", "esquiva", "queda" -> {
                    DsMarcadores.receber(c, chegou);
                    DsHudOverlay.aoCue(c, chegou);
                }
                case "chefe" -> {
                    DsCorpoChefe.aoCue(c, chegou);
                    DsHudOverlay.aoCue(c, chegou);
                }
                default -> DsHudOverlay.aoCue(c, chegou);
            }
        }

        @Override
        public void aoEscolha(DsEscolhaS2C escolha) {
            DsTelaEscolha.receber(escolha);
        }

        @Override
        public void aoResultado(String json) {
            DsTelaResultado.receber(json);
        }

        @Override
        public void aoMusica(MusicaCenaS2C musica) {
            DsMusicaCliente.comando(musica);
        }
    }
}
