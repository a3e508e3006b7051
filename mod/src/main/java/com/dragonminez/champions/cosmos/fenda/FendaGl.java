/*
 * OpenGL helpers for the Fenda scene, all needing a current GL context on the calling thread.
 * Estado is the single route for the GL state the scene changes, and EstadoCru forwards each call
 * straight to GL. programa() reads vertex and fragment sources through a Fonte, expands //#inclui
 * directives with incluir, compiles each with shader, fixes attribute and output locations, links,
 * and wraps the id in a Programa whose uniform setters cache locations. atributo and textura
 * create the vertex buffers and empty textures the scene draws with.
 */
package com.dragonminez.champions.cosmos.fenda;

import com.dragonminez.champions.client.GlPixels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_FALSE;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL20.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;

/**
 * Glue OpenGL da cena da Fenda: estado, shaders, programas e recursos.
 */
public final class FendaGl {
    private FendaGl() {}

    // ------------------------------------------------------------------ estado

    /**
     * O estado de GL que a cena muda, sempre escrito por esta interface.
     */
    public interface Estado {
        void semMistura();
        void mistura(int origemRgb, int destinoRgb, int origemAlfa, int destinoAlfa);
        void profundidade(boolean teste, boolean escrita, int func);
        void recorteFaces(boolean ativo);
        void mascaraCor(boolean r, boolean g, boolean b, boolean a);
        void programa(int id);
        void textura(int unidade, int id);
        void framebuffer(int id);
        void viewport(int x, int y, int largura, int altura);
        void vao(int id);
        void buffer(int id);
    }

    /** Implementação que chama o GL diretamente. */
    public static final class EstadoCru implements Estado {
        @Override public void semMistura() { GL11.glDisable(GL_BLEND); }
        @Override public void mistura(int origemRgb, int destinoRgb, int origemAlfa, int destinoAlfa) {
            GL11.glEnable(GL_BLEND);
            GL14.glBlendFuncSeparate(origemRgb, destinoRgb, origemAlfa, destinoAlfa);
        }
        @Override public void profundidade(boolean teste, boolean escrita, int func) {
            if (teste) GL11.glEnable(GL_DEPTH_TEST); else GL11.glDisable(GL_DEPTH_TEST);
            GL11.glDepthMask(escrita);
            GL11.glDepthFunc(func);
        }
        @Override public void recorteFaces(boolean ativo) {
            if (ativo) GL11.glEnable(GL_CULL_FACE); else GL11.glDisable(GL_CULL_FACE);
        }
        @Override public void mascaraCor(boolean r, boolean g, boolean b, boolean a) {
            GL11.glColorMask(r, g, b, a);
        }
        @Override public void programa(int id) { GL20.glUseProgram(id); }
        @Override public void textura(int unidade, int id) {
            // The unit is an offset from GL_TEXTURE0, so unit 2 selects GL_TEXTURE2, and the bind
            // targets only GL_TEXTURE_2D on that unit.
            GL13.glActiveTexture(GL_TEXTURE0 + unidade);
            GL11.glBindTexture(GL_TEXTURE_2D, id);
        }
        /**
         * GL_FRAMEBUFFER binds the id as both the read and the draw framebuffer.
         */
        @Override public void framebuffer(int id) { GL30.glBindFramebuffer(GL_FRAMEBUFFER, id); }
        @Override public void viewport(int x, int y, int largura, int altura) {
            GL11.glViewport(x, y, largura, altura);
        }
        @Override public void vao(int id) { GL30.glBindVertexArray(id); }
        @Override public void buffer(int id) { GL15.glBindBuffer(GL_ARRAY_BUFFER, id); }
    }

    // ------------------------------------------------------------------ shaders

    /** Lê o texto de um shader pelo caminho. */
    public interface Fonte {
        /**
         * Receives the names passed to programa unchanged, and include paths with ".glsl"
         * appended.
         */
        String ler(String caminhoRelativo) throws IOException;
    }

    /**
     * Um programa GLSL com cache de uniform location e setters que ignoram variável otimizada fora.
     */
    public static final class Programa {
        public final int id;
        /**
         * Caches every lookup, including -1 results, so each name is queried from GL at most once
         * per program.
         */
        private final Map<String, Integer> locais = new HashMap<>();

        Programa(int id) { this.id = id; }

        /** -1 se a variável foi otimizada fora; os setters então não fazem nada. */
        public int local(String nome) {
            Integer loc = locais.get(nome);
            if (loc == null) {
                loc = GL20.glGetUniformLocation(id, nome);
                locais.put(nome, loc);
            }
            return loc;
        }

        public void f(String nome, double v) {
            int loc = local(nome);
            // glUniform writes to the program currently in use, so the program must be bound (for
            // example with Estado.programa(id)) before any setter; doubles are narrowed to float.
            if (loc >= 0) GL20.glUniform1f(loc, (float) v);
        }

        public void i(String nome, int v) {
            int loc = local(nome);
            if (loc >= 0) GL20.glUniform1i(loc, v);
        }

        public void v2(String nome, double x, double y) {
            int loc = local(nome);
            if (loc >= 0) GL20.glUniform2f(loc, (float) x, (float) y);
        }

        public void v3(String nome, double x, double y, double z) {
            int loc = local(nome);
            if (loc >= 0) GL20.glUniform3f(loc, (float) x, (float) y, (float) z);
        }

        /**
         * The array needs at least three elements; any beyond the third are ignored.
         */
        public void v3(String nome, double[] v) { v3(nome, v[0], v[1], v[2]); }

