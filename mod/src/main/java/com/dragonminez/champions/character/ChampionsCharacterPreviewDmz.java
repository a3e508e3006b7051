package com.dragonminez.champions.character;

import com.dbchampions.core.client.character.ChampionsCharacterClientApi;
import com.dbchampions.core.client.character.CharacterPreviewRenderer;
import com.dragonminez.champions.character.client.CharacterSlotPreview;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

/**
 * The DragonMineZ-side half of the slot preview: drawing the player model for a slot lives here.
 */
public final class ChampionsCharacterPreviewDmz implements CharacterPreviewRenderer {

    /**
     * The constructor is private, so register always hands ChampionsCore this one shared renderer.
     */
    private static final ChampionsCharacterPreviewDmz INSTANCE = new ChampionsCharacterPreviewDmz();

    private ChampionsCharacterPreviewDmz() {
    }

    /** Installs the preview renderer with ChampionsCore. */
    public static void register() {
        ChampionsCharacterClientApi.registerPreview(INSTANCE);
    }

    /** {@inheritDoc} Forwards to the slot preview. */
    @Override
    public void render(GuiGraphics g, int x, int y, int size, float yaw, CompoundTag appearance, float partial) {
        // All drawing lives in CharacterSlotPreview; this class only adapts the core's renderer
        // interface to it.
        CharacterSlotPreview.render(g, x, y, size, yaw, appearance, partial);
    }
}
