package com.dragonminez.champions.garimpo.cliente.fx;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * GL cru do desenho do Garimpo: programas de shader com uniformes por nome, malhas estáticas e de
 * fluxo (VAO + VBO com atributos float em sequência) e texturas RGBA. O estado compartilhado com
 * o jogo passa por {@link Estado}.
 */
public final class GxGl {
    private GxGl() {
    }

    /** Estado de GL que o jogo também guarda em cache. */
    public interface Estado {
        void semMistura();

        void mistura(int sr, int dr, int sa, int da);

        void profundidade(boolean teste, boolean escrita, int func);

        void recorteFaces(boolean on);

        void programa(int id);

        void textura(int unidade, int id);

        void vao(int id);

        void buffer(int id);
    }

    /** Lê o texto de um shader pelo nome do arquivo. */
    @FunctionalInterface
    public interface Fonte {
        String ler(String nome) throws IOException;
    }

    /** Antes de subir imagem: acerta o desempacote e devolve o valor anterior. */
    public static IntSupplier antesDeSubir = () -> 4;
    /** Depois de subir imagem: recebe o valor anterior. */
    public static IntConsumer depoisDeSubir = anterior -> {
    };

    /** Um programa ligado; os uniformes valem para o programa em uso. */
    public static final class Programa {
        public final int id;
        private final Map<String, Integer> locais = new HashMap<>();

        Programa(int id) {
            this.id = id;
        }

        /** Local do uniforme, -1 se o shader não o usa. */
        public int local(String nome) {
            return locais.computeIfAbsent(nome, n -> GL20.glGetUniformLocation(id, n));
        }

        public void i(String nome, int v) {
            int l = local(nome);
            if (l >= 0) GL20.glUniform1i(l, v);
        }

        public void f(String nome, double v) {
            int l = local(nome);
            if (l >= 0) GL20.glUniform1f(l, (float) v);
        }

        public void v3(String nome, double x, double y, double z) {
            int l = local(nome);
            if (l >= 0) GL20.glUniform3f(l, (float) x, (float) y, (float) z);
        }

        public void v3(String nome, float[] v) {
            v3(nome, v[0], v[1], v[2]);
        }

        public void v3(String nome, double[] v) {
            v3(nome, v[0], v[1], v[2]);
        }

        public void v4(String nome, double x, double y, double z, double w) {
            int l = local(nome);
            if (l >= 0) GL20.glUniform4f(l, (float) x, (float) y, (float) z, (float) w);
        }

        /** Vetor de {@code n} vec4. */
        public void v4a(String nome, float[] v, int n) {
            int l = local(nome);
            if (l < 0 || n <= 0) return;
            try (MemoryStack pilha = MemoryStack.stackPush()) {
                FloatBuffer b = pilha.mallocFloat(n * 4);
                b.put(v, 0, Math.min(v.length, n * 4));
                while (b.position() < n * 4) b.put(0f);
                b.flip();
                GL20.glUniform4fv(l, b);
            }
        }

        public void m4(String nome, Matrix4f m) {
            int l = local(nome);
            if (l < 0) return;
            try (MemoryStack pilha = MemoryStack.stackPush()) {
                GL20.glUniformMatrix4fv(l, false, m.get(pilha.mallocFloat(16)));
            }
        }
    }

    /** Compila e liga os dois shaders; os atributos ganham os locais 0, 1, 2… na ordem dada. */
    public static Programa programa(Fonte fonte, String vsh, String fsh, String... atributos) throws IOException {
        int v = shader(GL20.GL_VERTEX_SHADER, vsh, fonte.ler(vsh));
        int f = shader(GL20.GL_FRAGMENT_SHADER, fsh, fonte.ler(fsh));
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, v);
        GL20.glAttachShader(p, f);
        for (int i = 0; i < atributos.length; i++) GL20.glBindAttribLocation(p, i, atributos[i]);
        GL20.glLinkProgram(p);
        GL20.glDetachShader(p, v);
        GL20.glDetachShader(p, f);
        GL20.glDeleteShader(v);
        GL20.glDeleteShader(f);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(p);
            GL20.glDeleteProgram(p);
            throw new IllegalStateException("programa " + vsh + "/" + fsh + ": " + log);
        }
        return new Programa(p);
    }

    private static int shader(int tipo, String nome, String texto) {
        int s = GL20.glCreateShader(tipo);
        GL20.glShaderSource(s, texto);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(s);
            GL20.glDeleteShader(s);
            throw new IllegalStateException("shader " + nome + ": " + log);
        }
        return s;
    }

    /** Malha estática: {vao, vbo}; {@code comps} são os tamanhos dos atributos, em ordem. */
    public static int[] malha(Estado gl, float[] dados, int... comps) {
        int[] m = criar(gl, comps);
        FloatBuffer b = MemoryUtil.memAllocFloat(dados.length);
        try {
            b.put(dados).flip();
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, b, GL15.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(b);
        }
        gl.vao(0);
        return m;
    }

    /** Malha de fluxo, reescrita a cada quadro: {vao, vbo} com espaço para {@code floats}. */
    public static int[] fluxo(Estado gl, int floats, int... comps) {
        int[] m = criar(gl, comps);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, floats * 4L, GL15.GL_STREAM_DRAW);
        gl.vao(0);
        return m;
    }

    private static int[] criar(Estado gl, int... comps) {
        int vao = GL30.glGenVertexArrays();
        gl.vao(vao);
        int vbo = GL15.glGenBuffers();
        gl.buffer(vbo);
        int passo = 0;
        for (int c : comps) passo += c;
        int desloc = 0;
        for (int i = 0; i < comps.length; i++) {
            GL20.glEnableVertexAttribArray(i);
            GL20.glVertexAttribPointer(i, comps[i], GL11.GL_FLOAT, false, passo * 4, desloc * 4L);
            desloc += comps[i];
        }
        return new int[]{vao, vbo};
    }

    /** Textura RGBA (um int por pixel, 0xAABBGGRR na memória) com filtro e repetição escolhidos. */
    public static int textura(Estado gl, int w, int h, int[] rgba, boolean linear, boolean repete) {
        int t = GL11.glGenTextures();
        gl.textura(0, t);
        int filtro = linear ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        int borda = repete ? GL11.GL_REPEAT : GL15.GL_CLAMP_TO_EDGE;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filtro);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filtro);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, borda);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, borda);
        IntBuffer b = MemoryUtil.memAllocInt(rgba.length);
        int ant = antesDeSubir.getAsInt();
        try {
            b.put(rgba).flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, b);
        } finally {
            depoisDeSubir.accept(ant);
            MemoryUtil.memFree(b);
        }
        gl.textura(0, 0);
        return t;
    }
}
