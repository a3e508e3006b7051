/*
 * Provides the combat helpers fauna mobs share: damage scaled from an exact-health override or the
 * attack attribute, target search in a flattened sphere, horizontal knockback, a particle ring
 * sent only to nearby players, and sounds looked up by name with a fallback. The helpers keep no
 * state of their own, and each works only on the entities and level passed in.
 */
package com.dragonminez.champions.fauna;

import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

final class FaunaCombate {
    private FaunaCombate() {
    }

    /**
     * Returns false with no damage for a null target, the attacker itself, a target failing
     * m_6084_, an ally under m_7307_, or a player in the m_7500_ or m_5833_ state. Base damage is
     * the "melee" override when positive, else the attack attribute floored at 1. For example,
     * attribute 0.4 and mult 2.5 give 1 × 2.5 = 2.5.
     */
    static boolean atingir(Mob atacante, LivingEntity alvo, double mult) {
        if (alvo == null || alvo == atacante || !alvo.m_6084_() || atacante.m_7307_(alvo))
            return false;
        if (alvo instanceof ServerPlayer jogador && (jogador.m_7500_() || jogador.m_5833_()))
            return false;
        DamageSource fonte = atacante.m_269291_().m_269333_(atacante);
        BigDecimal melee = ChampionsExactHealthService.override(atacante, "melee");
        if (melee == null || melee.signum() <= 0)
            melee = BigDecimal.valueOf(Math.max(1.0, atacante.m_21133_(Attributes.f_22281_)));
        // DECIMAL64 limits the product to 16 significant digits, however large the override is.
        BigDecimal dano = melee.multiply(BigDecimal.valueOf(mult), MathContext.DECIMAL64);
        if (ChampionsExactHealthService.isExact(alvo))
            return ChampionsExactHealthService.damage(atacante, alvo, dano, fonte);
        // Caps the damage well below the float limit.
        return alvo.m_6469_(fonte, (float) Math.min(1.7014117331926443E38, dano.doubleValue()));
    }

    /**
     * Searches a box whose vertical extent is 0.75 of the radius, then the squared-distance test
     * trims its corners. For example, raio 4 searches ±3 blocks vertically and keeps only entities
     * within 4 blocks of centro. Fauna whose species has chefe set are never returned.
     */
    static List<LivingEntity> alvos(Mob boss, Vec3 centro, double raio, Predicate<LivingEntity> extra) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity entidade : boss.m_9236_().m_45976_(LivingEntity.class,
                new AABB(centro, centro).m_82377_(raio, raio * 0.75, raio))) {
            if (entidade == boss || !entidade.m_6084_() || boss.m_7307_(entidade))
                continue;
            if (entidade instanceof FaunaEntity fauna && fauna.especie().chefe)
                continue;
            if (entidade.m_20182_().m_82557_(centro) > raio * raio)
                continue;
            if (extra != null && !extra.test(entidade))
                continue;
            out.add(entidade);
        }
        return out;
    }

    static void empurrar(LivingEntity alvo, Vec3 de, double forca, double cima) {
        Vec3 deslocamento = alvo.m_20182_().m_82546_(de);
        Vec3 horizontal = new Vec3(deslocamento.f_82479_, 0, deslocamento.f_82481_);
        // A near-zero horizontal offset, with the target straight above or below the source, gives
        // no sideways push instead of normalizing a zero vector; cima still applies.
        horizontal = horizontal.m_82556_() < 0.0001 ? new Vec3(0, 0, 0) : horizontal.m_82541_().m_82490_(forca);
        alvo.m_20256_(alvo.m_20184_().m_82520_(horizontal.f_82479_, cima, horizontal.f_82481_));
        alvo.f_19864_ = true;
    }

    static void anel(ServerLevel nivel, ParticleOptions tipo, Vec3 centro, double raio, int pontos, double y) {
        // Only players within 34 blocks plus the radius and height offset receive particles; for
        // example, raio 6 and y 1 give 41 blocks. If nobody is that close, no points are computed.
        double alcance = 34.0 + Math.abs(raio) + Math.abs(y);
        List<ServerPlayer> perto = new ArrayList<>();
        for (ServerPlayer jogador : nivel.m_6907_())
            if (jogador.m_20182_().m_82557_(centro) <= alcance * alcance)
                perto.add(jogador);
        if (perto.isEmpty())
            return;
        for (int i = 0; i < pontos; i++) {
            // Points are evenly spaced around the circle: pontos 8 gives 45° steps, and pontos 0
            // sends nothing.
            double angulo = Math.PI * 2.0 * i / pontos;
            double px = centro.f_82479_ + Math.cos(angulo) * raio;
            double py = centro.f_82480_ + y;
            double pz = centro.f_82481_ + Math.sin(angulo) * raio;
            for (ServerPlayer jogador : perto)
                nivel.m_8624_(jogador, tipo, false, px, py, pz, 1, 0, 0.05, 0, 0.01);
        }
    }

    static void som(Mob boss, String dmz, SoundEvent reserva, float volume, float tom) {
        // Looks up dragonminez:<dmz>. If that sound is missing, reserva is used, and if reserva is
        // also null, SoundEvents.f_11913_ plays.
        SoundEvent evento = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("dragonminez", dmz));
        boss.m_9236_().m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                evento != null ? evento : reserva == null ? SoundEvents.f_11913_ : reserva,
                SoundSource.HOSTILE, volume, tom);
    }
}
