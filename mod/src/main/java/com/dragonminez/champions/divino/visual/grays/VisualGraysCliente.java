/*
 * Registers the Grays client visuals: on client setup it registers a panel under "grays" with
 * MolduraDivina and attaches a Forge-bus listener for GeckoLib's layer compile event. Every
 * DMZPlayerRenderer that compiles its layers receives one PedrasGraysCamada.
 */
package com.dragonminez.champions.divino.visual.grays;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoGrays;
import com.dragonminez.champions.divino.visual.painel.MolduraDivina;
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

/** Registro do visual do Grays no cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VisualGraysCliente {
    private VisualGraysCliente() {}

    /** Renderers que já receberam a camada: evita instalá-la duas vezes no mesmo renderer. */
    private static final Set<Object> INSTALADOS = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        MolduraDivina.registrar("grays", new PainelRecursoGrays());
        // Instala a camada quando os renderers da GeckoLib compilam suas camadas.
        MinecraftForge.EVENT_BUS.addListener(VisualGraysCliente::aoCompilarCamadas);
    }

    static void aoCompilarCamadas(GeoRenderEvent.Entity.CompileRenderLayers eventoCamadas) {
        instalar(eventoCamadas.getRenderer());
    }

    public static void instalar(GeoRenderer<?> renderer) {
        // Any other renderer type is ignored and never recorded.
        if (!(renderer instanceof DMZPlayerRenderer base)) return;

        // The set is not synchronized by itself, so the check-and-add is guarded by its own lock.
        synchronized (INSTALADOS) {
            // The renderer is recorded before the layer is added, so if adding throws, later
            // events do not retry it.
            if (!INSTALADOS.add(renderer)) return;
        }
        try {
            base.addRenderLayer(new PedrasGraysCamada<>(base));
        } catch (RuntimeException | LinkageError erro) {
            LogUtil.error(Env.CLIENT,
                    "Visual divino: as pedras do Grays não entraram ({}); o Grays fica sem elas",
                    String.valueOf(erro));
        }
    }
}
