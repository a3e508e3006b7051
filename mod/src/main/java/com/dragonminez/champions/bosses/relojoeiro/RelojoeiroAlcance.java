package com.dragonminez.champions.bosses.relojoeiro;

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

/** Corpos do relojoeiro como alvos de combate: hitbox, mira e acerto dos golpes do player. */
public final class RelojoeiroAlcance {
    private RelojoeiroAlcance() {}

    /**
     * Every registered body, checked for each strike; entrou and saiu keep it in step with the
     * bodies in the world.
     */
    private static final List<RelojoeiroCorpoEntity> CORPOS = new ArrayList<>();

    /**
     * A body registered twice is listed only once.
     */
    static void entrou(RelojoeiroCorpoEntity corpo) { if (!CORPOS.contains(corpo)) CORPOS.add(corpo); }

    static void saiu(RelojoeiroCorpoEntity corpo) {
        CORPOS.remove(corpo);
        // Drops every mark pointing at the leaving body, so no later lookup returns a body that is
        // gone.
        MARCAS.values().removeIf(m -> m.corpo == corpo);
    }

    static int quantos() { return CORPOS.size(); }

    private static boolean noAr(RelojoeiroCorpoEntity corpo) {
        // The mesh is used only when the body is in the air and its mesh is built; otherwise the
        // boxes apply.
        return corpo.noAr() && corpo.acerto().montado();
    }

    /** Distância² do ponto à caixa mais próxima (corpo + partes ativas). */
    static double dist2(RelojoeiroCorpoEntity corpo, double px, double py, double pz) {
        AABB c = corpo.m_20191_();
        double best = RelojoeiroForma.dist2Caixa(px, py, pz, c.f_82288_, c.f_82289_, c.f_82290_,
                c.f_82291_, c.f_82292_, c.f_82293_);
        // Only parts 0 and 1 are checked; null or inactive parts add nothing, and the result is
        // the smallest squared distance.
        for (int i = 0; i < 2; i++) {
            RelojoeiroParte part = corpo.parte(i);
            if (part == null || !part.ativa()) continue;
            AABB b = part.m_20191_();
            best = Math.min(best, RelojoeiroForma.dist2Caixa(px, py, pz, b.f_82288_, b.f_82289_,
                    b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_));
        }
        return best;
    }

    /**
     * Acumula nos alvos do player os corpos do relojoeiro (caixas no chão, malha no ar) a não
     * mais do que o comprimento de {@code dir} do ponto, com linha de visão livre.
     */
    public static void somar(ServerPlayer sp, Vec3 ponto, Vec3 dir, Vec3 ini,
                              List<LivingEntity> acumulador) {
        if (CORPOS.isEmpty()) return;
        // Reach is the length of dir, so dir need not be a unit vector.
        double alcance = dir.m_82553_();
        double a2 = alcance * alcance;
        for (RelojoeiroCorpoEntity corpo : CORPOS) {
            // Skips bodies in another level, dead ones and removed ones.
            if (corpo.m_9236_() != sp.m_9236_() || !corpo.m_6084_() || corpo.m_213877_()) continue;
            // Air bodies are handled before the duplicate check because somarNoAr must refresh the
            // mark even when the body is already a target.
            if (noAr(corpo)) {
                somarNoAr(sp, corpo, ponto, alcance, ini, acumulador);
                continue;
            }
            if (acumulador.contains(corpo)) continue;
            if (dist2(corpo, ponto.f_82479_, ponto.f_82480_, ponto.f_82481_) > a2) continue;
            if (!ChampionsInstanceService.canInteract(sp, corpo)) continue;
            if (!TargetHelper.canAttack(sp, corpo, alcance)) continue;
            // Sight is traced to the point of the nearest box closest to ini, not to its centre;
            // any block hit rejects the body.
            Vec3 alvo = pontoNoCorpo(corpo, ini);
            if (sp.m_284548_().m_45547_(
                    new ClipContext(ini, alvo, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp))
                    .m_6662_() != HitResult.Type.MISS) continue;
            acumulador.add(corpo);
        }
    }

