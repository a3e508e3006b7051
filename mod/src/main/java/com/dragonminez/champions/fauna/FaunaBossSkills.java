/*
 * Runs a boss's special attacks as one goal. A countdown in recarga gates when a skill may start,
 * and the choice is limited to the species' skills whose distance band contains the current
 * target. The chosen skill then plays out over the tick counter t, with a visible charge phase
 * before its impacto tick. m_8036_ picks skill and alvo, m_8056_ resets per-skill state from them,
 * and m_8037_ advances t, runs the skill's routine and then steps projectiles in voar. m_8041_
 * sets the next cooldown and clears the skill. mira, direcao, atingidos, tiros and raios are
 * shared by every skill routine and reset per skill.
 */
package com.dragonminez.champions.fauna;

import com.dragonminez.champions.fight.reactions.HitReactions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cérebro de combate dos CHEFES. Cada skill tem "carga" visível (telégrafo)
 * antes do golpe, o que dá chance de se afastar/reagir, e janela de recarga longa.
 */
final class FaunaBossSkills extends Goal {

    /**
     * Each constant holds its animation name for boss.disparar, the impact tick, the end tick, an
     * inclusive target distance band and a base damage factor. For example, CHARGE is eligible
     * with the target 4 to 22 blocks away, strikes at t 16 and runs while t is below 30. RAIN
     * reuses PULSE's animation.
     */
    enum Skill {
        CHARGE("boss_charge", 16, 30, 4, 22, 1.6),
        SLAM("boss_slam", 14, 26, 0, 8, 1.4),
        STOMP("boss_stomp", 12, 25, 0, 11, 1.25),
        THROW("boss_throw", 19, 46, 6, 28, 1.5),
        LEAP("boss_leap", 9, 40, 3, 16, 1.4),
        SPIT("spit", 9, 40, 4, 20, 0.8),
        DIVE("boss_dive", 15, 40, 4, 30, 1.6),
        STORM("boss_gust", 24, 34, 0, 26, 1.1),
        PULSE("boss_pulse", 18, 32, 0, 15, 1.2),
        RAIN("boss_pulse", 18, 44, 0, 22, 0.9);

        final String anim;
        final int impacto;   // tick em que o dano/efeito acontece (depois da carga)
        /**
         * m_8045_ keeps the skill running only while t is below this; salto can push t forward to
         * end sooner.
         */
        final int duracao;
        /**
         * min and max are compared with the target distance in m_8036_; STORM and RAIN also use
         * max as the radius for finding players to mark.
         */
        final double min;
        final double max;
        /**
         * Multiplied by bossSkillDamageMultiplier every tick in m_8037_ to give the mult passed to
         * each routine.
         */
        final double dano;

        Skill(String anim, int impacto, int duracao, double min, double max, double dano) {
            this.anim = anim;
            this.impacto = impacto;
            this.duracao = duracao;
            this.min = min;
            this.max = max;
            this.dano = dano;
        }
    }

    private final FaunaEntity boss;
    private final Skill[] skills;
    private Skill skill;
    private LivingEntity alvo;
    private int t;
    /**
     * Starts at 60, and m_8036_ pre-decrements it, so the first skill can be chosen only on the
     * 60th check.
     */
    private int recarga = 60;

    /**
     * Copied from the target each tick until impacto, then frozen, so the attack lands where the
     * target was just before the hit.
     */
    private Vec3 mira = Vec3.f_82478_;
    /**
     * Fixed once at the impact tick by CHARGE and DIVE and reused for every tick of the dash or
     * dive.
     */
    private Vec3 direcao = Vec3.f_82478_;
    /**
     * Ids of entities already hit in the current skill, so CHARGE and PULSE damage each entity
     * once. LEAP and DIVE also add the boss's own id as a flag that their landing or impact has
     * happened.
     */
    private final Set<java.util.UUID> atingidos = new HashSet<>();
    /**
     * Live projectiles, stepped by voar every tick; cleared at start and stop, so projectiles
     * still in flight when a skill ends vanish without impact.
     */
    private final List<Tiro> tiros = new ArrayList<>();
    /**
     * Ground points picked in m_8056_ for STORM and RAIN, then used both for the warning rings and
     * the strikes.
     */
    private final List<Vec3> raios = new ArrayList<>();

