package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.MalhaPintada;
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
 * A malha pintada uma vez na GPU. Cada canto de quad carrega 24 bytes de pose (posição e normal,
 * copiados do seu ponto a cada envio) e 12 de fixo: UV, fluxo, sorte do quad e corpo. Os quads são
 * tesselados em dois triângulos cada.
 */
final class MalhaPintadaGpu {

    final MalhaPintada malha;

    private final int vao;
    private final int vboPose;
    private final int vboFixo;
    private final int ebo;
    private final float[] pontos;
    private final float[] vertices;
    private final FloatBuffer envio;

    MalhaPintadaGpu(MalhaPintada malha) {
        this.malha = malha;
        int quads = malha.quads();
        // Four corners per quad, e.g. 10 quads give 40 corners and 60 indices.
        int cantos = quads * 4;
        // pontos holds one pose per shared point, and vertices holds one per corner. malha.ponto
        // maps each corner to its point.
        this.pontos = new float[malha.pontos() * 6];
        this.vertices = new float[cantos * 6];
        this.envio = MemoryUtil.memAllocFloat(cantos * 6);

        this.vao = GL30.glGenVertexArrays();
        this.vboPose = GL15.glGenBuffers();
        this.vboFixo = GL15.glGenBuffers();
        this.ebo = GL15.glGenBuffers();

        ByteBuffer bufFixo = MemoryUtil.memAlloc(cantos * 12); // u, v (8) + fluxo, sorte, corpo, 255 (4)
        IntBuffer bufTri = MemoryUtil.memAllocInt(quads * 6);
        // esquece o VAO/VBO que o BufferUploader tinha por ligado, antes e depois de mexer nos nossos
        BufferUploader.m_166835_();
        try {
            // UV e fluxo/sorte/corpo por canto: sobem à GPU uma vez
            for (int v = 0; v < cantos; v++) {
                bufFixo.putFloat(malha.uv[v * 2]).putFloat(malha.uv[v * 2 + 1]);
                // Flow and body are read per point, and sorte per quad (v >> 2, so corner 7 is
                // quad 1). The fourth byte is always 255.
                bufFixo.put(um(malha.fluxo[malha.ponto[v]])).put(um(malha.sorte[v >> 2]))
                        .put(um(malha.corpo[malha.ponto[v]])).put((byte) 255);
            }
            bufFixo.flip();
            for (int q = 0; q < quads; q++) {
                // Quad q becomes triangles (0,1,2) and (0,2,3) of its corners, so q = 1 gives
                // 4,5,6,4,6,7.
                bufTri.put(q * 4).put(q * 4 + 1).put(q * 4 + 2).put(q * 4).put(q * 4 + 2).put(q * 4 + 3);
            }
            bufTri.flip();

            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboPose);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, cantos * 24L, GL15.GL_STREAM_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0);
            GL20.glEnableVertexAttribArray(3);
            GL20.glVertexAttribPointer(3, 3, GL11.GL_FLOAT, false, 24, 12);

            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboFixo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bufFixo, GL15.GL_STATIC_DRAW);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 12, 0);
            GL20.glEnableVertexAttribArray(2);
            GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, 12, 8);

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

    private static byte um(float valor) {
        // Clamp, then scale to a byte: 1.2 gives 255, 0.5 gives 128, -0.1 gives 0.
        return (byte) Math.round(Math.max(0f, Math.min(1f, valor)) * 255f);
    }

    /** Deforma a forma pela pose (MalhaPintada.posar) e devolve os pontos atualizados. */
    float[] posar(Matrix4f[] matrizes, int parte) {
        malha.posar(matrizes, pontos, parte);
        return pontos;
    }

    /** Copia os pontos da fase pros seis números por canto e os reenvia à GPU. */
    void enviar(int parte) {
        // Only the first quads(parte) quads are copied. That count must not exceed quads().
        int cantos = malha.quads(parte) * 4;
        for (int v = 0; v < cantos; v++) {
            System.arraycopy(pontos, malha.ponto[v] * 6, vertices, v * 6, 6);
        }
        envio.clear();
        envio.put(vertices, 0, cantos * 6).flip();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboPose);
        // The whole buffer is reallocated even when only a prefix is sent. Corners past the prefix
        // are not drawn.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) vertices.length * 4, GL15.GL_STREAM_DRAW);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, envio);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /** Desenha a fase inteira com o shader dado. */
    void desenhar(ShaderInstance shader, int parte) {
        RenderSystem.assertOnRenderThread();
        shader.m_173363_();
        GL30.glBindVertexArray(vao);
        try {
            // Draws only a prefix of the index buffer, which relies on quads being indexed in
            // order.
            GL11.glDrawElements(GL11.GL_TRIANGLES, malha.quads(parte) * 6, GL11.GL_UNSIGNED_INT, 0);
        } finally {
            GL30.glBindVertexArray(0);
            shader.m_173362_();
        }
    }

    void fechar() {
        GL30.glDeleteVertexArrays(vao);
        GL15.glDeleteBuffers(vboPose);
        GL15.glDeleteBuffers(vboFixo);
        GL15.glDeleteBuffers(ebo);
        MemoryUtil.memFree(envio);
    }
}
