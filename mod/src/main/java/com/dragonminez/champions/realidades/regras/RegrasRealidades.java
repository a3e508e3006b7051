/*
 * Exposes the rules through RealidadesRegras as a single shared instance. Each call is turned into
 * work on the SubidaRegras of the context's subida. Both ligar calls reject empty input first,
 * call RegrasDados.talvezRecarregar before any work, and turn any RuntimeException into a logged
 * RegraExecucao.NADA. ajustes falls back to default adjustments instead.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.realidades.servidor.api.DivergenciaAjustes;
import com.dragonminez.champions.realidades.servidor.api.RealidadesRegras;
import com.dragonminez.champions.realidades.servidor.api.RegraExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;

public final class RegrasRealidades implements RealidadesRegras {

    public static final RegrasRealidades INSTANCIA = new RegrasRealidades();

    private RegrasRealidades() {
    }

    /**
     * Reuses the SubidaRegras that daSubida finds for the subida; otherwise builds one over a
     * MundoMc made from the context.
     */
    static SubidaRegras subidaDe(SubidaContexto contexto) {
        SubidaRegras regras = SubidaRegras.daSubida(contexto.subida());
        return regras != null ? regras : SubidaRegras.de(new MundoMc(contexto));
    }

    @Override
    public RegraExecucao ligar(SubidaContexto contexto, String nome) {
        // Missing rule names, and unknown ones outside regras_cruzadas (which can still add its
        // cross rule), are rejected before any data reload or subida work.
        if (contexto == null || nome == null || nome.isEmpty() || (Regras.criar(nome) == null
                && !"regras_cruzadas".equals(contexto.divergencia()))) return RegraExecucao.NADA;
        try {
            RegrasDados.talvezRecarregar();
            return subidaDe(contexto).ligarRealidade(nome);
        } catch (RuntimeException e) {
            RegrasLog.aviso("regra {} não ligou na subida {}: {}", nome, contexto.subida(), e.toString());
            return RegraExecucao.NADA;
        }
    }

    @Override
    public RegraExecucao ligarDivergencia(SubidaContexto contexto, String nome) {
        // Unlike ligar, names are not checked with Regras.criar here.
        if (contexto == null || nome == null || nome.isEmpty()) return RegraExecucao.NADA;
        try {
            RegrasDados.talvezRecarregar();
            return subidaDe(contexto).ligarDivergencia(nome);
        } catch (RuntimeException e) {
            RegrasLog.aviso("divergência {} não ligou na subida {}: {}",
                    nome, contexto.subida(), e.toString());
            return RegraExecucao.NADA;
        }
    }

    @Override
    public DivergenciaAjustes ajustes(String realidade) {
        try {
            return Divergencias.ajustes(realidade);
        } catch (RuntimeException e) {
            // Any failure loading adjustments yields the defaults for that realidade.
            return DivergenciaAjustes.padrao(realidade);
        }
    }
}
