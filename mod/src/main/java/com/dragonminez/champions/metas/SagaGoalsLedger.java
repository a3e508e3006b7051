/*
 * Decodes the versioned, pipe-separated goal ledger text into immutable records. parseState fills
 * the paid, archived and pending key sets from the P=, A= and X= sections, and parseClaim turns R=
 * entries into Outcome records and reads the T= total. Both return their invalid constants for
 * null input or text that does not start with VERSION. Both keep only keys that
 * SagaGoalsTable.validKey accepts. csv joins keys with the comma separator the parsers split on.
 */
package com.dragonminez.champions.metas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Codec do ledger de metas.
 *
 * <p>Formatos:
 * <ul>
 *   <li>{@code v13|P=...|A=...|X=...}: estado (pagas, arquivadas, pendentes).
 *   <li>{@code v13|R=chave/codigo/quantia,...|T=total}: resposta de coleta.
 * </ul>
 */
public final class SagaGoalsLedger {
    /** Versão do formato do ledger. */
    public static final String VERSION = "v13";

    /** Resultado de uma tentativa de resgate. */
    public enum Code {
        OK("ok"),
        ALREADY("ja"),
        LIMIT("teto"),
        OPEN("aberta"),
        ARCHIVED("arquivada"),
        PENDING("pendente"),
        INVALID("invalida"),
        FAILED("falha"),
        BUSY("ocupado");

        /** Token do protocolo. */
        public final String wire;

        Code(String wire) {
            this.wire = wire;
        }

        /**
         * Null or unknown tokens fall back to FAILED instead of throwing, so "teto" gives LIMIT
         * and "xyz" gives FAILED.
         */
        public static Code of(String wire) {
            for (Code code : values()) {
                if (code.wire.equals(wire)) return code;
            }
            return FAILED;
        }

        /**
         * Negative or too-large ordinals also map to FAILED, so decoding by position never throws.
         */
        public static Code byOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : FAILED;
        }
    }

    /** Estado do ledger: metas pagas, arquivadas e pendentes. */
    public record State(Set<String> paid, Set<String> archived, Set<String> pending, boolean valid) {
        public static final State INVALID = new State(Set.of(), Set.of(), Set.of(), false);

        /**
         * A key is blocked if any one of the three sets holds it.
         */
        public boolean blocked(String key) {
            return paid.contains(key) || archived.contains(key) || pending.contains(key);
        }
    }

    /** Resultado de uma meta; {@code amount} é uma quantia decimal em texto ("0" se ausente ou inválida). */
    public record Outcome(String key, Code code, String amount) {
    }

    /** Resposta de coleta: resultados por meta e o total creditado. */
    public record Claim(List<Outcome> outcomes, String credited, boolean valid) {
        public static Claim invalid() {
            return new Claim(List.of(), "0", false);
        }
    }

    private SagaGoalsLedger() {
    }

    public static State parseState(String raw) {
        // The version is checked only as a prefix, and the leading "v13" section has no '=', so
        // the loop skips it.
        if (raw == null || !raw.startsWith(VERSION)) return State.INVALID;
        Set<String> paid = new LinkedHashSet<>();
        Set<String> archived = new LinkedHashSet<>();
        Set<String> pending = new LinkedHashSet<>();
        for (String section : raw.split("\\|")) {
            int eq = section.indexOf('=');
            // Only one-letter section names pass, because '=' must be at index 1: "P=a,b" is read,
            // while "PX=a" and "=a" are skipped.
            if (eq != 1) continue;
            Set<String> target = switch (section.charAt(0)) {
                case 'P' -> paid;
                case 'A' -> archived;
                case 'X' -> pending;
                default -> null;
            };
            if (target == null) continue;
            for (String key : section.substring(2).split(",")) {
                String clean = key.trim();
                // Each set stops at 512 keys, and later keys are dropped silently. Duplicate keys
                // collapse in the set.
                if (SagaGoalsTable.validKey(clean) && target.size() < 512) target.add(clean);
            }
        }
        // Set.copyOf makes the sets unmodifiable, and its iteration order is unspecified.
        return new State(Set.copyOf(paid), Set.copyOf(archived), Set.copyOf(pending), true);
    }

    public static Claim parseClaim(String raw) {
        if (raw == null || !raw.startsWith(VERSION)) return Claim.invalid();
        List<Outcome> outcomes = new ArrayList<>();
        String total = "0";
        for (String section : raw.split("\\|")) {
            if (section.startsWith("R=")) {
                for (String item : section.substring(2).split(",")) {
                    // Entries take the form key/code/amount, so "g1/ok/250" gives (g1, OK, "250")
                    // and "g1/teto" gives amount "0". A bare "g1" is skipped.
                    String[] parts = item.trim().split("/");
                    if (parts.length < 2 || !SagaGoalsTable.validKey(parts[0])) continue;
                    String amount = parts.length >= 3 && SagaGoalsTable.validAmount(parts[2]) ? parts[2] : "0";
                    // Outcomes beyond 512 are dropped.
                    if (outcomes.size() < 512)
                        outcomes.add(new Outcome(parts[0], Code.of(parts[1]), amount));
                }
            } else if (section.startsWith("T=")) {
                String value = section.substring(2).trim();
                // The total changes only for "0" or a value validAmount accepts. A later T=
                // section overrides an earlier one.
                if (value.equals("0") || SagaGoalsTable.validAmount(value)) total = value;
            }
        }
        return new Claim(List.copyOf(outcomes), total, true);
    }

    /**
     * Keys are joined without escaping.
     */
    public static String csv(List<String> keys) {
        return String.join(",", keys);
    }
}
