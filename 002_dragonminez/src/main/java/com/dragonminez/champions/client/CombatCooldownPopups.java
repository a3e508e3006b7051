/*
 * Draws a stack of cooldown rows, one per entry id, keeping each row's slide-and-fade motion and
 * smoothed progress bar in a static insertion-ordered map between frames. Each render call folds
 * the current entries into that map and gets a layout from CompactCooldownLayout. It then walks
 * the rows to step their motion, drop the ones that have finished fading or vanished while the
 * overlay chrome is hidden, and draw up to the layout's visible count. The map and the last-frame
 * timestamp are the shared state; clear resets both.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.TechniquePages;
import com.dragonminez.common.config.ConfigManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Cooldown rows keyed by id, each with its own popup motion. */
public final class CombatCooldownPopups {
    /**
     * Insertion order fixes the stacking order: a row keeps its index while it stays in the map,
     * and new ids stack after the existing rows.
     */
    private static final Map<String, Row> rows = new LinkedHashMap<>();
    /**
     * Nanosecond timestamp of the previous render; 0 means no frame yet, so the next frame uses a
     * 1/60 s step.
     */
    private static long last;

    /**
     * Progress starts at the current remaining fraction, so a new bar appears already at its value
     * instead of growing from zero. Example: 30 of 60 ticks gives 0.5. Math.max(1, …) keeps a zero
     * maximum from dividing by zero.
     */
    private static final class Row { final CombatPopupMotion motion = new CombatPopupMotion(); ChampionsCombatClientState.CooldownEntry value; double progress; Row(ChampionsCombatClientState.CooldownEntry v){value=v; progress=v.remainingTicks()/(double)Math.max(1,v.maximumTicks());} }
    private CombatCooldownPopups() {} public static void clear(){rows.clear(); last=0L;} public static boolean visible(){return !rows.isEmpty();}

    public static void render(GuiGraphics g, int sw, int sh, int anchorY, List<ChampionsCombatClientState.CooldownEntry> values) {
        long now=System.nanoTime(); double dt=last==0L?1D/60D:(now-last)/1E9; last=now;
        Set<String> active=new HashSet<>();
        // Every id in this frame's list is marked active and gets its latest entry. Rows for ids
        // missing from the list stay in the map and fade out below.
        for (var v:values){active.add(v.id()); rows.computeIfAbsent(v.id(),id->new Row(v)).value=v;}
        var font=Minecraft.m_91087_().f_91062_;
        boolean chromeHidden=TechniquePages.open()||ChampionsCinematicClientState.isLocalHudHidden();
        CompactCooldownLayout.Layout layout=CompactCooldownLayout.compute(sw,sh,rows.size(),
                Boolean.TRUE.equals(ConfigManager.getUserConfig().getTechniqueHotbarRightSide()));
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot("cooldowns");
        int w = slot == null ? layout.width() : slot.width();
        int x = slot == null ? layout.x() : slot.x();
        // With no "cooldowns" slot the chrome is treated as hidden, so nothing is drawn and the
        // summary line below runs only when slot is non-null.
        chromeHidden |= slot == null;
        int visibleIndex=0;
        for (Iterator<Map.Entry<String,Row>> it=rows.entrySet().iterator(); it.hasNext();) {
            var e=it.next(); var r=e.getValue(); boolean present=active.contains(e.getKey());
            // While the chrome is hidden, a row whose id has disappeared is dropped at once
            // instead of fading out.
            if (!present && chromeHidden) { it.remove(); continue; }
            // Motion is stepped even for rows that will not be drawn, so rows past the visible
            // limit keep a current position. The target is one stride (20) per surviving row.
            r.motion.step(present, slot == null ? layout.rowY(visibleIndex) : slot.y() + visibleIndex * 20, dt);
            if (!present && r.motion.gone()) { it.remove(); continue; }
            // visibleIndex counts every surviving row, drawn or not; rows at or beyond
            // layout.visible() are skipped.
            if (visibleIndex++ >= layout.visible() || chromeHidden) continue;
            float a=r.motion.opacity(); if (a < 0.025F) continue;
            // visibleIndex has already been incremented, so (visibleIndex - 1) is this row's slot
            // position.
            int y = slot == null ? r.motion.y() : slot.y() + (visibleIndex - 1) * 20;
            int color=ChampionsCombatIndicator.cooldownAccent(e.getKey());
            ChampionsMenuTheme.panel(g,x,y,w,17,color,a);
            var time=Component.m_237113_(CompactCooldownLayout.time(r.value.remainingTicks())).m_130948_(Style.f_131099_.m_131150_(fontStyle()));
            int timeWidth=font.m_92852_(time);
            var name=ChampionsCombatIndicator.cooldownName(e.getKey()).m_6881_().m_130948_(Style.f_131099_.m_131150_(fontStyle()));
            // 18 leaves the 6-pixel side insets plus a gap between the truncated name and the
            // right-aligned time.
            int nameWidth=Math.max(0,w-timeWidth-18);
            g.m_280649_(font,Language.m_128107_().m_5536_(font.m_92854_(name,nameWidth)),x+6,y+3,color(0xA7BBC5,a),false);
            g.m_280614_(font,time,x+w-6-timeWidth,y+3,color(0x92ABB7,a),false);
            double target=present?r.value.remainingTicks()/(double)Math.max(1,r.value.maximumTicks()):0D;
            // Exponential approach toward the target, with the step capped at 0.1 s. At 60 fps, 1
            // - exp(-14/60) ≈ 0.21 of the gap is closed each frame. Absent rows drain toward 0.
            r.progress+=(target-r.progress)*(1D-Math.exp(-Math.min(0.1D,dt)*14D));
            // Example: w = 184 gives a 172-pixel track, so progress 0.5 fills to trackStart + 86.
            int trackStart=x+6, trackEnd=x+w-6, fill=trackStart+(int)Math.round((trackEnd-trackStart)*Math.max(0,Math.min(1,r.progress)));
            g.m_280509_(trackStart,y+15,trackEnd,y+16,color(0x344455,a*0.4F)); g.m_280509_(trackStart,y+15,fill,y+16,color(color,a*0.5F));
        }
        if (!chromeHidden && layout.summaryY() >= 0) g.m_280614_(font,Component.m_237110_("gui.dragonminez.combat.cooldowns_more",new Object[]{layout.hidden()}).m_130948_(Style.f_131099_.m_131150_(fontStyle())),x+6,slot.y()+60,0xFF8195A1,false);
    }
    private static ResourceLocation fontStyle(){return ChampionsMenuTheme.font();}
    /**
     * Clamps alpha to 0..1 and packs it into the top byte over the RGB. For example, a = 0.5 gives
     * 127 (0x7F).
     */
    private static int color(int rgb,float a){return ((int)(255*Math.max(0,Math.min(1,a)))<<24)|(rgb&0xFFFFFF);}
}
