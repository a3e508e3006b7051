package com.dragonminez.common.stats.extras;

public enum ActionMode {
	FORM,
	STACK
}
