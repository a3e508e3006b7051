/*
 * Decides whether a player's weapon blade hits the main body of a colossal boss, and keeps weapon
 * slots open for players near those bodies. The blade is a double array whose entries 6..8 and
 * 9..11 hold its two end points. vista first runs the cheap per-boss range test perto, then the
 * exact touch test toca against a sphere around the blade, and only then fills the hit points
 * through vistasNaLamina. vagas gathers the live colossal bodies in a level from the boss events
 * and, for each active player slot within 8 units of one, refreshes or opens that body's slot.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.coro.CoroAlcance;
import com.dragonminez.champions.bosses.coro.CoroCorpoEntity;
import com.dragonminez.champions.bosses.leviata.AlcanceColossal;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.bosses.recorte.RecorteAlcance;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroAlcance;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCorpoEntity;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bosses.vigilia.VigiliaAlcance;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.voragem.VoragemAlcance;
import com.dragonminez.champions.bosses.voragem.VoragemCorpoEntity;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Deixa a lâmina da arma atingir o corpo principal dos bosses colossais, usando o alcance de cada boss. */
public final class ArmasCorpoColossal {
    private ArmasCorpoColossal() {}

    /**
     * Off whenever BossesChave reports off; otherwise follows the combat config, and if reading
     * the config throws a RuntimeException or LinkageError the feature stays on.
     */
    static boolean ligado() {
        if (!BossesChave.ligada()) return false;
        try {
            return ConfigManager.getCombatConfig().weaponHitsColossalBodies();
        } catch (RuntimeException | LinkageError e) {
            return true; // config indisponível: fica ligado
        }
    }
    /**
     * Writes the blade's bounding sphere into esfera: the center is the midpoint of the two ends
     * and the radius is half their distance plus margem, with a negative margem clamped to 0.
     * Example: ends (0,0,0) and (0,0,2) with margem 0.5 give center (0,0,1) and radius 1.5.
     */
    public static void esferaDaLamina(double[] lamina, double margem, double[] esfera) {
        double dx = lamina[9] - lamina[6], dy = lamina[10] - lamina[7], dz = lamina[11] - lamina[8];
        esfera[0] = (lamina[6] + lamina[9]) * 0.5;
        esfera[1] = (lamina[7] + lamina[10]) * 0.5;
        esfera[2] = (lamina[8] + lamina[11]) * 0.5;
        esfera[3] = Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.5 + Math.max(0.0, margem);
    }

    /**
     * saida is filled with NaN first, so entries past index 5 stay unset. It then gets two points,
     * the end at 9..11 and the blade midpoint, each lowered by half of max(0.5, margem): margem
     * 0.2 lowers them by 0.25, and margem 2 lowers them by 1.
     */
    public static double[] vistasNaLamina(double[] lamina, double margem, double[] saida) {
        Arrays.fill(saida, Double.NaN);
        double metade = Math.max(0.5, margem) * 0.5;
        saida[0] = lamina[9];
        saida[1] = lamina[10] - metade;
        saida[2] = lamina[11];
        saida[3] = (lamina[6] + lamina[9]) * 0.5;
        saida[4] = (lamina[7] + lamina[10]) * 0.5 - metade;
        saida[5] = (lamina[8] + lamina[11]) * 0.5;
        return saida;
    }

    /** Distância usada para decidir se os bosses estão perto da lâmina. */
    public static double alcanceDaLamina(double[] lamina, double px, double py, double pz,
                                         double extraA, double extraB) {
        // Takes the farther of the two blade ends from the point and adds the non-negative part of
        // each extra, so the coarse range covers the whole blade. Example: ends at distances 2 and
        // 3, with extras 0.5 and 1.8, give 5.3.
        return Math.max(dist(lamina[6] - px, lamina[7] - py, lamina[8] - pz),
                dist(lamina[9] - px, lamina[10] - py, lamina[11] - pz))
                + Math.max(0.0, extraA) + Math.max(0.0, extraB);
    }

