package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.api.cosmos.CosmosAsteroidDamageEvent;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.fauna.espaco.comportamento.CarpideiraRegra;
import com.dragonminez.champions.fauna.espaco.comportamento.MoRegra;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No bus is given, so these handlers go on the Forge game bus, where the damage and server events
 * are posted.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaCorpoEventos {

    private FaunaCorpoEventos() {
    }

    /**
     * valor bruto já passado pelo multiplicador, guardado por id do golpe até a
     * confirmação contá-lo.
     */
    private static final Map<UUID, BigDecimal> BRUTO = new HashMap<>();

    /** dano de origem ambiente escapa às regras das espécies */
    private static boolean ambiente(DamageSource s) {
        // A null source counts as environment, so damage without a source is never scaled or
        // capped.
        return s == null || s.m_276093_(DamageTypes.f_286979_) || s.m_276093_(DamageTypes.f_268724_);
    }

    /** aplica o multiplicador da espécie e o teto de dano no caminho exato */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void exato(ChampionsExactDamageEvent e) {
        // LOW priority lets normal listeners cancel or change the amount first. A hit that is
        // already cancelled is left alone.
        if (e.isCanceled()) {
            return;
        }
        if (!(e.getTarget() instanceof FaunaEspacoEntity c) || c.m_9236_().m_5776_()) {
            return;
        }
        if (ambiente(e.getSource())) {
            return;
        }
        double m = c.multiplicadorAgora(e.getAttacker(), e.getSource());
        BigDecimal v = e.getAmount();
        // A zero or negative multiplier makes the species immune to this hit.
        if (m <= 0.0) {
            e.setCanceled(true);
            return;
        }
        // A multiplier of exactly 1.0 leaves the BigDecimal untouched, so the comparison further
        // down sees no change. For example, 100 with a multiplier of 1.5 gives 150.0, computed
        // with 16 significant digits.
        if (m != 1.0) {
            v = v.multiply(BigDecimal.valueOf(m), MathContext.DECIMAL64);
        }
        // teto do dano ancorado na vida exata atual
        BigDecimal teto = c.tetoDano(ChampionsExactHealthService.current(c));
        // A null cap means the hit is not limited.
        if (teto != null && v.compareTo(teto) > 0) {
            v = teto;
        }
        // A cap of zero or less cancels the hit instead of dealing nothing.
        if (v.signum() <= 0) {
            e.setCanceled(true);
            return;
        }
        if (v.compareTo(e.getAmount()) != 0) {
            e.setAmount(v);
        }
        if (c.corpo().media()) {
            // evita que o mapa cresça sem limite se golpes nunca forem confirmados
            if (BRUTO.size() > 4096) {
                BRUTO.clear();
            }
            // The stored value is taken after both the multiplier and the cap.
            BRUTO.put(e.getHitId(), v);
        }
    }

    /** caminho legado, para alvos sem vida exata */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void legado(LivingHurtEvent e) {
        if (e.isCanceled()) {
            return;
        }
        if (!(e.getEntity() instanceof FaunaEspacoEntity c) || c.m_9236_().m_5776_()) {
            return;
        }
        if (ambiente(e.getSource())) {
            return;
        }
        // Applying the multiplier here as well would scale an exact target twice.
        if (ChampionsExactHealthService.isExact(c)) {
            // já tratado pelo gancho exato
            return;
        }
        double m = c.multiplicadorAgora(FaunaEspacoEntity.atacante(e.getSource()), e.getSource());
        if (m <= 0.0) {
            e.setCanceled(true);
            return;
        }
        // For example, 10 damage with a multiplier of 2.5 becomes 25.
        float v = (float) (e.getAmount() * m);
        // sem exato, a âncora do teto é o HP vanilla
        BigDecimal teto = c.tetoDano(BigDecimal.valueOf(c.m_21223_()));
        if (teto != null) {
            v = Math.min(v, teto.floatValue());
        }
        // The negated comparison also cancels NaN.
        if (!(v > 0.0F)) {
            e.setCanceled(true);
            return;
        }
        e.setAmount(v);
    }

    /** conta o dano confirmado na régua, usando o bruto guardado quando houver */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void confirmado(ChampionsDamageCommittedEvent e) {
        if (!(e.getTarget() instanceof FaunaEspacoEntity c) || c.conta() == null) {
            return;
        }
        // remove ensures a stored value is counted at most once. Without one, the committed amount
        // is used.
        BigDecimal bruto = BRUTO.remove(e.getHitId());
        contar(c, e.getAttacker(), bruto != null ? bruto : e.getAmount(), e.getAbility(), e.getSource());
    }

    /** confirmação para os golpes do caminho legado */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void confirmadoLegado(LivingDamageEvent e) {
        if (e.isCanceled()) {
            return;
        }
        if (!(e.getEntity() instanceof FaunaEspacoEntity c)) {
            return;
        }
        if (c.conta() == null) {
            return;
        }
        if (ChampionsExactHealthService.isExact(c)) {
            // o caso exato é contado em confirmado
            return;
        }
        // Zero and NaN amounts are not counted.
        if (!(e.getAmount() > 0.0F)) {
            return;
        }
        // The legacy path has no ability name, so an empty string is passed.
        contar(c, FaunaEspacoEntity.atacante(e.getSource()), BigDecimal.valueOf(e.getAmount()),
                "", e.getSource());
    }

    /**
     * Atribui o dano ao jogador dono do golpe, se estiver na mesma dimensão e
     * dentro do raio configurado.
     */
    static void contar(FaunaEspacoEntity c, LivingEntity atacante, BigDecimal bruto,
                       String habilidade, DamageSource fonte) {
        if (atacante == null || bruto == null || bruto.signum() <= 0) {
            return;
        }
        try {
            ReguaFauna.Medida m = ReguaFauna.medir(atacante, bruto, habilidade == null ? "" : habilidade, fonte);
            if (m == null) {
                return;
            }
            ServerPlayer dono = m.dono();
            double r = ConfigCorpo.num("conta.raio");
            // Squared distances avoid the square root. A radius of 64 compares against 4096.
            if (dono.m_9236_() != c.m_9236_() || dono.m_20280_(c) > r * r) {
                return;
            }
            c.conta().golpe(m.conta(), dono.m_36316_().getName(), bruto,
                    m.regua(), m.tipo(), RelogioFauna.agoraMs());
        } catch (RuntimeException | LinkageError falha) {
            FaunaEspacoEntity.aviso("conta", falha);
        }
    }

    /** marca a finalização como usada ao quebrar a postura de corpos grandes e pontos fracos */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quebrou(ChampionsPostureBreakEvent e) {
        LivingEntity t = e.getTarget();
        if (t == null || t.m_9236_().m_5776_()) {
            return;
        }
        // && binds tighter than ||. The size check applies only to FaunaEspacoEntity, and every
        // FaunaPontoFraco qualifies.
        if (t instanceof FaunaEspacoEntity c && c.corpo().grande() || t instanceof FaunaPontoFraco) {
            try {
                FinisherService.marcarUsada(t);
            } catch (RuntimeException | LinkageError falha) {
                // falha ignorada
            }
        }
    }

    /** registra a mineração de asteroides do jogador */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void minerou(CosmosAsteroidDamageEvent e) {
        if (e.isCanceled() || e.player() == null) {
            return;
        }
        MoRegra.minerou(e.player().m_20148_(), RelogioFauna.agoraMs());
    }

    /** limpa o estado estático ao parar o servidor */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Static state would otherwise carry over to the next server started in the same process.
        BRUTO.clear();
        MoRegra.limpar();
        CarpideiraRegra.limpar();
    }
}
