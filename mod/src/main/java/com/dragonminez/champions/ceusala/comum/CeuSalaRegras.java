package com.dragonminez.champions.ceusala.comum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the on switch, timing values and an insertion-ordered map of sky profiles, and decides
 * which profile applies to a slot. decidir returns NADA unless the rules are active, the caller is
 * mestre, vaga is non-negative and the normalized default id names a stored profile.
 */
public final class CeuSalaRegras {
    public boolean ativo = true; public int intervaloTicks = 10;
    public float entrarS = 1.6f, sairS = 1.2f, trocarS = 2.5f, encaixeS = 2.5f;
    public Map<String, CeuSalaPerfil> perfis = new LinkedHashMap<>();

    public static CeuSalaRegras padrao() { return CeuSalaPerfis.ler(null).regras; }
    public Map<String, CeuSalaPerfil> perfis() { return Collections.unmodifiableMap(perfis); }
    public CeuSalaPerfil perfil(String id) {
        String s = CeuSalaPerfis.normalizarId(id); return s == null ? null : perfis.get(s);
    }
    public record Decisao(String perfil, int vaga) {
        public boolean nada() { return perfil == null || perfil.isEmpty() || vaga < 0; }
    }
    public static final Decisao NADA = new Decisao("", -1);
    public Decisao decidir(boolean mestre, int vaga, String padrao) {
        if (!ativo || !mestre || vaga < 0) return NADA;
        CeuSalaPerfil p = perfil(padrao);
        // The decision carries the stored profile's id, not the raw padrao string.
        return p == null ? NADA : new Decisao(p.id, vaga);
    }
}