    /**
     * Corpo no ar: o alvo é a região da malha acertada pelo golpe. Se o corpo já está entre os
     * alvos, só atualiza a marca do acerto.
     */
    private static void somarNoAr(ServerPlayer sp, RelojoeiroCorpoEntity corpo, Vec3 ponto,
                                   double alcance, Vec3 ini, List<LivingEntity> acumulador) {
        RelojoeiroAcerto acerto = corpo.acerto();
        double[] hit = new double[4];
        double[] onto = new double[3];
        int melhor = regiaoDoSoco(acerto, ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, alcance,
                ini.f_82479_, ini.f_82480_, ini.f_82481_, hit);
        if (melhor == -1) {
            // Nenhuma região ao alcance: só segue se o corpo já foi acertado.
            if (!acumulador.contains(corpo)) return;
            // Falls back to region 0 so the existing target's mark still moves to the current
            // tick.
            melhor = 0;
        }
        acerto.pontoNaSuperficie(melhor, ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, onto);
        // Already a target, so only the mark is refreshed; permission and sight were checked when
        // it was added.
        if (acumulador.contains(corpo)) {
            marcar(sp, corpo, melhor, onto[0], onto[1], onto[2]);
            return;
        }
        if (!ChampionsInstanceService.canInteract(sp, corpo)) return;
        if (!TargetHelper.canAttack(sp, corpo, alcance)) return;
        if (sp.m_284548_().m_45547_(
                new ClipContext(ini, new Vec3(onto[0], onto[1], onto[2]),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp))
                .m_6662_() != HitResult.Type.MISS) return;
        // The mark is written before adding, so emAlcance in the same tick finds it.
        marcar(sp, corpo, melhor, onto[0], onto[1], onto[2]);
        acumulador.add(corpo);
    }

    /**
     * Região acertada: primeiro pelo raio da origem até o ponto (estendido além do alcance),
     * aceito só se a região está ao alcance do ponto; senão, a região na esfera do alcance.
     */
    static int regiaoDoSoco(RelojoeiroAcerto acerto, double px, double py, double pz,
                             double alcance, double ox, double oy, double oz, double[] hitOut) {
        double dx = px - ox, dy = py - oy, dz = pz - oz;
        double comp = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int melhor = -1;
        // Skips the ray when origin and point nearly coincide, which avoids dividing by almost
        // zero. Ray length: comp 3 and alcance 4 give 10.
        if (comp > 1.0e-3) melhor = acerto.primeiroNoRaio(ox, oy, oz, dx / comp, dy / comp,
                dz / comp, comp * 2.0 + alcance, hitOut);
        // A ray hit counts only if that region lies within reach of the point itself.
        if (melhor != -1 && acerto.distRegiao(melhor, px, py, pz) <= alcance) return melhor;
        return acerto.naEsfera(px, py, pz, alcance);
    }

