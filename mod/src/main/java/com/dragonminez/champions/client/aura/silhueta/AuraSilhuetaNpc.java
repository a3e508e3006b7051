package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.aura.npc.NpcAuraRegras;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Silhueta de aura das entidades que não são jogadores. Entidades só do cliente (id negativo)
 * recebem a aura do duble ou, na falta dela, a do padrão do jar pelo tipo da entidade.
 */
public final class AuraSilhuetaNpc {

    private AuraSilhuetaNpc() {}

    /** Interruptor de escape (jvm, {@code dragonminez.champions.auraNpc}). Ligado por omissão. */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.auraNpc", "true"));

    /** Janela, em ms, em que um corpo só do cliente ainda conta como visto. */
    static final long VISTO_MS = 1500;

    private record Corpo(WeakReference<Entity> ref, long visto) {}

    /** Os corpos só do cliente (id negativo), por id, com a última vez que foram vistos. */
    private static final Map<Integer, Corpo> SO_CLIENTE = new HashMap<>();

    private static long limpo;

    /** As regras de aura do jar — lidas uma vez. */
    private static volatile NpcAuraRegras padrao;

    static NpcAuraRegras padrao() {
        NpcAuraRegras em = padrao;
        // Reads the volatile field once into a local, so the method never returns a null seen
        // between the check and the return. Two first calls at once may both load the jar rules;
        // the last write wins.
        if (em == null) padrao = em = NpcAuraRegras.doJar();
        return em;
    }

    // ── A COSTURA ───────────────────────────────────────────────────────────

    /**
     * Envolve o {@code MultiBufferSource} desta entidade quando há aura pedida ou viva para ela;
     * caso contrário, ou em caso de falha, devolve a fonte intacta.
     */
    public static MultiBufferSource envolver(@Nullable Entity entidade, MultiBufferSource fonte,
                                             PoseStack pilha, float parcial) {
        if (!LIGADO || entidade == null || fonte == null) return fonte;
        // Players never go through this path. Their source always comes back untouched.
        if (entidade instanceof Player) return fonte;
        try {
            int id = entidade.m_19879_();

            // Only client-side entities (negative id) are requested and marked as seen here.
            // Positive ids draw only if something else already asked for them.
            if (id < 0) pedirSoCliente(entidade, id);

            // Nada pedido nem vivo para esta entidade: a fonte segue intacta.
            if (!AuraSilhuetaApi.temPedido(id) && !AuraSilhueta.vivos().contains(id)) return fonte;

            return AuraSilhuetaCaptura.envolver(entidade, fonte, pilha, parcial, 0f);
        } catch (RuntimeException | LinkageError e) {
            AuraSilhuetaRender.falhou(e);
            return fonte;
        }
    }

    /** Termina a captura da entidade, se {@code ganha}; falhas são ignoradas. */
    public static void terminar(@Nullable Entity entidade, boolean ganha) {
        if (!ganha || entidade == null) return;
        try {
            AuraSilhuetaCaptura.terminar(entidade);
        } catch (RuntimeException | LinkageError falhou) {
            // falha ignorada
        }
    }

    /** Se a silhueta substitui a aura clássica desta entidade. */
    public static boolean trocaClassica(@Nullable Entity entidade) {
        try {
            return entidade != null && AuraSilhueta.disponivel()
                    && AuraSilhuetaQuadro.substitui(entidade.m_19879_());
        } catch (RuntimeException falhou) {
            return false;
        }
    }

    // ── A ALÇADA DO PRÓPRIO CLIENTE ─────────────────────────────────────────

    /**
     * A entidade só do cliente com este {@code id}, se ainda viva e vista dentro de
     * {@link #VISTO_MS}.
     *
     * @return referência viva e fresca, ou {@code null}
     */
    @Nullable
    static Entity soCliente(int id) {
        if (id >= 0 || SO_CLIENTE.isEmpty()) return null;
        Corpo corpo = SO_CLIENTE.get(id);
        if (corpo == null) return null;
        Entity vivo = corpo.ref.get();
        // An entry seen more than 1.5 s ago counts as absent even while the entity is still alive.
        if (vivo == null || System.currentTimeMillis() - corpo.visto > VISTO_MS) return null;
        return vivo;
    }

    /**
     * Pede a aura de uma entidade só do cliente (a do duble, ou a do padrão pelo tipo) e
     * regista-a como vista agora.
     */
    private static void pedirSoCliente(Entity entidade, int id) {
        long agora = System.currentTimeMillis();
        // Runs at most once every 2 s. Since limpo starts at 0, the first call with a non-empty
        // map runs the cleanup.
        limpar(agora);

        ResourceLocation tipo = ForgeRegistries.ENTITY_TYPES.getKey(entidade.m_6095_());

        NpcAuraRegras.Aura aura = AuraFormaNpc.auraDoDuble(entidade);
        // The duble's aura takes precedence. With no duble aura and no registry key for the type,
        // the entity gets no aura.
        if (aura == null) aura = tipo == null ? null : padrao().tipo(tipo.toString());

        // Sem aura, nada a pedir.
        if (aura == null) return;

        AuraSilhuetaApi.definir(id, aura.paleta(), aura.intensidade(), 0f,
                aura.formato().isEmpty() ? null : aura.formato());

        Corpo guardado = SO_CLIENTE.get(id);
        // The same object under the same id keeps its weak reference and only refreshes the time.
        // A different object reusing the id gets a new reference.
        if (guardado != null && guardado.ref.get() == entidade) {
            guardado = new Corpo(guardado.ref, agora);
            SO_CLIENTE.put(id, guardado);
        } else {
            SO_CLIENTE.put(id, new Corpo(new WeakReference<>(entidade), agora));
        }
    }

    private static void limpar(long agora) {
        if (agora - limpo < 2_000 || SO_CLIENTE.isEmpty()) return;

        limpo = agora;

        // Esquece os corpos cuja referência caiu ou que não foram vistos há mais de 4 s.
        var it = SO_CLIENTE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // An entry between 1.5 s and 4 s old stays in the map and keeps its request. Removal
            // also releases the request and forgets the id, so it stops being drawn.
            if (e.getValue().ref.get() == null || agora - e.getValue().visto > 4_000) {
                AuraSilhuetaApi.soltar(e.getKey());
                AuraSilhueta.esquecer(e.getKey());
                it.remove();
            }
        }
    }

}
