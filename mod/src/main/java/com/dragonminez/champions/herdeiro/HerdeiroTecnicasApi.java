package com.dragonminez.champions.herdeiro;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Acesso leve ao estado do Herdeiro: monta o resumo da arvore (posto, saldo, progresso, apice e se a
 * arvore mostrada esta dormindo) e classifica os golpes que sao acionados automaticamente. Tudo e
 * tolerante: em caso de erro volta um resumo vazio ou {@code false}, nunca lanca.
 */
public final class HerdeiroTecnicasApi {

    /** Prefixo das habilidades da arvore do Herdeiro ({@code dragonminez:herdeiro_<id do no>}). */
    public static final String PREFIXO_HABILIDADE = "dragonminez:herdeiro_";
    private HerdeiroTecnicasApi() {}

    /** Resumo em JSON do jogador; sem jogador ou em erro volta so {@code arvore} vazia. */
    public static String resumo(ServerPlayer p) {
        JsonObject ret = new JsonObject();
        try {
            // A null player still goes through the pure builder, with an empty posto and no
            // account, so the fallback below is only reached on errors.
            return resumo(p == null ? "" : HerdeiroServico.posto(p),
                    p == null ? null : HerdeiroDados.existente(p.m_20148_()),
                    HerdeiroConfig.get()).toString();
        } catch (RuntimeException | LinkageError e) {
            ret.addProperty("arvore", "");
            return ret.toString();
        }
    }

    /** Ids (sem prefixo) que sempre contam como automaticos, alem das passivas. */
    private static final Set<String> VIVOS_QUE_BATEM = Set.of("c_arvore", "c_genese");

    /**
     * Este golpe deve ser acionado automaticamente? So quando o "medidor so tecla" esta ligado na
     * config e o golpe e automatico (ver {@link #automatico(String)}). Erro conta como {@code false}.
     */
    public static boolean golpeAutomatico(String movimentoId) {
        try {
            return HerdeiroConfig.get().medidorSoTecla && automatico(movimentoId);
        } catch (RuntimeException | LinkageError e) { return false; }
    }

    /** Classificacao pura (nao le config): passiva da arvore ou um dos vivos que batem por padrao. */
    public static boolean automatico(String movimentoId) {
        // Null and unprefixed ids are never automatic; the rest are looked up by the bare id left
        // after the prefix.
        if (movimentoId == null || !movimentoId.startsWith(PREFIXO_HABILIDADE)) return false;
        String serie = movimentoId.substring(PREFIXO_HABILIDADE.length());
        // Listed ids return before the tree lookup, so they count even if no passive node has that
        // id.
        if (VIVOS_QUE_BATEM.contains(serie)) return true;
        HerdeiroArvore.No n = HerdeiroArvore.no(serie);
        return n != null && n.tipo() == HerdeiroArvore.Tipo.PASSIVA;
    }

    /** Montagem pura (sem {@code ServerPlayer}/Forge): do posto informado + estado + config. */
    public static JsonObject resumo(String postoInformado, HerdeiroDados.Conta conta, HerdeiroConfig.Valores c) {
        // Sem posto informado, mostra a arvore coroada da conta (a ultima encontrada).
        String posto = postoInformado == null ? "" : postoInformado;
        String mostrada = posto;
        // Each crowned entry overwrites the previous one, so the last in the map's iteration order
        // wins; with none crowned the name stays empty.
        if (mostrada.isEmpty() && conta != null) {
            for (Map.Entry<String, HerdeiroDados.Arvore> e : conta.arvores.entrySet()) {
                if (e.getValue().s.coroado) { mostrada = e.getKey(); }
            }
        }
        HerdeiroDados.Arvore a = conta == null ? null : conta.arvore(mostrada);
        int[] np = HerdeiroDados.progresso(mostrada, a);
        HerdeiroArvore.No apice = HerdeiroArvore.apice(mostrada);
        JsonObject ret = new JsonObject();
        ret.addProperty("arvore", mostrada);
        // epi = saldo de pontos disponivel para investir.
        ret.addProperty("epi", HerdeiroDados.disponivel(a, c.economia));
        // gasto = total ja investido nos nos.
        ret.addProperty("gasto", a == null ? 0 : HerdeiroDados.gasto(a, c.economia));
        ret.addProperty("nos", np[0]);                    // nos investidos
        ret.addProperty("total", np[1]);                  // total de nos da arvore
        ret.addProperty("apice", a != null && apice != null && a.nivel(apice.id()) >= 1);
        // dorme = a arvore mostrada difere da informada.
        ret.addProperty("dorme", !mostrada.isEmpty() && !mostrada.equals(postoInformado == null ? "" : postoInformado));
        return ret;
    }
}
