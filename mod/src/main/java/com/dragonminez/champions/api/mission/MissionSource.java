package com.dragonminez.champions.api.mission;

/**
 * Origin of a mission; its lowercase name prefixes MissionKey's string form.
 */
public enum MissionSource {
    NATIVE,
    API
}
