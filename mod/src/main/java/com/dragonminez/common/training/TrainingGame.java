/*
 * Simulates one of five minigames tick by tick from a seeded Random and per-tick input, so an
 * equal seed, config and input stream replay the same session. step updates the shared idle
 * tracking and then dispatches on id to one routine, which mutates the shared targets, marker,
 * progress, levels and score. The routines grade play through sample and outcome, which feed
 * efficiency, and they stop the game by setting finished, after which step does nothing.
 */
package com.dragonminez.common.training;

import com.dragonminez.common.config.TrainingConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Deterministic minigame simulation driven by a seed and per-tick input. */
public final class TrainingGame {
    public static final Set<String> IDS = Set.of("rhythm", "control", "memory", "precision", "gravity");
    /**
     * Rhythm reads direction as the lane, distance as the travel left toward zero, and hold and
     * held as the hold length and the ticks held so far. Precision reads x and y as the position
     * and distance as a shrinking ring radius.
     */
    public static final class Target { public final int direction; public final int x, y; public double distance; public final int hold; public int held; public boolean activated; Target(int d,int x,int y,double dist,int h){direction=d;this.x=x;this.y=y;distance=dist;hold=h;}}
    public final String id; private final TrainingConfig config; private final Random random;
    public final List<Target> targets = new ArrayList<>(); public final List<Integer> pattern = new ArrayList<>();
    public int ticks,levels,activeTicks,showTicks,patternIndex,neededSide,score; public double marker=100,zone=100,zoneWidth,progress; public boolean finished;
    private int spawnTicks,direction=1,directionTicks=30,levelTicks,threshold,memoryPreviewTicks,lastInput=-10000,previousHeld; private double quality; private int samples; private final Deque<Boolean> outcomes=new ArrayDeque<>();
    /**
     * Every game's fields are set up whatever the id. Memory and gravity draw from the seeded
     * Random here, before the first step.
     */
    public TrainingGame(String id, long seed, TrainingConfig cfg){ if(!IDS.contains(id)) throw new IllegalArgumentException("Unknown training"); this.id=id; random=new Random(seed); config=cfg; zoneWidth=cfg.getControl().getBaseZoneWidth(); levelTicks=Math.max(20,cfg.getControl().getLevelTimeLimitTicks()); score=cfg.getPrecision().getStartingScore(); threshold=score+Math.max(1,cfg.getPrecision().getLevelUpScoreBase()); if(id.equals("memory")) sequence(); if(id.equals("gravity")){marker=20;neededSide=random.nextBoolean()?0:3;} }
    /**
     * Input means a press, a change in the held mask or a click, and engaged means the last input
     * was at most idleTicks ago. The session cap ends the game before dispatch, so the capped tick
     * runs no game logic.
     */
    public void step(int held,int pressed,boolean click,int mx,int my){if(finished)return;ticks++; if((pressed!=0)||held!=previousHeld||click)lastInput=ticks;previousHeld=held;boolean engaged=ticks-lastInput<=config.getTrainingReward().getIdleTicks(); if(ticks>=config.getTrainingReward().getMaximumSessionTicks()){finished=true;return;} switch(id){case"rhythm"->rhythm(held,pressed,engaged);case"control"->control(held,engaged);case"memory"->memory(pressed,engaged);case"precision"->precision(click,mx,my,engaged);case"gravity"->gravity(pressed,engaged);default->throw new IllegalStateException();}}
    public double efficiency(){return samples==0?0:Math.max(0,Math.min(1,quality/samples));}
    public double levelProgress(){return Math.max(0,Math.min(1,switch(id){case"rhythm"->progress/Math.max(1,config.getRhythm().getProgressMax());case"control"->progress/Math.max(1,config.getControl().getHoldDurationTicks());case"gravity"->progress/Math.max(1,config.getGravity().getHoldDurationTicks());case"memory"->(double)patternIndex/Math.max(1,pattern.size());case"precision"->(double)score/Math.max(1,threshold);default->0;}));}
    /**
     * outcome keeps the last limit results, with limit clamped to 1..100, and ends the game once
     * misses of them had zero quality. For example, limit 10 and misses 3 end it on the third zero
     * among the last ten. sample alone never ends the game.
     */
    private void sample(double q){quality+=Math.max(0,Math.min(1,q));samples++;} private void outcome(double q,int limit,int misses){sample(q);outcomes.addLast(q>0);while(outcomes.size()>Math.max(1,Math.min(100,limit)))outcomes.removeFirst();if(outcomes.stream().filter(o->!o).count()>=Math.max(1,misses))finished=true;}
    /**
     * levels/2 is integer division, so with a base of 4 and 1 per level the length is 4 at levels
     * 0-1 and 5 at levels 2-3, clamped to 1..32.
     */
    private void sequence(){pattern.clear();patternIndex=0;var x=config.getMemory();int n=Math.max(1,Math.min(32,x.getBaseSequenceLength()+(levels/2*x.getSequenceLengthPerLevel())));for(int i=0;i<n;i++)pattern.add(random.nextInt(4));showTicks=Math.max(5,Math.max(x.getMinShowTicks(),x.getBaseShowTicks()-levels*x.getShowTicksDecreasePerLevel()));}
    /**
     * Input is ignored during the preview, and preview ticks join activeTicks only when the
     * pattern is completed. Pressed bits 0-3 are checked in order, so one wrong symbol ends the
     * game. Being idle for longer than idleTicks plus 200 also ends it, once past tick 240.
     */
    private void memory(int p,boolean e){if(showTicks>0){showTicks--;memoryPreviewTicks++;return;} if(e)activeTicks++; for(int i=0;i<4;i++)if((p&(1<<i))!=0){boolean ok=pattern.get(patternIndex)==i;sample(ok?1:0);if(!ok){finished=true;return;} if(++patternIndex==pattern.size()){activeTicks+=memoryPreviewTicks;memoryPreviewTicks=0;levels++;sequence();return;}} if(ticks-lastInput>config.getTrainingReward().getIdleTicks()+200&&ticks>240)finished=true;}
    /**
     * The zone may flip direction every 30 ticks and bounces off the bar ends. Held bit 0 lowers
     * the marker value and bit 3 raises it. The level timer is checked before the level-up, so a
     * timeout on the tick that reaches holdDurationTicks still ends the game.
     */
    private void control(int h,boolean e){var x=config.getControl();double bar=Math.max(40,x.getBarWidth());if(--directionTicks<=0){directionTicks=30;if(random.nextBoolean())direction=-direction;}double current=Math.max(4,Math.max(x.getMinZoneWidth(),x.getBaseZoneWidth()-levels*x.getZoneWidthDecreasePerLevel()));zoneWidth=Math.min(bar,current);zone+=direction*Math.max(.1,x.getBaseZoneSpeed()+levels*x.getZoneSpeedPerLevel());if(zone<zoneWidth/2){zone=zoneWidth/2;direction=1;}if(zone>bar-zoneWidth/2){zone=bar-zoneWidth/2;direction=-1;}if((h&1)!=0)marker-=Math.max(.1,x.getMarkerSpeed());if((h&8)!=0)marker+=Math.max(.1,x.getMarkerSpeed());marker=Math.max(0,Math.min(bar,marker));boolean in=Math.abs(marker-zone)<=zoneWidth/2;if(e){activeTicks++;sample(in?1:0);}progress=in?progress+1:Math.max(0,progress-Math.max(0,x.getBaseProgressLossPerTick()+(levels*x.getProgressLossPerLevel())));if(--levelTicks<=0)finished=true;if(progress>=Math.max(1,x.getHoldDurationTicks())){levels++;progress=0;levelTicks=Math.max(20,x.getLevelTimeLimitTicks());}}
    /**
     * A tap on the requested side (bit 0 or 3) reduces marker by risePerTap and redraws the side,
     * which may come up the same. A tap on the other side adds gravity times the wrong-press
     * multiplier. The player is in control while marker is below the control line, and reaching
     * the bar height ends the game.
     */
    private void gravity(int p,boolean e){var x=config.getGravity();double h=Math.max(40,x.getBarHeight());double g=Math.max(.1,x.getBaseGravity()+levels*x.getGravityPerLevel());for(int side:new int[]{0,3})if((p&(1<<side))!=0){if(side==neededSide){marker=Math.max(0,marker-x.getRisePerTap());neededSide=random.nextBoolean()?0:3;}else marker+=g*Math.max(0,x.getWrongPressDescentMultiplier());}marker+=g;boolean in=marker<h*Math.max(.05,Math.min(.95,x.getControlLineFraction()));if(e){activeTicks++;sample(in?1:0);}progress=in?progress+1:Math.max(0,progress-x.getProgressLossPerTick());if(marker>=h)finished=true;if(progress>=Math.max(1,x.getHoldDurationTicks())){levels++;progress=0;marker=20;}}
    /**
     * The spawn countdown resets only when a spawn happens, so a full board spawns again as soon
     * as a slot frees. A click picks, among the targets in reach, the one whose ring is closest to
     * targetRadius. A target resolves when clicked or when its ring passes targetRadius minus
     * goodWindow, and unclicked ones cost missPenalty. A click that hits nothing only samples 0.
     */
    private void precision(boolean click,int mx,int my,boolean e){var x=config.getPrecision();if(--spawnTicks<=0&&targets.size()<Math.max(1,Math.min(8,x.getMaxCircles()))){targets.add(new Target(0,35+random.nextInt(250),35+random.nextInt(110),x.getOuterRingRadius(),0));if(targets.size()<Math.max(1,Math.min(8,x.getMaxCircles()))&&random.nextDouble()<x.getBurstChance()){targets.add(new Target(0,35+random.nextInt(250),35+random.nextInt(110),x.getOuterRingRadius(),0));}spawnTicks=Math.max(2,x.getSpawnIntervalTicks());}if(e&&!targets.isEmpty())activeTicks++;Target hit=null;if(click)for(Target t:targets){if(Math.abs(mx-t.x)<=x.getTargetRadius()&&Math.abs(my-t.y)<=x.getTargetRadius()&&(hit==null||Math.abs(t.distance-x.getTargetRadius())<Math.abs(hit.distance-x.getTargetRadius())))hit=t;}Iterator<Target> it=targets.iterator();while(it.hasNext()){Target t=it.next();double d=Math.abs(t.distance-x.getTargetRadius());if(t==hit||t.distance<=x.getTargetRadius()-x.getGoodWindow()){double q=t!=hit?0:d<=x.getPerfectWindow()?1:d<=x.getGoodWindow()?config.getTrainingReward().getGoodEfficiency():0;outcome(q,x.getLoseMissWindow(),x.getLoseMissThreshold());score+=q==1?x.getPerfectPoints():q>0?x.getGoodPoints():-x.getMissPenalty();it.remove();}else t.distance-=Math.max(.1,x.getBaseRingSpeed()+levels*x.getRingSpeedPerLevel());}if(click&&hit==null)sample(0);if(score<0)finished=true;if(score>=threshold){levels++;threshold+=Math.max(1,x.getLevelUpScorePerLevel()*(levels+1));}}
    /**
     * A spawn in a lane that holds a hold note is skipped but still resets the countdown. Plain
     * notes resolve on the press. Hold notes resolve on release or when full and are graded
     * held/hold, so a hold of 40 released after 10 gives 0.25. A press without the lane held on
     * that tick resolves the hold at once with 0. Notes that pass -goodWindow count as misses.
     */
    private void rhythm(int h,int p,boolean e){var x=config.getRhythm();progress=Math.max(0,progress-x.getProgressDecayPerTick());if(spawnTicks--<=0&&targets.size()<24){int direction=random.nextInt(4);if(targets.stream().noneMatch(n->n.hold>0&&n.direction==direction)){boolean hold=random.nextDouble()<x.getHoldNoteChance();targets.add(new Target(direction,random.nextBoolean()?1:-1,random.nextInt(2),x.getNoteTravelDistance(),hold?Math.max(1,x.getHoldDurationTicks()):0));if(!hold&&random.nextDouble()<x.getDoubleNoteChance())targets.add(new Target(random.nextInt(4),random.nextBoolean()?1:-1,random.nextInt(2),x.getNoteTravelDistance()+x.getDoubleNoteGap(),0));}spawnTicks=Math.max(2,Math.max(x.getMinSpawnIntervalTicks(),x.getBaseSpawnIntervalTicks()-levels*x.getSpawnIntervalDecreasePerLevel()));}if(e&&!targets.isEmpty())activeTicks++;for(int d=0;d<4;d++)if((p&(1<<d))!=0){Target best=null;for(Target t:targets)if(!t.activated&&t.direction==d&&Math.abs(t.distance)<=x.getGoodWindow()&&(best==null||Math.abs(t.distance)<Math.abs(best.distance)))best=t;if(best==null){sample(0);progress=Math.max(0,progress-x.getProgressLossOnMiss());}else{double q=Math.abs(best.distance)<=x.getPerfectWindow()?1:config.getTrainingReward().getGoodEfficiency();if(best.hold>0)best.activated=true;else{targets.remove(best);outcome(q,x.getLoseMissWindow(),x.getLoseMissThreshold());}progress+=q==1?x.getProgressGainPerfect():x.getProgressGainGood();}}Iterator<Target> it=targets.iterator();while(it.hasNext()){Target t=it.next();if(t.activated){if((h&(1<<t.direction))!=0)t.held++;if(!((h&(1<<t.direction))!=0&&t.held<t.hold)){outcome((double)t.held/t.hold,x.getLoseMissWindow(),x.getLoseMissThreshold());progress+=x.getProgressGainHold()*t.held/t.hold;it.remove();}}else{t.distance-=Math.max(.1,x.getBaseNoteSpeed()+levels*x.getNoteSpeedPerLevel());if(t.distance<-x.getGoodWindow()){outcome(0,x.getLoseMissWindow(),x.getLoseMissThreshold());progress=Math.max(0,progress-x.getProgressLossOnMiss());it.remove();}}}if(progress>=Math.max(1,x.getProgressMax())){levels++;progress=x.getProgressOnLevelUp();}}
}
