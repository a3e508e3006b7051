/*
 * Adjusts the client's local player in two ways: it hides the hurt animation when a health drop
 * matches the active form's drain, and after each tick's input read it clears or scales movement
 * input. The input handler checks its conditions in a fixed priority: cinematic control lock,
 * combat-approach opening, reaction input lock, suspended airborne posture, transformation hover
 * or input lock, and finally an attack-swing slowdown. The first match returns, so later checks
 * never run. Stats come from a capability that may be absent, and the hover check is then false.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.fight.reactions.client.ReactionsClient;
import com.dragonminez.champions.transformation.TransformationFlightRules;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.common.combat.util.MathHelper;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    // Form health drain is applied silently, without the hurt animation.
    @Inject(method = "hurtTo", at = @At("HEAD"), cancellable = true)
    private void dragonminez$preventKaiokenHurtAnimation(float pHealth, CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, self).orElse(null);
        if (data == null) return;

        // Only with a form or stack form active; otherwise damage takes the normal hurt path.
        if (data.getCharacter().hasActiveForm() || data.getCharacter().hasActiveStackForm()) {
            float currentHealth = self.m_21223_();
            float healthLoss = currentHealth - pHealth;

            // A rise or no change in health is not a drain, so vanilla handling runs.
            if (healthLoss <= 0) return;

            double expectedDrain = Math.round(data.getAdjustedHealthDrain());

            // The drain is rounded and given a 2.0 margin. With a drain of 3.4, rounding gives 3,
            // so any loss up to 5.0 is treated as form drain, while a loss of 6 plays the normal
            // animation.
            if (healthLoss <= expectedDrain + 2.0) {
                // The new health is still applied through m_21153_ before the cancel, so only the
                // rest of hurtTo is skipped.
                self.m_21153_(pHealth);
                ci.cancel();
            }
        }
    }

    /**
     * Runs right after Input.tick, so this tick's freshly read input is overwritten before
     * movement uses it.
     */
    @Inject(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/Input;tick(ZF)V", shift = At.Shift.AFTER))
    private void dragonminez$aiStep_ModifyInput(CallbackInfo ci) {
        LocalPlayer controlled = (LocalPlayer) (Object) this;
        // Clears both float inputs and the f_108572_ and f_108573_ flags and stops sprinting, but
        // leaves f_108568_ to f_108571_ set. Velocity is zeroed only if motion is also locked or a
        // combat-approach opening is playing for this entity.
        if (ChampionsCinematicClientState.isLocalControlLocked()) {
            controlled.f_108618_.f_108566_ = 0.0F;
            controlled.f_108618_.f_108567_ = 0.0F;
            controlled.f_108618_.f_108572_ = false;
            controlled.f_108618_.f_108573_ = false;
            controlled.m_6858_(false);
            if (ChampionsCinematicClientState.isLocalMotionLocked()
                || ChampionsCombatApproachClientState.isCinematicOpening(controlled.m_19879_())) controlled.m_20256_(Vec3.f_82478_);
            return;
        }
        // An opening without a control lock always freezes velocity as well.
        if (ChampionsCombatApproachClientState.isCinematicOpening(controlled.m_19879_())) {
            controlled.f_108618_.f_108566_ = 0.0F;
            controlled.f_108618_.f_108567_ = 0.0F;
            controlled.f_108618_.f_108572_ = false;
            controlled.f_108618_.f_108573_ = false;
            controlled.m_6858_(false);
            controlled.m_20256_(Vec3.f_82478_);
            return;
        }

        // Fetched once for the hover check below; null when the capability is missing.
        StatsData flightData = StatsProvider.get(StatsCapability.INSTANCE, controlled).orElse(null);
        if (ReactionsClient.locksInput(controlled)) {
            // The four flags f_108568_ to f_108571_ plus f_108572_ are reported as one pressed
            // value before clearing, so ReactionsClient still sees movement attempts while input
            // is locked.
            ReactionsClient.movementPressed(controlled, controlled.f_108618_.f_108568_
                || controlled.f_108618_.f_108569_ || controlled.f_108618_.f_108570_
                || controlled.f_108618_.f_108571_ || controlled.f_108618_.f_108572_);
            controlled.f_108618_.f_108566_ = 0F;
            controlled.f_108618_.f_108567_ = 0F;
            controlled.f_108618_.f_108568_ = false;
            controlled.f_108618_.f_108569_ = false;
            controlled.f_108618_.f_108570_ = false;
            controlled.f_108618_.f_108571_ = false;
            controlled.f_108618_.f_108572_ = false;
            controlled.f_108618_.f_108573_ = false;
            controlled.m_6858_(false);
            return;
        }
        // Same full clear, plus f_19789_ reset to zero; velocity is left untouched.
        if (FlySkillEvent.isAirbornePostureSuspended(controlled)) {
            controlled.f_108618_.f_108566_ = 0F;
            controlled.f_108618_.f_108567_ = 0F;
            controlled.f_108618_.f_108568_ = false;
            controlled.f_108618_.f_108569_ = false;
            controlled.f_108618_.f_108570_ = false;
            controlled.f_108618_.f_108571_ = false;
            controlled.f_108618_.f_108572_ = false;
            controlled.f_108618_.f_108573_ = false;
            controlled.m_6858_(false);
            controlled.f_19789_ = 0F;
            return;
        }
        // Hover needs stats present, no stun, the "fly" skill active and a transformation
        // charging.
        boolean transformHover = flightData != null && !flightData.getStatus().isStunned()
            && flightData.getSkills().isSkillActive("fly") && TransformationFlightRules.charging(flightData);
        // Needs m_6084_ true and m_20159_ false. Either hover or the transformation input lock
        // then clears input, velocity and f_19789_.
        if (controlled.m_6084_() && !controlled.m_20159_()
            && (transformHover || TransformacaoClient.travaEntrada())) {
            controlled.f_108618_.f_108566_ = 0F;
            controlled.f_108618_.f_108567_ = 0F;
            controlled.f_108618_.f_108568_ = false;
            controlled.f_108618_.f_108569_ = false;
            controlled.f_108618_.f_108570_ = false;
            controlled.f_108618_.f_108571_ = false;
            controlled.f_108618_.f_108572_ = false;
            controlled.f_108618_.f_108573_ = false;
            controlled.m_6858_(false);
            controlled.m_20256_(Vec3.f_82478_);
            controlled.f_19789_ = 0F;
            return;
        }

        // Slow movement down while the attack swing is in progress.
        double multiplier = 0.5;
        boolean affectWhileMounting = false;
        // The clamp keeps the factor in 0..1, and at exactly 1.0 there is nothing to slow, so the
        // method returns.
        multiplier = Math.min(Math.max(multiplier, 0.0D), 1.0D);

        if (multiplier == 1.0D) {
            return;
        }

        LocalPlayer clientPlayer = (LocalPlayer) (Object) this;
        // No slowdown while m_20202_ returns a value, because affectWhileMounting is false.
        if (clientPlayer.m_20202_() != null && !affectWhileMounting) {
            return;
        }


        Minecraft_DMZ client = (Minecraft_DMZ) Minecraft.m_91087_();
        float swingProgress = client.getSwingProgress();
        // At 0.98 or above the swing counts as finished and input is left unchanged.
        if (swingProgress < 0.98F) {
            if (clientPlayer.m_20142_()) {
                clientPlayer.m_6858_(false);
            }
            boolean applySmoothly = true;
            if (applySmoothly) {
                double easing = 0.0D;
                // The easing argument rises over the first half of the swing and falls over the
                // second. Progress 0.25 and 0.75 both pass 0.5, so the slowdown is symmetric about
                // mid-swing.
                if (swingProgress <= 0.5F) {
                    easing = MathHelper.easeOutCubic(swingProgress * 2.0F);
                } else {
                    easing = MathHelper.easeOutCubic(1.0F - (swingProgress - 0.5F) * 2.0F);
                }
                // The factor is 1 - (1 - 0.5) * easing, so easing 0 leaves input unchanged and
                // easing 1 halves it.
                multiplier = 1.0D - (1.0D - multiplier) * easing;
            }
            // Only the two float axes are scaled; boolean flags keep their values.
            clientPlayer.f_108618_.f_108567_ *= (float) multiplier;
            clientPlayer.f_108618_.f_108566_ *= (float) multiplier;
        }
    }

}
