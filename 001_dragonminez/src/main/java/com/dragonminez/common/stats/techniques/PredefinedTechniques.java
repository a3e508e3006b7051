package com.dragonminez.common.stats.techniques;

public class PredefinedTechniques {
}
