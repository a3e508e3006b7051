package com.dragonminez.champions.client.hotbar;

import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the custom hotbar.
 *
 * <p>Drawing order:
 * <ol>
 *   <li>slot tiles                         - pushed back to z -90</li>
 *   <li>the off-hand tile                  - same band</li>
 *   <li>items and their decorations</li>
 *   <li>the charge gauge</li>
 * </ol>
 * The vanilla experience bar is replaced by one sized to this hotbar, with an
 * outlined level number above it.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsHotbar {

    /** The XP track behind the fill. */
    private static final int XP_TRACK = 0x0B1118;
    /** The fill itself. */
    private static final int XP_FILL = 0x7FD34E;
    /** The 1px highlight along the top of the fill. */
    private static final int XP_SHINE = 0xB8F28A;
    /** The level digits. */
    private static final int XP_TEXT = 0x9BF26A;
    /** 1px outline so the digits stay legible. */
    private static final int OUTLINE = 0x0B1118;

    private ChampionsHotbar() {
    }

    /**
     * Whether the custom hotbar is switched on in the user config; false while
     * the config is unavailable.
     */
    public static boolean enabled() {
        // Any RuntimeException from the config is swallowed and reads as off, so a render or event
        // handler never throws from here.
        try {
            return ConfigManager.getUserConfig().getChampionsHotbar();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * True while the HUD is hidden by the tab list or a scene owns the screen.
     */
    static boolean hidden() {
        // LinkageError is caught too: if either gate class cannot be loaded, the HUD counts as
        // shown and drawing goes on.
        try {
            return TabListGate.hidesHud() || ChampionsPlayerBarsEvent.sceneOwnsScreen();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Whether the off-hand is on the right, i.e. the main arm is the left one. */
    public static boolean offhandRight(Player player) {
        // A null player counts as off-hand on the left.
        return player != null && player.m_5737_().m_20828_() == HumanoidArm.RIGHT;
    }

    /**
     * True when the attack indicator option is set to the hotbar.
     */
    public static boolean gaugeOn() {
        Minecraft mc = Minecraft.m_91087_();
        // Null options read as off, so no gauge is drawn.
        return mc.f_91066_ != null && mc.f_91066_.m_232120_().m_231551_() == AttackIndicatorStatus.HOTBAR;
    }

    /**
     * @return true when this module owns the hotbar this frame, even if it drew
     * nothing.
     */
    public static boolean render(GuiGraphics g, float partialTick) {
        if (!enabled()) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Unless mc.m_91288_() is a Player, the hotbar is not claimed and false is returned.
        if (!(mc.m_91288_() instanceof Player player)) {
            return false;
        }
        if (hidden()) {
            // Claim the hotbar but paint nothing.
            return true;
        }
        int sw = g.m_280182_();
        int sh = g.m_280206_();
        int top = ChampionsHotbarLayout.top(sh);
        boolean offhandRight = offhandRight(player);
        Inventory inventory = player.m_150109_();
        int selected = inventory.f_35977_;
        ItemStack offhand = player.m_21206_();
        int offX = ChampionsHotbarLayout.offhandX(sw, offhandRight);
        Font font = mc.f_91062_;

        // Push and pop bracket the -90 shift in try/finally, so the items below are always drawn
        // at normal depth, in front of the tiles.
        g.m_280168_().m_85836_();
        try {
            // The tiles sit at z -90, behind every item drawn afterwards.
            g.m_280168_().m_252880_(0, 0, -90);
            for (int i = 0; i < ChampionsHotbarLayout.SLOTS; i++) {
                // The selected tile is raised by LIFT above the shared top.
                int y = top - (i == selected ? ChampionsHotbarLayout.LIFT : 0);
                ChampionsTiles.tile(g, ChampionsHotbarLayout.tileX(sw, i), y, ChampionsHotbarLayout.TILE,
                        i == selected, 1F);
            }
            // The off-hand tile is drawn only for a non-empty stack.
            if (!offhand.m_41619_()) {
                ChampionsTiles.tile(g, offX, top, ChampionsHotbarLayout.TILE, false, 1F);
            }
        } finally {
            g.m_280168_().m_85849_();
        }

        // Slots get seeds 1 to 9 and the off-hand gets 10, so each drawn stack has a distinct
        // seed.
        int seed = 1;
        for (int i = 0; i < ChampionsHotbarLayout.SLOTS; i++) {
            int y = top - (i == selected ? ChampionsHotbarLayout.LIFT : 0);
            // The 2px inset centres a 16px item in a 20px tile.
            ChampionsTiles.item(g, font, player, inventory.f_35974_.get(i),
                    ChampionsHotbarLayout.tileX(sw, i) + 2, y + 2, partialTick, seed++, 1F, true);
        }
        if (!offhand.m_41619_()) {
            ChampionsTiles.item(g, font, player, offhand, offX + 2, top + 2, partialTick, seed, 1F, true);
        }

        gauge(g, mc, sw, top, offhandRight);
        return true;
    }

    /** The charge gauge, drawn at the bar - only when the attack indicator is set to the hotbar. */
    private static void gauge(GuiGraphics g, Minecraft mc, int sw, int top, boolean offhandRight) {
        if (mc.f_91074_ == null) {
            return;
        }
        if (!gaugeOn()) {
            return;
        }
        float charge = mc.f_91074_.m_36403_(0.0F);
        // At full charge the gauge is not drawn at all.
        if (charge >= 1.0F) {
            return;
        }
        int x = ChampionsHotbarLayout.gaugeX(sw, offhandRight);
        // 12 must match ChampionsHotbarLayout.GAUGE, which gaugeX and the reach methods use.
        int w = 12;
        int h = ChampionsHotbarLayout.TILE;
        ChampionsMenuTheme.plate(g, x, top, w, h, 2, ChampionsMenuTheme.alpha(ChampionsTiles.NAVY, 0.86F));
        // Inner height is 16 for a 20px tile. The empty part is drawn from the top and the fill
        // from the bottom, so the fill rises as charge grows.
        int inner = h - 4;
        // With charge 0.5, filled is 8: dark from top+2 to top+10, fill from top+10 to top+18.
        int filled = Math.round(inner * Math.max(0, Math.min(1, charge)));
        g.m_280509_(x + 3, top + 2, x + w - 3, top + 2 + (inner - filled), ChampionsMenuTheme.alpha(0x1B2A36, 0.9F));
        if (filled > 0) {
            g.m_280509_(x + 3, top + 2 + (inner - filled), x + w - 3, top + 2 + inner,
                    ChampionsMenuTheme.alpha(0xFF94CFE2, 0.95F));
        }
    }

    /**
     * Cancels the vanilla experience bar and draws one sized to this hotbar,
     * plus an outlined level number above it.
     */
    /** The game's hotbar gives way to this one whenever it owns the hotbar. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hotbar(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() == VanillaGuiOverlay.HOTBAR.type() && render(event.getGuiGraphics(), event.getPartialTick())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void experience(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay() != VanillaGuiOverlay.EXPERIENCE_BAR.type()) {
            return;
        }
        if (!enabled()) {
            return;
        }
        // Cancelled before the checks below, so once enabled the vanilla bar never draws, even on
        // frames where this method returns early.
        event.setCanceled(true);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91072_ == null) {
            return;
        }
        if (hidden()) {
            return;
        }
        // The same conditions vanilla checks before drawing the experience bar.
        if (mc.f_91074_.m_245714_() != null || !mc.f_91072_.m_105205_() || !(mc.m_91288_() instanceof Player)
                || !mc.f_91072_.m_105288_()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int sw = event.getWindow().m_85445_();
        int sh = event.getWindow().m_85446_();
        int left = ChampionsHotbarLayout.left(sw);
        int y = sh - ChampionsHotbarLayout.XP_FROM_BOTTOM;

        if (mc.f_91074_.m_36323_() > 0) {
            int width = ChampionsHotbarLayout.WIDTH;
            ChampionsMenuTheme.plate(g, left, y, width, ChampionsHotbarLayout.XP_HEIGHT, 1,
                    ChampionsMenuTheme.alpha(XP_TRACK, 0.82F));
            // The fraction is scaled to the row width, truncated and clamped to 0..WIDTH; 0.5
            // gives 98 of 196 pixels.
            int filled = Math.max(0, Math.min(width, (int) (mc.f_91074_.f_36080_ * width)));
            if (filled > 0) {
                g.m_280509_(left, y, left + filled, y + ChampionsHotbarLayout.XP_HEIGHT, ChampionsMenuTheme.alpha(XP_FILL, 1F));
                // The 1px shine overwrites the top row of the fill.
                g.m_280509_(left, y, left + filled, y + 1, ChampionsMenuTheme.alpha(XP_SHINE, 1F));
            }
        }

        int level = mc.f_91074_.f_36078_;
        // The number is drawn whether or not the track above was; a level of 0 or less shows none.
        if (level > 0) {
            Font font = mc.f_91062_;
            Component text = ChampionsTiles.number(level);
            // Centred on the screen, the same centre as the nine-tile row.
            int tx = (sw - font.m_92852_(text)) / 2;
            int ty = sh - ChampionsHotbarLayout.LEVEL_FROM_BOTTOM;
            // Outline: the number drawn one pixel off in each direction, then the number itself on top.
            int outline = ChampionsMenuTheme.alpha(OUTLINE, 1F);
            g.m_280614_(font, text, tx + 1, ty, outline, false);
            g.m_280614_(font, text, tx - 1, ty, outline, false);
            g.m_280614_(font, text, tx, ty + 1, outline, false);
            g.m_280614_(font, text, tx, ty - 1, outline, false);
            g.m_280614_(font, text, tx, ty, ChampionsMenuTheme.alpha(XP_TEXT, 1F), false);
        }
    }

}
