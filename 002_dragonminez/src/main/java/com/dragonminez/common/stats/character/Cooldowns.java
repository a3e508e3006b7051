package com.dragonminez.common.stats.character;

public class Cooldowns {
}
