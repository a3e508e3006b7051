package com.dragonminez.champions.almas.servidor.combate;

import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Quem vale como alvo das Almas e como escolhê-lo. */
final class AlmasAlvo {

    private AlmasAlvo() { }

    /** Vale a luta e, se for jogador, não está no mesmo IP de {@code p}. */
    static boolean real(ServerPlayer p, LivingEntity alvo) {
        // Only this check excludes players on the same IP; valeLuta alone does not.
        return valeLuta(p, alvo) && (!(alvo instanceof ServerPlayer outro) || !mesmoIp(p, outro));
    }

    /**
     * Vivo, não é o próprio jogador nem invulnerável, não é suporte, boneco, mestre, vilão da
     * mente ou entidade com dono, pode ser atacado e é hostil a {@code p}.
     */
    static boolean valeLuta(ServerPlayer p, LivingEntity alvo) {
        if (alvo == null || alvo == p || !alvo.m_6084_() || alvo.m_20147_()) return false;
        if (alvo instanceof ArmorStand || alvo instanceof ShadowDummyEntity || alvo instanceof MastersEntity) return false;
        if (alvo instanceof MenteVilaoEntity) return false;
        // Only an entity whose owner is set is excluded. An ownable entity with no owner stays
        // valid.
        if (alvo instanceof OwnableEntity dono && dono.m_21805_() != null) return false;
        if (!ChampionsCombatEligibility.canTarget(p, alvo)) return false;
        return TargetHelper.getRelation(p, alvo) == TargetHelper.Relation.HOSTILE;
    }

    /**
     * O alvo pode levar o golpe agora? Jogador só com PvP ligado; entidade marcada como
     * alma só se já está lutando com {@code p}; o resto se é inimigo, está agressivo ou
     * está lutando com {@code p}.
     */
    static boolean golpeavel(ServerPlayer p, LivingEntity alvo, boolean pvpLigado) {
        if (!valeLuta(p, alvo)) return false;
        // Players are decided by pvpLigado alone, before the soul-tag and aggression checks.
        if (alvo instanceof Player) return pvpLigado;
        // Entities tagged ChampionsSoul are hit only while already fighting p, even if they are
        // hostile mobs.
        if (alvo.getPersistentData().m_128403_("ChampionsSoul")) {
            return lutando(p, alvo);
        }
        if (alvo instanceof Enemy || (alvo instanceof Mob m && m.m_5912_())) return true;
        return lutando(p, alvo);
    }

    /** Mira em {@code p}, ou foi atingido por {@code p} há menos de 200 ticks. */
    private static boolean lutando(ServerPlayer p, LivingEntity alvo) {
        if (alvo instanceof Mob m && m.m_5448_() == p) return true;
        // 200 ticks is 10 seconds at the standard 20 ticks per second.
        return alvo.m_21188_() == p && alvo.f_19797_ - alvo.m_21213_() < 200;
    }

    /** IP igual nos dois, fora o endereço "local". */
    static boolean mesmoIp(ServerPlayer a, ServerPlayer b) {
        try {
            String ia = a.m_9239_();
            String ib = b.m_9239_();
            // Two null addresses, or "local", never count as the same IP. A lookup error counts as
            // different.
            return ia != null && ia.equals(ib) && !"local".equals(ia);
        } catch (RuntimeException outro) {
            return false;
        }
    }

