package com.dragonminez.champions.combat.furia;

import java.util.Locale;

public final class FuriaControleRegras {
    private FuriaControleRegras() {
    }

    /**
     * Modo de controle da fúria.
     */
    public enum Modo {
        MANUAL, AUTOMATICA;

        /**
         * Lê o modo de um texto; qualquer coisa diferente de automática vira {@link #MANUAL}.
         */
        public static Modo de(String s) {
            // Null, and any text other than the three accepted spellings, gives MANUAL.
            if (s == null) {
                return MANUAL;
            }
            // Locale.ROOT keeps the upper-casing independent of the server locale. Because of it,
            // the accented form is matched upper-case.
            String v = s.trim().toUpperCase(Locale.ROOT);
            return "AUTOMATICA".equals(v) || "AUTOM\u00c1TICA".equals(v) || "AUTO".equals(v) ? AUTOMATICA : MANUAL;
        }

        /**
         * Toggles between the two modes.
         */
        public Modo proximo() {
            return this == MANUAL ? AUTOMATICA : MANUAL;
        }
    }

    /**
     * Carrega ki quando a tecla C ou a tecla da fúria está segurada.
     */
    public static boolean carregaKi(boolean manteVoo, boolean manteFuria) {
        return manteVoo || manteFuria;
    }

    /**
     * A intenção de fúria no tick: no modo automático a tecla C também conta.
     */
    public static boolean intencao(Modo modo, boolean segurandoC,
                                   boolean segurandoFuria) {
        if (modo == Modo.AUTOMATICA) {
            return segurandoC || segurandoFuria;
        }

        return segurandoFuria;
    }

    public static boolean carregandoC(boolean carregandoKi, boolean descendo, boolean intencao,
                                      boolean boost) {
        // C charges only with ki charging and intent, and only while neither descending nor
        // boosting.
        return carregandoKi && !descendo && intencao && !boost;
    }

    /**
     * Reenvia a intenção quando ela muda, ou enquanto ativa se houve envio com carga ligada.
     */
    public static boolean reenviar(boolean transforma, boolean ultima, boolean teveCarga) {
        // A change is always sent. While intent stays true it is resent on every call as long as
        // teveCarga holds.
        return transforma != ultima || (transforma && teveCarga);
    }

    /**
     * No modo manual, a fúria toma o Ctrl quando sua tecla usa Ctrl e a tecla base está segurada.
     */
    public static boolean furiaPegaOCtrl(Modo modo, boolean teclaUsaCtrl,
                                         boolean teclaBaseSegurada) {
        return modo == Modo.MANUAL && teclaUsaCtrl && teclaBaseSegurada;
    }

    public enum DonoCtrl {
        NINGUEM, VOO, TECNICAS, FURIA
    }

    /**
     * O dono do Ctrl físico enquanto ele está segurado: o dono atual fica; senão técnicas, depois
     * fúria, depois voo.
     *
     * @return {@link DonoCtrl#NINGUEM} quando o Ctrl está solto ou ninguém o pede.
     */
    public static DonoCtrl donoDoCtrl(DonoCtrl donoAtual, boolean segurandoC,
                                      boolean temTecnica, boolean transforma, boolean voando) {
        if (!segurandoC) {
            return DonoCtrl.NINGUEM;
        } else {
            // The current owner keeps Ctrl while it stays held, so the priority applies only on a
            // fresh press. Null counts as NINGUEM.
            return donoAtual != null && donoAtual != DonoCtrl.NINGUEM ? donoAtual :
                    (temTecnica ? DonoCtrl.TECNICAS :
                            (transforma ? DonoCtrl.FURIA : (voando ? DonoCtrl.VOO : DonoCtrl.NINGUEM)));
        }
    }

    /**
     * Fase mostrada na HUD da fúria. {@link #AGUARDANDO_KI} avisa que a tecla está segurada mas
     * falta ki.
     */
    public enum FaseHud {
        NORMAL, PRONTA, AGUARDANDO_KI, ENCHENDO, QUEBROU, ROMPANTE, ATIVA, RECARGA
    }

    public static FaseHud faseHud(boolean quebrou, boolean rompante, boolean ativa, boolean carga,
                                  boolean recarga, boolean kiCheio, boolean intencao) {
        // Order sets precedence: rompante, ativa, quebrou, carga, recarga. AGUARDANDO_KI and
        // PRONTA only show when none of these is set.
        if (rompante) {
            return FaseHud.ROMPANTE;
        } else if (ativa) {
            return FaseHud.ATIVA;
        } else if (quebrou) {
            return FaseHud.QUEBROU;
        } else if (carga) {
            return FaseHud.ENCHENDO;
        } else if (recarga) {
            return FaseHud.RECARGA;
        } else {
            return intencao && !kiCheio ? FaseHud.AGUARDANDO_KI : (kiCheio ? FaseHud.PRONTA : FaseHud.NORMAL);
        }
    }
}
