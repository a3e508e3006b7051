package com.dragonminez.champions.bosses.voragem;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Alvos e alcance do corpo da Voragem. */
public final class VoragemAlcance {

    private VoragemAlcance() {}

    /** Corpos registrados. */
    private static final List<VoragemCorpoEntity> CORPOS = new ArrayList<>();

    /**
     * Onde o atacante encostou nesta Voragem (coordenadas MUNDO, sobre a superfície), com a
     * região e o tique em que a marca foi feita.
     */
    private record Marca(VoragemCorpoEntity corpo, int regiao, long tique, double x, double y, double z) {}

    /**
     * One mark per attacker, keyed by UUID; a newer squeeze replaces the older one. Marks are
     * removed only when their body leaves, so readers reject stale ones by comparing ticks.
     */
    private static final Map<UUID, Marca> MARCAS = new HashMap<>();

    /** Registra o corpo, sem duplicar. */
    static void entrou(VoragemCorpoEntity corpo) {
        // Keeps the list free of duplicates, so the single removal in saiu is enough to drop the
        // body.
        if (!CORPOS.contains(corpo)) CORPOS.add(corpo);
    }

    static void saiu(VoragemCorpoEntity corpo) {
        CORPOS.remove(corpo);
        // Drops every mark pointing at this body (by identity) so none outlives it.
        MARCAS.values().removeIf(m -> m.corpo == corpo);
    }

    static int quantos() {
        return CORPOS.size();
    }

    /** Caixa mais próxima do ponto, entre a hitbox-mestre e as partes ativas. */
    static AABB caixaPerto(VoragemCorpoEntity corpo, double x, double y, double z, double[] distOut) {
        // Starts from the main box, so a body with no active parts still yields a box and a
        // distance.
        AABB melhor = corpo.m_20191_();
        double melhorD = VoragemForma.dist2Caixa(x, y, z,
                melhor.f_82288_, melhor.f_82289_, melhor.f_82290_,
                melhor.f_82291_, melhor.f_82292_, melhor.f_82293_);
        for (int i = 0; i < VoragemCorpoEntity.N_PARTES; i++) {
            VoragemParte p = corpo.parte(i);
            if (p == null || !p.ativa()) continue;
            AABB b = p.m_20191_();
            double d = VoragemForma.dist2Caixa(x, y, z,
                    b.f_82288_, b.f_82289_, b.f_82290_,
                    b.f_82291_, b.f_82292_, b.f_82293_);
            if (d < melhorD) {
                melhorD = d;
                melhor = b;
            }
        }
        // distOut[0] receives the squared distance, which callers compare against a squared reach.
        if (distOut != null) distOut[0] = melhorD;
        return melhor;
    }

    /** Guarda o ponto do aperto para o {@link #acertoDoGolpe} reconhecer o golpe seguinte. */
    private static void marcar(LivingEntity atacante, VoragemCorpoEntity corpo, int regiao,
                               double x, double y, double z) {
        if (atacante != null) {
            MARCAS.put(atacante.m_20148_(),
                    new Marca(corpo, regiao, corpo.m_9236_().m_46467_(), x, y, z));
        }
    }

    /**
     * Acrescenta à lista os corpos da Voragem alcançados pelo aperto do jogador, desde que
     * estejam ao alcance e não haja terreno no caminho.
     */
    public static void somar(ServerPlayer jogador, Vec3 origem, Vec3 direcao,
                             Vec3 fim, List<LivingEntity> alvos) {
        if (CORPOS.isEmpty()) return;
        double comprimento = direcao.m_82553_();
        // Squared reach avoids a square root per body; a direction of length 3 gives 9.
        double maxDist2 = comprimento * comprimento;
        double[] d2 = new double[1];
        for (VoragemCorpoEntity v : CORPOS) {
            if (v.m_9236_() != jogador.m_9236_() || !v.m_6084_() || v.m_213877_()) continue;
            // Combate no ar: acerto pelas regiões do corpo em vez das caixas
            if (v.noAr()) {
                VoragemAcerto acerto = v.acerto();
                if (acerto != null) {
                    somarNoAr(jogador, v, acerto, origem, comprimento, fim, alvos);
                    continue;
                }
            }
            // Placed after the in-air branch because somarNoAr still records a mark for bodies
            // already in the list.
            if (alvos.contains(v)) continue;
            caixaPerto(v, origem.f_82479_, origem.f_82480_, origem.f_82481_, d2);
            if (d2[0] > maxDist2) continue;
            if (!ChampionsInstanceService.canInteract(jogador, v)) continue;
            if (!TargetHelper.canAttack(jogador, v, comprimento)) continue;
            // bloqueado pelo terreno?
            AABB caixa = caixaPerto(v, fim.f_82479_, fim.f_82480_, fim.f_82481_, null);
            // Clamping each coordinate into the box gives the box point closest to fim. If fim is
            // inside, the point equals fim and the terrain ray has zero length.
            Vec3 proximo = new Vec3(
                    Math.max(caixa.f_82288_, Math.min(caixa.f_82291_, fim.f_82479_)),
                    Math.max(caixa.f_82289_, Math.min(caixa.f_82292_, fim.f_82480_)),
                    Math.max(caixa.f_82290_, Math.min(caixa.f_82293_, fim.f_82481_)));
            // Any block collider between the reach end and the body rejects it; fluids are
            // ignored.
            if (jogador.m_284548_().m_45547_(new ClipContext(fim, proximo,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador)).m_6662_()
                    != HitResult.Type.MISS) continue;
            alvos.add(v);
        }
    }

