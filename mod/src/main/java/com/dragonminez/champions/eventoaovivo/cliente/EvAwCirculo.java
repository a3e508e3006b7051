/*
 * Every 10th client tick, while the event is active or whenever the game is not a production
 * environment, this switches off SkinWardrobe extra rendering for players who have it on. It
 * records their UUIDs in DESLIGADOS so that, once the event stops, only those players get it
 * switched back on. SkinWardrobe is reached through reflection that achar looks up once. Any
 * reflection failure sets sem, which stops the feature for the rest of the run. Leaving the world
 * clears the recorded set.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Turns off Armourer's Workshop extra rendering while the event is shown, and restores it afterwards. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvAwCirculo {

    private EvAwCirculo() {}

    /**
     * procurou marks that the lookup has run, sem marks that it failed, and de, mostra and liga
     * hold the reflected methods used by tick.
     */
    private static boolean procurou;
    private static boolean sem;
    private static Method de;
    private static Method mostra;
    private static Method liga;

    private static final Set<UUID> DESLIGADOS = new HashSet<>();
    private static int tiques;

    private static boolean achar() {
        // The first result is cached, so a failed lookup is not retried on later ticks.
        if (procurou) return !sem;
        procurou = true;
        try {
            Class<?> w = Class.forName("moe.plushie.armourers_workshop.core.capability.SkinWardrobe");
            de = w.getMethod("of", Entity.class);
            mostra = w.getMethod("shouldRenderExtra");
            liga = w.getMethod("setRenderExtra", boolean.class);
        } catch (Throwable t) {
            sem = true;
        }
        return !sem;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || ++tiques % 10 != 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level the recorded UUIDs can no longer be restored here, so they are dropped.
        if (mc.f_91073_ == null) {
            DESLIGADOS.clear();
            return;
        }

        boolean show = EvCliente.ativo() || !FMLEnvironment.production;
        // When nothing is pending restore, the reflective lookup and the player loop are skipped
        // entirely.
        if (!show && DESLIGADOS.isEmpty()) return;
        if (!achar()) return;

        try {
            for (Player p : mc.f_91073_.m_6907_()) {
                // "of" is a static method, hence the null receiver.
                Object g = de.invoke(null, p);
                if (g == null) continue;
                if (show) {
                    // Only players whose extra rendering is currently on are switched off and
                    // recorded, so the restore never turns it on for someone who had it off.
                    if (Boolean.TRUE.equals(mostra.invoke(g))) {
                        liga.invoke(g, false);
                        DESLIGADOS.add(p.m_20148_());
                    }
                } else if (DESLIGADOS.remove(p.m_20148_())) {
                    liga.invoke(g, true);
                }
            }
            // Recorded players who are not in the level during this restore pass are forgotten
            // without being restored.
            if (!show) DESLIGADOS.clear();
        } catch (Throwable t) {
            // A reflective call failure disables the feature: achar then returns false on every
            // later tick.
            sem = true;
            DESLIGADOS.clear();
        }
    }
}
