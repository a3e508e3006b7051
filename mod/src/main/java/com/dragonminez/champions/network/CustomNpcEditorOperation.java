/*
 * Names the operations a custom NPC editor request can ask for.
 */
package com.dragonminez.champions.network;

public enum CustomNpcEditorOperation {
    PROFILE_SAVE,
    EXACT_SAVE,
    EXACT_CLEAR,
    EXACT_IMPORT_NATIVE,
    EXACT_FULL_HEAL;
}
