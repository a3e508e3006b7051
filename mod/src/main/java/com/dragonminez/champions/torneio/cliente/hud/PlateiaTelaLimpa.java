/*
 * Clears the HUD while the local player watches from the audience in the arena dimension. It
 * cancels the listed vanilla overlays, every other overlay in the dragonminez or championscore
 * namespace apart from the broadcast ones, and first-person hand rendering. Both listeners call
 * ativa on every event, so the HUD returns as soon as any condition stops holding.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlateiaTelaLimpa {

    private PlateiaTelaLimpa() {
    }

    /**
     * Only the value "false" turns it off, ignoring case and surrounding spaces; any other value,
     * or no property at all, leaves it on.
     */
    static final boolean LIGADA = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.plateia.telaLimpa", "true").trim());

    static final Set<ResourceLocation> VANILLA_SAEM = Set.of(
            VanillaGuiOverlay.HOTBAR.id(),
            VanillaGuiOverlay.PLAYER_HEALTH.id(),
            VanillaGuiOverlay.ARMOR_LEVEL.id(),
            VanillaGuiOverlay.FOOD_LEVEL.id(),
            VanillaGuiOverlay.AIR_LEVEL.id(),
            VanillaGuiOverlay.MOUNT_HEALTH.id(),
            VanillaGuiOverlay.JUMP_BAR.id(),
            VanillaGuiOverlay.EXPERIENCE_BAR.id(),
            VanillaGuiOverlay.ITEM_NAME.id(),
            VanillaGuiOverlay.POTION_ICONS.id(),
            VanillaGuiOverlay.SCOREBOARD.id(),
            VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
            VanillaGuiOverlay.CROSSHAIR.id());

    /**
     * Broadcast overlays that stay visible even though they sit in the dragonminez namespace.
     */
    static final Set<ResourceLocation> DA_TRANSMISSAO = Set.of(
            new ResourceLocation("dragonminez", "torneio_transmissao"),
            new ResourceLocation("dragonminez", "torneio_transicao"),
            new ResourceLocation("dragonminez", "evento_hud"));

    public static boolean ativa() {
        if (!LIGADA) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91073_.m_46472_() != ChampionsArenasApi.DIMENSAO) {
            return false;
        }
        // A failure in the audience check, including a class that fails to link, counts as
        // inactive rather than escaping from the render events.
        try {
            return PlateiaControle.naPlateia();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static boolean sai(ResourceLocation id, boolean ativa) {
        // The broadcast exemption is checked before the namespace rule, so those overlays survive
        // it.
        if (!ativa || id == null || DA_TRANSMISSAO.contains(id)) {
            return false;
        }
        if (VANILLA_SAEM.contains(id)) {
            return true;
        }
        String ns = id.m_135827_();
        return "dragonminez".equals(ns) || "championscore".equals(ns);
    }

    /**
     * HIGH priority runs before listeners at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void camada(RenderGuiOverlayEvent.Pre e) {
        if (sai(e.getOverlay().id(), ativa())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void mao(RenderHandEvent e) {
        if (ativa()) {
            e.setCanceled(true);
        }
    }
}
