/*
 * Registers a development-only command tree under dmzchampions combatdev so combat subsystems can
 * be exercised in-game. Each handler does one of two things. Some set a switch, such as the chase
 * override, melee cadence, ki hold, weapon flight flags or lag TPS. Others pick an entity near the
 * caller with nearest or rival, call a combat service on it, and query the result afterwards.
 * Every handler sends a feedback line and returns 1 on success or 0 when no target is found or the
 * service refuses. Several switches are static fields, so they stay in effect for everyone until
 * set again.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The subscriber annotation lets the event bus find the static register method below and call it
 * on the command registration event, so no other code has to invoke it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatDevCommand {
	private ChampionsCombatDevCommand() {}

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// Both requires predicates must pass. The inner one hides combatdev unless
		// ChampionsBuildInfo.isDevelopment() is true, so on other builds its subcommands can be
		// neither suggested nor run. Suggestions are only hints: word arguments accept any word,
		// so each handler has to cope with unsuggested values. For example, flow foo behaves
		// exactly like flow player. The numeric bounds, by contrast, are enforced by the parser: 0
		// to 20 for tps and -4 to 4 for each velocity component.
		event.getDispatcher().register(Commands.m_82127_("dmzchampions")
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("combatdev")
						.requires(source -> ChampionsBuildInfo.isDevelopment())
						.then(Commands.m_82127_("flow")
								.then(Commands.m_82129_("attacker", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82967_(
												new String[]{"player", "npc", "rival"}, b))
										.executes(c -> flow(c.getSource(),
												StringArgumentType.getString(c, "attacker")))))
						.then(Commands.m_82127_("clash").executes(c -> clash(c.getSource())))
						.then(Commands.m_82127_("destag").executes(c -> destag(c.getSource())))
						.then(Commands.m_82127_("perseguicao")
								.then(Commands.m_82129_("modo", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82967_(
												new String[]{"on", "off", "config"}, b))
										.executes(c -> perseguicao(c.getSource(),
												StringArgumentType.getString(c, "modo")))))
						.then(Commands.m_82127_("troca")
								.then(Commands.m_82129_("modo", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82967_(
												new String[]{"on", "off"}, b))
										.executes(c -> troca(c.getSource(),
												StringArgumentType.getString(c, "modo")))))
						.then(Commands.m_82127_("kilamina")
								.then(Commands.m_82129_("modo", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82967_(
												new String[]{"on", "off"}, b))
										.executes(c -> kilamina(c.getSource(),
												StringArgumentType.getString(c, "modo")))))
						.then(Commands.m_82127_("armasar")
								.then(Commands.m_82129_("modo", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82967_(
												new String[]{"on", "off", "combo", "puloar", "firmeoff", "imaoff"}, b))
										.executes(c -> armasAr(c.getSource(),
												StringArgumentType.getString(c, "modo")))))
						.then(Commands.m_82127_("quebra")
								.executes(c -> quebra(c.getSource(), false))
								.then(Commands.m_82127_("rival").executes(c -> quebra(c.getSource(), true))))
						.then(Commands.m_82127_("lag")
								.then(Commands.m_82129_("tps", IntegerArgumentType.integer(0, 20))
										.executes(c -> lag(c.getSource(),
												IntegerArgumentType.getInteger(c, "tps")))))
						.then(Commands.m_82127_("lancar")
								.then(Commands.m_82129_("alvo", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82967_(
												new String[]{"eu", "npc", "rival"}, b))
										.then(Commands.m_82129_("vx", DoubleArgumentType.doubleArg(-4d, 4d))
												.then(Commands.m_82129_("vy", DoubleArgumentType.doubleArg(-4d, 4d))
														.then(Commands.m_82129_("vz", DoubleArgumentType.doubleArg(-4d, 4d))
																.executes(c -> lancar(c.getSource(),
																StringArgumentType.getString(c, "alvo"),
																DoubleArgumentType.getDouble(c, "vx"),
																DoubleArgumentType.getDouble(c, "vy"),
																DoubleArgumentType.getDouble(c, "vz"))))))))));
	}

	/** Overrides the PvP chase config: "on", "off", or anything else to fall back to the config. */
	private static int perseguicao(CommandSourceStack source, String modo) {
		// The match is case-sensitive, unlike troca, kilamina and armasar, so ON or Off also
		// clears the override to null, just as config does.
		PvpChaseConfig.devOverride =
				"on".equals(modo) ? Boolean.TRUE : "off".equals(modo) ? Boolean.FALSE : null;
		// The chase values are read after the override is assigned, so whatever these accessors
		// derive from it is what gets reported.
		var chase = ConfigManager.getCombatConfig().getPvpChase();
		source.m_288197_(() -> Component.m_237113_("combatdev perseguicao: " + modo
				+ " (rewind " + chase.rewindActive()
				+ ", retreat " + chase.retreatActive()
				+ ", weapon air step " + chase.weaponAirStepActive() + ")"), false);
		// Returns 1 for any word, including ones that only reset the override.
		return 1;
	}

	/** Clears Core's combat tag from every online player; Core's API is looked up reflectively. */
	private static int destag(CommandSourceStack source) {
		int count = 0;
		// The class and method are looked up again on every call. If the class or method is
		// absent, or any invoke throws, the catch reports only the exception type and returns 0.
		// Players untagged before the failure stay untagged, but they are not counted.
		try {
			Method untag = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi")
					.getMethod("untag", UUID.class);
			// Only a Boolean.TRUE result is counted, so a false or null answer from untag leaves
			// the total unchanged.
			for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_())
				if (Boolean.TRUE.equals(untag.invoke(null, p.m_20148_()))) count++;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			source.m_288197_(() -> Component.m_237113_("combatdev destag: no Core combat tag ("
					+ e.getClass().getSimpleName() + ")"), false);
			return 0;
		}
		// Copied into an effectively final local because the message lambda cannot capture count,
		// which is reassigned in the loop.
		int untagged = count;
		source.m_288197_(() -> Component.m_237113_("combatdev destag: " + untagged + " untagged"), false);
		// The command result is the number untagged, so a run where nobody was tagged also returns
		// 0, the same as the failure path, but with a different message.
		return untagged;
	}

	/**
	 * Launches the caller ({@code eu}), the nearest non-player creature ({@code npc}) or the nearest
	 * other player ({@code rival}) with the given velocity. When the caller is the victim, the nearest
	 * creature is credited as attacker.
	 */
	private static int lancar(CommandSourceStack source, String alvo, double vx, double vy, double vz)
			throws CommandSyntaxException {
		ServerPlayer me = source.m_81375_();
		// Any word other than npc or rival, including the suggested eu, makes the caller the
		// victim.
		LivingEntity victim = switch (alvo) {
			case "npc" -> nearest(me);
			case "rival" -> rival(me);
			default -> me;
		};
		// When the caller is the victim, the attacker comes from nearest and is null if no
		// creature qualifies. That null is passed on to launch. Otherwise the caller is the
		// attacker.
		LivingEntity attacker = victim == me ? nearest(me) : me;

		// Only the npc and rival branches can yield null here, because the default branch is
		// always the caller.
		if (victim == null) {
			source.m_288197_(() -> Component.m_237113_("combatdev lancar: no target"), false);
			return 0;
		}

		HitReactions.launch(victim, attacker, new Vec3(vx, vy, vz));
		// The reported value is a separate query of launched state made after the call, not
		// something launch returns.
		boolean launched = HitReactions.launched(victim);
		source.m_288197_(() -> Component.m_237113_("combatdev lancar " + alvo + ": " + launched), false);
		return launched ? 1 : 0;
	}

	/** Turns the shared melee cadence gate on or off; anything but "off" turns it on. */
	private static int troca(CommandSourceStack source, String modo) {
		// Compared case-insensitively, so OFF disables too, while a typo such as of turns the gate
		// on.
		boolean on = !"off".equalsIgnoreCase(modo);
		MeleeCadence.swapGate(on);
		source.m_288197_(() -> Component.m_237113_("combatdev troca: one melee cadence "
				+ (on ? "on" : "off")), true);
		return 1;
	}

	/** Toggles the ki heavy hold together with the vanilla attack cadence. */
	private static int kilamina(CommandSourceStack source, String modo) {
		boolean on = !"off".equalsIgnoreCase(modo);
		// Both settings come from the same boolean, so the ki hold and the vanilla cadence always
		// switch together.
		ArmasLogica.kiSeguraAdia = on;
		ChampionsMeleeAuthority.vanillaCadence(on);
		source.m_288197_(() -> Component.m_237113_("combatdev kilamina: ki heavy hold + vanilla attack cadence "
				+ (on ? "on" : "off")), true);
		return 1;
	}

	/** Sets the weapon flight combo flags from a single mode word. */
	private static int armasAr(CommandSourceStack source, String modo) {
		// Trace of the flags: off clears arContinua and seguraTodos but leaves both flight flags
		// true and puloCombo as it was. imaoff keeps the first two true and vooFirmeLigado true,
		// and clears only vooImaLigado. firmeoff clears both flight flags.
		boolean on = !"off".equalsIgnoreCase(modo);
		ArmasLogica.arContinua = on;
		ArmasLogica.seguraTodos = on;
		// puloar keeps flight on but forces the opener off. puloCombo changes only for puloar or
		// combo, so every other word keeps its earlier value.
		if ("puloar".equalsIgnoreCase(modo)) ArmasLogica.puloCombo = false;
		// "combo" turns the opener on on top of the flight; "on" leaves whatever was last set.
		if ("combo".equalsIgnoreCase(modo)) ArmasLogica.puloCombo = true;
		ArmasLogica.vooFirmeLigado = !"firmeoff".equalsIgnoreCase(modo);
		ArmasLogica.vooImaLigado = !"firmeoff".equalsIgnoreCase(modo) && !"imaoff".equalsIgnoreCase(modo);
		source.m_288197_(() -> Component.m_237113_("combatdev armasar: weapon flight combo + opener cadence " + modo), true);
		return 1;
	}

	/** Simulates a reduced combat clock TPS; 0 turns it off. */
	private static int lag(CommandSourceStack source, int tps) {
		// A false answer from setLagTps is reported with the debug property message. Since the
		// parser limits tps to 0 through 20, the off branch is taken only for 0.
		boolean ok = ChampionsCombatClock.setLagTps(tps);
		source.m_288197_(() -> Component.m_237113_(ok
				? "combatdev lag: " + (tps <= 0 ? "off" : tps + " TPS")
				: "combatdev lag: needs -Ddragonminez.champions.combatDebug=true"), true);
		return ok ? 1 : 0;
	}

	/**
	 * Candidates must pass m_6084_ and not be a Player, so neither the caller nor any other player
	 * can be chosen. The search box is built from the caller's bounds with 16d. The one with the
	 * smallest m_20280_ to the caller wins, and null means none qualified.
	 */
	private static LivingEntity nearest(ServerPlayer player) {
		return player.m_284548_().m_6443_(LivingEntity.class,
						player.m_20191_().m_82400_(16d), entity -> entity.m_6084_() && !(entity instanceof Player))
				.stream().min(Comparator.comparingDouble(entity -> entity.m_20280_(player))).orElse(null);
	}

	/**
	 * Same search as nearest, but over server players. It skips the caller itself and any player
	 * that fails m_6084_ or for which m_5833_ is true.
	 */
	private static ServerPlayer rival(ServerPlayer player) {
		return player.m_284548_().m_6443_(ServerPlayer.class,
						player.m_20191_().m_82400_(16d),
						other -> other != player && other.m_6084_() && !other.m_5833_())
				.stream().min(Comparator.comparingDouble(other -> other.m_20280_(player))).orElse(null);
	}

	/** Starts an NPC flow between the caller and the nearest creature or rival; {@code npc} makes the creature attack. */
	private static int flow(CommandSourceStack source, String attacker) throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		// Only rival searches players; every other word, npc or not, searches creatures.
		var creature = "rival".equals(attacker) ? rival(player) : nearest(player);
		// A null creature short-circuits, so tryNpcFlow is never called with it. The argument
		// order decides the sides: npc passes the creature first, and any other word passes the
		// caller first.
		boolean started = creature != null && ("npc".equals(attacker)
				? ChampionsCombatService.tryNpcFlow(creature, player)
				: ChampionsCombatService.tryNpcFlow(player, creature));
		// The message tells no creature apart from a refused flow, which shows as false.
		source.m_288197_(() -> Component.m_237113_("combatdev flow " + attacker + ": "
				+ (creature == null ? "no creature" : started)), false);
		return started ? 1 : 0;
	}

	/**
	 * The caller and the nearest creature each request a straight super dash at the other; a failed
	 * request reports the requester's busy, dashing and cooldown state.
	 */
	private static int clash(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		LivingEntity creature = nearest(player);
		if (creature == null) {
			source.m_288197_(() -> Component.m_237113_("combatdev clash: no creature"), false);
			return 0;
		}

		// Each snapshot is taken just before its own request. The creature's snapshot therefore
		// comes after the player's request has already run.
		String mineWhy = why(player);
		boolean mine = SuperDashService.requestNpc(player, creature,
				SuperDashMode.STRAIGHT, true);
		String theirsWhy = why(creature);
		boolean theirs = SuperDashService.requestNpc(creature, player,
				SuperDashMode.STRAIGHT, true);
		source.m_288197_(() -> Component.m_237113_("combatdev clash: player " + mine
				+ (mine ? "" : " " + mineWhy) + ", creature " + theirs
				+ (theirs ? "" : " " + theirsWhy)), false);
		// Returns 1 only when both requests were accepted. A one-sided success still returns 0.
		return theirs && mine ? 1 : 0;
	}

	/** Breaks the posture of the nearest creature, or of the nearest rival player. */
	private static int quebra(CommandSourceStack source, boolean player) throws CommandSyntaxException {
		ServerPlayer me = source.m_81375_();
		LivingEntity target = player ? rival(me) : nearest(me);
		if (target == null) {
			source.m_288197_(() -> Component.m_237113_("combatdev quebra: no target"), false);
			return 0;
		}
		ChampionsPostureService.breakPosture(target);
		// Reports a fresh isBroken query rather than trusting that breakPosture succeeded.
		boolean broken = ChampionsPostureService.isBroken(target);
		source.m_288197_(() -> Component.m_237113_("combatdev quebra: "
				+ target.m_7755_().getString() + " broken " + broken), false);
		return broken ? 1 : 0;
	}

	/**
	 * Builds the parenthesized diagnostic used only in clash failure messages. It reads the
	 * remaining ChampionsSuperDash cooldown with an empty map, using now taken from the entity's
	 * level, and adds the coordinator busy flag and whether a super dash is active.
	 */
	private static String why(LivingEntity entity) {
		long now = entity.m_9236_().m_46467_();
		int cooldown = ChampionsCombatCooldowns.remaining(
				entity, "ChampionsSuperDash", Map.of(), now);
		return "(busy " + ChampionsCombatCoordinator.isBusy(entity.m_20148_())
				+ ", dashing " + SuperDashService.isActive(entity) + ", cooldown " + cooldown + ")";
	}
}
