package com.dragonminez.champions.herdeiro.servidor;

import com.dbchampions.core.api.ChampionsClanApi;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroRegras;
import com.dragonminez.champions.herdeiro.HerdeiroRegrasCombate;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ajudantes que os efeitos do Herdeiro dividem para ler e agir sobre entidades: quem é inimigo ou
 * aliado, quem é chefe, vida e Ki, dano com o id de habilidade da técnica, controle (atordoar,
 * puxar, empurrar, gravidade), mira e os lugares seguros onde um teleporte pode cair.
 */
public final class HerdeiroAlvos {

    private HerdeiroAlvos() {}

    /** Prefix of the ability id carried by the damage of an own technique. */
    private static final String HABILIDADE = "dragonminez:" + HerdeiroArvore.PREFIXO_TECNICA;
    /** Persistent tag on an entity whose gravity was taken off by a technique. */
    private static final String SEM_GRAVIDADE = "dmz_herdeiro_sem_gravidade";

    /** The ability id of the technique damage being dealt on this thread, or null. */
    private static final ThreadLocal<String> DANO = new ThreadLocal<>();
    /** True while a desintegration deals its lethal hit. */
    private static final ThreadLocal<Boolean> MATANDO = ThreadLocal.withInitial(() -> false);

    /** Percent hits of one caster on one target inside the stack window (see {@link #fracaoComTrava}). */
    private record Pilha(long ultimoMs, int golpes) {}
    private static final Map<String, Pilha> PILHAS = new HashMap<>();

    private static HerdeiroConfig.Valores cfg() {
        return HerdeiroConfig.get();
    }

    /* ================= ids ================= */

    /** The ability id of a technique: "d_hakai" gives "dragonminez:herdeiro_d_hakai". */
    public static String habilidade(String id) {
        return HABILIDADE + id;
    }

    /** The ability id of the technique damage in progress, or null outside of {@link #dano}. */
    public static String danoEmAndamento() {
        return DANO.get();
    }

    /** Whether a desintegration is dealing its lethal hit right now. */
    public static boolean matando() {
        return MATANDO.get();
    }

    /* ================= who ================= */

