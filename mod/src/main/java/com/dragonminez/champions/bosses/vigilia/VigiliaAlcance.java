package com.dragonminez.champions.bosses.vigilia;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Alcance de combate contra a Vigília. Guarda os corpos ativos e, por jogador, a região
 * marcada no último soco, para que {@link #regiaoDoGolpe} e {@link #acertoDoGolpe} usem a
 * mesma região que o alcance aprovou.
 */
public final class VigiliaAlcance {

    /** Região reservada para a pupila/olho principal. */
    public static final int PUPILA = -1;

    private VigiliaAlcance() {}

    /**
     * Kept as a list, so entrou must refuse duplicates. remove drops only one occurrence, and a
     * second copy would keep a departed body in play.
     */
    private static final List<VigiliaCorpoEntity> CORPOS = new ArrayList<>();
    /** jogador -> último corpo cuja região foi calculada no soco (e em que tique). */
    private static final Map<UUID, Marca> MARCAS = new HashMap<>();

    private record Marca(VigiliaCorpoEntity corpo, int regiao, long tique,
                         double x, double y, double z) {}

    static void entrou(VigiliaCorpoEntity corpo) {
        // Adding the same body twice has no effect.
        if (!CORPOS.contains(corpo)) CORPOS.add(corpo);
    }

    static void saiu(VigiliaCorpoEntity corpo) {
        CORPOS.remove(corpo);
        // Marks are matched by identity, so any mark still pointing at a removed body is dropped.
        // acertoDoGolpe and pontoDoAcerto then never report it.
        MARCAS.values().removeIf(m -> m.corpo == corpo);
    }

    static int quantos() {
        return CORPOS.size();
    }

    static void marcar(LivingEntity player, VigiliaCorpoEntity corpo, int regiao) {
        // NaN coordinates mean the mark has no point, and pontoDoAcerto returns null for it.
        marcar(player, corpo, regiao, Double.NaN, Double.NaN, Double.NaN);
    }

    static void marcar(LivingEntity player, VigiliaCorpoEntity corpo, int regiao,
                       double x, double y, double z) {
        if (player != null) {
            // The tick is read from the body's level, so the freshness checks compare against that
            // same clock.
            MARCAS.put(player.m_20148_(), new Marca(corpo, regiao, corpo.m_9236_().m_46467_(), x, y, z));
        }
    }

    private static double dist2(AABB b, double x, double y, double z) {
        return VigiliaForma.dist2Caixa(x, y, z, b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_,
                b.f_82293_);
    }

    /** corpo + parte mais próxima do ponto ({@link #PUPILA} se o corpo ganha). */
    private static int maisPerto(VigiliaCorpoEntity corpo, double x, double y, double z, double[] out) {
        int melhor = PUPILA;
        // The body box is the baseline. A part wins only when strictly closer, so ties keep
        // PUPILA. Null or inactive slots among the 18 are skipped.
        double d2 = dist2(corpo.m_20191_(), x, y, z);
        for (int i = 0; i < 18; i++) {
            VigiliaParte parte = corpo.parte(i);
            if (parte == null || !parte.ativa()) continue;
            double dd = dist2(parte.m_20191_(), x, y, z);
            if (dd < d2) {
                d2 = dd;
                melhor = i;
            }
        }
        out[0] = d2;
        return melhor;
    }

    private static AABB caixa(VigiliaCorpoEntity corpo, int regiao) {
        VigiliaParte parte = regiao >= 0 ? corpo.parte(regiao) : null;
        // PUPILA, a missing part or an inactive part all fall back to the body's own box.
        return parte == null || !parte.ativa() ? corpo.m_20191_() : parte.m_20191_();
    }

    /**
     * Soma ao {@code out} os corpos da Vigília atingíveis pela linha de ataque.
     * {@code fim} é o ponto de onde se testa a oclusão por blocos.
     */
    public static void somar(ServerPlayer player, Vec3 eye, Vec3 look, Vec3 fim, List<LivingEntity> out) {
        if (CORPOS.isEmpty()) return;
        double comprimento = look.m_82553_();
        // Squared distances avoid a square root. For example, a look vector of length 3 accepts a
        // squared distance of up to 9.
        double comprimento2 = comprimento * comprimento;
        double[] d1 = new double[1];
        double[] st = new double[4];
        double[] ponto = new double[3];
        for (VigiliaCorpoEntity corpo : CORPOS) {
            if (corpo.m_9236_() != player.m_9236_() || !corpo.m_6084_() || corpo.m_213877_()) continue;
            if (corpo.noAr()) {
                somarNoAr(player, corpo, eye, comprimento, fim, out, st, ponto);
                continue;
            }
            int regiao = maisPerto(corpo, eye.f_82479_, eye.f_82480_, eye.f_82481_, d1);
            if (d1[0] > comprimento2) continue;
            // Já está na lista: só registra a região.
            if (out.contains(corpo)) {
                marcar(player, corpo, regiao);
                continue;
            }
            if (!ChampionsInstanceService.canInteract(player, corpo)) continue;
            if (!TargetHelper.canAttack(player, corpo, comprimento)) continue;
            // Oclusão: de fim até o ponto da caixa da região mais próximo dele.
            AABB b = caixa(corpo, regiao);
            // Clamping fim into the box gives the box point closest to it. For a box spanning x
            // 0..2 and fim.x 5, the result is x 2.
            Vec3 pontoBloqueio = new Vec3(
                    Math.max(b.f_82288_, Math.min(b.f_82291_, fim.f_82479_)),
                    Math.max(b.f_82289_, Math.min(b.f_82292_, fim.f_82480_)),
                    Math.max(b.f_82290_, Math.min(b.f_82293_, fim.f_82481_)));
            BlockHitResult bloco = player.m_284548_().m_45547_(new ClipContext(
                    fim, pontoBloqueio, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Any block collider between the two points blocks the hit.
            if (bloco.m_6662_() != HitResult.Type.MISS) continue;
            marcar(player, corpo, regiao);
            out.add(corpo);
        }
    }

    /**
     * No ar, a região é a que o soco acerta, calculada por {@link #regiaoDoSoco}; o ponto marcado
     * é o ponto na superfície dessa região.
     */
    private static void somarNoAr(ServerPlayer player, VigiliaCorpoEntity corpo, Vec3 eye, double alcance,
                                  Vec3 fim, List<LivingEntity> out, double[] st, double[] ponto) {
        VigiliaAcerto acerto = corpo.acerto();
        int regiao = regiaoDoSoco(acerto, eye.f_82479_, eye.f_82480_, eye.f_82481_, alcance,
                fim.f_82479_, fim.f_82480_, fim.f_82481_, st);
        boolean jaNaLista = out.contains(corpo);
        // Nada acertado: só conta se o corpo já entrou na lista por outro caminho.
        if (regiao == -3) {
            if (!jaNaLista) return;
            regiao = PUPILA;
        }
        acerto.pontoNaSuperficie(regiao, eye.f_82479_, eye.f_82480_, eye.f_82481_, ponto);
        if (jaNaLista) {
            marcar(player, corpo, regiao, ponto[0], ponto[1], ponto[2]);
            return;
        }
        if (!ChampionsInstanceService.canInteract(player, corpo)) return;
        if (!TargetHelper.canAttack(player, corpo, alcance)) return;
        BlockHitResult bloco = player.m_284548_().m_45547_(new ClipContext(
                fim, new Vec3(ponto[0], ponto[1], ponto[2]), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (bloco.m_6662_() != HitResult.Type.MISS) return;
        marcar(player, corpo, regiao, ponto[0], ponto[1], ponto[2]);
        out.add(corpo);
    }

    /**
     * Qual parte o soco do jogador acerta.
     *
     * <p>Primeiro um raio da origem na direção do ponto do soco; vale a parte que ele acerta se
     * estiver dentro do alcance. Senão, a parte dentro da esfera de alcance em volta do ponto.</p>
     */
    static int regiaoDoSoco(VigiliaAcerto acerto, double sx, double sy, double sz, double alcance,
                            double ox, double oy, double oz, double[] save) {
        double dx = sx - ox, dy = sy - oy, dz = sz - oz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the two points nearly coincide, the direction cannot be normalised, so only the
        // sphere test is used.
        if (d > 1.0E-3) {
            double nx = dx / d, ny = dy / d, nz = dz / d;
            // For example, d = 2 and alcance = 3 gives a ray of 7. The part found must still lie
            // within alcance of the strike point.
            double range = d * 2.0 + alcance;
            int parte = acerto.primeiroNoRaio(ox, oy, oz, nx, ny, nz, range, save);
            if (parte != -3 && acerto.dist(parte, sx, sy, sz) <= alcance) return parte;
        }
        return acerto.naEsfera(sx, sy, sz, alcance, null);
    }

    /**
     * Se o jogador está ao alcance do corpo. No ar, vale a marca deste tique ou a distância mínima
     * até o envelope; no chão, a distância até o corpo ou a parte mais próxima.
     */
    public static boolean emAlcance(ServerPlayer player, LivingEntity corpo, double alcance) {
        if (!(corpo instanceof VigiliaCorpoEntity vig) || CORPOS.isEmpty()) return false;
        if (vig.noAr()) {
            // Já marcado neste tique pelo soco: está ao alcance.
            Marca marca = MARCAS.get(player.m_20148_());
            // A swing already approved in somar this tick passes even if the envelope test below
            // would fail.
            if (marca != null && marca.corpo == vig && marca.tique == vig.m_9236_().m_46467_()) return true;

            // The player's centre is tested. Half the height is subtracted in alcanceNoAr, so a
            // height of 1.8 gives 0.9.
            return alcanceNoAr(vig.acerto(), player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5,
                    player.m_20189_(), player.m_20206_() * 0.5, alcance);
        }
        double[] d2 = new double[1];
        maisPerto(vig, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(), d2);
        return d2[0] <= alcance * alcance;
    }

    /** Distância mínima ao envelope, menos o meio corpo de quem pergunta, dentro do alcance. */
    static boolean alcanceNoAr(VigiliaAcerto acerto, double ox, double oy, double oz, double corpo, double alcance) {
        return acerto.distMin(ox, oy, oz) - corpo <= alcance;
    }

    public static int regiaoDoGolpe(VigiliaCorpoEntity corpo, LivingEntity alvo, DamageSource source) {
        return acertoDoGolpe(corpo, alvo, source, null);
    }

    /**
     * Qual região o golpe acertou de fato.
     *
     * @param out onde devolver o ponto ({@code {x,y,z,tipo}}); x, y e z ficam NaN e tipo 1.0
     *     quando não há ponto.
     */
    public static int acertoDoGolpe(VigiliaCorpoEntity corpo, LivingEntity alvo, DamageSource source, double[] out) {
        // Defaults are set first so that every return path leaves out filled in.
        if (out != null) { out[0] = Double.NaN; out[1] = Double.NaN; out[2] = Double.NaN; out[3] = 1.0; }
        // Marca recente deste jogador neste corpo: vale a região marcada no soco.
        if (alvo != null) {
            Marca marca = MARCAS.get(alvo.m_20148_());
            // A mark stays valid for its own tick and the next one, so damage applied a tick later
            // still uses the punched region.
            if (marca != null && marca.corpo == corpo && corpo.m_9236_().m_46467_() - marca.tique <= 1L) {
                if (out != null) { out[0] = marca.x; out[1] = marca.y; out[2] = marca.z;
                    out[3] = VigiliaAcerto.tipo(marca.regiao); }
                return VigiliaAcerto.regiaoDoDano(marca.regiao);
            }
        }
        if (!corpo.noAr()) return regiaoAntiga(corpo, alvo, source);

        VigiliaAcerto acerto = corpo.acerto();
        Entity causador = source == null ? null : source.m_7640_();
        // Sem marca: um disparo conta onde bateu; o resto, onde a vista do alvo cruza o corpo.
        double[] st = new double[4];
        // When the source's causer is not the target, the region is taken within 3 blocks of the
        // causer's centre.
        if (causador != null && causador != alvo) {
            double cx = causador.m_20185_(), cy = causador.m_20186_() + causador.m_20206_() * 0.5, cz = causador.m_20189_();
            int r = acerto.naEsfera(cx, cy, cz, 3.0, null);
            if (r == -3) r = PUPILA;
            if (out != null) {
                double[] p = new double[3];
                acerto.pontoNaSuperficie(r, cx, cy, cz, p);
                out[0] = p[0]; out[1] = p[1]; out[2] = p[2];
                out[3] = VigiliaAcerto.tipo(r);
            }
            return VigiliaAcerto.regiaoDoDano(r);
        }
        // With no causer and no target there is nothing to aim from.
        if (alvo == null) return PUPILA;

        Vec3 origem = alvo.m_146892_();
        Vec3 vista = alvo.m_20252_(1.0F);
        int r = acerto.primeiroNoRaio(origem.f_82479_, origem.f_82480_, origem.f_82481_, vista.f_82479_,
                vista.f_82480_, vista.f_82481_, 512.0, st);
        if (r == -3) r = PUPILA;
        else if (out != null) { out[0] = st[1]; out[1] = st[2]; out[2] = st[3]; }
        if (out != null) out[3] = VigiliaAcerto.tipo(r);
        return VigiliaAcerto.regiaoDoDano(r);
    }

    /** Caminho do chão: pelas caixas AABB do corpo e das partes. */
    private static int regiaoAntiga(VigiliaCorpoEntity corpo, LivingEntity alvo, DamageSource source) {
        double[] d2 = new double[1];
        Entity causador = source == null ? null : source.m_7640_();
        if (causador != null && causador != alvo) {
            int r = maisPerto(corpo, causador.m_20185_(), causador.m_20186_() + causador.m_20206_() * 0.5,
                    causador.m_20189_(), d2);
            // 9.0 is 3 squared, the same 3-block radius the air path uses.
            return d2[0] <= 9.0 ? r : PUPILA;
        }
        if (alvo == null) return PUPILA;
        Vec3 origem = alvo.m_146892_();
        Vec3 vista = alvo.m_20252_(1.0F);
        int melhor = PUPILA;
        AABB box = corpo.m_20191_();
        double raio = VigiliaForma.raioNaCaixa(origem.f_82479_, origem.f_82480_, origem.f_82481_, vista.f_82479_,
                vista.f_82480_, vista.f_82481_, box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_,
                box.f_82293_, 512.0);
        // A negative value is a miss. Using MAX_VALUE lets any part the ray hits win.
        if (raio < 0) raio = Double.MAX_VALUE;
        for (int i = 0; i < 18; i++) {
            VigiliaParte parte = corpo.parte(i);
            if (parte == null || !parte.ativa()) continue;
            AABB b = parte.m_20191_();
            double dd = VigiliaForma.raioNaCaixa(origem.f_82479_, origem.f_82480_, origem.f_82481_, vista.f_82479_,
                    vista.f_82480_, vista.f_82481_, b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_,
                    b.f_82293_, 512.0);
            // A part is chosen only when the ray reaches it strictly before the body box or the
            // current best.
            if (dd >= 0 && dd < raio) { raio = dd; melhor = i; }
        }
        return melhor;
    }

    /**
     * Ponto onde o golpe encostou, só para corpo no ar com marca recente que tenha ponto;
     * senão {@code null}.
     */
    public static double[] pontoDoAcerto(LivingEntity alvo, Entity entidade) {
        if (alvo == null || !(entidade instanceof VigiliaCorpoEntity corpo) || !corpo.noAr()) return null;
        Marca marca = MARCAS.get(alvo.m_20148_());
        // Ground marks have NaN coordinates and yield no point.
        if (marca == null || marca.corpo != corpo
                || corpo.m_9236_().m_46467_() - marca.tique > 1L || Double.isNaN(marca.x)) return null;
        return new double[]{marca.x, marca.y, marca.z};
    }
}