        public void v3(String nome, float[] v) { v3(nome, v[0], v[1], v[2]); }

        public void m4(String nome, Matrix4f m) {
            int loc = local(nome);
            if (loc < 0) return;
            // The 16-float buffer lives on the thread's MemoryStack and is released when the try
            // block ends; JOML writes it column-major, so no transpose is asked for.
            try (MemoryStack pilha = MemoryStack.stackPush()) {
                FloatBuffer buf = pilha.mallocFloat(16);
                m.get(buf);
                GL20.glUniformMatrix4fv(loc, false, buf);
            }
        }
    }

    /**
     * Replaces the first directive on each pass and searches again from the start, so directives
     * inside included text are expanded on later passes. Example: "//#inclui comum/ruido\n" skips
     * the 10-character marker, trims the path to "comum/ruido", reads "comum/ruido.glsl", and
     * keeps the newline because the tail starts at '\n'. A directive with no newline after it
     * takes its path to the end of the text; text with no directive comes back unchanged.
     */
    private static String incluir(Fonte fonte, String fonteShader) throws IOException {
        // inclusões //#inclui <caminho sem .glsl>, trocadas pelo conteúdo do arquivo
        String atual = fonteShader;
        for (;;) {
            int at = atual.indexOf("//#inclui ");
            if (at < 0) return atual;
            int fim = atual.indexOf('\n', at);
            if (fim < 0) fim = atual.length();
            String caminho = atual.substring(at + 10, fim).trim();
            atual = atual.substring(0, at) + fonte.ler(caminho + ".glsl") + atual.substring(fim);
        }
    }

    private static int shader(int tipo, String nome, String fonte) {
        int id = GL20.glCreateShader(tipo);
        GL20.glShaderSource(id, fonte);
        GL20.glCompileShader(id);
        // On failure the log, read up to 4096 characters, goes into the exception, and the shader
        // is deleted so nothing leaks.
        if (GL20.glGetShaderi(id, GL_COMPILE_STATUS) == GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(id, 4096);
            GL20.glDeleteShader(id);
            throw new IllegalStateException("shader " + nome + ": " + log);
        }
        return id;
    }

    /**
     * Liga vert+frag. Cada atributo recebe a location da sua posição na lista, e o
     * {@code fragColor} é amarrado à saída 0.
     */
    public static Programa programa(Fonte fonte, String vert, String frag, String... atributos) throws IOException {
        // The vertex shader is built first; if it fails, shader() has already deleted it, so only
        // a later fragment failure needs the cleanup below.
        int vs = shader(GL_VERTEX_SHADER, vert, incluir(fonte, fonte.ler(vert)));
        int fs;
        try {
            fs = shader(GL_FRAGMENT_SHADER, frag, incluir(fonte, fonte.ler(frag)));
        } catch (IOException | RuntimeException e) {
            GL20.glDeleteShader(vs);
            throw e;
        }
        int prog = GL20.glCreateProgram();
        GL20.glAttachShader(prog, vs);
        GL20.glAttachShader(prog, fs);
        // Bindings only take effect at link time, so they come before glLinkProgram; for example
        // atributos ("pos", "cor") give pos location 0 and cor location 1.
        for (int i = 0; i < atributos.length; i++) GL20.glBindAttribLocation(prog, i, atributos[i]);
        GL30.glBindFragDataLocation(prog, 0, "fragColor");
        GL20.glLinkProgram(prog);
        // The shaders are detached and deleted whether or not the link succeeded, because the
        // linked program no longer needs them.
        GL20.glDetachShader(prog, vs);
        GL20.glDetachShader(prog, fs);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        // A failed link deletes the program and names both source files in the exception.
        if (GL20.glGetProgrami(prog, GL_LINK_STATUS) == GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(prog, 4096);
            GL20.glDeleteProgram(prog);
            throw new IllegalStateException("programa " + vert + "+" + frag + ": " + log);
        }
        return new Programa(prog);
    }

    // ------------------------------------------------------------------ recursos da VAO

    /** Sobe o lote todo num VBO estático e amarra o atributo. */
    public static int atributo(int local, float[] dados, int numComponentes) {
        // The new VBO is left bound to GL_ARRAY_BUFFER. The pointer call records it into whichever
        // VAO is bound at the time, so the caller binds the VAO first, and the caller owns the
        // returned id. Stride 0 means tightly packed, so numComponentes 3 reads xyz triples from
        // offset 0.
        int vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL_ARRAY_BUFFER, dados, GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(local);
        GL20.glVertexAttribPointer(local, numComponentes, GL_FLOAT, false, 0, 0L);
        return vbo;
    }

    /**
     * Textura 2D vazia, filtro linear e borda clampada; o alinhamento de unpack é trocado por
     * {@link GlPixels} durante a alocação e restaurado depois.
     */
    public static int textura(int largura, int altura, int formato, int canais, int tipo) {
        // The new texture is left bound on the active unit; formato is the internal format, while
        // canais and tipo describe the absent pixel data.
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        int anterior = GlPixels.desempacotar(4);
        try {
            // With a null buffer GL only allocates storage, and the finally block restores the
            // unpack alignment even if this call throws.
            GL11.glTexImage2D(GL_TEXTURE_2D, 0, formato, largura, altura, 0, canais, tipo,
                    (ByteBuffer) null);
        } finally {
            GlPixels.devolverDesempacote(anterior);
        }
        return id;
    }
}
