/*
 * Drives a hunter through three private phases, from circling (RONDA) to aiming (MIRA) to a
 * charging pass (PASSADA) and back to circling. Each call to passo first runs the burn check of
 * the leftover ribbon and then the current phase. The aim warning keeps re-pointing at the target
 * until it locks, and its impact callback builds the Corredor and switches the phase to PASSADA.
 * When the pass ends, passar sets the cooldown, leaves a burning ribbon along the path and counts
 * the pass in Passadas. The tired window in Passadas is shared with multiplicador and pontoAtivo,
 * and decides whether the core can be damaged.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.Corredor;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaDano;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.entidade.Orientacao;
import com.dragonminez.champions.fauna.espaco.entidade.RelogioFauna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A Talha-cometa: caça atravessando. Ronda o alvo e mira — a linha <b>segue</b> o alvo enquanto não
 * travar; no impacto vira corredor e a passada varre quem estiver nele. Ao fim da passada deixa uma
 * fita que queima quem está dentro.
 *
 * <p>Depois de um número de passadas ela cansa por um tempo; só cansada o núcleo fica vulnerável.
 */
public final class TalhaCometaRegra implements RegraCorpo {

    /**
     * These are the public state values handed to c.estado and read back by laco; they are
     * separate from the private phase numbers.
     */
    public static final int PLANA = 0, CANSADA = 1;

    /** Contador de passadas: ao atingir o máximo, cansa por um tempo. */
    public static final class Passadas {
        public int feitas;
        /**
         * -1 means the body has never been tired.
         */
        public long cansadaAte = -1;

        /** Conta uma passada agora; no limite, cansa por {@code cansaMs}. True se acabou de cansar. */
        public boolean passou(long agora, int maximo, long cansaMs) {
            feitas++;
            // Example with maximo 3: the third call resets feitas to 0, sets cansadaAte to agora +
            // cansaMs and returns true. Because of the max, a maximo of 0 or less tires the body
            // on every pass.
            if (feitas >= Math.max(1, maximo)) {
                feitas = 0;
                cansadaAte = agora + cansaMs;
                return true;
            }
            return false;
        }

        public boolean cansada(long agora) {
            // The tired window is end-exclusive, so at agora == cansadaAte the body is no longer
            // tired.
            return cansadaAte >= 0 && agora < cansadaAte;
        }
    }

    private static final int RONDA = 0, MIRA = 1, PASSADA = 2;

    private final Passadas passadas = new Passadas();
    private int fase = RONDA;
    private long recargaAte;
    private long proximaFita;
    private LivingEntity alvo;
    private AvisoFauna mira;
    private AvisoFauna fita;
    private Corredor corredor;
    /**
     * atingidos holds the UUIDs given to Golpes.varrer during the current pass and is cleared at
     * each new corridor; queimou holds the last burn time per player and is cleared whenever a new
     * ribbon is laid.
     */
    private final Set<UUID> atingidos = new HashSet<>();
    private final Map<UUID, Long> queimou = new HashMap<>();

    public static String laco(int estado) {
        // While tired there is no loop name; in every other state it is "plana".
        return estado == CANSADA ? null : "plana";
    }

    public boolean cansada(long agora) {
        return passadas.cansada(agora);
    }

    @Override
    public void passo(FaunaEspacoEntity c, long agora) {
        boolean cansada = passadas.cansada(agora);
        c.estado(cansada ? CANSADA : PLANA);
        // The burn check runs before the phase switch, so the ribbon keeps hurting while the body
        // aims, passes or rests.
        queimar(c, agora);
        switch (fase) {
            case MIRA -> { // vira para o alvo enquanto a mira não trava
                // If the aim warning is gone or ended without its impact moving the phase to
                // PASSADA, the body goes back to circling.
                if (mira == null || mira.acabou()) { fase = RONDA; return; }
                // Turning stops once the line locks or the target dies, so the locked line keeps
                // its last direction.
                if (!mira.travado() && alvo != null && alvo.m_6084_()) {
                    Vec3 d = Golpes.centro(alvo).m_82546_(c.centro());
                    c.virar(Orientacao.yawPara(d.f_82479_, d.f_82481_), 10.0f);
                }
                c.intencao().parado();
            }
            case PASSADA -> passar(c, agora);
            default -> { // RONDA
                // While tired, no target is chosen and no aim starts, but an aim or a pass already
                // under way in the other phases still finishes.
                if (cansada) { c.intencao().parado(); return; }
                alvo = escolher(c);
                if (alvo == null) {
                    c.intencao().orbitar(c.casa(), 40.0, 1.0);
                    return;
                }
                c.intencao().orbitar(Golpes.centro(alvo), 30.0, 1.2);
                // recargaAte starts at 0, so the first target found is aimed at right away.
                if (agora >= recargaAte) mirar(c, agora);
            }
        }
    }

