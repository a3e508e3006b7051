/*
 * Closes open screens when the dragon ritual scene starts, so the scene is not hidden behind a
 * menu. At the end of each client tick it checks whether the ritual is active. On the tick it
 * becomes active, it closes any open screen unless the player is known to be farther than PERTO
 * from the shrine, or the screen is an EsferasPedidoTela that is choosing. While the scene stays
 * active, it also closes any non-choosing EsferasPedidoTela on every tick. emCena holds the
 * previous tick's result so that the first check runs only on the transition.
 */
package com.dragonminez.champions.esferas;

import com.dragonminez.champions.dragon.ManagedDragonPresentation;
import com.dragonminez.champions.dragon.ManagedDragonS2C;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class EsferasCenaGuarda {

    private EsferasCenaGuarda() {}



    /**
     * PERTO is in blocks and is compared as a square, 9216.
     */
    static final double PERTO = 96.0;

    private static boolean emCena;

    /**
     * Any runtime or linkage error from the presentation class is treated as no scene.
     */
    public static boolean cenaAtiva() {
        try {
            return ManagedDragonPresentation.ritualSeconds() >= 0.0;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    // Reads the private "packet" field of ManagedDragonPresentation to find the shrine position.
    static BlockPos santuario() {
        try {
            Field f = ManagedDragonPresentation.class.getDeclaredField("packet");
            f.setAccessible(true);
            ManagedDragonS2C p = (ManagedDragonS2C) f.get(null);
            return p == null ? null : p.position();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clearing the flag with no player means a scene already running when the player next
        // appears counts as a new start.
        if (mc.f_91074_ == null) { emCena = false; return; }
        boolean agora = cenaAtiva();

        if (agora && !emCena && mc.f_91080_ != null) {
            BlockPos s = santuario();
            // An unknown shrine position counts as near, so the screen is still closed.
            boolean perto = s == null || mc.f_91074_.m_20183_().m_123331_(s) <= PERTO * PERTO;
            if (perto && !(mc.f_91080_ instanceof EsferasPedidoTela t && t.escolhendo()))
                mc.m_91152_(null);
        }

        // Unlike the check above, this runs on every tick of the scene, not only on the
        // transition.
        if (agora && mc.f_91080_ instanceof EsferasPedidoTela t && !t.escolhendo())
            mc.m_91152_(null);
        emCena = agora;
    }
}
