/*
 * Makes the game-test server's isDedicatedServer return true whenever the
 * champions.cnpc.originalTestJar system property is set. Otherwise the injector does nothing and
 * the vanilla method answers.
 */
package com.dragonminez.mixin.test;

import net.minecraft.gametest.framework.GameTestServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameTestServer.class)
public abstract class CnpcGameTestServerMixin {
	@Inject(method = "isDedicatedServer", at = @At("HEAD"), cancellable = true)
	private void cnpc$dedicatedTest(CallbackInfoReturnable<Boolean> result) {
		if (System.getProperty("champions.cnpc.originalTestJar") != null) {
			result.setReturnValue(true);
		}
	}
}
