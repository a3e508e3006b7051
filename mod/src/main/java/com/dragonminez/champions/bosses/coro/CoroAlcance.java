package com.dragonminez.champions.bosses.coro;

import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.combat.logic.player.TargetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Alcance e região atingida para os corpos do Coro, que são medidos pelas regiões da pose e não
 * por uma hitbox comum. É uma cópia de {@link com.dragonminez.champions.bosses.leviata.AlcanceColossal}
 * com os tipos do Coro (corpo, pose e regiões); sem atacante, vale a nave.
 */
public final class CoroAlcance {

    private CoroAlcance() {}

    /** Os corpos vivos registrados, para não varrer as entidades do mundo a cada ataque. */
    private static final List<CoroCorpoEntity> CORPOS = new ArrayList<>();

    /** A última região que um atacante atingiu em um corpo, e em que tique. */
    private record Marca(CoroCorpoEntity corpo, CoroRegiao regiao, long tique) {}
    /**
     * There is one mark per attacker UUID. A new hit replaces the previous mark, even if it was on
     * another body.
     */
    private static final Map<UUID, Marca> MARCAS = new HashMap<>();

    static void entrou(CoroCorpoEntity c) {
        // The check keeps a body listed once, even if entrou repeats.
        if (!CORPOS.contains(c)) CORPOS.add(c);
    }

    static void saiu(CoroCorpoEntity c) {
        CORPOS.remove(c);
        // as marcas de um corpo que saiu não valem mais
        MARCAS.values().removeIf(m -> m.corpo == c);
    }

    /** Quantos corpos estão registrados. */
    static int quantos() {
        return CORPOS.size();
    }

    static void marcar(LivingEntity atacante,
                       CoroCorpoEntity corpo, CoroRegiao regiao) {
        // A null attacker leaves the marks unchanged. The stored tick is the body's level game
        // time, which emAlcance and regiaoDoGolpe compare against.
        if (atacante != null)
            MARCAS.put(atacante.m_20148_(), new Marca(corpo, regiao, corpo.m_9236_().m_46467_()));
    }

