package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Relogio;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.chefe.LutaChefe;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsData;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Controla os destrocos de uma sala do Rift: nascimento, chute, voo, colisao,
 * rebate pelo chefe e sumico.
 *
 * <p>Estados de cada pedaco: 0 parado, 1 voando, 2 rebatido pelo chefe, 3 sumindo.</p>
 */
public final class RiftDestrocosSala implements DestrocoEntity.Dono {

    /**
     * Sixteen significant digits for all decimal damage math.
     */
    private static final MathContext MC = MathContext.DECIMAL64;

    /**
     * vel is per tick, parado is in seconds and sumir is in ticks. de, ate, tiques, tique and
     * impacto are only used while the piece is rebated.
     */
    private static final class Pedaco {
        final int id;
        DestrocoEntity e;
        byte estado = 0;
        Vec3 vel = Vec3.f_82478_;
        double voou;
        double parado;
        @Nullable UUID chutou;
        int rebotes;
        int sumir;
        boolean rumoChefe;
        Vec3 de = Vec3.f_82478_;
        Vec3 ate = Vec3.f_82478_;
        long impacto;
        int tiques;
        int tique;

        Pedaco(int id) { this.id = id; }
    }

    private final SalaCtx ctx;
    private final RiftConfig.Destrocos cfg;
    private final int indice;
    private final List<Pedaco> pedacos = new ArrayList<>();
    private final RiftRelogio relogio = new RiftRelogio();
    private final DestrocoRegras.Recarga recarga = new DestrocoRegras.Recarga();
    private final DestrocoRegras.TetoPostura teto = new DestrocoRegras.TetoPostura();

    /** Segundos de corrida ativa, usados na recarga e no teto de postura. */
    private double t;
    /**
     * The game tick of the last active tick; rebate impacts are scheduled from it.
     */
    private long tiqueJogo;
    private int seq;
    private boolean nasceram;
    private boolean acabou;
    /** Momento do ultimo toque leve, pra limitar as deixas. */
    private double ultimoLeve = -10.0;
    /** O unico pedaco que esta voltando rebatido pelo chefe, se houver. */
    @Nullable private Pedaco rebateNoAr;

    public RiftDestrocosSala(SalaCtx ctx, RiftConfig.Destrocos cfg) {
        this.ctx = ctx;
        this.cfg = cfg;
        this.indice = ctx.indice();
    }

    public int indice() { return indice; }

    public SalaCtx ctx() { return ctx; }

    /** Avanca os pedacos e repoe um quando falta. */
    public void tick() {
        if (acabou) return;
        // O primeiro lote nasce mesmo antes da corrida ficar ativa.
        var passo = ChampionsCombatClock.ticks();
        // The clock step arrives in ticks and is turned into seconds at 20 per second, so 3 ticks
        // become 0.15 s.
        double dt = relogio.passo(passo) / 20.0;
        if (!nasceram) {
            nasceram = true;
            for (int i = 0; i < cfg.quantidade(); i++) nascer();
        }
        // While the run is not active, time does not advance, so cooldowns, the posture cap and
        // idle timers all stay frozen.
        if (!Relogio.ativa(ctx.corrida().run())) return;
        t += dt;
        tiqueJogo = ctx.nivel().m_46467_();

        // Iterate over a copy, because pieces are removed from the list inside the loop.
        for (Pedaco p : List.copyOf(pedacos)) {
            // Pieces whose entity vanished elsewhere are dropped without a fade-out.
            if (p.e == null || !p.e.m_6084_()) {
                pedacos.remove(p);
                if (rebateNoAr == p) rebateNoAr = null;
                continue;
            }
            switch (p.estado) {
                case 0 -> parado(p, dt);
                case 1 -> voar(p);
                case 2 -> rebatido(p);
                case 3 -> {
                    if (--p.sumir <= 0) {
                        p.e.m_146870_();
                        pedacos.remove(p);
                        recarga.esquecer(p.id);
                    }
                }
                default -> { }
            }
        }

        // Repoe no maximo um pedaco por tique, respeitando o teto de entidades.
        if (pedacos.size() < cfg.quantidade() && cabeMais()) nascer();
    }

