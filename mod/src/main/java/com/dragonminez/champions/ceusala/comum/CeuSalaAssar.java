package com.dragonminez.champions.ceusala.comum;

import java.util.stream.IntStream;

/**
 * Converte um perfil de céu em pixels ARGB: o domo, a faixa de nuvens, a visibilidade das
 * estrelas e os sprites fixos (sol, brilho, ponto e lua). Os canais passam por um pontilhado
 * para evitar degraus no gradiente.
 */
public final class CeuSalaAssar {
    private CeuSalaAssar() {
    }

    public static final int DOMO_W = 2048;
    public static final int DOMO_H = 1024;
    public static final int NUVEM_W = 2048;
    public static final int NUVEM_H = 256;
    public static final int SOL_LADO = 128;
    public static final int BRILHO_LADO = 128;
    public static final int PONTO_LADO = 32;
    public static final int LUA_LADO = 256;

    // ---------- pontilhado ----------

    /** Matriz de Bayer 4x4 para o pontilhado ordenado. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /** Metade Bayer, metade ruído por pixel e canal, centrado em zero (-0,5..0,5). */
    static float pontilhado(int x, int y, int incentivo) {
        // Bayer entries 0..15 map to 1/32..31/32. Entry 0 gives 0.5/16 = 0.03125.
        float ordenado = (BAYER[(y & 3) * 4 + (x & 3)] + 0.5F) / 16.0F;
        // The long math keeps x*7919 from overflowing. incentivo (0..3) gives R, G, B and A
        // different noise at the same pixel.
        return ordenado * 0.5F + (float) CeuSalaCalc.h01((x * 7919L + y) * 3L + incentivo, 5) * 0.5F - 0.5F;
    }

    /** Canal de 0..1 com pontilhado, limitado a 0..255. */
    static int canal(float v, int x, int y, int incentivo) {
        // The dither is added in 0..255 units. For v = 0.5 that is 127.5 plus at most about half a
        // step.
        int r = Math.round(v * 255.0F + pontilhado(x, y, incentivo));
        // NaN rounds to 0 in Math.round, so it ends up black.
        return r < 0 ? 0 : Math.min(255, r);
    }

    // ---------- domo e nuvens ----------

    /** O domo inteiro, linha por linha em paralelo. */
    public static int[] domo(CeuSalaPerfil perfil, int w, int h) {
        CeuSalaCalc.Ctx ctx = new CeuSalaCalc.Ctx(perfil);
        // 2048*1024 gives 2,097,152 pixels.
        int[] argb = new int[w * h];
        // Each row writes only its own slice of argb. The scratch arrays are created per row
        // because parallel rows would race on shared ones.
        IntStream.range(0, h).parallel().forEach(y -> {
            float[] cor = new float[3], direcao = new float[3];
            // Row 0 is the top of the texture, so v starts near 1.
            float elevacao = CeuSalaCalc.elevacaoDoV(1F - (y + 0.5F) / h);
            for (int x = 0; x < w; x++) {
                // Azimuth is in degrees at the pixel center. With w = 2048, x = 0 gives about
                // 0.088°.
                CeuSalaCalc.dir((x + 0.5F) * 360F / w, elevacao, direcao);
                CeuSalaCalc.corDomo(ctx, direcao[0], direcao[1], direcao[2], cor);
                // The dome is always opaque; only the clouds carry alpha.
                argb[y * w + x] = 0xFF000000
                        | canal(cor[0], x, y, 0) << 16
                        | canal(cor[1], x, y, 1) << 8
                        | canal(cor[2], x, y, 2);
            }
        });
        return argb;
    }

    /** A faixa de nuvens com alfa, ou null se o perfil não tem nuvens. */
    public static int[] nuvens(CeuSalaPerfil perfil, int w, int h) {
        // Callers must accept null; subir then skips the cloud texture.
        if (perfil.nuvens <= 0F) return null;
        CeuSalaCalc.Ctx ctx = new CeuSalaCalc.Ctx(perfil);
        int[] argb = new int[w * h];
        IntStream.range(0, h).parallel().forEach(y -> {
            float[] cor = new float[3];
            // A faixa vai de 42° no topo a -2° na base.
            float elevacao = 42.0F - (y + 0.5F) / h * 44.0F;
            for (int x = 0; x < w; x++) {
                float a = CeuSalaCalc.nuvem(ctx, (x + 0.5F) * 360F / w, elevacao, cor);
                argb[y * w + x] = canal(a, x, y, 3) << 24
                        | canal(cor[0], x, y, 0) << 16
                        | canal(cor[1], x, y, 1) << 8
                        | canal(cor[2], x, y, 2);
            }
        });
        return argb;
    }

