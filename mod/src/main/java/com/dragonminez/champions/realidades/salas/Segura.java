package com.dragonminez.champions.realidades.salas;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Contenção de entidades: trava uma entidade sem IA e
 * invulnerável, guardando o estado anterior no NBT persistente
 * para restituí-lo ao soltar.
 */
public final class Segura {

    /**
     * The saved state lives as a compound under this key in the persistent data.
     */
    static final String TAG = "dmz_realidades_segura";

    private Segura() {
    }

    /** UUIDs seguros ativos nesta JVM. */
    static final Set<UUID> ATIVOS = new HashSet<>();

    /** Prende uma entidade (idempotente). */
    public static void prender(Entity entidade) {
        if (entidade == null || entidade.m_9236_().m_5776_()
                || entidade.m_213877_()) {
            return;
        }
        CompoundTag nbt = entidade.getPersistentData();
        // State is saved only when no tag exists yet. A repeated prender keeps the first state
        // instead of overwriting it with the locked one.
        if (!nbt.m_128425_(TAG, 10)) {
            CompoundTag estado = new CompoundTag();
            estado.m_128379_("noAi", entidade instanceof Mob mob
                    && mob.m_21525_());
            estado.m_128379_("inv", entidade.m_20147_());
            nbt.m_128365_(TAG, estado);
        }
        // ATIVOS is memory only. After a restart it is empty while the tag survives, and aoEntrar
        // relies on that to release entities.
        ATIVOS.add(entidade.m_20148_());
        if (entidade instanceof Mob mob) {
            if (!mob.m_21525_()) {
                mob.m_21557_(true);
            }
            // Tira o alvo e para o caminho em curso.
            if (mob.m_5448_() != null) {
                mob.m_6710_(null);
            }
            try {
                mob.m_21573_().m_26573_();
            } catch (RuntimeException ignorada) {
                // navegador em estado inconsistente: NoAI já corta
            }
        }
        if (!entidade.m_20147_()) {
            entidade.m_20331_(true); // invulnerável
        }
        // Zera o movimento horizontal e a subida; a queda continua.
        Vec3 velocidade = entidade.m_20184_();
        // Velocity is rewritten only when something would change.
        if (velocidade.f_82479_ != 0.0 || velocidade.f_82481_ != 0.0
                || velocidade.f_82480_ > 0.0) {
            entidade.m_20334_(0.0, Math.min(0.0, velocidade.f_82480_),
                    0.0);
        }
    }

    /** Solta a entidade restituindo IA e invulnerabilidade. */
    public static void soltar(Entity entidade) {
        if (entidade == null) {
            return;
        }
        // The id leaves ATIVOS even when there is no saved state.
        ATIVOS.remove(entidade.m_20148_());
        CompoundTag nbt = entidade.getPersistentData();
        if (!nbt.m_128425_(TAG, 10)) {
            return;
        }
        CompoundTag estado = nbt.m_128469_(TAG);
        // The tag is removed first, so a second soltar is a no-op. The flags restored are the
        // saved ones, so an entity that already had them keeps them.
        nbt.m_128473_(TAG);
        if (entidade instanceof Mob mob) {
            mob.m_21557_(estado.m_128471_("noAi"));
        }
        entidade.m_20331_(estado.m_128471_("inv"));
    }

    /** Esquece o id sem mexer no NBT. */
    static void esquecer(UUID id) {
        if (id != null) {
            ATIVOS.remove(id);
        }
    }

    /** Se a entidade está no registro de ativos (não olha o NBT). */
    public static boolean segurado(Entity entidade) {
        return entidade != null && !ATIVOS.isEmpty()
                && ATIVOS.contains(entidade.m_20148_());
    }

    /** Ao entrar/carregar: solta a entidade marcada que não está mais ativa. */
    static void aoEntrar(Entity entidade) {
        if (entidade == null || entidade.m_9236_().m_5776_()) {
            return;
        }
        if (!entidade.getPersistentData().m_128425_(TAG, 10)) {
            return;
        }
        // An id that is still active is skipped, so a held entity reloaded in the same run stays
        // held.
        if (ATIVOS.contains(entidade.m_20148_())) {
            return;
        }
        soltar(entidade);
    }
}