    /** Remove todos os pedacos e para a sala. */
    public void encerrar() {
        acabou = true;
        for (Pedaco p : pedacos) {
            if (p.e != null && p.e.m_6084_()) p.e.m_146870_();
        }
        pedacos.clear();
        rebateNoAr = null;
    }

    /** Cabe um pedaco a mais sem passar do teto de entidades menos a folga. */
    private boolean cabeMais() {
        int teto = ctx.corrida().retrato().geral().tetos().entidades();
        // For example, a cap of 40 with a slack of 5 and 10 units allows a new piece only while
        // there are at most 24 pieces, since 10 + 24 + 1 = 35.
        return ctx.unidades().size() + pedacos.size() + 1 <= teto - cfg.folgaEntidades();
    }

    /** Tenta ate oito lugares pra um pedaco novo; se nenhum servir, so avanca a sequencia. */
    private void nascer() {
        if (RiftEntidades.DESTROCO == null) return;
        Vec3 n = ctx.pontos().centro();
        // Never below 1, so the modulo below cannot divide by zero.
        int qtd = Math.max(1, cfg.quantidade());
        for (int rodada = 0; rodada < 8; rodada++) {
            // Each attempt moves three slots ahead. With seq 2 the groups are 2, 5, 8 and so on;
            // the group picks the ring slot and also offsets the seed.
            int grupo = seq + rodada * 3;
            Vec3 onde = DestrocoRegras.lugar(n, grupo % qtd, qtd, ctx.semente() + grupo,
                    cfg.raioMin(), cfg.raioMax());
            Vec3 pe = Geo.chao(ctx.nivel(), onde.m_82520_(0, 6, 0), 14);
            // The ground search starts 6 above the spot, so getting back exactly that height is
            // treated as no ground found.
            if (pe.f_82480_ == onde.f_82480_ + 6) continue;     // sem chao embaixo
            // Modulo and multiplication share precedence, so this is the fractional part times the
            // height range. With seq 1, round 0, min 1 and max 3: 1 + 0.618 * 2 = 2.236.
            double alt = cfg.alturaMin() + (seq * 0.618 + rodada * 0.37) % 1.0
                    * (cfg.alturaMax() - cfg.alturaMin());
            Vec3 topo = pe.m_82520_(0, alt, 0);
            if (!Geo.livre(ctx.nivel(), topo)) continue;
            if (!Geo.livre(ctx.nivel(), topo.m_82492_(0, 0.6, 0))) continue;
            // evita pedacos amontoados
            if (perto(topo, 2.2)) continue;
            // Placed 0.6 below the checked point, so centro() lands exactly on it.
            DestrocoEntity ent = ctx.objeto(RiftEntidades.DESTROCO, topo.m_82492_(0, 0.6, 0));
            // A failed spawn gives up without advancing seq, so the next call retries the same
            // slots.
            if (ent == null) return;
            int numero = ++seq;
            Pedaco novo = new Pedaco(numero);
            novo.e = ent;
            ent.dono(this);
            // Computed in long and then narrowed to int, so large seeds wrap.
            ent.definirSemente((int) (ctx.semente() * 31L + numero * 7919L));
            ent.definirEstado((byte) 0);
            ent.definirChutavel(true);
            // Spreads the yaw of consecutive pieces by 73 degrees. For example, piece 5 gets 365 %
            // 360 = 5.
            ent.m_146922_(numero * 73 % 360);
            pedacos.add(novo);
            return;
        }
        // All eight spots were rejected. Advancing seq makes the next call try different slots.
        seq++;
    }

