/*
 * Decides whether a player may start a mental training session, returning a lang key that explains
 * the refusal or an empty string when entry is allowed. disponivel judges the chosen villain and
 * level against the player's saved Ficha from TmRegistros. agora judges the player's present state
 * and returns the reason from the first check that fails. The order is: feature switch, stats,
 * open session, fusion and knockdown, minigame, dimension, instance, cooldown, recent combat,
 * nearby mobs, then arena capacity. Reading the Ficha through ficha() creates an empty record for
 * a player who has none.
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

/** Elegibilidade para o treino mental: vilão, nível e estado atual do jogador. */
public final class TmRequisitos {

    private TmRequisitos() {}

    /** Chave de lang do motivo, ou vazio quando está liberado. */
    public static String disponivel(ServerPlayer p, TmDados.Retrato r, String vilaoId, String nivel) {
        VilaoDef v = r.vilao(vilaoId);
        if (v == null || !v.ativo) return "treinamento_mental.motivo.vilao_invalido";

        int ni = TmIds.indiceNivel(nivel);
        if (ni < 0) return "treinamento_mental.motivo.nivel_invalido";

        TmRegistros.Ficha f = TmRegistros.de(p.m_20194_()).ficha(p.m_20148_());

        // requisito inválido não tranca o vilão
        if (r.geral().desbloqueioSequencial && v.requisito != null && !v.requisito.isBlank()
                && r.vilao(v.requisito) != null) {
            String exigido = r.geral().nivelParaProximoVilao;
            // The villain opens if the prerequisite was beaten on the configured level or this
            // villain was already beaten on any level. A later loss of progress on the
            // prerequisite therefore never relocks a villain the player has defeated.
            String m = motivoVilao(exigido, f.venceu(v.requisito, exigido), venceuAlgum(f, v.id));
            // Sub-keys are turned into translated text here on the server, so the caller may
            // receive finished text instead of a lang key.
            if (!m.isEmpty()) return localizar(TmTextos.lingua(p), m);
        }
        // Each level past the first needs a win on the level just before it. Index 2 needs a win
        // at NIVEIS[1], while index 0 is never locked by level.
        if (ni > 0 && !f.venceu(v.id, TmIds.NIVEIS[ni - 1]))
            return "treinamento_mental.motivo.nivel_trancado";
        return "";
    }

    /** Chave do motivo de um vilão trancado; um nível exigido diferente de "normal" ganha sub-chave própria. */
    public static String motivoVilao(String exigido, boolean venceuRequisito, boolean venceuEste) {
        if (venceuRequisito || venceuEste) return "";
        // A null required level behaves like "normal" and yields the plain base key.
        String n = exigido == null ? "normal" : exigido;
        return "normal".equals(n)
                ? "treinamento_mental.motivo.vilao_trancado"
                : "treinamento_mental.motivo.vilao_trancado." + n;
    }

    /** Traduz no servidor as sub-chaves de vilão trancado, com a chave base como alternativa. */
    public static String localizar(String lingua, String motivo) {
        String antiga = "treinamento_mental.motivo.vilao_trancado";
        // Only keys with a suffix after the base key are translated. The base key and every other
        // reason pass through unchanged.
        if (motivo != null && motivo.startsWith(antiga + "."))
            return TmTextos
                    .texto(lingua, motivo, antiga);
        return motivo;
    }

    static boolean venceuAlgum(TmRegistros.Ficha f, String vilao) {
        for (String n : TmIds.NIVEIS)
            if (f.venceu(vilao, n)) return true;
        return false;
    }

    /** Chave de lang do motivo pelo qual o jogador não pode entrar agora, ou vazio. */
    public static String agora(ServerPlayer p, TmDados.Retrato r) {
        // This overload keeps the cooldown check in force.
        return agora(p, r, false);
    }