    private static double dist(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    static boolean colossal(Entity entity) {
        return entity instanceof VoragemCorpoEntity || entity instanceof RelojoeiroCorpoEntity
                || entity instanceof VigiliaCorpoEntity || entity instanceof CoroCorpoEntity
                || entity instanceof RecorteCorpoEntity
                || entity instanceof LeviataCorpoEntity;
    }

    /**
     * Each body type uses its own boss's range check; an entity that is none of the six colossal
     * body types is never near.
     */
    static boolean perto(ServerPlayer player, LivingEntity entity, double d) {
        if (entity instanceof VoragemCorpoEntity) return VoragemAlcance.emAlcance(player, entity, d);
        if (entity instanceof RelojoeiroCorpoEntity) return RelojoeiroAlcance.emAlcance(player, entity, d);
        if (entity instanceof VigiliaCorpoEntity) return VigiliaAlcance.emAlcance(player, entity, d);
        if (entity instanceof CoroCorpoEntity) return CoroAlcance.emAlcance(player, entity, d);
        if (entity instanceof RecorteCorpoEntity) return RecorteAlcance.emAlcance(player, entity, d);
        if (entity instanceof LeviataCorpoEntity) return AlcanceColossal.emAlcance(player, entity, d);
        return false;
    }

    /**
     * The boss's own hit collector fills atingidos, and the result is whether this exact entity
     * was added. Voragem, Relojoeiro, Vigilia and Recorte take the sphere radius as the z of a
     * Vec3, while Coro and Leviata take an orthonormal frame plus per-axis radii.
     */
    static boolean toca(ServerPlayer player, LivingEntity entity, double[] lamina,
                               double margem) {
        double[] esfera = new double[4];
        esferaDaLamina(lamina, margem, esfera);
        Vec3 centro = new Vec3(esfera[0], esfera[1], esfera[2]);
        Vec3 origem = player.m_146892_();
        // Coro/Leviatã recebem uma base ortonormal virada dos olhos do jogador para o centro da lâmina.
        List<LivingEntity> atingidos = new ArrayList<>(1);
        if (entity instanceof VoragemCorpoEntity) {
            VoragemAlcance.somar(player, centro, new Vec3(0, 0, esfera[3]), origem, atingidos);
        } else if (entity instanceof RelojoeiroCorpoEntity) {
            RelojoeiroAlcance.somar(player, centro, new Vec3(0, 0, esfera[3]), origem, atingidos);
        } else if (entity instanceof VigiliaCorpoEntity) {
            VigiliaAlcance.somar(player, centro, new Vec3(0, 0, esfera[3]), origem, atingidos);
        } else if (entity instanceof RecorteCorpoEntity) {
            RecorteAlcance.somar(player, centro, new Vec3(0, 0, esfera[3]), origem, atingidos);
        } else if (entity instanceof CoroCorpoEntity || entity instanceof LeviataCorpoEntity) {
            Vec3 deslocamento = centro.m_82546_(origem);
            double comprimento = deslocamento.m_82553_();
            // When the blade center sits on the eye position, the player's look vector becomes
            // forward, which avoids dividing by a near-zero length.
            Vec3 frente = comprimento < 1.0E-6 ? player.m_20154_().m_82541_()
                    : deslocamento.m_82490_(1.0 / comprimento);
            Vec3 lateral = frente.m_82537_(new Vec3(0, 1, 0));
            // A forward vector parallel to world up gives a zero cross product, so the x axis
            // serves as the side axis instead.
            if (lateral.m_82556_() < 1.0E-9) lateral = new Vec3(1, 0, 0);
            lateral = lateral.m_82541_();
            Vec3 vertical = lateral.m_82537_(frente).m_82541_();
            // Equal radii on all three axes keep the shape a sphere whatever the frame's
            // orientation.
            Vec3 raios = new Vec3(esfera[3], esfera[3], esfera[3]);
            if (entity instanceof CoroCorpoEntity) {
                CoroAlcance.somar(player, centro, lateral, vertical, frente, raios, origem, atingidos);
            } else {
                AlcanceColossal.somar(player, centro, lateral, vertical, frente, raios, origem, atingidos);
            }
        }
        return atingidos.contains(entity);
    }

    static double[] vista(ServerPlayer player, LivingEntity entity, double[] lamina,
                                  double margem, double margemToque, double[] saida) {
        // The coarse range is widened by margemToque and by the player's m_20206_() value; failing
        // it skips the costlier touch test.
        if (!perto(player, entity, alcanceDaLamina(lamina, player.m_20185_(),
                player.m_20186_(), player.m_20189_(), margemToque, player.m_20206_()))) return null;
        if (!toca(player, entity, lamina, margemToque)) return null;
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                    "[VORAGEM-ARMAS] weapon colossal touch attacker=%s body=%d tip=%.2f,%.2f,%.2f",
                    player.m_7755_().getString(), entity.m_19879_(), lamina[9], lamina[10], lamina[11]);
        }
        // Returns the caller's saida array filled with hit points; null means out of range or not
        // touching.
        return vistasNaLamina(lamina, margem, saida);
    }

    /**
     * The target list is created only when a body is found, so a level without colossal bodies
     * returns before scanning slots, and a body shared by several fronts is added once.
     */
    static void vagas(MundoNivel nivel, long ultimoAtivoPerto) {
        List<LivingEntity> alvos = null;
        for (EventoBoss boss : BossesServico.eventos()) {
            if (boss == null || boss.frentes == null) continue;
            for (EventoBoss.Frente frente : boss.frentes.values()) {
                LivingEntity entity = frente == null ? null : frente.corpo;
                if (entity == null || entity.m_9236_() != nivel.nivel || !entity.m_6084_()
                        || entity.m_213877_() || !colossal(entity)) continue;
                if (alvos == null) alvos = new ArrayList<>(2);
                if (!alvos.contains(entity)) alvos.add(entity);
            }
        }
        if (alvos == null) return;
        for (MundoNivel.Vaga vaga : nivel.vagas) {
            if (vaga == null || !vaga.ativo || !(vaga.e instanceof ServerPlayer player)) continue;
            for (LivingEntity entity : alvos) {
                if (!ChampionsInstanceService.canInteract(player, entity)) continue;
                // A fixed range of 8 is used here, independent of any blade.
                if (!perto(player, entity, 8.0)) continue;
                MundoNivel.Vaga vagaEntidade = nivel.porEntidade.get(entity.m_19879_());
                // A body that already has a slot only gets its ultimoAtivoPerto stamp refreshed; a
                // body without one gets a new slot only if it can act and is not suspended.
                if (vagaEntidade != null) {
                    vagaEntidade.ultimoAtivoPerto = ultimoAtivoPerto;
                } else if (ChampionsCombatEligibility.canAct(entity)
                        && !ArmasServico.suspenso(entity)) {
                    nivel.abrir(entity, false, new int[]{0}, true);
                }
            }
        }
    }
}
