package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmeticos.compat.ArmourersTrava;

import java.util.function.Consumer;

import moe.plushie.armourers_workshop.core.capability.SkinWardrobe;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Intercepta o {@code dropAll} do {@link SkinWardrobe}: quando {@link ArmourersTrava} já derrubou os itens
 *  não-marcados por conta própria, o despejo original é cancelado e os marcados ficam no guarda-roupa. */
@Mixin(value = SkinWardrobe.class, remap = false)
public abstract class ArmourersGuardaRoupaMorteMixin {

    @Inject(method = "dropAll", at = @At("HEAD"), cancellable = true, require = 1)
    private void champions$cosmeticoNaoCai(Consumer<ItemStack> consumer, CallbackInfo ci) {
        if (ArmourersTrava.derrubarSemMarcadas((SkinWardrobe)(Object)this, consumer)) ci.cancel();
    }
}
