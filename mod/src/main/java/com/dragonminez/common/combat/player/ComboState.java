package com.dragonminez.common.combat.player;

/**
 * Where a swing stands in its weapon's combo: {@code current} counts from 1 (0 for a built swing
 * outside the combo) and {@code total} is the number of attacks in the combo.
 */
public record ComboState(int current, int total) {
}
