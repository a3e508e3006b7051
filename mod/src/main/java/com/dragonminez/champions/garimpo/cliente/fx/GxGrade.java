package com.dragonminez.champions.garimpo.cliente.fx;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Grade de ocupação 64³ em volta da câmera, guardada em toro (cada célula no índice do mundo
 * mod 64, como a textura 3D com repetição). Ao andar, só os planos que entram na janela são
 * lidos do mundo, alguns por passo; os planos lidos ficam sujos até serem subidos.
 */
public final class GxGrade {

    /** Lado da grade. */
    public static final int G = 64;
    /** Valor de uma célula sólida. */
    static final byte SOLIDO = (byte) 255;

    /** O mundo lido pela grade. */
    public interface Mundo {
        boolean solido(int x, int y, int z);
    }

    /** Recebe um plano sujo: eixo (0 = x, 1 = y, 2 = z), posição mod 64 e a fatia. */
    public interface Subida {
        void plano(int eixo, int pos, ByteBuffer fatia);
    }

    private final byte[] dados = new byte[G * G * G];
    private boolean iniciada;
    private int minX, minY, minZ;
    /** Planos a ler: {eixo, coordenada de mundo}. */
    private final ArrayDeque<int[]> aLer = new ArrayDeque<>();
    /** Planos lidos e ainda não subidos: {eixo, posição mod 64}. */
    private final ArrayDeque<int[]> sujos = new ArrayDeque<>();

    /** Esquece tudo: o próximo passo relê a janela inteira. */
    public void invalidar() {
        iniciada = false;
        aLer.clear();
        sujos.clear();
        java.util.Arrays.fill(dados, (byte) 0);
    }

    /** Centra a janela no ponto e lê até {@code planos} planos pendentes do mundo. */
    public void passo(double x, double y, double z, Mundo mundo, int planos) {
        int nx = (int) Math.floor(x) - G / 2, ny = (int) Math.floor(y) - G / 2, nz = (int) Math.floor(z) - G / 2;
        if (!iniciada || Math.abs(nx - minX) >= G || Math.abs(ny - minY) >= G || Math.abs(nz - minZ) >= G) {
            aLer.clear();
            sujos.clear();
            java.util.Arrays.fill(dados, (byte) 0);
            minX = nx; minY = ny; minZ = nz;
            for (int i = 0; i < G; i++) aLer.add(new int[]{2, nz + i});
            iniciada = true;
        } else {
            entrar(0, minX, nx);
            entrar(1, minY, ny);
            entrar(2, minZ, nz);
            minX = nx; minY = ny; minZ = nz;
        }
        for (int n = 0; n < planos && !aLer.isEmpty(); ) {
            int[] p = aLer.pollFirst();
            int base = p[0] == 0 ? minX : p[0] == 1 ? minY : minZ;
            if (p[1] < base || p[1] >= base + G) continue; // saiu da janela antes de ser lido
            ler(p[0], p[1], mundo);
            sujos.add(new int[]{p[0], p[1] & (G - 1)});
            n++;
        }
    }

    /** Enfileira os planos do eixo que entram quando o mínimo vai de {@code antes} a {@code agora}. */
    private void entrar(int eixo, int antes, int agora) {
        if (agora > antes) for (int w = antes + G; w < agora + G; w++) aLer.add(new int[]{eixo, w});
        else for (int w = agora; w < antes; w++) aLer.add(new int[]{eixo, w});
    }

    private void ler(int eixo, int w, Mundo mundo) {
        for (int a = 0; a < G; a++) {
            for (int b = 0; b < G; b++) {
                int x, y, z;
                if (eixo == 0) { x = w; y = minY + a; z = minZ + b; }
                else if (eixo == 1) { x = minX + a; y = w; z = minZ + b; }
                else { x = minX + a; y = minY + b; z = w; }
                dados[indice(x, y, z)] = mundo.solido(x, y, z) ? SOLIDO : 0;
            }
        }
    }

    private static int indice(int x, int y, int z) {
        return (x & (G - 1)) + (y & (G - 1)) * G + (z & (G - 1)) * G * G;
    }

    /** As células, x mais rápido, depois y, depois z (o layout da textura 3D). */
    public byte[] dados() {
        return dados;
    }

    /** Quantos planos lidos esperam subida. */
    public int sujos() {
        return sujos.size();
    }

    /** A janela inteira já foi lida. */
    public boolean pronta() {
        return iniciada && aLer.isEmpty();
    }

    /** Entrega cada plano sujo em {@code plano} (G×G bytes) e os esvazia. */
    public void subir(ByteBuffer plano, Subida subida) {
        while (!sujos.isEmpty()) {
            int[] s = sujos.pollFirst();
            int eixo = s[0], pos = s[1];
            plano.clear();
            for (int b = 0; b < G; b++) {
                for (int a = 0; a < G; a++) {
                    int i;
                    if (eixo == 1) i = a + pos * G + b * G * G;        // x rápido, depois z
                    else if (eixo == 0) i = pos + a * G + b * G * G;   // y rápido, depois z
                    else i = a + b * G + pos * G * G;                  // x rápido, depois y
                    plano.put(dados[i]);
                }
            }
            plano.flip();
            subida.plano(eixo, pos, plano);
        }
    }

    public int minX() { return minX; }

    public int minY() { return minY; }

    public int minZ() { return minZ; }

    /** Há célula sólida na reta da origem até o ponto, fora do raio {@code r} em volta dele? */
    public boolean bloqueado(double ox, double oy, double oz, double ax, double ay, double az, double r) {
        double dx = ax - ox, dy = ay - oy, dz = az - oz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double fim = d - r;
        if (fim <= 0 || !iniciada) return false;
        dx /= d; dy /= d; dz /= d;
        for (double s = 0.5; s < fim; s += 0.5) {
            int x = (int) Math.floor(ox + dx * s), y = (int) Math.floor(oy + dy * s), z = (int) Math.floor(oz + dz * s);
            if (x < minX || x >= minX + G || y < minY || y >= minY + G || z < minZ || z >= minZ + G) return false;
            if (dados[indice(x, y, z)] != 0) return true;
        }
        return false;
    }
}