    /** {@code bypassRecarga}: ignora a recarga deixada pela última sessão. */
    public static String agora(ServerPlayer p, TmDados.Retrato r, boolean bypassRecarga) {
        TmConfigGeral g = r.geral();
        if (!g.ativo) return "treinamento_mental.motivo.desligado";

        StatsData d = TmJogador.dados(p);
        // A player without stats, or one failing either of these state checks, gets the generic
        // unavailable reason.
        if (d == null || !p.m_6084_() || p.m_5833_()) return "treinamento_mental.motivo.indisponivel";
        if (!d.getStatus().isHasCreatedCharacter()) return "gui.dragonminez.lines.generic.createcharacter";

        if (TmServico.sessaoDe(p.m_20148_()) != null) return "treinamento_mental.motivo.ja_ativo";

        // A RuntimeException or LinkageError skips only the fusion and knockdown checks. The
        // player passes both, and the remaining checks still run.
        try {
            if (FusionControls.fused(p))
                return "treinamento_mental.motivo.fusao";
            if (ChampionsNonlethalDamage.knockedDown(p))
                return "treinamento_mental.motivo.indisponivel";
        } catch (RuntimeException | LinkageError ignorado) {
            // addon ausente não pode travar a verificação de elegibilidade
        }

        if (TrainingService.active(p))
            return "treinamento_mental.motivo.minigame";

        // The dimension's registry id is compared as text against the blocked set.
        if (g.dimensoesBloqueadas.contains(
                p.m_9236_().m_46472_().m_135782_().toString()))
            return "treinamento_mental.motivo.dimensao";

        if (ChampionsInstanceService.isInstanced(p))
            return "treinamento_mental.motivo.instancia";

        p.m_20194_().m_129783_().m_46467_();

        TmRegistros.Ficha f = TmRegistros.de(p.m_20194_()).ficha(p.m_20148_());
        // recargaAte is wall-clock milliseconds, set by TmPagamento.pagar to now plus 50 ms per
        // configured tick. For example, 1200 ticks blocks entry for 60 s.
        if (!bypassRecarga && f.recargaAte > System.currentTimeMillis()) return "treinamento_mental.motivo.recarga";

        int janela = g.semCombateTicks;
        int tick = p.f_19797_;
        // A window of zero or less disables this check. Otherwise, with a window of 200 at tick
        // 1000, a combat timestamp of 850 (150 ticks ago) paired with a non-null combatant blocks
        // entry.
        if (janela > 0 && ((tick - p.m_21213_() < janela && p.m_21188_() != null)
                || (tick - p.m_21215_() < janela && p.m_21214_() != null)))
            return "treinamento_mental.motivo.em_combate";
        if (ChampionsCombatEngine.byParticipant(p.m_20148_())
                != null
                || ChampionsCombatCoordinator
                .isBusy(p.m_20148_()))
            return "treinamento_mental.motivo.em_combate";

        if (g.raioInimigos > 0) {
            // The player's bounding box is grown by the radius, and only living mobs that
            // implement Enemy count.
            AABB caixa = p.m_20191_().m_82400_(g.raioInimigos);
            boolean perto = !p.m_9236_().m_6443_(Mob.class, caixa,
                    m -> m.m_6084_() && m instanceof Enemy).isEmpty();
            if (perto) return "treinamento_mental.motivo.inimigos";
        }
        // Mobs vivos que têm o jogador como alvo também bloqueiam a entrada.
        if (g.raioMira > 0) {
            AABB caixa = p.m_20191_().m_82400_(g.raioMira);
            // Here any living mob targeting this player counts, whether or not it is an Enemy.
            boolean mirando = !p.m_9236_().m_6443_(Mob.class, caixa,
                    m -> m.m_6084_() && m.m_5448_() == p).isEmpty();
            if (mirando) return "treinamento_mental.motivo.inimigos";
        }

        // Entry is refused once the occupied arenas reach the configured number of slots.
        if (TmArena.ocupadas() >= g.maxVagas) return "treinamento_mental.motivo.lotado";
        return "";
    }
}