    private static Vec3 pontoNoCorpo(RelojoeiroCorpoEntity corpo, Vec3 ini) {
        AABB c = corpo.m_20191_();
        double best = Double.MAX_VALUE;
        AABB a = c;
        AABB[] opcoes = {c,
                corpo.parte(0) != null && corpo.parte(0).ativa() ? corpo.parte(0).m_20191_() : null,
                corpo.parte(1) != null && corpo.parte(1).ativa() ? corpo.parte(1).m_20191_() : null};
        for (AABB b : opcoes) {
            if (b == null) continue;
            double d = RelojoeiroForma.dist2Caixa(ini.f_82479_, ini.f_82480_, ini.f_82481_,
                    b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
            // Strict less-than keeps the earlier box on a tie, so the main box wins over equally
            // near parts.
            if (d < best) { best = d; a = b; }
        }
        // Clamping ini into the box gives its nearest point; if ini is inside, ini itself is
        // returned.
        return new Vec3(
                Math.max(a.f_82288_, Math.min(a.f_82291_, ini.f_82479_)),
                Math.max(a.f_82289_, Math.min(a.f_82292_, ini.f_82480_)),
                Math.max(a.f_82290_, Math.min(a.f_82293_, ini.f_82481_)));
    }

    /**
     * Se o alvo é um corpo do relojoeiro ao alcance do player. No ar vale a marca do tique atual
     * ou a distância à malha; no chão, a distância às caixas.
     */
    public static boolean emAlcance(ServerPlayer sp, LivingEntity alvo, double alcance) {
        if (!(alvo instanceof RelojoeiroCorpoEntity corpo) || CORPOS.isEmpty()) return false;
        if (noAr(corpo)) {
            Marca marca = MARCAS.get(sp.m_20148_());
            // A mark counts here only in the exact same game tick.
            if (marca != null && marca.corpo == corpo && marca.tique == corpo.m_9236_().m_46467_())
                return true; // já acertado neste tique
            return alcanceNoAr(corpo.acerto(), sp.m_20185_(), sp.m_20186_() + sp.m_20206_() * 0.5,
                    sp.m_20189_(), sp.m_20206_() * 0.5, alcance);
        }
        return dist2(corpo, sp.m_20185_(), sp.m_20186_() + sp.m_20206_() * 0.5, sp.m_20189_())
                <= alcance * alcance;
    }

    /** Alcance no ar: distância mínima à malha, descontada a meia altura do player. */
    static boolean alcanceNoAr(RelojoeiroAcerto acerto, double px, double py, double pz,
                                double meiaAltura, double alcance) {
        // distMin 5, half height 0.9 and alcance 4.1 give 4.1 ≤ 4.1, so it is in reach.
        return acerto.distMin(px, py, pz) - meiaAltura <= alcance;
    }

    /** Guarda o acerto do player no tique atual. */
    static void marcar(LivingEntity sp, RelojoeiroCorpoEntity corpo, int regiao, double px, double py, double pz) {
        // One mark per player UUID, and each call overwrites the last; a null entity stores
        // nothing.
        if (sp != null) MARCAS.put(sp.m_20148_(),
                new Marca(corpo, regiao, corpo.m_9236_().m_46467_(), px, py, pz));
    }

    /**
     * Região acertada no ar por um golpe. Reutiliza a marca recente do player; senão decide pela
     * malha: em volta da fonte direta do dano ou pelo raio do olhar.
     *
     * {@code ponto} recebe o ponto de acerto (x, y, z) e o tipo da região.
     */
    public static int acertoDoGolpe(RelojoeiroCorpoEntity corpo, LivingEntity alvo, DamageSource fonte,
                                    double[] ponto) {
        // ponto needs at least 4 slots; the defaults are a NaN point and type 1.0.
        if (ponto != null) { ponto[0] = Double.NaN; ponto[1] = Double.NaN; ponto[2] = Double.NaN;
            ponto[3] = 1.0D; }
        if (!noAr(corpo)) return -1;
        if (alvo != null) {
            Marca marca = MARCAS.get(alvo.m_20148_());
            if (marca != null && marca.corpo == corpo
                    && corpo.m_9236_().m_46467_() - marca.tique <= 1L) {
                if (ponto != null) { ponto[0] = marca.x; ponto[1] = marca.y; ponto[2] = marca.z;
                    ponto[3] = RelojoeiroAcerto.tipo(marca.regiao); }
                return marca.regiao;
            }
        }
        RelojoeiroAcerto acerto = corpo.acerto();
        Entity direto = fonte == null ? null : fonte.m_7640_();
        int regiao;
        double[] onto = new double[3];
        // A direct source other than the target, such as a projectile, picks the region within
        // radius 3 of its centre, and region 0 if none.
        if (direto != null && direto != alvo) {
            double px = direto.m_20185_();
            double py = direto.m_20186_() + direto.m_20206_() * 0.5;
            double pz = direto.m_20189_();
            double raio = 3.0;
            regiao = acerto.naEsfera(px, py, pz, raio);
            if (regiao == -1) regiao = 0;
            acerto.pontoNaSuperficie(regiao, px, py, pz, onto);
        } else if (alvo != null) {
            // Sem fonte direta: raio pelo olhar.
            Vec3 eye = alvo.m_146892_();
            Vec3 look = alvo.m_20252_(1.0F);
            double[] hit = new double[4];
            regiao = acerto.primeiroNoRaio(eye.f_82479_, eye.f_82480_, eye.f_82481_, look.f_82479_,
                    look.f_82480_, look.f_82481_, 8.0 * 64.0, hit);
            if (regiao == -1) {
                regiao = 0;
                acerto.pontoNaSuperficie(regiao, eye.f_82479_, eye.f_82480_, eye.f_82481_, onto);
            } else {
                onto[0] = hit[1]; onto[1] = hit[2]; onto[2] = hit[3];
            }
        } else return 0;
        if (ponto != null) { ponto[0] = onto[0]; ponto[1] = onto[1]; ponto[2] = onto[2];
            ponto[3] = RelojoeiroAcerto.tipo(regiao); }
        return regiao;
    }

    /**
     * Ponto do corpo acertado pelo golpe recente do atirador, lido da marca; {@code null} se não
     * há marca válida.
     */
    public static double[] pontoDoAcerto(Entity atirador,
                                          RelojoeiroCorpoEntity corpo) {
        if (atirador == null || corpo == null || !noAr(corpo)) return null;
        Marca marca = MARCAS.get(atirador.m_20148_());
        if (marca == null || marca.corpo != corpo
                || corpo.m_9236_().m_46467_() - marca.tique > 1L) return null;
        return Double.isNaN(marca.x) ? null : new double[]{marca.x, marca.y, marca.z};
    }

    /** Último acerto por player: corpo, região, tique e ponto. */
    private static final Map<UUID, Marca> MARCAS = new HashMap<>();

    /** Um acerto no corpo no ar, guardado com o ponto pelo qual o golpe entrou. */
    private record Marca(RelojoeiroCorpoEntity corpo, int regiao, long tique,
                         double x, double y, double z) {}
}
