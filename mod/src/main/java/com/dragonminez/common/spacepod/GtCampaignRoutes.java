/*
 * Extends a space pod destination list with two campaign routes. Each route is cloned from an
 * existing destination, and only when that destination appears exactly once, sits in the expected
 * dimension and still carries its default unlock gate. The public append copies the input into a
 * mutable list and runs the private append once per route. It then returns an unmodifiable copy.
 * New routes keep the original's dimension, icon and coordinates, take a translation key built
 * from the campaign name, and are gated by a CampaignRoute expression instead of the original
 * rules.
 */
package com.dragonminez.common.spacepod;

import java.util.ArrayList;
import java.util.List;

public final class GtCampaignRoutes {
    public static final String SACRED_KAI_ID = "champions:gt_sacred_kai";
    public static final String OTHERWORLD_ID = "champions:gt_otherworld";

    private GtCampaignRoutes() {
    }

    public static List<SpacePodDestinationDefinition> append(List<SpacePodDestinationDefinition> destinations) {
        ArrayList<SpacePodDestinationDefinition> result = new ArrayList<>(destinations);
        append(result, "sacredkaiplanet", SACRED_KAI_ID, "dragonminez:sacredkaiplanet", "gt_sacred_kai");
        append(result, "otherworld", OTHERWORLD_ID, "dragonminez:otherworld", "gt_otherworld");
        return List.copyOf(result);
    }

    // Adds a campaign route copied from a single unmodified original destination.
    private static void append(List<SpacePodDestinationDefinition> result,
                               String originalId,
                               String routeId,
                               String dimension,
                               String campaign) {
        // A route id already present is left alone, so feeding this method's own output back in
        // adds no duplicates.
        if (result.stream().anyMatch(entry -> routeId.equals(entry.id()))) {
            return;
        }
        List<SpacePodDestinationDefinition> originals = result.stream()
                .filter(entry -> originalId.equals(entry.id()))
                .toList();
        // Zero or several entries with the original id give no route rather than an arbitrary
        // pick.
        if (originals.size() != 1) {
            return;
        }
        SpacePodDestinationDefinition original = originals.get(0);
        // A destination moved to another dimension or given different unlock rules counts as
        // customised and gets no campaign copy.
        if (!dimension.equals(original.dimension()) || !hasNativeGate(originalId, original.unlockRules())) {
            return;
        }
        result.add(new SpacePodDestinationDefinition(routeId,
                "gui.dragonminez.spacepod." + campaign,
                true,
                original.dimension(),
                original.iconIndex(),
                original.iconTexture(),
                original.x(),
                original.y(),
                original.z(),
                true,
                new SpacePodUnlockExpression.CampaignRoute(campaign)));
    }

    // True only when the destination still uses its default unlock rules.
    private static boolean hasNativeGate(String id, SpacePodUnlockExpression gate) {
        // The Sacred Kai gate must be a lone QuestCompleted for buu_saga:23; the same quest
        // wrapped in an And fails this check.
        if ("sacredkaiplanet".equals(id)) {
            return gate instanceof SpacePodUnlockExpression.QuestCompleted quest
                    && "buu_saga:23".equals(quest.questId());
        }
        // Any other id, here only otherworld, must be gated by an And with exactly two children.
        if (!(gate instanceof SpacePodUnlockExpression.And and) || and.children().size() != 2) {
            return false;
        }
        boolean otherworld = false;
        boolean quest = false;
        // Every child must match one of the two expected kinds, and any other child rejects the
        // gate at once. Both flags must end true, so two OTHERWORLD_ENABLED children with no quest
        // still fail.
        for (SpacePodUnlockExpression child : and.children()) {
            if (child instanceof SpacePodUnlockExpression.Primitive primitive
                    && primitive.rule() == SpacePodUnlockExpression.Rule.OTHERWORLD_ENABLED) {
                otherworld = true;
            } else if (child instanceof SpacePodUnlockExpression.QuestCompleted completed
                    && "bulma_otherworld_drive".equals(completed.questId())) {
                quest = true;
            } else {
                return false;
            }
        }
        return otherworld && quest;
    }
}
