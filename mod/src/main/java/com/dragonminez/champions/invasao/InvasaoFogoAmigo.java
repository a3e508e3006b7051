package com.dragonminez.champions.invasao;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Impede que unidades da mesma sala de invasão se mirem ou se machuquem, a menos que
 * defesa/fogoAmigo esteja ligado para a sala.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvasaoFogoAmigo implements InvasaoOuvinte {

    private static final InvasaoFogoAmigo INSTANCIA = new InvasaoFogoAmigo();

    private InvasaoFogoAmigo() {}

    @SubscribeEvent
    public static void registrar(ServerAboutToStartEvent e) {
        InvasaoDiretor.ouvir(INSTANCIA);
    }

    /** A sala desta entidade pela tag; OwnableEntity pelo dono. Jogador não tem sala. */
    static String sala(Entity e) {
        // A unit with an owner takes its owner's room. A player owner returns null, so player pets
        // are never treated as allies.
        if (e instanceof OwnableEntity o && o.m_269323_() != null && o.m_269323_() != e) e = o.m_269323_();
        if (!(e instanceof LivingEntity) || e instanceof Player) return null;
        CompoundTag pd = e.getPersistentData();
        if (!pd.m_128441_("dmz_galactic")) return null;
        String id = pd.m_128461_("dmz_galactic");
        // An empty tag counts as having no room.
        return id.isEmpty() ? null : id;
    }

    /** Os dois são da mesma sala e o fogo amigo dela está barrado (ver {@code defesa}/{@code fogoAmigo}). */
    public static boolean aliados(Entity a, Entity b) {
        // The same entity is never its own ally, so its own damage is not blocked.
        if (a == null || b == null || a == b) return false;
        String sa = sala(a);
        return sa != null && sa.equals(sala(b)) && ligado(sa);
    }

    private static boolean ligado(String salaId) {
        for (InvasaoSala s : InvasaoDiretor.salas()) {
            // fogoAmigo true means friendly fire is allowed, so the block is off. The first room
            // with this id decides.
            if (s.id().equals(salaId)) return !s.numLogico("defesa", "fogoAmigo", false);
        }
        // An id not found among the rooms counts as barred, so tagged units from an unlisted room
        // still cannot hurt each other.
        return true;
    }

    /** Dono do golpe: o causador, ou o dono se foi projétil. */
    private static Entity autor(DamageSource fonte) {
        if (fonte == null) return null;
        // The direct causer wins. Only when there is none is the projectile's owner used.
        if (fonte.m_7639_() != null) return fonte.m_7639_();
        return fonte.m_7640_() instanceof Projectile p ? p.m_19749_() : null;
    }

    /**
     * HIGHEST priority cancels before other handlers see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alvo(LivingChangeTargetEvent e) {
        // Client-side events are ignored.
        if (e.getEntity().m_9236_().m_5776_()) return;
        if (aliados(e.getEntity(), e.getNewTarget())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        if (e.getEntity().m_9236_().m_5776_()) return;
        if (aliados(autor(e.getSource()), e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dano(LivingHurtEvent e) {
        if (e.getEntity().m_9236_().m_5776_()) return;
        if (aliados(autor(e.getSource()), e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent e) {
        Entity quem = e.attacker() != null ? e.attacker() : autor(e.source());
        if (aliados(quem, e.target())) e.setCanceled(true);
    }

    /** Tira de cada unidade o agro em aliado e a manda para o jogador mais perto que ela pode atacar. */
    @Override
    public void aoSegundo(InvasaoSala s) {
        // With friendly fire allowed, aggro is left alone.
        if (s.numLogico("defesa", "fogoAmigo", false)) return;
        for (UUID u : s.unidades()) {
            if (!(s.nivel().m_8791_(u) instanceof Mob m) || !m.m_6084_()) continue;
            if (aliados(m, m.m_21188_())) m.m_6703_(null);
            LivingEntity alvo = m.m_5448_();
            if (alvo == null || !aliados(m, alvo)) continue;
            // jogador mais perto dentro de 32 blocos
            ServerPlayer melhor = null; double d = 32 * 32;
            for (ServerPlayer p : s.jogadores()) {
                if (!p.m_7500_() && m.m_6779_(p)) {
                    double dd = p.m_20280_(m);
                    if (dd < d) { d = dd; melhor = p; }
                }
            }
            // Clears the target first, so a unit with no eligible player nearby ends up with no
            // target.
            m.m_6710_(null);
            if (melhor != null) m.m_6710_(melhor);
        }
    }
}
