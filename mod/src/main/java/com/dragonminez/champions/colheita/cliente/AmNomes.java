package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Esconde as etiquetas de nome enquanto o palco esta ativo e dirige a camera,
 * a menos que a propriedade ou o toggle do cliente mandem mostrar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmNomes {

    private AmNomes() {}

    /** "true" mostra sempre, "false" esconde sempre; vazio, vale o toggle do cliente. */
    static final String FORCA = System.getProperty("dragonminez.champions.amanhecer.nomes", "");

    /** Cache da decisao: recalcula so quando muda o tick ou o partial tick. */
    private static long chave = Long.MIN_VALUE;
    private static boolean esconde;

    /** Se os nomes devem ficar visiveis: a propriedade manda, senao o toggle. */
    static boolean mostrar() {
        if ("true".equalsIgnoreCase(FORCA)) return true;   // mostra sempre
        if ("false".equalsIgnoreCase(FORCA)) return false; // esconde sempre
        return AmCliente.nomesNosPlanos;
    }

    /** Esconde quando os nomes nao devem aparecer, o palco esta ativo e dirige a camera. */
    static boolean escondeAgora() {
        Minecraft mc = Minecraft.m_91087_();
        // Key packs the world tick and the partial tick into one long: tick * 4096 plus partial *
        // 4095. For example, tick 10 with partial 0.5 gives 40960 + 2047 = 43007. The decision is
        // worked out again only when this changes, so at most once per frame rather than once per
        // name tag. With no world, the tick counts as 0.
        long k = (mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_()) * 4096L
                + (long)(mc.m_91296_() * 4095.0F);
        if (k != chave) {
            chave = k;
            boolean e;
            try {
                e = !mostrar() && AmCliente.ativo() && AmCamera.dirigida();
            } catch (RuntimeException | LinkageError f) {
                e = false; // sem show, sem camera
            }
            esconde = e;
        }
        return esconde;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nomesAmNomes(RenderNameTagEvent e) {
        // LOW priority runs after most listeners. A DENY already set by another listener is left
        // as it is.
        if (e.getResult() == Event.Result.DENY) return; // alguem ja vetou: nao mexemos
        if (escondeAgora()) e.setResult(Event.Result.DENY);
    }
}
