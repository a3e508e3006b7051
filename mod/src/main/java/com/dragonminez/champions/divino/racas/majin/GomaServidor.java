/*
 * Applies the charges from the goma to a player on the server, using a damageResolved method of
 * ChampionsExactHealthService that is looked up once by reflection. If that lookup fails, the null
 * result is cached, so disponivel stays false and executar returns false without trying again. The
 * class also heals through the exact health service or the plain path, knocks nearby opponents
 * away, and sets a slowdown through an attribute modifier it owns.
 */
package com.dragonminez.champions.divino.racas.majin;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

import org.apache.logging.log4j.LogManager;

/**
 * Ponte da goma com o serviço de vida exata. O método de dano resolvido é procurado uma vez por
 * reflexão e invocado por ela; se ele não existir, a cobrança falha fechada e a goma fica inativa.
 */
public final class GomaServidor {
    private GomaServidor() {}

    private static final UUID VELOCIDADE = UUID.fromString("5f0c2a6e-7d1b-4c8e-9a3f-1b2d3e4f5a61");
    private static volatile Method resolvido;
    /**
     * Written only after resolvido, so a thread that reads procurado as true also sees the stored
     * method.
     */
    private static volatile boolean procurado;
    private static volatile boolean avisou;

    public static boolean disponivel() {
        return metodo() != null;
    }

