/*
 * Sorts a living entity, relative to a given player, into an Alvo category by running a fixed
 * chain of checks where the first match returns. The chain runs from training marks, dummies,
 * owned entities, other players and non-hostile relations through encounter bosses, the abyss
 * room, mental training, rift runs and saga quest enemies, ending at HOSTIL. Each call into an
 * optional service is wrapped so that a runtime error or missing class only skips that check. Most
 * results carry razao, the target-to-player power ratio, and a string key built from the entity
 * type id or session data.
 */
package com.dragonminez.champions.sintonia.servidor;

import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.sintonia.logica.Alvo;
import com.dragonminez.champions.sintonia.logica.SintoniaConfig;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.dragonminez.champions.treinamentomental.comum.TmNiveis;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestPartyGuard;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.registries.ForgeRegistries;

/** Classifica o alvo de um jogador para a sintonia. */
public final class AlvoLeitor {

    /** Marca NBT de entidade em treino. */
    public static final String TAG_TREINO = "DmzSintoniaTreino";

    private AlvoLeitor() {}

    /** Classifica a entidade em relação ao jogador; as falhas de cada fonte opcional são ignoradas. */
    public static Alvo ler(ServerPlayer aluno, LivingEntity entidade, SintoniaConfig cfg) {
        // Null inputs, the player itself and an entity that fails m_6084_ all end here as ALIADO,
        // so no later check ever sees them.
        if (aluno == null || entidade == null || entidade == aluno || !entidade.m_6084_()) {
            return Alvo.de(Alvo.Categoria.ALIADO);
        }
        // TAG_TREINO is the flag PonteWhisG.invocar writes on its training Whis. Checking it
        // before the dummy and boss checks keeps a marked entity TREINO even if it would match
        // those too.
        if (entidade.getPersistentData().m_128471_(TAG_TREINO) || whisEmTreino(entidade)) {
            return Alvo.de(Alvo.Categoria.TREINO);
        }
        // Because && binds tighter than ||, the Mob test is its own alternative: any Mob whose
        // m_21525_ is true counts as a dummy, whatever its class.
        if (entidade instanceof ArmorStand || entidade instanceof ShadowDummyEntity
                || entidade instanceof PunchMachineEntity || entidade instanceof MastersEntity
                || entidade instanceof Mob mob && mob.m_21525_()) {
            return Alvo.de(Alvo.Categoria.BONECO);
        }
        // An ownable entity with a non-null m_21805_ is ALIADO before any hostility check runs.
        if (entidade instanceof OwnableEntity dominado && dominado.m_21805_() != null) {
            return Alvo.de(Alvo.Categoria.ALIADO);
        }

        if (entidade instanceof ServerPlayer adversario) {
            boolean torneio = false;
            try {
                Optional<?> minha = PartidaServico.partidaDe(aluno.m_20148_());
                Optional<?> dele = PartidaServico.partidaDe(adversario.m_20148_());
                // isPresent is required because two empty Optionals are equal; without it, two
                // players outside any match would count as tournament opponents.
                torneio = minha.isPresent() && minha.equals(dele);
            } catch (RuntimeException | LinkageError ignored) {
            }
            // A player target always gets grade 0 and a "jogador:" key with the opponent's UUID.
            // It is never treated as a boss, a rift or a saga enemy.
            return new Alvo(torneio ? Alvo.Categoria.JOGADOR_TORNEIO : Alvo.Categoria.JOGADOR,
                    razao(aluno, entidade), 0, "jogador:" + adversario.m_20148_());
        }

        try {
            // Only a HOSTILE relation continues. If getRelation throws, the entity is treated as
            // hostile and goes on through the chain.
            if (TargetHelper.getRelation(aluno, entidade) != TargetHelper.Relation.HOSTILE) {
                return Alvo.de(Alvo.Categoria.ALIADO);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }

        String tipo = tipo(entidade);
        // Computed once here and shared by every later result except TREINO_MENTAL, which uses
        // NaN.
        double razao = razao(aluno, entidade);

        try {
            if (BossFightService.chefeDeEncontro(entidade)) {
                return new Alvo(Alvo.Categoria.CHEFE, razao, 0, "chefe:" + tipo);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // This depends only on the player, so while the player is fighting in that room, any
            // hostile target becomes CHEFE with an "abismo:" key.
            if (SalaServico.lutando(aluno)) {
                return new Alvo(Alvo.Categoria.CHEFE, razao, 0, "abismo:" + tipo);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (entidade instanceof MenteVilaoEntity) {
                TmSessao tm = TmServico.sessaoDe(aluno.m_20148_());
                // A mental-villain entity without a session for this player falls back to plain
                // TREINO.
                if (tm == null) return Alvo.de(Alvo.Categoria.TREINO);
                int grau = TmNiveis.indice(tm.nivel);
                // The grade is the level index from TmNiveis. The key uses the villain id, or
                // nothing after "tm:" when the session has no villain.
                return new Alvo(Alvo.Categoria.TREINO_MENTAL, Double.NaN, grau,
                        "tm:" + (tm.vilao == null ? "" : tm.vilao.id));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            DsCorrida corrida = DsService.corridaDaEntidade(entidade);
            if (corrida != null) {
                return new Alvo(Alvo.Categoria.FENDA, razao, 0, "fenda:" + corrida.id() + ":" + tipo);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            if (QuestPartyGuard.isQuestEnemy(entidade)) {
                String saga = entidade.getPersistentData().m_128461_("dmz_saga_id");
                // The saga id from the entity's NBT is matched against the config ignoring case.
                // The player must also be a participant; otherwise the enemy falls through to
                // HOSTIL.
                if (cfg.alvos.sagaId.equalsIgnoreCase(saga)
                        && QuestPartyGuard.isParticipant(aluno, entidade)) {
                    return new Alvo(Alvo.Categoria.SAGA_SUPER, razao, 0,
                            "missao:" + entidade.getPersistentData().m_128461_("dmz_quest_key"));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return new Alvo(Alvo.Categoria.HOSTIL, razao, 0, "tipo:" + tipo);
    }

    /**
     * A Whis body that has a student counts as training even when it lacks TAG_TREINO.
     */
    private static boolean whisEmTreino(LivingEntity entidade) {
        try {
            return entidade instanceof WhisCorpoEntity whis && whis.aluno() != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static String tipo(LivingEntity entidade) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entidade.m_6095_());
        // A type without a registry key yields "?", so every key stays non-null.
        return id == null ? "?" : id.toString();
    }

    /** Razão entre o poder do alvo e o do jogador; NaN quando não há como calcular. */
    static double razao(ServerPlayer aluno, LivingEntity entidade) {
        try {
            BigDecimal alvo = poder(entidade);
            BigDecimal lider = poder(aluno);
            // A zero or negative player power returns NaN instead of dividing. Example: target
            // 1500 and player 500 give 3.0.
            if (alvo == null || lider == null || lider.signum() <= 0) return Double.NaN;
            // DECIMAL64 bounds the quotient to 16 digits, so results like 1/3 round instead of
            // throwing ArithmeticException.
            return alvo.divide(lider, MathContext.DECIMAL64).doubleValue();
        } catch (RuntimeException | LinkageError e) {
            return Double.NaN;
        }
    }

    private static BigDecimal poder(LivingEntity entidade) {
        if (entidade instanceof ServerPlayer jogador) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            // A player without stats data, or one that is android-upgraded, has no power, which
            // makes razao NaN.
            return data == null || data.getStatus().isAndroidUpgraded()
                    ? null : data.getBattlePowerExactValue();
        }
        BigDecimal resolvido = ChampionsHybridNpcService.resolvedBattlePower(entidade);
        // For non-players, the hybrid NPC value wins. The exact-health battle power override is
        // used only when that value is null, and the method returns null if both are absent.
        if (resolvido == null) {
            ChampionsExactHealthData vida = ChampionsExactHealthService.data(entidade);
            if (vida != null) resolvido = vida.battlePowerOverride();
        }
        return resolvido;
    }
}