    /** Outro destroco ja esta perto desta coordenada. */
    private boolean perto(Vec3 p, double raio) {
        for (Pedaco p2 : pedacos) {
            // Compares squared distances, so a radius of 2.2 becomes 4.84.
            if (p2.e != null && centro(p2).m_82557_(p) < raio * raio) return true;
        }
        return false;
    }

    /** Centro do pedaco, 0.6 acima da posicao da entidade. */
    private static Vec3 centro(Pedaco p) { return p.e.m_20182_().m_82520_(0, 0.6, 0); }

    /** Move a entidade pra que o centro do pedaco fique no ponto dado. */
    private static void por(Pedaco p, Vec3 onde) {
        // Keeps the yaw and resets the pitch to 0.
        p.e.m_7678_(onde.f_82479_, onde.f_82480_ - 0.6, onde.f_82481_,
                p.e.m_146908_(), 0);
    }

    /** O pedaco parado some se ficar tempo demais, sair da zona, cair ou ficar preso em bloco. */
    private void parado(Pedaco p, double dt) {
        p.parado += dt;
        // The kickable flag follows the cooldown on every idle tick.
        p.e.definirChutavel(recarga.pode(p.id, t, cfg.recarga()));
        Vec3 c = centro(p);
        // A piece is too far when it is more than 20 beyond the outer spawn radius horizontally,
        // or more than 12 below the center.
        boolean longe = Geo.distH(c, ctx.pontos().centro()) > cfg.raioMax() + 20;
        boolean vazio = c.f_82480_ < ctx.pontos().centro().f_82480_ - 12;
        // Not free at the center means the piece is stuck inside a block.
        if (p.parado >= cfg.parado() || longe || vazio || !Geo.livre(ctx.nivel(), c)) sumir(p);
    }

    private void sumir(Pedaco p) {
        p.estado = 3;
        // Counted down in tick(), so removal happens on the twelfth tick.
        p.sumir = SUMIR_TIQUES;
        p.e.definirEstado((byte) 3);
        p.e.definirChutavel(false);
        // Frees the rebate slot so another piece can be rebated.
        if (rebateNoAr == p) rebateNoAr = null;
    }

    /** Poe o pedaco parado no ponto dado e zera o voo. */
    private void parar(Pedaco p, Vec3 onde) {
        p.estado = 0;
        p.vel = Vec3.f_82478_;
        p.parado = 0;
        p.rumoChefe = false;
        p.rebotes = 0;
        if (rebateNoAr == p) rebateNoAr = null;
        por(p, onde);
        p.e.definirEstado((byte) 0);
    }

    /**
     * Um jogador acertou o pedaco. Projetil usa a direcao do projetil;
     * golpe pesado ou golpe de tecnica contam como chute forte.
     */
    @Override
    public void atingido(DestrocoEntity ent, ServerPlayer atacante, DamageSource origem) {
        Entity via = origem == null ? null : origem.m_7640_();
        // The hit counts as a projectile when the direct entity is not the attacker itself.
        boolean projetil = via != null && via != atacante;
        boolean forte = forte(atacante) || golpeDeTecnica(origem);
        Vec3 dir = projetil ? via.m_20184_() : atacante.m_20154_();
        // A projectile with no velocity falls back to the direction from the attacker to the
        // piece.
        if (projetil && dir.m_82556_() < 1.0E-6) dir = ent.m_20182_().m_82546_(atacante.m_20182_());
        chute(ent, atacante, forte, projetil, dir);
    }

