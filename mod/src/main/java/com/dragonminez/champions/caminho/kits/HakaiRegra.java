package com.dragonminez.champions.caminho.kits;

import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.corposdivinos.MascoteKaioEntity;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroAlvos;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Regras do Hakai que consultam o resto do jogo: imunidades, chefes de saga, bosses
 * de evento, trava de alvos e entidades protegidas. Erros dessas consultas nunca
 * quebram o golpe.
 */
public final class HakaiRegra {
    private HakaiRegra() {}

    /** O motivo da imunidade, se o alvo é um dos que o Hakai não corta. Nulo, se não.
     * Erro vira "corta". */
    public static String imune(LivingEntity alvo) {
        try {
            // An error returns null, which means "not immune", so the hit still cuts.
            return KitsRegras.imuneAoHakai(KitsConfig.get(), KitsServico.tipoDe(alvo));
        } catch (RuntimeException | LinkageError falha) {
            return null;
        }
    }

    /** O id da saga, se o alvo é seu chefe. Nulo, se não. */
    public static String lutaDeSaga(LivingEntity alvo) {
        try {
            // Only entities with exact health tracking are considered saga bosses.
            if (alvo == null || !ChampionsExactHealthService.isExact(alvo)) return null;
            return KitsServico.lutaDeSaga(alvo, KitsConfig.get());
        } catch (RuntimeException | LinkageError falha) {
            return null;
        }
    }

    /** O pulso deste golpe que cabe no que resta do teto da saga. */
    public static KitsRegras.PulsoSaga pulsoSaga(String id, double dano) {
        KitsConfig.Valores cfg = KitsConfig.get();
        long agora = KitsServico.RELOGIO_PAREDE.getAsLong();
        // The budget is keyed by saga id on the wall clock, so every player hitting that boss
        // draws from the same ceiling.
        return KitsRegras.pulsoSaga(dano, KitsServico.HAKAI_TETO.livre(
                id, agora, KitsRegras.tetoSaga(cfg), KitsRegras.janelaSagaMs(cfg)));
    }

    /** Registra o que o golpe tirou do chefe, para a janela não passar do teto. */
    public static void consumirSaga(String id, double cortado) {
        KitsConfig.Valores cfg = KitsConfig.get();
        KitsServico.HAKAI_TETO.consumir(
                id, KitsServico.RELOGIO_PAREDE.getAsLong(), cortado, KitsRegras.janelaSagaMs(cfg));
    }

    /** Avisa o jogador de quando o teto da saga volta a liberar. */
    public static void avisarTetoSaga(ServerPlayer jogador, String id) {
        KitsConfig.Valores cfg = KitsConfig.get();
        long agora = KitsServico.RELOGIO_PAREDE.getAsLong();
        // When no window is open, the wait passed on is zero.
        KitsServico.avisarTeto(jogador, KitsServico.HAKAI_TETO.voltaEmMs(
                id, agora, KitsRegras.janelaSagaMs(cfg)), agora);
    }

    /** Aplica a trava de alvos à fração cortada, se {@code hakaiTrava} está ligada. */
    public static double travaDoHakaiMenor(ServerPlayer jogador, LivingEntity alvo, double cortado) {
        try {
            // With the switch off, or on any error, the cut fraction passes through unchanged.
            if (!KitsConfig.get().hakaiTrava) return cortado;
            return HerdeiroAlvos.fracaoComTrava(jogador, alvo, cortado);
        } catch (RuntimeException | LinkageError falha) {
            return cortado;
        }
    }

    /** O boss de evento dono do corpo atingido, ou nulo. */
    public static EventoBoss bossDeEvento(LivingEntity alvo) {
        try {
            // Only bodies recognized by BossesGancho are looked up; anything else gives null.
            return BossesGancho.corpo(alvo) ? BossesServico.doCorpo(alvo) : null;
        } catch (RuntimeException | LinkageError falha) {
            return null;
        }
    }

    /** A barra do boss neste instante. */
    public static double barra(EventoBoss boss) {
        return KitsServico.barra(boss);
    }

    /**
     * Completa a barra de um boss de evento conforme o modo configurado.
     *
     * <p>Barra: move a barra pelo complemento calculado do corte.</p>
     *
     * <p>Teto: move a barra só pelo que cabe no teto da janela do boss, registra o
     * consumo e avisa o jogador quando o corte foi limitado.</p>
     */
    public static void completarBarra(ServerPlayer origem, EventoBoss boss, double cortado, double maxHp) {
        if (boss == null) return;
        KitsConfig.Valores cfg = KitsConfig.get();
        // Modes other than BARRA and TETO leave the bar untouched.
        KitsRegras.ModoBossEvento modo = KitsRegras.modoBossEvento(cfg);
        if (modo == KitsRegras.ModoBossEvento.BARRA) {
            double complemento = KitsRegras.complementoBarra(
                    cortado, KitsServico.barra(boss), maxHp, ContaServidor.pisoBarra(boss));
            // moverBarra takes a negative delta to lower the bar. Zero or negative complements are
            // skipped.
            if (complemento > 0) ContaServidor.moverBarra(boss, -complemento);
        } else if (modo == KitsRegras.ModoBossEvento.TETO) {
            long agora = KitsServico.RELOGIO_PAREDE.getAsLong();
            long janela = KitsRegras.janelaBossEventoMs(cfg);
            // Boss windows live in the same HakaiTeto as saga windows, keyed by boss.id.
            double livre = KitsServico.HAKAI_TETO.livre(
                    boss.id, agora, KitsRegras.tetoBossEvento(cfg), janela);
            KitsRegras.PulsoTeto pulso = KitsRegras.pulsoTeto(
                    cortado, KitsServico.barra(boss), maxHp,
                    ContaServidor.pisoBarra(boss), livre);
            if (pulso.complemento() > 0)
                ContaServidor.moverBarra(boss, -pulso.complemento());
            // Consumption is recorded even when nothing moved, because consumir ignores
            // non-positive amounts.
            KitsServico.HAKAI_TETO.consumir(boss.id, agora, pulso.consome(), janela);
            // The warning goes out only when the pulse was limited and there is a player to tell.
            if (pulso.cortado() && origem != null)
                KitsServico.avisarTeto(origem, KitsServico.HAKAI_TETO.voltaEmMs(boss.id, agora, janela), agora);
        }
    }

    /**
     * A vítima está protegida do Hakai? Jogadores e nulo não entram nesta regra.
     * Invulneráveis, mestres, mascotes e o dragão são protegidos; NPC de missão só
     * pode ser atingido por um jogador hostil a ele. Erro protege.
     */
    public static boolean protegido(LivingEntity vitima, Entity origem) {
        // Players and null fall outside this rule and count as unprotected.
        if (vitima == null || vitima instanceof Player) return false;
        try {
            if (vitima.m_20147_()) return true;
            if (vitima instanceof QuestNPCEntity npc) {
                // A quest NPC is protected from any non-player source. It is also protected from
                // players unless their relation to it is HOSTILE.
                return !(origem instanceof Player p) ||
                        TargetHelper.getRelation(p, npc) != TargetHelper.Relation.HOSTILE;
            }
            if (vitima instanceof MastersEntity) return true;
            if (vitima instanceof MascoteKaioEntity) return true;
            if (vitima instanceof DragonWishEntity) return true;
            return false;
        } catch (RuntimeException | LinkageError falha) {
            // Unlike imune, where an error lets the hit cut, here an error protects the target.
            return true;
        }
    }
}
