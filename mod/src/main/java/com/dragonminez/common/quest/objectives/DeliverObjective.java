package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.world.item.Item;

/**
 * Hand {@code count} items to the NPC {@code npcId}. Only a payment counts (see
 * {@code QuestService.performDeliveries}); holding the items does not.
 */
public class DeliverObjective extends QuestObjective {
    private final Item item;
    private final String itemId;
    private final String npcId;

    public DeliverObjective(Item item, String itemId, int count, String npcId) {
        super(ObjectiveType.DELIVER, count);
        this.item = item;
        this.itemId = itemId == null ? "" : itemId;
        this.npcId = npcId == null ? "" : npcId;
    }

    public Item getItem() { return item; }
    public String getItemId() { return itemId; }
    public String getNpcId() { return npcId; }

    /** NPC ids match without regard to case. */
    public boolean matchesNpc(String id) {
        return id != null && npcId.equalsIgnoreCase(id);
    }

    /** Possession never advances a delivery: this only reports completion. */
    @Override
    public boolean checkProgress(Object... context) {
        return isCompleted();
    }
}
