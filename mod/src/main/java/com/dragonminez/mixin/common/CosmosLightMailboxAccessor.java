/*
 * Accessor exposing the light engine's task mailbox so other code can queue Runnables on it.
 */
package com.dragonminez.mixin.common;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ProcessorMailbox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ThreadedLevelLightEngine.class)
public interface CosmosLightMailboxAccessor {
	@Accessor("taskMailbox")
	ProcessorMailbox<Runnable> champions$lightMailbox();
}
