/*
 * Draws combat cooldowns as animated panels. Each render call merges the given entries into a
 * static, insertion-ordered row map keyed by id. It steps each row's motion so rows slide in and
 * ended ones fade out before removal, and it smooths each row's progress bar. Positions come from
 * the "cooldowns" overlay slot; with no slot nothing is drawn and ended rows are dropped at once.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.client.util.TechniquePages;
import com.dragonminez.common.config.ConfigManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public final class CombatCooldownPopups {
    private static final Map<String, Row> rows = new LinkedHashMap<>();
    /**
     * nanoTime of the previous render; it is 0 until the first frame and again after clear.
     */
    private static long last;

    private static ResourceLocation fontStyle() { return ChampionsMenuTheme.font(); }

    private static final class Row {
        final CombatPopupMotion motion = new CombatPopupMotion();
        ChampionsCombatClientState.CooldownEntry value;
        double progress;

        Row(ChampionsCombatClientState.CooldownEntry value) {
            this.value = value;
            // Max(1, …) guards against a zero maximum; 30 of 60 ticks starts the bar at 0.5.
            progress = (double) value.remainingTicks() / Math.max(1, value.maximumTicks());
        }
    }

    private CombatCooldownPopups() {
    }

    public static void clear() { rows.clear(); last = 0L; }
    public static boolean visible() { return !rows.isEmpty(); }

    public static void render(GuiGraphics g, int width, int height, int baseY, List<ChampionsCombatClientState.CooldownEntry> values) {
        long now = System.nanoTime();
        // Seconds since the previous frame; the first frame after clear assumes 1/60.
        double dt = last == 0L ? 1.0 / 60.0 : (now - last) / 1_000_000_000D;
        last = now;

        Set<String> live = new HashSet<>();
        for (ChampionsCombatClientState.CooldownEntry value : values) {
            live.add(value.id());
            // Existing rows keep their motion and progress and only take the new entry.
            rows.computeIfAbsent(value.id(), id -> new Row(value)).value = value;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // Hidden while technique pages are open or while a cinematic hides the local HUD.
        boolean hidden = TechniquePages.open()
            || ChampionsCinematicClientState.isLocalHudHidden();
        CompactCooldownLayout.Layout layout = CompactCooldownLayout.compute(
            width, height, rows.size(),
            Boolean.TRUE.equals(ConfigManager.getUserConfig().getTechniqueHotbarRightSide())
        );

        var slot = ChampionsOverlayFrame.slot("cooldowns");
        int w = slot == null ? layout.width() : slot.width();
        int x = slot == null ? layout.x() : slot.x();
        int index = 0;
        hidden |= slot == null;

        Iterator<Map.Entry<String, Row>> it = rows.entrySet().iterator();
        while (it.hasNext()) {
            var pair = it.next();
            Row row = pair.getValue();
            boolean active = live.contains(pair.getKey());
            // While hidden, ended rows are dropped without a fade-out.
            if (!active && hidden) {
                it.remove();
                continue;
            }
            row.motion.step(active, slot == null ? layout.rowY(index) : slot.y() + index * 20, dt);
            if (!active && row.motion.gone()) {
                it.remove();
                continue;
            }
            // Rows past layout.visible() still animate and are kept, but they are not drawn.
            if (index++ >= layout.visible() || hidden) continue;
            float a = row.motion.opacity();
            if (a < 0.025F) continue;

            // index was already incremented, so the slot row is index - 1; with a slot, the motion
            // y is not used for drawing.
            int y = slot == null ? row.motion.y() : slot.y() + (index - 1) * 20;
            int accent = ChampionsCombatIndicator.cooldownAccent(pair.getKey());
            ChampionsMenuTheme.panel(g, x, y, w, 17, accent, a);
            Component time = Component.m_237113_(CompactCooldownLayout.time(row.value.remainingTicks()))
                .m_130948_(Style.f_131099_.m_131150_(fontStyle()));
            int timeWidth = font.m_92852_(time);
            Component label = ChampionsCombatIndicator.cooldownName(pair.getKey()).m_6881_()
                .m_130948_(Style.f_131099_.m_131150_(fontStyle()));
            // The label is trimmed to fit the panel minus the time text and 18 pixels of padding.
            int available = Math.max(0, w - timeWidth - 18);
            g.m_280649_(
                font,
                Language.m_128107_().m_5536_(font.m_92854_(label, available)),
                x + 6,
                y + 3,
                FadeAlpha.text(color(0xA7BBC5, a)),
                false
            );
            g.m_280614_(font, time, x + w - 6 - timeWidth, y + 3,
                FadeAlpha.text(color(0x92ABB7, a)), false);
            double target = active ? (double) row.value.remainingTicks() / Math.max(1, row.value.maximumTicks()) : 0.0;
            // Exponential easing with dt capped at 0.1: at 60 fps about 21% of the gap closes per
            // frame, and ended rows drain toward 0.
            row.progress += (target - row.progress) * (1.0 - Math.exp(-Math.min(0.1, dt) * 14.0));
            int end = x + 6 + (int) Math.round((w - 12) * Math.max(0.0, Math.min(1.0, row.progress)));
            g.m_280509_(x + 6, y + 15, x + w - 6, y + 16, color(0x344455, a * 0.4F));
            g.m_280509_(x + 6, y + 15, end, y + 16, color(accent, a * 0.5F));
        }

        // hidden is false only when a slot exists, so slot.y() is available here.
        if (!hidden && layout.summaryY() >= 0)
            g.m_280614_(font, Component.m_237110_("gui.dragonminez.combat.cooldowns_more", layout.hidden())
                .m_130948_(Style.f_131099_.m_131150_(fontStyle())), x + 6, slot.y() + 60,
                0xFF8195A1, false);
    }

    private static int color(int c, float a) {
        // Alpha is clamped to 0..1 and put in the top byte, so 0.5 gives 0x7F.
        return (int) (255F * Math.max(0F, Math.min(1F, a))) << 24 | (c & 0xFFFFFF);
    }
}
