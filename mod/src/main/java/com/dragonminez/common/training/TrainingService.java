/*
 * Runs server-side training minigames, with at most one session per player in a static map keyed
 * by UUID. A validated start builds a seeded TrainingGame and TP budget, then sends the seed and
 * encoded config to the client. Later inputs are queued under strict sequence numbers and replayed
 * one per server tick. A session is settled at most once: on finish, on end with an empty queue,
 * on bad input, or when the player stops qualifying or goes silent past the grace ticks.
 */
package com.dragonminez.common.training;

import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TrainingService {
    /**
     * settle removes the entry before paying, so a repeat call finds nothing.
     */
    private static final Map<UUID,Session> SESSIONS=new HashMap<>();
    /**
     * Kept after settling so the 20-tick restart cooldown still applies.
     */
    private static final Map<UUID,Long> LAST_START=new HashMap<>();
    private TrainingService(){}

    public static boolean active(ServerPlayer player){return player!=null&&SESSIONS.containsKey(player.m_20148_());}
    public static BigInteger pendingReward(ServerPlayer player){Session s=player==null?null:SESSIONS.get(player.m_20148_());return s==null?BigInteger.ZERO:s.reward();}
    public static boolean begin(ServerPlayer player,String gameId,UUID request){return beginResult(player,gameId,request).isEmpty();}

    /**
     * Returns an empty string on success, else a translation key for the first failed check.
     */
    public static String beginResult(ServerPlayer player,String gameId,UUID request){
        if(player==null||!player.f_8924_.m_18695_()||gameId==null||!TrainingGame.IDS.contains(gameId)||request==null)return "gui.dragonminez.training.invalid_request";
        long now=player.f_8924_.m_129921_();Session previous=SESSIONS.get(player.m_20148_());
        // A session already ended by the client with nothing left to replay is paid out now
        // instead of blocking the restart.
        if(previous!=null&&previous.closing&&previous.inputs.isEmpty())settle(player);
        if(active(player))return "gui.dragonminez.training.already_active";
        // The default lets a first start through; starting at tick 100 and again at tick 115 gives
        // 15, which is under 20, so the second start is refused.
        if(now-LAST_START.getOrDefault(player.m_20148_(),now-40L)<20)return "gui.dragonminez.training.retry";
        Optional<StatsData> optional=StatsProvider.get(StatsCapability.INSTANCE,player).resolve();if(optional.isEmpty())return "gui.dragonminez.training.player_unavailable";
        StatsData data=optional.get(); if(!player.m_6084_()||player.m_5833_())return "gui.dragonminez.training.player_unavailable";
        if(!data.getStatus().isHasCreatedCharacter())return "gui.dragonminez.lines.generic.createcharacter";
        // Scoring uses the decoded form of the encoded config, the same form that is re-encoded as
        // ec for the client.
        TrainingConfig config=TrainingConfigCodec.decode(TrainingConfigCodec.encode(ConfigManager.getTrainingConfig()));
        if(!config.getTrainingReward().isEnabled())return "gui.dragonminez.training.disabled";
        if(!ConfigManager.getServerConfig().getDynamicGrowth().isManualTpPurchasesEnabled())return "gui.dragonminez.training.tp_disabled";
        if(!config.getSettings(gameId).isUnlockedByDefault()&&!data.getCharacter().isMinigameKnown(gameId))return "gui.dragonminez.training.unavailable";

        BigInteger budget=data.calculateTrainingBudgetExact(config.getTrainingReward().getTargetStatsPerHour());
        // Reuse the budget when the target and maximum hourly rates are the same.
        BigInteger cap=config.getTrainingReward().getTargetStatsPerHour()==config.getTrainingReward().getMaxStatsPerHour()?budget:data.calculateTrainingBudgetExact(config.getTrainingReward().getMaxStatsPerHour());
        // The seed also picks the animation: an even seed shows base.flex and an odd one
        // base.meditation.
        long seed=player.m_217043_().m_188505_();Session s=new Session(request,config,new TrainingGame(gameId,seed,config),budget,cap,now);String ec=TrainingConfigCodec.encode(config);
        SESSIONS.put(player.m_20148_(),s);LAST_START.put(player.m_20148_(),now);
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(player.m_20148_(),TriggerAnimationS2C.AnimationType.KI_ANIMATION,1,-1,((seed&1L)==0)?"base.flex":"base.meditation"),player);
        NetworkHandler.sendToPlayer(new TrainingStateS2C(request,s.id,seed,ec,"0",false,""),player);return "";
    }

    public static void input(ServerPlayer player,UUID id,int sequence,int held,int pressed,boolean click,int x,int y){Session s=SESSIONS.get(player.m_20148_());if(s==null||!s.id.equals(id)||s.closing)return;
        // A sequence gap (expecting 5, getting 6), flags outside 0 to 15, a point outside 320 by
        // 180, or a full 40-entry queue settles the session at once with what it has earned.
        if(sequence!=s.sequence||held<0||held>0xF||pressed<0||pressed>0xF||x<0||x>320||y<0||y>180||s.inputs.size()>=40){settle(player);return;}s.sequence++;s.lastPacket=player.f_8924_.m_129921_();s.inputs.addLast(new Input(held,pressed,click,x,y));}
    /**
     * Only marks the session closing; payment waits until the queue is empty.
     */
    public static void end(ServerPlayer player,UUID id){Session s=player==null?null:SESSIONS.get(player.m_20148_());if(s!=null&&s.id.equals(id))s.closing=true;}

    /**
     * Loops over a copy of the keys because entries are removed inside the loop.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;for(UUID id:List.copyOf(SESSIONS.keySet())){ServerPlayer p=event.getServer().m_6846_().m_11259_(id);Session s=SESSIONS.get(id);
        // An unknown player's session is discarded unpaid; otherwise failed checks or silence
        // beyond the grace ticks settle it.
        if(p==null){SESSIONS.remove(id);continue;}if(!p.m_6084_()||p.m_5833_()||event.getServer().m_129921_()-s.lastPacket>s.config.getTrainingReward().getDisconnectGraceTicks()){settle(p);continue;}
        // Only one queued input is stepped per tick, so client bursts replay at server pace.
        Input in=s.inputs.pollFirst();if(in!=null)s.game.step(in.held,in.pressed,in.click,in.x,in.y);
        if(s.game.finished||(s.closing&&s.inputs.isEmpty())){settle(p);continue;}
        // Progress is sent only when an input was stepped and the game's tick count is a multiple
        // of 20.
        if(in!=null&&s.game.ticks%20==0)NetworkHandler.sendToPlayer(new TrainingStateS2C(s.request,s.id,0,"",s.reward().toString(),false,""),p);
    }}

    private static void settle(ServerPlayer p){Session s=SESSIONS.remove(p.m_20148_());if(s==null)return;NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(p.m_20148_(),TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP,0,-1,""),p);
        BigInteger base=s.reward();
        // The ceiling is the reward for the same active time at full efficiency and a multiplier
        // of 1.0, with the cap used as both budget and cap.
        BigInteger maximum=TrainingEconomy.reward(s.cap,s.cap,s.game.activeTicks,1.0,1.0,s.minimumRewardTicks());
        // Without stats data nothing is paid.
        BigInteger contested=ManagedDragonBridge.training(p,base,s.game.activeTicks);BigInteger reward=StatsProvider.get(StatsCapability.INSTANCE,p).map(d->d.getResources().addTrainingPointsCappedExact(contested,maximum)).orElse(BigInteger.ZERO);
        // For a zero payout the message names the first cause in this order: too few active ticks,
        // no efficiency or multiplier, zero budget or cap, a zero proposal, and otherwise a server
        // rule.
        if(reward.signum()>0)NetworkHandler.sendToPlayer(new ProgressionSyncS2C(p),p);String message="";if(reward.signum()==0)message=s.game.activeTicks<Math.max(1,s.minimumRewardTicks())?"No TP: keep training actively for longer.":s.game.efficiency()<=0||s.multiplier<=0?"No TP: no successful training actions were recorded.":s.budget.signum()==0||s.cap.signum()==0?"No TP: training budget is zero. Contact an admin.":contested.signum()==0?"No TP: keep training longer to earn a full TP.":"No TP: the gain was blocked by a server rule.";if(s.config.getTrainingReward().isDebugEquivalentStats())System.out.println("[TrainingReward] player="+p.m_36316_().getName()+" game="+s.game.id+" activeTicks="+s.game.activeTicks+" efficiency="+s.game.efficiency()+" hourlyBudget="+s.budget+" cap="+s.cap+" proposed="+contested+" maximum="+maximum+" paid="+reward);
        NetworkHandler.sendToPlayer(new TrainingStateS2C(s.request,s.id,0,"",reward.toString(),true,message),p);}
    /**
     * Logging out pays the session and clears the cooldown.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer p){settle(p);LAST_START.remove(p.m_20148_());}}
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){SESSIONS.clear();LAST_START.clear();}

    record Input(int held,int pressed,boolean click,int x,int y){}
    /**
     * reward is recomputed on each call from the game's current active ticks and efficiency; id is
     * separate from the client's request id.
     */
    private static final class Session{final UUID request;final UUID id=UUID.randomUUID();final TrainingConfig config;final TrainingGame game;final BigInteger budget;final BigInteger cap;final double multiplier;final ArrayDeque<Input> inputs=new ArrayDeque<>();long lastPacket;int sequence;boolean closing;Session(UUID request,TrainingConfig config,TrainingGame game,BigInteger budget,BigInteger cap,long tick){this.request=request;this.config=config;this.game=game;this.budget=budget;this.cap=cap;this.multiplier=config.getSettings(game.id).getRewardMultiplier();lastPacket=tick;}BigInteger reward(){return TrainingEconomy.reward(budget,cap,game.activeTicks,game.efficiency(),multiplier,minimumRewardTicks());}
        /**
         * A memory game with at least one level needs only one active tick; anything else uses the
         * configured minimum.
         */
        int minimumRewardTicks(){return game.id.equals("memory")&&game.levels>0?1:config.getTrainingReward().getMinimumActiveTicks();}}
}
