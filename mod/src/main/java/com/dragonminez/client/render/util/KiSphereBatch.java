package com.dragonminez.client.render.util;

import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.common.util.PerfR2;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Desenha em lote runs contiguos de esferas de Ki com um unico bind do shader, trocando so a malha (por LOD) e os uniforms.
 */
public final class KiSphereBatch {

    public static final boolean ENABLED =
            PerfR2.on("kiSphereBatch");

    private KiSphereBatch() {}

    /**
     * Esfera de Ki: cores, alpha e tempo, mais uma matriz de posicao por esfera desenhada.
     */
    public static final class Sphere implements PlayerEffectQueue.KiRenderTask {
        final Matrix4f[] poses;
        final float[] core;
        final float[] border;
        final float[] outline;
        final float alpha;
        final float time;
        /**
         * When true, the run uploads texBlend 0 before this sphere's first pose.
         */
        final boolean setsTexBlend;
        /**
         * When true, the immediate buffer is drained once after this sphere's poses.
         */
        final boolean flushesBuffer;

        Sphere(Matrix4f[] poses, float[] core, float[] border, float[] outline,
               float alpha, float time, boolean setsTexBlend, boolean flushesBuffer) {
            this.poses = poses;
            this.core = core;
            this.border = border;
            this.outline = outline;
            this.alpha = alpha;
            this.time = time;
            this.setsTexBlend = setsTexBlend;
            this.flushesBuffer = flushesBuffer;
        }

        /** Projetil: alpha cheio, zera texBlend e drena o buffer imediato. */
        public static Sphere projectile(Matrix4f[] poses, float[] core, float[] border, float[] outline, float time) {
            return new Sphere(poses, core, border, outline, 1.0F, time, true, true);
        }

        /** Explosao estacionaria: matriz unica, sem setTexBlend (reusa o estado remanescente). */
        public static Sphere explosion(Matrix4f pose, float[] core, float[] border, float[] outline,
                                       float alpha, float time) {
            return new Sphere(new Matrix4f[]{pose}, core, border, outline, alpha, time, false, false);
        }

        @Override
        public void render(PoseStack poseStack, Matrix4f projectionMatrix) {
            // A lone sphere goes through the same path as a run of length one.
            drawRun(List.of(this), 0, 1, projectionMatrix);
        }
    }

    /**
     * Agrupa runs contiguos de esferas; as demais tarefas desenham sozinhas.
     */
    public static void renderAll(List<PlayerEffectQueue.KiRenderTask> tasks, PoseStack poseStack, Matrix4f projection) {
        int n = tasks.size();
        // i moves to the run end or by one, so each task renders exactly once.
        for (int i = 0; i < n; ) {
            int end = runEnd(tasks, i);
            if (end > i) {
                drawRun(tasks, i, end, projection);
                i = end;
            } else {
                tasks.get(i).render(poseStack, projection);
                i++;
            }
        }
    }

    /**
     * Fim do run contiguo de esferas a partir de {@code start} (>= {@code start}).
     */
    static int runEnd(List<PlayerEffectQueue.KiRenderTask> tasks, int start) {
        int j = start;
        // Checks the unwrapped task, so wrapped spheres join runs. The casts in drawRun rely on
        // this.
        while (j < tasks.size() && PlayerEffectQueue.unwrap(tasks.get(j)) instanceof Sphere) {
            j++;
        }
        return j;
    }

