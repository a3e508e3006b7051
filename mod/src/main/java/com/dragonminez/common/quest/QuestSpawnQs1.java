/*
 * Places quest enemies near a player by trying random points on a ring around them and scanning
 * down for a height where the enemy's box fits on solid ground. On the planet or in space, spots
 * whose widened box corners overhang an edge are rejected. When no ground spot is found in space,
 * a flying saga entity may instead be placed at the player's height. It also sends the warning
 * that a fight belongs on the planet, with a clickable travel offer when travel is possible, and
 * uses it to block boss spawns outside the allowed place.
 */
package com.dragonminez.common.quest;

import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class QuestSpawnQs1 {

    /**
     * Base radius. Each try adds between -1 and just under +1 block, so distances run from 9 to
     * under 11.
     */
    static final double QUEST_SPAWN_DISTANCE = 10.0;

    static final int QUEST_SPAWN_ANGLE_ATTEMPTS = 16;

    /**
     * Deepest scan below the player's floored y; the scan also stops one above `m_141937_()`.
     */
    static final int QUEST_SPAWN_DEEP = 48;

    static final double QUEST_SPAWN_EDGE_MARGIN = 2.0;

    private QuestSpawnQs1() {
    }

    /**
     * Edge checks apply only in the planet dimension or where `SpaceZeroGravity.inSpace` is true.
     */
    static boolean exigeChaoEmVolta(ServerLevel level) {
        return QuestLugares.PLANETA.equals(level.m_46472_().m_135782_().toString())
                || SpaceZeroGravity.inSpace(level);
    }

    /**
     * Returns true for an overhang, and false wherever edge checks do not apply. It moves the
     * enemy to the spot to read its box. Every corner, widened by 2 blocks, then needs a non-empty
     * collision shape within three blocks below `pe`.
     */
    public static boolean beirada(ServerLevel level, Entity inimigo, double x, int pe, double z) {
        if (!exigeChaoEmVolta(level)) return false;
        inimigo.m_6034_(x, pe, z);
        AABB caixa = inimigo.m_20191_();
        return !QuestLugares.cantosComChao(
                QuestLugares.cantos(caixa.f_82288_, caixa.f_82290_, caixa.f_82291_, caixa.f_82293_,
                        QUEST_SPAWN_EDGE_MARGIN),
                (cx, cz) -> temChaoAbaixo(level, cx, pe, cz));
    }

    /**
     * Steps down 1 to 3 blocks. A position failing `m_46805_` ends the search with false, and the
     * first non-empty collision shape counts as ground.
     */
    private static boolean temChaoAbaixo(ServerLevel level, double x, int pe, double z) {
        for (int passo = 1; passo <= 3; passo++) {
            BlockPos chao = BlockPos.m_274561_(x, pe - passo, z);
            if (!level.m_46805_(chao)) return false;
            if (!level.m_8055_(chao).m_60812_(level, chao).m_83281_()) return true;
        }
        return false;
    }

    /**
     * Returns true only after moving the enemy to the chosen spot. On false, the enemy is left
     * wherever the last test put it.
     */
    public static boolean abaixoOuVoando(ServerPlayer jogador, Entity inimigo, boolean ondas) {
        ServerLevel nivel = jogador.m_284548_();
        RandomSource sorte = jogador.m_217043_();
        int ajoelhado = Mth.m_14107_(jogador.m_20186_());
        boolean exigeChaoEmVolta = exigeChaoEmVolta(nivel);

        for (int i = 0; i < QUEST_SPAWN_ANGLE_ATTEMPTS; i++) {
            double angulo = sorte.m_188500_() * Math.PI * 2;
            double distancia = QUEST_SPAWN_DISTANCE + (sorte.m_188500_() - 0.5) * 2.0;
            double x = jogador.m_20185_() + Math.cos(angulo) * distancia;
            double z = jogador.m_20189_() + Math.sin(angulo) * distancia;

            // The scan runs from 9 below the player's floored y down to the higher of 48 below or
            // one above the minimum. For example, y 70.4 with a minimum of -64 scans from 61 down
            // to 22.
            Integer pe = QuestLugares.primeiroPe(
                    ajoelhado - 9,
                    Math.max(ajoelhado - QUEST_SPAWN_DEEP, nivel.m_141937_() + 1),
                    alto -> cabe(nivel, inimigo, x, alto, z, ondas),
                    por -> {
                        // The block directly under the feet must have a non-empty collision shape.
                        BlockPos chao = BlockPos.m_274561_(x, por, z).m_7495_();
                        return !nivel.m_8055_(chao).m_60812_(nivel, chao).m_83281_();
                    },
                    y -> !exigeChaoEmVolta || !beirada(nivel, inimigo, x, y, z));
            if (pe != null) {
                inimigo.m_6034_(x, pe, z);
                return true;
            }
        }

        // Fallback used only for non-wave spawns in space, and only for a saga entity that can
        // fly.
        if (!ondas && SpaceZeroGravity.inSpace(nivel)
                && inimigo instanceof DBSagasEntity criatura && criatura.canFly()) {
            for (int i = 0; i < QUEST_SPAWN_ANGLE_ATTEMPTS; i++) {
                double angulo = sorte.m_188500_() * Math.PI * 2;
                double distancia = QUEST_SPAWN_DISTANCE + (sorte.m_188500_() - 0.5) * 2.0;
                inimigo.m_6034_(jogador.m_20185_() + Math.cos(angulo) * distancia,
                        jogador.m_20186_(),
                        jogador.m_20189_() + Math.sin(angulo) * distancia);
                // Uses the player's own y instead of a scanned floor, so the entity is set flying
                // before returning rather than being left without ground.
                if (nivel.m_45756_(inimigo, inimigo.m_20191_())) {
                    criatura.setFlying(true);
                    criatura.m_20242_(true);
                    inimigo.m_20256_(Vec3.f_82478_);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean cabe(ServerLevel level, Entity inimigo, double x, int pe, double z,
                                boolean ondas) {
        // Moves the enemy to read its box. For waves, four probe positions around the box, at and
        // below the feet, must all pass `m_46805_` before the collision test runs.
        inimigo.m_6034_(x, pe, z);
        AABB caixa = inimigo.m_20191_();
        if (ondas && (!level.m_46805_(BlockPos.m_274561_(caixa.f_82288_, pe - 1, caixa.f_82290_))
                || !level.m_46805_(BlockPos.m_274561_(caixa.f_82291_, caixa.f_82292_, caixa.f_82293_))
                || !level.m_46805_(BlockPos.m_274561_(caixa.f_82288_, pe, caixa.f_82293_))
                || !level.m_46805_(BlockPos.m_274561_(caixa.f_82291_, pe, caixa.f_82290_)))) {
            return false;
        }
        return level.m_45756_(inimigo, inimigo.m_20191_());
    }

    public static void avisarSoNoPlaneta(ServerPlayer jogador, boolean actionBar) {
        MutableComponent aviso = Component.m_264568_(QuestLugares.K_SO_NO_PLANETA,
                        "This fight happens on Beerus's Planet. Go there to continue.")
                .m_130940_(ChatFormatting.YELLOW);

        // Stays false if the travel service throws `RuntimeException` or `LinkageError`, so the
        // warning still goes out, just without the offer.
        boolean ofereceViagem = false;
        try {
            ofereceViagem = PlanetaBillsServico.viagemPossivel();
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // The clickable offer is added only to chat messages, never to action bar text.
        if (ofereceViagem && !actionBar) {
            aviso.m_7220_(Component.m_237113_(" "))
                    .m_7220_(Component.m_237115_("planetabills.oferta.ir")
                            .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                            .m_130938_(estilo -> estilo.m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/planetabills ir"))));
        }

        if (actionBar) {
            jogador.m_5661_(aviso, true);
        } else {
            jogador.m_213846_(aviso);
        }
    }

    /**
     * Returns true, after warning in chat, when the boss may not spawn here.
     * `planetaLigado(false)` skips the client-side query.
     */
    public static boolean chefeBarrado(ServerPlayer jogador, String titulo) {
        if (QuestLugares.chefePodeNascer(titulo, jogador.m_9236_().m_46472_().m_135782_().toString(),
                QuestLugares.planetaLigado(false))) {
            return false;
        }
        avisarSoNoPlaneta(jogador, false);
        return true;
    }
}
