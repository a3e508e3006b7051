package com.dragonminez.champions.quest.beerus;

import com.dragonminez.common.stats.StatsData;

import java.util.Locale;

/** Portão provisório, decidido pela configuração e pelo nível de skill do jogador. */
public final class PortaoProvisorio implements FormaDivinaPortao {

    /** Modos do portão; valores desconhecidos caem em SKILL. */
    public enum Modo {
        SKILL,
        ABERTO,
        FECHADO;

        /**
         * Trimmed and case-insensitive: " Aberto " gives ABERTO. Null and unknown values give
         * SKILL.
         */
        public static Modo de(String valor) {
            if (valor == null) return SKILL;
            return switch (valor.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "aberto" -> ABERTO;
                case "fechado" -> FECHADO;
                default -> SKILL;
            };
        }
    }

    /**
     * Read from the current configuration on every call, so a reload applies immediately.
     */
    public static Modo modo() { return Modo.de(BeerusSagaConfig.get().portao.modo); }

    /** Decisão pura de cada modo a partir do nível da skill. */
    public static boolean conquistou(Modo modo, int nivelSkill) {
        return switch (modo) {
            case ABERTO -> true;
            case FECHADO -> false;
            case SKILL -> nivelSkill >= 1;
        };
    }

    @Override
    public boolean conquistou(StatsData dados) {
        if (dados == null) return false;
        // Conquest reads skillForma; the proof step in proximaFalta reads skillProva.
        return conquistou(modo(), dados.getSkills().getSkillLevel(BeerusSagaConfig.get().portao.skillForma));
    }

    @Override
    public Falta proximaFalta(StatsData dados) {
        if (dados == null) return new Falta(Tipo.PROVA, "", 0);
        if (conquistou(dados)) return Falta.NENHUMA;
        boolean provado = dados.getSkills().getSkillLevel(
                BeerusSagaConfig.get().portao.skillProva) >= 1;
        return new Falta(provado ? Tipo.RITO : Tipo.PROVA, "", 0);
    }
}
