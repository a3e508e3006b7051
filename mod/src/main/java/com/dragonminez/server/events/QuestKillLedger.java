package com.dragonminez.server.events;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.data.PartySavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps track of who hit quest enemies so that kills which were not credited through the normal
 * death path can still be credited, and records what happened to them.
 * <h2>Layer A — reconciliation</h2>
 * Every quest enemy records, while it is alive, the party participant who last struck it. Hits are
 * recorded from the Champions damage-committed event and, for entities whose health is not managed
 * by Champions, from the legacy forge damage event. When the enemy leaves the world because it was
 * killed and the {@code dmz_quest_kill_credited} flag is not set, the last contributor is credited
 * through {@link QuestEvents#creditQuestKill}. Removals that are not deaths are only noted.
 * Disable with {@code -Ddragonminez.quest.killReconcile=false}.
 * <h2>Layer B — observability and repair</h2>
 * {@code /admmissao diag} shows what is open; {@code /admmissao reparar} aligns run counters with
 * the team's and re-summons missing quest enemies. A small ring buffer records recent enemy exits
 * ({@code /admmissao log}). A one-shot chat hint on login points out an active saga mission whose
 * enemy is no longer in the world.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class QuestKillLedger {

    /**
     * Keys in the entity's persistent data. remember writes them and lastContributor and diag read
     * them back.
     */
    static final String LAST_HITTER = "dmz_quest_last_hitter";
    static final String LAST_HIT_AT = "dmz_quest_last_hit_at";
    static final String CREDITED = "dmz_quest_kill_credited";
    /**
     * Any value other than "false" (case-insensitive) leaves reconciliation on, including an empty
     * or misspelled one. The field is final and read once when the class loads, so changing the
     * property takes effect only after a restart.
     */
    private static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.quest.killReconcile", "true"));
    /**
     * Bound on the recent-exits buffer and the upper limit of /admmissao log n.
     */
    private static final int MAX_RECENT = 256;
    private static final ArrayDeque<Entry> RECENT = new ArrayDeque<>();
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private QuestKillLedger() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    // ================================================================ lado A

    /**
     * Enables adding fused partners as kill participants. Disable with
     * {@code -Ddragonminez.quest.sagaGapFixes=false}.
     */
    private static final boolean GAP_FIXES =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.quest.sagaGapFixes", "true"));

    /**
     * Reports whether fused partners are added in participants. Like ENABLED, it is fixed at class
     * load.
     */
    public static boolean gapFixes() {
        return GAP_FIXES;
    }

    /**
     * Snapshot taken at note time. The credited field reflects the flag at that moment, not later
     * changes.
     */
    private record Entry(String clock, long gameTime, String owner, String key, int index,
                         String type, UUID entity, String event, String by, boolean credited) {
    }

    /**
     * The player responsible for a hit. Tamed animals are resolved to their owner, and
     * projectiles to their shooter.
     */
    @Nullable
    static ServerPlayer playerBehind(@Nullable Entity entity) {
        // Order of checks: player, then tamed animal's owner, then projectile's shooter. Any other
        // entity, or an owner or shooter that is not a server player, gives null.
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof TamableAnimal pet && pet.m_269323_() instanceof ServerPlayer owner) {
            return owner;
        }
        if (entity instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer shooter) {
            return shooter;
        }
        return null;
    }

    @Nullable
    static ServerPlayer playerBehind(@Nullable DamageSource source) {
        if (source == null) {
            return null;
        }
        ServerPlayer player = playerBehind(source.m_7639_());
        // The source's first entity is tried, and the second is used only when the first resolves
        // to no player.
        return player != null ? player : playerBehind(source.m_7640_());
    }

    /**
     * Who gets the kill for a death. A player attacker in the damage source always does. For quest
     * enemies with reconciliation enabled, the player behind the source (owner or shooter) is used,
     * and otherwise the enemy's last contributor.
     * Disabled behavior: only a direct player attacker is credited.
     */
    @Nullable
    static ServerPlayer killerFor(LivingEntity entity, DamageSource source) {
        // A player taken directly from the source is credited whatever ENABLED is set to and
        // whether or not the entity is a quest enemy.
        if (source != null && source.m_7639_() instanceof ServerPlayer direct) {
            return direct;
        }
        if (!ENABLED || entity instanceof Player || !QuestPartyGuard.isQuestEnemy(entity)) {
            return null;
        }
        ServerPlayer behind = playerBehind(source);
        if (behind != null) {
            return behind;
        }
        return lastContributor(entity);
    }

    // --------------------------------------------------------------- hits

    /**
     * Records the player who hits a quest enemy, for later death reconciliation. Only players that
     * count as participants for that enemy are recorded.
     */
    public static void remember(LivingEntity target, @Nullable ServerPlayer player) {
        // A null player is a no-op, so callers can pass a playerBehind result straight in.
        if (!ENABLED || player == null || target == null || target.m_9236_().m_5776_()) {
            return;
        }
        if (!QuestPartyGuard.isQuestEnemy(target) || !QuestPartyGuard.isParticipant(player, target)) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        // Each qualifying hit overwrites both tags, so only the latest participant hitter is kept.
        data.m_128359_(LAST_HITTER, player.m_20149_());
        data.m_128356_(LAST_HIT_AT, target.m_9236_().m_46467_());
    }

    /**
     * Legacy forge path. Only entities whose health is not managed by Champions are recorded here;
     * managed ones are recorded through {@link #committed}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void legacy(LivingDamageEvent event) {
        if (!ENABLED || event.getAmount() <= 0 || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // Managed entities are skipped because committed already records them, so no hit is
        // recorded twice.
        if (!ChampionsExactHealthService.isManaged(event.getEntity())) {
            remember(event.getEntity(), playerBehind(event.getSource()));
        }
    }

    /**
     * Participants that should advance {@code killer}'s kills: the progression members, plus,
     * for quest enemies, the other party members in the same dimension inside the progression
     * range that count as participants and can interact with the target.
     */
    static List<ServerPlayer> participants(ServerPlayer killer, LivingEntity target) {
        // For non-quest enemies, with reconciliation off or with progression blocked, the
        // progression members are returned unchanged.
        List<ServerPlayer> out = PartyManager.getProgressionMembers(killer);
        if (!ENABLED || !QuestPartyGuard.isQuestEnemy(target)
                || !PartyManager.progressionAllowed(killer)) {
            return out;
        }
        // The working list is a copy, so additions never touch the list returned by
        // getProgressionMembers.
        List<ServerPlayer> wider = new ArrayList<>(out);
        double range = ConfigManager.getServerConfig().getGameplay().getPartyProgressionRange();
        for (ServerPlayer member : PartyManager.getAllPartyMembers(killer)) {
            // The distance is compared squared. Example: a range of 64 admits members up to 4096
            // squared blocks away. Members already listed, spectators and players in other levels
            // are skipped.
            if (wider.contains(member) || member.m_5833_() || member.m_9236_() != target.m_9236_()
                    || member.m_20280_(target) > range * range) {
                continue;
            }
            if (QuestPartyGuard.isParticipant(member, target)
                    && ChampionsInstanceService.canInteract(member, target)) {
                wider.add(member);
            }
        }
        // Fused partners of the participants also get the kill.
        if (GAP_FIXES) {
            // The loop walks a snapshot because wider grows inside it. A partner added here is not
            // expanded again, and partners are checked only for level, participation and
            // progression, not for range or interaction.
            for (ServerPlayer member : new ArrayList<>(wider)) {
                ServerPlayer partner = QuestPartyGuard.fusedPartner(member);
                if (partner != null && !wider.contains(partner)
                        && partner.m_9236_() == target.m_9236_()
                        && QuestPartyGuard.isParticipant(partner, target)
                        && PartyManager.progressionAllowed(partner)) {
                    wider.add(partner);
                }
            }
        }
        return wider;
    }

    /**
     * A quest enemy removed itself without a killing blow. The field session is informed, and
     * with reconciliation enabled an uncredited quest enemy is credited to its last contributor
     * (except sparring targets and Tamagami sequence targets) and noted.
     */
    public static void creditSelfDestruction(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }
        // The field session is informed before the ENABLED check, so it is told even with
        // reconciliation off, in that case with no contributor.
        QuestFieldSessions.saiuSemGolpe(entity, ENABLED ? lastContributor(entity) : null);
        // A set CREDITED flag means the normal death path already credited this enemy, so a second
        // credit is skipped.
        if (!ENABLED || !QuestPartyGuard.isQuestEnemy(entity)
                || entity.getPersistentData().m_128471_(CREDITED)) {
            return;
        }
        ServerPlayer killer = lastContributor(entity);
        if (killer != null && !QuestSparring.isSparring(entity) && !TamagamiSequence.target(entity)) {
            QuestEvents.creditQuestKill(killer, entity);
        }
        // The exit is noted even when no one was credited (no contributor, a sparring target or a
        // Tamagami target).
        note(entity, "autodestruicao", killer);
    }

    /**
     * Records a quest enemy's death, with its damage source and the credited killer, in the
     * recent-exits buffer.
     */
    static void noteDeath(LivingEntity dead, DamageSource source, @Nullable ServerPlayer creditedKiller) {
        if (!QuestPartyGuard.isQuestEnemy(dead)) {
            return;
        }
        note(dead, "morte fonte=" + (source == null ? "?" : source.m_19385_()), creditedKiller);
    }

    /**
     * The most recent player who hit this enemy and is still online, for crediting a death whose
     * own damage source credits no one. The player must be in the enemy's level, not a spectator,
     * and count as a participant for the enemy.
     */
    @Nullable
    static ServerPlayer lastContributor(LivingEntity entity) {
        MinecraftServer server = entity.m_20194_();
        if (server == null) {
            return null;
        }
        ServerPlayer player = null;
        // When the tag is missing this is empty. An unparsable value is ignored, and the fallback
        // below is used in both cases.
        String stored = entity.getPersistentData().m_128461_(LAST_HITTER);
        if (!stored.isEmpty()) {
            try {
                player = server.m_6846_().m_11259_(UUID.fromString(stored));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Fallback: the entity's last hurt-by mob, resolved to the player behind it.
        if (player == null) {
            player = playerBehind(entity.m_21188_());
        }
        // A stored hitter who is offline, in another level or a spectator ends the lookup with
        // null. The hurt-by fallback is tried only when no stored player was found at all.
        if (player == null || player.m_9236_() != entity.m_9236_() || player.m_5833_()) {
            return null;
        }
        return QuestPartyGuard.isParticipant(player, entity) ? player : null;
    }

    // ================================================================ lado B

    /**
     * Records the hitter of positive damage committed by Champions.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void committed(ChampionsDamageCommittedEvent event) {
        // Events with no target, no amount, or an amount of zero or less record nothing.
        if (!ENABLED || event.getTarget() == null || event.getAmount() == null
                || event.getAmount().signum() <= 0) {
            return;
        }
        // The event's attacker is preferred, and the damage source is consulted only when it
        // resolves to no player.
        ServerPlayer player = playerBehind(event.getAttacker());
        if (player == null) {
            player = playerBehind(event.getSource());
        }
        remember(event.getTarget(), player);
    }

    /**
     * A quest enemy leaving the level. A KILLED removal that was never credited is reconciled to
     * the last contributor; other removals, except chunk unloads, are only noted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Players are never reconciled, even if they carry quest tags.
        if (living instanceof Player || !QuestPartyGuard.isQuestEnemy(living)) {
            return;
        }
        Entity.RemovalReason reason = living.m_146911_();
        if (reason == null) {
            return;
        }
        // Only a KILLED removal that is still uncredited and is neither a sparring nor a Tamagami
        // target gets reconciled.
        if (reason == Entity.RemovalReason.KILLED && ENABLED
                && !living.getPersistentData().m_128471_(CREDITED)
                && !QuestSparring.isSparring(living) && !TamagamiSequence.target(living)) {
            ServerPlayer killer = lastContributor(living);
            if (killer != null) {
                QuestEvents.creditQuestKill(killer, living);
                LogUtils.getLogger().info(
                        "[QuestKill] reconciled uncredited death of {} quest={} obj={} -> {} "
                                + "(credited={})",
                        EntityType.m_20613_(living.m_6095_()),
                        living.getPersistentData().m_128461_("dmz_quest_key"),
                        living.getPersistentData().m_128451_("dmz_quest_objective_index"),
                        killer.m_36316_().getName(),
                        living.getPersistentData().m_128471_(CREDITED));
            }
            // The note is written even when no contributor was found, so the buffer shows the
            // death as not credited.
            note(living, "saiu KILLED (reconciliacao)", killer);
            // The return keeps a KILLED removal from also getting the generic "saiu" note below.
            return;
        }
        // Chunk and player unloads are skipped. Every other non-death reason is noted by name.
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            return;
        }
        note(living, "saiu " + reason.name(), null);
    }

    /**
     * Adds an entry to the recent-exits ring buffer, keeping at most {@link #MAX_RECENT}.
     */
    private static void note(LivingEntity living, String event, @Nullable ServerPlayer killer) {
        CompoundTag data = living.getPersistentData();
        Entry entry = new Entry(
                LocalTime.now().format(CLOCK),
                living.m_9236_().m_46467_(),
                data.m_128461_("dmz_quest_owner"),
                data.m_128461_("dmz_quest_key"),
                data.m_128451_("dmz_quest_objective_index"),
                String.valueOf(EntityType.m_20613_(living.m_6095_())),
                living.m_20148_(),
                event,
                killer == null ? "" : killer.m_36316_().getName(),
                data.m_128471_(CREDITED));
        // RECENT is not thread-safe. Every read or write holds its monitor, as diag and log do
        // when copying.
        synchronized (RECENT) {
            RECENT.addLast(entry);
            // Because entries arrive one at a time, this drops at most the single oldest entry to
            // stay at 256.
            while (RECENT.size() > MAX_RECENT) {
                RECENT.removeFirst();
            }
        }
    }

    // =============================================================== comandos

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The command needs permission level 2.
        dispatcher.register(Commands.m_82127_("admmissao")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("diag")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(QuestKillLedger::diag)))
                .then(Commands.m_82127_("reparar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(QuestKillLedger::repair)))
                .then(Commands.m_82127_("log")
                        .executes(ctx -> log(ctx, 15))
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, MAX_RECENT))
                                .executes(ctx -> log(ctx, IntegerArgumentType.getInteger(ctx, "n"))))));
    }

    /** One open kill objective, as the player has it right now. */
    private record Open(String key, Quest quest, int index, KillObjective objective,
                        int progress, int required, boolean unlocked, List<LivingEntity> alive) {
    }

    private static List<Open> openKillObjectives(ServerPlayer player) {
        List<Open> out = new ArrayList<>();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            return out;
        }
        PlayerQuestData quests = data.getPlayerQuestData();
        // The loop iterates over a copy of the accepted ids.
        for (String key : new ArrayList<>(quests.getAcceptedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null || quests.isQuestCompleted(key)) {
                continue;
            }
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                QuestObjective objective = quest.getObjectives().get(i);
                if (!(objective instanceof KillObjective kill)) {
                    continue;
                }
                int progress = quests.getObjectiveProgress(key, i);
                int required = quest.getObjectiveRequired(quests, key, i);
                // A finished objective is left out even when enemies for it are still alive.
                if (progress >= required) {
                    continue; // concluido nao quer inimigo nenhum
                }
                out.add(new Open(key, quest, i, kill,
                        progress, required,
                        QuestEvents.isKillObjectiveUnlocked(quests, key, quest, i),
                        aliveFor(player, key, i)));
            }
        }
        return out;
    }

    /**
     * Living quest enemies in any level for this (quest, objective) whose quest owner shares a
     * quest with the player.
     */
    private static List<LivingEntity> aliveFor(ServerPlayer player, String key, int index) {
        List<LivingEntity> out = new ArrayList<>();
        // Every entity in every level is scanned, so the cost grows with the entity count. diag,
        // repair and the login hint all call this.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                    continue;
                }
                CompoundTag data = living.getPersistentData();
                if (!key.equals(data.m_128461_("dmz_quest_key"))
                        || data.m_128451_("dmz_quest_objective_index") != index) {
                    continue;
                }
                // An owner tag that fails to parse as a UUID makes the entity be skipped rather
                // than fail the command.
                try {
                    if (PartyManager.hasSharedQuestOwner(player,
                            UUID.fromString(data.m_128461_("dmz_quest_owner")))) {
                        out.add(living);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return out;
    }

    private static int diag(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(ctx, "jogador");
        CommandSourceStack src = ctx.getSource();
        List<Open> open = openKillObjectives(player);
        src.m_288197_(() -> Component.m_237113_("[admmissao] " + player.m_36316_().getName()
                + ": " + open.size() + " objetivo(s) de abate aberto(s); reconciliacao "
                + (ENABLED ? "ligada" : "DESLIGADA")).m_130940_(ChatFormatting.GOLD), false);
        for (Open obj : open) {
            String line = " " + obj.key() + " obj " + obj.index()
                    + " (" + obj.objective().getEntityId() + ") "
                    + obj.progress() + "/" + obj.required()
                    + (obj.unlocked() ? "" : " [bloqueado: objetivo anterior aberto]")
                    + " spawn=" + obj.objective().getSpawnMode()
                    + " vivos=" + obj.alive().size();
            src.m_288197_(() -> Component.m_237113_(line)
                    .m_130940_(obj.alive().isEmpty() ? ChatFormatting.RED : ChatFormatting.WHITE), false);
            for (LivingEntity enemy : obj.alive()) {
                CompoundTag data = enemy.getPersistentData();
                String who = data.m_128461_(LAST_HITTER);
                String entry = "   - " + EntityType.m_20613_(enemy.m_6095_())
                        + " " + enemy.m_20148_().toString().substring(0, 8)
                        + " em " + enemy.m_9236_().m_46472_().m_135782_()
                        + " " + enemy.m_20183_().m_123344_()
                        + String.format(" dist=%.0f", enemy.m_9236_() == player.m_9236_()
                                ? Math.sqrt(enemy.m_20280_(player)) : -1.0)
                        + " vida=" + ChampionsExactHealthService.current(enemy).stripTrailingZeros().toPlainString()
                        + " ultimo=" + who.replaceAll("^(.{8}).*$", "$1")
                        + (data.m_128471_(CREDITED) ? " (ja creditado)" : "");
                src.m_288197_(() -> Component.m_237113_(entry)
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        }
        diagExtra(src, player);
        // Recent exits are filtered by the owner recorded in each entry: the player or any party
        // member.
        Set<String> owners = new HashSet<>();
        for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
            owners.add(member.m_20149_());
        }
        owners.add(player.m_20149_());
        List<Entry> recent = new ArrayList<>();
        synchronized (RECENT) {
            for (Entry entry : RECENT) {
                if (owners.contains(entry.owner())) {
                    recent.add(entry);
                }
            }
        }
        // Only the last 10 matches are shown. Example: 25 matches gives a skip of 15 and shows
        // entries 15 to 24.
        int skip = Math.max(0, recent.size() - 10);
        src.m_288197_(() -> Component.m_237113_(" ultimas saidas de inimigos de missao ("
                + (recent.size() - skip) + "):")
                .m_130940_(ChatFormatting.GOLD), false);
        for (Entry e : recent.subList(skip, recent.size())) {
            src.m_288197_(() -> Component.m_237113_(format(e))
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // The command result is the number of open kill objectives.
        return open.size();
    }

    private static int repair(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(ctx, "jogador");
        CommandSourceStack src = ctx.getSource();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            return 0;
        }
        int aligned = alignRunCounts(player, data.getPlayerQuestData());
        if (aligned > 0) {
            src.m_288197_(() -> Component.m_237113_(
                    " contagens alinhadas com as da equipe: " + aligned + " objetivo(s)")
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        Set<String> spawned = new HashSet<>();
        int respawned = 0;
        for (Open obj : openKillObjectives(player)) {
            // Only unlocked objectives whose enemies the quest itself summons are repaired. Others
            // are silently passed over.
            if (!obj.unlocked() || obj.objective().getSpawnMode() != KillObjective.SpawnMode.QUEST) {
                continue;
            }
            // Enemies still to be summoned. Example: required 3, progress 1, alive 1 gives 1, so a
            // summon happens. Required 2, progress 1, alive 1 gives 0, so nothing is done.
            int missing = obj.required() - obj.progress() - obj.alive().size();
            String where = " " + obj.key() + " obj " + obj.index()
                    + ": " + obj.progress() + "/" + obj.required()
                    + " vivos=" + obj.alive().size();
            // With enough enemies alive, nothing is summoned. A line reports the state instead.
            if (missing <= 0) {
                // enemy vivo e por conta do jogador: matar ou levar ate ele
                src.m_288197_(() -> Component.m_237113_(
                        where + " -> nada a fazer (inimigo vivo; mate-o ou traga o jogador ate ele)"),
                        false);
                continue;
            }
            // The set holds quest keys. Any later objective of a quest already handled gets no
            // report line and adds nothing to the total.
            if (!spawned.add(obj.key())) {
                continue; // varios objetivos da mesma missao: uma invocacao ja trata
            }
            // Clamped to at least 1, so a solo player or an empty progression list still summons
            // for one.
            int partySize = Math.max(1, PartyManager.getProgressionMembers(player).size());
            int aliveBefore = aliveFor(player, obj.key(), obj.index()).size();
            QuestService.spawnKillObjectivesForQuest(player, obj.key(), partySize,
                    data.getPlayerQuestData().getQuestDifficulty(obj.key()));
            // Only the growth for this objective index is counted. Enemies that other objectives
            // of the same quest gained in the same call are not added to the total. The value is
            // floored at 0 in case enemies died in between.
            int added = Math.max(0, aliveFor(player, obj.key(), obj.index()).size() - aliveBefore);
            // The copy is final so the message lambda can capture it.
            final int placed = added;
            respawned += placed;
            src.m_288197_(() -> Component.m_237113_(
                    where + " -> re-invocados " + placed + " perto do jogador")
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        final int repaired = respawned;
        src.m_288197_(() -> Component.m_237113_("[admmissao] reparar " + player.m_36316_().getName()
                + ": " + repaired + " inimigo(s) re-invocado(s)")
                .m_130940_(ChatFormatting.GOLD), true);
        return repaired;
    }

    /**
     * Extra diagnostics: blocked party progression with each member's level, a fused partner,
     * the objective state of every active quest, completed quests with unclaimed rewards, and
     * boss fight descriptions.
     */
    private static void diagExtra(CommandSourceStack src, ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            return;
        }
        PlayerQuestData quests = data.getPlayerQuestData();
        if (!PartyManager.progressionAllowed(player)) {
            PartySavedData.PartyInstance party =
                    PartySavedData.get(player.f_8924_).getPartyOf(player.m_20148_());
            StringBuilder levels = new StringBuilder();
            if (party != null) {
                for (UUID member : party.getMembers()) {
                    ServerPlayer online = player.f_8924_.m_6846_().m_11259_(member);
                    levels.append(" ").append(online != null ? online.m_36316_().getName()
                            : member.toString().substring(0, 8)).append("=")
                            .append(party.level(member))
                            .append(online == null ? "(off)" : "");
                }
            }
            String line = " PROGRESSAO BLOQUEADA pela diferenca de nivel da equipe (partyMaxLevelRatio):"
                    + levels + " -> nenhum abate/objetivo conta para ninguem da equipe"
                    + " ate ajustar a equipe";
            src.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.RED), false);
        }
        ServerPlayer mate = QuestPartyGuard.fusedPartner(player);
        if (mate != null) {
            src.m_288197_(() -> Component.m_237113_(
                    " fundido com " + mate.m_36316_().getName()
                            + " (os dois recebem o abate)")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        for (String key : new ArrayList<>(quests.getAcceptedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null || quests.isQuestCompleted(key)) {
                continue;
            }
            boolean allDone = true;
            StringBuilder objective = new StringBuilder();
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                int progress = quests.getObjectiveProgress(key, i);
                int required = quest.getObjectiveRequired(quests, key, i);
                if (progress < required) {
                    allDone = false;
                }
                objective.append(" #").append(i).append(" ")
                        .append(quest.getObjectives().get(i).getClass().getSimpleName()
                                .replace("Objective", ""))
                        .append(" ").append(progress).append("/").append(required);
                int teamWants = teamRequired(player, key, i);
                // This flag uses the same conditions as alignRunCounts, so every objective marked
                // here is one that repair will lower.
                if (teamWants > 0 && teamWants < required && progress < required) {
                    objective.append(" [a equipe pede ").append(teamWants)
                            .append(": reparar alinha]");
                }
            }
            boolean done = allDone;
            String hint = !done ? ""
                    : QuestService.requiresTurnInAction(quest)
                            ? " -> PRONTA: falta falar com o NPC '" + quest.getTurnIn() + "' para entregar"
                            : " -> objetivos completos (conclui sozinha em ate 1 s)";
            String line = " ativa " + key + objective + hint;
            src.m_288197_(() -> Component.m_237113_(line)
                    .m_130940_(done ? ChatFormatting.YELLOW : ChatFormatting.WHITE), false);
        }
        // concluidas com recompensa por receber
        int aguardando = 0;
        StringBuilder lista = new StringBuilder();
        for (String key : new ArrayList<>(quests.getCompletedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null) {
                continue;
            }
            for (int i = 0; i < quest.getRewards().size(); i++) {
                // The break counts each quest once, however many rewards are unclaimed. The list
                // is checked before appending, so it can run slightly past 200 characters.
                if (quest.getRewards().get(i).isUnlockedFor(quests.getDifficulty())
                        && !quests.isRewardClaimed(key, i)) {
                    aguardando++;
                    if (lista.length() < 200) {
                        lista.append(" ").append(key);
                    }
                    break;
                }
            }
        }
        if (aguardando > 0) {
            String line = " concluida(s) com recompensa AINDA NAO recebida (" + aguardando + "):"
                    + lista + " -> receber na arvore ou no NPC; o TP espera quando o saldo bateu o teto";
            src.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.YELLOW), false);
        }
        // Boss fight description errors, including linkage errors, are swallowed so the rest of
        // the diagnostics still reach the sender.
        try {
            for (String estado : BossFightService.descricoesDo(player)) {
                src.m_288197_(() -> Component.m_237113_(" luta de chefe: " + estado)
                        .m_130940_(ChatFormatting.AQUA), false);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * The smallest positive kill count other party members with this quest accepted and not
     * completed have for this objective — 0 when the player is not in a party or no member has one.
     */
    private static int teamRequired(ServerPlayer player, String questKey, int index) {
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest == null || !PartyManager.isInParty(player)) {
            return 0;
        }
        int mine = 0;
        for (ServerPlayer member : PartyManager.getAllPartyMembers(player)) {
            // The player is excluded by identity, so only other members set the team number.
            if (member == player) {
                continue;
            }
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, member).orElse(null);
            if (data == null || !data.getPlayerQuestData().isQuestAccepted(questKey)
                    || data.getPlayerQuestData().isQuestCompleted(questKey)) {
                continue;
            }
            int theirs = quest.getObjectiveRequired(data.getPlayerQuestData(), questKey, index);
            // Keeps the smallest positive requirement. Example: members needing 5 and 3 give 3. A
            // zero is ignored, and 0 is returned when nothing qualifies.
            if (theirs > 0 && (mine == 0 || theirs < mine)) {
                mine = theirs;
            }
        }
        return mine;
    }

    /**
     * Lowers the player's required count to the team's number where the team asks less and the
     * objective is not yet finished, then syncs the quest state if anything changed.
     */
    private static int alignRunCounts(ServerPlayer player, PlayerQuestData quests) {
        int aligned = 0;
        for (String key : new ArrayList<>(quests.getAcceptedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null || quests.isQuestCompleted(key)) {
                continue;
            }
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                int mine = quest.getObjectiveRequired(quests, key, i);
                int theirs = teamRequired(player, key, i);
                // This only lowers a requirement and never raises one. Example: mine 5, theirs 3,
                // progress 2 sets 3. With progress 5 the objective is already finished and is left
                // alone.
                if (theirs <= 0 || theirs >= mine || quests.getObjectiveProgress(key, i) >= mine) {
                    continue;
                }
                quests.setObjectiveRequired(key, i, theirs);
                aligned++;
            }
        }
        // The quest state is synced once after all changes, and only if something changed.
        if (aligned > 0) {
            QuestService.syncQuestState(player);
        }
        return aligned;
    }

    // ======================================================= aviso de login

    private static final Map<UUID, Integer> LOGIN_CHECKS = new HashMap<>();
    private static final boolean LOGIN_HINT =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.quest.loginHint", "true"));

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (LOGIN_HINT && event.getEntity() instanceof ServerPlayer player) {
            LOGIN_CHECKS.put(player.m_20148_(), 200); // 200 ticks = 10 s
        }
    }

    @SubscribeEvent
    public static void loginTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || LOGIN_CHECKS.isEmpty()) {
            return;
        }
        // The explicit iterator is needed so entries can be removed while walking the map.
        Iterator<Map.Entry<UUID, Integer>> pending = LOGIN_CHECKS.entrySet().iterator();
        while (pending.hasNext()) {
            Map.Entry<UUID, Integer> wait = pending.next();
            // Countdown for each player: 200 is counted down by one per END tick, and the check
            // fires on the tick that finds 1. Example: put 200, 199 ticks bring it to 1, and the
            // 200th tick runs the hint. Logging in again before it fires puts 200 back and
            // restarts the wait.
            if (wait.getValue() > 1) {
                wait.setValue(wait.getValue() - 1);
                continue;
            }
            // The entry is removed before the hint runs. A player who is offline by then, or a
            // hint that throws, is therefore dropped for good and never retried.
            pending.remove();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(wait.getKey());
            if (player == null) {
                continue;
            }
            try {
                hintMissingEnemies(player);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A single line at login: an unlocked quest-spawned kill objective of a saga quest that no
     * longer has its enemy in the world.
     */
    static int hintMissingEnemies(ServerPlayer player) {
        // The hint requires an unlocked objective whose enemies the quest summons, on a saga
        // quest, with no living enemy. Enemies in unloaded chunks count as missing.
        for (Open obj : openKillObjectives(player)) {
            if (obj.unlocked() && obj.objective().getSpawnMode() == KillObjective.SpawnMode.QUEST) {
                if (obj.alive().isEmpty() && obj.quest().isSagaQuest()) {
                    player.m_213846_(Component.m_264642_(
                            "message.dragonminez.quest.resummon_hint",
                            "Sua miss\u00e3o %s continua ativa, mas o inimigo n\u00e3o est\u00e1 mais no mundo. Abra a \u00e1rvore de miss\u00f5es e use Iniciar para cham\u00e1-lo de novo.",
                            Component.m_237115_(obj.quest().getTitle()))
                            .m_130940_(ChatFormatting.YELLOW));
                    // Only the first matching objective is reported, so a login shows at most one
                    // line.
                    return 1;
                }
            }
        }
        return 0;
    }

    // ================================================================= /admmissao log

    private static int log(CommandContext<CommandSourceStack> ctx, int limit) {
        List<Entry> snapshot;
        synchronized (RECENT) {
            snapshot = new ArrayList<>(RECENT);
        }
        // The same tail logic as diag. Example: 40 entries with a limit of 15 skips 25.
        int skip = Math.max(0, snapshot.size() - limit);
        ctx.getSource().m_288197_(() -> Component.m_237113_("[admmissao] "
                + (snapshot.size() - skip) + " saida(s) de inimigos de missao")
                .m_130940_(ChatFormatting.GOLD), false);
        for (Entry e : snapshot.subList(skip, snapshot.size())) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(format(e)), false);
        }
        // Returns the number of entries actually shown.
        return snapshot.size() - skip;
    }

    private static String format(Entry e) {
        return " " + e.clock() + " " + e.type() + " " + e.entity().toString().substring(0, 8)
                + " " + e.key() + "#" + e.index()
                + " " + e.event()
                + (e.by().isEmpty() ? " (sem jogador)" : " por " + e.by())
                + (e.credited() ? " CREDITADO" : " NAO creditado");
    }
}
