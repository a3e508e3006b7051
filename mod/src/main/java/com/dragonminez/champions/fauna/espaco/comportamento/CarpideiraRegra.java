/*
 * Drives one carpideira through a cycle of three phases: circling, then a line warning aimed at a
 * weak player, then a dive along the resulting corridor. In the circling phase, passo scans nearby
 * players each step. Anyone charging ki opens a flee window, and a low-health player becomes prey.
 * decidir then chooses between fleeing, diving and circling. The warning's impact callback builds
 * the Corredor and switches the phase to the dive, which sweeps until the corridor ends and then
 * starts a cooldown. The static NA_PRESA map is shared by every instance to cap how many
 * carpideiras can hunt one player, so each path that ends a hunt goes through soltarPresa.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.Corredor;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CarpideiraRegra implements RegraCorpo {

    /**
     * Body states passed to c.estado; laco turns each into a name, and any unknown value falls
     * back to "paira".
     */
    public static final int PAIRA = 0;
    public static final int ESPIRAL = 1;
    public static final int FOGE = 2;

    /**
     * Attack phases kept only in this object, separate from the body states above.
     */
    private static final int GIRA = 0;
    private static final int AVISO = 1;
    private static final int MERGULHO = 2;

    /**
     * Shared by all instances: for each player's UUID, the number of carpideiras that currently
     * claim it as prey. An entry is removed when its count would drop below 1.
     */
    private static final Map<UUID, Integer> NA_PRESA = new ConcurrentHashMap<>();

    private int fase = GIRA;
    private UUID presaAtual;
    /**
     * Time until which decidir keeps choosing to flee; each step that finds a ki charger pushes it
     * forward.
     */
    private long fogeAte;
    /**
     * Earliest time a new dive may be chosen; it is set when a dive's corridor ends.
     */
    private long recargaAte;
    private ServerPlayer alvo;
    private AvisoFauna aviso;
    private Corredor corredor;
    /**
     * Handed to Golpes.varrer on every dive step, and cleared each time a new corridor is built.
     */
    private final Set<UUID> atingidos = new HashSet<>();

    public static String laco(final int estado) {
        return switch (estado) {
            case ESPIRAL -> "espiral";
            default -> FOGE == estado ? "foge" : "paira";
        };
    }

    public enum Decisao {
        FUGIR, MERGULHAR, GIRAR
    }

    /**
     * Fleeing takes priority over diving, and diving over circling. Example: agora 5000 and
     * fogeAteMs 6000 give FUGIR even with weak prey and a recharged dive. At agora 6000 with weak
     * prey and recargaAte passed, the result is MERGULHAR.
     */
    public static Decisao decidir(final boolean alguemCarregando, final long agoraMs,
                                  final long fogeAteMs, final boolean temPresaFraca,
                                  final boolean recarregada) {
        if (alguemCarregando || agoraMs < fogeAteMs) {
            return Decisao.FUGIR;
        }
        if (temPresaFraca && recarregada) {
            return Decisao.MERGULHAR;
        }
        return Decisao.GIRAR;
    }

    @Override
    public void passo(final FaunaEspacoEntity c, final long agora) {
        // The impact callback moves the phase to MERGULHO, so a warning that is missing or
        // finished while the phase is still AVISO means no dive happened; the claim is released
        // and circling resumes.
        if (this.fase == AVISO) {
            if (this.aviso == null || this.aviso.acabou()) {
                this.fase = GIRA;
                this.soltarPresa();
                return;
            }
            // The body tracks the target until the warning locks, then holds still.
            if (!this.aviso.travado() && this.alvo != null) {
                c.intencao().seguir(this.alvo, 6.0, 0.6);
            } else {
                c.intencao().parado();
            }
            return;
        }
        if (this.fase == MERGULHO) {
            this.mergulhar(c, agora);
            return;
        }
        // GIRA: decide entre fugir, mergulhar numa presa fraca ou girar em volta da casa.
        ServerPlayer carregando = null;
        // Only the first player found charging ki counts; the loop stops there.
        for (final ServerPlayer p : c.jogadores(ConfigCorpo.num("carp.raioFuga"))) {
            if (Golpes.carregandoKi(p)) {
                carregando = p;
                break;
            }
        }
        if (carregando != null) {
            this.fogeAte = agora + ConfigCorpo.ms("carp.voltaMs");
        }
        ServerPlayer presa = null;
        final double limiar = ConfigCorpo.num("carp.limiarVida");
        final int porAlvo = ConfigCorpo.inteiro("carp.porAlvo");
        // Prey is the first player in range whose health is below limiar and whose claim count is
        // under porAlvo. Example: with porAlvo 2, a player already claimed by two carpideiras is
        // skipped.
        for (final ServerPlayer p : c.jogadores(ConfigCorpo.num("carp.raioMergulho"))) {
            if (Golpes.vida(p) < limiar
                    && NA_PRESA.getOrDefault(p.m_20148_(), 0) < porAlvo) {
                presa = p;
                break;
            }
        }
        switch (decidir(carregando != null, agora, this.fogeAte, presa != null,
                agora >= this.recargaAte)) {
            case FUGIR -> {
                c.estado(FOGE);
                // Once the charger has left, the rest of the flee window is spent fleeing from
                // home.
                final Vec3 de = carregando != null ? carregando.m_20182_() : c.casa();
                c.intencao().fugir(de, 1.2);
            }
            case MERGULHAR -> this.avisar(c, presa, agora);
            default -> {
                c.estado(ESPIRAL);
                // Orbits a point 6 blocks above home at radius 10.
                c.intencao().orbitar(c.casa().m_82520_(0.0, 6.0, 0.0), 10.0, 0.5);
            }
        }
    }

    private void avisar(final FaunaEspacoEntity c, final ServerPlayer p, final long agora) {
        this.alvo = p;
        this.fase = AVISO;
        // Any earlier claim is released before the new one is counted, so re-targeting never
        // leaves a stale count in NA_PRESA.
        this.soltarPresa();
        this.presaAtual = p.m_20148_();
        NA_PRESA.merge(this.presaAtual, 1, Integer::sum);
        c.estado(PAIRA);
        c.tocar("aviso");
        final double larg = ConfigCorpo.num("carp.largura");
        // The duration comes from Golpes.duracao, using the "aviso" clip length with 1000 ms as
        // the fallback.
        final long dur = Golpes.duracao(c, c.corpo().clipeMs("aviso", 1000L),
                AvisoRegras.fugaLinha(larg));
        final Vec3 o1 = c.centro();
        final Vec3 t = Golpes.centro(p);
        final Vec3 d = t.m_82546_(o1);
        this.aviso = c.avisar(AvisoFauna
                .linha(c,
                        "mergulho",
                        o1.f_82479_,
                        o1.f_82480_,
                        o1.f_82481_,
                        d.f_82479_,
                        d.f_82480_,
                        d.f_82481_,
                        d.m_82553_() + 4.0,
                        larg,
                        agora,
                        dur,
                        0L)
                .cor(0x9FE9DA)
                .seguindo(av -> {
                    // While the target is alive, each update re-aims the line from the body's
                    // current centre to the target, again 4 blocks past it; otherwise the last
                    // geometry stays.
                    if (this.alvo == null || !this.alvo.m_6084_()) {
                        return;
                    }
                    final Vec3 oo = c.centro();
                    final Vec3 tt = Golpes.centro(this.alvo);
                    final Vec3 dd = tt.m_82546_(oo);
                    av.x = oo.f_82479_;
                    av.y = oo.f_82480_;
                    av.z = oo.f_82481_;
                    av.direcao(dd.f_82479_, dd.f_82480_, dd.f_82481_);
                    av.comprimento = dd.m_82553_() + 4.0;
                })
                .aoImpacto(av -> {
                    // The corridor takes the warning's final position, direction and length, and
                    // starts at the clock time of the impact rather than the agora captured in
                    // passo; its duration follows from that length and carp.vel.
                    final long t0 = RelogioFauna.agoraMs();
                    this.corredor =
                            new Corredor(av.x,
                                    av.y,
                                    av.z,
                                    av.dx,
                                    av.dy,
                                    av.dz,
                                    av.comprimento,
                                    t0,
                                    Corredor.duracaoPara(av.comprimento,
                                            ConfigCorpo.num("carp.vel")));
                    this.atingidos.clear();
                    this.fase = MERGULHO;
                    c.tocar("mergulho");
                    c.olhar(av.dx, av.dy, av.dz);
                }));
    }

    private void mergulhar(final FaunaEspacoEntity c, final long agora) {
        // Without a corridor or a warning there is nothing to sweep, so the body drops back to
        // circling.
        if (this.corredor == null || this.aviso == null) {
            this.fase = GIRA;
            return;
        }
        c.intencao().regra();
        Golpes.varrer(c, this.corredor, this.aviso, agora, ConfigCorpo.num("carp.mergulho"), 0.0,
                this.atingidos, null);
        // When the corridor ends, the phase resets, the prey is released, the cooldown starts and
        // movement is zeroed.
        if (this.corredor.acabou(agora)) {
            this.fase = GIRA;
            this.corredor = null;
            this.soltarPresa();
            this.recargaAte = agora + ConfigCorpo.ms("carp.recargaMs");
            c.mover(Vec3.f_82478_, Vec3.f_82478_);
        }
    }

    /**
     * Aborts any warning or dive in progress, releasing the claim, then leaves the body hovering
     * still in PAIRA.
     */
    public void luto(final FaunaEspacoEntity c) {
        if (this.fase != GIRA) {
            this.fase = GIRA;
            c.cancelarAvisos();
            this.aviso = null;
            this.corredor = null;
            this.soltarPresa();
        }
        c.estado(PAIRA);
        c.mover(Vec3.f_82478_, Vec3.f_82478_);
        c.m_146926_(60.0F);
    }

    /**
     * Clears the claims of every instance at once, not just this one.
     */
    public static void limpar() {
        NA_PRESA.clear();
    }

    private void soltarPresa() {
        if (this.presaAtual != null) {
            // Returning null from computeIfPresent removes the entry. Example: a count of 2
            // becomes 1, and a count of 1 removes the key.
            NA_PRESA.computeIfPresent(this.presaAtual,
                    (k, v) -> v <= 1 ? null : v - 1);
            this.presaAtual = null;
        }
    }

    @Override
    public void aoSumir(final FaunaEspacoEntity c) {
        this.soltarPresa();
    }

    @Override
    public void aoMorrer(final FaunaEspacoEntity c, final DamageSource fonte) {
        this.soltarPresa();
    }

    @Override
    public void aoFerido(final FaunaEspacoEntity c, final LivingEntity atacante, final DamageSource fonte, final long agora) {
        // The reaction clip plays only while circling, so a hit does not override the warning or
        // the dive.
        if (this.fase == GIRA) {
            c.tocar("reage");
        }
    }
}
