/*
 * Draws a single combat status popup (title, seconds, wrapped key/label parts, optional prompt
 * key, and a progress or clash bar) inside the "combat_status" overlay slot. Each render stores
 * the latest non-null request and steps a shared motion toward sh - 116. The fade and slide offset
 * of that motion are carried into the slot position. Part layout runs twice: first with a null
 * GuiGraphics to measure rows and width, then for real within the chosen size. The measured row
 * count feeds requestHeight for later callers.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Compact combat status popup: title, timer, key/label parts and a progress bar. */
public final class CombatStatusPopup {
    /**
     * Heights are in GUI pixels; MAX_ROWS limits parts to two wrapped lines.
     */
    private static final int MIN_WIDTH=120, MAX_WIDTH=300, TITLE_ROW=16, PARTS_ROW=13, PROMPT=12, MAX_ROWS=2;

    public record Part(String key, Component label) { public static Part key(String k,Component l){return new Part(k,l);} public static Part text(Component l){return new Part(null,l);} }
    /**
     * The compact constructor turns null parts into an empty list and stores an unmodifiable copy.
     */
    public record Status(Component title, List<Part> parts, String seconds, int accent, float fraction, int prompt) { public Status { parts = parts == null ? List.of() : List.copyOf(parts); } }

    /**
     * All popup state is static and shared by every caller; shown keeps the last request so the
     * popup can fade out after requests stop.
     */
    private static CombatPopupMotion motion=new CombatPopupMotion(); private static long last; private static Status shown; private static double progress;
    private static boolean duel; private static float first, second; private static int rows=1;
    private CombatStatusPopup() {} public static boolean visible(){return shown!=null&&!motion.gone();}
    public static void clear(){motion=new CombatPopupMotion(); last=0; shown=null; progress=0; rows=1;}

    /**
     * Example: one row gives 16 + 13 + 5 = 34; two or more rows cap at 47, which equals
     * maxRequestHeight().
     */
    public static int requestHeight(){return TITLE_ROW+PARTS_ROW*Math.max(1,Math.min(MAX_ROWS,rows))+5;}
    public static int maxRequestHeight(){return TITLE_ROW+PARTS_ROW*MAX_ROWS+5;}
    public static void render(GuiGraphics g,int sw,int sh,Status requested){
        long now=System.nanoTime(); double dt=last==0L?1D/60D:(now-last)/1E9; last=now;
        // Clash values are read only while a request is present and divided by 30, since
        // Math.max(1, 30) is always 30.
        boolean has=requested!=null; if(has){shown=requested;duel=ChampionsCombatClientState.isClashContest();float max=Math.max(1,30);first=ChampionsCombatClientState.clashFirstValue()/max;second=ChampionsCombatClientState.clashSecondValue()/max;}
        motion.step(has,sh-116,dt);
        OverlayPacking.Box slot=ChampionsOverlayFrame.slot("combat_status");
        // Without a slot nothing is drawn. If no request arrived either, all state is reset, so a
        // stale popup cannot reappear later.
        if(slot==null){if(!has)clear();return;}
        if(shown==null||motion.gone())return; var font=Minecraft.m_91087_().f_91062_; float a=motion.opacity(); var st=Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        Component title=ChampionsMenuTheme.clean(shown.title()).m_6881_().m_130948_(st), sec=shown.seconds().isEmpty()?Component.m_237119_():Component.m_237113_(shown.seconds()+"s").m_130948_(st);
        int tw=font.m_92852_(title), sw2=font.m_92852_(sec); boolean hasParts=!shown.parts().isEmpty()||shown.prompt()>=0; int limit=Math.min(MAX_WIDTH,slot.width());
        // Width covers the wider of title plus seconds plus 26, or measured parts plus 14, clamped
        // to MIN_WIDTH..limit. Example: tw = 60, sw2 = 12 gives 98, which is raised to 120.
        // bodyRows is cut further when the slot is too short.
        int[] dry=hasParts?parts(null,font,st,0,0,limit-14,MAX_ROWS,0F):new int[]{1,0}; rows=dry[0]; int w=Math.max(MIN_WIDTH,Math.min(limit,Math.max(tw+sw2+26,dry[1]+14))); int bodyRows=Math.max(1,Math.min(rows,(slot.height()-TITLE_ROW-5)/PARTS_ROW)); int h=TITLE_ROW+(hasParts?PARTS_ROW*bodyRows:0)+3;
        // Horizontally centred and bottom-aligned in the slot. motion.y() - (sh - 116) adds only
        // the slide offset, because sh - 116 is the motion's target.
        int x=slot.x()+(slot.width()-w)/2; int y=slot.y()+slot.height()-h+(motion.y()-(sh-116));
        ChampionsMenuTheme.panel(g,x,y,w,h,shown.accent(),a); g.m_280509_(x+6,y+6,x+8,y+8,color(shown.accent(),a));
        int maxTitle=Math.max(20,w-sw2-24); g.m_280649_(font,Language.m_128107_().m_5536_(font.m_92854_(title,maxTitle)),x+12,y+4,color(shown.accent(),a),false); if(sw2>0)g.m_280614_(font,sec,x+w-7-sw2,y+4,color(0x92ABB7,a),false);
        if(hasParts) parts(g,font,st,x+7,y+TITLE_ROW,w-14,bodyRows,a);
        // Same capped exponential easing as the cooldown bars, with rate 16, toward the fraction
        // clamped to 0..1.
        progress+=(Math.max(0,Math.min(1,shown.fraction()))-progress)*(1D-Math.exp(-Math.min(0.1D,dt)*16D)); int bar=y+h-2; g.m_280509_(x+6,bar,x+w-6,bar+1,color(0x344455,a*0.5F));
        // In a clash, two bars grow inward from opposite ends, each up to half the inner width.
        if(duel){int half=(w-12)/2; g.m_280509_(x+6,bar,x+6+(int)(half*clamp(first)),bar+1,color(0xE65D5D,a)); g.m_280509_(x+w-6-(int)(half*clamp(second)),bar,x+w-6,bar+1,color(0x5DBBFF,a));} else g.m_280509_(x+6,bar,x+6+(int)Math.round((w-12)*progress),bar+1,color(shown.accent(),a*0.85F));
    }

