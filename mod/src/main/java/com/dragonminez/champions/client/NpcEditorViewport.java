/*
 * Shrinks the editor so it fits a screen smaller than its minimum size, with scale capped at 1.
 */
package com.dragonminez.champions.client;

public record NpcEditorViewport(double scale, int width, int height) {
    public static NpcEditorViewport fit(int screenWidth, int screenHeight, int minimumWidth, int minimumHeight) {
        // For example, a 640x360 screen with minimum 800x450 gives scale 0.8 and a logical size of
        // 800x450.
        double scale = Math.min(1.0D, Math.min(
                Math.max(1, screenWidth) / (double) minimumWidth,
                Math.max(1, screenHeight) / (double) minimumHeight));
        return new NpcEditorViewport(scale, (int) Math.ceil(screenWidth / scale), (int) Math.ceil(screenHeight / scale));
    }

    public double logical(double coordinate) {
        return coordinate / this.scale;
    }
}
