package com.dragonminez.common.combat.weapon;

/**
 * Weapon attributes carried by an item stack itself (its NBT), for weapons the registry does not
 * name. {@code parent} is the registry entry the attributes start from, or null.
 */
public record AttributesContainer(String parent, WeaponAttributes attributes) {
}
