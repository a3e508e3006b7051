/*
 * Works as an attribute-modifier filter. restore receives an item stack, a slot and the current
 * modifier multimap, and returns either that same multimap or a copy with attack-speed modifiers
 * added. missingSpeed decides which modifiers to add.
 */
package com.dragonminez.champions.combat;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Restores the item's default attack-speed modifiers on main-hand weapons that carry
 * the legacy damage modifier but no attack-speed modifier.
 */
public final class ChampionsLegacyWeaponSpeed {

    private ChampionsLegacyWeaponSpeed() {}

    /**
     * Matched together with the name "championscore_setdano" and the ADDITION operation to
     * recognise the legacy damage modifier.
     */
    private static final java.util.UUID LEGACY_DAMAGE = new java.util.UUID(
        5579777960754105270L, -7029172285140839263L);

    public static Multimap<Attribute, AttributeModifier> restore(ItemStack stack, EquipmentSlot slot,
                                                                 Multimap<Attribute, AttributeModifier> current) {
        // 9 is the NBT list tag type
        if (slot != EquipmentSlot.MAINHAND || stack.m_41619_() || stack.m_41783_() == null
            || !stack.m_41783_().m_128425_("AttributeModifiers", 9)) return current;
        // Compares the damage and speed modifiers already in current with the item's own default
        // speed modifiers for the main hand.
        List<AttributeModifier> missing = missingSpeed(
            current.get(Attributes.f_22281_), current.get(Attributes.f_22283_),
            stack.m_41720_().m_7167_(slot).get(Attributes.f_22283_));
        if (missing.isEmpty()) return current;
        // Works on a copy, so the caller's multimap is never changed.
        var repaired = ArrayListMultimap.create(current);
        repaired.putAll(Attributes.f_22283_, missing);
        return repaired;
    }

    static List<AttributeModifier> missingSpeed(Collection<AttributeModifier> damage,
                                                Collection<AttributeModifier> speed,
                                                Collection<AttributeModifier> defaults) {
        // Returns an empty list when any speed modifier is already present or the item has no
        // default speed modifiers. For example, a legacy damage modifier with no speed modifiers
        // and one default yields that one default.
        if (!speed.isEmpty() || defaults.isEmpty()) return List.of();
        boolean legacy = false;
        for (AttributeModifier modifier : damage) {
            if (LEGACY_DAMAGE.equals(modifier.m_22209_())
                && "championscore_setdano".equals(modifier.m_22214_())
                && modifier.m_22217_() == AttributeModifier.Operation.ADDITION) legacy = true;
        }
        return legacy ? List.copyOf(defaults) : List.of();
    }
}