    private static Method metodo() {
        // Double-checked locking: the lookup runs once under the class lock, and later calls read
        // only the volatile fields.
        if (!procurado) {
            synchronized (GomaServidor.class) {
                if (!procurado) {
                    try {
                        resolvido = ChampionsExactHealthService.class.getMethod(
                                "damageResolved", LivingEntity.class, LivingEntity.class, BigDecimal.class,
                                DamageSource.class, UUID.class, String.class);
                    } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
                        resolvido = null;
                    }
                    procurado = true;
                }
            }
        }
        return resolvido;
    }

    /** Aplica o dano cobrado pela goma, atribuído ao atacante quando ele está vivo no mesmo mundo. */
    public static boolean executar(ServerPlayer goma, UUID atacante, BigDecimal valor, String etapa) {
        if (goma == null || !goma.m_6084_() || goma.m_213877_() || valor == null || valor.signum() <= 0) {
            return false;
        }
        Method metodo = metodo();
        if (metodo == null) {
            return false;
        }
        LivingEntity cobrador = null;
        // The charge is credited to the attacker only when the id is not the goma's own and
        // resolves to a LivingEntity in the same ServerLevel that passes the m_6084_ check;
        // otherwise the source is built without an entity.
        if (atacante != null && !atacante.equals(goma.m_20148_())
                && goma.m_9236_() instanceof ServerLevel nivel
                && nivel.m_8791_(atacante) instanceof LivingEntity vivo && vivo.m_6084_()) {
            cobrador = vivo;
        }
        DamageSource fonte = cobrador != null
                ? goma.m_269291_().m_269104_(cobrador, cobrador)
                : goma.m_269291_().m_269425_();
        // A null etapa leaves the tag ending in "divino:majin:goma:".
        String tag = "divino:majin:goma:" + (etapa == null ? "" : etapa);
        int tempo = goma.f_19802_;
        // The tag marker is set before the call, and the finally block always clears it, even when
        // the call throws.
        ChampionsCombatDamageGateway.marcar(tag);
        try {
            // Zera a invulnerabilidade para que a cobrança não seja ignorada.
            goma.f_19802_ = 0;
            // Invoked as a static method with a fresh random UUID for each charge and the value
            // after normalizeComputedDecimal.
            Object resultado = metodo.invoke(
                    null, cobrador, goma, ExactNumericPolicy.normalizeComputedDecimal(valor),
                    fonte, UUID.randomUUID(), tag);
            // Only a returned Boolean.TRUE counts as success; null or any other result gives
            // false.
            return Boolean.TRUE.equals(resultado);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only the first failure is logged; later failures return false silently.
            if (!avisou) {
                avisou = true;
                LogManager.getLogger("dragonminez").warn(
                        "[V15-B-MAJIN] cobrança da goma falhou: {}", e.toString(), e);
            }
            return false;
        } finally {
            ChampionsCombatDamageGateway.marcar(null);
            // Restores the saved f_19802_ value, but keeps a larger one if the damage call set it.
            goma.f_19802_ = Math.max(tempo, goma.f_19802_);
        }
    }

    /** Cura exata quando a vida é gerenciada; senão cura pelo caminho vanilla. */
    public static boolean curar(ServerPlayer goma, BigDecimal valor) {
        if (goma == null || !goma.m_6084_() || valor == null || valor.signum() <= 0) {
            return false;
        }
        try {
            // When the health service manages the player, the exact heal decides the result.
            if (ChampionsExactHealthService.isManaged(goma)) {
                return ChampionsExactHealthService.heal(goma, valor);
            }
            // The value is converted to a saturated float; a non-finite or non-positive result is
            // rejected before m_5634_ is called.
            float cura = ExactNumericPolicy.toFloatSaturated(valor);
            if (!Float.isFinite(cura) || cura <= 0f) {
                return false;
            }
            goma.m_5634_(cura);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static int empurrar(ServerPlayer goma, double raio, double forca) {
        if (goma == null || !(goma.m_9236_() instanceof ServerLevel nivel)
                || !(raio > 0D && forca > 0D)) {
            return 0;
        }
        // The square of raio, compared with the m_20280_ value to narrow the box query to a
        // radius.
        double limite = raio * raio;
        int movidos = 0;
        AABB caixa = goma.m_20191_().m_82400_(raio);
        for (LivingEntity alvo : nivel.m_6443_(LivingEntity.class, caixa,
                e -> e != goma && e.m_6084_())) {
            // Skips targets outside that limit and targets that LinhagemServico does not treat as
            // opponents.
            if (goma.m_20280_(alvo) > limite || !LinhagemServico.oponente(goma, alvo)) {
                continue;
            }
            if (alvo instanceof ServerPlayer jogador) {
                try {
                    // Players in a region that denies PvP are skipped, and so are players whose
                    // region check throws.
                    if (ChampionsRegionApi.isPvpDenied(
                            goma.m_36316_().getName(), jogador.m_36316_().getName())) {
                        continue;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    continue;
                }
            }
            double dx = goma.m_20185_() - alvo.m_20185_();
            double dz = goma.m_20189_() - alvo.m_20189_();
            if (dx * dx + dz * dz < 1.0E-4D) {
                // Sem distância horizontal não há direção; escolhe uma aleatória.
                dx = Math.random() - 0.5D;
                dz = Math.random() - 0.5D;
            }
            // Pushes each target by forca along dx and dz, the m_20185_ and m_20189_ differences
            // between the goma and the target.
            alvo.m_147240_(forca, dx, dz);
            if (alvo instanceof ServerPlayer jogador) {
                // Marca o movimento para ser enviado ao cliente.
                jogador.f_19864_ = true;
            }
            movidos++;
        }
        return movidos;
    }

    /** Modificador próprio da goma, que não mexe nos modificadores alheios. */
    public static void velocidade(ServerPlayer goma, double multiplicador) {
        if (goma == null) {
            return;
        }
        AttributeInstance atributo = goma.m_21051_(Attributes.f_22279_);
        if (atributo == null) {
            return;
        }
        // Removes any earlier modifier with this fixed UUID first, so repeated calls do not stack
        // and other modifiers stay in place.
        atributo.m_22120_(VELOCIDADE);
        // Clamps the multiplier to the range 0.5 to 1, and a non-finite value becomes 1. For
        // example, 0.7 adds a MULTIPLY_TOTAL modifier of −0.3, which scales speed by 0.7; a value
        // of 1 adds no modifier.
        double valor = Double.isFinite(multiplicador) ? Math.max(0.5D, Math.min(1.0D, multiplicador)) : 1D;
        if (valor < 1.0D) {
            atributo.m_22118_(new AttributeModifier(
                    VELOCIDADE, "dmz_divino_majin_inchado", valor - 1.0D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }
}
