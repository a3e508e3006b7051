package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.init.MainDamageTypes;

import java.math.BigDecimal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Dano de uma fauna pelo portão comum de combate. A base vem dos valores
 * exatos guardados na entidade; sem eles, do ataque vanilla.
 */
public final class FaunaDano {

    private FaunaDano() {
    }

    /**
     * Valor-base do golpe: KI antes de MELEE, lidos dos dados persistentes;
     * sem valor válido, o atributo de ataque, e por fim 1.
     */
    public static BigDecimal base(FaunaEspacoEntity c) {
        CompoundTag pd = c.getPersistentData();
        // The order matters: KI wins over MELEE. A blank, unparsable or non-positive value falls
        // through to the next key.
        for (String k : new String[]{"dmz_quest_ki_exact", "dmz_quest_melee_exact"}) {
            String s = pd.m_128461_(k);
            if (s != null && !s.isBlank()) {
                try {
                    BigDecimal v = new BigDecimal(s.trim());
                    if (v.signum() > 0) {
                        return v;
                    }
                } catch (NumberFormatException e) {
                    // segue para o próximo canal
                }
            }
        }
        double a = c.m_21133_(Attributes.f_22281_);
        // A non-finite or non-positive attribute falls back to 1, so the base is always positive.
        return (Double.isFinite(a) && a > 0.0) ? BigDecimal.valueOf(a) : BigDecimal.ONE;
    }

    /** valor do golpe já escalado pelo multiplicador */
    public static BigDecimal valor(FaunaEspacoEntity c, double m) {
        double mult = ReacaoRegras.multiplicador(m);
        // ferir treats ZERO as no hit.
        if (mult <= 0.0) {
            return BigDecimal.ZERO;
        }
        // For example, a base of 200 with a multiplier of 1.5 gives 300.0.
        return base(c).multiply(BigDecimal.valueOf(mult));
    }

    /**
     * Fere o alvo com dano de ki pelo portão de combate. Devolve se o dano
     * de fato passou.
     */
    public static boolean ferir(FaunaEspacoEntity c, LivingEntity alvo, double m) {
        // A fauna never hurts itself or a target that fails these checks.
        if (c == null || alvo == null || alvo == c || !alvo.m_6084_() || alvo.m_5833_()) {
            return false;
        }
        // pontos fracos e jogadores em criativo ou espectador não são feridos
        if (alvo instanceof FaunaPontoFraco) {
            return false;
        }
        if (alvo instanceof ServerPlayer p && (p.m_7500_() || p.m_5833_())) {
            return false;
        }
        BigDecimal v = valor(c, m);
        if (v.signum() <= 0) {
            return false;
        }
        // The fauna is both the direct and the causing entity of the ki source.
        DamageSource fonte = MainDamageTypes.kiblast(c.m_9236_(), c, c);
        try {
            return ChampionsCombatDamageGateway.hurt(c, alvo, v, true, "KI", BigDecimal.ZERO, fonte);
        } catch (RuntimeException | LinkageError falha) {
            LoggerFactory.getLogger("DMZ/Fauna").warn(
                    "[fauna c3] golpe de {} falhou: {}", c.especie(), falha.toString());
            return false;
        }
    }

    /** lança o jogador para longe do ponto de origem */
    public static void lancar(FaunaEspacoEntity c, LivingEntity alvo, double ox, double oy, double oz, double forca) {
        // Only server players are launched. Any other target is ignored.
        if (!(alvo instanceof ServerPlayer) || !alvo.m_6084_()) {
            return;
        }
        double dx = alvo.m_20185_() - ox;
        // a componente vertical é no mínimo 0.2 vezes a horizontal, para o
        // lançamento sempre subir um pouco
        double dy = alvo.m_20186_() + 1.0 - oy;
        double dz = alvo.m_20189_() - oz;
        double[] v = ReacaoRegras.lancamento(dx, Math.max(dy, 0.2 * Math.sqrt(dx * dx + dz * dz)), dz, forca);
        try {
            HitReactions.launch(alvo, c, new Vec3(v[0], v[1], v[2]));
        } catch (RuntimeException | LinkageError falha) {
            LoggerFactory.getLogger("DMZ/Fauna").warn(
                    "[fauna c3] lançamento falhou: {}", falha.toString());
        }
    }

    /** lança o jogador na direção dada */
    public static void lancarPara(FaunaEspacoEntity c, LivingEntity alvo, double dx, double dy, double dz, double forca) {
        // The direction is used as given, with no minimum lift.
        if (!(alvo instanceof ServerPlayer) || !alvo.m_6084_()) {
            return;
        }
        double[] v = ReacaoRegras.lancamento(dx, dy, dz, forca);
        try {
            HitReactions.launch(alvo, c, new Vec3(v[0], v[1], v[2]));
        } catch (RuntimeException | LinkageError falha) {
            LoggerFactory.getLogger("DMZ/Fauna").warn(
                    "[fauna c3] lançamento falhou: {}", falha.toString());
        }
    }
}
