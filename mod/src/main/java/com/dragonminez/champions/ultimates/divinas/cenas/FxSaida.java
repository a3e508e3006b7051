/*
 * Receives the draw calls effects emit: ribbons, points, glows, stars, shards, puffs, meshes,
 * smoke, shells, blocks, windows and cracks. Each call takes a position plus size, lifetime and
 * alpha parameters. Its float[] colour parameters fit the three-channel, 0 to 1 arrays that
 * FxDado.cor() builds. TETO and JANELAS are constants shared with implementers and callers.
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import net.minecraft.world.phys.Vec3;

public interface FxSaida {

    int TETO = 9000;

    int JANELAS = 40;

    void fita(Vec3[] pontos, double[] w, double[] alpha, float[] cor, boolean arei, boolean brilho);

    void ponto(Vec3 p, float[] cor, double tam, double vida);

    void brilho(Vec3 p, double raio, double vida, double alpha, float[] cor, double pulso);

    void estrela(Vec3 p, double raio, double vida, double alpha, float[] cor, double girar);

    void caco(Vec3 p, Vec3 bocal, Vec3 chamas, int qtd, double vel, double tam, double vida, float[] c1, float[] c2);

    void sopro(Vec3 p, double raio, float[] c1, double vida, double densidade, double expande, double rove, double alpha);

    void malha(Vec3[] topo, Vec3[] base, int verts, double[] esc, double[] wobble, double[] faixa, double[] alfas, float[] cor, double ruido, int luz, double vida);

    void fumo(Vec3 p, double raio, float[] c1, float[] c2, double vida, double rove, double alpha);

    void casca(Vec3 p, double raio, float[] cor, double alpha);

    void bloco(int segundo, Vec3 cima, Vec3 baixo, double segs, double vida);

    void janela(Vec3 centro, Vec3 frente, double larg, double alt, double prof, int perdido, double vida, double alpha, double cor, double luz, double emendas);

    void racha(Vec3 centro, double profundo, double vida, double alpha, double raio, double girar);
}
