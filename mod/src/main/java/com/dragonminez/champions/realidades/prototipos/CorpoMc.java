/*
 * Implements Corpo on the Minecraft server level held by a SubidaContexto. Players are looked up
 * in the context's online list, other entities by UUID in the context's level, and positions are
 * converted to Marcadores.Ponto. Most operations return quietly when the player, entity, level or
 * point is absent, or return null, 0, an empty list or an empty string. Enemies and markers are
 * tied to the current climb through persistent-data tags holding ctx.subida(). Damage, posture,
 * instance binding and effect sending are passed to the context or to Champions services, and
 * their runtime exceptions are swallowed.
 */
package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.api.combat.ChampionsPostureApi;
import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.salas.Marcadores;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CorpoMc implements Corpo {

    /**
     * Persistent-data key that inimigosPerto reads; an entity counts as an enemy only when this
     * key holds the current ctx.subida() value.
     */
    static final String TAG = "dmz_realidades_subida";

    final SubidaContexto ctx;

    public CorpoMc(SubidaContexto ctx) { this.ctx = ctx; }

    ServerLevel nivel() { return ctx.nivel(); }

    /**
     * Linear scan over ctx.online() comparing UUIDs; returns null when the player is not in that
     * list, which every player method below treats as a no-op or a default value.
     */
    ServerPlayer jogador(UUID uuid) {
        for (ServerPlayer jogador : ctx.online()) {
            if (jogador.m_20148_().equals(uuid)) return jogador;
        }
        return null;
    }

    /**
     * Resolves an entity in the context level from its UUID string; a null level, a null string or
     * a string UUID.fromString rejects all yield null instead of an exception.
     */
    Entity entidade(String uuid) {
        ServerLevel nivel = nivel();
        if (nivel == null || uuid == null) return null;
        try {
            return nivel.m_8791_(UUID.fromString(uuid));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Copies the three components of a Vec3 into a Ponto in x, y, z order.
     */
    static Marcadores.Ponto pt(Vec3 vetor) {
        return new Marcadores.Ponto(vetor.f_82479_, vetor.f_82480_, vetor.f_82481_);
    }

    @Override public Marcadores.Ponto pos(UUID jogador) {
        ServerPlayer sp = jogador(jogador);
        return sp == null ? null : pt(sp.m_20182_());
    }

    @Override public Marcadores.Ponto olhar(UUID jogador) {
        ServerPlayer sp = jogador(jogador);
        return sp == null ? null : pt(sp.m_20154_());
    }

    @Override public boolean noChao(UUID jogador) {
        ServerPlayer sp = jogador(jogador);
        return sp != null && sp.m_20096_();
    }

    @Override public float vida(UUID jogador) {
        ServerPlayer sp = jogador(jogador);
        return sp == null ? 0f : sp.m_21223_();
    }

    /**
     * Clamps the requested health to at least 1 and at most the bound m_21233_ returns, so this
     * never sets a player to 0; a request of -5 becomes 1.
     */
    @Override public void definirVida(UUID jogador, float valor) {
        ServerPlayer sp = jogador(jogador);
        if (sp == null) return;
        sp.m_21153_(Math.max(1f, Math.min(sp.m_21233_(), valor)));
    }

    @Override public void teleportar(UUID jogador, Marcadores.Ponto para) {
        ServerPlayer sp = jogador(jogador);
        ServerLevel nivel = nivel();
        // Skips the move when the player is in a different level than the context's, so teleports
        // never cross levels.
        if (sp == null || nivel == null || para == null || sp.m_9236_() != nivel) return;
        sp.m_8999_(nivel, para.x(), para.y(), para.z(), sp.m_146908_(), sp.m_146909_());
        // After moving, motion is replaced with Vec3.f_82478_, f_19789_ is reset to 0 and f_19864_
        // is set, the same reset impulso applies after its push.
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19789_ = 0f;
        sp.f_19864_ = true;
    }

    @Override public void impulso(UUID jogador, double velocidade) {
        ServerPlayer sp = jogador(jogador);
        if (sp == null) return;
        Vec3 v = sp.m_20184_();
        // Only the y component changes: a downward value is first raised to 0 and then velocidade
        // is added, so y -0.5 with velocidade 1.2 gives 1.2, while y 0.3 gives 1.5.
        sp.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0) + velocidade, v.f_82481_);
        sp.f_19789_ = 0f;
        sp.f_19864_ = true;
    }

    @Override public List<String> inimigosPerto(Marcadores.Ponto em, double raio) {
        ServerLevel nivel = nivel();
        List<String> achados = new ArrayList<>();
        if (nivel == null || em == null || raio <= 0) return achados;
        // The cube query only narrows the candidates; the squared-distance test below keeps those
        // inside the sphere, e.g. raio 4 compares against 16 and drops the cube corners.
        AABB caixa = new AABB(em.x() - raio, em.y() - raio, em.z() - raio,
                em.x() + raio, em.y() + raio, em.z() + raio);
        double r2 = raio * raio;
        // Players, armor stands (which includes markers made by marca) and entities failing
        // m_6084_ are excluded before the tag check.
        for (LivingEntity viva : nivel.m_6443_(LivingEntity.class, caixa,
                le -> !(le instanceof Player) && le.m_6084_() && !(le instanceof ArmorStand)
                        && ctx.subida().equals(le.getPersistentData().m_128461_(TAG)))) {
            if (viva.m_20275_(em.x(), em.y(), em.z()) <= r2) achados.add(viva.m_20149_());
        }
        return achados;
    }

    @Override public Marcadores.Ponto posEntidade(String entidadeUuid) {
        Entity entidade = entidade(entidadeUuid);
        return entidade == null ? null : pt(entidade.m_20182_());
    }

    @Override public double fracaoVida(String entidadeUuid) {
        Entity entidade = entidade(entidadeUuid);
        if (!(entidade instanceof LivingEntity viva)) return 0d;
        try {
            // Entities managed by ChampionsExactHealthService use its exact current/maximum ratio;
            // if that service throws or gives a missing or non-positive maximum, the vanilla ratio
            // below is used instead, and a non-positive vanilla maximum gives 0.
            if (ChampionsExactHealthService.isManaged(viva)) {
                BigDecimal maximo = ChampionsExactHealthService.maximum(viva);
                BigDecimal atual = ChampionsExactHealthService.current(viva);
                if (maximo != null && atual != null && maximo.signum() > 0) {
                    return atual.doubleValue() / maximo.doubleValue();
                }
            }
        } catch (RuntimeException ignorado) {
        }
        return viva.m_21233_() <= 0 ? 0d : viva.m_21223_() / viva.m_21233_();
    }

    /**
     * Shared effect helper: duration is raised to at least 1 tick and amplifier to at least 0, and
     * the instance is created with its three boolean flags off.
     */
    private static void efeito(LivingEntity viva, MobEffect efeito, int tiques, int amp) {
        viva.m_7292_(new MobEffectInstance(efeito, Math.max(1, tiques), Math.max(0, amp), false, false, false));
    }

    /**
     * Pushes a living entity horizontally away from origem by forca, sets y motion to -0.8 and
     * applies f_19597_ at amplifier 6; empurrar instead accepts any entity and sets y to 0.25.
     */
    @Override public void derrubar(String entidadeUuid, Marcadores.Ponto origem, double forca, int tiques) {
        if (!(entidade(entidadeUuid) instanceof LivingEntity viva)) return;
        Vec3 impulso = afastar(viva, origem, forca);
        viva.m_20334_(impulso.f_82479_, -0.8, impulso.f_82481_);
        viva.f_19864_ = true;
        efeito(viva, MobEffects.f_19597_, tiques, 6);
    }

    @Override public void empurrar(String entidadeUuid, Marcadores.Ponto origem, double forca) {
        Entity entidade = entidade(entidadeUuid);
        if (entidade == null) return;
        Vec3 impulso = afastar(entidade, origem, forca);
        entidade.m_20334_(impulso.f_82479_, 0.25, impulso.f_82481_);
        entidade.f_19864_ = true;
    }

    /**
     * Horizontal unit vector from origem to the entity, scaled by forca: dx 3, dz 4 with forca 2
     * gives (1.2, 0, 1.6). Within 0.001 the push falls back to the +x direction, and a null origem
     * gives Vec3.f_82478_.
     */
    private static Vec3 afastar(Entity entidade, Marcadores.Ponto origem, double forca) {
        if (origem == null) return Vec3.f_82478_;
        double dx = entidade.m_20185_() - origem.x();
        double dz = entidade.m_20189_() - origem.z();
        double comprimento = Math.sqrt(dx * dx + dz * dz);
        if (comprimento < 0.001) { dx = 1; dz = 0; comprimento = 1; }
        return new Vec3(dx / comprimento * forca, 0, dz / comprimento * forca);
    }

    @Override public void atordoar(String entidadeUuid, int tiques) {
        if (!(entidade(entidadeUuid) instanceof LivingEntity viva)) return;
        // Two effects at amplifier 9, then motion is cleared and, for a Mob, m_26573_ is called on
        // its m_21573_ result.
        efeito(viva, MobEffects.f_19597_, tiques, 9);
        efeito(viva, MobEffects.f_19613_, tiques, 9);
        viva.m_20256_(Vec3.f_82478_);
        if (viva instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    @Override public void lentidao(String entidadeUuid, double fator, int tiques) {
        if (!(entidade(entidadeUuid) instanceof LivingEntity viva)) return;
        // Maps the speed factor to an amplifier as round((1 - fator) / 0.15) - 1 clamped to 0..9:
        // fator 0.4 gives 4 - 1 = 3, fator 0 gives 6, and fator 0.85 or above gives 0.
        int amp = (int) Math.max(0, Math.min(9, Math.round((1 - fator) / 0.15) - 1));
        efeito(viva, MobEffects.f_19597_, tiques, amp);
    }

    @Override public void cegar(String entidadeUuid, int tiques) {
        if (!(entidade(entidadeUuid) instanceof LivingEntity viva)) return;
        efeito(viva, MobEffects.f_19610_, tiques, 0);
        efeito(viva, MobEffects.f_19597_, tiques, 2);
        // Mobs also get m_6710_(null), the same call atrair makes before redirecting a mob.
        if (viva instanceof Mob mob) mob.m_6710_(null);
    }

    @Override public void brilhar(String entidadeUuid, int tiques) {
        Entity entidade = entidade(entidadeUuid);
        if (entidade instanceof LivingEntity viva) efeito(viva, MobEffects.f_19619_, tiques, 0);
    }

    @Override public void dano(UUID jogador, String entidadeUuid, double multiplicador) {
        ServerPlayer sp = jogador(jogador);
        Entity entidade = entidade(entidadeUuid);
        // Nothing happens without an online player, a living target and a positive multiplier.
        if (sp == null || !(entidade instanceof LivingEntity viva) || multiplicador <= 0) return;
        // The base starts at 1 and is replaced by the player's exact melee damage from StatsData;
        // a lookup that throws, or a null or non-positive value, keeps it at 1. Base 120 with
        // multiplicador 1.5 gives 180.
        BigDecimal base = BigDecimal.ONE;
        try {
            Optional<StatsData> atr = StatsProvider.get(StatsCapability.INSTANCE, sp).resolve();
            if (atr.isPresent()) base = atr.get().getMeleeDamageExact();
        } catch (RuntimeException ignorado) {
        }
        if (base == null || base.signum() <= 0) base = BigDecimal.ONE;
        BigDecimal valor = base.multiply(BigDecimal.valueOf(multiplicador));
        try {
            // Each hit passes a fresh random UUID together with the fixed source id string.
            ChampionsExactHealthService.damage(sp, viva, valor, sp.m_269291_().m_269075_(sp), true,
                    UUID.randomUUID(), "dragonminez:realidades_prototipo");
        } catch (RuntimeException ignorado) {
        }
        // The amount is reported to the context after the damage call whether or not that call
        // threw.
        ctx.danoCausado(jogador, valor.doubleValue());
    }

    @Override public void projeteis(Marcadores.Ponto em, double raio, double lentidao) {
        ServerLevel nivel = nivel();
        if (nivel == null || em == null) return;
        AABB caixa = new AABB(em.x() - raio, em.y() - raio, em.z() - raio,
                em.x() + raio, em.y() + raio, em.z() + raio);
        // Matches Projectile instances and any entity whose simple class name contains Ki, skips
        // players, and passes lentidao floored at 0 to m_82490_ on each match's current motion
        // before writing it back.
        for (Entity alvo : nivel.m_6249_((Entity) null, caixa,
                e -> e instanceof Projectile || e.getClass().getSimpleName().contains("Ki"))) {
            if (alvo instanceof Player) continue;
            Vec3 v = alvo.m_20184_();
            alvo.m_20256_(v.m_82490_(Math.max(0, lentidao)));
            alvo.f_19864_ = true;
        }
    }

    @Override public void atrair(String mobUuid, String jogadorUuid) {
        Entity mob = entidade(mobUuid);
        Entity alvo = entidade(jogadorUuid);
        // Only a Mob can be redirected, while the target may be any resolved entity; its m_6710_
        // value is cleared, its m_21573_ result is sent to the target's coordinates at 1.1 and its
        // m_21563_ result aimed at the target with 30, 30.
        if (!(mob instanceof Mob criatura) || alvo == null) return;
        criatura.m_6710_(null);
        criatura.m_21573_().m_26519_(alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_(), 1.1);
        criatura.m_21563_().m_24960_(alvo, 30, 30);
    }

    @Override public void recuperarPostura(UUID jogador) {
        try {
            ChampionsPostureApi.recover(jogador.toString());
        } catch (RuntimeException ignorado) {
        }
    }

    /**
     * Spawns an armor stand at em, names it with the translation key
     * realidades.prototipo.<tipo>.marca and stores ctx.subida() under a key other than TAG.
     * Returns an empty string when the level or point is missing or the spawn is refused; a
     * failing instance binding is ignored and the UUID is still returned.
     */
    @Override public String marca(String tipo, Marcadores.Ponto em, UUID dono) {
        ServerLevel nivel = nivel();
        if (nivel == null || em == null) return "";
        ArmorStand stand = new ArmorStand(nivel, em.x(), em.y(), em.z());
        stand.m_6842_(true);
        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20225_(true);
        stand.m_6593_(Component.m_237115_("realidades.prototipo." + tipo + ".marca"));
        stand.m_20340_(false);
        stand.getPersistentData().m_128359_("dmz_realidades_subida_marca", ctx.subida());
        if (!nivel.m_7967_(stand)) return "";
        try {
            ChampionsInstanceApi.bindEntity(ctx.instancia(), stand.m_20149_(), true);
        } catch (RuntimeException ignorado) {
        }
        return stand.m_20149_();
    }

    @Override public void removerMarca(String marcaUuid) {
        Entity entidade = entidade(marcaUuid);
        // Missing entities, and those for which m_213877_ is true, are left alone, so calling this
        // twice does nothing the second time.
        if (entidade == null || entidade.m_213877_()) return;
        entidade.m_146870_();
    }

    @Override public void fx(String evento, Marcadores.Ponto em, int tiqueServidor, float escala, String extra) {
        // A null point is sent as (0, 0, 0).
        Marcadores.Ponto ponto = em == null ? new Marcadores.Ponto(0, 0, 0) : em;
        try {
            // Event keys are cut to 48 characters, extra becomes an empty string when null or
            // longer than 512, and a negative tick is sent as 0; any runtime exception from
            // building or sending the packet is dropped.
            String chave = evento.length() > 48 ? evento.substring(0, 48) : evento;
            ctx.fx(new RealidadesFxS2C(FxTipo.PROTOTIPO, chave, ctx.agoraServidorMs(),
                    Math.max(0, tiqueServidor), ponto.x(), ponto.y(), ponto.z(), escala,
                    extra != null && extra.length() <= 512 ? extra : ""));
        } catch (RuntimeException ignorado) {
        }
    }
}
