package com.dragonminez.common.stats.extras;

/** What the action key does: transform into a form, a stacked form, use the racial skill, or fuse. */
public enum ActionMode {
    FORM,
    STACK,
    RACIAL,
    FUSION
}
