package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.rede.RascunhoVista;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.edicao.Rascunho;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A conferência do rascunho feita no servidor: monta o modelo candidato a partir do rascunho e
 * deixa o {@link ArenasValidacao} apontar o que falta.
 */
public final class Conferencia {

    /** Id transitório do modelo montado para a validação. */
    static final String ID_PREVIA = "previa";

    private Conferencia() {
    }

    /**
     * A conferência rápida direto do rascunho. Erros = o que trava o envio; avisos = o que o
     * autor deveria ver. Vazia = não há nada a apontar agora.
     */
    public static List<MensagemVista> rapida(Rascunho r, ArenasComunidadeConfig cc, int[] capComunidade) {
        List<MensagemVista> l = new ArrayList<>();
        if (r == null) {
            return l;
        }
        // a dimensão está entre as permitidas para envio?
        if (!cc.enviar().dimensoes().contains(r.dim)) {
            // The dimension error does not stop the check. The remaining problems are still
            // collected.
            l.add(MensagemVista.de(true, "arenas.comunidade.recusa.dimensao"));
        }
        ModeloDados m = r.paraModelo(ID_PREVIA);
        // Without both corners no model can be built, so only that error is added and validation
        // is skipped. A dimension error added above stays in the list.
        if (m == null) {
            l.add(MensagemVista.de(true, ArenasIds.chave("valida.sem_cantos")));
            return paraJogador(l);
        }
        // Set before validation so the community checks apply to the candidate.
        m.tipo = "comunidade";
        ArenasValidacao.Resultado base = ArenasValidacao.validar(m, capComunidade, capComunidade, List.of());
        ArenasValidacao.Resultado v = ArenasValidacao.comunidade(base, m, -1, cc.validacao().exigencias());
        for (ArenasValidacao.Mensagem e : v.erros()) {
            l.add(new MensagemVista(e.chave(), e.args(), true));
        }
        for (ArenasValidacao.Mensagem a : v.avisos()) {
            l.add(new MensagemVista(a.chave(), a.args(), false));
        }
        return paraJogador(l);
    }

    /** Troca a chave técnica pela do jogador onde houver. */
    static final java.util.Map<String, String> TEXTO_DO_JOGADOR = java.util.Map.of(
            ArenasIds.chave("valida.sem_cantos"), "arenas.minha.valida.sem_cantos",
            ArenasIds.chave("valida.sem_formato"), "arenas.minha.valida.sem_formato");

    /**
     * Only keys in TEXTO_DO_JOGADOR are replaced. Arguments and the error flag carry over, and
     * other messages pass through unchanged.
     */
    static List<MensagemVista> paraJogador(List<MensagemVista> l) {
        List<MensagemVista> r = new ArrayList<>(l.size());
        for (MensagemVista m : l) {
            String k = TEXTO_DO_JOGADOR.get(m.chave());
            r.add(k == null ? m : new MensagemVista(k, m.args(), m.erro()));
        }
        return r;
    }

    /** Há alguma mensagem de erro entre as mensagens? */
    public static boolean temErro(List<MensagemVista> l) {
        // A null list counts as having no errors.
        if (l != null) for (MensagemVista m : l) if (m.erro()) {
            return true;
        }
        return false;
    }

    /** Monta a vista completa do rascunho (contadores + conferência rápida). */
    public static RascunhoVista vista(Rascunho r, ArenasComunidadeConfig cc, int[] capComunidade) {
        // r must be non-null here, unlike in rapida. With no box yet, the three sizes are reported
        // as 0.
        Caixa c = r.caixa();
        return new RascunhoVista(r.nome, r.editando, r.dim, c != null,
                c == null ? 0 : c.tamX(), c == null ? 0 : c.tamY(), c == null ? 0 : c.tamZ(),
                r.piso == null ? 0 : r.piso.size(), new ArrayList<>(r.marcadores.keySet()),
                r.formatos == null ? List.of() : r.formatos, rapida(r, cc, capComunidade));
    }

    /**
     * O primeiro marcador obrigatório que ainda falta para os formatos escolhidos. {@code ""} quando
     * os cantos ainda não foram marcados ou quando nada falta.
     */
    public static String proximoQueFalta(Rascunho r) {
        if (r == null) return "";
        if (r.canto1 == null || r.canto2 == null) return "";
        // Formats are checked in the order given. The first missing marker of the first incomplete
        // format is the one returned.
        for (String f : r.formatos == null ? List.<String>of() : r.formatos) {
            List<String> exigidos = new ArrayList<>(ArenasNomes.obrigatorios(f));
            // ffa also needs entries 1 to 4 on top of its obligatory markers.
            if ("ffa".equals(f)) {
                for (int i = 1; i <= 4; i++) exigidos.add(ArenasNomes.nomeEntrada("ffa", i));
            }
            for (String n : exigidos) {
                if (!r.marcadores.containsKey(n)) return n;
            }
        }
        return "";
    }
}
