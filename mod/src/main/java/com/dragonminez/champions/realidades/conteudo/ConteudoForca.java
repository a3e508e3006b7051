/*
 * Computes strength multipliers for a reality and scales enemy and boss stats from them using an
 * Escala.
 */
package com.dragonminez.champions.realidades.conteudo;

import com.dragonminez.champions.realidades.comum.Rota;

public final class ConteudoForca {

    private ConteudoForca() {}

    public record Fatores(double bp, double vida, double danoKi, double vel, double danoCorpo, double defesa, int ai) {}

    /**
     * With no reality or with forcaDaPosicao set, strength comes from the route table, indexed by
     * section minus one and clamped; with 3 entries, section 5 uses index 2 and section 0 uses
     * index 0. A missing route or an empty table gives 1.0.
     */
    public static double forca(RealidadesConteudoJar conteudo, ConteudoModelo.Realidade real, Rota rota,
                               int secao, boolean chefe) {
        if (real == null || real.forcaDaPosicao()) {
            ConteudoModelo.RotaInfo info = rota == null ? null : conteudo.rota(rota.chave());
            if (info == null || info.forca().length == 0) return 1.0;
            int i = Math.max(0, Math.min(info.forca().length - 1, secao - 1));
            return info.forca()[i];
        }
        return chefe ? real.forcaChefe() : real.forcaSalas();
    }

    /**
     * Damage grows only by the danoFator share of the extra strength; with factor 0.6, strength 2
     * gives 1.6.
     */
    public static double fatorDano(ConteudoModelo.Escala escala, double forca) {
        return 1.0 + (forca - 1.0) * escala.danoFator();
    }

    /**
     * BP scales by strength times bpFator, life by the full strength, and ki, body damage and
     * defence by the damped damage factor, while speed and ai stay unchanged.
     */
    public static Fatores divergente(ConteudoModelo.Escala escala, ConteudoModelo.Divergente div, double forca) {
        double dano = fatorDano(escala, forca);
        return new Fatores(
                div.bp() * forca * escala.bpFator(),
                div.vida() * forca,
                div.danoKi() * dano,
                div.vel(),
                div.danoCorpo() * dano,
                div.defesa() * dano,
                div.ai());
    }

    /**
     * A boss's own per-player value wins when it is positive, otherwise the scale's value is used;
     * for example, life 1000 at strength 2 with 0.6 and 3 alive gives 1000·2·2.2 = 4400, and 0 or
     * 1 alive adds no bonus.
     */
    public static double vidaChefe(ConteudoModelo.Escala escala, ConteudoModelo.Realidade real, double forca, int vivos) {
        double porJogador = real.chefe().porJogador() > 0 ? real.chefe().porJogador() : escala.porJogador();
        return real.chefe().vida() * forca * (1.0 + porJogador * Math.max(0, vivos - 1));
    }

    public static double danoChefe(ConteudoModelo.Escala escala, double forca) {
        return fatorDano(escala, forca);
    }
}
