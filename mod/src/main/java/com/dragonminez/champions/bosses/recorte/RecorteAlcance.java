/*
 * Server-side reach rules for recorte bodies, which are tested against the boxes returned by their
 * caixaMaisPerto rather than only their entity. Bodies register in a static list through entrou
 * and saiu, and corpos merges that list with RecorteMecanica.corposEmLuta(). somar adds bodies to
 * a player's hit list when the attack area finds one of their boxes and no block stops a ray to
 * it. emAlcance tests reach against those boxes, and passaDireto decides whether a projectile goes
 * through a boneco or a body. Refusals are logged with a reason when combat debug is on.
 */
package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.combat.logic.player.TargetHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RecorteAlcance {
    /**
     * Shared static list of registered bodies; entrou ignores duplicates, so each body appears
     * once.
     */
    private static final List<RecorteCorpoEntity> CORPOS = new ArrayList<>();

    private RecorteAlcance() {
    }

    static void entrou(RecorteCorpoEntity entity) {
        if (!CORPOS.contains(entity)) {
            CORPOS.add(entity);
        }
    }

    static void saiu(RecorteCorpoEntity entity) {
        CORPOS.remove(entity);
    }

    /**
     * Appends to acertados in place. Bodies already in it are skipped, so one call adds each body
     * at most once.
     */
    public static void somar(ServerPlayer player, Vec3 origem, Vec3 extensao, Vec3 ponto, List<LivingEntity> acertados) {
        List<RecorteCorpoEntity> todos = corpos();
        if (todos.isEmpty()) {
            return;
        }
        // The search radius is the largest of the three extensao components, and the relation
        // check allows twice that.
        double raio = Math.max(extensao.f_82479_, Math.max(extensao.f_82480_, extensao.f_82481_));
        boolean diagnostico = ChampionsCombatDebug.enabled();
        for (RecorteCorpoEntity corpo : todos) {
            if (corpo.m_9236_() != player.m_9236_() || !corpo.m_6084_() || corpo.m_213877_() || acertados.contains(corpo)) {
                continue;
            }
            String recusa = null;
            double[] caixa = null;
            // The checks run in order and stop at the first refusal, whose name becomes the reason
            // printed in the debug line.
            if (!ChampionsInstanceService.canInteract(player, corpo)) {
                recusa = "instancia";
            } else if (!TargetHelper.canAttack(player, corpo, raio * 2.0)) {
                recusa = "relacao";
            } else if ((caixa = corpo.caixaMaisPerto(origem.f_82479_, origem.f_82480_, origem.f_82481_, raio)) == null) {
                recusa = "caixa";
            } else {
                // Clamps ponto into the box, with caixa[0..2] as lower bounds and caixa[3..5] as
                // upper bounds. For example, a box spanning 2 to 5 on one axis with ponto at 7
                // gives 5.
                Vec3 perto = new Vec3(
                        Math.max(caixa[0], Math.min(caixa[3], ponto.f_82479_)),
                        Math.max(caixa[1], Math.min(caixa[4], ponto.f_82480_)),
                        Math.max(caixa[2], Math.min(caixa[5], ponto.f_82481_))
                );
                // Casts a block ray from ponto to that nearest point, with ClipContext colliders
                // and no fluids. Any result other than MISS means a block sits in between, and the
                // hit is refused.
                BlockHitResult parede = player.m_284548_().m_45547_(new ClipContext(ponto, perto,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (parede.m_6662_() != HitResult.Type.MISS) {
                    recusa = "parede";
                }
            }
            if (recusa == null) {
                acertados.add(corpo);
            } else if (diagnostico && corpo.m_20280_(player) < 160000.0) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                        "recorte somar=%s raio=%.2f %s lista=%d", recusa, raio,
                        corpo.diagnostico(origem.f_82479_, origem.f_82480_, origem.f_82481_), CORPOS.size());
            }
        }
    }

    /**
     * Bonecos are tested first and need no registered body. A near-zero vector, with m_82556_ at
     * most 0.0001, never passes.
     */
    public static boolean passaDireto(Entity projetil, Entity outro) {
        if (outro instanceof RecorteBonecoEntity boneco) {
            Vec3 vec = projetil.m_20184_();
            return vec.m_82556_() > 0.0001 && boneco.passaDireto(vec.f_82479_, vec.f_82480_, vec.f_82481_);
        }
        // With no registered or fighting bodies, nothing other than a boneco can pass, so the
        // owner lookup is skipped.
        if (CORPOS.isEmpty() && RecorteMecanica.corposEmLuta().isEmpty()) {
            return false;
        }
        // A hit on a RecorteParte whose owner is a body is tested as that body.
        RecorteCorpoEntity corpo = outro instanceof RecorteCorpoEntity direto ? direto
                : outro instanceof RecorteParte peca && peca.owner instanceof RecorteCorpoEntity dono ? dono : null;
        if (corpo == null) {
            return false;
        }
        Vec3 vec = projetil.m_20184_();
        return vec.m_82556_() > 0.0001 && corpo.passaDireto(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * Reach is measured from the point built from m_20185_, m_20186_ plus half of m_20206_, and
     * m_20189_, against the body's boxes. Any other entity type returns false here.
     */
    public static boolean emAlcance(ServerPlayer player, LivingEntity entity, double alcance) {
        if (entity instanceof RecorteCorpoEntity corpo) {
            boolean dentro = corpo.caixaMaisPerto(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5,
                    player.m_20189_(), alcance) != null;
            if (!dentro && ChampionsCombatDebug.enabled()) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                        "recorte alcance=false %s",
                        corpo.diagnostico(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_())
                                + " lista=" + CORPOS.size() + " emLuta=" + RecorteMecanica.corposEmLuta().size());
            }
            return dentro;
        }
        return false;
    }

    /**
     * Without fighting bodies this returns CORPOS itself, not a copy. Otherwise it returns a new
     * list of CORPOS plus the fighting bodies not already in it.
     */
    static List<RecorteCorpoEntity> corpos() {
        List<RecorteCorpoEntity> emLuta = RecorteMecanica.corposEmLuta();
        if (emLuta.isEmpty()) {
            return CORPOS;
        }
        List<RecorteCorpoEntity> todos = new ArrayList<>(CORPOS);
        for (RecorteCorpoEntity corpo : emLuta) {
            if (!todos.contains(corpo)) {
                todos.add(corpo);
            }
        }
        return todos;
    }
}
