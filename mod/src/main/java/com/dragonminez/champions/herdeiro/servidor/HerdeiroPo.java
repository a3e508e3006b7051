package com.dragonminez.champions.herdeiro.servidor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Condena um alvo: congela-o no lugar e, ao fim do tempo, o desintegra. Se a desintegracao
 * nao acontecer, o alvo e solto.
 */
public final class HerdeiroPo {
    private HerdeiroPo() {
    }

    /** a tag que guarda a inteligencia original do mob congelado, para devolver depois */
    private static final String SEM_IA = "dmz_herdeiro_semia";

    /** condenados (uuid -> fim do congelamento em ms) */
    private static final Map<UUID, Long> CONDENADOS = new HashMap<>();

    /** esta criatura esta condenada? */
    public static boolean condenado(LivingEntity e) {
        return e != null && !CONDENADOS.isEmpty() && CONDENADOS.containsKey(e.m_20148_());
    }

    public static int vivos() {
        return CONDENADOS.size();
    }

    public static void limpar() {
        CONDENADOS.clear();
    }

    /** condena: congela o alvo no lugar e, ao fim do hold, tenta desintegra-lo */
    public static boolean condenar(ServerPlayer castor, LivingEntity alvo, double holdSeg, String cenaDestruir, Consumer<Vec3> aPosFim) {
        // A target already condemned is refused, so each UUID has at most one hold at a time.
        if (!HerdeiroAlvos.podeViraPo(castor, alvo) || condenado(alvo)) {
            return false;
        }
        // A negative hold counts as zero. For example, 1.5 s gives now + 1500 ms.
        long ate = System.currentTimeMillis() + Math.round(Math.max(0.0, holdSeg) * 1000.0);
        CONDENADOS.put(alvo.m_20148_(), ate);
        final Vec3 lugar = alvo.m_20182_();
        congelar(alvo);
        // ancora o alvo no lugar a cada passo; o campo termina 2s depois do fim do hold
        HerdeiroCampos.vivo(new HerdeiroCampos.Vivo() {
            @Override
            public boolean passo(MinecraftServer server, long agora) {
                if (!condenado(alvo) || alvo.m_213877_() || !alvo.m_6084_()) {
                    return false; // nao esta mais condenado, foi removido ou morreu: fim
                }
                // 0.0025 is a squared distance, so the target is pulled back only after drifting
                // more than 0.05 blocks.
                if (alvo.m_20182_().m_82557_(lugar) > 0.0025) {
                    alvo.m_6021_(lugar.f_82479_, lugar.f_82480_, lugar.f_82481_);
                }
                alvo.m_20256_(Vec3.f_82478_);
                alvo.f_19864_ = true;
                // The anchor runs up to 2 s past the hold. Once the scheduled act removes the
                // entry, the next step ends the field, and fim finds nothing left to release.
                return agora < ate + 2_000;
            }

            @Override
            public void fim(MinecraftServer server) {
                // encerrado antes do fim do hold: devolve a IA e a gravidade de quem ainda vive
                if (CONDENADOS.remove(alvo.m_20148_()) != null && alvo.m_6084_()) {
                    soltar(alvo);
                }
            }
        });
        HerdeiroCampos.depois(holdSeg, () -> {
            // If fim already took the entry (target died, was removed, or the field failed),
            // nothing is left to do.
            if (CONDENADOS.remove(alvo.m_20148_()) == null) {
                return;
            }
            // The position is taken before desintegrar, since the entity may be gone afterwards.
            // It is what aPosFim receives.
            final Vec3 dele = alvo.m_20182_();
            boolean viva = false;
            // Desintegration is only tried with the caster alive, present and in the target's
            // level. Otherwise the target is released below.
            if (castor.m_6084_() && !castor.m_213877_()
                    && castor.m_9236_() == alvo.m_9236_()) {
                viva = HerdeiroAlvos.desintegrar(castor, alvo, cenaDestruir);
            }
            if (viva) {
                if (aPosFim != null) {
                    try {
                        aPosFim.accept(dele);
                    } catch (RuntimeException | LinkageError t) {
                        HerdeiroLog.uma("po.depois", t);
                    }
                }
            } else if (alvo.m_6084_() && !alvo.m_213877_()) {
                // nao desintegrou: solta o alvo
                soltar(alvo);
            }
        });
        return true;
    }

    /** desliga a IA (so mobs, guardando a original), interrompe o combo e tira a gravidade */
    private static void congelar(LivingEntity e) {
        if (e instanceof Mob m) {
            // The original flag is stored only once, so a second freeze cannot overwrite it with
            // the frozen value.
            if (!m.getPersistentData().m_128441_(SEM_IA)) {
                m.getPersistentData().m_128379_(SEM_IA, m.m_21525_());
            }
            m.m_21557_(true);
            m.m_6710_(null);
        }
        HerdeiroAlvos.interromperCombo(e);
        HerdeiroAlvos.semGravidade(e);
    }

    /** devolve a IA guardada e a gravidade */
    static void soltar(LivingEntity e) {
        // Only mobs carrying the tag get their AI flag back, but gravity is restored for every
        // entity.
        if (e instanceof Mob m && m.getPersistentData().m_128441_(SEM_IA)) {
            boolean tinha = m.getPersistentData().m_128471_(SEM_IA);
            m.getPersistentData().m_128473_(SEM_IA);
            m.m_21557_(tinha);
        }
        HerdeiroAlvos.comGravidade(e);
    }

    /** solta um mob que ficou sem IA pela tag mas nao esta mais condenado */
    public static void conferir(LivingEntity e) {
        // This covers a mob left with the tag and no AI after CONDENADOS was emptied without a
        // release, as limpar does.
        if (e instanceof Mob m && m.m_21525_()
                && m.getPersistentData().m_128441_(SEM_IA) && !condenado(m)) {
            soltar(m);
        }
    }
}
