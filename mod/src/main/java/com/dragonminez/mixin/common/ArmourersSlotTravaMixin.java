package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmeticos.compat.ArmourersMarca;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Impede retirar de um slot o cosmético marcado: {@code mayPickup} devolve false só para itens marcados,
 *  os demais slots seguem o comportamento normal. */
@Mixin(Slot.class)
public abstract class ArmourersSlotTravaMixin {

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true, require = 1)
    private void champions$cosmeticoTravado(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (ArmourersMarca.marcado(((Slot)(Object)this).m_7993_())) cir.setReturnValue(false);
    }
}
