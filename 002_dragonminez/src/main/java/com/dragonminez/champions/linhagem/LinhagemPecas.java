/*
 * Static helpers that lineage abilities call to read combat state and to apply effects to players,
 * creatures and Ki projectiles. Most guard and health methods take the posture and exact-health
 * services when the entity is in exact mode, and otherwise fall back to the player's stamina and
 * float health from StatsData. Timed state is stored in the LinhagemRuntime collections
 * (VELOCIDADES, MEDOS, QUEIMAS, ZONAS, BARREIRAS). The package-private methods vencerVelocidades,
 * fugir and queimar later drop expired entries and act on the rest against
 * LinhagemRelogio.agora(). The static danoProprio flag is raised while passive damage is dealt, so
 * a nested danoDePassiva call returns false instead of recursing.
 */
package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Fachada de gameplay das peças genéricas de habilidade. */
public final class LinhagemPecas {
    // Evita recursão enquanto um dano de passiva está em andamento.
    static boolean danoProprio;
    /**
     * NBT key in a Ki projectile's persistent data holding how many enemy projectiles it may still
     * destroy; prioridade writes it and atravessa spends it one charge at a time.
     */
    static final String ATRAVESSA = "LinhagemAtravessa";

    private LinhagemPecas() {}

    // -------- informação --------
    /** Ângulo em graus: 0 na frente, 90 no lado, 180 atrás. -1 quando a direção é inválida. */
    public static double angulo(LivingEntity de, Vec3 ponto) {
        if (de == null || ponto == null) return -1.0;
        Vec3 frente = Vec3.m_82498_(0.0F, de.m_146908_());
        Vec3 d = ponto.m_82546_(de.m_20182_());
        // Only the horizontal offset is kept, so height difference never changes the angle; a
        // point straight above the entity leaves a zero vector and falls into the next check.
        d = new Vec3(d.f_82479_, 0.0, d.f_82481_);
        // A point at the entity's own horizontal position has no direction, so it is treated as
        // straight ahead (0) rather than normalizing a zero-length vector.
        if (d.m_82556_() < 1e-6) return 0.0;
        // The cosine is clamped to [-1, 1] because rounding can push it slightly past those bounds
        // and acos would then return NaN; a cosine of 1 gives 0 degrees and -1 gives 180.
        double c = Math.max(-1.0, Math.min(1.0, frente.m_82541_().m_82526_(d.m_82541_())));
        return Math.toDegrees(Math.acos(c));
    }
    /** Verdadeiro quando há forma ou forma empilhada ativa. */
    public static boolean transformado(LivingEntity e) {
        // Non-player entities never count as transformed, since forms are read from player stats.
        if (!(e instanceof Player p)) return false;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return false;
        var character = d.getCharacter();
        String f = character.getActiveForm(), s = character.getActiveStackForm();
        // Null and empty both mean no form; either the regular form or the stacked form being set
        // is enough.
        return (f != null && !f.isEmpty()) || (s != null && !s.isEmpty());
    }
    /** Fração atual da Guarda/Vigor. */
    public static double guarda(ServerPlayer p, StatsData d) {
        if (p == null) return 0.0;
        // In exact mode the fraction comes from the posture service's remaining and maximum, and d
        // is not read; otherwise it is the stamina fraction computed from d.
        if (ChampionsExactHealthService.isExact(p)) {
            return LinhagemEfeitos.fracao(ChampionsPostureService.remaining(p),
                    ChampionsPostureService.maximum(p));
        }
        return LinhagemEfeitos.fracaoVigor(d);
    }
    /**
     * Parses the aura color, stored as "#" followed by hex digits, into a 24-bit int such as
     * "#FF8800" giving 0xFF8800. White is returned for non-players, missing stats or color, a
     * string without the leading '#', or hex that does not parse.
     */
    public static int corDaAura(LivingEntity e) {
        if (!(e instanceof Player p)) return 0xFFFFFF;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        String hex = d == null ? null : d.getCharacter().getAuraColor();
        try { return hex == null || !hex.startsWith("#") ? 0xFFFFFF
                : Integer.parseInt(hex.substring(1), 16) & 0xFFFFFF; }
        catch (NumberFormatException ex) { return 0xFFFFFF; }
    }

