/*
 * Registers a layer-compile listener at client setup, then adds a light-piece layer to each
 * DMZPlayerRenderer the first time GeckoLib compiles its layers. A weakly held set records which
 * renderers already have it, and a failure to add the layer is logged instead of thrown.
 */
package com.dragonminez.champions.divino.visual.peca;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.DMZPlayerRenderer;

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

/**
 * Instala a camada das peças 3D de luz em cada {@code DMZPlayerRenderer}, quando o GeckoLib compila as camadas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VisualPecasCliente {
    private VisualPecasCliente() {
    }

    /** Os renderizadores que já receberam a camada (referências fracas). */
    private static final Set<Object> INSTALADOS = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent event) {
        // This class listens on the mod bus, so the GeckoLib compile event must be hooked on the
        // Forge game bus here.
        MinecraftForge.EVENT_BUS.addListener(VisualPecasCliente::aoCompilarCamadas);
    }

    static void aoCompilarCamadas(GeoRenderEvent.Entity.CompileRenderLayers evento) {
        instalar(evento.getRenderer());
    }

    /** Acrescenta a camada ao renderizador, uma única vez por renderizador. */
    public static void instalar(GeoRenderer<?> renderer) {
        if (!(renderer instanceof DMZPlayerRenderer dmz)) {
            return;
        }
        // The WeakHashMap-backed set is not thread-safe alone. Add returns false for a renderer
        // already present, so a repeated compile adds no second layer. The renderer is marked
        // before the attempt, so a failed add is never retried.
        synchronized (INSTALADOS) {
            if (!INSTALADOS.add(renderer)) {
                return;
            }
        }
        // Linkage errors are caught as well as runtime ones, so this renderer keeps only the 2D
        // visuals rather than breaking.
        try {
            dmz.addRenderLayer(new PecaLuzCamada<>(dmz));
        } catch (RuntimeException | LinkageError e) {
            LogUtil.error(Env.CLIENT, "Visual divino: as peças 3D de luz não entraram ({}); ficam as 2D",
                    String.valueOf(e));
        }
    }
}
