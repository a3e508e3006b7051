package com.dragonminez.client.gui.radial;

/** The form a radial entry previews: its group and name, and whether it is a stack form. */
public record FormPreview(String group, String form, boolean stack) {
}
