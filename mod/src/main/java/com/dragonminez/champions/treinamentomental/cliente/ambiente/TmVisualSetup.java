/*
 * Registers the Mind's client visuals on the mod event bus: dimension effects, shaders, a resource
 * reload listener, an extra render layer for the villain and, at client setup, the hookups between
 * training events, renderers, the fight camera and screen painters. The setup work goes through
 * enqueueWork, so it runs on the main client thread rather than in parallel with other mods'
 * setup.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCartoes;
import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCenaAtiva;
import com.dragonminez.champions.treinamentomental.cliente.render.AlvoMentalRenderer;
import com.dragonminez.champions.treinamentomental.cliente.render.CorpoMentalRenderer;
import com.dragonminez.champions.treinamentomental.cliente.render.VilaoMentalRenderer;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;

import java.util.function.Function;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Registros do visual da Mente no barramento do mod: efeitos da dimensão, shaders,
 * dados recarregáveis, camada do vilão e a ligação dos sistemas de desenho.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TmVisualSetup {

    private TmVisualSetup() { }

    @SubscribeEvent
    public static void efeitos(RegisterDimensionSpecialEffectsEvent e) {
        // The dimension type must name this same effects id for TmEfeitosMente to be used when its
        // sky and fog are drawn.
        e.register(TmIds.EFEITOS_DIMENSAO, new TmEfeitosMente());
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) {
        TmShaders.registrar(e);
    }

    @SubscribeEvent
    public static void recargas(RegisterClientReloadListenersEvent e) {
        // Registered as a reload listener, so TmDadosVisuais reloads along with resource packs.
        e.registerReloadListener(TmDadosVisuais.INSTANCIA);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // If the event fires more than once, the flag stops another TmVilaoCamada factory from
        // being appended to the shared CAMADAS list, which would stack the layer twice.
        if (camadaPosta) return;
        camadaPosta = true;
        // The cast gives the constructor reference the exact Function type that CAMADAS holds.
        VilaoMentalRenderer.CAMADAS.add((Function<VilaoMentalRenderer, GeoRenderLayer<MenteVilaoEntity>>) TmVilaoCamada::new);
    }

    /**
     * Set on the first registration and never cleared, so the layer is added at most once per game
     * run.
     */
    private static boolean camadaPosta;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            FightAnimator.registerAnimations(TmIds.id("animations/entity/races/treinamento_mental.animation.json"));
            TreinoMentalCliente.ouvir(TmCenaAtiva.INSTANCIA);
            TreinoMentalCliente.ouvir(TmVisualEventos.OUVINTE);

            // Os sistemas do desenho só se conectam aqui, dentro do cliente.
            CorpoMentalRenderer.VISUAL = TmCorpo.DESENHO;
            AlvoMentalRenderer.VISUAL = TmAlvo.DESENHO;

            // A câmera e a tela seguem a cena do treino.
            FightCamera.direct(TmCenaAtiva.DONO, 60, TmCenaAtiva.DIRETOR);
            FightScreen.paint(TmCenaAtiva.DONO,  60, TmCartoes.PINTOR);

            // Um pintor para as marcas do chão, logo abaixo do cartão.
            FightScreen.paint(TmDeixas.PINTOR, 59, TmDeixas.PINTOR);
        });
    }
}
