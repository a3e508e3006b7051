package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tabela do desenho por espécie, montada a partir das definições das espécies que têm corpo:
 * modelo, textura e animação com o id da espécie, raio de metade do tamanho, caixa visual do
 * tamanho e clipe de repouso no primeiro clipe da espécie.
 */
public final class DesenhoEspecies {
    private DesenhoEspecies() {
    }

    /** Acento padrão dos cartões e halos. */
    static final int ACENTO = 0xFF7FD4E0;

    private static volatile Map<String, DesenhoEspecie> porId;

    private static Map<String, DesenhoEspecie> mapa() {
        Map<String, DesenhoEspecie> m = porId;
        if (m != null) return m;
        Map<String, DesenhoEspecie> novo = new LinkedHashMap<>();
        for (EspecieDef d : Especies.todas()) {
            if (!d.temEntidade()) continue;
            float tam = (float) d.tamanho();
            String clipe = d.clipes().isEmpty() ? "" : d.clipes().get(0);
            novo.put(d.id(), new DesenhoEspecie(d.id(), d.id(), d.id(), d.id(), tam * 0.5f, d.porte(),
                    ACENTO, clipe, tam, tam, new float[]{0f, 0f, 0f},
                    2.0 + 0.1 * tam, "engodo".equals(d.id())));
        }
        porId = m = Collections.unmodifiableMap(novo);
        return m;
    }

    /** O desenho da espécie, ou null se ela não tem corpo desenhável. */
    public static DesenhoEspecie de(String especie) {
        return especie == null ? null : mapa().get(especie);
    }

    public static Collection<DesenhoEspecie> todas() {
        return mapa().values();
    }

    /** A espécie cujo cartão aparece: a variante mostra o da espécie-mãe; null sem desenho. */
    public static String especieDoCartao(String especie) {
        EspecieDef d = especie == null ? null : Especies.porId(especie);
        if (d == null) return null;
        String e = d.variante() ? d.pai() : d.id();
        return de(e) == null ? null : e;
    }

    public static int acentoDoCartao(String especie) {
        DesenhoEspecie d = de(especieDoCartao(especie));
        return d == null ? ACENTO : d.acento();
    }
}
