/*
 * Extends the shader mod's rendering pipeline so ShaderSceneBridge can draw into its scene between
 * the deferred and translucent passes. At the end of beginLevelRendering the bridge is armed with
 * this pipeline, but only if a bridge was requested, the "oculus" mod reports version 1.8.0 and
 * one specific shader pack file is active. After the composite pass in beginTranslucents, the
 * bridge receives the pipeline again. The Target methods expose the current render size, a
 * framebuffer over colour target 0, pre-translucent depth copying and the main-bound flag.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.util.ShaderSceneBridge;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.blending.DepthColorStorage;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraftforge.fml.ModList;

import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class OculusSceneBridgeMixin implements ShaderSceneBridge.Target {

    @Shadow @Final private RenderTargets renderTargets;
    @Shadow private boolean isMainBound;

    @Unique private GlFramebuffer champions$sceneBridgeFramebuffer;

    @Inject(method = "beginLevelRendering", at = @At("RETURN"), require = 0)
    private void champions$armSceneBridge(CallbackInfo ci) {
        if (!ShaderSceneBridge.requested()) return;

        boolean supported = ModList.get().getModContainerById("oculus")
                .map(container -> "1.8.0".equals(container.getModInfo().getVersion().toString()))
                .orElse(false);
        if (supported && "ComplementaryReimagined_r5.9.zip".equals(Iris.getCurrentPackName())) {
            ShaderSceneBridge.arm(this);
        }
    }

    /**
     * require = 0 skips this hook if renderAll is not found in beginTranslucents.
     */
    @Inject(method = "beginTranslucents",
            at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/pipeline/CompositeRenderer;renderAll()V", shift = At.Shift.AFTER),
            require = 0)
    private void champions$sceneAfterDeferred(CallbackInfo ci) {
        ShaderSceneBridge.afterDeferred(this);
    }

    @Override
    @Unique
    public boolean sceneBridgePrepare() {
        // Refuses while depth-colour storage is locked, or when target 0 is missing or sized
        // differently from the current size. For example, a 1280x720 target is rejected while the
        // current size is 1920x1080.
        if (DepthColorStorage.isDepthColorLocked()) return false;

        RenderTarget color = renderTargets.get(0);
        if (color == null || color.getWidth() != renderTargets.getCurrentWidth()
                || color.getHeight() != renderTargets.getCurrentHeight()) {
            return false;
        }

        // Built on the first prepare that gets this far and never rebuilt here. It uses the
        // flipped-after-translucent buffers and draws to attachment 0.
        if (champions$sceneBridgeFramebuffer == null) {
            champions$sceneBridgeFramebuffer = renderTargets.createGbufferFramebuffer(
                    ((IrisRenderingPipeline) (Object) this).getFlippedAfterTranslucent(),
                    new int[] {0});
        }
        return champions$sceneBridgeFramebuffer.getStatus() == GL30.GL_FRAMEBUFFER_COMPLETE;
    }

    @Override
    @Unique
    public void sceneBridgeBind() {
        // Expects a prior prepare that returned true, since the framebuffer is created there.
        champions$sceneBridgeFramebuffer.bind();
    }

    @Override
    @Unique
    public int sceneBridgeWidth() {
        return renderTargets.getCurrentWidth();
    }

    @Override
    @Unique
    public int sceneBridgeHeight() {
        return renderTargets.getCurrentHeight();
    }

    @Override
    @Unique
    public void sceneBridgeCopyDepth() {
        renderTargets.copyPreTranslucentDepth();
    }

    @Override
    @Unique
    public boolean sceneBridgeMainBound() {
        // Gives the bridge read and write access to the pipeline's own isMainBound flag.
        return isMainBound;
    }

    @Override
    @Unique
    public void sceneBridgeMainBound(boolean value) {
        isMainBound = value;
    }
}
