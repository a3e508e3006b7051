package com.dragonminez.champions.armas.cliente;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Parada de impacto e tremor do modelo no cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasParada {
    private ArmasParada() {}

    /** Tremor visual ate o instante dado, com a amplitude dada. */
    private record Tremor(long ateNs, float amp) {}
    private static final Map<Integer, Tremor> TREMORES = new HashMap<>();

    /** Limpa todos os tremores. */
    static void reiniciar() {
        TREMORES.clear();
    }

    /**
     * Aplica a parada aos dois lados de um impacto, cada um com seu tremor. A mesma entidade
     * so recebe uma vez.
     */
    public static void par(int de, int para, double ms, float tremorDe, float tremorPara) {
        // A non-positive duration does nothing, not even the freeze.
        if (ms <= 0) return;
        if (de >= 0) um(de, ms, tremorDe);
        // When both sides are the same entity it is applied once, with tremorDe.
        if (para >= 0 && para != de) um(para, ms, tremorPara);
    }

    public static void um(int entidade, double ms, float amp) {
        // Milliseconds to nanoseconds: 50 ms adds 50,000,000 ns.
        long ate = System.nanoTime() + (long) (ms * 1_000_000.0);
        ArmasCorpo c = ArmasCliente.corpo(entidade);
        if (c != null) {
            // A new hit can extend a stop but never shorten it.
            c.paradaAteNs = Math.max(c.paradaAteNs, ate);
            // Durante uma parada em curso fica o maior tremor; fora dela, vale o novo.
            c.tremor = Math.max(c.parado() ? c.tremor : 0f, amp);
            ArmasAnimacao.congelar(entidade, ms);
        }
        Tremor t = TREMORES.get(entidade);
        // Keeps the later end and the larger amplitude separately. Existing (end 10, amp 2) with a
        // new (end 8, amp 3) becomes (10, 3).
        if (t == null || t.ateNs < ate || t.amp < amp)
            TREMORES.put(entidade, new Tremor(Math.max(ate, t == null ? 0 : t.ateNs), Math.max(amp, t == null ? 0 : t.amp)));
    }

    public static boolean parada(int entidade) {
        Tremor t = TREMORES.get(entidade);
        return t != null && System.nanoTime() < t.ateNs;
    }

    /** Render dos modelos Geckolib. */
    @SubscribeEvent
    public static void aoGeo(GeoRenderEvent.Entity.Pre e) {
        tremer(e.getEntity(), e.getPoseStack());
    }

    /** Render das entidades vivas vanilla. */
    @SubscribeEvent
    public static void aoVivo(RenderLivingEvent.Pre<?, ?> e) {
        tremer(e.getEntity(), e.getPoseStack());
    }

    private static void tremer(Entity ent, PoseStack ps) {
        if (ent == null || TREMORES.isEmpty()) return;
        long agora = System.nanoTime();
        // Expired entries are pruned on every entity render, not only for this entity.
        TREMORES.entrySet().removeIf(e -> e.getValue().ateNs < agora);
        Tremor t = TREMORES.get(ent.m_19879_());
        if (t == null) return;
        // Vibracao pequena de alta frequencia em torno da posicao; no ar tambem oscila na vertical.
        double k = agora / 1.0e9, amp = t.amp * 0.035;
        ps.m_85837_(Math.sin(k * 97.0 + ent.m_19879_()) * amp, ent.m_20096_() ? 0 : Math.sin(k * 71.0) * amp * 0.5,
            Math.cos(k * 113.0 + ent.m_19879_()) * amp);
    }
}