    // -------- qualquer entidade --------
    /** Arquétipo de combate da criatura; vazio para entidades sem arquétipo. */
    public static String arquetipo(LivingEntity e) {
        if (e instanceof FaunaEntity f) {
            FaunaEspecie esp = f.especie();
            // ALADO and HEXAPODE map to VELOZ, SERPENTE to ATIRADOR, FLUTUANTE to MISTICO, and
            // every other archetype to TANQUE. HUMANOIDE depends on the species' life, for example
            // vida 60 gives TANQUE while 59 gives VELOZ.
            return switch (esp.arquetipo) {
                case ALADO, HEXAPODE -> "VELOZ";
                case SERPENTE -> "ATIRADOR";
                case FLUTUANTE -> "MISTICO";
                case HUMANOIDE -> esp.vida >= 60 ? "TANQUE" : "VELOZ";
                default -> "TANQUE";
            };
        }
        // Saga entities are always TANQUE; any other entity gets an empty string, never null.
        if (e instanceof DBSagasEntity) return "TANQUE";
        return "";
    }
    /** Tipo de Ki da técnica desbloqueada, ou null se não for ataque de Ki. */
    public static String tipoKi(StatsData d, String tecnica) {
        if (d == null || tecnica == null) return null;
        // Only unlocked techniques are searched, so a locked or unknown name yields null just like
        // a non-Ki technique.
        TechniqueData t = d.getTechniques().getUnlockedTechniques().get(tecnica);
        // The result is the enum constant's name, which is the form projetilPequeno also passes to
        // Golpe.kiPequeno.
        return t instanceof KiAttackData k && k.getKiType() != null ? k.getKiType().name() : null;
    }
    /** Chaves dos efeitos hostis atuais. */
    public static List<String> efeitosNegativos(LivingEntity e) {
        List<String> l = new ArrayList<>();
        if (e == null) return l;
        for (MobEffectInstance i : e.m_21220_()) {
            // Only HARMFUL effects are listed; beneficial and neutral ones are skipped.
            if (i.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) continue;
            ResourceLocation k = ForgeRegistries.MOB_EFFECTS.getKey(i.m_19544_());
            // The registry id is preferred; an effect with no registry key falls back to a string
            // taken from the effect itself, so the list never holds null.
            l.add(k == null ? i.m_19544_().m_19481_() : k.toString());
        }
        return l;
    }
    /**
     * Maps three race names to their racial passive cooldown key; any other race or null stats
     * gives null, which makes tracoAtivo false and estenderTraco do nothing.
     */
    static String chaveTraco(StatsData d) {
        if (d == null) return null;
        String raca = d.getCharacter().getRaceName();
        if ("sphinxian".equals(raca)) return ChampionsRacialPassives.activeKey("ChampionsRacialInstinct");
        if ("demon".equals(raca)) return ChampionsRacialPassives.activeKey("ChampionsRacialFervor");
        if ("grays".equals(raca)) return ChampionsRacialPassives.activeKey("ChampionsRacialResolve");
        return null;
    }
    /** Estado do cooldown racial já existente. */
    public static boolean tracoAtivo(StatsData d) {
        String k = chaveTraco(d);
        // A non-null key also means d was non-null, because chaveTraco returns null for null
        // stats.
        return k != null && d.getCooldowns().hasCooldown(k);
    }
    public static void estenderTraco(StatsData d, int ticks) {
        String k = chaveTraco(d);
        // Only a cooldown that is already running is lengthened; this never starts one, and zero
        // or negative ticks are ignored.
        if (k != null && ticks > 0 && d.getCooldowns().hasCooldown(k)) {
            d.getCooldowns().addCooldown(k, ticks);
        }
    }
    /** Oponentes válidos em raio esférico. */
    public static List<LivingEntity> inimigos(ServerPlayer p, double raio) {
        List<LivingEntity> l = new ArrayList<>();
        if (p == null) return l;
        // The box query is inflated by raio and then filtered by real distance, making the search
        // spherical; the player itself and dead entities are excluded before
        // LinhagemServico.oponente decides hostility.
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(raio),
                x -> x != p && x.m_6084_() && x.m_20270_(p) <= raio)) {
            if (LinhagemServico.oponente(p, e)) l.add(e);
        }
        return l;
    }

    // -------- reparos seguros --------
    /** Remove um debuff; STUN, e STAGGER quando protegido, permanecem. */
    public static boolean limparEfeito(LivingEntity e) {
        if (e == null) return false;
        long agora = LinhagemRelogio.agora();
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(e.m_20148_());
        // The target's runtime protection, queried with global -1, decides whether STAGGER is held
        // back; a target with no runtime record is never protected.
        boolean protegido = a != null && a.protegido(-1, agora);
        boolean sobrou = false;
        // A copy is iterated because removing an effect changes the entity's active-effect
        // collection during the loop.
        for (MobEffectInstance i : new ArrayList<>(e.m_21220_())) {
            if (i.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) continue;
            // STUN is always kept and STAGGER is kept only while protected; sobrou records that a
            // harmful effect was deliberately left on.
            if (i.m_19544_() == MainEffects.STUN.get() || protegido && i.m_19544_() == MainEffects.STAGGER.get()) {
                sobrou = true;
                continue;
            }
            // At most one thing is removed per call: the first effect whose removal succeeds ends
            // the method with true.
            if (e.m_21195_(i.m_19544_())) return true;
        }
        // With no effect removed, one unprotected slow multiplier is tried next (todas = false).
        if (tirarVelocidades(e, false)) return true;
        // The combat-effects API cleanse is the last step and only runs for server players when no
        // STUN or STAGGER was held back, so it cannot clear what the checks above kept.
        return !sobrou && e instanceof ServerPlayer p
                && ChampionsCombatEffectsApi.cleanseOne(p.m_36316_().getName());
    }
    public static void limparLentidao(LivingEntity e) {
        if (e == null) return;
        // Unlike limparEfeito this removes KI_SLOW, the vanilla effect referenced here, and every
        // unprotected slow multiplier, regardless of STUN or protection.
        e.m_21195_(MainEffects.KI_SLOW.get());
        e.m_21195_(MobEffects.f_19597_);
        tirarVelocidades(e, true);
    }

    /** UUID determinístico do modificador de velocidade por global. */
    static UUID modificador(int global) {
        // A name-based UUID from a fixed prefix plus the global number, so the same global always
        // produces the same modifier id and removal can find it without storing the UUID.
        return UUID.nameUUIDFromBytes(("dragonminez:linhagem/velocidade/"
                + global).getBytes(StandardCharsets.UTF_8));
    }
    public static void velocidade(LivingEntity alvo, int global, double fator, int ticks) {
        if (alvo == null || !alvo.m_6084_() || !Double.isFinite(fator) || ticks <= 0
                || alvo.m_9236_().m_5776_()) return;
        // Entries are keyed by target UUID and global, so reapplying the same global to the same
        // target replaces its previous factor and expiry.
        String k = alvo.m_20148_() + ":" + global;
        // The map is capped at 1024 entries: a new key is refused when full, but an existing key
        // can still be refreshed.
        if (!LinhagemRuntime.VELOCIDADES.containsKey(k)
                && LinhagemRuntime.VELOCIDADES.size() >= 1024) return;
        AttributeInstance atributo = alvo.m_21051_(Attributes.f_22279_);
        if (atributo == null) return;
        // The factor is clamped to [0.1, 3.0] and added as f - 1 with MULTIPLY_TOTAL; for example
        // 0.5 gives -0.5 and halves speed, while 5.0 is clamped to 3.0, giving +2.0 and tripling
        // it.
        double f = Math.max(0.1, Math.min(3.0, fator));
        UUID id = modificador(global);
        // Regrava somente o id deste global; os demais modificadores ficam intactos.
        atributo.m_22120_(id);
        atributo.m_22118_(new AttributeModifier(id, "linhagem",
                f - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Expiry is stored as an absolute tick, agora + ticks, which vencerVelocidades compares
        // against the clock.
        LinhagemRuntime.VELOCIDADES.put(k, new LinhagemRuntime.Velocidade(
                alvo, global, f, LinhagemRelogio.agora() + ticks));
    }
    /**
     * Only the attribute modifier is removed here; each caller removes the map entry through its
     * own iterator.
     */
    private static void soltar(LinhagemRuntime.Velocidade v) {
        AttributeInstance atributo = v.alvo().m_21051_(Attributes.f_22279_);
        if (atributo != null) atributo.m_22120_(modificador(v.global()));
    }
    static void vencerVelocidades() {
        if (LinhagemRuntime.VELOCIDADES.isEmpty()) return;
        var it = LinhagemRuntime.VELOCIDADES.values().iterator();
        while (it.hasNext()) {
            var v = it.next();
            // An entry ends when its target was removed, is dead, or its expiry tick has been
            // reached; the modifier is taken off before the entry is dropped.
            if (v.alvo().m_213877_() || !v.alvo().m_6084_() || v.ate() <= LinhagemRelogio.agora()) {
                soltar(v);
                it.remove();
            }
        }
    }
    /**
     * Drops every entry belonging to this UUID regardless of expiry, across all globals.
     */
    static void soltarVelocidades(UUID id) {
        var it = LinhagemRuntime.VELOCIDADES.values().iterator();
        while (it.hasNext()) {
            var v = it.next();
            if (v.alvo().m_20148_().equals(id)) {
                soltar(v);
                it.remove();
            }
        }
    }
    /** Somente multiplicadores de lentidão; buffs de velocidade ficam. */
    static boolean tirarVelocidades(LivingEntity e, boolean todas) {
        if (LinhagemRuntime.VELOCIDADES.isEmpty()) return false;
        long agora = LinhagemRelogio.agora();
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(e.m_20148_());
        boolean tirou = false;
        var it = LinhagemRuntime.VELOCIDADES.values().iterator();
        while (it.hasNext()) {
            var v = it.next();
            // Entries are matched by object identity with e; factors of 1.0 or more are speed
            // buffs and stay, and a global the target is protected for is skipped.
            if (v.alvo() != e || v.fator() >= 1.0 || a != null && a.protegido(v.global(), agora)) continue;
            soltar(v);
            it.remove();
            tirou = true;
            // With todas false the first removed slow ends the call, which is how limparEfeito
            // removes only one thing at a time.
            if (!todas) return true;
        }
        return tirou;
    }

    // -------- recursos exatos quando disponíveis --------
    public static BigDecimal guardaDe(LivingEntity e, boolean maxima) {
        if (e == null) return BigDecimal.ZERO;
        // Exact posture is used only when the entity is both in exact mode and supported by the
        // posture service; players otherwise report stamina, and other entities zero.
        if (ChampionsExactHealthService.isExact(e) && ChampionsPostureService.isSupported(e)) {
            return maxima ? ChampionsPostureService.maximum(e) : ChampionsPostureService.remaining(e);
        }
        if (e instanceof Player p) {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (d == null) return BigDecimal.ZERO;
            return maxima ? d.getMaxStaminaExact() : d.getResources().getCurrentStaminaExact();
        }
        return BigDecimal.ZERO;
    }
    public static boolean emLuta(LivingEntity e) {
        if (e == null || !e.m_6084_()) return false;
        long agora = LinhagemRelogio.agora();
        LinhagemRuntime.Jogador j = LinhagemRuntime.jogadorSeExiste(e.m_20148_());
        // A runtime record counts as in combat when flagged, or when its last swap was at most 240
        // ticks ago.
        if (j != null && (j.emLuta || agora - j.ultimaTroca <= 240)) return true;
        if (e instanceof ServerPlayer p) {
            // A RuntimeException from the IT lookup is ignored and treated as having no partners,
            // so the remaining checks still run.
            try { if (!CombatITService.parceiros(p).isEmpty()) return true; }
            catch (RuntimeException ignored) {}
        }
        // Each of the two timestamped combat references on the entity counts when set and at most
        // 240 ticks old by the entity's own tick counter.
        if (e.m_21188_() != null && e.f_19797_ - e.m_21213_() <= 240) return true;
        if (e.m_21214_() != null && e.f_19797_ - e.m_21215_() <= 240) return true;
        // Finally, a mob with a living target counts as fighting.
        return e instanceof Mob m && m.m_5448_() != null && m.m_5448_().m_6084_();
    }
    static void cobrarDivida(ServerPlayer p, LinhagemRuntime.Jogador j, long agora) {
        if (j.divida.signum() <= 0) return;
        // When the player is not alive, or either of the two player-state checks holds, the whole
        // debt is forgiven instead of charged.
        if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) {
            j.divida = BigDecimal.ZERO;
            return;
        }
        // Invulnerável ou oculto: adia o prazo em vez de cobrar.
        if (j.invulneravelAte > agora || LinhagemRuntime.OCULTOS.contains(p.m_20148_())) {
            // While invulnerable or hidden nothing is charged and the deadline moves 5 ticks
            // later, so the debt is postponed rather than lost.
            j.dividaAte += 5;
            return;
        }
        long resta = Math.max(1, j.dividaAte - agora);
        // The installment divides the debt by the number of 5-tick steps left, rounded up; a debt
        // of 100 with 12 ticks remaining gives (12 + 4) / 5 = 3 steps and an installment of about
        // 33.33.
        BigDecimal parcela = j.divida.divide(BigDecimal.valueOf(Math.max(1, (resta + 4) / 5)),
                34, RoundingMode.HALF_EVEN);
        BigDecimal vida = LinhagemEfeitos.vida(p);
        // The charge is capped at current health minus one and floored at zero, so debt alone
        // never kills.
        BigDecimal cobra = parcela.min(vida.subtract(BigDecimal.ONE)).max(BigDecimal.ZERO);
        if (cobra.signum() > 0) {
            // Exact-mode players have their exact health set directly; others lose float health,
            // floored at 1.
            if (ChampionsExactHealthService.isExact(p)) {
                ChampionsExactHealthService.setCurrent(p, vida.subtract(cobra));
            }
            else p.m_21153_(Math.max(1.0F, p.m_21223_() - cobra.floatValue()));
        }
        // The debt drops by the full installment even when the health cap took less, so the part
        // above the cap is not carried over.
        j.divida = j.divida.subtract(parcela).max(BigDecimal.ZERO);
        // Once the deadline is within 5 ticks, any remaining debt is cleared.
        if (agora + 5 >= j.dividaAte) j.divida = BigDecimal.ZERO;
    }
    static BigDecimal pagarDivida(LivingEntity e, BigDecimal cura) {
        LinhagemRuntime.Jogador j = e == null || cura == null
                ? null : LinhagemRuntime.jogadorSeExiste(e.m_20148_());
        // Healing is returned unchanged when there is no record, no positive debt, or no positive
        // heal; null healing is returned as null.
        if (j == null || j.divida.signum() <= 0 || cura.signum() <= 0) return cura;
        // Healing pays debt first and the leftover is returned; debt 30 with a heal of 50 returns
        // 20 and clears the debt, while debt 80 with 50 leaves 30 owed and returns 0.
        BigDecimal pago = j.divida.min(cura);
        j.divida = j.divida.subtract(pago);
        return cura.subtract(pago);
    }
    /** Suspende os ataques do jogador por alguns ticks. */
    public static void semAtacar(ServerPlayer p, int ticks) {
        if (p == null || ticks <= 0) return;
        // Both the control-recovery service and the stagger helper receive the same tick count.
        ChampionsCombatService.applyControlRecovery(p, ticks);
        ChampionsStagger.semAtacar(p, ticks);
    }
    /** Aplica STAGGER com a duração ajustada pelo serviço. */
    public static void stagger(LivingEntity alvo, int ticks) {
        if (alvo == null || ticks <= 0) return;
        // The duration is adjusted by LinhagemServico.lentidao under the "stagger" tag; a result
        // of zero or less applies nothing.
        int t = LinhagemServico.lentidao(alvo, ticks, "stagger");
        if (t > 0) alvo.m_7292_(new MobEffectInstance(MainEffects.STAGGER.get(), t, 0, false, false, true));
    }
    /** Enraizamento usa o efeito STUN. */
    public static void enraizar(LivingEntity alvo, int ticks) {
        if (alvo == null || ticks <= 0) return;
        // Rooting is adjusted through atordoamento with origin RAIZ, so it follows stun rules
        // rather than slow rules.
        int t = LinhagemServico.atordoamento(alvo, ticks, OrigemStun.RAIZ);
        if (t > 0) alvo.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), t, 0, false, false, true));
    }
    /** Horizontal com componente vertical limitada. */
    public static void empurrar(LivingEntity de, LivingEntity alvo, double forca) {
        if (de == null || alvo == null || forca <= 0.0) return;
        Vec3 d = alvo.m_20182_().m_82546_(de.m_20182_());
        d = new Vec3(d.f_82479_, 0.0, d.f_82481_);
        // A horizontal unit vector points from source to target; when both stand at the same spot,
        // another vector taken from the source is used as is.
        d = d.m_82556_() < 1e-6 ? de.m_20154_() : d.m_82541_();
        // Horizontal push scales freely with forca while vertical lift is 0.25 × min(1.5, forca),
        // at most 0.375; forca 2 gives horizontal 2 and vertical 0.375.
        KnockbackHelper.apply(alvo, new Vec3(
                d.f_82479_ * forca, 0.25 * Math.min(1.5, forca), d.f_82481_ * forca));
    }
    /** Com postura exata aplica dano de postura; senão o jogador perde vigor. */
    public static void danoGuarda(LivingEntity de, LivingEntity alvo, double fracao) {
        if (alvo == null || fracao <= 0.0) return;
        if (ChampionsPostureService.isSupported(alvo) && ChampionsExactHealthService.isExact(alvo)) {
            // The posture amount is max posture × min(1, fracao); for example max 200 and fracao
            // 0.25 give 50, and a positive MELEE contribution scale of 2 then makes it 25.
            BigDecimal q = ChampionsPostureService.maximum(alvo)
                    .multiply(BigDecimal.valueOf(Math.min(1.0, fracao)));
            BigDecimal escala = ChampionsPostureService.contributionScale(
                    ChampionsPostureService.SourceType.MELEE);
            if (escala.signum() > 0) q = q.divide(escala, MathContext.DECIMAL64);
            // Limita a parcela pelo golpe mais forte do atacante.
            if (de != null && !(alvo instanceof Player) && PercentHpGuard.enabled()) {
                q = PercentHpGuard.postureShare(q, PercentHpGuard.strongestHit(de),
                        ConfigManager.getCombatConfig().getPostureShareCapHits());
            }
            if (q.signum() > 0) {
                // Each call passes a fresh random UUID as the hit id.
                ChampionsPostureService.applyPostureDamage(de, alvo,
                        ExactNumericPolicy.normalizeComputedDecimal(q),
                        UUID.randomUUID(), ChampionsPostureService.SourceType.MELEE);
            }
        } else if (alvo instanceof Player p) {
            // Without exact posture, players lose that fraction of their max stamina; non-players
            // are left untouched.
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (d != null) d.getResources().removeStaminaExact(d.getMaxStaminaExact()
                    .multiply(BigDecimal.valueOf(Math.min(1.0, fracao))));
        }
    }
    public static void restaurarGuarda(ServerPlayer p, StatsData d, double fracao) {
        if (p == null || fracao <= 0.0) return;
        // In exact mode accumulated posture is lowered by fracao × max and floored at zero, so a
        // fraction above 1 simply resets it; otherwise stamina is restored through vigorMais.
        if (ChampionsExactHealthService.isExact(p)) {
            BigDecimal max = ChampionsPostureService.maximum(p);
            ChampionsPostureService.setAccumulated(p, ChampionsPostureService.accumulated(p)
                    .subtract(max.multiply(BigDecimal.valueOf(fracao))).max(BigDecimal.ZERO));
        } else LinhagemEfeitos.vigorMais(d, fracao);
    }
    /** Quebra total da guarda; sem postura exata, zera o vigor e atordoa o jogador. */
    public static void quebrarGuarda(LivingEntity alvo) {
        if (alvo == null) return;
        if (ChampionsExactHealthService.isExact(alvo) && ChampionsPostureService.isSupported(alvo)) {
            // Exact, supported entities have their posture broken by the service and nothing else
            // here runs.
            ChampionsPostureService.breakPosture(alvo);
            return;
        }
        if (!(alvo instanceof ServerPlayer p)) return;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return;
        // The fallback only works on server players with stats: stamina goes to zero, blocking is
        // switched off, then the configured block-break stun passes through atordoamento.
        d.getResources().setCurrentStamina(0f);
        d.getStatus().setBlocking(false);
        int t = LinhagemServico.atordoamento(p,
                ConfigManager.getCombatConfig().getBlockBreakStunDurationTicks(),
                OrigemStun.QUEBRA_GUARDA);
        // A non-positive duration gives no stun; the finisher window still opens.
        if (t > 0) p.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), t, 0, false, false, true));
        FinisherService.guardBroken(p, t);
        // The legacy guard-break hook runs after the finisher window has opened.
        LinhagemServico.quebraGuardaLegacy(p);
    }
    public static void abrirFinalizacao(LivingEntity alvo, int ticks) {
        // An already broken target is left alone, and the window lasts at least 20 ticks.
        if (alvo == null || FinisherService.broken(alvo)) return;
        FinisherService.guardBroken(alvo, Math.max(20, ticks));
    }

    // -------- movimento --------
    /** Ponto livre atrás do alvo, ou null se houver colisão. */
    public static Vec3 atrasDe(ServerPlayer p, LivingEntity alvo, double blocos) {
        if (p == null || alvo == null) return null;
        Vec3 frente = Vec3.m_82498_(0.0F, alvo.m_146908_()).m_82541_();
        // The point lies blocos behind the target along its facing direction.
        Vec3 ponto = alvo.m_20182_().m_82546_(frente.m_82490_(blocos));
        // The player's own bounding box is moved to that point for the collision test, so the
        // result fits the player, not the target.
        return p.m_9236_().m_45756_(p, p.m_20191_().m_82383_(ponto.m_82546_(p.m_20182_())))
                ? ponto : null;
    }
    public static boolean passoPara(ServerPlayer p, Vec3 destino) {
        if (p == null || destino == null) return false;
        // The same box test runs before CombatTeleport.move, and the move's own result is
        // returned.
        if (!p.m_9236_().m_45756_(p, p.m_20191_().m_82383_(destino.m_82546_(p.m_20182_())))) return false;
        return CombatTeleport.move(p, destino.f_82479_, destino.f_82480_, destino.f_82481_);
    }
    public static void medo(ServerPlayer dono, LivingEntity criatura, int ticks, long agora) {
        // Only non-player mobs can be feared; entries are keyed by mob UUID, so new fear replaces
        // older fear on the same mob.
        if (dono == null || !(criatura instanceof Mob m) || criatura instanceof Player || ticks <= 0) return;
        LinhagemRuntime.MEDOS.put(m.m_20148_(), new LinhagemRuntime.Medo(
                dono.m_20148_(), m, agora + ticks));
    }
    static void fugir(MinecraftServer s, long agora) {
        if (LinhagemRuntime.MEDOS.isEmpty()) return;
        // Expired entries and dead or removed mobs are purged before the pass.
        LinhagemRuntime.MEDOS.values().removeIf(medo -> medo.ate() <= agora
                || !medo.mob().m_6084_() || medo.mob().m_213877_());
        for (LinhagemRuntime.Medo m : LinhagemRuntime.MEDOS.values()) {
            ServerPlayer dono = s.m_6846_().m_11259_(m.dono());
            // An owner who is offline or in another level skips the mob for this pass but keeps
            // the entry until it expires.
            if (dono == null || dono.m_9236_() != m.mob().m_9236_()) continue;
            Mob mob = m.mob();
            mob.m_6710_(null);
            Vec3 d = mob.m_20182_().m_82546_(dono.m_20182_());
            d = new Vec3(d.f_82479_, 0.0, d.f_82481_);
            // The flee direction points horizontally away from the owner, falling back to +X when
            // both overlap; the mob is sent 8 blocks that way at speed 1.30.
            d = d.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : d.m_82541_();
            Vec3 alvo = mob.m_20182_().m_82549_(d.m_82490_(8.0));
            mob.m_21573_().m_26519_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, 1.30);
        }
    }

    // -------- dano próprio --------
    /** Dano de passiva; danoProprio evita recursão. */
    public static boolean danoDePassiva(ServerPlayer dono, LivingEntity alvo,
                                        BigDecimal valor, String habilidade, boolean podeMatar) {
        if (danoProprio || dono == null || alvo == null || !alvo.m_6084_()
                || valor == null || valor.signum() <= 0) return false;
        danoProprio = true;
        // A field of the target is zeroed for the hit and, with its motion, put back afterwards if
        // it survived, so the passive damage leaves both as they were.
        int quadros = alvo.f_19802_;
        Vec3 movimento = alvo.m_20184_();
        try {
            alvo.f_19802_ = 0;
            // The damage source uses the owner as both causing and direct entity.
            DamageSource fonte = dono.m_269291_().m_269104_(dono, dono);
            if (ChampionsExactHealthService.isExact(alvo)) return ChampionsExactHealthService.damage(
                    dono, alvo, ExactNumericPolicy.normalizeComputedDecimal(valor),
                    fonte, podeMatar, UUID.randomUUID(), habilidade);
            float v = (float) valor.floatValue();
            // When the hit must not kill, damage is capped at health minus one; at 1 health or
            // less this is not positive, so nothing is dealt and false is returned.
            if (!podeMatar) v = Math.min(v, (float) (alvo.m_21223_() - 1f));
            return v > 0f && alvo.m_6469_(fonte, v);
        } finally {
            // The flag is cleared in finally, so an exception during damage cannot block later
            // passive damage.
            danoProprio = false;
            if (alvo.m_6084_()) {
                alvo.f_19802_ = quadros;
                alvo.m_20256_(movimento);
            }
        }
    }
    static BigDecimal queimaPorTique(BigDecimal vidaMaxAlvo, double fracaoPorSegundo, ServerPlayer dono) {
        double teto = LinhagemConfig.get().queimaTetoGolpesPorSegundo;
        // The strongest-hit reference is only looked up when PercentHpGuard is enabled and the
        // configured cap is positive; otherwise it is null.
        BigDecimal golpe = PercentHpGuard.enabled() && teto > 0.0
                ? PercentHpGuard.strongestHit(dono) : null;
        return queimaPorTique(vidaMaxAlvo, fracaoPorSegundo, golpe, teto);
    }

    public static BigDecimal queimaPorTique(BigDecimal vidaMaxAlvo, double fracaoPorSegundo,
                                            BigDecimal golpe, double teto) {
        // Sem golpe de referência, o teto por golpes não se aplica.
        double hitCap = golpe == null ? 0.0 : teto;
        // The per-second share is divided by 4, so each call deals a quarter of it; a share of 40
        // yields 10.
        return PercentHpGuard.share(vidaMaxAlvo, fracaoPorSegundo, golpe, hitCap, 1.0)
                .divide(BigDecimal.valueOf(4), MathContext.DECIMAL128);
    }
    /** Aplica o dano por tique das queimaduras e zonas ativas. */
    static void queimar(MinecraftServer s, long agora) {
        if (!LinhagemRuntime.QUEIMAS.isEmpty()) {
            // Burns end when expired or when their target is dead or removed.
            LinhagemRuntime.QUEIMAS.removeIf(queima -> queima.ate() <= agora
                    || !queima.alvo().m_6084_() || queima.alvo().m_213877_());
            // A copy is iterated so the burn list can change while damage is being dealt.
            for (LinhagemRuntime.Queima q : List.copyOf(LinhagemRuntime.QUEIMAS)) {
                ServerPlayer dono = s.m_6846_().m_11259_(q.dono());
                // An offline owner or one in another level skips this burn for now without
                // removing it.
                if (dono == null || dono.m_9236_() != q.alvo().m_9236_()) continue;
                BigDecimal v = queimaPorTique(LinhagemEfeitos.vidaMax(q.alvo()), q.fracao(), dono);
                // Burn damage may kill and is tagged with the ability id passed along to the
                // damage service.
                LinhagemPecas.danoDePassiva(dono, q.alvo(), v, "linhagem:chama_makai", true);
            }
        }
        if (!LinhagemRuntime.ZONAS.isEmpty()) {
            // Zones expire by time only; the owner being offline keeps them alive until then.
            LinhagemRuntime.ZONAS.removeIf(zona -> zona.ate() <= agora);
            for (LinhagemRuntime.Zona z : List.copyOf(LinhagemRuntime.ZONAS)) {
                ServerPlayer dono = s.m_6846_().m_11259_(z.dono());
                if (dono == null || dono.m_9236_() != z.mundo()) continue;
                // The global packs race and slot as race × 20 + slot; global 43 gives race 2, slot
                // 3, matching how erguerBarreira derives its race.
                Passiva pas = LinhagemRegistro.passiva(z.global() / 20, z.global() % 20);
                if (pas == null) continue;
                // The box spans raio horizontally and 2 blocks vertically; entities must also be
                // alive, within raio + 0.5 of the center and opponents of the owner.
                AABB area = new AABB(z.centro(), z.centro()).m_82377_(z.raio(), 2.0, z.raio());
                for (LivingEntity e : z.mundo().m_6443_(LivingEntity.class, area,
                        x -> x.m_6084_() && x.m_20182_().m_82554_(z.centro()) <= z.raio() + 0.5
                                && LinhagemServico.oponente(dono, x))) {
                    // cada visits the owner's passives for this entity; porTique runs only when
                    // the visited passive is the zone's own passive, compared by identity.
                    LinhagemServico.cada(dono, e, (p, c) -> {
                        if (p == pas) z.porTique().accept(c, e);
                    });
                }
            }
        }
    }

    // -------- projéteis --------
    public static void devolverProjetil(ServerPlayer p, Entity projetil, double fatorDano) {
        // Only Ki projectiles are reflected, and the level check on the projectile can stop it.
        if (p == null || !(projetil instanceof AbstractKiProjectile k)
                || k.m_9236_().m_5776_()) return;
        Entity dono = k.m_19749_();
        Vec3 origem = p.m_146892_();
        Vec3 dir = dono instanceof LivingEntity le && le != p
                ? le.m_20191_().m_82399_().m_82546_(origem) : p.m_20154_();
        dir = dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        // Current speed is kept but never drops below 0.20.
        double vel = Math.max(0.20D, k.m_20184_().m_82553_());
        k.m_5602_(p);
        // In exact mode a projectile carrying the exact Ki damage tag as an NBT string (type 8) is
        // scaled exactly; otherwise the float damage is scaled. Negative factors become 0.
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT && k.getPersistentData()
                .m_128425_("ChampionsExactKiDamage", 8)) {
            k.multiplyKiDamageExact(BigDecimal.valueOf(Math.max(0.0, fatorDano)));
        } else k.setKiDamage((float) (k.getKiDamage() * Math.max(0.0, fatorDano)));
        // The projectile is moved 0.70 blocks out from p's origin point along the new direction
        // before its velocity is set.
        k.m_146884_(origem.m_82549_(dir.m_82490_(0.70)));
        k.m_20256_(dir.m_82490_(vel));
        k.f_19812_ = true;
        k.f_19864_ = true;
    }
    /** Projéteis de Ki de oponentes por perto, sem barreiras. */
    public static List<Entity> projeteisPerto(ServerPlayer p, double raio) {
        List<Entity> l = new ArrayList<>();
        if (p == null) return l;
        for (AbstractKiProjectile k : p.m_9236_().m_6443_(AbstractKiProjectile.class,
                p.m_20191_().m_82400_(raio), projetil -> !(projetil instanceof KiBarrierEntity)
                        && projetil.m_19749_() != p)) {
            // The argument order asks whether the projectile's owner is an opponent of p, and
            // ownerless projectiles are skipped.
            if (k.m_19749_() instanceof LivingEntity dono && LinhagemServico.oponente(dono, p)) l.add(k);
        }
        return l;
    }
    /** Projétil de Ki de tipo pequeno. */
    public static boolean projetilPequeno(Entity e) {
        return e instanceof AbstractKiProjectile k && k.getKiType() != null
                && Golpe.kiPequeno(k.getKiType().name());
    }
    public static void prioridade(Entity e, int atravessa) {
        if (e instanceof AbstractKiProjectile k) {
            // Negative charge counts are stored as 0, and non-Ki entities are ignored.
            k.getPersistentData().m_128405_(ATRAVESSA, Math.max(0, atravessa));
        }
    }
    /** Consome uma carga para destruir um projétil inimigo menor ou pequeno. */
    static boolean atravessa(AbstractKiProjectile meu, Entity outro) {
        if (meu == null || !(outro instanceof AbstractKiProjectile k) || k instanceof KiBarrierEntity) {
            return false;
        }
        int n = meu.getPersistentData().m_128451_(ATRAVESSA);
        // With no charges left, or when both projectiles share an owner, nothing is destroyed.
        if (n <= 0 || k.m_19749_() == meu.m_19749_()) return false;
        // Atravessa apenas projétil menor ou pequeno.
        if (k.getSize() < meu.getSize() || projetilPequeno(k)) {
            meu.getPersistentData().m_128405_(ATRAVESSA, n - 1);
            k.m_146870_();
            return true;
        }
        return false;
    }

    // -------- barreira ligada à instância --------
    public static int erguerBarreira(ServerPlayer p, int global, float vida, float tamanho, int ticks) {
        // The returned value is the barrier's entity id, or -1 when nothing is spawned.
        if (p == null || vida <= 0f || ticks <= 0) return -1;
        int raca = global / 20;
        KiBarrierEntity b = new KiBarrierEntity(p.m_9236_(), p);
        // The race (global / 20) indexes the two barrier color tables, and size is at least 1.
        b.setupBarrierPlayer(p, vida, Math.max(1f, tamanho), LinhagemIds.COR[raca], LinhagemIds.COR2[raca]);
        b.setTechniqueId("linhagem_barreira");
        p.m_9236_().m_7967_(b);
        b.fireHability(ticks);
        // Max and current barrier HP are set after spawning and firing.
        b.setBarrierMaxHp(vida);
        b.setBarrierHp(vida);
        // The id is registered with the owner's UUID and the global so the barrier stays tied to
        // its ability instance.
        LinhagemRuntime.BARREIRAS.put(b.m_19879_(),
                new LinhagemRuntime.Barreira(p.m_20148_(), global));
        return b.m_19879_();
    }
    /** Barreira existe, está ativa e não foi removida. */
    public static boolean barreiraAtiva(ServerPlayer p, int id) {
        // The barrier is looked up by id in p's current level, so one in another level reads as
        // inactive.
        return p != null && id >= 0 && p.m_9236_().m_6815_(id) instanceof KiBarrierEntity b
                && b.isActive() && !b.m_213877_();
    }
    public static void desfazerBarreira(ServerPlayer p, int id) {
        if (p != null && id >= 0 && p.m_9236_().m_6815_(id) instanceof KiBarrierEntity b) {
            b.m_146870_();
        }
        // The registry entry is dropped even when no barrier entity was found.
        LinhagemRuntime.BARREIRAS.remove(id);
    }

    // -------- Zenkai --------
    /** Credita um Zenkai se a cota ainda não foi atingida. */
    public static boolean creditarZenkai(ServerPlayer p, StatsData d) {
        if (p == null || d == null) return false;
        GeneralServerConfig.RacialSkillsConfig c = ConfigManager.getServerConfig().getRacialSkills();
        // No Zenkai is credited once the racial skill count reaches the configured amount.
        if (d.getResources().getRacialSkillCount() >= c.getSaiyanZenkaiAmount()) return false;
        int max = ConfigManager.getServerConfig().getGameplay().getMaxValue();
        for (String stat : c.getSaiyanZenkaiBoosts()) {
            int atual = switch (stat) {
                case "STR" -> d.getStats().getStrength();
                case "SKP" -> d.getStats().getStrikePower();
                case "RES" -> d.getStats().getResistance();
                case "VIT" -> d.getStats().getVitality();
                case "PWR" -> d.getStats().getKiPower();
                case "ENE" -> d.getStats().getEnergy();
                default -> 0;
            };
            // The bonus is the current stat × boost factor, clamped to [1, max] and truncated; STR
            // 50 with boost 0.1 gives 5, STR 5 gives 1, and an unknown stat name starts from 0 and
            // gets 1.
            int bonus = (int) Math.max(1, Math.min(max,
                    atual * c.getSaiyanZenkaiStatBoost()));
            d.getBonusStats().addBonusSplit(stat,
                    "Zenkai_" + (d.getResources().getRacialSkillCount() + 1), "+", bonus, true);
        }
        // The count rises only after all bonuses are added, then stats are synced to the player
        // and everyone tracking it.
        d.getResources().addRacialSkillCount(1);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        return true;
    }

    // -------- IT --------
    /** Encerra o IT com o alvo por meio da confirmação de dano. */
    public static void cancelarIt(ServerPlayer p, LivingEntity alvo) {
        if (p == null || alvo == null) return;
        // A damage confirmation of one against the target is passed through CombatITService, so
        // its own hit handling ends the IT link with that target.
        CombatITService.aoDanoConfirmado(p, alvo, BigDecimal.ONE, BigDecimal.ONE);
    }
}