    private static void drawRun(List<? extends PlayerEffectQueue.KiRenderTask> tasks, int from, int to,
                                Matrix4f projection) {
        ShaderInstance shader = DMZShaders.ki3dShader;
        if (shader == null) {
            // Sem shader: so drena o buffer pendente se alguma esfera pedir.
            boolean pendingFlush = false;
            for (int k = from; k < to; k++) {
                pendingFlush |= ((Sphere) PlayerEffectQueue.unwrap(tasks.get(k))).flushesBuffer;
            }
            if (pendingFlush) {
                flushImmediate();
            }
            return;
        }

        Uniform texBlend = shader.m_173348_("texBlend");
        Uniform colorCore = shader.m_173348_("colorCore");
        Uniform colorBorder = shader.m_173348_("colorBorder");
        Uniform colorOutline = shader.m_173348_("colorOutline");
        Uniform time = shader.m_173348_("time");
        Uniform modelView = shader.m_173348_("ModelViewMat");
        Uniform alphaMult = shader.m_173348_("alphaMult");
        // Escala de pixels pela altura da janela.
        float pixelScale = KiSphereLod.pixelScale(
                projection, Minecraft.m_91087_().m_91268_().m_85442_());
        // The caches start as null or NaN so the first pose always uploads: sameRgb is false for
        // null, and Float.compare(NaN, x) is nonzero for any non-NaN alpha.
        boolean flushed = false;
        VertexBuffer bound = null;
        boolean texBlendZero = false;
        float[] lastCore = null;
        float[] lastBorder = null;
        float[] lastOutline = null;
        float lastAlpha = Float.NaN;

        try {
            DMZShaders.resetVanillaKiState(shader);
            shader.m_173356_("ProjMat").m_5679_(projection);
            // Samplers 0 to 11 take whatever textures RenderSystem has bound right now.
            for (int s = 0; s < 12; s++) {
                shader.m_173350_("Sampler" + s, RenderSystem.getShaderTexture(s));
            }
            // Aplica projecao e samplers uma vez para todo o run.
            shader.m_173363_();

            for (int k = from; k < to; k++) {
                Sphere core0 = (Sphere) PlayerEffectQueue.unwrap(tasks.get(k));
                for (Matrix4f pose : core0.poses) {
                    // texBlend is uploaded at most once per run. Spheres drawn before the first
                    // one that sets it see the value left from earlier.
                    if (core0.setsTexBlend && !texBlendZero) {
                        setAndUpload(texBlend, 0.0F);
                        texBlendZero = true;
                    }
                    // Only RGB is compared and uploaded. Equal values in different arrays skip the
                    // upload.
                    if (!sameRgb(lastCore, core0.core)) {
                        setAndUpload(colorCore, core0.core);
                        lastCore = core0.core;
                    }
                    if (!sameRgb(lastBorder, core0.border)) {
                        setAndUpload(colorBorder, core0.border);
                        lastBorder = core0.border;
                    }
                    if (!sameRgb(lastOutline, core0.outline)) {
                        setAndUpload(colorOutline, core0.outline);
                        lastOutline = core0.outline;
                    }
                    // Always uploaded, scaled by 1/20; for example, 40 becomes 2.0.
                    setAndUpload(time, core0.time / 20.0F);
                    if (Float.compare(lastAlpha, core0.alpha) != 0) {
                        setAndUpload(alphaMult, core0.alpha);
                        lastAlpha = core0.alpha;
                    }
                    if (modelView != null) {
                        // The shader is already applied, so each uniform is uploaded right after
                        // being set.
                        modelView.m_5679_(pose);
                        modelView.m_85633_();
                    }
                    // Cada esfera usa o LOD do seu tamanho projetado; a VBO so e trocada quando muda.
                    VertexBuffer mesh = KiMeshFactory.getSphereMesh(KiSphereLod.level(pose, pixelScale));
                    // Reference comparison: equal LOD levels reuse the bound VBO without
                    // rebinding.
                    if (mesh != bound) {
                        mesh.m_85921_();
                        bound = mesh;
                    }
                    mesh.m_166882_();
                }
                // Runs after all of this sphere's poses and at most once per run. Later spheres
                // that also ask for a flush are covered by this one.
                if (core0.flushesBuffer && !flushed) {
                    // Drena o buffer imediato uma vez por run e reaplica o shader,
                    // pois o flush troca o estado de render.
                    flushed = true;
                    flushImmediate();
                    shader.m_173363_();
                    // Forces a rebind of the next mesh after the flush changed the render state.
                    bound = null;
                }
            }
        } finally {
            shader.m_173362_();
            // Solta a VBO mesmo em caso de excecao.
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Compara os tres primeiros componentes; null nunca e considerado igual.
     */
    static boolean sameRgb(float[] a, float[] b) {
        // Both arrays need at least three elements. The fourth component, if any, is ignored.
        return a != null && b != null && a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
    }

    private static void setAndUpload(Uniform u, float v) {
        // A uniform the shader does not declare is skipped.
        if (u == null) return;
        u.m_5985_(v);
        u.m_85633_();
    }

    private static void setAndUpload(Uniform u, float[] rgb) {
        if (u == null) return;
        u.m_5889_(rgb[0], rgb[1], rgb[2]);
        u.m_85633_();
    }

    /**
     * Desenha o lote pendente do buffer imediato com a model-view em identidade.
     */
    private static void flushImmediate() {
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        // Push then identity, balanced by the pop below. Applying after each change sends first
        // the identity, then the restored matrix.
        modelViewStack.m_85836_();
        modelViewStack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        Minecraft.m_91087_().m_91269_().m_110104_().m_109911_();
        modelViewStack.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }
}
