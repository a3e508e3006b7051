package com.dragonminez.common.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Reads what an entity wears in its Curios slots. */
public final class CuriosUtil {

    private CuriosUtil() {
    }

    /** The first non-empty stack in the entity's curio slots of {@code slotType}; empty when none. */
    public static ItemStack getFirstStack(LivingEntity entity, String slotType) {
        if (entity == null || slotType == null) return ItemStack.f_41583_;
        return CuriosApi.getCuriosInventory(entity).resolve().map(inventory -> {
            ICurioStacksHandler handler = inventory.getCurios().get(slotType);
            if (handler == null) return ItemStack.f_41583_;
            IDynamicStackHandler stacks = handler.getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack stack = stacks.getStackInSlot(slot);
                if (stack != null && !stack.m_41619_()) return stack;
            }
            return ItemStack.f_41583_;
        }).orElse(ItemStack.f_41583_);
    }
}
