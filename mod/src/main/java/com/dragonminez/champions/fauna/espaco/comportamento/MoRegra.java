/*
 * Hunts players who recently mined, moving through idle, chase, bite-warning and hold phases.
 * Interest comes from a static map of player UUID to last mining time, shared by all instances and
 * filled by minerou. Once in reach, the chase starts a sphere warning that follows the body. If
 * its impact damages a still-interested target, the creature latches on and chews at intervals
 * until it lets go.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaDano;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MoRegra implements RegraCorpo {

    public static final int VIVO = 0;
    public static final int ROLA = 1;
    public static final int MASTIGA = 2;

    private static final int OCIOSA = 0;
    private static final int CACA = 1;
    private static final int AVISO = 2;
    private static final int PRESA = 3;

    /**
     * Shared by every instance. Entries are replaced only by minerou and are removed all at once
     * by limpar.
     */
    private static final Map<UUID, Long> MINEROU = new ConcurrentHashMap<>();

    private int fase = OCIOSA;
    private ServerPlayer alvo;
    private long recargaAte;
    private long presaDesde;
    private long ultimaMoagem;
    private AvisoFauna aviso;

    public static String laco(int estado) {
        return switch (estado) {
            case ROLA -> "rolar";
            case MASTIGA -> "mastiga";
            default -> "vivo";
        };
    }

    public static void minerou(UUID quem, long agoraMs) {
        if (quem != null) MINEROU.put(quem, agoraMs);
    }

    public static void limpar() {
        MINEROU.clear();
    }

    /**
     * True when the last mining time is at most interesseMs old and at most 1 s in the future.
     * With agora 10000 and interest 5000, 9000 and 11000 count but 11500 does not. A null time
     * never counts.
     */
    public static boolean interessado(long agoraMs, Long ultimoMs, long interesseMs) {
        return ultimoMs != null && agoraMs - ultimoMs <= interesseMs && agoraMs >= ultimoMs - 1_000L;
    }

    private static boolean interessa(ServerPlayer p, long agora) {
        return p != null && p.m_6084_()
                && interessado(agora, MINEROU.get(p.m_20148_()), ConfigCorpo.ms("mo.interesseMs"));
    }

    @Override
    public void passo(FaunaEspacoEntity e, long agora) {
        switch (fase) {
            case OCIOSA -> {
                alvo = escolher(e, agora);
                if (alvo != null) {
                    fase = CACA;
                    return;
                }
                // This is a squared distance, so the creature heads home once it is more than 4
                // blocks away, at 0.6 of chase speed.
                if (e.m_20182_().m_82557_(e.casa()) > 16.0) {
                    e.estado(ROLA);
                    e.intencao().ir(e.casa(), ConfigCorpo.num("mo.vel") * 0.6);
                } else {
                    e.estado(VIVO);
                    e.intencao().parado();
                }
            }
            case CACA -> {
                // A target that loses interest or changes level is replaced by the first
                // interested player in range.
                if (!interessa(alvo, agora) || alvo.m_9236_() != e.m_9236_()) {
                    alvo = escolher(e, agora);
                    if (alvo == null) {
                        fase = OCIOSA;
                        return;
                    }
                }
                e.estado(ROLA);
                e.intencao().seguir(alvo, 1.2, ConfigCorpo.num("mo.vel"));
                double alcance = ConfigCorpo.num("mo.alcance");
                // Bites only after the cooldown ends and within reach plus 1.5. Reach 3 allows 4.5
                // blocks, compared as 20.25 squared.
                if (agora >= recargaAte && e.m_20280_(alvo) <= (alcance + 1.5) * (alcance + 1.5)) morder(e, agora);
            }
            case AVISO -> {
                // A latch on impact has already moved the phase to PRESA, so this case only sees
                // bites that did not latch.
                if (aviso == null || aviso.acabou()) {
                    fase = alvo != null && interessa(alvo, agora) ? CACA : OCIOSA;
                    return;
                }
                // The creature stops while aviso.travado() holds and otherwise keeps following the
                // target.
                if (aviso.travado() || alvo == null) e.intencao().parado();
                else e.intencao().seguir(alvo, 1.0, ConfigCorpo.num("mo.vel"));
            }
            case PRESA -> moer(e, agora);
            default -> fase = OCIOSA;
        }
    }

    private ServerPlayer escolher(FaunaEspacoEntity e, long agora) {
        for (ServerPlayer p : e.jogadores(ConfigCorpo.num("mo.raio"))) {
            if (interessa(p, agora)) return p;
        }
        return null;
    }

    /**
     * The phase is set before the warning exists, so passo waits on it. On impact the cooldown
     * starts from the clock. A target is held only if it is inside the sphere, takes damage and is
     * still interested.
     */
    private void morder(FaunaEspacoEntity e, long agora) {
        double r = ConfigCorpo.num("mo.alcance");
        long clipe = e.corpo().clipeMs("aviso", 1100L);
        long dur = Golpes.duracao(e, clipe, AvisoRegras.fugaEsfera(r));
        Vec3 onde = e.centro();
        fase = AVISO;
        e.tocar("aviso");
        aviso = e.avisar(AvisoFauna.esfera(e, "morde", onde.f_82479_, onde.f_82480_, onde.f_82481_, r, agora, dur)
                .seguindo(av -> {
                    Vec3 pos = e.centro();
                    av.x = pos.f_82479_;
                    av.y = pos.f_82480_;
                    av.z = pos.f_82481_;
                })
                .aoImpacto(av -> {
                    e.tocar("morde");
                    recargaAte = RelogioFauna.agoraMs() + ConfigCorpo.ms("mo.recargaMs");
                    if (alvo != null && av.contem(alvo)
                            && FaunaDano.ferir(e, alvo, ConfigCorpo.num("mo.morde"))
                            && interessa(alvo, RelogioFauna.agoraMs())) {
                        fase = PRESA;
                        presaDesde = ultimaMoagem = RelogioFauna.agoraMs();
                        e.estado(MASTIGA);
                    }
                }));
    }

    /**
     * Lets go when the target is gone, dead, elsewhere or uninterested, is more than 8 blocks away
     * (64 squared), or has been held past mastigaTickMs. It returns to chase only while interest
     * remains.
     */
    private void moer(FaunaEspacoEntity e, long agora) {
        if (alvo == null || !alvo.m_6084_() || alvo.m_9236_() != e.m_9236_()
                || !interessa(alvo, agora)
                || agora - presaDesde >= ConfigCorpo.ms("mo.mastigaMs")
                || e.m_20280_(alvo) > 64.0) {
            fase = alvo != null && interessa(alvo, agora) ? CACA : OCIOSA;
            e.estado(ROLA);
            e.intencao().parado();
            return;
        }
        e.intencao().regra();

        // Pins the creature 0.9 blocks ahead of where the target looks, at 0.35 of its height. It
        // moves with the target's velocity and faces a point one block above the target's feet.
        Vec3 frente = alvo.m_20154_();
        Vec3 pes = alvo.m_20182_().m_82520_(frente.f_82479_ * 0.9, alvo.m_20206_() * 0.35, frente.f_82481_ * 0.9);
        e.colocar(pes, alvo.m_20184_());
        e.olhar(alvo.m_20185_() - e.m_20185_(),
                alvo.m_20186_() + 1.0 - e.m_20186_(),
                alvo.m_20189_() - e.m_20189_());
        // One chew per mastigaTickMs. Both timers were reset together when the bite landed.
        if (agora - ultimaMoagem >= ConfigCorpo.ms("mo.mastigaTickMs")) {
            ultimaMoagem = agora;
            FaunaDano.ferir(e, alvo, ConfigCorpo.num("mo.mastiga"));
        }
    }

    @Override
    public void aoFerido(FaunaEspacoEntity e, LivingEntity atacante, DamageSource fonte, long agora) {
        // No reaction clip plays during the warning or the hold.
        if (fase == OCIOSA || fase == CACA) e.tocar("reage");
    }

    @Override
    public void aoSumir(FaunaEspacoEntity e) {
        // Only the target is cleared, and the phase is kept.
        alvo = null;
    }
}