    /** O jogador esta com o golpe pesado ativo. */
    static boolean forte(ServerPlayer p) {
        try {
            return HeavyAttack.active(p);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /** O dano veio de um golpe de tecnica (strike). */
    static boolean golpeDeTecnica(@Nullable DamageSource origem) {
        try {
            return origem != null && MainDamageTypes.isStrikeAttackDamage(origem);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /**
     * Trata um chute no pedaco.
     *
     * @param forte      chute forte (golpe pesado ou golpe de tecnica)
     * @param originador o acerto veio de um projetil
     */
    public void chute(DestrocoEntity ent, ServerPlayer atacante, boolean forte,
                      boolean originador, Vec3 sentido) {
        if (acabou || atacante == null || !ctx.corrida().membroDe(atacante)) return;
        Pedaco p = de(ent);
        if (p == null || p.estado == 3) return;
        if (p.estado == 2) {
            // So quem chutou pode devolver o pedaco rebatido.
            if ((forte || originador) && atacante.m_20148_().equals(p.chutou)) {
                devolver(p, atacante, false);
            }
            return;
        }
        // A flying piece ignores further hits.
        if (p.estado == 1) return;

        // So chute forte ou projetil lancam o pedaco, e apenas fora da recarga.
        if ((forte || originador) && recarga.pode(p.id, t, cfg.recarga())) {
            Vec3 onde = centro(p);
            List<Vec3> alvos = new ArrayList<>();
            for (DsUnidade u : ctx.unidades()) {
                if (u.viva()) alvos.add(meio(u.entidade()));
            }
            Vec3 mira = DestrocoRegras.mirar(onde, sentido, alvos, cfg.assistencia(), cfg.alcance());
            p.vel = mira.m_82490_(cfg.velocidade());
            p.voou = 0;
            p.chutou = atacante.m_20148_();
            p.rebotes = 0;
            p.rumoChefe = false;
            p.parado = 0;
            p.estado = 1;
            // The cooldown counts from the kick, not from when the piece comes to rest.
            recarga.usou(p.id, t);
            p.e.definirEstado((byte) 1);
            p.e.definirChutavel(false);
            Sons.tocar(ctx, onde, "dragonminez:champions_ground_impact", 1.1f, 1.25f);
            deixa(p, "chute", onde, 0x6FA8FF);
        } else {
            leve(p);
        }
    }

    /** Toque que nao lanca o pedaco: so uma deixa, no maximo uma a cada 0.4 s. */
    private void leve(Pedaco p) {
        // ultimoLeve is shared by the whole room, so the 0.4 s limit applies across all pieces,
        // not per piece. Its start value of -10 lets the first touch through.
        if (t - ultimoLeve < 0.4) return;
        ultimoLeve = t;
        deixa(p, "leve", centro(p), 0x6FA8FF);
    }

    @Nullable
    private Pedaco de(DestrocoEntity ent) {
        for (Pedaco p : pedacos) if (p.e == ent) return p;
        return null;
    }

    /**
     * Um passo de voo: chega no chefe rebatedor, acerta a primeira unidade
     * ou para na parede, o que vier antes.
     */
    private void voar(Pedaco p) {
        Vec3 de = centro(p);
        Vec3 ate = de.m_82549_(p.vel);

        // The boss is checked before blocks and units, using only the end point of the step. The
        // vertical tolerance grows by half the boss height.
        LutaChefe chefe = rebatedor();
        if (chefe != null) {
            LivingEntity ent = chefe.entidade();
            Vec3 pDoChefe = meio(ent);
            double raio = cfg.rebate().raio();
            boolean dentro = Geo.distH(ate, pDoChefe) <= raio
                    && Math.abs(ate.f_82480_ - pDoChefe.f_82480_) <= raio + ent.m_20206_() * 0.5;
            if (dentro) {
                chegouNoBills(p, chefe, ate);
                return;
            }
        }

        HitResult acerto = ctx.nivel().m_45547_(new ClipContext(de, ate,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null));
        // The fraction of this step at which the block was hit. With a speed of 2 and a hit 1
        // block away, that is 0.5. A value of 2 means no block was hit.
        double tParede = acerto.m_6662_() == HitResult.Type.BLOCK
                ? Math.max(0, acerto.m_82450_().m_82554_(de) / Math.max(1.0E-6, p.vel.m_82553_())) : 2;

        DsUnidade bateu = null;
        double tGente = 2;
        for (DsUnidade u : ctx.unidades()) {
            if (!u.viva()) continue;
            double t2 = DestrocoRegras.contato(de, ate, u.entidade().m_20191_(), cfg.raioColisao());
            if (t2 >= 0 && t2 < tGente) { tGente = t2; bateu = u; }
        }

        // On a tie the unit wins over the wall.
        if (bateu != null && tGente <= tParede) {
            acertar(p, bateu, de.m_82549_(p.vel.m_82490_(tGente)));
            return;
        }
        if (tParede <= 1) {
            // Para um pouco antes da face do bloco atingido.
            Vec3 na = de.m_82549_(p.vel.m_82490_(Math.max(0, tParede - 0.05)))
                    .m_82546_(p.vel.m_82541_().m_82490_(0.45));
            Sons.tocar(ctx, na, "dragonminez:champions_explosion_pop", 0.9f, 0.9f);
            deixa(p, "impacto", na, 0xC9D6E8);
            parar(p, na);
            return;
        }

        por(p, ate);
        p.voou += p.vel.m_82553_();
        // vel is per tick, so voou sums the distance flown until it reaches the range.
        if (p.voou >= cfg.alcance()) parar(p, ate);
    }

    /** O pedaco acertou uma unidade: chefe leva postura, as demais levam dano, atordoamento e empurrao. */
    private void acertar(Pedaco p, DsUnidade bateu, Vec3 aonde) {
        ServerPlayer atacante = jogador(p.chutou);
        LivingEntity ent = bateu.entidade();
        // The boss only takes posture, never direct damage or stun.
        if (bateu.rank().chefe() || ent instanceof ChefeDesafioEntity) {
            postura(atacante, ent, cfg.posturaChefe(), "destroco");
        } else {
            // If the kicker is no longer in play, a regular unit takes nothing beyond the sound
            // and cue.
            if (atacante != null) {
                // Dano proporcional ao golpe corpo a corpo de quem chutou.
                BigDecimal base = golpeDo(atacante).multiply(BigDecimal.valueOf(cfg.danoComum()), MC);
                try {
                    // A failure here is only logged; the stun, push and stop still run.
                    ChampionsCombatDamageGateway.hurt(atacante, ent, base, true, "DESAFIO_DESTROCO");
                } catch (RuntimeException ex) {
                    LogUtils.getLogger()
                            .debug("[Desafios/A4] destroço: {}", ex.toString());
                }
                if (ent.m_6084_()) {
                    if (cfg.atordoaComum() > 0) {
                        ent.m_7292_(new MobEffectInstance(
                                MainEffects.STUN.get(),
                                cfg.atordoaComum(), 0, false, false, true));
                    }
                    Vec3 empurra = Geo.dirH(aonde, ent.m_20182_());
                    // Ground is checked at four times the push strength ahead, not at the actual
                    // landing spot.
                    Vec3 prox = ent.m_20182_().m_82549_(empurra.m_82490_(cfg.empurraComum() * 4));
                    // So empurra se houver chao no destino.
                    if (cfg.empurraComum() > 0 && temChao(prox)) {
                        ent.m_20256_(empurra.m_82490_(cfg.empurraComum()).m_82520_(0, 0.25, 0));
                        // Flags the entity so the new velocity is sent to clients.
                        ent.f_19864_ = true;
                    }
                }
            }
        }
        Sons.tocar(ctx, aonde, "dragonminez:champions_explosion_pop", 1.2f, 1f);
        deixa(p, "impacto", aonde, 0x6FA8FF);
        parar(p, aonde.m_82546_(p.vel.m_82541_().m_82490_(0.6)));
    }

    /** Ha bloco solido ate 4 blocos abaixo do ponto. */
    private boolean temChao(Vec3 p) {
        Vec3 cima = p.m_82520_(0, 1, 0);
        var r = ctx.nivel().m_45547_(new ClipContext(cima, cima.m_82492_(0, 5, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null));
        return r.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Aplica uma fracao da postura maxima do alvo como dano de postura STRIKE,
     * respeitando o teto por janela.
     */
    private void postura(@Nullable ServerPlayer atacante, LivingEntity ent, double percentual, String forma) {
        if (percentual <= 0) return;
        UUID que = ent.m_20148_();
        // The window cap is checked first. A hit is only counted after the damage is applied
        // without error.
        if (!teto.pode(que, t, cfg.posturaTeto(), cfg.posturaJanela())) return;
        try {
            BigDecimal max = ChampionsPostureService.maximum(ent);
            BigDecimal fracao = ChampionsPostureService.contributionScale(ChampionsPostureService.SourceType.STRIKE);
            if (max.signum() <= 0 || fracao.signum() <= 0) return;
            // Divide pela escala de STRIKE pra que o valor aplicado seja a fracao pedida.
            BigDecimal perna = max.multiply(BigDecimal.valueOf(percentual), MC).divide(fracao, MC);
            ChampionsPostureService.applyDamage(atacante, ent, perna,
                    atacante != null ? atacante.m_269291_().m_269075_(atacante) : ent.m_269291_().m_269425_(),
                    UUID.randomUUID(), "dragonminez:desafio_" + forma, ChampionsPostureService.SourceType.STRIKE,
                    false, false, false);
            teto.contou(que, t);
        } catch (RuntimeException ex) {
            LogUtils.getLogger()
                    .debug("[Desafios/A4] postura do destroço: {}", ex.toString());
        }
    }

    /** O chefe configurado pra rebater, se estiver na sala e ainda lutando. */
    @Nullable
    private LutaChefe rebatedor() {
        if (!cfg.rebate().ativo()) return null;
        for (DsUnidade u : ctx.unidades()) {
            if (!u.rank().chefe()) continue;
            if (u.entidade() instanceof ChefeDesafioEntity c
                    && cfg.rebate().chefe().equals(c.chefeId())) {
                LutaChefe l = LutaChefe.de(c);
                if (l != null && !l.vencido() && !l.encerrado()) return l;
            }
        }
        return null;
    }

    /** O chefe so rebate se nao estiver invulneravel, escondido, com janela aberta, atordoado, caido ou com postura quebrada. */
    private static boolean podeRebater(LutaChefe chefe) {
        ChefeDesafioEntity e = chefe.entidade();
        if (e.invulneravel() || e.escondido() || e.janelaAberta()
                || e.isStunned() || e.isDowned()) return false;
        try {
            return !ChampionsPostureService.isBroken(e);
        } catch (RuntimeException ex) {
            // If posture cannot be read, the boss is still allowed to rebate.
            return true;
        }
    }

    /** O pedaco chegou no chefe: falha do rally, impacto, rebate contra quem chutou ou desvio. */
    private void chegouNoBills(Pedaco p, LutaChefe chefe, Vec3 contato) {
        ChefeDesafioEntity ent = chefe.entidade();
        ServerPlayer perdedor = jogador(p.chutou);
        boolean podeRebater = podeRebater(chefe);
        // Pedaco devolvido que o chefe nao consegue mais rebater: conta como falha dele.
        if (p.rumoChefe && !DestrocoRegras.billsDevolve(cfg.rebate(), p.rebotes)) {
            postura(perdedor, ent, cfg.rebate().posturaFalha(), "destroco_rally");
            Sons.tocar(ctx, contato, "dragonminez:ki_explosion_impact", 1.4f, 1.1f);
            Sons.tocar(ctx, contato, "dragonminez:block3", 1f, 0.7f);
            deixa(p, "falha", contato, 0xFFF4D6, "n", p.rebotes);
            parar(p, contato.m_82546_(p.vel.m_82541_().m_82490_(1.0)));
            return;
        }
        if (!podeRebater) {
            postura(perdedor, ent, cfg.posturaChefe(), "destroco");
            Sons.tocar(ctx, contato, "dragonminez:champions_explosion_pop", 1.2f, 1f);
            deixa(p, "impacto", contato, 0x6FA8FF);
            parar(p, contato.m_82546_(p.vel.m_82541_().m_82490_(0.8)));
            return;
        }
        // 2304 is 48 squared, so a kicker more than 48 blocks away gets no rebate.
        if (perdedor == null || !perdedor.m_6084_() || perdedor.m_20280_(ent) > 2304.0
                || (rebateNoAr != null && rebateNoAr != p)) {
            // Sem alvo valido ou com outro pedaco ja rebatido: o chefe so desvia este.
            Sons.tocar(ctx, contato, "dragonminez:parry", 1f, 1.3f);
            deixa(p, "rebate", contato, 0xFFB547);
            // Drops the piece 2.5 blocks horizontally outward from the boss.
            parar(p, contato.m_82549_(Geo.dirH(meio(ent), contato).m_82490_(2.5)));
            return;
        }
        // Rebate contra quem chutou.
        Vec3 doPerdedor = meio(perdedor);
        double vel = DestrocoRegras.velocidadeDoRally(cfg.rebate(), p.rebotes);
        int aviso = DsTempos.aviso(ctx.altos(), ctx.tier(), 0,
                ctx.corrida().ajustes().fator("avisos.fator"));
        int voo = DestrocoRegras.tiquesDeVoo(contato.m_82554_(doPerdedor), vel, aviso);
        p.rebotes++;
        p.estado = 2;
        p.de = contato;
        p.ate = doPerdedor;
        p.tiques = voo;
        p.tique = 0;
        // The game tick of arrival, used later to judge a perfect dodge.
        p.impacto = tiqueJogo + voo;
        p.rumoChefe = false;
        rebateNoAr = p;
        p.e.definirEstado((byte) 2);
        por(p, contato);
        Vec3 topo = Geo.chao(ctx.nivel(), meio(ent), 8);
        Vec3 alvoChao = Geo.chao(ctx.nivel(), perdedor.m_20182_().m_82520_(0, 0.5, 0), 6);
        ctx.cue(Deixas.aviso("rift_rebate_" + p.id, ent, topo, alvoChao,
                cfg.rebate().largura() / 2.0, voo, 0xFFB547, "linha",
                cfg.rebate().largura(), DsTempos.perfeita(ctx.altos(), ctx.tier()),
                "dsc.golpe.beerus.rebate", "linha", false));
        Sons.tocar(ctx, contato, "dragonminez:parry", 1.3f, 0.9f);
        deixa(p, "rebate", contato, 0xFFB547, "n", p.rebotes);
    }

    /**
     * Anda o pedaco rebatido em linha ate o jogador. Na chegada, esquiva perfeita
     * devolve o pedaco ao chefe; quem esta na linha leva dano e empurrao.
     */
    private void rebatido(Pedaco p) {
        p.tique++;
        // Dividing by at least 1 avoids division by zero when there are zero ticks. With 10 ticks,
        // tick 4 puts the piece at 0.4 of the way.
        double frac = Math.min(1.0, p.tique / (double) Math.max(1, p.tiques));
        Vec3 posicao = p.de.m_82549_(p.ate.m_82546_(p.de).m_82490_(frac));
        por(p, posicao);
        // The outcome is resolved only on the final tick of the flight.
        if (p.tique < p.tiques) return;

        ServerPlayer perdedor = jogador(p.chutou);
        LutaChefe chefe = rebatedor();
        // Frees the rebate slot before any outcome, so a new rebate can start.
        if (rebateNoAr == p) rebateNoAr = null;

        if (perdedor == null || !perdedor.m_6084_()) {
            parar(p, posicao);
            return;
        }
        if (chefe != null && chefe.h().esquivouEm(perdedor, p.impacto,
                DsTempos.perfeita(ctx.altos(), ctx.tier()))) {
            devolver(p, perdedor, true);
            return;
        }
        // The hit line extends one block past the target, so a player who stepped slightly back is
        // still hit.
        if (Geo.naLinha(perdedor.m_20182_(), p.de, p.ate.m_82549_(p.ate.m_82546_(p.de).m_82541_().m_82490_(1)),
                cfg.rebate().largura() / 2.0)) {
            ctx.efeitos().ferirFracao(perdedor, cfg.rebate().dano(),
                    chefe == null ? null : chefe.entidade(), "destroco_rebate");
            Vec3 empurra = Geo.dirH(p.de, perdedor.m_20182_());
            perdedor.m_20256_(empurra.m_82490_(0.5).m_82520_(0, 0.25, 0));
            perdedor.f_19864_ = true;
            Sons.tocar(ctx, posicao, "dragonminez:champions_explosion_pop", 1.2f, 0.8f);
            deixa(p, "impacto", posicao, 0xFFB547);
            // Rests the piece 1.2 blocks back toward the boss from the player's middle.
            parar(p, perdedor.m_20182_().m_82520_(0, perdedor.m_20206_() * 0.5, 0)
                    .m_82546_(empurra.m_82490_(1.2)));
        } else {
            parar(p, posicao);
        }
    }

    /** Manda o pedaco de volta ao chefe rebatedor. */
    private void devolver(Pedaco p, ServerPlayer perdedor, boolean esquivou) {
        LutaChefe chefe = rebatedor();
        if (rebateNoAr == p) rebateNoAr = null;
        Vec3 onde = centro(p);
        if (chefe == null) {
            parar(p, onde);
            return;
        }
        Vec3 rumo = meio(chefe.entidade()).m_82546_(onde);
        // Fallback direction for when the piece sits exactly at the boss's middle.
        if (rumo.m_82556_() < 1.0E-6) rumo = new Vec3(1, 0, 0);
        p.vel = rumo.m_82541_().m_82490_(DestrocoRegras.velocidadeDoRally(cfg.rebate(), p.rebotes));
        p.voou = 0;
        // The next arrival at the boss will check billsDevolve against rebotes.
        p.rumoChefe = true;
        p.estado = 1;
        p.e.definirEstado((byte) 1);
        if (esquivou) {
            ctx.cue(Deixas.esquiva(true, perdedor));
        }
        Sons.tocar(ctx, onde,
                esquivou ? "dragonminez:zanzoken"
                        : "dragonminez:champions_ground_impact", 1.2f, 1.1f);
        deixa(p, "devolve", onde, 0xFFFFFF, "n", p.rebotes);
    }

    @Nullable
    private ServerPlayer jogador(@Nullable UUID id) {
        if (id == null) return null;
        // Only players in play are looked up, so a kicker who has left resolves to null.
        for (ServerPlayer p : ctx.emJogo()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    private static Vec3 meio(Entity e) { return e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0); }

    private static BigDecimal golpeDo(ServerPlayer p) {
        StatsData d = Mitigacao.dados(p);
        try {
            // Never less than 1; falls back to 10 when there is no data or reading fails.
            return d != null ? d.getMeleeDamageExact().max(BigDecimal.ONE) : BigDecimal.TEN;
        } catch (RuntimeException ex) {
            return BigDecimal.TEN;
        }
    }

    /** Envia uma deixa do pedaco com o evento, a cor e os pares extras. */
    private void deixa(Pedaco p, String ev, Vec3 onde, int cor, Object... extra) {
        // The layout is "ev", event, "cor", color, then the extras as key and value pairs.
        Object[] cat = new Object[4 + extra.length];
        cat[0] = "ev";
        cat[1] = ev;
        cat[2] = "cor";
        cat[3] = cor;
        System.arraycopy(extra, 0, cat, 4, extra.length);
        // The cue lasts as long as the fade-out of a piece.
        ctx.cue(RiftCues.de("destroco", p.e, onde, SUMIR_TIQUES, cor, Deixas.json(cat)));
    }

    /** Tiques que o pedaco passa sumindo antes de ser removido. */
    private static final int SUMIR_TIQUES = 12;
}
