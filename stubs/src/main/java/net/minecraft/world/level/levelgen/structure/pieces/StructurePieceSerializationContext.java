// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** What a structure piece is saved and loaded with. */
public record StructurePieceSerializationContext(ResourceManager f_192763_, StructureTemplateManager f_192765_) {
}
