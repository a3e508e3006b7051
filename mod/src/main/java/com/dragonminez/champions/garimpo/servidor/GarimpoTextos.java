/*
 * Registers every text key of the harvest event in a static initializer, together with the number
 * of arguments it takes and, for some keys, a Portuguese fallback string. Components are built
 * through c, which first checks the argument count with conferir and then makes a translatable
 * component, using the fallback when the key has one. A bad or unknown key is logged once per key
 * and never blocks the component. contar counts the fields of a text split on the 001F separator.
 */
package com.dragonminez.champions.garimpo.servidor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chaves de texto da Coleta: cada uma registra quantos argumentos recebe e, algumas, um texto reserva usado quando
 * a chave falta no idioma. A contagem é conferida ao montar cada componente.
 */
public final class GarimpoTextos {
    private GarimpoTextos() {}

    /**
     * Warnings from conferir go to this shared logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");

    // CHAVES ----------------------------------------------------------------------------------------------------

    /** chave -> quantos argumentos a string recebe. */
    public static final Map<String, Integer> ARIDADE = new LinkedHashMap<>();

    /** Texto reserva (em português) para chaves que podem faltar no arquivo de idioma. */
    public static final Map<String, String> FALLBACK = new LinkedHashMap<>();

    /**
     * Registering the same key again overwrites its earlier count, and the LinkedHashMap keeps
     * registration order.
     */
    private static void registrar(String chave, int aridade) {
        ARIDADE.put(chave, aridade);
    }

    /**
     * The count is registered before the fallback, so every key in FALLBACK is also in ARIDADE.
     */
    private static void registrarComFallback(String chave, int aridade, String en) {
        registrar(chave, aridade);
        FALLBACK.put(chave, en);
    }

    /**
     * FASES and FASES_PT are parallel arrays read by the same index, so both must keep the same
     * length and order; a shorter FASES_PT would throw during class initialization.
     */
    private static final String[] FASES = { "sinal", "portais", "chegada", "tregua", "superficie", "veios_fundos",
            "katchin", "erupcao", "desabamento", "ultima_remessa", "fim", "desligado", "cancelado" };
    private static final String[] FASES_PT = { "Sinal", "Portais", "Chegada", "Trégua", "Superfície",
            "Veios Fundos", "Coração de Katchin", "Erupção", "Desabamento", "Última Remessa", "Fim", "Desligada",
            "Cancelada" };
    /**
     * Roles follow the same pairing, with seven keys and seven labels.
     */
    private static final String[] PAPEIS = { "no_anel", "chegando", "dentro", "abatido", "saindo", "fora", "observador" };
    private static final String[] PAPEIS_PT = { "no anel do portal", "chegando", "dentro", "abatido", "saindo", "fora",
            "observando" };