    /**
     * Lays parts left to right, separated by a 9-pixel dot gap. A key adds a plate of text width +
     * 6 and a 3-pixel gap before its label. With g == null it only measures.
     */
    private static int[] parts(GuiGraphics g,Font font,Style st,int baseX,int baseY,int avail,int maxRows,float a){int row=0,cursor=0,used=1,max=0; for(Part p:shown.parts()){var text=p.label().m_6881_().m_130948_(st); var key=p.key()==null?null:Component.m_237113_(p.key()).m_130948_(st); int keyW=key==null?0:font.m_92852_(key)+6,label=keyW==0?0:keyW+3,w=font.m_92852_(text);
        // A part wraps to a new row only if it overflows and another row is still allowed;
        // otherwise it stays and is truncated.
        if(cursor>0&&cursor+9+label+w>avail&&row+1<maxRows){row++;cursor=0;}
        // Layout stops at the first part that has 8 pixels or less left for its label.
        int start=cursor>0?cursor+9:0, room=avail-start-label; if(room<=8)break; int y=baseY+row*PARTS_ROW;
        if(g!=null){if(cursor>0)g.m_280509_(baseX+cursor+3,y+4,baseX+cursor+5,y+6,color(0x5A6E7C,a)); if(key!=null){ChampionsMenuTheme.plate(g,baseX+start,y-1,keyW,11,2,color(0x2B4253,a));g.m_280509_(baseX+start+1,y+9,baseX+start+keyW-1,y+10,color(shown.accent(),a*0.6F));g.m_280614_(font,key,baseX+start+3,y+1,color(0xEAF4F7,a),false);} g.m_280649_(font,Language.m_128107_().m_5536_(font.m_92854_(text,room)),baseX+start+label,y+1,color(key!=null?0xA7BBC5:0xD8E4EA,a),false);} cursor=start+label+Math.min(room,w);max=Math.max(max,cursor);used=row+1;}
        // The prompt key needs PROMPT pixels plus a 6-pixel gap and may overhang avail by 2; if it
        // still does not fit, it is left out.
        if(shown.prompt()>=0){if(cursor>0&&cursor+6+PROMPT>avail+2&&row+1<maxRows){row++;cursor=0;} int start=cursor>0?cursor+6:0;
            if(start+PROMPT<=avail+2){if(g!=null){RenderSystem.setShaderColor(1,1,1,a);ChampionsCombatIndicator.drawEscapeKey(g,baseX+start,baseY+row*PARTS_ROW-2,shown.prompt(),PROMPT);RenderSystem.setShaderColor(1,1,1,1);} max=Math.max(max,start+PROMPT);used=row+1;}}
        // Returns {rows used, widest cursor}; rows is at least 1 even with no parts.
        return new int[]{used,max};}

    private static float clamp(float v){return Math.max(0,Math.min(1,v));}
    private static int color(int rgb,float a){return ((int)(255*Math.max(0,Math.min(1,a)))<<24)|(rgb&0xFFFFFF);}
}