    public static StatsData stats(Player player) {
        if (player == null) return null;
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /** An encounter boss, anything carrying one of the configured boss tags, or at least vidaMinima of max life. */
    public static boolean chefe(LivingEntity e) {
        if (e == null || e instanceof Player) return false;
        try {
            if (BossFightService.chefeDeEncontro(e)) return true;
        } catch (RuntimeException | LinkageError ignorado) {
        }
        HerdeiroConfig.Chefe c = cfg().chefe;
        if (c.tags != null) {
            for (String t : c.tags) {
                ResourceLocation id = t == null ? null : ResourceLocation.m_135820_(t);
                if (id != null && e.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, id))) return true;
            }
        }
        return c.vidaMinima > 0 && vidaMax(e) >= c.vidaMinima;
    }

    /** A rift enemy: one of the configured persistent data keys is present. */
    public static boolean fenda(LivingEntity e) {
        if (e == null || cfg().nbtFenda == null) return false;
        for (String chave : cfg().nbtFenda) {
            if (chave != null && e.getPersistentData().m_128441_(chave)) return true;
        }
        return false;
    }

    /** Alive, present and neither a spectator nor a creative player. */
    private static boolean valido(Entity e) {
        return e != null && e.m_6084_() && !e.m_213877_() && !e.m_5833_()
                && !(e instanceof Player p && p.m_7500_());
    }

    /** Same party, or both in the same clan. */
    public static boolean mesmaPartyOuCla(Player a, Player b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        try {
            if (PartyManager.areInSameParty(a, b)) return true;
        } catch (RuntimeException | LinkageError ignorado) {
        }
        try {
            UUID ca = ChampionsClanApi.clanIdOfPlayer(a.m_20148_());
            return ca != null && ca.equals(ChampionsClanApi.clanIdOfPlayer(b.m_20148_()));
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * Two players on the same side: the same one, same party or clan, or (when grupo.soPartyClan
     * is off) players with no recent hit between them. Non-players are no one's allies.
     */
    public static boolean aliado(LivingEntity a, LivingEntity b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        if (!(a instanceof Player pa) || !(b instanceof Player pb)) return false;
        if (mesmaPartyOuCla(pa, pb)) return true;
        if (cfg().grupo.soPartyClan) return false;
        int ticks = (int) Math.round(cfg().pvp.janelaPvpSegundos * 20);
        return !((pa.m_21188_() == pb && pa.f_19797_ - pa.m_21213_() < ticks)
                || (pb.m_21188_() == pa && pb.f_19797_ - pb.m_21213_() < ticks));
    }

    /** An ally that can still be helped: alive, present and not a spectator. */
    public static boolean aliadoVivo(LivingEntity dono, LivingEntity e) {
        return e != null && e.m_6084_() && !e.m_213877_() && !e.m_5833_() && aliado(dono, e);
    }

    /**
     * A target the effects may hit: a valid living entity other than quem. Between players, any
     * non-ally; a mob caster only counts players as enemies.
     */
    public static boolean inimigo(LivingEntity quem, Entity alvo) {
        if (quem == null || alvo == quem || !(alvo instanceof LivingEntity le) || !valido(le)) return false;
        if (le instanceof Player) return !aliado(quem, le);
        return quem instanceof Player;
    }

    /** A player the caster may carry along: itself or an ally in the same level. */
    public static boolean levavel(ServerPlayer quem, ServerPlayer al) {
        return quem != null && al != null && al.m_6084_() && !al.m_5833_()
                && al.m_9236_() == quem.m_9236_() && aliado(quem, al);
    }

    /** Hit or was hit by another player inside the PvP window. */
    public static boolean emPvp(LivingEntity e) {
        if (e == null) return false;
        int ticks = (int) Math.round(cfg().pvp.janelaPvpSegundos * 20);
        return (e.m_21188_() instanceof Player && e.f_19797_ - e.m_21213_() < ticks)
                || (e.m_21214_() instanceof Player && e.f_19797_ - e.m_21215_() < ticks);
    }

    /** Stun, pull and push apply: a valid entity that is not a boss. */
    public static boolean controlavel(LivingEntity e) {
        return valido(e) && !chefe(e);
    }

    /** A target that may be condemned to dust: a valid enemy of the caster that is not a boss. */
    public static boolean podeViraPo(ServerPlayer castor, LivingEntity alvo) {
        return castor != null && inimigo(castor, alvo) && !chefe(alvo);
    }

    /** A player on the ground after a hit reaction. */
    public static boolean caido(LivingEntity e) {
        try {
            return e != null && HitReactions.downed(e);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /** A death that a save may cancel: not one that bypasses invulnerability nor a scripted one. */
    public static boolean salvavel(DamageSource origem, LivingEntity caido) {
        if (origem == null || caido == null) return false;
        if (origem.m_269533_(DamageTypeTags.f_268738_)) return false;
        String tipo = origem.m_269150_().m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        List<String> roteiro = cfg().mortesRoteirizadas;
        return roteiro == null || !roteiro.contains(tipo);
    }

    /* ================= life ================= */

    public static double vida(LivingEntity e) {
        if (e == null) return 0.0;
        if (ChampionsExactHealthService.isExact(e)) return ChampionsExactHealthService.current(e).doubleValue();
        return e.m_21223_();
    }

    public static double vidaMax(LivingEntity e) {
        if (e == null) return 0.0;
        if (ChampionsExactHealthService.isExact(e)) return ChampionsExactHealthService.maximum(e).doubleValue();
        return e.m_21233_();
    }

    /** Life over max life; 0 without a max. */
    public static double vidaFracao(LivingEntity e) {
        double max = vidaMax(e);
        return max > 0 ? vida(e) / max : 0.0;
    }

    /** Sets life to a value, kept between 0 and max life. */
    public static void definirVida(LivingEntity e, double vida) {
        if (e == null) return;
        double v = Math.max(0.0, Math.min(vidaMax(e), vida));
        if (ChampionsExactHealthService.isExact(e)) {
            ChampionsExactHealthService.setCurrent(e, BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP));
        } else {
            e.m_21153_((float) v);
        }
    }

    /** Sets life to a fraction of max life, between 1% and 100%. */
    public static void definirVidaFracao(LivingEntity e, double fracao) {
        definirVida(e, vidaMax(e) * Math.max(0.01, Math.min(1.0, fracao)));
    }

    /**
     * Heals a fraction of max life. Returns {restored life, overflow past max life}; the
     * overflow is what would have gone past the max.
     */
    public static double[] curarFracao(LivingEntity e, double fracao) {
        if (e == null || !e.m_6084_() || !(fracao > 0)) return new double[] {0.0, 0.0};
        double antes = vida(e);
        double max = vidaMax(e);
        double cura = max * fracao;
        definirVida(e, antes + cura);
        double depois = vida(e);
        return new double[] {Math.max(0.0, depois - antes), Math.max(0.0, antes + cura - max)};
    }

    /** Gets a downed player up and heals a fraction of max life. */
    public static void levantarCaido(ServerPlayer dono, LivingEntity al, double cura) {
        if (al == null) return;
        try {
            HitReactions.release(al);
        } catch (RuntimeException | LinkageError ignorado) {
        }
        curarFracao(al, cura);
    }

    /* ================= Ki ================= */

    /** At least the fraction of max Ki is there; zero always passes. */
    public static boolean temKi(ServerPlayer p, double fracao) {
        if (fracao <= 0) return true;
        StatsData d = stats(p);
        if (d == null) return false;
        BigDecimal total = d.getMaxEnergyExact();
        BigDecimal atual = d.getResources().getCurrentEnergyExact();
        if (total == null || atual == null) return false;
        return HerdeiroRegras.podePagar(atual.doubleValue(), total.doubleValue(), fracao);
    }

    /** Takes the fraction of max Ki, or nothing when there is not enough. */
    public static boolean pagarKi(ServerPlayer p, double fracao) {
        if (fracao <= 0) return true;
        if (!temKi(p, fracao)) return false;
        StatsData d = stats(p);
        d.getResources().removeEnergyExact(d.getMaxEnergyExact().multiply(BigDecimal.valueOf(fracao)));
        return true;
    }

    /** The caster's Ki damage, against the target when there is one. */
    public static double danoKi(LivingEntity dono, LivingEntity alvo) {
        if (!(dono instanceof Player p)) return 0.0;
        StatsData d = stats(p);
        if (d == null) return 0.0;
        return alvo == null ? d.getKiDamage() : d.getKiDamage(alvo);
    }

    /* ================= damage ================= */

    private static DamageSource fonte(LivingEntity dono) {
        return dono instanceof Player p ? dono.m_269291_().m_269075_(p) : dono.m_269291_().m_269333_(dono);
    }

    /**
     * Deals technique damage tagged with the technique's ability id. A player target takes the
     * PvP share. Returns the life the target actually lost.
     */
    public static double dano(LivingEntity dono, LivingEntity alvo, double valor, String id) {
        if (dono == null || alvo == null || !alvo.m_6084_() || !(valor > 0)) return 0.0;
        double v = alvo instanceof Player ? HerdeiroRegras.danoPvp(valor, vidaMax(alvo), cfg().pvp) : valor;
        if (!(v > 0)) return 0.0;
        double antes = vida(alvo);
        String anterior = DANO.get();
        DANO.set(habilidade(id));
        try {
            if (ChampionsExactHealthService.isExact(alvo)) {
                ChampionsExactHealthService.damage(dono, alvo, BigDecimal.valueOf(v), fonte(dono), true,
                        UUID.randomUUID(), habilidade(id));
            } else {
                alvo.f_19802_ = 0;
                alvo.m_6469_(fonte(dono), (float) Math.min(Float.MAX_VALUE, v));
            }
        } finally {
            DANO.set(anterior);
        }
        return Math.max(0.0, antes - vida(alvo));
    }

    /** Damage worth a fraction of the target's max life. */
    public static double danoVidaMax(LivingEntity dono, LivingEntity alvo, double fracao, String id) {
        return dano(dono, alvo, vidaMax(alvo) * Math.max(0.0, fracao), id);
    }

    /** A Hakai cut: a fraction of max life, through the target lock. */
    public static double danoHakai(LivingEntity dono, LivingEntity alvo, double fracao, String id) {
        return danoVidaMax(dono, alvo, fracaoComTrava(dono, alvo, fracao), id);
    }

    /**
     * The target lock on percent damage: one hit takes at most 1/golpesMax of max life, and a
     * further hit of the same caster on the same target inside pilhaJanelaS takes pilhaFator of it.
     */
    public static double fracaoComTrava(LivingEntity quem, LivingEntity alvo, double fracao) {
        return travar(quem, alvo, fracao, 1.0);
    }

    /**
     * The share of max life that a Genesis step of passoMs deals, counted as
     * geneseGolpesPorSegundo hits a second for the lock. Returns the damage.
     */
    public static double parteGenese(LivingEntity dono, LivingEntity alvo, double fracaoPorSegundo, long passoMs) {
        double f = HerdeiroRegrasCombate.porPasso(fracaoPorSegundo, passoMs);
        double golpes = Math.max(0.0, cfg().trava.geneseGolpesPorSegundo) * Math.max(0, passoMs) / 1000.0;
        return vidaMax(alvo) * travar(dono, alvo, f, golpes);
    }

    private static double travar(LivingEntity quem, LivingEntity alvo, double fracao, double golpes) {
        HerdeiroConfig.Trava t = cfg().trava;
        double f = Math.max(0.0, fracao);
        if (!t.ligada || f <= 0 || quem == null || alvo == null) return f;
        f = Math.min(f, Math.max(0.0, golpes) / Math.max(1.0, t.golpesMax));
        long agora = System.currentTimeMillis();
        long janela = Math.round(Math.max(0.0, t.pilhaJanelaS) * 1000.0);
        String chave = quem.m_20148_() + ">" + alvo.m_20148_();
        synchronized (PILHAS) {
            PILHAS.values().removeIf(p -> agora - p.ultimoMs() > janela);
            Pilha p = PILHAS.get(chave);
            if (p != null) f *= Math.max(0.0, Math.min(1.0, t.pilhaFator));
            PILHAS.put(chave, new Pilha(agora, p == null ? 1 : p.golpes() + 1));
        }
        return f;
    }

    /** The lethal hit of a condemnation. Returns whether the target died. */
    public static boolean desintegrar(ServerPlayer castor, LivingEntity alvo, String cena) {
        if (castor == null || alvo == null || !alvo.m_6084_()) return false;
        boolean antes = MATANDO.get();
        MATANDO.set(true);
        try {
            double letal = Math.max(1.0, vida(alvo) + vidaMax(alvo));
            String anterior = DANO.get();
            DANO.set(habilidade(cena));
            try {
                if (ChampionsExactHealthService.isExact(alvo)) {
                    ChampionsExactHealthService.damage(castor, alvo, BigDecimal.valueOf(letal), fonte(castor), true,
                            UUID.randomUUID(), habilidade(cena));
                } else {
                    alvo.f_19802_ = 0;
                    alvo.m_6469_(fonte(castor), (float) Math.min(Float.MAX_VALUE, letal));
                }
            } finally {
                DANO.set(anterior);
            }
        } finally {
            MATANDO.set(antes);
        }
        return !alvo.m_6084_();
    }

    /* ================= effects ================= */

    public static void efeito(LivingEntity e, MobEffect efeito, double segundos, int amplificador) {
        if (e == null || efeito == null || segundos <= 0) return;
        e.m_7292_(new MobEffectInstance(efeito, (int) Math.round(segundos * 20), Math.max(0, amplificador), false, false));
    }

    /** Ids of the harmful effects on the entity. */
    public static List<String> negativos(LivingEntity e) {
        List<String> ids = new ArrayList<>();
        if (e == null) return ids;
        for (MobEffectInstance i : e.m_21220_()) {
            if (i.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) ids.add(idDe(i.m_19544_()));
        }
        return ids;
    }

    /** Takes off the harmful effects that are not among the ones kept. */
    public static void tirarNegativosNovos(LivingEntity e, List<String> manter) {
        if (e == null) return;
        for (MobEffectInstance i : new ArrayList<>(e.m_21220_())) {
            MobEffect ef = i.m_19544_();
            if (ef.m_19483_() == MobEffectCategory.HARMFUL && (manter == null || !manter.contains(idDe(ef)))) {
                e.m_21195_(ef);
            }
        }
    }

    /** Takes off one harmful effect. */
    public static void tirarUmNegativo(LivingEntity e) {
        if (e == null) return;
        for (MobEffectInstance i : new ArrayList<>(e.m_21220_())) {
            if (i.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                e.m_21195_(i.m_19544_());
                return;
            }
        }
    }

    /** Takes off every beneficial effect. */
    public static void tirarBons(LivingEntity e) {
        if (e == null) return;
        for (MobEffectInstance i : new ArrayList<>(e.m_21220_())) {
            if (i.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) e.m_21195_(i.m_19544_());
        }
    }

    private static String idDe(MobEffect ef) {
        return ef.m_19481_();
    }

    /* ================= control ================= */

    /** Breaks the combo an NPC fighter is in. */
    public static void interromperCombo(LivingEntity e) {
        if (e instanceof DBSagasEntity saiyan && saiyan.isComboing()) saiyan.interruptCombo();
    }

    /** Stuns for the given seconds and stops the movement. */
    public static void atordoar(LivingEntity e, double segundos) {
        if (e == null || !e.m_6084_() || !(segundos > 0)) return;
        interromperCombo(e);
        e.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), (int) Math.round(segundos * 20), 0, false, false, true));
        e.m_20334_(0, Math.min(e.m_20184_().f_82480_, 0), 0);
        e.f_19864_ = true;
    }

    /** Pushes the entity away from a point, with the given strength. */
    public static void empurrar(LivingEntity e, Vec3 de, double forca) {
        if (e == null || de == null) return;
        Vec3 d = e.m_20182_().m_82546_(de);
        Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
        if (h.m_82553_() < 1.0e-4) h = e.m_20154_().m_82490_(-1);
        h = new Vec3(h.f_82479_, 0, h.f_82481_).m_82541_().m_82490_(Math.max(0.0, forca) * 0.4);
        e.m_20256_(e.m_20184_().m_82520_(h.f_82479_, 0.3, h.f_82481_));
        e.f_19864_ = true;
    }

    /** Pulls the entity toward a point; k is the share of the way covered per call, at most 1.5 blocks. */
    public static void puxar(LivingEntity e, Vec3 para, double k) {
        if (e == null || para == null) return;
        Vec3 d = para.m_82546_(e.m_20182_());
        double len = d.m_82553_();
        if (len < 1.0e-4) return;
        double passo = Math.min(1.5, len) * Math.max(0.0, k);
        e.m_20256_(d.m_82490_(passo / len));
        e.f_19864_ = true;
    }

    /** Takes gravity off, marking it so it can be given back. */
    public static void semGravidade(LivingEntity e) {
        if (e == null) return;
        if (!e.m_20068_()) {
            e.getPersistentData().m_128379_(SEM_GRAVIDADE, true);
            e.m_20242_(true);
        }
        e.m_20256_(Vec3.f_82478_);
    }

    /** Gives back the gravity a technique took. */
    public static void comGravidade(LivingEntity e) {
        if (e == null || !e.getPersistentData().m_128441_(SEM_GRAVIDADE)) return;
        e.getPersistentData().m_128473_(SEM_GRAVIDADE);
        e.m_20242_(false);
    }

    /** An entity that came back into a level still marked without gravity, and is not held, gets it back. */
    public static void conferirGravidade(LivingEntity e) {
        if (e != null && !HerdeiroPo.condenado(e)) comGravidade(e);
    }

    /** Plays a Ki pose on the player; segurar keeps it until another pose replaces it. */
    public static void pose(ServerPlayer p, String animacao, boolean segurar) {
        if (p == null || animacao == null) return;
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(p.m_20148_(),
                TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, segurar ? -1 : 20, animacao), p);
    }

    /** Tells the caster that the target is immune; chave is the message key. */
    public static void avisoImune(ServerPlayer p, String chave) {
        if (p != null && chave != null) p.m_5661_(Component.m_237115_(chave), true);
    }

    /* ================= aim and area ================= */

    /** Living entities within raio of the centre that pass the filter, nearest first. */
    public static List<LivingEntity> naArea(ServerLevel level, Vec3 centro, double raio, Predicate<LivingEntity> filtro) {
        List<LivingEntity> out = new ArrayList<>();
        if (level == null || centro == null || !(raio > 0)) return out;
        AABB caixa = new AABB(centro, centro).m_82400_(raio);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, caixa, e -> true)) {
            if (!e.m_6084_() || e.m_5833_() || e.m_20182_().m_82554_(centro) > raio) continue;
            if (filtro == null || filtro.test(e)) out.add(e);
        }
        out.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82554_(centro)));
        return out;
    }

    /** The living entity on the player's line of sight, up to alcance, that passes the filter. */
    public static LivingEntity mirado(ServerPlayer p, double alcance, Predicate<Entity> filtro) {
        Vec3 olho = p.m_146892_();
        Vec3 olhar = p.m_20154_();
        Vec3 fim = olho.m_82549_(olhar.m_82490_(alcance));
        double teto = pontoMirado(p, alcance).m_82554_(olho);
        LivingEntity melhor = null;
        double melhorD = Double.MAX_VALUE;
        for (LivingEntity e : naArea(p.m_284548_(), olho, alcance, e -> e != p)) {
            if (filtro != null && !filtro.test(e)) continue;
            if (e.m_20191_().m_82400_(0.3).m_82371_(olho, fim).isEmpty()) continue;
            double d = e.m_20182_().m_82554_(olho);
            if (d <= teto + 1.0 && d < melhorD) {
                melhor = e;
                melhorD = d;
            }
        }
        return melhor;
    }

    /**
     * The aimed entity, or else the one inside the view cone of graus (full angle) that is nearest
     * to the line of sight.
     */
    public static LivingEntity miradoCone(ServerPlayer p, double alcance, double graus, Predicate<Entity> filtro) {
        LivingEntity direto = mirado(p, alcance, filtro);
        if (direto != null) return direto;
        List<LivingEntity> cone = noCone(p, alcance, graus, Integer.MAX_VALUE, filtro);
        Vec3 olho = p.m_146892_();
        Vec3 olhar = p.m_20154_();
        LivingEntity melhor = null;
        double melhorCos = -2;
        for (LivingEntity e : cone) {
            Vec3 d = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0).m_82546_(olho);
            double len = d.m_82553_();
            double cos = len < 1.0e-6 ? 1.0 : d.m_82526_(olhar) / len;
            if (cos > melhorCos) {
                melhorCos = cos;
                melhor = e;
            }
        }
        return melhor;
    }

    /** Up to max living entities inside the view cone (full angle graus) up to alcance, nearest first. */
    public static List<LivingEntity> noCone(ServerPlayer p, double alcance, double graus, int max, Predicate<Entity> filtro) {
        Vec3 olho = p.m_146892_();
        Vec3 olhar = p.m_20154_();
        double[] o = {olho.f_82479_, olho.f_82480_, olho.f_82481_};
        double[] v = {olhar.f_82479_, olhar.f_82480_, olhar.f_82481_};
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : naArea(p.m_284548_(), olho, alcance + 2.0, e -> e != p)) {
            if (out.size() >= max) break;
            if (filtro != null && !filtro.test(e)) continue;
            double[] pos = {e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0, e.m_20189_()};
            if (HerdeiroRegras.noCone(o, v, pos, graus, alcance)) out.add(e);
        }
        return out;
    }

    /** The block the player looks at up to alcance, or the end of the line of sight. */
    public static Vec3 pontoMirado(ServerPlayer p, double alcance) {
        Vec3 olho = p.m_146892_();
        Vec3 fim = olho.m_82549_(p.m_20154_().m_82490_(alcance));
        HitResult hit = p.m_9236_().m_45547_(new ClipContext(olho, fim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit == null || hit.m_6662_() == HitResult.Type.MISS ? fim : hit.m_82450_();
    }

    /* ================= places ================= */

    /** Solid ground under the feet and room for a body at the point. */
    public static boolean destinoSeguro(Level level, Vec3 pos) {
        if (level == null || pos == null) return false;
        BlockPos pe = BlockPos.m_274446_(pos);
        BlockState chao = level.m_8055_(pe.m_7495_());
        if (chao.m_60795_() || !chao.m_60819_().m_76178_()) return false;
        return level.m_8055_(pe).m_60795_() && level.m_8055_(pe.m_7494_()).m_60795_();
    }

    public static boolean destinoSeguro(Entity e, Vec3 pos) {
        return e != null && destinoSeguro(e.m_9236_(), pos);
    }

    /** The ground under a point, searched down to max blocks; the point itself when none is found. */
    public static Vec3 chao(ServerLevel level, Vec3 pos, int max) {
        if (level == null || pos == null) return pos;
        BlockPos b = BlockPos.m_274446_(pos);
        for (int i = 0; i <= Math.max(0, max); i++) {
            BlockPos aqui = b.m_6625_(i);
            if (!level.m_8055_(aqui.m_7495_()).m_60795_() && level.m_8055_(aqui).m_60795_()) {
                return new Vec3(pos.f_82479_, aqui.m_123342_(), pos.f_82481_);
            }
        }
        return pos;
    }

    /** A point near pos where the entity's box fits, trying 0, +1, -1, +2, -2, +3 blocks up; null if none. */
    public static Vec3 lugarLivre(Entity e, Vec3 pos) {
        if (e == null || pos == null) return null;
        for (int dy : new int[] {0, 1, -1, 2, -2, 3}) {
            Vec3 t = pos.m_82520_(0, dy, 0);
            AABB caixa = e.m_20191_().m_82383_(t.m_82546_(e.m_20182_()));
            if (e.m_9236_().m_45772_(caixa)) return t;
        }
        return null;
    }

    /** Whether a landing in the air is accepted when no ground is found (grupo.destinoNoAr). */
    public static boolean arVale() {
        return cfg().grupo.destinoNoAr;
    }
}
