/*
 * Lists the reasons an ultimate is refused or ends, each with a fixed codigo that is carried in
 * scene packets. A constant can be found by name through de or by number through porCodigo, and
 * both fall back to TECNICO. carimbo gives the matching AmeacaCarimbo for some reasons.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.fight.ameaca.AmeacaCarimbo;

public enum UltimateMotivo {
    SEM_ALVO(1), SEM_BARRA(2), SEM_KI(3), RECARGA(4), PROTEGIDO(5),
    OCUPADO(6), REGIAO(7), SEM_ESPACO(8), DE_COSTAS(9), FORA_DA_JANELA(10),

    PERFEITO(20), PAREDE(21), FORA_DE_ALCANCE(22), SEM_LINHA(23),
    ALVO_SUMIU(24), PRAZO(25), ATORDOADO(26), TECNICO(30),

    ALVO_OCUPADO(31), ALVO_MORTO(32), ALVO_SAIU(33), SEM_ANCORA(34),
    SEM_ESPACO_CENA(35), CAPTURA(40), CLASH(41), ATACANTE_MORTO(42),
    ATACANTE_SAIU(43);

    public final int codigo;

    UltimateMotivo(int codigo) {
        this.codigo = codigo;
    }

    public static UltimateMotivo de(String nome) {
        if (nome == null) return TECNICO;
        // Only the text after the first ':' is compared, case-sensitively, with constant names.
        // "x:PAREDE" gives PAREDE (21), while an unknown name gives TECNICO.
        String n = nome.indexOf(':') >= 0 ? nome.substring(nome.indexOf(':') + 1) : nome;
        for (UltimateMotivo m : values()) {
            if (m.name().equals(n)) return m;
        }
        return TECNICO;
    }

    public AmeacaCarimbo carimbo() {
        return switch (this) {
            case SEM_ALVO -> AmeacaCarimbo.SEM_ALVO;
            case SEM_BARRA -> AmeacaCarimbo.SEM_BARRAS;
            case SEM_KI -> AmeacaCarimbo.SEM_KI;
            case RECARGA -> AmeacaCarimbo.RECARGA;
            case OCUPADO -> AmeacaCarimbo.OCUPADO;
            case REGIAO -> AmeacaCarimbo.AREA_PROTEGIDA;
            case SEM_ESPACO -> AmeacaCarimbo.SEM_ESPACO;
            case PROTEGIDO, DE_COSTAS, FORA_DA_JANELA -> AmeacaCarimbo.INDISPONIVEL;
            // Constants not listed above have no matching stamp and return null.
            default -> null;
        };
    }

    public static UltimateMotivo porCodigo(int codigo) {
        for (UltimateMotivo m : values()) {
            if (m.codigo == codigo) return m;
        }
        // Unknown codes fall back to TECNICO (30).
        return TECNICO;
    }
}
