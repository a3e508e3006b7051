/*
 * Models one harvest portal placed on a shell around a celestial body's orbit point. criar draws
 * random spots through FendaRegras within the level's distance limits, rejects any spot too close
 * to existing portals or to non-asteroid bodies, and turns the portal to face the orbit point.
 * Once built, the mutable fields estado, montaAteMs, quorum and noAnel hold its runtime state.
 * pacote copies that state into a network record, and radar and tirarRadar add and remove the
 * portal's marker under a key built from the level id and index.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.bosses.fenda.FendaRegras;
import com.dragonminez.champions.bosses.fenda.FendaServico;
import com.dragonminez.champions.bosses.fenda.RadarMarca;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.garimpo.config.GarimpoNivel;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Um portal de casca: onde fica, para que nível serve e quem está no anel. */
final class GarimpoPortal {

    /**
     * Values stored in estado and sent unchanged by pacote; a new portal starts in MONTANDO.
     */
    static final int MONTANDO = 0;
    static final int ABERTO = 1;
    static final int FECHANDO = 2;
    static final int DOBRANDO = 3;

    final String id;
    final GarimpoNivel nivel;
    final int idx;
    final String corpo;
    final double x;
    final double y;
    final double z;
    final float yaw;

    /**
     * No method shown here writes these runtime fields; quorum starts true, and noAnel is a plain
     * HashSet whose size pacote reports.
     */
    int estado = MONTANDO;
    long montaAteMs;
    boolean quorum = true;
    final Set<UUID> noAnel = new HashSet<>();

    /**
     * The point arrives as a three-element x, y, z array; only its values are copied into the
     * fields.
     */
    private GarimpoPortal(String id, GarimpoNivel nivel, int idx, String corpo, double[] ponto, float yaw) {
        this.id = id;
        this.nivel = nivel;
        this.idx = idx;
        this.corpo = corpo;
        this.x = ponto[0];
        this.y = ponto[1];
        this.z = ponto[2];
        this.yaw = yaw;
    }

    /**
     * Sorteia um portal numa casca em volta do ponto de órbita do corpo, dentro dos limites do nível e acima do piso
     * Leviata. Devolve null se o corpo não existir, se os limites não couberem ou se 24 tentativas falharem.
     */
    static GarimpoPortal criar(String salt, GarimpoNivel nivel, int idx, String corpo, Random rng,
                               List<GarimpoPortal> existentes, double raioAnel) {
        Vec3 orbita = ChampionsCosmosService.pontoDeOrbita(corpo);
        CosmosBodyDefinition def = ChampionsCosmosService.definition(corpo);
        // Gives up when either lookup is missing or the orbit vector fails the length check, so
        // callers must handle a null result.
        if (orbita == null || def == null || orbita.m_82556_() < 1.0) {
            return null;
        }
        double[] origem = {orbita.f_82479_, orbita.f_82480_, orbita.f_82481_};
        double[] centro = {def.x(), def.y(), def.z()};
        // Clearance around the target body uses the larger of its visual and atmosphere radius.
        double raioCorpo = Math.max(def.visualRadius(), def.atmosphereRadius());
        // Limites do nível ajustados ao piso Leviata e ao raio do anel.
        FendaRegras.Limites segurança = FendaRegras.comPiso(
                new FendaRegras.Limites(
                        nivel.distMin,
                        Math.max(nivel.distMin + 100.0, nivel.distMax),
                        300.0,
                        0.0,
                        320.0),
                FendaServico.pisoLeviataY(),
                raioAnel);
        if (segurança == null) {
            return null;
        }
        // A null draw or a crowded spot just moves on to the next attempt, and the same rng is
        // reused across attempts.
        for (int t = 0; t < 24; t++) {
            double[] p = FendaRegras.sortear(rng, origem, centro, raioCorpo, segurança);
            if (p == null || !livre(p, existentes, raioAnel)) {
                continue;
            }
            // Yaw points from p back toward the orbit origin in the XZ plane, minus 90 degrees;
            // with the origin straight along +X from p, atan2(0, dx) is 0, so yaw is -90.
            float yaw = (float) Math.toDegrees(Math.atan2(origem[2] - p[2], origem[0] - p[0])) - 90f;
            // The id has the form g<salt>/<level id>/<idx>, so its uniqueness depends on the salt
            // and index the caller passes in.
            return new GarimpoPortal("g" + salt + "/" + nivel.id + "/" + idx, nivel, idx, corpo, p, yaw);
        }
        return null;
    }

    /** Afastamento de portais existentes e de corpos celestes que não sejam asteroides, com folga de 64 blocos. */
    private static boolean livre(double[] p, List<GarimpoPortal> existentes, double raioAnel) {
        for (GarimpoPortal o : existentes) {
            double dx = o.x - p[0], dy = o.y - p[1], dz = o.z - p[2];
            // Portals must be at least three ring radii apart, compared as squared distances; for
            // example, raioAnel 20 rejects centres closer than 60 blocks.
            if (dx * dx + dy * dy + dz * dz < Math.pow(raioAnel * 3, 2)) {
                return false;
            }
        }
        for (CosmosBodyDefinition b : ChampionsCosmosRegistry.all()) {
            if (b == null || b.kind() == CosmosBodyKind.ASTEROID) {
                continue;
            }
            double dx = b.x() - p[0], dy = b.y() - p[1], dz = b.z() - p[2];
            // The gap is the body's larger radius plus 64 plus the ring radius; a body of radius
            // 200 with ring 20 needs 284 blocks.
            double brecha = Math.max(b.visualRadius(), b.atmosphereRadius()) + 64.0 + raioAnel;
            if (dx * dx + dy * dy + dz * dz < brecha * brecha) {
                return false;
            }
        }
        return true;
    }

    /**
     * Squared distance from the player to the portal centre, meant to be compared against squared
     * radii without taking a square root.
     */
    double dist2(ServerPlayer p) {
        double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Two counts are sent: the noAnel argument supplied by the caller and the size of this
     * portal's own noAnel set.
     */
    GarimpoPortaisS2C.Portal pacote(String dono, double raio, double raioNo, int noAnel, long prazoMs, boolean aberto) {
        return new GarimpoPortaisS2C.Portal(id, nivel.id, nivel.ordem, nivel.cor, nivel.faixaLang, dono,
                x, y, z, yaw, (float) raio, (float) raioNo, estado, noAnel, this.noAnel.size(),
                prazoMs, aberto, quorum);
    }

    /** Mostra o portal no radar do jogador. */
    void radar(ServerPlayer p, String dono, long prazoMs) {
        // The marker key garimpo:<level>:<idx> must match the one in tirarRadar, or the marker
        // could not be removed.
        RadarMarca.mostrar(p, "garimpo:" + nivel.id + ":" + idx, "garimpo.radar.portal",
                nivel.cor, dono, x, y, z, prazoMs);
    }

    void tirarRadar(ServerPlayer p) {
        RadarMarca.tirar(p, "garimpo:" + nivel.id + ":" + idx);
    }
}
