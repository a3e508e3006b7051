/*
 * Registers a development-only command tree under dmzchampions combatdev that lets an operator
 * flip combat feature switches and call combat services directly against nearby entities. Toggle
 * subcommands write static fields or call static setters on the combat classes, so a change lasts
 * server-wide until the next toggle. Action subcommands pick a victim or partner through nearest
 * or rival, both searching a 16.0 box around the executing player, then call a hit, launch,
 * posture, super-dash or flow service. Each handler echoes the resulting state to the source and
 * returns 1 on success and 0 otherwise; destag instead returns how many players it untagged.
 */
package com.dragonminez.server.commands;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCooldowns;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsMeleeAuthority;
import com.dragonminez.champions.combat.MeleeCadence;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.reactions.ReactionArc;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.PvpChaseConfig;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the mod's event bus so register runs whenever the server builds its command
 * dispatcher.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatDevCommand {
    /**
     * Never instantiated; every handler is static and reached only through the registered tree.
     */
    private ChampionsCombatDevCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The root needs a source check with argument 2, and combatdev is further hidden unless
        // ChampionsBuildInfo.isDevelopment() is true. Suggestions are only hints: any single word
        // is accepted, so each handler decides what an unknown word means. Brigadier enforces
        // lag's 0 to 20 range and each lancar velocity's -4.0 to 4.0 range before a handler runs.
        event.getDispatcher().register(Commands.m_82127_("dmzchampions")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("combatdev")
                        .requires(source -> ChampionsBuildInfo.isDevelopment())
                        .then(Commands.m_82127_("flow")
                                .then(Commands.m_82129_("attacker", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"player", "npc", "rival"}, builder))
                                        .executes(context -> flow(context.getSource(),
                                                StringArgumentType.getString(context, "attacker")))))
                        .then(Commands.m_82127_("clash")
                                .executes(context -> clash(context.getSource())))
                        .then(Commands.m_82127_("destag")
                                .executes(context -> destag(context.getSource())))
                        .then(Commands.m_82127_("perseguicao")
                                .then(Commands.m_82129_("modo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"on", "off", "config"}, b))
                                        .executes(ctx -> perseguicao(ctx.getSource(), StringArgumentType.getString(ctx, "modo")))))
                        .then(Commands.m_82127_("troca")
                                .then(Commands.m_82129_("modo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"on", "off"}, b))
                                        .executes(ctx -> troca(ctx.getSource(), StringArgumentType.getString(ctx, "modo")))))
                        .then(Commands.m_82127_("kilamina")
                                .then(Commands.m_82129_("modo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"on", "off"}, b))
                                        .executes(ctx -> kilamina(ctx.getSource(), StringArgumentType.getString(ctx, "modo")))))
                        .then(Commands.m_82127_("armasar")
                                .then(Commands.m_82129_("modo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"on", "off", "combo", "puloar", "firmeoff", "imaoff"}, b))
                                        .executes(ctx -> armasAr(ctx.getSource(), StringArgumentType.getString(ctx, "modo")))))
                        .then(Commands.m_82127_("arco")
                                .then(Commands.m_82129_("modo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"on", "off", "config"}, b))
                                        .executes(ctx -> arco(ctx.getSource(), StringArgumentType.getString(ctx, "modo")))))
                        .then(Commands.m_82127_("golpe")
                                .then(Commands.m_82129_("alvo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"eu", "npc", "rival"}, b))
                                        .executes(ctx -> golpe(ctx.getSource(), StringArgumentType.getString(ctx, "alvo")))))
                        .then(Commands.m_82127_("quebra")
                                .executes(ctx -> quebra(ctx.getSource(), false))
                                .then(Commands.m_82127_("rival")
                                        .executes(ctx -> quebra(ctx.getSource(), true))))
                        .then(Commands.m_82127_("lag")
                                .then(Commands.m_82129_("tps", IntegerArgumentType.integer(0, 20))
                                        .executes(ctx -> lag(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "tps")))))
                        .then(Commands.m_82127_("lancar")
                                .then(Commands.m_82129_("alvo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"eu", "npc", "rival"}, b))
                                        .then(Commands.m_82129_("vx", DoubleArgumentType.doubleArg(-4.0, 4.0))
                                                .then(Commands.m_82129_("vy", DoubleArgumentType.doubleArg(-4.0, 4.0))
                                                        .then(Commands.m_82129_("vz", DoubleArgumentType.doubleArg(-4.0, 4.0))
                                                                .executes(ctx -> lancar(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "alvo"),
                                                                        DoubleArgumentType.getDouble(ctx, "vx"),
                                                                        DoubleArgumentType.getDouble(ctx, "vy"),
                                                                        DoubleArgumentType.getDouble(ctx, "vz"))))))))));
    }

    /**
     * Switches the PvP chase behaviour and reports the effective flags that the config reports
     * afterwards.
     */
    private static int perseguicao(CommandSourceStack source, String modo) {
        // Three-way mapping: on forces TRUE, off forces FALSE, and any other word, including the
        // suggested config, stores null and drops the forced value. Matching is case-sensitive,
        // unlike troca and kilamina.
        PvpChaseConfig.devOverride = "on".equals(modo) ? Boolean.TRUE
                : "off".equals(modo) ? Boolean.FALSE : null;
        // Read after the override is written, so rewind, retreat and weapon air step show the
        // values as they stand with the new override.
        PvpChaseConfig c = ConfigManager.getCombatConfig().getPvpChase();
        source.m_288197_(() -> Component.m_237113_("combatdev perseguicao: " + modo
                + " (rewind " + c.rewindActive() + ", retreat " + c.retreatActive()
                + ", weapon air step " + c.weaponAirStepActive() + ")"), false);
        return 1;
    }

    /**
     * combatdev golpe [eu|npc|rival]: clears the victim's invulnerability frames and
     * hits it for 2% of its max health (at least 1).
     */
    private static int golpe(CommandSourceStack source, String alvo) throws CommandSyntaxException {
        ServerPlayer me = source.m_81375_();
        // Any word other than npc or rival, not only eu, makes the executing player the victim.
        LivingEntity victim = "npc".equals(alvo) ? nearest(me)
                : "rival".equals(alvo) ? rival(me) : me;
        // When the player is the victim, the attacker is the nearest non-player creature, so golpe
        // eu fails with no target if none is within range.
        LivingEntity attacker = victim == me ? nearest(me) : me;
        if (victim == null || attacker == null) {
            source.m_288197_(() -> Component.m_237113_("combatdev golpe: no target"), false);
            return 0;
        }
        // A Player attacker gets the player-based source and any other entity gets the mob-based
        // one, so the hit is attributed to the right kind of attacker.
        DamageSource src = attacker instanceof Player p
                ? me.m_269291_().m_269075_(p)
                : me.m_269291_().m_269333_(attacker);
        victim.f_19802_ = 0;
        // Damage is 2% of the m_21233_ value with a floor of 1: 30 gives 0.6, raised to 1.0; 200
        // gives 4.0. The boolean from m_6469_ is echoed and becomes the command result.
        boolean hit = victim.m_6469_(src, Math.max(1.0F, victim.m_21233_() * 0.02F));
        source.m_288197_(() -> Component.m_237113_("combatdev golpe " + alvo + ": " + hit), false);
        return hit ? 1 : 0;
    }

    /**
     * Uses the same on, off or other-word to null mapping as perseguicao, but applied to
     * ReactionArc.
     */
    private static int arco(CommandSourceStack source, String modo) {
        ReactionArc.devOverride = "on".equals(modo) ? Boolean.TRUE
                : "off".equals(modo) ? Boolean.FALSE : null;
        boolean on = ReactionArc.enabled();
        source.m_288197_(() -> Component.m_237113_("combatdev arco: " + modo
                + " (profile " + on + ", skid " + ReactionArc.skidEnabled()
                + ", juggle " + ReactionArc.juggleEnabled()
                + ", lag " + ReactionArc.lagEnabled() + ")"), true);
        // The result follows ReactionArc.enabled() rather than whether the command ran, so a
        // successful off returns 0.
        return on ? 1 : 0;
    }

    private static int destag(CommandSourceStack source) {
        // Counts only the players whose untag call returned true.
        int n = 0;
        try {
            // The Core combat tag API is optional, so it is looked up reflectively.
            Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi");
            // Looks up a static untag(UUID) method, which is why invoke below passes null as the
            // receiver.
            Method untag = api.getMethod("untag", UUID.class);
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                // A result of Boolean.FALSE, null or any non-Boolean value is simply not counted.
                if (Boolean.TRUE.equals(untag.invoke(null, p.m_20148_()))) n++;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            source.m_288197_(() -> Component.m_237113_("combatdev destag: no Core combat tag ("
                    + e.getClass().getSimpleName() + ")"), false);
            return 0;
        }
        // Copied into an effectively final local so the message lambda can capture it.
        int untagged = n;
        source.m_288197_(() -> Component.m_237113_("combatdev destag: " + untagged + " untagged"), false);
        return untagged;
    }

    private static int lancar(CommandSourceStack source, String alvo, double vx, double vy, double vz) throws CommandSyntaxException {
        ServerPlayer me = source.m_81375_();
        LivingEntity victim = "npc".equals(alvo) ? nearest(me)
                : "rival".equals(alvo) ? rival(me) : me;
        // Only the victim is checked below; when the player is the victim and no creature is near,
        // attacker is null and is handed to launch as it is.
        LivingEntity attacker = victim == me ? nearest(me) : me;
        if (victim == null) {
            source.m_288197_(() -> Component.m_237113_("combatdev lancar: no target"), false);
            return 0;
        }
        HitReactions.launch(victim, attacker, new Vec3(vx, vy, vz));
        // Success is read back from HitReactions.launched after the call rather than taken from
        // launch itself.
        boolean launched = HitReactions.launched(victim);
        source.m_288197_(() -> Component.m_237113_("combatdev lancar " + alvo + ": " + launched), false);
        return launched ? 1 : 0;
    }

    /**
     * Turns the single melee cadence gate on or off.
     */
    private static int troca(CommandSourceStack source, String modo) {
        // Only off, in any letter case, disables; every other word, suggested or not, enables.
        boolean on = !"off".equalsIgnoreCase(modo);
        MeleeCadence.swapGate(on);
        source.m_288197_(() -> Component.m_237113_("combatdev troca: one melee cadence "
                + (on ? "on" : "off")), true);
        return 1;
    }

    /**
     * One switch drives two settings together, the held ki heavy attack and the vanilla attack
     * cadence.
     */
    private static int kilamina(CommandSourceStack source, String modo) {
        // As in troca, any word except off enables.
        boolean on = !"off".equalsIgnoreCase(modo);
        ArmasLogica.kiSeguraAdia = on;
        ChampionsMeleeAuthority.vanillaCadence(on);
        source.m_288197_(() -> Component.m_237113_("combatdev kilamina: ki heavy hold + vanilla attack cadence "
                + (on ? "on" : "off")), true);
        return 1;
    }

    private static int armasAr(CommandSourceStack source, String modo) {
        // Every suggested word except off counts as on here, so combo, puloar, firmeoff and imaoff
        // also enable continuous air combat and hold-for-all.
        boolean on = !"off".equalsIgnoreCase(modo);
        ArmasLogica.arContinua = on;
        ArmasLogica.seguraTodos = on;
        // puloCombo changes only for puloar (false) or combo (true); on, off, firmeoff and imaoff
        // keep its previous value.
        if ("puloar".equalsIgnoreCase(modo)) {
            ArmasLogica.puloCombo = false;
        }
        if ("combo".equalsIgnoreCase(modo)) {
            ArmasLogica.puloCombo = true;
        }
        // Both flight flags are recomputed on every call: firmeoff turns both off, imaoff turns
        // only the ima flag off, and on, off, combo or puloar turn both back on.
        ArmasLogica.vooFirmeLigado = !"firmeoff".equalsIgnoreCase(modo);
        ArmasLogica.vooImaLigado = !"firmeoff".equalsIgnoreCase(modo) && !"imaoff".equalsIgnoreCase(modo);
        source.m_288197_(() -> Component.m_237113_("combatdev armasar: weapon flight combo + opener cadence "
                + modo), true);
        return 1;
    }

    private static int lag(CommandSourceStack source, int tps) {
        // setLagTps reports whether it accepted the value; the message treats a refusal as the
        // debug system property being absent.
        boolean ok = ChampionsCombatClock.setLagTps(tps);
        source.m_288197_(() -> Component.m_237113_(ok
                ? "combatdev lag: " + (tps <= 0 ? "off" : tps + " TPS")
                : "combatdev lag: needs -Ddragonminez.champions.combatDebug=true"), true);
        return ok ? 1 : 0;
    }

    /**
     * Returns the closest entity by m_20280_ among those in the player's box grown by 16.0 that
     * pass m_6084_ and are not players, or null when none qualifies.
     */
    private static LivingEntity nearest(ServerPlayer player) {
        return player.m_284548_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(16.0),
                        e -> e.m_6084_() && !(e instanceof Player)).stream()
                .min(Comparator.comparingDouble(e -> e.m_20280_(player)))
                .orElse(null);
    }

    /**
     * Same search as nearest but over players only, leaving out the caller and any player passing
     * m_5833_; returns null when none qualifies.
     */
    private static ServerPlayer rival(ServerPlayer player) {
        return player.m_284548_().m_6443_(ServerPlayer.class,
                        player.m_20191_().m_82400_(16.0),
                        p -> p != player && p.m_6084_() && !p.m_5833_()).stream()
                .min(Comparator.comparingDouble(p -> p.m_20280_(player)))
                .orElse(null);
    }

    private static int flow(CommandSourceStack source, String attacker) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // rival picks the closest other player; player, npc and any other word pick the closest
        // non-player creature.
        LivingEntity creature = "rival".equals(attacker) ? rival(player) : nearest(player);
        // For npc the creature is passed first to tryNpcFlow, so it starts the flow; for every
        // other word, rival included, the executing player is passed first. A null creature skips
        // the call and counts as not started.
        boolean started = creature != null && ("npc".equals(attacker)
                ? ChampionsCombatService.tryNpcFlow(creature, player)
                : ChampionsCombatService.tryNpcFlow(player, creature));
        source.m_288197_(() -> Component.m_237113_("combatdev flow " + attacker + ": "
                + (creature == null ? "no creature" : started)), false);
        return started ? 1 : 0;
    }

    private static int clash(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LivingEntity creature = nearest(player);
        if (creature == null) {
            source.m_288197_(() -> Component.m_237113_("combatdev clash: no creature"), false);
            return 0;
        }
        // Captured before the player's dash request, so it describes the state that request faced.
        String mineWhy = why(player);
        boolean mine = SuperDashService.requestNpc(
                player, creature, SuperDashMode.STRAIGHT, true);
        // Captured after the player's request, so it already reflects any busy or dashing state
        // that the player's dash set up for the pair.
        String theirsWhy = why(creature);
        // Requested second, which lets the creature's dash be tested against a player already
        // dashing toward it.
        boolean theirs = SuperDashService.requestNpc(
                creature, player, SuperDashMode.STRAIGHT, true);
        source.m_288197_(() -> Component.m_237113_("combatdev clash: player " + mine
                + (mine ? "" : " " + mineWhy)
                + ", creature " + theirs + (theirs ? "" : " " + theirsWhy)), false);
        // Returns 1 only when both dash requests were accepted.
        return theirs && mine ? 1 : 0;
    }

    /**
     * The flag chooses the closest other player when true and the closest non-player creature when
     * false.
     */
    private static int quebra(CommandSourceStack source, boolean player) throws CommandSyntaxException {
        ServerPlayer me = source.m_81375_();
        LivingEntity target = player ? rival(me) : nearest(me);
        if (target == null) {
            source.m_288197_(() -> Component.m_237113_("combatdev quebra: no target"), false);
            return 0;
        }
        ChampionsPostureService.breakPosture(target);
        // Success is read back from isBroken after breakPosture rather than assumed from the call.
        boolean broken = ChampionsPostureService.isBroken(target);
        source.m_288197_(() -> Component.m_237113_("combatdev quebra: "
                + target.m_7755_().getString() + " broken " + broken), false);
        return broken ? 1 : 0;
    }

    /**
     * Builds the diagnostic shown when a clash dash is refused: coordinator busy flag, active dash
     * state and ticks left on the ChampionsSuperDash cooldown.
     */
    private static String why(LivingEntity entity) {
        long now = entity.m_9236_().m_46467_();
        // Queried with an empty map and the entity's current level time, so the remaining value is
        // measured from the present tick.
        int cooldown = ChampionsCombatCooldowns.remaining(
                entity, "ChampionsSuperDash", Map.of(), now);
        return "(busy " + ChampionsCombatCoordinator.isBusy(entity.m_20148_())
                + ", dashing " + SuperDashService.isActive(entity)
                + ", cooldown " + cooldown + ")";
    }
}
