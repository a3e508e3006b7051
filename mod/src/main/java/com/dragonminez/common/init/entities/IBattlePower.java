package com.dragonminez.common.init.entities;

/**
 * An entity that has a battle power of its own (saga fighters, masters), shown and compared the
 * way a player's is.
 */
public interface IBattlePower {
    int getBattlePower();

    void setBattlePower(int battlePower);
}
