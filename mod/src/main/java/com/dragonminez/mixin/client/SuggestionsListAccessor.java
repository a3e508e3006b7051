/*
 * Accessor for the rect field of a command suggestions list, so other code can read its Rect2i on
 * screen.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.renderer.Rect2i;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.SuggestionsList.class)
public interface SuggestionsListAccessor {
    @Accessor("rect")
    Rect2i dmz$getRect();
}
