package com.dragonminez.champions.arenas.comum;

/** Transformação relativa↔mundo: pontos e caixas guardam-se relativos à origem da própria vaga. É <b>pura</b>
 *  (só adiciona/subtrai a origem). */
public final class Transformacao {
    private Transformacao() {}

    /** Origem da vaga no mundo. */
    public record Origem(int x, int y, int z) {
        public static Origem daVaga(int vaga) {
            // paraMundo and paraRelativo invert each other only when both are given the Origem of
            // the same vaga.
            return new Origem(ArenasGrade.origemX(vaga), ArenasGrade.origemY(vaga), ArenasGrade.origemZ(vaga));
        }
    }

    /** Relativo → mundo: soma a origem da vaga. */
    public static ModeloDados.Ponto paraMundo(Origem o, ModeloDados.Ponto rel) {
        return rel.deslocado(o.x(), o.y(), o.z());
    }

    /** Mundo → relativo: subtrai a origem da vaga (inverso exato de {@link #paraMundo}). */
    public static ModeloDados.Ponto paraRelativo(Origem o, ModeloDados.Ponto mundo) {
        return mundo.deslocado(-o.x(), -o.y(), -o.z());
    }

    /** Caixa relativo → mundo: soma a origem da vaga. */
    public static Caixa paraMundo(Origem o, Caixa rel) {
        return rel.deslocar(o.x(), o.y(), o.z());
    }

    /** Caixa mundo → relativo: subtrai a origem da vaga (inverso exato de {@link #paraMundo(Origem, Caixa)}). */
    public static Caixa paraRelativo(Origem o, Caixa mundo) {
        return mundo.deslocar(-o.x(), -o.y(), -o.z());
    }

    /** Centra um ponto no bloco (X/Z no meio), arredonda o Y a 3 casas, normaliza o yaw e limita o pitch a
     *  [-90, 90] com 1 casa. */
    public static ModeloDados.Ponto centralizar(ModeloDados.Ponto p) {
        // Floor then +0.5 centres negative coordinates too: x = -3.2 gives -3.5. Y 64.12349
        // becomes 64.123; pitch 95 becomes 90.0 and 12.34 becomes 12.3.
        return new ModeloDados.Ponto(
                Math.floor(p.x) + 0.5, Math.round(p.y * 1000d) / 1000d, Math.floor(p.z) + 0.5,
                ArenasNomes.yaw(p.yaw), Math.round(Math.max(-90f, Math.min(90f, p.pitch)) * 10f) / 10f);
    }
}
