package com.dragonminez.mixin.client;

import net.minecraft.client.gui.components.CommandSuggestions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccessor {
    /**
     * The open suggestions popup; null while none is shown.
     */
    @Accessor("suggestions")
    CommandSuggestions.SuggestionsList dmz$getSuggestions();
}
