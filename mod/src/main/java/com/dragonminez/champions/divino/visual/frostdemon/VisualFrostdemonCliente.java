package com.dragonminez.champions.divino.visual.frostdemon;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoFrostdemon;
import com.dragonminez.champions.divino.visual.painel.MolduraDivina;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.common.config.ConfigManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Clã Freeza no cliente: registra o painel e instala a camada da coroa 3D em
 *  cada renderer do jogador no {@code CompileRenderLayers} do GeckoLib. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VisualFrostdemonCliente {
    private VisualFrostdemonCliente() {}

    /**
     * Weak keys let discarded renderers be collected; the set only remembers which ones already
     * got the layer.
     */
    private static final Set<Object> INSTALADOS = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel setup.
        event.enqueueWork(() -> MolduraDivina.registrar("frostdemon", new PainelRecursoFrostdemon()));
        // ChifresFreeza lê o movimento reduzido da config do usuário por aqui.
        ChifresFreeza.REDUZIDO = () -> ConfigManager.getUserConfig().isChampionsReducedMotion();
        // Registered on the Forge bus, not the mod bus this class subscribes to.
        MinecraftForge.EVENT_BUS.addListener(VisualFrostdemonCliente::aoCompilarCamadas);
    }

    static void aoCompilarCamadas(GeoRenderEvent.Entity.CompileRenderLayers event) {
        instalar(event.getRenderer());
    }

    /** Injeta a camada uma única vez por renderer, só no renderer do jogador. */
    public static void instalar(GeoRenderer<?> renderer) {
        if (!(renderer instanceof DMZPlayerRenderer player)) return;
        // Synchronized because the weak set is not thread-safe; add() returning false means the
        // layer is already there.
        synchronized (INSTALADOS) {
            if (!INSTALADOS.add(renderer)) return;
        }
        try {
            // The renderer stays marked even if this throws, so a failed install is never retried.
            player.addRenderLayer(new CoroaFreezaCamada<>(player));
        } catch (RuntimeException | LinkageError e) {
            LogUtil.error(Env.CLIENT,
                    "Visual divino: a coroa 3D do Clã Freeza não entrou ({}); fica a 2D", String.valueOf(e));
        }
    }
}
