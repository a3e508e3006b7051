/*
 * Temporarily replaces the model-view matrix for a try-with-resources block. The constructor
 * pushes the stack, writes the given matrix, derives the normal matrix and uploads them. close()
 * pops the stack and uploads again, which restores the previous matrices.
 */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public final class ScopedModelView implements AutoCloseable {
    private final PoseStack stack;
    private final Runnable upload;

    public ScopedModelView(Matrix4f submittedView) {
        this(RenderSystem.getModelViewStack(), submittedView, RenderSystem::applyModelViewMatrix);
    }

    /**
     * The stack and upload action are injectable here; the public constructor uses RenderSystem's
     * model-view stack and its apply method.
     */
    ScopedModelView(PoseStack stack, Matrix4f submittedView, Runnable upload) {
        this.stack = stack;
        this.upload = upload;
        stack.m_85836_();
        stack.m_85850_().m_252922_().set(submittedView);
        // The normal matrix is the inverse-transpose of the upper-left 3x3 of the view, which
        // keeps normals perpendicular under non-uniform scaling.
        stack.m_85850_().m_252943_().set(submittedView).invert().transpose();
        upload.run();
    }

    @Override
    public void close() {
        stack.m_85849_();
        upload.run();
    }
}