    private LivingEntity escolher(FaunaEspacoEntity c) {
        // jogadores primeiro
        List<ServerPlayer> js = c.jogadores(ConfigCorpo.num("talha.raio"));
        // The first player in the list returned by jogadores wins; there is no distance comparison
        // here.
        if (!js.isEmpty()) return js.get(0);
        // senão, o Remador mais próximo
        double rr = ConfigCorpo.num("talha.raioRemador");
        // A radius of zero or less turns off hunting Remadores.
        if (rr <= 0) return null;
        FaunaEspacoEntity melhor = null;
        for (FaunaEspacoEntity f : Golpes.fauna(c, rr)) {
            // Only the two Remador species count, and the nearest one is kept by comparing squared
            // distances.
            if ((f.especie().equals("remador") || f.especie().equals("remador_filhote"))
                    && (melhor == null || f.m_20280_(c) < melhor.m_20280_(c))) melhor = f;
        }
        return melhor;
    }

    private void mirar(FaunaEspacoEntity c, long agora) {
        fase = MIRA;
        c.tocar("mira");
        double larg = ConfigCorpo.num("talha.largura");
        // The aim lasts as long as the "mira" clip (1500 ms by default), adjusted by
        // Golpes.duracao for a line of this width.
        long dur = Golpes.duracao(c, c.corpo().clipeMs("mira", 1500), AvisoRegras.fugaLinha(larg));
        Vec3 o = c.centro();
        Vec3 d = Golpes.centro(alvo).m_82546_(o);
        double alem = ConfigCorpo.num("talha.alem");
        // The line reaches past the target by talha.alem; with the target 20 away and alem 10, its
        // length is 30.
        mira = c.avisar(AvisoFauna.linha(c, "passada", o.f_82479_, o.f_82480_, o.f_82481_,
                d.f_82479_, d.f_82480_, d.f_82481_, d.m_82553_() + alem, larg,
                agora, dur, 0).cor(0xFFB547).seguindo(a -> {
            // While the target is alive, every update moves the line to the body's centre and aims
            // it at the target again; once the target dies, the line stays where it was last
            // placed.
            if (alvo != null && alvo.m_6084_()) {
                Vec3 oo = c.centro();
                Vec3 dd = Golpes.centro(alvo).m_82546_(oo);
                a.x = oo.f_82479_;
                a.y = oo.f_82480_;
                a.z = oo.f_82481_;
                a.direcao(dd.f_82479_, dd.f_82480_, dd.f_82481_);
                a.comprimento = dd.m_82553_() + alem;
            }
        }).aoImpacto(a -> {
            // The corridor starts at the clock time of the impact, not the agora of the aim, and
            // its duration comes from the locked length and talha.vel.
            long t0 = RelogioFauna.agoraMs();
            corredor = new Corredor(a.x, a.y, a.z, a.dx, a.dy, a.dz, a.comprimento, t0,
                    Corredor.duracaoPara(a.comprimento, ConfigCorpo.num("talha.vel")));
            atingidos.clear();
            fase = PASSADA;
            c.tocar("passada");
            c.olhar(a.dx, a.dy, a.dz);
        }));
    }

