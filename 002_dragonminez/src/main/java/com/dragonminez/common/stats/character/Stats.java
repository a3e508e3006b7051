package com.dragonminez.common.stats.character;

public class Stats {
}
