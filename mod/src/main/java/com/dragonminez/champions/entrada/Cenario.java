package com.dragonminez.champions.entrada;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Uma cena da entrada: uma dimensão de palco, o lugar do palco com seu yaw e uma câmera feita de
 * chaves. É registro imutável; tudo que altera recebe o objeto e devolve outro.
 */
public record Cenario(
        String nome,
        String dimensao,
        double x,
        double y,
        double z,
        float yaw,
        List<Cenario.Chave> camera,
        String musica,
        boolean esconderEntidades) {

    /** Uma chave da câmera: posição, orientação, FOV e a duração do trecho em segundos. */
    public record Chave(double x, double y, double z, float yaw, float pitch,
                        float fov, float segundos) {

        /**
         * Field order must match read below exactly. Both ends of the packet depend on it, and
         * there is no tag or length to resync on.
         */
        public void write(FriendlyByteBuf b) {
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeFloat(yaw);
            b.writeFloat(pitch);
            b.writeFloat(fov);
            b.writeFloat(segundos);
        }

        public static Chave read(FriendlyByteBuf b) {
            return new Chave(b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
        }

        /** {x,y,z,yaw,pitch,fov,segundos}: a ordem usada no json. */
        public double[] comoLista() {
            // yaw, pitch, fov and segundos widen to double here. de reads these positions back as
            // 0..6, with fov and segundos optional at the end.
            return new double[]{x, y, z, yaw, pitch, fov, segundos};
        }
    }

    /** Limite de chaves no pacote: write corta o excesso e read recusa mais que isso. */
    public static final int MAX_CHAVES = 64;

    /**
     * Nulls become "" or an empty list, so the getters never return null. List.copyOf makes camera
     * unmodifiable and detached from the caller's list, and throws on a null key.
     */
    public Cenario {
        nome = nome == null ? "" : nome;
        dimensao = dimensao == null ? "" : dimensao;
        camera = List.copyOf(camera == null ? List.<Chave>of() : camera);
        musica = musica == null ? "" : musica;
    }

    public static Cenario novo(String nome, String dimensao, double x, double y, double z, float yaw) {
        // A new scene has no camera keys and no music of its own, and hides entities.
        return new Cenario(nome, dimensao, x, y, z, yaw, List.of(), "", true);
    }

    public Cenario comPalco(String dim, double nx, double ny, double nz, float nyaw) {
        return new Cenario(nome, dim, nx, ny, nz, nyaw, camera, musica, esconderEntidades);
    }

    public Cenario comCamera(List<Chave> chaves) {
        return new Cenario(nome, dimensao, x, y, z, yaw, chaves, musica, esconderEntidades);
    }

    public Cenario comChave(Chave c) {
        // camera is unmodifiable, so the key goes onto a copy.
        List<Chave> l = new ArrayList<>(camera);
        l.add(c);
        return comCamera(l);
    }

    public Cenario comMusica(String m) {
        return new Cenario(nome, dimensao, x, y, z, yaw, camera, m, esconderEntidades);
    }

    public Cenario comEsconderEntidades(boolean v) {
        return new Cenario(nome, dimensao, x, y, z, yaw, camera, musica, v);
    }

    /** Tempo total do roteiro em segundos: as chaves somam tudo, não há duração separada. */
    public double duracao() {
        double s = 0;
        // Negative durations count as zero. Keys of 4, -2 and 3 seconds give 7.
        for (Chave c : camera) s += Math.max(0, c.segundos());
        return s;
    }

    public void write(FriendlyByteBuf b) {
        // The order of writes here is the order read expects, and the 64/256/256 limits must match
        // read.
        b.m_130072_(nome, 64);
        b.m_130072_(dimensao, 256);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(yaw);
        // Keys past MAX_CHAVES are dropped silently: a 70-key scene arrives with 64. Sending more
        // would make read throw.
        int n = Math.min(camera.size(), MAX_CHAVES);
        b.m_130130_(n);
        for (int i = 0; i < n; i++) camera.get(i).write(b);
        b.m_130072_(musica, 256);
        b.writeBoolean(esconderEntidades);
    }

    public static Cenario read(FriendlyByteBuf b) {
        String nome = b.m_130136_(64);
        String dim = b.m_130136_(256);
        double x = b.readDouble();
        double y = b.readDouble();
        double z = b.readDouble();
        float yaw = b.readFloat();
        int n = b.m_130242_();
        // The count is checked before the list is sized, so a bad count never allocates.
        if (n < 0 || n > MAX_CHAVES) throw new IllegalArgumentException("chaves demais: " + n);
        List<Chave> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(Chave.read(b));
        // Arguments evaluate left to right, so musica is read before the boolean, matching write.
        return new Cenario(nome, dim, x, y, z, yaw, l, b.m_130136_(256), b.readBoolean());
    }
}
