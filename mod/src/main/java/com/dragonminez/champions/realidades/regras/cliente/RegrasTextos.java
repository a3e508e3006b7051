/*
 * Holds the Portuguese display texts for rule names and rule warnings, keyed by dotted translation
 * keys, and fills them once in a static block when the class loads. chave builds the key for one
 * warning of one rule. It sends names found in Divergencias.IDS under the divergence prefix and
 * sends the "cruzada" type to one shared key. pt then looks up that key and returns an empty
 * string when no text is registered.
 */
package com.dragonminez.champions.realidades.regras.cliente;

import com.dragonminez.champions.realidades.regras.Divergencias;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only static members are used here, and the private constructor below stops instances from being
 * created.
 */
public final class RegrasTextos {

    private RegrasTextos() {}

    /**
     * The LinkedHashMap keeps entries in the order the static block adds them, so iterating it
     * gives every warning text first and then every rule name. The map is public and mutable, so
     * callers see any later changes to it.
     */
    public static final Map<String, String> PT = new LinkedHashMap<>();

    /**
     * Uses Map.put, so a key registered twice keeps only the last text given.
     */
    private static void t(String chave, String texto) { PT.put(chave, texto); }

    static {
        //avisos de cada regra
        t("realidades.regra.linha_montagem.aviso.robo", "Robô saindo da fábrica");
        t("realidades.regra.linha_montagem.aviso.nucleo_caiu", "Núcleo destruído!");
        t("realidades.regra.regeneracao_metalica.aviso.desligado", "Desligado! Golpeie para destruir");
        t("realidades.regra.regeneracao_metalica.aviso.religou", "Religou!");
        t("realidades.regra.sede_ki.aviso.absorveu", "O ki vira cura! Só corpo a corpo fere");
        t("realidades.regra.multiplicacao_celular.aviso.divide", "Vai se dividir!");
        t("realidades.regra.salto_tempo.aviso.salto", "Salto no tempo!");
        t("realidades.regra.salto_tempo.aviso.rebobina", "Rebobinando!");
        t("realidades.regra.salto_tempo.aviso.golpe", "Golpe roubado!");
        t("realidades.regra.lei_rei.aviso.sem_voo", "Lei do Rei: SEM VOO");
        t("realidades.regra.lei_rei.aviso.sem_ki", "Lei do Rei: SEM KI");
        t("realidades.regra.lei_rei.aviso.sem_defesa", "Lei do Rei: SEM DEFESA");
        t("realidades.regra.lei_rei.aviso.fim", "A lei acabou");
        t("realidades.regra.despertar_tita.aviso.fraco", "Ponto fraco aceso!");
        t("realidades.regra.feitico_babidi.aviso.majin", "Poder Majin! +25% de dano");
        t("realidades.regra.feitico_babidi.aviso.majin_inimigo", "Inimigo com Poder Majin!");
        t("realidades.regra.absorvidos.aviso.solto", "O Boo soltou um chefe!");
        t("realidades.regra.absorvidos.aviso.solto_caiu", "Chefe vencido: o Boo enfraqueceu!");
        t("realidades.regra.alarme_rastreador.aviso.quase", "Alarme quase cheio!");
        t("realidades.regra.alarme_rastreador.aviso.onda", "Reforços chegaram!");
        t("realidades.regra.ki_transbordante.aviso.explosao", "Foco vai explodir!");
        t("realidades.regra.ki_transbordante.aviso.detonou", "Foco detonado!");
        t("realidades.regra.esferas_corrompidas.aviso.esfera_caiu", "Esfera destruída: o Omega enfraqueceu");
        t("realidades.regra.apagamento.aviso.setor", "Setor vai sumir!");
        t("realidades.regra.tres_faces.aviso.fase0", "Primeira face: o Salto no Tempo");
        t("realidades.regra.tres_faces.aviso.fase1", "Segunda face: os Absorvidos");
        t("realidades.regra.tres_faces.aviso.fase2", "Terceira face: o Apagamento");
        t("realidades.regra.tres_faces.aviso.fase3", "A forma verdadeira da Anomalia!");
        t("realidades.regra.tres_faces.aviso.fenda", "Fenda do Nexo!");
        t("realidades.regra.fora_ringue.aviso.encolhe", "O ringue vai encolher!");
        // Every rule shares this one entry for its "cruzada" warning. The %s is left for the
        // caller to fill, presumably with a rule name.
        t("realidades.regra.aviso.cruzada", "Regra cruzada: %s");
        // Divergence warnings use the divergence prefix, which is the form chave produces for
        // names in Divergencias.IDS.
        t("realidades.divergencia.escolta_real.aviso.escolta", "Escolta Real!");
        t("realidades.divergencia.contra_relogio.aviso.bonus", "+%s pontos pelo tempo");
        //nomes das regras
        t("realidades.regra.linha_montagem.nome", "Linha de Montagem");
        t("realidades.regra.regeneracao_metalica.nome", "Regeneração Metálica");
        t("realidades.regra.sede_ki.nome", "Sede de Ki");
        t("realidades.regra.multiplicacao_celular.nome", "Multiplicação Celular");
        t("realidades.regra.salto_tempo.nome", "Salto no Tempo");
        t("realidades.regra.lei_rei.nome", "Lei do Rei");
        // Buraco da Zona Mortal, Gravidade ×10, Terra sem Sol and Miniatura have only a name entry
        // in this map, so pt returns an empty string for any of their warning keys.
        t("realidades.regra.buraco_zona_mortal.nome", "Buraco da Zona Mortal");
        t("realidades.regra.despertar_tita.nome", "Despertar do Titã");
        t("realidades.regra.feitico_babidi.nome", "Feitiço de Babidi");
        t("realidades.regra.absorvidos.nome", "Absorvidos");
        t("realidades.regra.gravidade_x10.nome", "Gravidade ×10");
        t("realidades.regra.alarme_rastreador.nome", "Alarme do Rastreador");
        t("realidades.regra.ki_transbordante.nome", "Ki Transbordante");
        t("realidades.regra.esferas_corrompidas.nome", "Esferas Corrompidas");
        t("realidades.regra.apagamento.nome", "Apagamento");
        t("realidades.regra.tres_faces.nome", "Três Faces");
        t("realidades.regra.terra_sem_sol.nome", "Terra sem Sol");
        t("realidades.regra.fora_ringue.nome", "Fora do Ringue");
        t("realidades.regra.miniatura.nome", "Miniatura");
    }

    /** A chave tipada de um aviso: {@code realidades.divergencia.NOME.aviso.TIPO} se a regra
     * é uma divergência, senão {@code realidades.regra.NOME.aviso.TIPO}. */
    public static String chave(String nome, String tipo) {
        // This check runs before the divergence lookup, so the rule name is ignored here. For
        // example, chave("lei_rei", "cruzada") returns "realidades.regra.aviso.cruzada".
        if ("cruzada".equals(tipo)) return "realidades.regra.aviso.cruzada";
        // For example, chave("lei_rei", "sem_voo") gives "realidades.regra.lei_rei.aviso.sem_voo"
        // when "lei_rei" is not in Divergencias.IDS. If a name is in Divergencias.IDS, the same
        // call gives "realidades.divergencia.<name>.aviso.<type>". A null tipo is joined as the
        // text "null".
        return (Divergencias.IDS.contains(nome) ? "realidades.divergencia." : "realidades.regra.")
                + nome + ".aviso." + tipo;
    }

    /** Versão em PT de uma chave, ou vazio se não houver. */
    public static String pt(String chave) { return PT.getOrDefault(chave, ""); }
}
