package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.champions.divino.patamar2.servidor.PrimitivasII;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoGolpe;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.server.events.QuestPartyGuard;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * DUPLO_APANHA: os Duplos de um dono são apanhados por socos, golpes corpo a corpo, projéteis e explosões
 * de oponentes, e a sessão do dono é avisada.
 */
public final class DivinoDuplos {

    /** Intervalo mínimo entre dois acertos do mesmo atacante no mesmo Duplo. */
    static final long JANELA_MS = 200L;
    /** Margem da busca de projéteis nos tiques comuns. */
    private static final double BUSCA_PROJETIL = 6.0D;
    /** A cada quantos tiques a busca de projéteis é alargada. */
    private static final int FEIXE_TIQUES = 4;

    private DivinoDuplos() {}

    /** Acertos já contados num Duplo: último instante por atacante e projéteis já vistos. */
    static final class Acertos {
        final Map<UUID, Long> ultimo = new HashMap<>(4);
        final Set<UUID> projeteis = new HashSet<>(8);
    }
    private static final Map<String, Acertos> ACERTOS = new HashMap<>();

    /** Esquece os acertos de todos os Duplos do dono. */
    static void limpar(UUID dono) {
        if (dono != null && !ACERTOS.isEmpty()) {
            // Keys are "owner|id", so the owner plus the separator selects only this owner's
            // Duplos.
            String p = dono + "|";
            ACERTOS.keySet().removeIf(k -> k.startsWith(p));
        }
    }

    static void limparTudo() { ACERTOS.clear(); }