    private void passar(FaunaEspacoEntity c, long agora) {
        if (corredor == null || mira == null) { fase = RONDA; return; }
        // Movement is handed to the rule, so the Corredor drives the body during the pass.
        c.intencao().regra(); // o Corredor conduz a passada
        // A fauna target is passed to the sweep as an extra, while a player target is not.
        List<LivingEntity> extras = alvo instanceof FaunaEspacoEntity ? new ArrayList<>(List.of(alvo)) : null;
        Golpes.varrer(c, corredor, mira, agora,
                ConfigCorpo.num("talha.passada"), ConfigCorpo.num("talha.lancar"), atingidos, extras);
        // The body stays in PASSADA until the corridor reports that it has finished.
        if (!corredor.acabou(agora)) return;
        // fim da passada: recarga, e a fita fica pelo caminho percorrido
        Corredor feito = corredor;
        corredor = null;
        fase = RONDA;
        recargaAte = agora + ConfigCorpo.ms("talha.recargaMs");
        c.mover(Vec3.f_82478_, new Vec3(feito.dx, feito.dy, feito.dz).m_82490_(0.4));
        long fitaMs = ConfigCorpo.ms("talha.fitaMs");
        // A ribbon time of zero or less disables the ribbon. The old ribbon is cancelled so that
        // only one burns at a time.
        if (fitaMs > 0) {
            if (fita != null) fita.cancelar();
            // The ribbon is half the aim width but never narrower than 2; a largura of 6 gives 3,
            // a largura of 3 gives 2.
            fita = c.avisar(AvisoFauna.linha(c, "fita", feito.ox, feito.oy, feito.oz, feito.dx,
                    feito.dy, feito.dz, feito.comprimento,
                    Math.max(2.0, ConfigCorpo.num("talha.largura") * 0.5), agora, 0, fitaMs)
                    .cor(0xFF7A4D));
            queimou.clear();
        }
        // conta a passada; no limite, cansa
        if (passadas.passou(agora, ConfigCorpo.inteiro("talha.passadas"),
                ConfigCorpo.ms("talha.cansaMs"))) {
            c.tocar("cansa");
        } else if (c.corpo().temClipe("curva")) {
            c.tocar("curva");
        }
    }

    /** A fita queima por dentro: quem está dentro toma dano no máximo a cada 500 ms por jogador. */
    private void queimar(FaunaEspacoEntity c, long agora) {
        if (fita == null || fita.acabou() || agora < proximaFita) return;
        // The check runs at most every 100 ms, and each player burns at most every 500 ms.
        proximaFita = agora + 100; // verifica a cada 100 ms
        for (ServerPlayer p : Golpes.candidatos(c, fita)) {
            // candidatos gives the players to test, and contem is the exact inside test.
            if (!fita.contem(p)) continue;
            Long t = queimou.get(p.m_20148_());
            if (t != null && agora - t < 500) continue;
            queimou.put(p.m_20148_(), agora);
            FaunaDano.ferir(c, p, ConfigCorpo.num("talha.fita"));
        }
    }

    @Override
    public double multiplicador(FaunaEspacoEntity c, int ponto, LivingEntity atacante, DamageSource fonte) {
        // The clock is read here because this callback gets no time value.
        long agora = RelogioFauna.agoraMs();
        int nucleo = c.corpo().ponto("nucleo");
        // The core takes talha.nucleo damage while tired and 0.0 otherwise. Other points always
        // take talha.orgao. Hits outside the points take 1.0 while tired and 0.4 otherwise.
        if (ponto >= 0) return ponto == nucleo
                ? (passadas.cansada(agora) ? ConfigCorpo.num("talha.nucleo") : 0.0) // núcleo só vulnerável cansada
                : ConfigCorpo.num("talha.orgao");
        return passadas.cansada(agora) ? 1.0 : 0.4; // fora dos pontos: dano reduzido enquanto não cansada
    }

    @Override
    public boolean pontoAtivo(FaunaEspacoEntity c, int ponto) {
        return ponto != c.corpo().ponto("nucleo") || passadas.cansada(RelogioFauna.agoraMs()); // o núcleo só fica ativo cansada
    }

    @Override
    public void aoFerido(FaunaEspacoEntity c, LivingEntity atacante, DamageSource fonte, long agora) {
        // Being hit only plays "reage" while circling and not tired; it changes no state and does
        // not interrupt an aim or a pass.
        if (fase == RONDA && !passadas.cansada(agora)) c.tocar("reage");
    }
}