    /** Aperto no ar: acha a região atingida, o ponto na superfície e marca o acerto. */
    private static void somarNoAr(ServerPlayer jogador, VoragemCorpoEntity v, VoragemAcerto acerto,
                                  Vec3 origem, double comprimento, Vec3 fim, List<LivingEntity> alvos) {
        Vec3 coracao = v.coracao();
        double[] local = new double[3];
        double[] raio = new double[4];
        // coordenadas relativas ao coração; -3 = nenhuma região alcançada
        int regiao = regiaoDoSoco(acerto,
                origem.f_82479_ - coracao.f_82479_, origem.f_82480_ - coracao.f_82480_,
                origem.f_82481_ - coracao.f_82481_, comprimento,
                fim.f_82479_ - coracao.f_82479_, fim.f_82480_ - coracao.f_82480_,
                fim.f_82481_ - coracao.f_82481_, raio);
        boolean jaNaLista = alvos.contains(v);
        // A body already listed by another path still gets a mark, using region -2 in place of "no
        // region".
        if (regiao == -3) {
            if (!jaNaLista) return; // sem acerto real: nada é pego
            regiao = -2;
        }
        acerto.pontoNaSuperficie(regiao,
                origem.f_82479_ - coracao.f_82479_, origem.f_82480_ - coracao.f_82480_,
                origem.f_82481_ - coracao.f_82481_, local);
        double px = local[0] + coracao.f_82479_;
        double py = local[1] + coracao.f_82480_;
        double pz = local[2] + coracao.f_82481_;
        if (jaNaLista) {
            // já na lista: só guarda o ponto para o golpe
            marcar(jogador, v, regiao, px, py, pz);
            return;
        }
        // Interaction, attack and terrain checks run only for bodies not yet in the list.
        if (!ChampionsInstanceService.canInteract(jogador, v)) return;
        if (!TargetHelper.canAttack(jogador, v, comprimento)) return;
        if (jogador.m_284548_().m_45547_(new ClipContext(fim, new Vec3(px, py, pz),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador)).m_6662_()
                != HitResult.Type.MISS) return;
        marcar(jogador, v, regiao, px, py, pz);
        alvos.add(v);
    }

    /**
     * Qual região do corpo o soco encostou: lança um raio do ponto final em direção à origem;
     * se a primeira região atingida estiver ao alcance da origem, é ela; senão, cai para a
     * região cuja esfera alcança a origem.
     */
    static int regiaoDoSoco(VoragemAcerto acerto, double ox, double oy, double oz, double comprimento,
                            double fx, double fy, double fz, double[] raio) {
        double vx = ox - fx;
        double vy = oy - fy;
        double vz = oz - fz;
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Skips the ray when origin and end nearly coincide, which also avoids dividing by a
        // near-zero length.
        if (len > 1.0E-3) {
            int primeira = acerto.primeiroNoRaio(fx, fy, fz, vx / len, vy / len, vz / len,
                    len * 2.0D + comprimento, raio);
            // A first hit counts only if that region is within reach of the origin. Otherwise the
            // sphere query with radius comprimento decides, and may also return -3.
            if (primeira != -3 && acerto.dist(primeira, ox, oy, oz) <= comprimento) {
                return primeira;
            }
        }
        return acerto.naEsfera(ox, oy, oz, comprimento, null);
    }

    /** Se o jogador está ao alcance do corpo: pela marca deste tique, pelas regiões no ar ou pelas caixas. */
    public static boolean emAlcance(ServerPlayer jogador, LivingEntity alvo, double alcance) {
        if (alvo instanceof VoragemCorpoEntity v && !CORPOS.isEmpty()) {
            if (v.noAr()) {
                VoragemAcerto acerto = v.acerto();
                if (acerto != null) {
                    Marca m = MARCAS.get(jogador.m_20148_());
                    // Only a mark from this exact tick counts as in reach, whatever the current
                    // distance. acertoDoGolpe also accepts a mark one tick old.
                    if (m != null && m.corpo == v
                            && m.tique == v.m_9236_().m_46467_()) return true;
                    // sem marca: distância até a região mais próxima
                    Vec3 coracao = v.coracao();
                    return alcanceNoAr(acerto,
                            jogador.m_20185_() - coracao.f_82479_,
                            jogador.m_20186_() + jogador.m_20206_() * 0.5D - coracao.f_82480_,
                            jogador.m_20189_() - coracao.f_82481_,
                            jogador.m_20206_() * 0.5D, alcance);
                }
            }
            double[] d2 = new double[1];
            caixaPerto(v, jogador.m_20185_(), jogador.m_20186_() + jogador.m_20206_() * 0.5D,
                    jogador.m_20189_(), d2);
            return d2[0] <= alcance * alcance;
        }
        return false;
    }

