package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.MalhaLisa;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A malha uma vez na GPU: seis números por vértice (posição e normal) que mudam com a pose, e
 * UV, cor e os índices dos triângulos, que sobem uma vez só. Cada troca de transformações manda
 * seis números por vértice pra GPU.
 */
final class MalhaGpu {

    final MalhaLisa malha;

    private final int vao;
    private final int vboPose;
    private final int vboFixo;
    private final int ebo;
    private final int indices;
    private final float[] pose;
    private final FloatBuffer envio;

    MalhaGpu(MalhaLisa malha) {
        this.malha = malha;
        int n = malha.vertices();
        // Six floats per vertex are kept on the CPU. The native buffer lives until fechar frees
        // it.
        this.pose = new float[n * 6];
        this.envio = MemoryUtil.memAllocFloat(n * 6);
        this.indices = malha.tri.length;

        this.vao = GL30.glGenVertexArrays();
        this.vboPose = GL15.glGenBuffers();
        this.vboFixo = GL15.glGenBuffers();
        this.ebo = GL15.glGenBuffers();

        // Twelve bytes per vertex, so 100 vertices take 1200 bytes. It matches the stride of
        // attributes 1 and 2.
        ByteBuffer bufFixo = MemoryUtil.memAlloc(n * 12); // u, v (8) + rgba (4)
        IntBuffer bufTri = MemoryUtil.memAllocInt(indices);
        // esquece o VAO/VBO que o BufferUploader tinha por ligado, antes e depois de mexer nos nossos
        BufferUploader.m_166835_();
        try {
            GL30.glBindVertexArray(vao);

            // posição e normal: a pose, reenviada a cada troca de transformações
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboPose);
            // This only reserves 24 bytes (six floats) per vertex. The data comes in posar.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, n * 24L, GL15.GL_STREAM_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0);
            GL20.glEnableVertexAttribArray(3);
            GL20.glVertexAttribPointer(3, 3, GL11.GL_FLOAT, false, 24, 12);

            // UV e cor: sobem à GPU uma vez
            for (int v = 0; v < n; v++) {
                bufFixo.putFloat(malha.uv[v * 2]).putFloat(malha.uv[v * 2 + 1]);
                for (int c = 0; c < 4; c++) {
                    // Clamped to 0..1 and scaled, so 0.5 becomes 128, and 1.3 or -0.2 become 255
                    // or 0.
                    bufFixo.put((byte) Math.round(Math.max(0f, Math.min(1f, malha.cor[v * 4 + c])) * 255f));
                }
            }
            bufFixo.flip();
            bufTri.put(malha.tri).flip();

            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboFixo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bufFixo, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 12, 0);
            GL20.glEnableVertexAttribArray(2);
            // Normalized, so the shader reads the colour back as 0..1.
            GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, 12, 8);

            // The element buffer binding is stored in the VAO, so it is bound while the VAO is
            // still bound. The finally block unbinds the VAO first and only then touches other
            // bindings.
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, bufTri, GL15.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(bufFixo);
            MemoryUtil.memFree(bufTri);
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            BufferUploader.m_166835_();
        }
    }

    /** Deforma pela pose nova e reenvia só as seis floats por vértice que mexem. */
    void posar(Matrix4f[] matrizes) {
        malha.posar(matrizes, pose);
        envio.clear();
        envio.put(pose).flip();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboPose);
        // The buffer is reallocated at the same size before the copy, so the driver need not wait
        // for a draw that still reads the old pose.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) pose.length * 4, GL15.GL_STREAM_DRAW);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, envio);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /** Desenha a malha inteira com o shader dado. */
    void desenhar(ShaderInstance shader) {
        RenderSystem.assertOnRenderThread();
        shader.m_173363_(); // aplica o shader e envia os uniforms
        GL30.glBindVertexArray(vao);
        try {
            // Every index in malha.tri must be below the vertex count, or the draw reads past the
            // buffers.
            GL11.glDrawElements(GL11.GL_TRIANGLES, indices, GL11.GL_UNSIGNED_INT, 0);
        } finally {
            GL30.glBindVertexArray(0);
            shader.m_173362_();
        }
    }

    /**
     * Must run on the GL thread. After this the object must not be drawn or posed again.
     */
    void fechar() {
        GL30.glDeleteVertexArrays(vao);
        GL15.glDeleteBuffers(vboPose);
        GL15.glDeleteBuffers(vboFixo);
        GL15.glDeleteBuffers(ebo);
        MemoryUtil.memFree(envio);
    }
}
