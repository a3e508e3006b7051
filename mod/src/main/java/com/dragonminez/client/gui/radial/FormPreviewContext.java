/*
 * Describes a form being previewed. The compact constructor trims each string and turns null into
 * empty, so valid() only has to check for blanks and for present form data.
 */
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.config.FormConfig;

public record FormPreviewContext(
        String race,
        String group,
        String form,
        boolean stack,
        FormConfig.FormData data) {

    public FormPreviewContext {
        race = race == null ? "" : race.trim();
        group = group == null ? "" : group.trim();
        form = form == null ? "" : form.trim();
    }

    public boolean valid() {
        return !group.isBlank() && !form.isBlank() && data != null;
    }

    public static FormPreviewContext of(
            String race, String group, String form, boolean stack, FormConfig.FormData data) {
        return new FormPreviewContext(race, group, form, stack, data);
    }
}
