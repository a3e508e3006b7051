package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Silhueta de um ator durante uma janela de cena. Uma janela por ator a cada
 * evento {@code aura}, com as chaves {@code quem}, {@code dur}, {@code forca},
 * {@code entra} e {@code sai}.
 */
public final class BossAura {

    /** {@code -Ddragonminez.champions.bossfight.aura=false} desliga a aura. */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.bossfight.aura", "true"));

    private static final List<Janela> JANELAS = new ArrayList<>();

    private BossAura() {
    }

    /** Evento {@code aura}: {@code quem} = grupo de atores da cena. */
    static void evento(BossFightDef.Json ev, float agora) {
        if (!LIGADO) {
            return;
        }
        // The floor of 1 keeps dur, entra and sai nonzero, so the ramps in alfa never divide by
        // zero.
        float dur = Math.max(1f, ev.f("dur", 60f));
        float forca = Mth.m_14036_(ev.f("forca", 1f), 0f, 1f);
        float entra = Math.max(1f, ev.f("entra", 6f));
        float sai = Math.max(1f, ev.f("sai", 20f));
        // One window per actor in the group; an empty group adds none.
        for (int id : BossCena.atores(ev.s("quem", "grupo"))) {
            JANELAS.add(new Janela(id, agora, agora + dur, forca, entra, sai));
        }
    }

    static void fimDaCena() {
        JANELAS.clear();
    }

    /**
     * Quanto a entidade some agora: 0 inteira, 1 silhueta total.
     */
    public static float alfa(Entity entidade, float parcial) {
        // Without an active scene the answer is 0, even if windows remain.
        if (JANELAS.isEmpty() || entidade == null || BossCena.cena() == null) {
            return 0f;
        }
        float agora = BossCena.tempo(parcial);
        float melhor = 0f;
        for (Janela j : JANELAS) {
            if (j.id() != entidade.m_19879_()) {
                continue;
            }
            if (agora < j.de() || agora > j.ate()) {
                continue;
            }
            // Linear fade in and out. Example: de=0, ate=60, entra=6, sai=20 gives 0.5 at 3, 1 at
            // 30, and 0.5 at 50. If entra plus sai exceeds dur, the peak stays below 1.
            float rampa = Math.min(
                Math.min(1f, (agora - j.de()) / j.entra()),
                Math.min(1f, (j.ate() - agora) / j.sai()));
            // janelas sobrepostas no mesmo mob: vence a mais forte, nao a soma.
            float a = rampa * j.forca();
            if (a > melhor) {
                melhor = a;
            }
        }
        return melhor;
    }

    private record Janela(int id, float de, float ate, float forca, float entra, float sai) {
    }
}