    /** Alcance no ar: a região mais próxima menos a meia altura do jogador. */
    static boolean alcanceNoAr(VoragemAcerto acerto, double px, double py, double pz,
                               double meioTorso, double alcance) {
        return acerto.distMin(px, py, pz) - meioTorso <= alcance;
    }

    /**
     * A região do corpo que o golpe atingiu: pela marca do aperto, se recente; senão pela
     * posição da fonte direta do dano ou pela mira do atacante. Devolve -3 quando não está no
     * ar ou nada é atingido.
     *
     * @param pontoOut se não nulo (mín. 3), recebe o ponto do impacto em coordenadas MUNDO,
     *                 ou NaN quando não há ponto.
     */
    public static int acertoDoGolpe(VoragemCorpoEntity v, LivingEntity atacante,
                                    DamageSource fonte, double[] pontoOut) {
        if (pontoOut != null) {
            // Set first, so every early return leaves NaN in the output.
            pontoOut[0] = pontoOut[1] = pontoOut[2] = Double.NaN;
        }
        VoragemAcerto acerto = v.noAr() ? v.acerto() : null;
        if (acerto == null) return -3;
        // fonte direta diferente do atacante (ex.: projétil): vale a posição dela
        Entity atual = fonte == null ? null : fonte.m_7640_();
        // Marks are only consulted when the direct source is the attacker itself or absent.
        boolean dePerto = atual != null && atual != atacante;
        if (atacante != null && !dePerto) {
            Marca m = MARCAS.get(atacante.m_20148_());
            // marca do mesmo tique ou do anterior
            if (m != null && m.corpo == v
                    && v.m_9236_().m_46467_() - m.tique <= 1) {
                if (pontoOut != null) { pontoOut[0] = m.x; pontoOut[1] = m.y; pontoOut[2] = m.z; }
                return m.regiao;
            }
        }
        Vec3 coracao = v.coracao();
        double[] p = new double[3];
        double[] raio = new double[4];
        int regiao;
        if (dePerto) {
            double px = atual.m_20185_() - coracao.f_82479_;
            double py = atual.m_20186_() + atual.m_20206_() * 0.5D - coracao.f_82480_;
            double pz = atual.m_20189_() - coracao.f_82481_;
            // Looks for a region within a fixed radius of 3 around the source's centre.
            // Coordinates here stay relative to the heart until converted back below.
            regiao = acerto.naEsfera(px, py, pz, 3.0D, null);
            // With no region, -1 is passed just to fill p, and p is then overwritten with the
            // source point.
            acerto.pontoNaSuperficie(regiao == -3 ? -1 : regiao, px, py, pz, p);
            if (regiao == -3) {
                p[0] = px; p[1] = py; p[2] = pz; // sem região: o próprio ponto da fonte
            }
        } else {
            if (atacante == null) return -3;
            Vec3 olhos = atacante.m_146892_();
            Vec3 mira = atacante.m_20252_(1.0F);
            regiao = acerto.primeiroNoRaio(olhos.f_82479_ - coracao.f_82479_,
                    olhos.f_82480_ - coracao.f_82480_, olhos.f_82481_ - coracao.f_82481_,
                    mira.f_82479_, mira.f_82480_, mira.f_82481_, 512.0D, raio);
            if (regiao == -3) return regiao;
            p[0] = raio[1]; p[1] = raio[2]; p[2] = raio[3];
        }
        if (pontoOut != null) {
            pontoOut[0] = p[0] + coracao.f_82479_;
            pontoOut[1] = p[1] + coracao.f_82480_;
            pontoOut[2] = p[2] + coracao.f_82481_;
        }
        return regiao;
    }

    /**
     * Ponto do acerto marcado pelo aperto na Voragem no ar, em coordenadas MUNDO;
     * {@code null} sem marca recente. Só leitura.
     */
    public static double[] pontoDoAcerto(LivingEntity atacante, Entity golpeado) {
        if (atacante == null || !(golpeado instanceof VoragemCorpoEntity v) || !v.noAr()) return null;
        Marca m = MARCAS.get(atacante.m_20148_());
        // A fresh array is built from the mark each time, so callers can change it without
        // touching the stored mark.
        if (m == null || m.corpo != v
                || v.m_9236_().m_46467_() - m.tique > 1 || Double.isNaN(m.x)) return null;
        return new double[]{m.x, m.y, m.z};
    }
}
