package com.dragonminez.common.stats.skills;

public class Skills {
}
