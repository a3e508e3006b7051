package com.dragonminez.server.events.players.statuseffect;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows a player's form state as status effects: transformed (race form), stack transformed,
 * charging a form or a stack form, and charging ki. The effects have no end of their own; this
 * handler adds each while its state holds and removes it when the state ends.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TransformStatusHandler {
	private record Rule(Supplier<MobEffect> effect, Predicate<StatsData> active) {}

	private static final List<Rule> RULES = List.of(
		new Rule(MainEffects.TRANSFORMED::get, d -> d.getCharacter().hasActiveForm()),
		new Rule(MainEffects.STACK_TRANSFORMED::get, d -> d.getCharacter().hasActiveStackForm()),
		new Rule(MainEffects.TRANSFORM::get, d -> d.getStatus().isActionCharging()
			&& d.getStatus().getSelectedAction() == ActionMode.FORM),
		new Rule(MainEffects.STACK_TRANSFORM::get, d -> d.getStatus().isActionCharging()
			&& d.getStatus().getSelectedAction() == ActionMode.STACK),
		new Rule(MainEffects.KICHARGE::get, d -> d.getStatus().isChargingKi()));

	private TransformStatusHandler() {}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) return;
		for (Rule rule : RULES) {
			MobEffect effect = rule.effect().get();
			boolean wanted = player.m_6084_() && rule.active().test(data);
			boolean present = player.m_21023_(effect);
			if (wanted && !present) {
				player.m_7292_(new MobEffectInstance(effect, MobEffectInstance.f_267410_, 0, true, false, true));
			} else if (!wanted && present) {
				player.m_21195_(effect);
			}
		}
	}

	/** Removes every form state effect at once (a reset or a character switch leaves no form behind). */
	public static void clearAllPersistentFormEffects(ServerPlayer player) {
		if (player == null) return;
		for (Rule rule : RULES) {
			MobEffect effect = rule.effect().get();
			if (player.m_21023_(effect)) player.m_21195_(effect);
		}
	}
}
