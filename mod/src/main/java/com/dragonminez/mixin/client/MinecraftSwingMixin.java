package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.ChampionsCombatInput;
import com.dragonminez.champions.fight.cadeia.client.CadeiaCliente;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.PlayerAttackProperties;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.combat.util.MultipartTargeting;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The local player's melee swing: the attack key starts the swing of the combo's current attack
 * instead of the game's plain attack; when its upswing has run out, the strike is sent to the
 * server with the targets seen in reach, and the combo steps on. The combo starts again when no
 * swing follows inside its window.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftSwingMixin implements Minecraft_DMZ {

	@Shadow
	public LocalPlayer f_91074_;
	@Shadow
	public ClientLevel f_91073_;

	/** Ticks left before the swing under way lands; 0 with none. */
	@Unique
	private int dragonminez$upswingTicks;
	/** The attack of the swing under way, until it lands. */
	@Unique
	private AttackHand dragonminez$swingHand;
	/** Sequence the strike chain gave the swing's start, or 0. */
	@Unique
	private int dragonminez$sequence;
	/** Ticks since the swing started, and how long it lasts. */
	@Unique
	private int dragonminez$swingElapsed;
	@Unique
	private int dragonminez$swingLength;
	/** Ticks left before the combo starts again. */
	@Unique
	private int dragonminez$comboWindow;

	/**
	 * The attack key's click, once Forge's InteractionKeyMappingTriggered went through: unless the
	 * combat input or the heavy takes it, a player who may attack starts the swing (a click during
	 * an upswing is dropped); any other gets the game's plain attack. A click taken here swings the
	 * hand, as the game's attack does (the swing reaches the server).
	 */
	@Inject(method = "m_91277_", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/phys/HitResult;m_6662_()Lnet/minecraft/world/phys/HitResult$Type;"),
			cancellable = true)
	private void dragonminez$startSwing(CallbackInfoReturnable<Boolean> cir) {
		LocalPlayer player = f_91074_;
		if (player == null) return;
		// The combat input claims the press first (grab, flow, combat session, asteroid mining);
		// then the heavy takes the attack while it holds it, and defers a fresh press to its gesture.
		if (ChampionsCombatInput.claimAttack(player) || HeavyClient.consumeVanillaAttack(player)
				|| HeavyClient.deferAttack(player)) {
			cir.setReturnValue(false);
			player.m_6674_(InteractionHand.MAIN_HAND);
			return;
		}
		if (!PlayerAttackHelper.canAttack(player)) return;
		cir.setReturnValue(false);
		player.m_6674_(InteractionHand.MAIN_HAND);
		dragonminez$swing(player);
	}

	/**
	 * Each tick before the keys are read, the attack the heavy held back (its light or its
	 * released strike) goes out as a swing once the cadence allows.
	 */
	@Inject(method = "m_91279_", at = @At("HEAD"))
	private void dragonminez$fireHeld(CallbackInfo ci) {
		LocalPlayer player = f_91074_;
		if (!HeavyClient.fire(player)) return;
		try {
			if (!ChampionsCombatInput.claimAttack(player) && PlayerAttackHelper.canAttack(player)) dragonminez$swing(player);
		} finally {
			HeavyClient.finishAttackDispatch();
		}
	}

	/** Starts the swing of the combo's current attack; a swing during an upswing is dropped. */
	@Unique
	private void dragonminez$swing(LocalPlayer player) {
		if (dragonminez$upswingTicks > 0) return;
		int combo = getComboCount();
		AttackHand hand = PlayerAttackHelper.getCurrentAttack(player, combo);
		if (hand == null || hand.attack() == null) return;
		dragonminez$upswingTicks = Math.max(1, (int) Math.round(hand.attack().upswing()));
		dragonminez$swingHand = hand;
		dragonminez$swingElapsed = 0;
		dragonminez$swingLength = Math.max(dragonminez$upswingTicks,
				(int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player)));
		// The chain's start goes before the event, whose listeners read the branch it chose.
		dragonminez$sequence = CadeiaCliente.comeco(player, hand, combo, CombatAttackRequestC2S.FinisherIntent.NONE,
				dragonminez$upswingTicks);
		if (MinecraftForge.EVENT_BUS.post(new DMZClientEvent.PlayerAttackStart(player, hand))) cancelUpswing();
	}

	/** Each client tick: the swing runs on, the upswing counts down to the strike, the combo window lapses. */
	@Inject(method = "m_91398_", at = @At("HEAD"))
	private void dragonminez$tickSwing(CallbackInfo ci) {
		LocalPlayer player = f_91074_;
		if (player == null) {
			dragonminez$upswingTicks = 0;
			dragonminez$swingHand = null;
			dragonminez$swingLength = 0;
			dragonminez$comboWindow = 0;
			return;
		}
		if (dragonminez$swingElapsed < dragonminez$swingLength) dragonminez$swingElapsed++;
		// The hand's cadence recovers while the swing runs.
		HeavyClient.nativeAttackRecovery(dragonminez$swingElapsed < dragonminez$swingLength);
		if (dragonminez$upswingTicks > 0) {
			if (--dragonminez$upswingTicks == 0) dragonminez$strike(player);
		} else if (dragonminez$comboWindow > 0 && --dragonminez$comboWindow == 0) {
			((PlayerAttackProperties) player).setComboCount(0);
		}
	}

	/**
	 * The swing lands: its hit is posted with the targets in reach, the strike is sent to the
	 * server (which resolves the real targets), and the combo steps on.
	 */
	@Unique
	private void dragonminez$strike(LocalPlayer player) {
		AttackHand hand = dragonminez$swingHand;
		dragonminez$swingHand = null;
		if (hand == null) return;
		List<Entity> targets = dragonminez$targets(player, hand);
		int combo = getComboCount();
		// The hit's listeners report to the server before the strike it opens (the heavy's end).
		MinecraftForge.EVENT_BUS.post(new DMZClientEvent.PlayerAttackHit(player, hand, targets));
		int[] ids = targets.stream().mapToInt(Entity::m_19879_).toArray();
		boolean sneaking = player.m_6144_();
		int slot = player.m_150109_().f_35977_;
		NetworkHandler.sendToServer(dragonminez$sequence > 0
				? new CombatAttackRequestC2S(combo, sneaking, slot, ids, CombatAttackRequestC2S.FinisherIntent.NONE,
						dragonminez$sequence, null)
				: new CombatAttackRequestC2S(combo, sneaking, slot, ids));
		((PlayerAttackProperties) player).setComboCount(CadeiaCliente.proximoCombo(combo));
		// The server's combo window: the attack interval rounded up and 30 ticks more.
		dragonminez$comboWindow = (int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player)) + 30;
	}

	/** Living targets the attack may strike: within its reach and its arc, in view, not friendly. */
	@Unique
	private List<Entity> dragonminez$targets(LocalPlayer player, AttackHand hand) {
		List<Entity> out = new ArrayList<>();
		if (f_91073_ == null) return out;
		double range = PlayerAttackHelper.getEffectiveAttackRange(player, hand.attributes().attackRange());
		double halfArc = Math.toRadians(hand.attack().angle() / 2.0D);
		Vec3 look = player.m_20252_(1.0F).m_82541_();
		Vec3 eye = player.m_146892_();
		for (LivingEntity target : MultipartTargeting.collectTargets(f_91073_, player.m_20191_().m_82400_(range))) {
			if (!TargetHelper.canAttack(player, target, range)) continue;
			Vec3 toward = target.m_20191_().m_82399_().m_82546_(eye).m_82541_();
			if (Math.acos(Math.max(-1.0D, Math.min(1.0D, look.m_82526_(toward)))) <= halfArc) out.add(target);
		}
		return out;
	}

	@Override
	public int getComboCount() {
		return f_91074_ == null ? 0 : ((PlayerAttackProperties) f_91074_).getComboCount();
	}

	@Override
	public int getUpswingTicks() {
		return dragonminez$upswingTicks;
	}

	@Override
	public void cancelUpswing() {
		if (dragonminez$upswingTicks > 0) CadeiaCliente.cancelado();
		dragonminez$upswingTicks = 0;
		dragonminez$swingHand = null;
		dragonminez$swingElapsed = dragonminez$swingLength;
	}

	@Override
	public boolean hasTargetsInReach() {
		LocalPlayer player = f_91074_;
		if (player == null) return false;
		AttackHand hand = dragonminez$swingHand != null ? dragonminez$swingHand
				: PlayerAttackHelper.getCurrentAttack(player, getComboCount());
		return hand != null && hand.attack() != null && !dragonminez$targets(player, hand).isEmpty();
	}

	@Override
	public float getSwingProgress() {
		if (dragonminez$swingLength <= 0) return 1.0F;
		float partial = dragonminez$swingElapsed < dragonminez$swingLength ? ((Minecraft) (Object) this).m_91296_() : 0.0F;
		return Math.min(1.0F, (dragonminez$swingElapsed + partial) / dragonminez$swingLength);
	}

	/** The counter step's swing is shown from its start; the server lands its strike. */
	@Override
	public void playCounterStepPresentation() {
		LocalPlayer player = f_91074_;
		if (player == null) return;
		dragonminez$swingElapsed = 0;
		dragonminez$swingLength = (int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player));
	}

	@Override
	public void clearCounterStepPresentation() {
		dragonminez$swingElapsed = dragonminez$swingLength;
	}
}
