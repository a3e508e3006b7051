package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Prende os NPCs da saga na altura do lugar em que foram instalados: a cada
 * tique zera a velocidade vertical e, se a altura saiu do alvo, repõe.
 * NPCs sem altura instalada ficam presos na altura em que nasceram.
 */
public final class NpcsSagaAltura {

    private NpcsSagaAltura() {}

    /** Altura-alvo de cada NPC preso. */
    private static final Map<Entity, Double> ALVOS = new WeakHashMap<>();
    /** Quantas vezes a altura FOI reposta. */
    private static long corrigidas;
    /** Última correção grande, para o resumo. */
    private static String ultima = "";
    /** A config ANTERIOR, que os ALVOS vigentes ainda refletem: detecta que mudou. */
    private static NpcsSagaConfig cfgVisto;

    /**
     * A altura instalada para o placement {@code id}, se algum lugar a tem;
     * senão {@code null}.
     */
    public static Double yInstalado(NpcsSagaConfig cfg, String id) {
        if (cfg == null || id == null || cfg.lugares == null) return null;
        for (NpcsSagaConfig.LugarInstalado li : cfg.lugares.values()) {
            if (li == null || li.npcs == null) continue;
            for (NpcsSagaConfig.NpcInstalado n : li.npcs) {
                if (n == null || !id.equals(n.id)) continue;
                // The first entry with this id and a finite y wins across all places; a NaN or
                // infinite y lets the search go on.
                if (Double.isFinite(n.y)) return n.y;
            }
        }
        return null;
    }

    /** Diferença ACIMA da qual a altura é reposta. */
    public static boolean fora(double vivo, double alvo) {
        // Example: target 64.0, a height of 64.04 stays, 64.06 is put back.
        return Math.abs(vivo - alvo) > 0.05;
    }

    /**
     * Registra a altura de um NPC. {@code placementId} é a chave do lugar instalado;
     * sem altura instalada, vale a altura atual da entidade.
     */
    static void registrar(Entity entidade, String placementId) {
        if (entidade == null) return;
        Double y = yInstalado(NpcsSagaConfig.get(), placementId);
        // Guarda o ALVO mesmo com a rede desligada.
        ALVOS.put(entidade, y != null ? y : entidade.m_20186_());
        if (ligado()) prender(entidade, y != null ? y : entidade.m_20186_());
    }

    /**
     * Mesmo que {@link #registrar(Entity, String)}, mas com a altura já dada;
     * sem altura válida, vale a altura atual da entidade.
     */
    static void registrar(Entity entidade, String placementId, Double y) {
        if (entidade == null) return;
        double alvo = (y != null && Double.isFinite(y)) ? y : entidade.m_20186_();
        ALVOS.put(entidade, alvo);
        if (ligado()) prender(entidade, alvo);
    }

    /** A altura-alvo deste NPC, ou {@code null} se não está preso. */
    public static Double alvo(Entity entidade) {
        return entidade == null ? null : ALVOS.get(entidade);
    }

    /** Se a rede de altura está ligada na config do motor; na falta dela, ligada. */
    public static boolean ligado() {
        try {
            return SagaMotorConfig.prenderNpcs();
        } catch (RuntimeException | LinkageError impossivel) {
            // If the motor config cannot be read, holding stays on.
            return true;
        }
    }

    /** Um tique: prende cada NPC registrado e solta quem saiu do mundo. */
    static void tique() {
        if (ALVOS.isEmpty() || !ligado()) return;
        NpcsSagaConfig cfg = NpcsSagaConfig.get();
        // Compared by identity: any new config object re-reads the targets, even with equal
        // contents; cfgVisto starts null, so the first tick re-reads too.
        boolean mudouCfg = cfg != cfgVisto;
        cfgVisto = cfg;
        // Iterate over a copy, since the loop removes and replaces entries in ALVOS while it runs.
        for (Map.Entry<Entity, Double> par : new ArrayList<>(ALVOS.entrySet())) {
            Entity e = par.getKey();
            if (e == null || e.m_213877_()) {
                ALVOS.remove(e);
                continue;
            }
            double y = par.getValue();
            if (mudouCfg) {
                // A config mudou: segue a altura instalada, se o placement a tiver.
                String id = e.getPersistentData().m_128461_("dmz_npc_placement_id");
                Double novo = yInstalado(cfg, id);
                // A placement with no installed height keeps its current target.
                if (novo != null && novo != y) {
                    y = novo;
                    ALVOS.put(e, y);
                }
            }
            prender(e, y);
        }
    }

    /**
     * Zera a velocidade vertical e, se a altura saiu do alvo, repõe.
     * Só mexe na vertical.
     */
    private static void prender(Entity e, double y) {
        Vec3 v = e.m_20184_();
        // Velocity is written only when there is vertical motion.
        if (v.f_82480_ != 0.0) {
            e.m_20334_(v.f_82479_, 0.0, v.f_82481_);
        }
        if (!fora(e.m_20186_(), y)) return;
        double caiu = e.m_20186_() - y;
        e.m_6034_(e.m_20185_(), y, e.m_20189_());
        e.f_19812_ = true;
        corrigidas++;
        // Every correction is counted; only moves over half a block are logged and kept as ultima.
        // Example: target 64 with the NPC at 62.7 gives -1.30.
        if (Math.abs(caiu) > 0.5) {
            String id = e.getPersistentData().m_128461_("dmz_npc_placement_id");
            ultima = id + " " + String.format(Locale.ROOT, "%+.2f", caiu);
            LogUtils.getLogger()
                    .info("[S1-NPCS] altura corrigida: {} estava {} bloco(s) fora do ponto (y {} -> {})",
                            id, String.format(Locale.ROOT, "%+.2f", caiu),
                            String.format(Locale.ROOT, "%.2f", e.m_20186_() + caiu),
                            y);
        }
    }

    /** Solta todos os NPCs presos. */
    static void limpar() {
        ALVOS.clear();
        // Clearing cfgVisto makes the next tick re-read targets from the config.
        cfgVisto = null;
    }

    /** Resumo do estado da rede de altura. */
    public static String resumo() {
        return "NPCs presos na altura: " + (ligado() ? "LIGADO" : "desligado")
                + ", " + ALVOS.size() + " no mundo, "
                + corrigidas + " correcao(oes)"
                + (ultima.isEmpty() ? "" : ", ultima grande: " + ultima);
    }
}