    /**
     * pos and vel are rewritten by voar each tick; vida counts down to a forced impact. tipo
     * chooses gravity, particles and impact effect: "rocha", "acido", and anything else is handled
     * as a water drop.
     */
    private static final class Tiro {
        Vec3 pos;
        Vec3 vel;

        int vida;
        final String tipo;

        Tiro(Vec3 pos, Vec3 vel, int vida, String tipo) {
            this.pos = pos;
            this.vel = vel;
            this.vida = vida;
            this.tipo = tipo;
        }
    }

    /**
     * Species not listed get an empty array, which makes m_8036_ return false on every call and
     * never count recarga down.
     */
    FaunaBossSkills(FaunaEntity boss) {
        this.boss = boss;
        this.skills = switch (boss.especie()) {
            case COLOSSO -> new Skill[]{Skill.CHARGE, Skill.SLAM};
            case GIGANTE_DE_PEDRA -> new Skill[]{Skill.STOMP, Skill.THROW};
            case GOSMA_RAINHA -> new Skill[]{Skill.LEAP, Skill.SPIT};
            case AVE_TEMPESTADE -> new Skill[]{Skill.DIVE, Skill.STORM};
            case BALEIA_CELESTE -> new Skill[]{Skill.PULSE, Skill.RAIN};
            default -> new Skill[0];
        };
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_6767_() {
        return false;
    }

    @Override
    public boolean m_8036_() {
        // The decrement sits before the downed and return checks, so the cooldown keeps running
        // while the boss is downed or heading back; once it hits zero it keeps going negative on
        // failed checks.
        if (skills.length == 0 || --recarga > 0) return false;
        if (HitReactions.downed(boss)) return false;
        // não começa skill enquanto a IA manda ele voltar pro território
        if (HitReactions.voltando(boss)) return false;
        LivingEntity t0 = boss.m_5448_();
        // The target must exist, be alive and pass the boss's m_142582_ check.
        if (t0 == null || !t0.m_6084_() || !boss.m_142582_(t0)) return false;
        double d = boss.m_20270_(t0);
        List<Skill> ok = new ArrayList<>();
        for (Skill s : skills) if (d >= s.min && d <= s.max) ok.add(s);
        // No skill fits the current distance, so the next try comes after 10 checks rather than a
        // full cooldown. For example, a COLOSSO with its target at 25 blocks exceeds both CHARGE's
        // max of 22 and SLAM's max of 8.
        if (ok.isEmpty()) {
            recarga = 10;
            return false;
        }
        // Uniform pick among the fitting skills. For example, a COLOSSO at distance 6 fits both
        // CHARGE (4 to 22) and SLAM (0 to 8), so each has half the chance.
        skill = ok.get(boss.m_217043_().m_188503_(ok.size()));
        alvo = t0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Only the downed state can cut a skill short here; returning to territory is checked only
        // before a skill starts.
        return skill != null && t < skill.duracao && boss.m_6084_() && !HitReactions.downed(boss);
    }

    @Override
    public void m_8056_() {
        // Relies on skill and alvo having been set by m_8036_, since alvo is dereferenced without
        // a null check just below.
        t = 0;
        atingidos.clear();
        tiros.clear();
        raios.clear();
        mira = alvo.m_20182_();
        boss.m_21573_().m_26573_();
        boss.disparar(skill.anim);
        switch (skill) {
            case CHARGE -> FaunaCombate.som(boss, "champions_dash_comet", SoundEvents.f_12363_, 2.2F, 0.7F);
            case SLAM, STOMP -> FaunaCombate.som(boss, "champions_explosion_build", SoundEvents.f_12363_, 2.4F, 0.6F);
            case THROW -> FaunaCombate.som(boss, "champions_explosion_build", SoundEvents.f_12057_, 2.0F, 0.8F);
            case LEAP, SPIT -> FaunaCombate.som(boss, "absorb1", SoundEvents.f_12388_, 2.0F, 0.7F);
            case DIVE -> FaunaCombate.som(boss, "champions_fall_whoosh", SoundEvents.f_12232_, 2.4F, 0.8F);
            case STORM -> FaunaCombate.som(boss, "ki_sparks", SoundEvents.f_12521_, 2.0F, 1.2F);
            case PULSE, RAIN -> FaunaCombate.som(boss, "ki_burning_charge", SoundEvents.f_215772_, 2.2F, 0.7F);
        }
        // fase de plantar (raios/chuva) marca posições sob os alvos
        if (skill == Skill.STORM || skill == Skill.RAIN) {
            // n is 3 to 5 strikes. Up to 8 players within max each get a point at their position
            // plus 8 ticks of their current motion, snapped to the ground. Random points scattered
            // around mira with Gaussian offsets times 5 then fill the list up to n. For example,
            // with 2 players and n = 4, there are 2 predicted points and 2 random ones; with 6
            // players, all 6 are kept and no filler is added.
            int n = 3 + boss.m_217043_().m_188503_(3);
            for (LivingEntity e : FaunaCombate.alvos(boss, boss.m_20182_(), skill.max, x -> x instanceof Player)) {
                raios.add(chao(e.m_20182_().m_82549_(e.m_20184_().m_82490_(8))));
                if (raios.size() >= 8) break;
            }
            while (raios.size() < n) {
                raios.add(chao(mira.m_82520_(boss.m_217043_().m_188583_() * 5, 0, boss.m_217043_().m_188583_() * 5)));
            }
        }
    }

    @Override
    public void m_8041_() {
        // recarga longa entre skills (a janela pra esquivar)
        recarga = Math.max(40, FaunaConfig.get().bossSkillCooldownTicks
                + boss.m_217043_().m_188503_(60));
        // With skill null, m_8037_ returns at once and m_8045_ is false until m_8036_ picks again.
        skill = null;
        alvo = null;
        tiros.clear();
        raios.clear();
    }

    @Override
    public void m_8037_() {
        // Only runs on the server level. t is incremented before dispatch, so the routines first
        // see t = 1, never 0.
        if (!(boss.m_9236_() instanceof ServerLevel nivel) || skill == null) return;
        t++;
        if (alvo != null && alvo.m_6084_()) {
            boss.m_21563_().m_24960_(alvo, 30, 30);
            // mira trava um pouco antes do golpe (telégrafo claro)
            if (t < skill.impacto) mira = alvo.m_20182_();
        }
        double mult = skill.dano * FaunaConfig.get().bossSkillDamageMultiplier;
        switch (skill) {
            case CHARGE -> investida(nivel, mult);
            case SLAM -> onda(nivel, mult, 9, 0xC8A27A, 0.7);
            case STOMP -> onda(nivel, mult, 11, 0x8C8C8C, 0.55);
            case THROW -> arremesso(nivel, mult);
            case LEAP -> salto(nivel, mult);
            case SPIT -> cuspe(nivel, mult);
            case DIVE -> mergulho(nivel, mult);
            case STORM -> tempestade(nivel, mult);
            case PULSE -> pulso(nivel, mult);
            case RAIN -> chuva(nivel, mult);
        }
        // Runs after the skill routine, so a projectile created on the impact tick already moves
        // once in that same tick.
        voar(nivel, mult);
    }

    // ===== INVESTIDA — avança VÁRIOS blocos e atropela no caminho =====
    private void investida(ServerLevel nivel, double mult) {
        // During the charge, horizontal velocity is zeroed while vertical velocity is kept, and
        // every 5 ticks dust from the block below is shown.
        if (t < skill.impacto) {
            boss.m_20334_(0, boss.m_20184_().f_82480_, 0); // trava pra carregar
            if (t % 5 == 0) {
                nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, piso(boss.m_20183_())),
                        boss.m_20185_(), boss.m_20186_() + 0.1, boss.m_20189_(),
                        14, boss.m_20205_() * 0.5, 0.1, boss.m_20205_() * 0.5, 0.15);
            }
            return;
        }
        if (t == skill.impacto) {
            Vec3 d = mira.m_82546_(boss.m_20182_());
            // Second component zeroed before normalizing, so the dash stays level and aims at the
            // frozen mira.
            direcao = new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_();
            FaunaCombate.som(boss, "champions_dash_comet", SoundEvents.f_12361_, 2.5F, 0.6F);
        }
        // The dash covers 15 ticks, impacto through impacto + 14, at 1.15 blocks per tick, about
        // 17 blocks. Facing comes from atan2 of the direction, and the hit sphere sits 0.6 widths
        // ahead of the boss with a radius of 0.9 widths plus 1.
        if (t <= skill.impacto + 14) {
            // arranca em linha reta, atingindo cada alvo uma vez só
            boss.m_20334_(direcao.f_82479_ * 1.15, boss.m_20184_().f_82480_, direcao.f_82481_ * 1.15);
            boss.m_146922_((float) Math.toDegrees(Math.atan2(-direcao.f_82479_, direcao.f_82481_)));
            nivel.m_8767_(ParticleTypes.f_123796_, boss.m_20185_(), boss.m_20186_() + 0.3, boss.m_20189_(),
                    6, boss.m_20205_() * 0.4, 0.2, boss.m_20205_() * 0.4, 0.02);
            for (LivingEntity e : FaunaCombate.alvos(boss,
                    boss.m_20182_().m_82549_(direcao.m_82490_(boss.m_20205_() * 0.6)), boss.m_20205_() * 0.9 + 1.0, null)) {
                // add returns false for an id already present, so each entity is struck once per
                // charge.
                if (!atingidos.add(e.m_20148_())) continue;
                FaunaCombate.atingir(boss, e, mult);
                FaunaCombate.empurrar(e, boss.m_20182_(), 1.8, 0.55);
                FaunaCombate.som(boss, "champions_ground_impact", SoundEvents.f_12314_, 2.0F, 0.8F);
            }
        } else {
            // From the end of the dash until duracao, horizontal speed shrinks by 40% per tick.
            boss.m_20256_(boss.m_20184_().m_82542_(0.6, 1.0, 0.6)); // freia no fim
        }
    }

    // ===== ONDA (quique / pisão) — anel que expande e empurra =====
    private void onda(ServerLevel nivel, double mult, double raio, int cor, double cima) {
        Vec3 c = boss.m_20182_();
        // The warning ring grows linearly to full radius at the impact tick. For SLAM (raio 9,
        // impacto 14), t = 7 draws a ring of radius 4.5.
        if (t < skill.impacto) {
            if (t % 3 == 0) {
                FaunaCombate.anel(nivel, new DustParticleOptions(rgb(cor), 1.6F),
                        c, raio * t / skill.impacto, 28, 0.15);
            }
            return;
        }
        if (t == skill.impacto) {
            FaunaCombate.som(boss, "champions_ground_impact", SoundEvents.f_11913_, 3.0F, 0.55F);
            nivel.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_ + 0.3, c.f_82481_, 4, 1.2, 0.2, 1.2, 0);
            // só atinge quem está no chão ou perto da altura do chefe
            for (LivingEntity e : FaunaCombate.alvos(boss, c, raio,
                    x -> x.m_20096_() || x.m_20186_() - c.f_82480_ < 1.6)) {
                FaunaCombate.atingir(boss, e, mult);
                FaunaCombate.empurrar(e, c, 1.0, cima);
                if (skill == Skill.STOMP) {
                    e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
            }
        }
        // anel de poeira do chão se expande depois do impacto
        int k = t - skill.impacto;
        if (k >= 0 && k <= 8) {
            net.minecraft.world.level.block.state.BlockState piso = piso(boss.m_20183_());
            double r = raio * (k + 1) / 9.0;
            FaunaCombate.anel(nivel, new BlockParticleOption(ParticleTypes.f_123794_, piso), c, r, 24 + k * 4, 0.1);
            FaunaCombate.anel(nivel, ParticleTypes.f_123796_, c, r, 12, 0.3);
        }
    }

    // ===== ARREMESSO DE ROCHA — projétil pesado com impacto em área =====
    private void arremesso(ServerLevel nivel, double mult) {
        // Launch point sits 0.8 above the boss's height; debris shows on even ticks from 8 up to
        // impacto - 1.
        Vec3 mao = boss.m_20182_().m_82520_(0, boss.m_20206_() + 0.8, 0);
        if (t > 6 && t < skill.impacto && t % 2 == 0) {
            nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50652_.m_49966_()),
                    mao.f_82479_, mao.f_82480_, mao.f_82481_, 6, 0.5, 0.5, 0.5, 0.05);
        }
        if (t == skill.impacto) {
            int voo = 18;
            // Leads the target by its current velocity times 10.8 (18 × 0.6).
            Vec3 destino = mira.m_82549_(alvo == null ? Vec3.f_82478_ : alvo.m_20184_().m_82490_(voo * 0.6));
            Vec3 d = destino.m_82546_(mao);
            // Horizontal speed covers the distance in 18 ticks. The extra 0.03 × 18² / 18 = 0.54
            // of upward speed offsets voar's 0.06 per tick of gravity, so the rock arrives near
            // the destination after 18 ticks, about 0.54 low, since gravity is added before each
            // move. vida 24 leaves 6 spare ticks.
            Vec3 vel = new Vec3(d.f_82479_ / voo, (d.f_82480_ + 0.03 * voo * voo) / voo, d.f_82481_ / voo);
            tiros.add(new Tiro(mao, vel, voo + 6, "rocha"));
            FaunaCombate.som(boss, "champions_fall_whoosh", SoundEvents.f_12057_, 2.2F, 0.7F);
        }
    }

    // ===== SALTO ESMAGADOR (gosma) — pula longe e racha o chão =====
    private void salto(ServerLevel nivel, double mult) {
        if (t < skill.impacto) {
            if (t % 2 == 0) {
                nivel.m_8767_(ParticleTypes.f_123753_, boss.m_20185_(), boss.m_20186_() + 0.2, boss.m_20189_(),
                        10, boss.m_20205_() * 0.6, 0.1, boss.m_20205_() * 0.6, 0.1);
            }
            return;
        }
        if (t == skill.impacto) {
            Vec3 d = mira.m_82546_(boss.m_20182_());
            Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
            // Horizontal reach is capped at 16 blocks and spread over 14 ticks. For example, a
            // target 14 blocks away gives 1.0 per tick; a target straight below gives a vertical
            // jump.
            double dist = Math.min(16, h.m_82553_());
            h = h.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : h.m_82541_().m_82490_(dist / 14.0);
            boss.m_20334_(h.f_82479_, 1.05, h.f_82481_);
            boss.f_19812_ = true;
            return;
        }
        // The ground check waits 4 ticks past the jump so it can't fire before takeoff. The boss's
        // own id in atingidos makes the slam happen once.
        if (t > skill.impacto + 4 && boss.m_20096_() && atingidos.add(boss.m_20148_())) {
            Vec3 c = boss.m_20182_();
            FaunaCombate.som(boss, "champions_ground_impact", SoundEvents.f_12390_, 3.0F, 0.5F);
            nivel.m_8767_(ParticleTypes.f_123753_, c.f_82479_, c.f_82480_ + 0.3, c.f_82481_, 60, 3.0, 0.3, 3.0, 0.2);
            FaunaCombate.anel(nivel, ParticleTypes.f_123753_, c, 5.5, 40, 0.2);
            for (LivingEntity e : FaunaCombate.alvos(boss, c, 5.5, null)) {
                FaunaCombate.atingir(boss, e, mult);
                FaunaCombate.empurrar(e, c, 1.2, 0.6);
            }
            // Jumps t to at least 32 (40 - 8), so the skill ends about 8 ticks after landing; if
            // the boss never lands, it ends at 40 with no slam.
            t = Math.max(t, skill.duracao - 8);
        }
    }

    // ===== CUSPE AO ALVO (gosma-rainha) — três cuspes de ácido que deixam poça =====
    private void cuspe(ServerLevel nivel, double mult) {
        // Three shots at t 9, 14 and 19. All aim at the same frozen mira with Gaussian scatter
        // times 2, using the same lob formula as the rock with a 14-tick flight and 20 ticks of
        // life.
        if (t == skill.impacto || t == skill.impacto + 5 || t == skill.impacto + 10) {
            Vec3 boca = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.7, 0);
            Vec3 destino = mira.m_82520_(boss.m_217043_().m_188583_() * 2, 0, boss.m_217043_().m_188583_() * 2);
            int voo = 14;
            Vec3 d = destino.m_82546_(boca);
            tiros.add(new Tiro(boca, new Vec3(d.f_82479_ / voo, (d.f_82480_ + 0.03 * voo * voo) / voo,
                    d.f_82481_ / voo), voo + 6, "acido"));
            FaunaCombate.som(boss, "absorb2", SoundEvents.f_12388_, 1.6F, 1.2F);
        }
    }

    // ===== MERGULHO (ave) — sobe e mergulha em cima do alvo, com raio =====
    private void mergulho(ServerLevel nivel, double mult) {
        if (t < skill.impacto) {
            // Halves horizontal speed and sets vertical speed to 0.35 every tick, so the boss
            // climbs steadily for 14 ticks.
            boss.m_20256_(boss.m_20184_().m_82542_(0.5, 0, 0.5).m_82520_(0, 0.35, 0)); // sobe
            if (t % 3 == 0) {
                nivel.m_8767_(ParticleTypes.f_123796_, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                        6, 1.0, 0.3, 1.0, 0.05);
            }
            return;
        }
        if (t == skill.impacto) {
            // Aimed 0.5 above the frozen mira, fixed for the whole dive.
            direcao = mira.m_82520_(0, 0.5, 0).m_82546_(boss.m_20182_()).m_82541_();
            FaunaCombate.som(boss, "champions_fall_whoosh", SoundEvents.f_12232_, 3.0F, 0.6F);
        }
        if (atingidos.contains(boss.m_20148_())) {
            // após o impacto: flutua e dissipa
            boss.m_20256_(boss.m_20184_().m_82542_(0.7, 0.7, 0.7).m_82520_(0, 0.08, 0));
            return;
        }
        boss.m_20256_(direcao.m_82490_(1.5));
        nivel.m_8767_(ParticleTypes.f_175830_, boss.m_20185_(), boss.m_20186_() + 0.5, boss.m_20189_(),
                8, 0.6, 0.6, 0.6, 0.1);
        // Arrival means within 2 blocks (squared distance under 4), either collision flag, or more
        // than 18 ticks past impacto (t = 34), which is before duracao 40 ends the skill.
        boolean chegou = boss.m_20182_().m_82557_(mira) < 4.0 || boss.f_19862_
                || boss.f_19863_ || t > skill.impacto + 18;
        if (chegou) {
            atingidos.add(boss.m_20148_());
            Vec3 c = boss.m_20182_();
            raio(nivel, c);
            for (LivingEntity e : FaunaCombate.alvos(boss, c, 3.8, null)) {
                FaunaCombate.atingir(boss, e, mult);
                FaunaCombate.empurrar(e, c, 1.4, 0.7);
            }
        }
    }

    // ===== TEMPESTADE (ave) — marca áreas e raios caem em área =====
    private void tempestade(ServerLevel nivel, double mult) {
        if (t < skill.impacto) {
            if (t % 2 == 0) {
                for (Vec3 p : raios) {
                    // Ring radius shrinks from about 2.6 at t = 2 to about 0.5 at t = 22. In the
                    // last 8 ticks before impact (t above 16), a vertical column of particles also
                    // appears over each point.
                    FaunaCombate.anel(nivel, ParticleTypes.f_175830_, p, 2.5 * (1 - (double) t / skill.impacto) + 0.3, 12, 0.1);
                    if (t > skill.impacto - 8) {
                        nivel.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_ + 4, p.f_82481_, 6, 0.2, 3.0, 0.2, 0.02);
                    }
                }
            }
            boss.m_20256_(boss.m_20184_().m_82542_(0.6, 0.6, 0.6));
            return;
        }
        if (t == skill.impacto) {
            // Strikes are not filtered through atingidos, so an entity within 2.6 of two nearby
            // points takes both hits.
            for (Vec3 p : raios) {
                raio(nivel, p);
                for (LivingEntity e : FaunaCombate.alvos(boss, p, 2.6, null)) {
                    FaunaCombate.atingir(boss, e, mult);
                    FaunaCombate.empurrar(e, p, 0.6, 0.4);
                }
            }
        }
    }

    // ===== PULSO DE ENERGIA (baleia) — feixe que varre uma linha à frente =====
    private void pulso(ServerLevel nivel, double mult) {
        Vec3 olho = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.5, 0);
        if (t < skill.impacto) {
            if (t % 2 == 0) nivel.m_8767_(ParticleTypes.f_123772_, olho.f_82479_, olho.f_82480_, olho.f_82481_,
                    10, 1.5, 1.5, 1.5, 0.05);
            return;
        }
        if (t == skill.impacto) {
            // Beam aims at 1 above the frozen mira and is sampled at 15 points 1 block apart, each
            // with a 1.8 radius. atingidos keeps an entity caught by several samples from being
            // hit more than once.
            Vec3 dir = mira.m_82520_(0, 1.0, 0).m_82546_(olho).m_82541_();
            FaunaCombate.som(boss, "ki_burning_fire", SoundEvents.f_215771_, 3.0F, 0.8F);
            for (int i = 1; i <= 15; i++) {
                Vec3 p = olho.m_82549_(dir.m_82490_(i));
                nivel.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                for (LivingEntity e : FaunaCombate.alvos(boss, p, 1.8, null)) {
                    if (!atingidos.add(e.m_20148_())) continue;
                    FaunaCombate.atingir(boss, e, mult);
                    FaunaCombate.empurrar(e, olho, 1.6, 0.5);
                    e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19597_, 80, 1));
                }
            }
        }
    }

    // ===== CHUVA DE ENERGIA (baleia) — gotas caem de cima em áreas marcadas =====
    private void chuva(ServerLevel nivel, double mult) {
        if (t < skill.impacto) {
            if (t % 3 == 0) {
                for (Vec3 p : raios) FaunaCombate.anel(nivel, ParticleTypes.f_123769_, p, 1.8, 14, 0.1);
            }
            return;
        }
        if (t == skill.impacto) {
            // Each drop starts 18 above its point at -0.2 and gains 0.04 per tick downward, so it
            // falls 0.2n + 0.02n(n+1): 18 blocks at n = 25. That fits within the 26 ticks left
            // before duracao 44 if nothing blocks it.
            for (Vec3 p : raios) tiros.add(new Tiro(p.m_82520_(0, 18, 0), new Vec3(0, -0.2, 0), 40, "agua"));
        }
    }

    // ===== movimento/colisão de projéteis (rocha / ácido / gota) =====
    private void voar(ServerLevel nivel, double mult) {
        Iterator<Tiro> it = tiros.iterator();
        while (it.hasNext()) {
            Tiro s = it.next();
            // Gravity is added before moving: 0.04 for water drops, 0.06 for rocks and acid,
            // matching the lob formulas above.
            s.vel = s.vel.m_82520_(0, s.tipo.equals("agua") ? -0.04 : -0.06, 0);
            s.pos = s.pos.m_82549_(s.vel);
            s.vida--;
            switch (s.tipo) {
                case "rocha" -> nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50652_.m_49966_()),
                        s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, 8, 0.35, 0.35, 0.35, 0);
                case "acido" -> nivel.m_8767_(new DustParticleOptions(rgb(0x7BEA3C), 1.8F),
                        s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, 4, 0.15, 0.15, 0.15, 0);
                default -> nivel.m_8767_(ParticleTypes.f_123774_, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                        3, 0.2, 0.2, 0.2, 0);
            }
            // A projectile ends when its life runs out, when the block at its position fails
            // m_60795_, or when any target is within 1.2.
            boolean bateu = s.vida <= 0 || !nivel.m_8055_(net.minecraft.core.BlockPos.m_274446_(s.pos)).m_60795_()
                    || !FaunaCombate.alvos(boss, s.pos, 1.2, null).isEmpty();
            if (!bateu) continue;
            // Removal goes through the iterator, as list.remove during iteration would throw
            // ConcurrentModificationException.
            it.remove();
            impactoTiro(nivel, s, mult);
        }
    }

    private void impactoTiro(ServerLevel nivel, Tiro s, double mult) {
        Vec3 c = s.pos;
        switch (s.tipo) {
            case "rocha" -> {
                nivel.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0.5, 0.3, 0.5, 0);
                nivel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50652_.m_49966_()),
                        c.f_82479_, c.f_82480_, c.f_82481_, 40, 1.2, 0.5, 1.2, 0.2);
                nivel.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.6F, 0.8F);
                for (LivingEntity e : FaunaCombate.alvos(boss, c, 3.6, null)) {
                    FaunaCombate.atingir(boss, e, mult);
                    FaunaCombate.empurrar(e, c, 1.1, 0.5);
                }
            }
            case "acido" -> {
                for (LivingEntity e : FaunaCombate.alvos(boss, c, 1.6, null)) FaunaCombate.atingir(boss, e, mult);
                // The puddle is placed at the ground height under the hit point plus 0.1 and owned
                // by the boss, so its effects come from the boss.
                net.minecraft.world.entity.AreaEffectCloud poca = new net.minecraft.world.entity.AreaEffectCloud(
                        nivel, c.f_82479_, chao(c).f_82480_ + 0.1, c.f_82481_);
                poca.m_19718_(boss);
                poca.m_19712_(2.6F);
                poca.m_19734_(100);
                poca.m_19738_(-0.01F);
                poca.m_19724_(new DustParticleOptions(rgb(0x7BEA3C), 1.2F));
                poca.m_19716_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19614_, 60, 1));
                poca.m_19716_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19597_, 60, 0));
                nivel.m_7967_(poca);
                nivel.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12388_, SoundSource.HOSTILE, 1.2F, 0.6F);
            }
            default -> {
                nivel.m_8767_(ParticleTypes.f_123769_, c.f_82479_, c.f_82480_ + 0.2, c.f_82481_, 40, 1.4, 0.2, 1.4, 0.3);
                nivel.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11917_, SoundSource.HOSTILE, 1.4F, 0.7F);
                for (LivingEntity e : FaunaCombate.alvos(boss, c, 2.4, null)) {
                    FaunaCombate.atingir(boss, e, mult);
                    e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
            }
        }
    }

    /**
     * If entity creation returns null, the strike is skipped quietly.
     */
    private void raio(ServerLevel nivel, Vec3 p) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(nivel);
        if (bolt == null) return;
        bolt.m_6027_(p.f_82479_, p.f_82480_, p.f_82481_);
        bolt.m_20874_(true);
        nivel.m_7967_(bolt);
    }

    /**
     * Only the height changes: it becomes the heightmap top of the floored column, ignoring
     * leaves.
     */
    private Vec3 chao(Vec3 p) {
        int y = boss.m_9236_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(p.f_82479_), (int) Math.floor(p.f_82481_));
        return new Vec3(p.f_82479_, y, p.f_82481_);
    }

    /**
     * Reads the block under pos; if that state passes m_60795_, a fixed fallback state is used so
     * particles still have a block to show.
     */
    private net.minecraft.world.level.block.state.BlockState piso(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState s = boss.m_9236_().m_8055_(pos.m_7495_());
        return s.m_60795_() ? net.minecraft.world.level.block.Blocks.f_50493_.m_49966_() : s;
    }

    /**
     * Splits 0xRRGGBB into three 0..1 floats; for example, 0xFF0000 gives (1, 0, 0).
     */
    private static org.joml.Vector3f rgb(int c) {
        return new org.joml.Vector3f(((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F);
    }
}