    /**
     * Acrescenta a {@code saida} os corpos que a caixa do golpe cruza, com a linha de visão livre até o
     * ponto atingido, e marca a região atingida de cada um.
     */
    public static void somar(ServerPlayer p, Vec3 centro, Vec3 direita, Vec3 cima, Vec3 frente,
                             Vec3 extensao, Vec3 origem, List<LivingEntity> saida) {
        if (CORPOS.isEmpty()) return;
        double[] ex = {direita.f_82479_, direita.f_82480_, direita.f_82481_};
        double[] ey = {cima.f_82479_, cima.f_82480_, cima.f_82481_};
        double[] ez = {frente.f_82479_, frente.f_82480_, frente.f_82481_};
        for (CoroCorpoEntity c : CORPOS) {
            // The saida check adds a body at most once, even if it is already there from
            // elsewhere.
            if (c.m_9236_() != p.m_9236_() || !c.m_6084_() || c.m_213877_() || saida.contains(c)) continue;
            if (!ChampionsInstanceService.canInteract(p, c)) continue;
            // The reach is twice the extent along frente. For example, 3 gives 6.
            if (!TargetHelper.canAttack(p, c, extensao.f_82481_ * 2.0)) continue;
            CoroPose pose = c.pose;
            int r = regiaoDoSoco(pose, centro, ex, ey, ez, extensao, origem, frente);
            if (r < 0) continue;
            // exige linha livre da origem até o ponto da região mais próximo dela
            if (p.m_284548_().m_45547_(new ClipContext(origem, pontoNaCaixa(pose, r, origem),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                    .m_6662_() != HitResult.Type.MISS) continue;
            // The mark is made only after the sight line passes, so later reach and region checks
            // only see hits that got through.
            marcar(p, c, CoroRegiao.TODAS[r]);
            saida.add(c);
        }
    }

    /**
     * A região atingida pelo golpe: a primeira no raio de mira, se a caixa do golpe a cruza; senão a
     * mais próxima da origem entre as que a caixa cruza; {@code -1} se nenhuma.
     */
    static int regiaoDoSoco(CoroPose pose, Vec3 c, double[] ex, double[] ey, double[] ez,
                            Vec3 e, Vec3 origem, Vec3 frente) {
        // The aim ray is twice the forward extent plus one. For example, 2.5 gives 6.
        int noRaio = pose.primeiraNoRaio(origem.f_82479_, origem.f_82480_, origem.f_82481_,
                frente.f_82479_, frente.f_82480_, frente.f_82481_, e.f_82481_ * 2.0 + 1.0);
        // The aimed region wins only if the strike box also crosses it, so aim alone cannot reach
        // past the box.
        if (noRaio >= 0 && pose.cruzaCaixaDoGolpe(noRaio, c.f_82479_, c.f_82480_, c.f_82481_,
                ex, ey, ez, e.f_82479_, e.f_82480_, e.f_82481_)) return noRaio;
        int melhor = -1;
        double md = Double.MAX_VALUE;
        for (int r = 0; r < CoroRegiao.N; r++) {
            if (!pose.cruzaCaixaDoGolpe(r, c.f_82479_, c.f_82480_, c.f_82481_,
                    ex, ey, ez, e.f_82479_, e.f_82480_, e.f_82481_)) continue;
            double d = pose.distancia2(r, origem.f_82479_, origem.f_82480_, origem.f_82481_);
            // A strict < keeps the lowest region index on ties.
            if (d < md) { md = d; melhor = r; }
        }
        return melhor;
    }

    /** O ponto da caixa da região mais próximo de {@code p}. */
    private static Vec3 pontoNaCaixa(CoroPose pose, int r, Vec3 p) {
        // Clamping each axis to the box gives its nearest point. An inside point returns itself.
        return new Vec3(
                Math.max(pose.minX(r), Math.min(pose.maxX(r), p.f_82479_)),
                Math.max(pose.minY(r), Math.min(pose.maxY(r), p.f_82480_)),
                Math.max(pose.minZ(r), Math.min(pose.maxZ(r), p.f_82481_)));
    }

    /**
     * O jogador alcança {@code alvo}? Vale se o jogador marcou esse corpo neste tique, ou se está a até
     * {@code tolerancia} de alguma região. Só se aplica aos corpos do Coro.
     */
    public static boolean emAlcance(ServerPlayer p, LivingEntity alvo, double tolerancia) {
        if (!(alvo instanceof CoroCorpoEntity c) || CORPOS.isEmpty()) return false;
        Marca m = MARCAS.get(p.m_20148_());
        // A hit accepted this tick counts as in reach, even beyond the tolerance.
        if (m != null && m.corpo == c && m.tique == c.m_9236_().m_46467_()) return true;
        // Squared distances avoid a square root. For example, a tolerance of 4 is compared as 16.
        double t2 = tolerancia * tolerancia;
        double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
        for (int r = 0; r < CoroRegiao.N; r++) {
            if (c.pose.distancia2(r, x, y, z) <= t2) return true;
        }
        return false;
    }

    /**
     * A região atingida por {@code fonte}: a marca do atacante de até um tique atrás; senão a região
     * mais próxima do meio da entidade direta, quando ela não é o atacante; senão a primeira no raio de
     * mira do atacante, ou a mais próxima dos olhos dele. Sem atacante, a nave.
     */
    public static CoroRegiao regiaoDoGolpe(CoroCorpoEntity c, LivingEntity atacante,
                                              DamageSource fonte) {
        if (atacante != null) {
            Marca m = MARCAS.get(atacante.m_20148_());
            // A difference of 0 or 1 tick is accepted, allowing one tick between marking and
            // damage.
            if (m != null && m.corpo == c && c.m_9236_().m_46467_() - m.tique <= 1) return m.regiao;
        }
        CoroPose pose = c.pose;
        Entity direto = fonte == null ? null : fonte.m_7640_();
        // A direct entity that is not the attacker uses the region nearest its mid-height point.
        if (direto != null && direto != atacante)
            return CoroRegiao.TODAS[pose.maisProxima(direto.m_20185_(),
                    direto.m_20186_() + direto.m_20206_() * 0.5, direto.m_20189_())];
        // With no attacker and no direct entity, the nave (plain body) is used.
        if (atacante == null) return CoroRegiao.NAVE;
        Vec3 o = atacante.m_146892_();
        Vec3 d = atacante.m_20252_(1.0F);
        int r = pose.primeiraNoRaio(o.f_82479_, o.f_82480_, o.f_82481_,
                d.f_82479_, d.f_82480_, d.f_82481_, 512.0);
        return CoroRegiao.TODAS[r >= 0 ? r : pose.maisProxima(o.f_82479_, o.f_82480_, o.f_82481_)];
    }
}
