/*
 * Builds up to four tracker rows from the tracked missions (focused one first), native quests and
 * API tasks, then draws each row as a panel with its title, objective text, progress count and an
 * animated bar. measure() rebuilds the rows and stores them as an immutable list, while
 * HUD_MISSIONS draws that list into the "tracker" slot and reserves its rectangle. Per-id Motion
 * state is shared by both paths and drives fade-in, the 800 ms fade-out of rows that drop out, and
 * eased bar progress. A change of world clears all Motion state.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsCoreHudLayoutBridge;
import com.dragonminez.champions.client.ChampionsMissionClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.ChampionsVisualClientState;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.network.MissionSnapshotS2C;
import com.dragonminez.client.events.ChampionsPanelPolicy;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class ChampionsMissionHUD {
    /**
     * MAX_ENTRIES caps the rows from every source, fading leftovers included; ROW_GAP is added
     * after every row and subtracted once at the end.
     */
    private static final int WIDTH = 208, ROW_GAP = 3, MAX_ENTRIES = 4;
    private static final Style FONT_STYLE = Style.f_131099_.m_131150_(ResourceLocation.fromNamespaceAndPath("dragonminez","smooth"));
    /**
     * Written by measure() and read by the overlay; it is always replaced by a new immutable list
     * and never edited in place.
     */
    private static List<Entry> measured = List.of();
    private static int measuredWidth = 240;
    private static boolean compact;
    private static final Map<String, Motion> motion = new HashMap<>();
    /**
     * Held only for an identity check against the current level, so a new world drops Motion state
     * from the old one.
     */
    private static Object world;
    private ChampionsMissionHUD(){}
    /**
     * measure() calls this with dense=false, so compact mode only holds if layout is called again
     * after measure().
     */
    public static void layout(int width, boolean dense){ measuredWidth = Math.max(1,width); compact = dense; }

    public static void measure(int w){
        layout(w,false);
        Minecraft mc = Minecraft.m_91087_();
        if (world!=mc.f_91073_){ world=mc.f_91073_; motion.clear(); }
        if (mc.f_91074_ == null || !ChampionsMissionClientState.trackerVisible()) { measured=List.of(); motion.clear(); return; }
        // Ids prefixed "native:" have the 7-character prefix stripped before lookup; either add
        // method may add nothing, so the loop stops only once four rows exist.
        List<Entry> rows = new ArrayList<>(); for (String id : orderedTracked()) { if (id.startsWith("native:")) addNative(rows,id.substring(7)); else addExternal(rows,id); if(rows.size()>=MAX_ENTRIES)break; }
        // API tasks only fill slots left after tracked ids, and a task is marked focused only when
        // it becomes the first row.
        for (ChampionsVisualClientState.Task t : ChampionsVisualClientState.tasks()) { if(rows.size()>=MAX_ENTRIES)break; rows.add(new Entry("api:"+t.id(),t.title(),t.description(),t.progress(),t.required(),rows.isEmpty(),false)); }
        // A new Motion starts at the current progress, so a new row's bar does not animate up from
        // zero; resetting removed to 0 revives a row that was fading out, and changed marks when
        // the progress last moved.
        Set<String> live = new HashSet<>(); for (Entry r : rows) { live.add(r.id); Motion m = motion.computeIfAbsent(r.id, ignored -> new Motion(r.progress)); m.last=r; m.removed=0; if(m.progress!=r.progress){ m.progress=r.progress; m.changed=System.nanoTime(); } }
        // now is read once so that every fading row below is measured against the same time; a row
        // gone for more than 800 ms is forgotten, otherwise its last Entry is re-added, with
        // completion text and progress equal to required when the mission is finished.
        long now = System.nanoTime();
        // Rows that dropped out keep fading for a short while before being forgotten.
        for(Iterator<Map.Entry<String,Motion>> it=motion.entrySet().iterator(); it.hasNext();){ Map.Entry<String,Motion> item=it.next(); Motion m=item.getValue(); if(live.contains(item.getKey()))continue; if(m.removed==0)m.removed=now; if(now-m.removed>800_000_000L||m.last==null){it.remove();continue;} if(rows.size()<MAX_ENTRIES){Entry e=m.last; boolean done=completed(e.id); rows.add(done?new Entry(e.id,e.title,Component.m_237115_("gui.dragonminez.champions.tracker.complete").getString(),e.required,e.required,e.focused,e.saga):e);} }
        measured=List.copyOf(rows);
    }

    /**
     * Native ids check the player's quest data; other ids count as complete when the snapshot
     * status is COMPLETED or CLAIMED, and a missing snapshot counts as not complete.
     */
    private static boolean completed(String id){ if(id.startsWith("native:")) return StatsProvider.get(StatsCapability.INSTANCE, Minecraft.m_91087_().f_91074_).map(s->s.getPlayerQuestData().isQuestCompleted(id.substring(7))).orElse(false); MissionSnapshotS2C.WireMission m=ChampionsMissionClientState.find(id); return m!=null&&("COMPLETED".equals(m.status())||"CLAIMED".equals(m.status())); }
    /**
     * Example: two rows of 27 px give 27+3+27+3-3 = 57; an empty list gives max(0,-3) = 0.
     */
    public static int measuredHeight(){ return Math.max(0, measured.stream().mapToInt(e->entryHeight(e)+ROW_GAP).sum()-ROW_GAP); }
    private static boolean expanded(Entry e){ return e.focused && !compact; }
    private static Component styled(String value){ return Component.m_237113_(value == null ? "" : value).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())); }
    /**
     * A description that matches the title, ignoring case and outer whitespace, is not drawn.
     */
    private static boolean redundant(Entry e){ return e.title.strip().equalsIgnoreCase(e.description.strip()); }
    /**
     * Collapsed rows take 18 px plus one line. Expanded rows take 25 px, plus up to two title
     * lines and up to two description lines, plus 18 px for the bar area when required > 0. With 9
     * px lines, one title line and two description lines: 25+9+18+18 = 70.
     */
    private static int entryHeight(Entry e){ Font f=Minecraft.m_91087_().f_91062_; if(!expanded(e)) return 18+f.f_92719_; int title=Math.min(2,f.m_92923_(styled(e.title), Math.max(20,measuredWidth-24)).size()), desc=e.focused&&!redundant(e)&&!e.description.isBlank()?Math.min(2,f.m_92923_(styled(e.description), Math.max(20,measuredWidth-24)).size()):0; return 25+title*f.f_92719_+desc*f.f_92719_+(e.required>0?18:0); }
    /**
     * The LinkedHashSet puts the focused id first and drops its repeat from the tracked list; a
     * focused id that is not tracked is left out.
     */
    private static List<String> orderedTracked(){ Set<String> out=new LinkedHashSet<>(); String f=ChampionsMissionClientState.focused(); if(f!=null&&ChampionsMissionClientState.tracked().contains(f)) out.add(f); out.addAll(ChampionsMissionClientState.tracked()); return List.copyOf(out); }
    /**
     * Only ACTIVE missions are shown. The row uses the first objective whose progress is below its
     * required count, and missing progress entries count as 0. Example: progress [5,2] against
     * required [5,4] picks index 1 and shows 2 / 4. If every objective is done, idx stays 0, and
     * the mission description is used only when there are no objectives.
     */
    private static void addExternal(List<Entry> out,String id){ MissionSnapshotS2C.WireMission m=ChampionsMissionClientState.find(id); if(m==null||!"ACTIVE".equals(m.status()))return; int idx=0; for(int i=0;i<m.objectives().size();i++){int p=i<m.progress().size()?m.progress().get(i):0; if(p<m.objectives().get(i).required()){idx=i;break;}} String desc=idx<m.objectives().size()?ChampionsMissionClientState.selectedText(m.objectives().get(idx).text()):ChampionsMissionClientState.selectedText(m.description()); int p=idx<m.progress().size()?m.progress().get(idx):0, r=idx<m.objectives().size()?m.objectives().get(idx).required():0; out.add(new Entry(id,ChampionsMissionClientState.selectedText(m.title()),desc,p,r,idEqualsFocused(id),false)); }
    /**
     * Unknown quests are skipped, as are unaccepted quests that are not saga quests. An unaccepted
     * saga quest shows guidance text with 0/0, so no bar is drawn; an accepted quest shows its
     * first incomplete objective.
     */
    private static void addNative(List<Entry> out,String id){ StatsProvider.get(StatsCapability.INSTANCE, Minecraft.m_91087_().f_91074_).ifPresent(s->{ var q=s.getPlayerQuestData(); var quest=QuestRegistry.getClientQuest(id); if(quest==null)return; if(!q.isQuestAccepted(id)&&!quest.isSagaQuest())return; if(!q.isQuestAccepted(id)){ String g=guidanceText(id,Minecraft.m_91087_()); out.add(new Entry("native:"+id,LocalizationUtil.localizedOrReadableText(quest.getTitle()),g,0,0,idEqualsFocused("native:"+id),true)); return; } int idx=firstNativeIncompleteObjective(quest,q,id), r=idx<quest.getObjectives().size()?quest.getObjectiveRequired(q,id,idx):0; out.add(new Entry("native:"+id,LocalizationUtil.localizedOrReadableText(quest.getTitle()),LocalizationUtil.localizedOrReadableText(idx<quest.getObjectives().size()?QuestTextFormatter.describeObjective(quest.getObjectives().get(idx)).getString():quest.getDescription()),q.getObjectiveProgress(id,idx),r,idEqualsFocused("native:"+id),true)); }); }
    private static boolean idEqualsFocused(String id){ return id != null && id.equals(ChampionsMissionClientState.focused()); }
    /**
     * Guidance held for a different quest is treated as searching; TRAVEL with a target adds the
     * rounded distance from the player to that target.
     */
    private static String guidanceText(String questId, Minecraft mc){ var g=SagaGuidanceClientState.get(); if(!questId.equals(g.questId())) return Component.m_237115_("gui.dragonminez.story.hud.searching").getString(); return switch(g.state()){ case SEARCHING -> Component.m_237115_("gui.dragonminez.story.hud.searching").getString(); case NOT_FOUND -> Component.m_237110_("gui.dragonminez.story.hud.not_found", readable(g.locationLabel())).getString(); case WRONG_DIMENSION -> Component.m_237110_("gui.dragonminez.story.hud.dimension", readable(g.dimension())).getString(); case READY -> Component.m_237115_("gui.dragonminez.story.hud.ready").getString(); case TRAVEL -> g.target()==null ? Component.m_237110_("gui.dragonminez.story.hud.travel", readable(g.locationLabel())).getString() : Component.m_237110_("gui.dragonminez.story.hud.travel_distance", readable(g.locationLabel()), Math.round(mc.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(g.target())))).getString(); default -> Component.m_237115_("gui.dragonminez.story.hud.searching").getString(); }; }
    private static Component readable(String raw){ return raw==null || raw.isBlank() ? Component.m_237119_() : LocalizationUtil.localizedOrReadable(raw); }
    /**
     * Returns the last objective index when all are done, or 0 when the quest has no objectives.
     */
    private static int firstNativeIncompleteObjective(Quest q, PlayerQuestData data, String id){ for(int i=0;i<q.getObjectives().size();i++) if(data.getObjectiveProgress(id,i)<q.getObjectiveRequired(data,id,i)) return i; return Math.max(0,q.getObjectives().size()-1); }
    /**
     * Saga rows and mission rows use different accent colours. Opacity ramps up over 180 ms from
     * the Motion's creation and is multiplied by the share of the 800 ms fade-out still left;
     * reduced motion skips only the ramp-up. The returned height lets the caller stack rows.
     */
    private static int renderEntry(GuiGraphics g, Minecraft mc, Entry e, int x, int y){ int h=entryHeight(e), w=measuredWidth; int color=e.saga?0xFFEB9B7D:0xFF92CBA8; Motion m=motion.computeIfAbsent(e.id,ignored->new Motion(e.progress)); long now=System.nanoTime(); boolean reduced=ConfigManager.getUserConfig().isChampionsReducedMotion(); float life=reduced?1:Math.min(1,(now-m.created)/180_000_000f); if(m.removed>0)life*=Math.max(0,1-(now-m.removed)/800_000_000f); ChampionsMenuTheme.panel(g,x,y,w,h,color,(e.focused?1:.82f)*life); Font f=mc.f_91062_;
 if(expanded(e)) g.m_280614_(f, Component.m_237115_(e.saga?"gui.dragonminez.champions.tracker.saga":"gui.dragonminez.champions.tracker.mission").m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())), x+10, y+7, fade(color,life), false);
 // Collapsed rows put the count on the title line, so the title loses the count's width plus 10
 // px, and the count is cut to half the inner width.
 int yy=y+(expanded(e)?20:6); Component right=styled(ellipsize(f, e.progress+" / "+e.required,expanded(e)?w-20:Math.max(1,(w-24)/2))); int rw=!expanded(e) && e.required>0?f.m_92852_(right)+10:0;
 for(FormattedCharSequence s:f.m_92923_(styled(e.title), Math.max(1,w-24-rw)).stream().limit(expanded(e)?2:1).toList()){g.m_280649_(f,s,x+10,yy,fade(0xFFE4EDF3,life),false);yy+=f.f_92719_;}
 if(expanded(e)&&!redundant(e)) for(FormattedCharSequence s:f.m_92923_(styled(e.description), Math.max(1,w-24)).stream().limit(2).toList()){g.m_280649_(f,s,x+10,yy,fade(0xFF8C9DAC,life),false);yy+=f.f_92719_;}
 // The bar eases toward the real progress with factor 1-exp(-11.9*dt). At 60 fps, dt ≈ 0.0167 s
 // and each frame closes about 18% of the gap. dt is capped at 0.25 s, and the first frame assumes
 // 1/60 s. The fill ratio is clamped to 0..1, and a highlight shows for 450 ms after progress
 // changes.
 if(e.required>0){g.m_280614_(f,right,x+w-10-f.m_92852_(right),y+(expanded(e)?h-16:6),fade(color,life),false); float dt=m.drawn==0?0.016666668f:Math.min(.25f,Math.max(0,(now-m.drawn)/1_000_000_000f)); m.drawn=now; m.displayed=reduced?e.progress:m.displayed+(e.progress-m.displayed)*(1-(float)Math.exp(-11.9f*dt)); int end=x+10+Math.round((w-20)*Mth.m_14036_(m.displayed/e.required,0,1)); g.m_280509_(x+10,y+h-4,x+w-10,y+h-3,fade(0xFF263744,life)); g.m_280509_(x+10,y+h-4,end,y+h-3,fade(color,life)); if(!reduced&&now-m.changed<450_000_000L) g.m_280509_(x+10,y+h-6,end,y+h-4,fade(0x5592CBA8,life)); }
 return h; }
    /**
     * Drops one code point at a time until the text plus the ellipsis fits; returns "" when even
     * the ellipsis alone is too wide.
     */
    private static String ellipsize(Font font,String value,int width){ if(value==null)return ""; if(font.m_92852_(styled(value))<=width)return value; String mark="…"; while(!value.isEmpty()&&font.m_92852_(styled(value+mark))>width) value=value.substring(0,value.offsetByCodePoints(value.length(),-1)); return font.m_92852_(styled(mark))<=width?value+mark:""; }
    /**
     * Scales the alpha byte with a floor of 4, so 0xFF at opacity 0.5 becomes 127 and opacity 0
     * still gives 4.
     */
    private static int fade(int color,float opacity){ int a=Math.max(4,(int)((color>>>24)*opacity)); return a<<24|color&0xFFFFFF; }
    private record Entry(String id,String title,String description,int progress,int required,boolean focused,boolean saga){}
    private static final class Motion{int progress;long changed=System.nanoTime(),created=changed,removed;long drawn;float displayed;Entry last;Motion(int p){progress=p;displayed=p;}}
    /**
     * Draws nothing while a screen is open, with no player, or when the tracker is hidden. The
     * reserved rectangle runs from the slot top to the bottom of the last drawn row.
     */
    public static final IGuiOverlay HUD_MISSIONS = (gui,g,pt,w,h)->{ Minecraft mc=Minecraft.m_91087_(); if(mc.f_91080_!=null||mc.f_91066_.f_92063_||mc.f_91074_==null||!ChampionsMissionClientState.trackerVisible())return; OverlayPacking.Box b=ChampionsOverlayFrame.slot("tracker"); if(b==null||mc.f_91066_.f_92062_)return; int x=b.x(),y=b.y(),yy=y; for(Entry e:measured){yy+=renderEntry(g,mc,e,x,yy)+ROW_GAP;} ChampionsCoreHudLayoutBridge.reserve(new ChampionsPanelPolicy.Rect(x,y,x+measuredWidth,yy-ROW_GAP)); };
}
