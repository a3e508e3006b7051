package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsMeleeAuthority;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Na dimensão da sala, um clique esquerdo com a mira num bloco vira o mesmo golpe que o jogador daria
 * no corpo da sua frente. Só age com {@link BossesChave#ligada()} verdadeiro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SalaSocoNoBloco {

    private SalaSocoNoBloco() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses/Sala");

    private static boolean avisou;

    @SubscribeEvent
    public static void socoComMiraEmBloco(PlayerInteractEvent.LeftClickBlock e) {
        // Only the START action counts, so the later actions of the same click never send a second
        // attack.
        if (!BossesChave.ligada() || e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        // Only a server player in a server level is handled.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_5776_()) return;
        if (p.m_9236_().m_46472_() != SalaServico.DIMENSAO) return;
        try {
            socar(p);
        } catch (RuntimeException | LinkageError x) {
            // avisa só uma vez para não encher o log
            if (!avisou) {
                // The flag is static and set before logging. After the first failure of any
                // player, later failures are silent for the rest of the run.
                avisou = true;
                LOG.warn("[Bosses] soco com a mira no bloco: {}", x.toString());
            }
        }
    }

    /**
     * Manda o golpe atual do jogador como um pedido de ataque, com o corpo da frente como dica de alvo,
     * desde que o jogador esteja lutando, o corpo esteja vivo e o golpe seja permitido agora.
     */
    private static void socar(ServerPlayer p) {
        if (!SalaServico.lutando(p)) return;
        var ev = SalaServico.evento(p);
        if (ev == null || !ev.fase.combate()) return;
        var f = ev.frentes.get(SalaServico.frente(p));
        LivingEntity corpo = f == null ? null : f.corpo;
        // só contra um alvo vivo
        if (corpo == null || !corpo.m_6084_()) return;
        // atordoado não ataca
        if (StatsProvider.get(StatsCapability.INSTANCE, p)
                .map((StatsData s) -> s.getStatus().isStunned()).orElse(false)) return;
        // o ataque fica com a integração de armas
        if (ArmasCompat.ataqueBcCede(p)) return;
        // não interrompe um fluxo de combate ou uma cinemática em andamento
        if (ChampionsCombatService.isFlowActive(p) || ChampionsCinematicService.isActive(p)) return;
        AttackHand atual = PlayerAttackHelper.getCurrentAttack(p, 0);
        if (atual == null || !PlayerAttackHelper.canAttack(p)) return;
        // o golpe só segue se a resolução normal de alvos incluir o corpo
        int[] dica = new int[]{corpo.m_19879_()};
        if (!ChampionsMeleeAuthority
                .resolveTargets(p, atual, dica).contains(corpo)) return;
        // The action is recorded only after every check above has passed.
        EncontroPublico.acaoJogador(p, "ataque");
        ChampionsMeleeAuthority.submitFromServer(
                p, new CombatAttackRequestC2S(0, p.m_6144_(), p.m_150109_().f_35977_,
                        dica, CombatAttackRequestC2S.FinisherIntent.NONE, 1, null));
    }
}
