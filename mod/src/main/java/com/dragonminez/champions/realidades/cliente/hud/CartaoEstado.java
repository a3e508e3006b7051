package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente;

/**
 * Dados do cartão de estado da realidade — isolados do overlay; o desenho fica em
 * {@link CartaoPintor}.
 */
public final class CartaoEstado {

    /**
     * Empty rather than null, so the key, seed and path built from it never see null.
     */
    public String realidadeId = "";
    /** Rota da execução; padrão {@code "maquina"}. */
    public String rota = "maquina";
    public String regra = "";
    public String chefe = "";
    /** Posição no roteiro (1-based). */
    public int pos = 1;
    public boolean errante;
    /** Último ato: posição >= 5, rota verdadeira ou marcado no catálogo. */
    public boolean fim;
    /** Caminho do verdadeiro. */
    public boolean verdadeiro;
    /** Chaves de idioma (catálogo ou chave padrão pela realidade). */
    public String tituloChave = "";
    public String eseChave = "";
    /** Caminho do retrato (catálogo ou do chefe), ou {@code ""}. */
    public String retrato = "";
    /** Chave de idioma do NOME do chefe por trás da realidade. */
    public String chefeNomeChave = "";
    /** Id da divergência; {@code ""} se não houver. */
    public String divergencia = "";

    public long inicio;
    public long dur = 2500L;

    /** Monta o estado a partir dos parâmetros (catálogo como fonte das chaves). */
    public static CartaoEstado de(String ref, int pos, String rota, String regra, String chefe,
                                  boolean errante, long inicioLocal, long duracao) {
        CartaoEstado e = new CartaoEstado();
        e.realidadeId = ref == null ? "" : ref;
        ConteudoCliente.Info info = ConteudoCliente.info(e.realidadeId);
        // An explicit rota wins. If it is null or empty, the catalog rota is used, and if that is
        // empty too, "maquina".
        e.rota = rota == null || rota.isEmpty() ? (info == null || info.rota().isEmpty() ? "maquina" : info.rota()) : rota;
        // A pos of zero or less means "not given". The catalog position is used if positive,
        // otherwise 1, so pos is always at least 1.
        e.pos = pos > 0 ? pos : (info == null || info.posicao() <= 0 ? 1 : info.posicao());
        e.regra = regra == null || regra.isEmpty() ? (info == null ? "" : info.regra()) : regra;
        e.chefe = chefe == null || chefe.isEmpty() ? (info == null ? "" : info.chefe()) : chefe;
        // The flags are ORed: the catalog can turn errante on but never off.
        e.errante = errante || (info != null && info.errante());
        e.verdadeiro = "verdadeiro".equals(e.rota) || (info != null && info.verdadeiro());
        // This depends on pos and verdadeiro being resolved above. For example, pos 5 always
        // closes the run, whatever the catalog says.
        e.fim = e.pos >= 5 || e.verdadeiro || (info != null && info.fim());
        String base = "realidades.lore.realidade." + e.realidadeId;
        e.tituloChave = info != null && !info.titulo().isEmpty() ? info.titulo() : base + ".titulo";
        e.eseChave = info != null && !info.ese().isEmpty() ? info.ese() : base + ".ese";
        // Retrato: o do catálogo sobrepõe; senão chefe → retratos/<chefe>.png.
        e.retrato = info != null && !info.retrato().isEmpty() ? info.retrato()
                : (e.chefe.isEmpty() ? "" : "dmz_realidades:textures/retratos/" + e.chefe + ".png");
        // The catalog name key applies only when the caller gave no chefe or the same chefe. A
        // different chefe gets realidades.lore.chefe.<chefe>.nome.
        e.chefeNomeChave = info != null && !info.chefeNome().isEmpty()
                && (chefe == null || chefe.isEmpty() || chefe.equals(info.chefe()))
                ? info.chefeNome() : (e.chefe.isEmpty() ? "" : "realidades.lore.chefe." + e.chefe + ".nome");
        e.inicio = inicioLocal;
        // A duration of zero or less falls back to 2500 ms.
        e.dur = duracao > 0 ? duracao : 2500L;
        return e;
    }

    /** Semente determinística das partículas (id estável + posição). */
    public long semente() {
        // The int hash is widened to long before the multiply, so the product does not wrap at 32
        // bits. The same id and pos always give the same seed.
        return (realidadeId.hashCode() * 2654435761L) + pos;
    }
}
