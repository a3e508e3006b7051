/*
 * Keeps up to 32 notification cards keyed by id, in insertion order, and draws the first three
 * into slots "toast0" to "toast2" with fade-in and fade-out. enqueue adds a card or refreshes an
 * existing one. frame(hidden) pushes card timing forward while the overlay is hidden so cards do
 * not run out unseen, and starts a short return fade afterwards. The overlay drops expired cards
 * each frame and clears them all when the player or level changes.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class ChampionsNotificationHUD {
    /**
     * deadline is the creation time plus the lifetime; hidden adds up the time the card spent
     * shifted while hidden.
     */
    private static final class Card { String title,description; long created=System.nanoTime(),deadline,hidden; int color; Card(String t,String d,int l,int c){title=t;description=d;deadline=created+HudNoticeLifetime.durationNanos(l);color=c;} }
    private static final Map<String, Card> cards = new LinkedHashMap<>();
    private ChampionsNotificationHUD(){}

    /**
     * When 32 cards exist, new ids are dropped. A repeated id keeps its colour and position, and
     * its deadline can only be extended.
     */
    public static void enqueue(String id,String title,String description,int durationTicks,int color){ if(cards.size()>=32&&!cards.containsKey(id))return; Card old=cards.get(id); if(old!=null){old.title=title;old.description=description;old.deadline=Math.max(old.deadline,System.nanoTime()+HudNoticeLifetime.durationNanos(durationTicks));return;} cards.put(id,new Card(title,description,durationTicks,color)); }
    public static void remove(String id){ cards.remove(id); }
    public static int pendingVisible(){ return Math.min(3,cards.size()); }
    /**
     * index follows insertion order. Example: with 9 px lines, one title line and three
     * description lines give 18+9+27 = 54; an index past the end gives 0.
     */
    public static int measuredHeight(int index,int width){ Card c=cards.values().stream().skip(index).findFirst().orElse(null); if(c==null)return 0; Font f=Minecraft.m_91087_().f_91062_; return 18+Math.min(2,f.m_92923_(text(c.title),width-20).size())*f.f_92719_+Math.min(4,f.m_92923_(text(c.description),width-20).size())*f.f_92719_; }

    /**
     * hiddenSince and level are left as they are; hiddenFrame=0 makes the next hidden frame start
     * a fresh hidden span.
     */
    public static void clear(){cards.clear();last=0;hiddenFrame=0;shownAgain=0;}
    private static long last,hiddenFrame,hiddenSince,shownAgain;
    private static Object level;
    private static final long STALE_HIDDEN = 15_000_000_000L;
    private static final long MAX_SLEEP_SHIFT = 250_000_000L;
    private static final long RETURN_MIN_HIDE = 150_000_000L;
    private static final long RETURN_FADE = 180_000_000L;
    /**
     * Expected once per frame with the overlay's hidden state; timing shifts only happen between
     * consecutive hidden frames.
     */
    public static void frame(boolean hidden){
        long now=System.nanoTime();
        if(!hidden){
            // The return fade starts only after being hidden for at least 150 ms, so brief
            // flickers do not dim the cards.
            if(hiddenFrame!=0&&now-hiddenSince>=RETURN_MIN_HIDE)shownAgain=now;
            hiddenFrame=0;
            return;
        }
        // The first hidden frame only records the start. Each later hidden frame shifts cards by
        // the gap, capped at 250 ms, so a 2 s stall adds only 250 ms; cards shifted more than 15 s
        // in total are removed.
        if(hiddenFrame==0)hiddenSince=now;
        else if(!cards.isEmpty()){
            // While hidden, cards are shifted forward in time so they do not expire unseen.
            long elapsed=Math.min(MAX_SLEEP_SHIFT,Math.max(0,now-hiddenFrame));
            for(Card c:cards.values()){c.created+=elapsed;c.deadline+=elapsed;c.hidden+=elapsed;}
            cards.values().removeIf(c->c.hidden>STALE_HIDDEN);
        }
        hiddenFrame=now;
    }
    public static void expire(){ long now=System.nanoTime(); cards.values().removeIf(e -> HudNoticeLifetime.expired(e.deadline, now)); }
    private static Component text(String v){ return Component.m_237113_(v).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())); }
    public static final IGuiOverlay HUD_NOTIFICATIONS=(gui,g,pt,w,h)->{
        Minecraft mc=Minecraft.m_91087_();
        // No player means no world, so all cards and the stored level are dropped.
        if(mc.f_91074_==null){clear();level=null;return;}
        if(level!=null&&level!=mc.f_91073_)clear();
        level=mc.f_91073_;
        long now=System.nanoTime();
        expire();
        if(!ChampionsOverlayFrame.visible())return;
        int i=0; boolean reduced=ConfigManager.getUserConfig().isChampionsReducedMotion();
        // Ramps from 0 to 1 over 180 ms after the overlay is shown again, and stays at 1 when it
        // was never hidden long.
        double world=shownAgain==0?1:Math.min(1,Math.max(0,now-shownAgain)/(double)RETURN_FADE);
        // Opacity is the smallest of the fade-in (age/180 ms), the fade-out (time left/180 ms) and
        // the return factor; a card with 90 ms left draws at 0.5. Cards below 0.02 are skipped but
        // still use up their slot index.
        for(Card c:cards.values()){if(i>=3)break;OverlayPacking.Box b=ChampionsOverlayFrame.slot("toast"+i++);if(b==null)continue;long age=Math.max(0,now-c.created)/1_000_000;long left=Math.max(0,c.deadline-now)/1_000_000;float a=reduced?1:(float)Math.min(world,Math.min(1,Math.min(age/180.0,left/180.0)));if(a<.02f)continue;draw(g,b.x(),b.y(),b.width(),b.height(),c,a);}
    };

    private static void draw(GuiGraphics g,int x,int y,int w,int h,Card c,float a){
        // Description lines start 4 px below the title lines, which are capped at two; at most
        // four description lines are drawn.
        Font f=Minecraft.m_91087_().f_91062_; ChampionsMenuTheme.panel(g,x,y,w,h,c.color,a); int yy=y+8;
        for(FormattedCharSequence s:f.m_92923_(text(c.title),w-20).stream().limit(2).toList()){g.m_280649_(f,s,x+10,yy,ChampionsMenuTheme.alpha(c.color,a),false);yy+=f.f_92719_;}
        List<FormattedCharSequence> lines=f.m_92923_(text(c.description),w-20); for(int i=0;i<Math.min(4,lines.size());i++)g.m_280649_(f,lines.get(i),x+10,yy+4+i*f.f_92719_,ChampionsMenuTheme.alpha(0xFFE4EDF3,a),false);
    }
}
