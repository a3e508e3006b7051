/*
 * Base screen that lays out a fixed-size canvas and scales it to fit the game window. On init it
 * fits a viewport to the window size, uses the viewport's width and height as the screen size, and
 * then calls initEditor. Rendering and every mouse event are final here: drawing is scaled, and
 * mouse coordinates are turned into logical canvas coordinates before they reach the overridable
 * editor* hooks. Subclasses therefore override those hooks, not the base Screen methods.
 */
package com.dragonminez.champions.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class ChampionsNpcEditorScreen extends Screen {
    private final int canvasWidth;
    private final int canvasHeight;
    /**
     * Holds scale 1 until the first init replaces it with a fitted viewport.
     */
    private NpcEditorViewport viewport = new NpcEditorViewport(1.0D, 1, 1);

    protected ChampionsNpcEditorScreen(Component title, int canvasWidth, int canvasHeight) {
        super(title);
        // A 6-unit margin is added on each side, so a 520×346 canvas is fitted as 532×358.
        this.canvasWidth = canvasWidth + 12;
        this.canvasHeight = canvasHeight + 12;
    }

    @Override
    protected final void m_7856_() {
        // Drawing is scaled by this viewport and input is converted by it too, so what is drawn
        // and what is hit stay aligned after a resize.
        this.viewport = NpcEditorViewport.fit(this.f_96541_.m_91268_().m_85445_(), this.f_96541_.m_91268_().m_85446_(), this.canvasWidth, this.canvasHeight);
        this.f_96543_ = this.viewport.width();
        this.f_96544_ = this.viewport.height();
        this.initEditor();
    }

    protected abstract void initEditor();

    @Override
    public final void m_88315_(GuiGraphics g, int x, int y, float partialTick) {
        // The scaled pose state opened here is closed in finally, so an exception in renderEditor
        // cannot leave later drawing scaled.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_((float) this.viewport.scale(), (float) this.viewport.scale(), 1.0F);
        try {
            this.renderEditor(g, (int) this.viewport.logical(x), (int) this.viewport.logical(y), partialTick);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    protected void renderEditor(GuiGraphics g, int x, int y, float partialTick) {
        super.m_88315_(g, x, y, partialTick);
    }

    @Override
    public final boolean m_6375_(double x, double y, int button) {
        return this.editorMouseClicked(this.viewport.logical(x), this.viewport.logical(y), button);
    }

    protected boolean editorMouseClicked(double x, double y, int button) {
        return super.m_6375_(x, y, button);
    }

    @Override
    public final boolean m_6348_(double x, double y, int button) {
        return this.editorMouseReleased(this.viewport.logical(x), this.viewport.logical(y), button);
    }

    protected boolean editorMouseReleased(double x, double y, int button) {
        return super.m_6348_(x, y, button);
    }

    @Override
    public final boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are converted with the same mapping as positions so movement tracks the
        // scaled canvas.
        return this.editorMouseDragged(this.viewport.logical(x), this.viewport.logical(y), button, this.viewport.logical(dx), this.viewport.logical(dy));
    }

    protected boolean editorMouseDragged(double x, double y, int button, double dx, double dy) {
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public final boolean m_6050_(double x, double y, double delta) {
        return this.editorMouseScrolled(this.viewport.logical(x), this.viewport.logical(y), delta);
    }

    protected boolean editorMouseScrolled(double x, double y, double delta) {
        return super.m_6050_(x, y, delta);
    }

    @Override
    public void m_94757_(double x, double y) {
        super.m_94757_(this.viewport.logical(x), this.viewport.logical(y));
    }

}
