/*
 * Picks a form icon texture in three tiers: a file named after the lowercased form in the group
 * folder, then a category icon in that folder chosen by keywords in the form name, then a fixed
 * radial icon. The two-argument overload checks existence against the client resource manager,
 * while the predicate overload lets callers supply their own check.
 */
package com.dragonminez.client.gui.radial;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class FormIconResolver {

    private FormIconResolver() {}

    public static ResourceLocation resolve(String group, String form) {
        return resolve(group, form, id -> Minecraft.m_91087_().m_91098_().m_213713_(id).isPresent());
    }

    public static ResourceLocation resolve(String group, String form, Predicate<ResourceLocation> exists) {
        String icon = form == null ? "" : form.toLowerCase(Locale.ROOT);
        ResourceLocation specific = ResourceLocation.m_135820_("dragonminez:textures/gui/" + group + "/" + icon + ".png");
        // A null parse result falls through to the next tier instead of being tested.
        if (specific != null && exists.test(specific)) return specific;

        // Keywords are tested in order, so a form containing both "god" and "kaioken" maps to
        // godforms, and anything unmatched falls to superforms.
        String fallback =
                icon.contains("legendary") ? "legendaryforms" :
                icon.contains("god") ? "godforms" :
                icon.contains("android") ? "androidforms" :
                icon.contains("kaioken") ? "kaioken" :
                icon.contains("ultimate") ? "ultimate" : "superforms";
        ResourceLocation grouped = ResourceLocation.m_135820_(
                "dragonminez:textures/gui/" + group + "/" + fallback + ".png");
        if (grouped != null && exists.test(grouped)) return grouped;

        return ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "textures/gui/radial/superforms.png");
    }
}
