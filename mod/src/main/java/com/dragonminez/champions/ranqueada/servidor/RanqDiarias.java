package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.diarias.DiariasMissoes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Missões diárias quando a Ranqueada está ligada: as missões de duelo passam
 * a exigir {@code ranqueada}, e, se não houver nenhuma, uma é acrescentada.
 * Desligada, a lista passa intacta.
 */
public final class RanqDiarias {

    private RanqDiarias() {}

    /**
     * As definições que o jogo deve usar agora. Com a Ranqueada desligada (ou
     * sem prêmio diário), devolve {@code defs} intacta.
     */
    public static List<DiariasMissoes.Def> definicoes(List<DiariasMissoes.Def> defs) {
        boolean ligada;
        // Any failure reaching the service, including a LinkageError, counts as off, so daily
        // missions still work.
        try { ligada = RanqServico.ativa()
                && RanqServico.regras().premios.diaria; }
        catch (RuntimeException | LinkageError e) { ligada = false; }
        if (!ligada) return defs;
        // A null list passes through as null.
        if (defs == null) return defs;

        List<DiariasMissoes.Def> saida = new ArrayList<>(defs.size() + 1);
        boolean temDuelo = false;
        for (DiariasMissoes.Def d : defs) {
            if (d != null && "duelo".equals(d.tipo)) {
                temDuelo = true;
                // Each duel mission is copied, never changed in place, so the original list stays
                // intact for when the Ranqueada is off.
                DiariasMissoes.Def acr = new DiariasMissoes.Def(d.id, d.tipo, d.categoria,
                        d.dificuldade, d.peso, d.alvo);
                // The copy is active even if the original was disabled.
                acr.ativo = true;
                acr.requer = new ArrayList<>(d.requer == null ? List.of() : d.requer);
                // The contains check keeps the requirement from appearing twice.
                if (!acr.requer.contains("ranqueada")) acr.requer.add("ranqueada");
                acr.texto = d.texto == null ? new LinkedHashMap<>() : new LinkedHashMap<>(d.texto);
                saida.add(acr);
            } else {
                saida.add(d);
            }
        }
        // Only when no duel mission exists is duelo_1 added, already requiring ranqueada.
        if (!temDuelo) {
            DiariasMissoes.Def acr = new DiariasMissoes.Def("duelo_1", "duelo",
                    "duelo", "dificil", 5, 1, "ranqueada");
            acr.texto.put("pt_br", "Vença {0} duelo válido");
            acr.texto.put("en_us", "Win {0} valid duel");
            acr.texto.put("es_es", "Gana {0} duelo válido");
            acr.texto.put("fr_fr", "Remportez {0} duel valide");
            saida.add(acr);
        }
        return saida;
    }
}