    /**
     * Prefere quem bateu, depois quem apanhou; senão, entre os golpeáveis à vista dentro do
     * alcance e do cone da mira, o de melhor nota (mais centrado e mais perto).
     */
    static LivingEntity escolher(ServerPlayer p, LivingEntity bateu, LivingEntity apanhou,
                                 double alcance, double cone, boolean pvpLigado) {
        // bateu and apanhou skip the cone check, but still need the same world, range, golpeavel
        // and line of sight.
        if (valeAgora(p, bateu, alcance, pvpLigado)) return bateu;
        if (valeAgora(p, apanhou, alcance, pvpLigado)) return apanhou;

        Vec3 olho = p.m_146892_();
        Vec3 mira = p.m_20154_();
        AABB caixa = p.m_20191_().m_82400_(alcance);
        LivingEntity melhor = null;
        double nota = Double.NEGATIVE_INFINITY;
        // The search box is only a prefilter. The real distance is measured from the eye to each
        // bounding-box centre.
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, caixa, x -> x != p)) {
            Vec3 d = e.m_20191_().m_82399_().m_82546_(olho);
            double dist = d.m_82553_();
            // Centres closer than 0.001 are skipped so that normalising never divides by a
            // near-zero length.
            if (dist > alcance || dist < 0.001) continue;
            // Cosine between the aim and the direction to the target. cone is the minimum: 0.8
            // allows about 37 degrees off the aim.
            double cos = d.m_82490_(1.0 / dist).m_82526_(mira);
            // The cheap cone test runs before golpeavel and the line-of-sight check.
            if (cos < cone || !golpeavel(p, e, pvpLigado) || !p.m_142582_(e)) continue;
            // Aim counts double. Dead centre at half range scores 2.0 - 0.5 = 1.5; cos 0.9 at a
            // tenth of the range scores 1.8 - 0.1 = 1.7.
            double n = cos * 2.0 - dist / alcance;
            // Strictly greater, so on a tie the first entity found is kept.
            if (n > nota) {
                nota = n;
                melhor = e;
            }
        }
        // Null when no entity qualifies.
        return melhor;
    }

    /** Mesmo mundo, dentro do alcance, golpeável e à vista. */
    private static boolean valeAgora(ServerPlayer p, LivingEntity e, double alcance, boolean pvpLigado) {
        return e != null
                && e.m_9236_() == p.m_9236_()
                && e.m_20280_(p) <= alcance * alcance
                && golpeavel(p, e, pvpLigado)
                && p.m_142582_(e);
    }

    /**
     * Até {@code maximo} entidades golpeáveis, sem jogadores, a no máximo {@code raio} do
     * segmento entre {@code p} e {@code alvo}.
     */
    static List<LivingEntity> naLinha(ServerPlayer p, LivingEntity alvo, double raio, int maximo) {
        List<LivingEntity> extras = new ArrayList<>();
        if (maximo <= 0 || raio <= 0) return extras;
        Vec3 a = p.m_20191_().m_82399_();
        Vec3 b = alvo.m_20191_().m_82399_();
        Vec3 ab = b.m_82546_(a);
        // The floor on the squared length keeps u finite when p and alvo share a centre.
        double l2 = Math.max(1.0e-6, ab.m_82556_());
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class,
                new AABB(a, b).m_82400_(raio), x -> x != p && x != alvo && !(x instanceof Player))) {
            Vec3 c = e.m_20191_().m_82399_();
            // The projection is clamped to 0..1, so distance is measured to the segment, not to
            // the infinite line.
            double u = Math.max(0, Math.min(1, c.m_82546_(a).m_82526_(ab) / l2));
            if (c.m_82557_(a.m_82549_(ab.m_82490_(u))) > raio * raio) continue;
            // Players are already removed by the query filter, so the pvp flag passed here never
            // decides anything.
            if (!golpeavel(p, e, false)) continue;
            extras.add(e);
            // Entities come in the world query's order, and the first maximo matches win.
            if (extras.size() >= maximo) break;
        }
        return extras;
    }

    /** Até 12 entidades golpeáveis dentro do raio em volta de {@code p}. */
    static List<LivingEntity> emVolta(ServerPlayer p, double raio, boolean pvpLigado) {
        List<LivingEntity> l = new ArrayList<>();
        if (raio <= 0) return l;
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82400_(raio), x -> x != p)) {
            // The box is cubic, so the squared distance limits matches to a sphere around p.
            if (e.m_20280_(p) <= raio * raio && golpeavel(p, e, pvpLigado)) l.add(e);
            if (l.size() >= 12) break;
        }
        return l;
    }

    /** É chefe segundo os Artefatos? Se a consulta falhar, conta como chefe. */
    static boolean chefe(Entity e) {
        try {
            return e instanceof LivingEntity l && ArtefatosCombate.ehChefe(l);
        } catch (RuntimeException | LinkageError semFanPack) {
            return true;
        }
    }
}