    /** Visibilidade de cada estrela; só as primeiras [perfil.estrelas] são calculadas, o resto fica 0. */
    public static float[] estrelas(CeuSalaPerfil perfil) {
        CeuSalaCalc.Ctx ctx = new CeuSalaCalc.Ctx(perfil);
        // A negative or NaN count rounds to no stars computed. Counts above the table size are
        // capped.
        int quantas = Math.min(CeuSalaCalc.ESTRELAS.length, Math.round(perfil.estrelas));
        float[] brilhou = new float[CeuSalaCalc.ESTRELAS.length];
        float[] dir = new float[3];
        for (int i = 0; i < quantas; i++) brilhou[i] = CeuSalaCalc.estrelaVisivel(ctx, i, dir);
        return brilhou;
    }

    // ---------- os discos ----------

    static float raio(int x, int y, int lado) {
        // Maps the pixel center into -1..1. The radius is about 1 at the edge midpoints and about
        // 1.41 at the corners.
        float s = (x + 0.5F) / lado * 2F - 1F;
        float t = (y + 0.5F) / lado * 2F - 1F;
        return (float) Math.sqrt(s * s + t * t);
    }

    public static int[] spriteSol() {
        int[] argb = new int[SOL_LADO * SOL_LADO];
        float[] cor = new float[4];
        for (int y = 0; y < SOL_LADO; y++)
            for (int x = 0; x < SOL_LADO; x++) {
                CeuSalaCalc.disco(raio(x, y, SOL_LADO), SOL_LADO, cor);
                argb[y * SOL_LADO + x] = argb(cor[3], cor[0], cor[1], cor[2]);
            }
        return argb;
    }

    public static int[] spriteBrilho() {
        int[] argb = new int[BRILHO_LADO * BRILHO_LADO];
        for (int y = 0; y < BRILHO_LADO; y++)
            for (int x = 0; x < BRILHO_LADO; x++) {
                argb[y * BRILHO_LADO + x] = argb(CeuSalaCalc.brilho(raio(x, y, BRILHO_LADO)), 1F, 1F, 1F);
            }
        return argb;
    }

    public static int[] spritePonto() {
        int[] argb = new int[PONTO_LADO * PONTO_LADO];
        for (int y = 0; y < PONTO_LADO; y++)
            for (int x = 0; x < PONTO_LADO; x++) {
                argb[y * PONTO_LADO + x] = argb(CeuSalaCalc.ponto(raio(x, y, PONTO_LADO)), 1F, 1F, 1F);
            }
        return argb;
    }

    public static int[] spriteLua() {
        int[] argb = new int[LUA_LADO * LUA_LADO];
        float[] cor = new float[4];
        for (int y = 0; y < LUA_LADO; y++)
            for (int x = 0; x < LUA_LADO; x++) {
                float nx = (x + 0.5F) / LUA_LADO * 2F - 1F;
                // Flipped so that ny grows upward.
                float ny = 1F - (y + 0.5F) / LUA_LADO * 2F;
                CeuSalaCalc.lua(nx, ny, LUA_LADO, cor);
                argb[y * LUA_LADO + x] = argb(cor[3], cor[0], cor[1], cor[2]);
            }
        return argb;
    }

    static int argb(float alfa, float vermelho, float verde, float azul) {
        // No dither here, unlike the dome.
        return Math.round(cl(alfa) * 255) << 24 | Math.round(cl(vermelho) * 255) << 16
                | Math.round(cl(verde) * 255) << 8 | Math.round(cl(azul) * 255);
    }

    static float cl(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Troca R e B do ARGB para o formato ABGR do [NativeImage]. */
    public static int abgr(int argb) {
        // 0xFF102030 becomes 0xFF302010. The mask removes the sign bits that >> copies in.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
