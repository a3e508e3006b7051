package com.dragonminez.champions.sagarof.cena;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Registro de {@linkplain Tocador tocadores} de cena por id, com os contratos
 * de {@linkplain Sessao sessão}.
 */
public final class RegistroCenas {

    /** Referência estável para cenas que não pertencem a um jogador. */
    public static final String SEM_CENA = "cena_sem_dono";

    /**
     * The class has only static members and is never instantiated, so it holds one shared
     * registry.
     */
    private RegistroCenas() {
    }

    /** Por que uma cena acabou. */
    public enum Motivo {
        /**
         * TERMINOU is the only natural end; Terminou.pulou reports every other value as skipped.
         */
        TERMINOU,
        PULOU,
        SAIU,
        MORREU,
        DIMENSAO,
        PARADA,
        DESLIGADA,
        SERVIDOR,
        ERRO,
    }

    /** Sessão de uma cena em andamento. */
    public interface Sessao {
        /** Tick atual da sessão. */
        int tick();

        /** {@code true} enquanto {@code jogador} ainda participa da cena. */
        boolean ativa(ServerPlayer jogador);

        /** Encerra a sessão. */
        void terminar();

        /** Libera o jogador da sessão; por padrão não faz nada. */
        default void soltar(ServerPlayer jogador) {
        }
    }

    /** Quem sabe tocar uma cena de um determinado id. */
    public interface Tocador {
        /** Duração da cena, em ticks, para este jogador. */
        int duracao(ServerPlayer autor, String id);

        /** Toca a cena para os jogadores dentro da sessão dada. */
        String tocar(List<ServerPlayer> jogadores, String id, Sessao sessao);

        /** Libera o jogador da cena, com o motivo do fim. */
        void soltar(ServerPlayer jogador, String ofCena, Motivo motivo);

        /** Se o corpo do ator atua na cena; por padrão {@code true}. */
        default boolean corpoAtua(ServerPlayer autor, String id) {
            return true;
        }

        /** Se o corpo do ator se move; por padrão {@code false}. */
        default boolean moveOCorpo(ServerPlayer autor, String id) {
            return false;
        }
    }

    /** Tocadores por id normalizado ({@code registrar} nunca sobrescreve um já existente). */
    private static final Map<String, Tocador> TOCADORES = new ConcurrentHashMap<>();

    /**
     * Registra o tocador sob o id normalizado.
     *
     * @return {@code false} se o id é inválido ou já registrado.
     */
    public static boolean registrar(String id, Tocador tocador) {
        String chave = limpo(id);
        // An invalid id short-circuits before requireNonNull, so a null tocador with a bad id
        // returns false instead of throwing. putIfAbsent keeps the first registration.
        return !chave.isEmpty() && TOCADORES.putIfAbsent(chave, Objects.requireNonNull(tocador, "tocador")) == null;
    }

    /**
     * Registra o mesmo tocador para vários ids; cada id que falhar não impede os demais.
     *
     * @return {@code true} se <b>todos</b> os ids foram registrados.
     */
    public static boolean registrar(Collection<String> ids, Tocador tocador) {
        boolean tudo = true;
        for (String id : ids) {
            // The non-short-circuit &= tries every id even after a failure. An empty collection
            // returns true.
            tudo &= registrar(id, tocador);
        }
        return tudo;
    }

    /** O tocador registrado para {@code id}, se houver. */
    public static Optional<Tocador> de(String id) {
        // An invalid id cleans to the empty key, which registrar never stores, so the result is
        // empty.
        return Optional.ofNullable(TOCADORES.get(limpo(id)));
    }

    /** Os ids de cena registrados agora (imutável). */
    public static Set<String> ids() {
        // The keys are copied at call time, so later registrations do not show in the returned
        // set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(TOCADORES.keySet()));
    }

    /** {@code id} normalizado, ou {@code ""} se inválido. minúscula + {@code [a-z0-9_]{3,64}}. */
    static String limpo(String id) {
        // Locale.ROOT keeps the lowercasing independent of the server locale. For example, "
        // Cena_1 " becomes "cena_1", while "ab" and "cena-1" become "".
        String id2 = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return id2.matches("[a-z0-9_]{3,64}") ? id2 : "";
    }

    /** Retira uma cena do registro. */
    static void esquecer(String id) {
        TOCADORES.remove(limpo(id));
    }

}