    static {
        // --- Radar ---------------------------------------------------------------------------------------------
        registrar("garimpo.radar.portal", 0);

        // --- Chat da Coleta ----------------------------------------------------------------------------------
        registrar("garimpo.chat.sinal", 1);
        registrar("garimpo.chat.portais", 1);
        registrar("garimpo.chat.abriu", 0);
        registrar("garimpo.chat.katchin", 1);
        registrar("garimpo.chat.desabamento", 0);
        registrar("garimpo.chat.terminou", 0);
        registrar("garimpo.chat.cancelado", 0);
        registrar("garimpo.chat.sem_quorum", 1);
        registrarComFallback("garimpo.chat.terminou_teste", 0, "A Coleta Universal (teste) terminou. Nada foi pago.");

        // --- Avisos ------------------------------------------------------------------------------------------
        for (String s : new String[] {
                "sem_faixa", "sem_maestria", "frente_cheia", "cla_cheio", "entrada_fechada", "carga_cheia",
                "superaquecida", "capsula_lenta", "doca_sem_ataque", "doca_empurrado", "saqueador",
                "fora_da_casca", "inativo", "conta_nova", "limite_ip", "sair_so_na_doca", "afk_doca",
                "esgotando", "ultima_remessa", "casca", "pvp", "extratoras", "erupcao", "ocupado",
                "solte_capsula" }) {
            // Warnings in this loop take no arguments; those in the next loop take one.
            registrar("garimpo.aviso." + s, 0);
        }
        for (String s : new String[] {
                "portal_errado", "teto_minerio", "guardou", "caiu", "extratora_disputada",
                "extratora_sua", "extratora_perdida", "onda", "katchin_abre" }) {
            registrar("garimpo.aviso." + s, 1);
        }
        registrarComFallback("garimpo.aviso.caiu_sem_perda", 0, "Você caiu (a Carga estava vazia)");
        registrarComFallback("garimpo.aviso.sair_em_combate", 0, "Em combate: espere 10 s na Doca para sair");
        registrarComFallback("garimpo.aviso.saiu_parcial", 1,
                "Você saiu com %1$s na Remessa: paga no fim da Coleta");
        registrarComFallback("garimpo.aviso.bonus_fim", 1, "Fique até o fim: %1$s em tudo que guardou");

        // --- Comandos ----------------------------------------------------------------------------------------
        registrar("garimpo.cmd.proximo", 2);
        registrar("garimpo.cmd.nenhum", 0);
        registrar("garimpo.cmd.rota", 0);
        registrar("garimpo.cmd.desligado", 0);
        // The fallback uses positional %1$s to %3$s specifiers, so the three arguments passed to c
        // must come in that order.
        registrarComFallback("garimpo.cmd.status", 3, "Coleta Universal \u00b7 %1$s \u00b7 %2$s \u00b7 %3$s");
        registrarComFallback("garimpo.cmd.status.linha", 4,
                "  %1$s: carga %2$s \u00b7 remessa %3$s / teto %4$s");
        registrarComFallback("garimpo.cmd.status.fora", 0, "Você não está na Coleta agora.");
        registrarComFallback("garimpo.cmd.status.carga", 2, "  Carga %1$s / %2$s");

        // --- Fases e papéis ----------------------------------------------------------------------------------
        for (int i = 0; i < FASES.length; i++) {
            // Each phase yields a zero-argument key garimpo.fase.<id>; for example, index 3 gives
            // garimpo.fase.tregua with the fallback Trégua.
            registrarComFallback("garimpo.fase." + FASES[i], 0, FASES_PT[i]);
        }
        for (int i = 0; i < PAPEIS.length; i++) {
            registrarComFallback("garimpo.papel." + PAPEIS[i], 0, PAPEIS_PT[i]);
        }
    }

    // CONFERÊNCIA ------------------------------------------------------------------------------------------------

    /** Chaves já avisadas: cada erro é logado uma vez só. */
    private static final Set<String> AVISADO = new HashSet<>();

    /** Conta as partes de um texto separado pelo caractere 001F. */
    static int contar(String texto) {
        // Null or empty text counts as zero parts rather than one.
        if (texto == null || texto.isEmpty()) {
            return 0;
        }
        // The -1 limit keeps trailing empty fields, so "a" followed by one separator counts as 2
        // parts, not 1.
        return texto.split("\u001f", -1).length;
    }

    /** Confere a quantidade de argumentos contra {@link #ARIDADE}; avisa no log chaves desconhecidas ou contagens erradas. */
    static void conferir(String chave, int recebidos) {
        // An unknown key makes esperado null, so it always reaches the warning, even with zero
        // arguments.
        Integer esperado = ARIDADE.get(chave);
        if (esperado != null && esperado == recebidos) {
            return;
        }
        // Set.add returns false for a key already warned about, which keeps repeated mismatches
        // silent; the set is a plain HashSet with no locking.
        if (AVISADO.add(chave)) {
            LOG.warn("Coleta: texto {} com {} argumento(s), esperado {}", chave, recebidos,
                    esperado == null ? "chave desconhecida" : esperado);
        }
    }

    /** Monta o componente traduzível, com o texto reserva quando houver, depois de conferir a aridade. */
    static net.minecraft.network.chat.Component c(String chave, Object... args) {
        // A mismatch only logs; the component is still built with whatever arguments were passed.
        conferir(chave, args.length);
        String fallback = FALLBACK.get(chave);
        // The fallback-aware factory is chosen only when FALLBACK holds the key; otherwise the
        // plain translatable factory is used.
        return fallback == null
                ? net.minecraft.network.chat.Component.m_237110_(chave, args)
                : net.minecraft.network.chat.Component.m_264642_(chave, fallback, args);
    }
}
