package com.dragonminez.champions.bosses.cliente.fx.abismo;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Afasta a nevoa do terreno no abismo durante a revelacao da cena.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenasNevoa {

    private CenasNevoa() {}

    public static final double PERTO_X = 3.2, LONGE_X = 2.6, ENTRA_S = 0.9;

    /** Fator 0..1 que sobe na entrada e desce no fim da revelacao, em
     *  ENTRA_S segundos. t NaN => zero. */
    public static double recuo(double t, double resta) {
        if (Double.isNaN(t)) return 0;
        // Product of the entry ramp on t and the exit ramp on the time left, so the factor is zero
        // at both ends.
        return ChegadaLinha.ss(0, ENTRA_S, t) * ChegadaLinha.ss(0, ENTRA_S, resta);
    }

    /**
     * Lowest priority and receiveCanceled make this run after other listeners, even when one of
     * them canceled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void nevoa(ViewportEvent.RenderFog ev) {
        ChegadaCena.Sessao s = ChegadaCena.sessao();
        if (s == null || s.fim || s.pulou || s.semCamera)
            return;
        if (s.palco == null || s.palco.curta) return;
        if (s.fase != ChegadaApi.Fase.REVELACAO && s.fase != ChegadaApi.Fase.DEVOLUCAO)
            return;
        if (!AbismoCliente.naDimensao() || ev.getType() != FogType.NONE
                || ev.getMode() != FogRenderer.FogMode.FOG_TERRAIN)
            return;
        // resta is the time left in the reveal.
        double t = s.tRevela(), recuo = recuo(t, s.revelaDur - t);
        if (recuo <= 1.0E-3) return;

        // Empurra os planos da nevoa na proporcao do recuo.
        ev.setNearPlaneDistance((float)(ev.getNearPlaneDistance() * (1D + 2.2 * recuo)));
        ev.setFarPlaneDistance((float)(ev.getFarPlaneDistance() * (1D + 1.6 * recuo)));
        // The event must be canceled for the new distances to take effect.
        ev.setCanceled(true);
    }
}
