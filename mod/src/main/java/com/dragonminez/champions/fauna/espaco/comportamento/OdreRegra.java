/*
 * Circles its home, swells when ki comes near or hits it, then bursts. Every 250 ms it scans for
 * ki projectiles, and a match or a ki-blast hit calls inchar, which starts a sphere warning. On
 * impact the warning damages players, makes nearby creatures of the same rule swell with the same
 * credited player, hurts other fauna inside the sphere and kills this creature. Credit is reported
 * only after a burst.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaDano;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class OdreRegra implements RegraCorpo {

    public static final int VIVO = 0;
    public static final int MOVER = 1;

    private boolean inchando;
    private boolean estourou;
    private UUID credito;
    private long proximaBusca;

    public static String laco(int estado) {
        return estado == MOVER ? "mover" : "vivo";
    }

    /**
     * A pure helper that returns indices of positions within raio of the origin, skipping those
     * flagged as already swelling. A short or null flag array counts as none swelling, and null
     * positions give an empty list. For example, with raio 2 an offset of (1,1,1) has squared
     * distance 3 ≤ 4 and is kept.
     */
    public static List<Integer> cadeia(double[][] posicoes, boolean[] jaInchando,
                                       double ox, double oy, double oz, double raio) {
        List<Integer> out = new ArrayList<>();
        if (posicoes == null) return out;
        for (int i = 0; i < posicoes.length; i++) {
            if (jaInchando != null && i < jaInchando.length && jaInchando[i]) continue;
            double dx = posicoes[i][0] - ox, dy = posicoes[i][1] - oy, dz = posicoes[i][2] - oz;
            if (dx * dx + dy * dy + dz * dz <= raio * raio) out.add(i);
        }
        return out;
    }

    public boolean inchando() {
        return inchando;
    }

    @Override
    public void passo(FaunaEspacoEntity e, long agora) {
        if (inchando) {
            e.intencao().parado();
            return;
        }

        e.estado(MOVER);
        e.intencao().orbitar(e.casa(), 5.0, 0.12);
        // Scans at most once every 250 ms.
        if (agora < proximaBusca) return;
        proximaBusca = agora + 250L;

        double r = ConfigCorpo.num("odre.raioKi");
        Vec3 onde = e.centro();
        // Matches a projectile whose box, grown by raioKi, contains the centre, or whose position
        // lies within raioKi. Only the first match's m_19749_() is credited, and only if it is a
        // ServerPlayer.
        List<AbstractKiProjectile> ki = e.m_9236_().m_6443_(AbstractKiProjectile.class,
                new AABB(onde, onde).m_82400_(r + e.corpo().raio()),
                p -> p.m_6084_() && (p.m_20191_().m_82400_(r).m_82393_(onde.f_82479_, onde.f_82480_, onde.f_82481_)
                        || p.m_20238_(onde) <= r * r));
        if (!ki.isEmpty()) {
            AbstractKiProjectile primeiro = ki.get(0);
            inchar(e, agora, primeiro.m_19749_() instanceof ServerPlayer sp ? sp.m_20148_() : null);
        }
    }

    public void inchar(FaunaEspacoEntity e, long agora, UUID quem) {
        // Repeat calls while swelling or dead do nothing, so the first credit sticks and chains
        // end.
        if (inchando || !e.m_6084_()) return;
        inchando = true;
        credito = quem;
        e.estado(VIVO);
        e.tocar("incha");
        double r = ConfigCorpo.num("odre.raioEstouro");
        long dur = Golpes.duracao(e, e.corpo().clipeMs("incha", 1000L), AvisoRegras.fugaEsfera(r));
        Vec3 onde = e.centro();
        e.avisar(AvisoFauna.esfera(e, "estoura", onde.f_82479_, onde.f_82480_, onde.f_82481_, r, agora, dur)
                .cor(0x58D0C0)
                .aoImpacto(av -> estourar(e, av)));
    }

    private void estourar(FaunaEspacoEntity e, AvisoFauna aviso) {
        // If the creature died before impact nothing happens, and the death counts as ordinary.
        if (!e.m_6084_()) return;
        estourou = true;
        // A null set means no deduplication within this single pass.
        Golpes.atingir(e, aviso, ConfigCorpo.num("odre.estouro"), ConfigCorpo.num("odre.lancar"), null);
        long agora = RelogioFauna.agoraMs();
        // The search radius covers the sphere and the chain radius, plus 4. The chain itself uses
        // squared entity distance, so raioCadeia 6 allows 36.
        for (FaunaEspacoEntity vizinha : Golpes.fauna(e, Math.max(aviso.raio, ConfigCorpo.num("odre.raioCadeia")) + 4.0)) {
            if (vizinha.regra() instanceof OdreRegra irmao) {
                if (vizinha.m_20280_(e) <= Math.pow(ConfigCorpo.num("odre.raioCadeia"), 2)) {
                    irmao.inchar(vizinha, agora, credito);
                }
            } else if (aviso.contem(vizinha.m_20185_(), vizinha.m_20186_() + vizinha.m_20206_() / 2f - 1.0, vizinha.m_20189_())) {
                FaunaDano.ferir(e, vizinha, ConfigCorpo.num("odre.estouroFauna"));
            }
        }
        e.m_6074_();
    }

    @Override
    public double multiplicador(FaunaEspacoEntity e, int ponto, LivingEntity atacante, DamageSource fonte) {
        // Ki-blast damage is cancelled entirely and starts swelling. Any other damage passes
        // through unchanged.
        if (fonte != null && MainDamageTypes.isKiblastDamage(fonte)) {
            inchar(e, RelogioFauna.agoraMs(), atacante instanceof ServerPlayer sp ? sp.m_20148_() : null);
            return 0.0;
        }
        return 1.0;
    }

    @Override
    public void aoFerido(FaunaEspacoEntity e, LivingEntity atacante, DamageSource fonte, long agora) {
        if (!inchando) e.tocar("reage");
    }

    @Override
    public String clipeMorte(FaunaEspacoEntity e) {
        return estourou ? "estoura" : "morre";
    }

    @Override
    public UUID credito(FaunaEspacoEntity e) {
        return estourou ? credito : null;
    }
}
