/*
 * Integer ids for the scene kinds, sent as the scene byte of FightSceneS2C. Each must stay within
 * 0 to 255, because encode masks it to one byte.
 */
package com.dragonminez.champions.fight;

/** Ids estables compartidos por las escenas de combate. */
public final class FightScenes {
    private FightScenes() {}

    public static final int REACTION = 1;
    public static final int PURSUIT = 2;
    public static final int VANISH = 3;
    public static final int LANDING = 4;
    public static final int ENGAGE = 5;
    public static final int LOCK = 6;
    public static final int HEAVY = 7;
    public static final int HEAVY_CHARGE = 8;
    public static final int PARRY = 17;
    public static final int NPC_STRIKE = 21;
    public static final int CHASE = 22;
}
