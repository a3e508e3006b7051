// Stand-in for the game (Minecraft): something that reloads from the resource manager.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface PreparableReloadListener {
}
