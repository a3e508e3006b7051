/*
 * Adds the dmzchampions ultnpcdev command tree, usable only when ChampionsBuildInfo reports a
 * development build. The cura branch restores a named player's health. The vitima branch makes the
 * nearest qualifying mob start an NPC ultimate against a named player, through
 * ChampionsCinematicService, with a base of 400 and a second value of 100. Both branches send the
 * outcome to the command source and return 1 on success, 0 otherwise.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Development-only command: makes the nearest mob cast an Ultimate at an online player through
 * {@link ChampionsCinematicService#startNpcUltimate}, and can restore a player to full health.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimateNpcDevCommand {
	private UltimateNpcDevCommand() {
	}

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		// Both argument branches sit under the ultnpcdev node, so the development-build check
		// covers cura as well as casting.
		event.getDispatcher().register(Commands.m_82127_("dmzchampions")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("ultnpcdev")
						// Only available in development builds.
						.requires(s -> ChampionsBuildInfo.isDevelopment())
						.then(Commands.m_82127_("cura")
								.then(Commands.m_82129_("jogador", StringArgumentType.word())
										.executes(c -> cura(c.getSource(),
												StringArgumentType.getString(c, "jogador")))))
						.then(Commands.m_82129_("vitima", StringArgumentType.word())
						// Without a technique argument, wolf_fang_ultimate is cast.
						.executes(c -> cast(c.getSource(), StringArgumentType.getString(c, "vitima"),
								"wolf_fang_ultimate"))
						.then(Commands.m_82129_("tecnica", StringArgumentType.word())
								.executes(c -> cast(c.getSource(),
										StringArgumentType.getString(c, "vitima"),
										StringArgumentType.getString(c, "tecnica")))))));
	}

	/**
	 * For a found player that passes m_6084_ and uses exact health, ok is the result of setCurrent
	 * with the exact maximum. For any other player, ok is just the null and m_6084_ check, and a
	 * non-exact player is then healed with m_21153_. A found, passing player is therefore reported
	 * as refused only when setCurrent returns false.
	 */
	private static int cura(CommandSourceStack s, String name) {
		ServerPlayer p = s.m_81377_().m_6846_().m_11255_(name);
		boolean ok = p != null && p.m_6084_() && ChampionsExactHealthService.isExact(p)
				? ChampionsExactHealthService.setCurrent(p, ChampionsExactHealthService.maximum(p))
				: p != null && p.m_6084_();
		if (ok && p != null && !ChampionsExactHealthService.isExact(p)) {
			p.m_21153_(p.m_21233_());
		}
		s.m_288197_(() -> Component.m_237113_("ultnpcdev cura " + name + ": " + (ok ? "ok" : "refused")), false);
		return ok ? 1 : 0;
	}

	/**
	 * The command fails with an error message if the player name or the technique id is unknown,
	 * and the technique must be in the predefined registry.
	 */
	private static int cast(CommandSourceStack s, String name, String technique) {
		ServerPlayer victim = s.m_81377_().m_6846_().m_11255_(name);
		KiAttackData attack = PredefinedTechniques.REGISTRY.get(technique);
		if (victim == null || attack == null) {
			s.m_81352_(Component.m_237113_(
					"ultnpcdev: player/technique missing (" + name + ", " + technique + ")"));
			return 0;
		}
		// Nearest living mob with AI enabled within 24 blocks of the victim.
		Mob caster = victim.m_9236_()
				.m_6443_(Mob.class, victim.m_20191_().m_82400_(24.0D),
						m -> m.m_6084_() && !m.m_21525_())
				.stream().min(Comparator.comparingDouble(victim::m_20280_)).orElse(null);
		// When no mob qualifies, the check stops before startNpcUltimate, so ok is false and the
		// message says no mob. Otherwise ok is the value startNpcUltimate returns.
		boolean ok = caster != null && ChampionsCinematicService.startNpcUltimate(
				caster, victim, attack, BigDecimal.valueOf(400L), 100);
		String who = caster == null ? "no mob" : caster.m_6095_().m_20675_() + "#" + caster.m_19879_();
		s.m_288197_(() -> Component.m_237113_("ultnpcdev " + who + " -> " + name
				+ " (" + technique + "): " + (ok ? "started" : "refused")), false);
		return ok ? 1 : 0;
	}
}