    private static boolean ligado(boolean pvp) {
        return PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.DUPLO_APANHA, pvp);
    }

    public static void soco(ServerPlayer dono, double alcance, boolean heavy) {
        if (dono == null || GanchosServidor.semDuplos()) return;
        try { noArco(dono, dono.m_20154_(), alcance, heavy); }
        catch (RuntimeException | LinkageError e) { DivinoServico.falha("duploSoco", e instanceof RuntimeException r ? r : new IllegalStateException(e)); }
    }

    /** Golpe confirmado: melee apanha Duplos no arco do atacante; projéteis de ki contam pela explosão. */
    static void confirmado(LivingEntity atacante, LivingEntity alvo, BigDecimal bruto, DamageSource source,
                           String temporaria) {
        if (GanchosServidor.semDuplos() || atacante == null || alvo == null) return;
        try {
            Entity direto = source == null ? null : source.m_7640_();
            if (!(direto instanceof AbstractKiProjectile projetil)) {
                GolpeDivino golpe = DivinoDano.golpe(atacante, alvo, source, temporaria, bruto,
                        atacante instanceof ServerPlayer && alvo instanceof ServerPlayer);
                // Hits from the mechanic itself, and anything not melee, catch no Duplo here.
                if (golpe.daMecanica() || !golpe.corpoACorpo()) return;
                // Grabs never catch Duplos.
                if (golpe.tipo() == TipoGolpe.AGARRAO) return;
                // O alcance vai do olho do atacante até a caixa do alvo.
                Vec3 ols = atacante.m_146892_();
                // Reach is measured from the attacker's eye to the nearest point of the target's
                // box.
                double dist = distancia(ols, alvo.m_20191_());
                if (atacante instanceof Mob monte) {
                    // For mobs the larger value wins. The inner value is clamped at zero so a
                    // negative number gives 0, not NaN.
                    dist = Math.max(dist, Math.sqrt(Math.max(0.0D, monte.m_142593_(alvo))));
                }
                // The arc is aimed from the eye at the target's box centre, not along the view
                // direction.
                noArco(atacante, alvo.m_20191_().m_82399_().m_82546_(ols), dist, golpe.forte());
                return;
            }
            // Ki projectiles are counted only through the explosion radius.
            explosao(projetil, atacante, alvo);
        } catch (RuntimeException | LinkageError e) { DivinoServico.falha("duploGolpe", e instanceof RuntimeException r ? r : new IllegalStateException(e)); }
    }

    /* ----- soco ----- */

    private static void noArco(LivingEntity atacante, Vec3 olhar, double alcance, boolean heavy) {
        // Also rejects NaN reach.
        if (!(alcance > 0.0D) || !ligado(atacante instanceof Player)) return;
        double arco = heavy ? PveCleave.config().fistHeavyArcDegrees() : PveCleave.config().fistArcDegrees();
        Vec3 ols = atacante.m_146892_();
        for (Ctx ctx : DivinoServico.contextos()) {
            GanchosServidor.Dono dono = comDuplos(ctx, atacante);
            if (dono == null || !podeAcertar(atacante, ctx.jogador)) continue;
            // Iterates a copy so the loop does not see changes to the list made while it runs.
            for (GanchosServidor.Duplo duplo : List.copyOf(dono.duplos)) {
                AABB caixa = caixa(ctx.jogador, duplo);
                // A Duplo needs to be inside the arc, with no block collider between the eye and
                // its box centre.
                if (PveCleave.inArc(ols, olhar, caixa, alcance, arco) && !parede(atacante, ols, caixa)) {
                    apanhou(ctx, duplo, atacante.m_20148_(), null, heavy);
                }
            }
        }
    }

    /* ----- projéteis ----- */

    /** Procura projéteis que atravessaram os Duplos do dono; de tempos em tempos a busca é alargada. */
    static void passo(Ctx ctx, GanchosServidor.Dono dono) {
        if (dono.duplos.isEmpty()) return;
        if (!(ctx.jogador.m_9236_() instanceof ServerLevel nivel)) return;
        // The non-PvP switch gates the whole pass; each attacker is checked again below.
        if (!ligado(false)) return;
        // Every fourth game tick (0, 4, 8...) the search grows from 6 to 32 blocks around each
        // Duplo.
        boolean ampla = nivel.m_46467_() % FEIXE_TIQUES == 0;
        for (GanchosServidor.Duplo duplo : List.copyOf(dono.duplos)) {
            AABB caixa = caixa(ctx.jogador, duplo);
            for (Projectile p : nivel.m_45976_(Projectile.class,
                    caixa.m_82400_(ampla ? 32.0D : BUSCA_PROJETIL))) {
                // Skips projectiles with no living owner, ones shot by the owner, ones that did
                // not cross the box, and attackers that are not allowed.
                if (!(p.m_19749_() instanceof LivingEntity atacante) || atacante == ctx.jogador
                        || !atravessou(p, caixa) || !ligado(atacante instanceof Player)
                        || !podeAcertar(atacante, ctx.jogador)) continue;
                apanhou(ctx, duplo, atacante.m_20148_(), p.m_20148_(), false);
            }
        }
    }

    /** Se o projétil cruzou a caixa desde o tique anterior; feixes de ki contam por todo o comprimento. */
    static boolean atravessou(Projectile p, AABB caixa) {
        // The box is grown by half the projectile's width.
        double raio = p.m_20205_() * 0.5D;
        Vec3 agora = p.m_20182_();
        Vec3 ontem = new Vec3(p.f_19854_, p.f_19855_, p.f_19856_);
        if (p instanceof AbstractKiProjectile ki) {
            // Healing or non-firing ki never counts.
            if (ki.isHeal() || !ki.isFiring()) return false;
            // Wave e Laser partem da posição e seguem para a frente até o próprio comprimento.
            float len = p instanceof KiWaveEntity w ? w.getBeamLength()
                    : p instanceof KiLaserEntity l ? l.getBeamLength() : 0F;
            // Beams are tested from their position forward along their rotation for the beam
            // length, instead of along last tick's motion.
            if (len > 0F) { ontem = agora; agora = ontem.m_82549_(Vec3.m_82498_(p.m_146909_(), p.m_146908_()).m_82490_(len)); }
        } else if (ontem.m_82557_(agora) < 0.0025D) return false; // projétil parado não conta
        return cruza(caixa.m_82400_(raio), ontem, agora);
    }

    static boolean cruza(AABB caixa, Vec3 de, Vec3 para) {
        // Either endpoint inside the box counts, even without a clip result.
        return caixa.m_82390_(de) || caixa.m_82390_(para) || caixa.m_82371_(de, para).isPresent();
    }

    /** Explosão de ki (sem feixes): apanha os Duplos que estão tão perto quanto o alvo. */
    private static void explosao(AbstractKiProjectile p,
                                 LivingEntity atacante, LivingEntity alvo) {
        if (p instanceof KiWaveEntity
                || p instanceof KiLaserEntity) return;
        if (p.isHeal() || !ligado(atacante instanceof Player)) return;
        Vec3 centro = p.m_20182_();
        // Radius is half the projectile width plus its distance to the target's box. Width 1.0
        // with the target 2.5 away gives 3.0.
        double raio = p.m_20205_() * 0.5D + distancia(centro, alvo.m_20191_());
        for (Ctx ctx : DivinoServico.contextos()) {
            GanchosServidor.Dono dono = comDuplos(ctx, atacante);
            if (dono == null || !podeAcertar(atacante, ctx.jogador)) continue;
            for (GanchosServidor.Duplo duplo : List.copyOf(dono.duplos)) {
                if (distancia(centro, caixa(ctx.jogador, duplo)) <= raio) {
                    apanhou(ctx, duplo, atacante.m_20148_(), p.m_20148_(), false);
                }
            }
        }
    }

    /* ----- acertos ----- */

    private static void apanhou(Ctx ctx, GanchosServidor.Duplo duplo, UUID atacante, UUID projectil, boolean heavy) {
        long agora = DivinoServico.agora();
        // Deduplicates before the hook and before the mechanic is told.
        if (!conta(ctx.jogador.m_20148_(), duplo.id(), atacante, projectil, agora)) return;
        GanchosServidor.duploApanhou(ctx.jogador.m_20148_(), duplo.id(), heavy);
        // Uses the same instant as the deduplication.
        ctx.agora = agora;
        try { avisar(ctx, ctx.sessao, duplo.id(), heavy); }
        catch (RuntimeException e) { DivinoServico.falha("duploApanhou", e); }
    }

    /** Liga o tipo do estado ao da mecânica da sessão. */
    private static <S> void avisar(Ctx ctx, SessaoDivina<S> s, String id, boolean forte) {
        s.mecanica.aoDuploApanhou(ctx, s.estado, id, forte);
    }

    /** Cada projétil conta uma vez por Duplo; o mesmo atacante só de {@link #JANELA_MS} em {@link #JANELA_MS}. */
    static boolean conta(UUID dono, String id, UUID atacante, UUID projectil, long agora) {
        // Over 64 entries, every call prunes keys whose Duplo no longer exists or whose key does
        // not parse.
        if (ACERTOS.size() > 64) ACERTOS.keySet().removeIf(DivinoDuplos::saiu);
        // Keys are "owner|id"; limpar depends on this format.
        Acertos a = ACERTOS.computeIfAbsent(dono + "|" + id, k -> new Acertos());
        // Projectiles skip the per-attacker window. Each projectile UUID counts once per Duplo,
        // and the set stays until the entry is removed.
        if (projectil != null) return a.projeteis.add(projectil);
        Long antes = a.ultimo.get(atacante);
        // Last hit at 1000: 1150 is rejected, 1200 counts. A time earlier than the stored one
        // counts and resets it.
        if (antes != null && agora - antes < JANELA_MS && agora >= antes) return false;
        a.ultimo.put(atacante, agora);
        return true;
    }

    private static boolean saiu(String chave) {
        int corte = chave.indexOf('|');
        try { return GanchosServidor.duplo(UUID.fromString(chave.substring(0, corte)), chave.substring(corte + 1)) == null; }
        catch (RuntimeException e) { return true; } // chave inválida sai
    }

    /** Golpe forte de um oponente contra o dono: diz se há golpe forte vindo que os Duplos interceptam. */
    static boolean intercepta(LivingEntity fonte, ServerPlayer vitima, BigDecimal dano, DamageSource source, String temporaria) {
        if (GanchosServidor.semDuplos() || fonte == null || fonte == vitima) return false;
        // Never intercepts during a deferred charge or a divine hit.
        if (DivinoDano.emCobrancaAdiada() || DivinoDano.emGolpeDivino()) return false;
        if (!LinhagemServico.oponente(fonte, vitima)) return false;
        boolean pvp = fonte instanceof ServerPlayer;
        GolpeDivino golpe = DivinoDano.golpe(fonte, vitima, source, temporaria, dano, pvp);
        // Only strong hits qualify; an ability name containing "ultimate", in any case, is passed
        // as a flag.
        if (!golpe.forte()) return false;
        return DivinoServico.golpeForteVindo(fonte, vitima,
                golpe.habilidade().toLowerCase(Locale.ROOT).contains("ultimate")) != null;
    }

    /** O dono só conta se estiver vivo, no mesmo nível do atacante e tiver Duplos. */
    private static GanchosServidor.Dono comDuplos(Ctx ctx, LivingEntity atacante) {
        // Skips an owner who is the attacker, removed, dead, or in a different level.
        if (ctx.jogador == atacante || ctx.jogador.m_213877_() || !ctx.jogador.m_6084_()
                || ctx.jogador.m_9236_() != atacante.m_9236_()) return null;
        GanchosServidor.Dono dono = GanchosServidor.donoSe(ctx.jogador.m_20148_());
        return dono == null || dono.duplos.isEmpty() ? null : dono;
    }

    /** Caixa do corpo em pé do dono, posta no lugar do Duplo. */
    static AABB caixa(ServerPlayer dono, GanchosServidor.Duplo duplo) {
        EntityDimensions dim = dono.m_6972_(Pose.STANDING);
        return caixa(duplo.onde().x(), duplo.onde().y(), duplo.onde().z(), dim.f_20377_, dim.f_20378_);
    }

    static AABB caixa(double x, double y, double z, double largura, double altura) {
        // Width and height are floored at 0.1. The box is centred on x/z and rises from y, so
        // width 0.6 gives ±0.3.
        double r = Math.max(0.1D, largura) * 0.5D;
        return new AABB(x - r, y, z - r, x + r, y + Math.max(0.1D, altura), z + r);
    }

    static double distancia(Vec3 ponto, AABB caixa) {
        // Per-axis gap, zero when inside the box on that axis. A point 2 past max x and inside on
        // y and z gives 2.
        double dx = Math.max(Math.max(caixa.f_82288_ - ponto.f_82479_, 0.0D), ponto.f_82479_ - caixa.f_82291_);
        double dy = Math.max(Math.max(caixa.f_82289_ - ponto.f_82480_, 0.0D), ponto.f_82480_ - caixa.f_82292_);
        double dz = Math.max(Math.max(caixa.f_82290_ - ponto.f_82481_, 0.0D), ponto.f_82481_ - caixa.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean parede(LivingEntity atacante, Vec3 ols, AABB caixa) {
        // Only block colliders block; fluids are ignored.
        return atacante.m_9236_().m_45547_(new ClipContext(ols, caixa.m_82399_(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, atacante)).m_6662_() != HitResult.Type.MISS;
    }

    /** Só oponentes que passam por todas as guardas de combate; entre jogadores exige ainda PvP permitido. */
    static boolean podeAcertar(LivingEntity atacante, ServerPlayer vitima) {
        if (!LinhagemServico.oponente(atacante, vitima)) return false;
        try {
            // An exception in any guard returns false.
            if (!ChampionsCombatEligibility.canTarget(atacante, vitima)
                    || !ChampionsInstanceService.canInteract(atacante, vitima)
                    || !QuestPartyGuard.canDamage(atacante, vitima)
                    || !ChampionsDuelBossGuard.playerDamageAllowed(atacante, vitima)) return false;
            // Non-player attackers pass once every guard passes; players must also pass the three
            // PvP checks below.
            if (!(atacante instanceof ServerPlayer pvp)) return true;
            return pvp.m_7099_(vitima) && pvp.m_20194_() != null && pvp.m_20194_().m_129799_()
                    && !DivinoServico.pvpNegado(pvp, vitima);
        } catch (RuntimeException | LinkageError e) {
            // Falha nas guardas nunca vira acerto.
            return false;
        }
    }
}
