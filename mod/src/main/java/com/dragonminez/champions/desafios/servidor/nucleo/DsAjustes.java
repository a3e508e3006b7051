/*
 * Holds a run's numeric tuning values under the string keys declared below. Readers ask through
 * fator or soma. fator's neutral value is 1.0 and soma's is 0.0, so an unset key leaves a
 * multiplier or a bonus unchanged. Writers can stack multipliers with mult, stack bonuses with
 * somar, or overwrite with definir. Each of these returns this for chaining and ignores a null key
 * or a NaN or infinite value.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DsAjustes {

    public static final String INIMIGOS_CONTAGEM = "inimigos.contagem";

    public static final String INIMIGOS_VIDA_COMUNS = "inimigos.vidaComuns";

    public static final String INIMIGOS_DANO = "inimigos.dano";

    public static final String JOGADORES_DANO_CAUSADO = "jogadores.danoCausado";

    public static final String JOGADORES_DANO_RECEBIDO = "jogadores.danoRecebido";

    public static final String VELOCIDADE = "todos.velocidade";

    public static final String AVISO = "avisos.fator";

    public static final String AFIXOS_EXTRA = "elites.afixosExtra";

    public static final String ELITES_EXTRA = "elites.extra";

    /**
     * Ends with a dot, unlike the other keys, so it is meant to be joined with a further name.
     */
    public static final String PESO_EVENTO = "agenda.peso.";

    public static final String PORTAL_ORBE = "portais.orbeAoFechar";

    public static final String BOLA_PODER_SUBIDA = "chefe.bolaPoderSubida";

    public static final String COMUNS_EXPLODEM = "comuns.explodem";

    public static final String ECOS = "eventos.ecos";

    public static final String OPCOES_ALTAR = "altar.opcoes";

    public static final String BENCAO_INICIAL = "bencao.inicial";

    public static final String CHANCE_DOURADO = "chance.dourado";

    public static final String REVIVER_TEMPO = "reviver.tempo";

    public static final String POWERUP_DURACAO = "powerup.duracao";

    public static final String COMBO_JANELA = "combo.janela";

    public static final String CURA_ABATE = "cura.abate";

    public static final String CRISTAL_REGEN = "cristal.regen";

    public static final String VIDAS_MAX = "vidas.max";

    /**
     * LinkedHashMap keeps the order in which keys were first set.
     */
    private final Map<String, Double> valores = new LinkedHashMap<>();

    public double valor(String chave, double padrao) {
        Double v = valores.get(chave);
        // A stored non-finite value also yields padrao, although the setters never store one.
        return v == null || !Double.isFinite(v) ? padrao : v;
    }

    public double fator(String chave) { return valor(chave, 1.0); }

    public double soma(String chave) { return valor(chave, 0.0); }

    public boolean tem(String chave) { return valores.containsKey(chave); }

    /**
     * Multiplies into the current factor, starting from 1.0 when the key is unset. For example,
     * mult(k, 1.5) and then mult(k, 2) stores 3.0.
     */
    public DsAjustes mult(String chave, double f) {
        if (chave != null && Double.isFinite(f)) valores.put(chave, fator(chave) * f);
        return this;
    }

    /**
     * Adds onto the current sum, starting from 0.0 when the key is unset. For example, somar(k, 2)
     * twice stores 4.0.
     */
    public DsAjustes somar(String chave, double v) {
        if (chave != null && Double.isFinite(v)) valores.put(chave, soma(chave) + v);
        return this;
    }

    public DsAjustes definir(String chave, double v) {
        if (chave != null && Double.isFinite(v)) valores.put(chave, v);
        return this;
    }

    public void remover(String chave) { valores.remove(chave); }

    public void limpar() { valores.clear(); }

    /**
     * Returns an immutable snapshot, and Map.copyOf does not keep insertion order.
     */
    public Map<String, Double> mapa() { return Map.copyOf(valores); }
}
