/*
 * Mixin generates getters for two private fields of the chat screen, so other mod code can read
 * them.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {
    /**
     * The text the chat screen was opened with.
     */
    @Accessor("initial")
    String dmz$getInitial();

    /**
     * The popup held by this helper is read by casting it to CommandSuggestionsAccessor.
     */
    @Accessor("commandSuggestions")
    CommandSuggestions dmz$getCommandSuggestions();
}
