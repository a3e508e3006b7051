/*
 * Decides whether a player may enter Mental Training and returns a reason key for the first check
 * that fails, or an empty string when every check passes. disponivel checks the chosen villain and
 * level against the data snapshot and the player's stored wins. agora checks the general config,
 * the player's state, the cooldown, recent combat, nearby mobs and arena capacity. Both read the
 * per-player record through TmRegistros.de(server).ficha(uuid), which creates an empty record if
 * the player has none.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigGeral;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.training.TrainingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/** Verificações que decidem se o jogador pode entrar no Treinamento Mental. */
public final class TmRequisitos {
    /**
     * The class only holds static checks and is never instantiated.
     */
    private TmRequisitos() {}

    /**
     * Pode ENTRAR nesta batalha em tese? Devolve a chave de motivo ou string vazia. Cobre vilão e nível
     * inválidos, desbloqueio sequencial e progressão por dificuldade.
     */
    public static String disponivel(ServerPlayer p, TmDados.Retrato r, String vilaoId, String nivel) {
        VilaoDef v = r.vilao(vilaoId);
        if (v == null || !v.ativo) return "treinamento_mental.motivo.vilao_invalido";
        int ni = TmIds.indiceNivel(nivel);
        if (ni < 0) return "treinamento_mental.motivo.nivel_invalido";
        // For a player with no saved record, ficha creates an empty one, so every venceu call
        // below returns false.
        TmRegistros.Ficha f = TmRegistros.de(p.m_20194_()).ficha(p.m_20148_());
        // The sequential lock only applies when the config flag is on, requisito is non-blank and
        // that villain exists in the snapshot. A prerequisite naming an unknown villain is skipped
        // rather than locking this one. Only a win on the prerequisite's "normal" level counts.
        if (r.geral().desbloqueioSequencial && v.requisito != null && !v.requisito.isBlank()
                && r.vilao(v.requisito) != null && !f.venceu(v.requisito, "normal"))
            return "treinamento_mental.motivo.vilao_trancado";
        // Each level above the first needs a win on the previous entry of TmIds.NIVEIS for the
        // same villain. For example, ni = 2 requires a win at NIVEIS[1].
        if (ni > 0 && !f.venceu(v.id, TmIds.NIVEIS[ni - 1]))
            return "treinamento_mental.motivo.nivel_trancado";
        return "";
    }

    /**
     * Pode entrar agora? Devolve a chave de motivo ou string vazia. Cobre sistema desligado, estado do
     * jogador, recarga, combate, inimigos por perto e vagas livres.
     */
    public static String agora(ServerPlayer p, TmDados.Retrato r) {
        TmConfigGeral g = r.geral();
        if (!g.ativo) return "treinamento_mental.motivo.desligado";
        StatsData d = TmJogador.dados(p);
        // The checks run in a fixed order, and the caller only sees the key of the first one that
        // fails.
        if (d == null || !p.m_6084_() || p.m_5833_())
            return "treinamento_mental.motivo.indisponivel";
        if (!d.getStatus().isHasCreatedCharacter())
            return "gui.dragonminez.lines.generic.createcharacter";
        if (TmServico.sessaoDe(p.m_20148_()) != null)
            return "treinamento_mental.motivo.ja_ativo";
        // If the fusion or knockdown checks throw a RuntimeException or a LinkageError, it is
        // swallowed and evaluation moves on to the next check.
        try {
            if (FusionControls.fused(p))
                return "treinamento_mental.motivo.fusao";
            if (ChampionsNonlethalDamage.knockedDown(p))
                return "treinamento_mental.motivo.indisponivel";
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (TrainingService.active(p))
            return "treinamento_mental.motivo.minigame";
        if (g.dimensoesBloqueadas.contains(p.m_9236_().m_46472_().m_135782_().toString()))
            return "treinamento_mental.motivo.dimensao";
        if (ChampionsInstanceService.isInstanced(p))
            return "treinamento_mental.motivo.instancia";
        p.m_20194_().m_129783_().m_46467_();
        TmRegistros.Ficha f = TmRegistros.de(p.m_20194_()).ficha(p.m_20148_());
        // recargaAte is compared with wall-clock epoch milliseconds, not game ticks.
        if (f.recargaAte > System.currentTimeMillis())
            return "treinamento_mental.motivo.recarga";
        int janela = g.semCombateTicks;
        int tick = p.f_19797_;
        // This blocks entry if either stored timestamp is less than janela ticks behind the
        // player's tick counter and its paired reference is non-null. A window of 0 or less turns
        // the check off.
        if (janela > 0 && (tick - p.m_21213_() < janela && p.m_21188_() != null
                || tick - p.m_21215_() < janela && p.m_21214_() != null))
            return "treinamento_mental.motivo.em_combate";
        // Já participa de um duelo ou está ocupado no coordenador de combate.
        if (ChampionsCombatEngine.byParticipant(p.m_20148_()) != null
                || ChampionsCombatCoordinator.isBusy(p.m_20148_()))
            return "treinamento_mental.motivo.em_combate";
        // A radius of 0 or less skips the scan for living Enemy mobs.
        if (g.raioInimigos > 0) {
            AABB caixa = p.m_20191_().m_82400_(g.raioInimigos);
            if (!p.m_9236_().m_6443_(Mob.class, caixa,
                    m -> m.m_6084_() && m instanceof Enemy).isEmpty())
                return "treinamento_mental.motivo.inimigos";
        }
        // Qualquer mob por perto que tenha o jogador como alvo também impede a entrada.
        if (g.raioMira > 0) {
            AABB caixa = p.m_20191_().m_82400_(g.raioMira);
            if (!p.m_9236_().m_6443_(Mob.class, caixa,
                    m -> m.m_6084_() && m.m_5448_() == p).isEmpty())
                return "treinamento_mental.motivo.inimigos";
        }
        // With maxVagas at 0, this check blocks every entry.
        if (TmArena.ocupadas() >= g.maxVagas)
            return "treinamento_mental.motivo.lotado";
        return "";
    }
}
