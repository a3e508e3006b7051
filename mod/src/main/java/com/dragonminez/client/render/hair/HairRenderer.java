package com.dragonminez.client.render.hair;

/**
 * Switches of the hair drawing that editors set: whether strands swing with physics, and which
 * strand (by id, -1 for none) the editor highlights.
 */
public final class HairRenderer {
    /** Off while an editor or thumbnail needs the hair still. */
    public static boolean PHYSICS_ENABLED = true;
    /** The strand being edited, drawn highlighted; -1 for none. */
    public static int EDITING_STRAND_ID = -1;

    private HairRenderer() {
    }

    /** Whether a strand is the one being edited. */
    public static boolean isEditing(int strandId) {
        return EDITING_STRAND_ID >= 0 && strandId == EDITING_STRAND_ID;
    }
}
