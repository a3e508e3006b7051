package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Hold {@code count} of an item; the items are kept. */
public class ItemObjective extends QuestObjective {
    private final Item item;

    public ItemObjective(Item item, int count) {
        super(ObjectiveType.ITEM, count);
        this.item = item;
    }

    public Item getItem() { return item; }

    public String getItemId() {
        ResourceLocation key = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        return key == null ? "" : key.toString();
    }

    /** Context: the number of the item held (an Integer) or the stack held. Progress is that number. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof Integer held) setProgress(held);
        else if (context.length > 0 && context[0] instanceof ItemStack stack && stack.m_150930_(item)) setProgress(stack.m_41613_());
        return isCompleted();
    }
}
