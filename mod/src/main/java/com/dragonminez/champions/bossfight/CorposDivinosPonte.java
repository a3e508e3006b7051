package com.dragonminez.champions.bossfight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Ponte entre o corpo de um boss e o seu {@link BossEncounter}: expoe fase, estado, golpes,
 * medidor e falas. Sem encontro, cada metodo devolve um valor neutro.
 */
public final class CorposDivinosPonte {

    private CorposDivinosPonte() {
    }

    /** O encontro deste corpo no servidor, ou null (cliente, sem encontro ou em erro). */
    private static BossEncounter de(Entity corpo) {
        try {
            // Client side yields no encounter, so every method here returns its neutral value
            // there.
            if (corpo == null || corpo.m_9236_().m_5776_()) {
                return null;
            }
            return BossFightService.encontroDoCorpo(corpo);
        } catch (RuntimeException | LinkageError ignorado) {
            return null;
        }
    }

    // ── leitura do estado do encontro ────────────────────────────────────────────────────────

    /** {@code true} quando ha encontro e ele nao tem {@code regras}. */
    public static boolean emEncontro(Entity corpo) {
        BossEncounter b = de(corpo);
        // An encounter with regras set does not count.
        return b != null && b.regras == null;
    }

    /** Indice da fase atual, ou {@code -1} se nao ha encontro. */
    public static int fase(Entity corpo) {
        BossEncounter b = de(corpo);
        return b == null ? -1 : b.fase;
    }

    /**
     * {@code true} quando nao ha encontro, ou quando o encontro esta em luta e fora de cena.
     */
    public static boolean lutando(Entity corpo) {
        BossEncounter b = de(corpo);
        // Without an encounter this reports true, so callers treat the body as free to fight.
        return b == null || (b.estado == BossEncounter.Estado.LUTA && !b.emCena());
    }

    /** {@code true} quando o encontro esta no estado FINAL ou FIM. */
    public static boolean noFinal(Entity corpo) {
        BossEncounter b = de(corpo);
        return b != null && (b.estado == BossEncounter.Estado.FINAL || b.estado == BossEncounter.Estado.FIM);
    }

    /**
     * Leitura numerica do estado: {@code 0} entrada, {@code 1} luta, {@code 2} apice, {@code 3} final
     * com cena, {@code 5} final sem cena, {@code 4} qualquer outro; {@code -1} sem encontro.
     */
    public static int estado(Entity corpo) {
        BossEncounter b = de(corpo);
        if (b == null) {
            return -1;
        }
        switch (b.estado) {
            case ENTRADA:
                return 0;
            case LUTA:
                return 1;
            case APICE:
                return 2;
            case FINAL:
                // Codes are not ordered by progress: FINAL maps to 3 or 5 by whether cena is set,
                // and FIM falls to 4.
                return b.cena != null ? 3 : 5;
            default:
                return 4;
        }
    }

    // ── golpes e medidor ─────────────────────────────────────────────────────────────────────

    /** {@code true} enquanto um golpe do encontro esta em curso. */
    public static boolean golpeEmCurso(Entity corpo) {
        BossEncounter b = de(corpo);
        return b != null && b.golpes.ativo();
    }

    /** Id do golpe em curso, ou {@code ""} sem encontro. */
    public static String golpeAtual(Entity corpo) {
        BossEncounter b = de(corpo);
        return b == null ? "" : b.golpes.golpeAtual();
    }

    /** Barra do medidor, ou {@code -1} quando nao ha encontro ou medidor. */
    public static double medidor(Entity corpo) {
        BossEncounter b = de(corpo);
        // -1 marks no encounter or no meter; the bar itself is returned unchanged.
        if (b == null || b.motor15 == null || !b.motor15.temMedidor()) {
            return -1;
        }
        return b.motor15.barra();
    }

    /** Id da luta do encontro, ou {@code ""} sem encontro. */
    public static String luta(Entity corpo) {
        BossEncounter b = de(corpo);
        return b == null ? "" : b.def.id;
    }

    // ── participantes e assinatura ───────────────────────────────────────────────────────────

    /** {@code true} quando {@code jogador} pertence ao elenco do encontro. */
    public static boolean doElenco(Entity corpo, ServerPlayer jogador) {
        // With an encounter, a null player is never in the cast.
        BossEncounter b = de(corpo);
        // Sem encontro, qualquer jogador conta.
        return b == null || (jogador != null && b.elenco.contains(jogador.m_20148_()));
    }

    /**
     * A assinatura do golpe recebido, via {@link BossMotor15#classificar}; em erro devolve a
     * palavra-chave (ou {@code "?"}).
     */
    public static String assinatura(ServerPlayer atacante, DamageSource fonte, String palavraChave) {
        try {
            return BossMotor15.assinatura(BossMotor15.classificar(atacante, fonte, palavraChave),
                    fonte, palavraChave);
        } catch (RuntimeException | LinkageError ignorado) {
            // A null keyword falls back to "?".
            return palavraChave == null ? "?" : palavraChave;
        }
    }

    /** Inicia o golpe {@code golpeId} se ele existe na luta e o encontro esta em LUTA. */
    public static boolean forcarGolpe(Entity corpo, String golpeId) {
        BossEncounter b = de(corpo);
        // A golpe that exists is still refused outside LUTA, e.g. during APICE or FINAL; a null id
        // is rejected before the map lookup.
        if (b == null || golpeId == null || !b.def.golpes.containsKey(golpeId)
                || b.estado != BossEncounter.Estado.LUTA) {
            return false;
        }
        b.forcarGolpe(golpeId);
        return true;
    }

    /** Faz o boss dizer a fala ligada ao {@code gatilho}, se houver. */
    public static void falarGatilho(Entity corpo, String gatilho) {
        BossEncounter b = de(corpo);
        if (b == null) {
            return;
        }
        String msg = b.def.falasGatilho.get(gatilho);
        // A trigger with no line says nothing.
        if (msg != null) {
            b.falar(msg);
        }
    }
}
