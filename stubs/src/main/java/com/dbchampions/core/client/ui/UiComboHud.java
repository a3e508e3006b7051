// Replacement for the core mod's API: the combo counter of the core's HUD (plain stand-in: no drawing).
package com.dbchampions.core.client.ui;

public class UiComboHud extends UiNode {
}
