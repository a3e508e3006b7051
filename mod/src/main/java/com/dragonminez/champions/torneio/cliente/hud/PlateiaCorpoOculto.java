/*
 * Cancels both GeckoLib and vanilla render events for the player body at high priority through one
 * shared check. oculto passes only for the entity that is f_91074_, with f_91073_ present, in
 * ChampionsArenasApi.DIMENSAO, and while naPlateia holds.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlateiaCorpoOculto {

    private PlateiaCorpoOculto() {
    }

    // hides the local player's own body while spectating in the arena dimension
    public static boolean oculto(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any other entity, or a missing player or level, renders normally.
        if (entity == null || minecraft.f_91074_ == null || entity != minecraft.f_91074_ || minecraft.f_91073_ == null) {
            return false;
        }

        if (minecraft.f_91073_.m_46472_() != ChampionsArenasApi.DIMENSAO) {
            return false;
        }
        try {
            return PlateiaControle.naPlateia();
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void gecko(GeoRenderEvent.Entity.Pre pre) {
        if (oculto(pre.getEntity())) {
            pre.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void vanilla(RenderPlayerEvent.Pre pre) {
        if (oculto(pre.getEntity())) {
            pre.setCanceled(true);
        }
    }
}
