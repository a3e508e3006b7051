/*
 * Lists the membership modes that ChampionsInstanceRules compares to decide visibility and
 * interaction.
 */
package com.dragonminez.champions.instance;

public enum ChampionsInstanceMode {
    GLOBAL,
    PARTICIPANT,
    OBSERVER,
    SHARED_VISUAL
}
