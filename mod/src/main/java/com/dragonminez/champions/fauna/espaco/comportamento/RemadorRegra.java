package com.dragonminez.champions.fauna.espaco.comportamento;

import com.dragonminez.champions.fauna.espaco.entidade.AvisoFauna;
import com.dragonminez.champions.fauna.espaco.entidade.AvisoRegras;
import com.dragonminez.champions.fauna.espaco.entidade.ConfigCorpo;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * O Remador: segue uma rota ou faz cruzeiro em volta da casa, e foge quando machucado — em
 * <b>bando</b>: bater num, e o aviso chega aos demais. Enquanto foge, pode dar uma pancada em quem o
 * persegue de perto.
 *
 * <p>Não morre: quando a vida cai abaixo do piso, o ponto é perdido, ele passa a <i>fugir de verdade</i>
 * e some depois de um tempo.
 */
public final class RemadorRegra implements RegraCorpo {

    /**
     * These are the values passed to c.estado. laco maps any state it does not know to "remar".
     */
    public static final int REMA = 0, CRUZEIRO = 1, FOGE = 2;

    /** Gancho chamado quando o ponto é perdido. No-op por padrão. */
    public static volatile Consumer<FaunaEspacoEntity> aoPerder = c -> {};

    /** Até quando foge (alarme do bando conta junto). */
    private long fogeAte;
    /** Fim da recarga da pancada. */
    private long recargaAte;
    /** Quando o ponto foi perdido (-1: não perdido): depois disso ele foge e some. */
    private long perdidoDesde = -1L;
    /** Rota designada (null: cruzeiro em volta da casa). */
    private Vec3 rota;
    private double velRota = 0.5;
    private LivingEntity agressor;
    private AvisoFauna pancada;
    private final Agenda agenda = new Agenda();

    public static String laco(int estado) {
        return switch (estado) {
            case CRUZEIRO -> "cruzeiro";
            case FOGE -> "foge";
            default -> "remar";
        };
    }

    /** Define a rota e a velocidade, se a entidade usar esta regra. */
    public static void rota(FaunaEspacoEntity c, Vec3 ponto, double vel) {
        if (c.regra() instanceof RemadorRegra r) {
            r.rota = ponto;
            r.velRota = vel;
        }
    }

    /** Pura: o ponto foi perdido quando a fração de vida cai abaixo do piso? */
    public static boolean perdido(double fracaoVida, double piso) {
        return fracaoVida < piso;
    }

    @Override
    public void passo(FaunaEspacoEntity c, long agora) {
        agenda.rodar(agora);
        // Once the point is lost, nothing else runs. The perdidoDesde field is never reset, so it
        // flees until 20000 ms have passed and then disappears.
        if (perdidoDesde >= 0) {
            c.estado(FOGE);
            c.intencao().fugir(agressor != null ? agressor.m_20182_() : c.casa(), 1.2);
            if (agora - perdidoDesde > 20_000L) c.sumir();
            return;
        }
        // It stays still while its own strike warning is active, even after the flee time has
        // ended.
        if (pancada != null && !pancada.acabou()) { // fica parado até a pancada terminar
            c.intencao().parado();
            return;
        }
        if (agora < fogeAte) {
            c.estado(FOGE);
            c.intencao().fugir(agressor != null ? agressor.m_20182_() : c.casa(), 1.0);
            // It strikes only players, only if the body has the clip, and only after the cooldown.
            // The squared distance is compared with (raioPancada + raio*0.5)²; for example, 8 +
            // 10*0.5 gives a limit of 169.
            if (agressor instanceof ServerPlayer jg && c.corpo().temClipe("pancada") && agora >= recargaAte
                    && c.m_20280_(jg) <= Math.pow(ConfigCorpo.num("rem.raioPancada") + c.corpo().raio() * 0.5, 2)) {
                bater(c, jg, agora);
            }
            return;
        }
        if (rota != null) {
            c.estado(REMA);
            c.intencao().ir(rota, velRota);
        } else {
            c.estado(CRUZEIRO);
            c.intencao().orbitar(c.casa(), 24.0, 0.3);
        }
    }

    private void bater(FaunaEspacoEntity c, ServerPlayer p, long agora) {
        recargaAte = agora + ConfigCorpo.ms("rem.recargaMs");
        double r = ConfigCorpo.num("rem.raioGolpe");
        long bate = 1200;
        long dur = Golpes.duracao(c, bate, AvisoRegras.fugaEsfera(r));
        Vec3 o = c.centro();
        Vec3 t = Golpes.centro(p);
        Vec3 d = t.m_82546_(o);
        // The blow is centred toward the target, but no further than max(6, raio*0.4) and never
        // past the target. A near-zero offset keeps its own centre so a zero vector is never
        // normalized.
        double dist = Math.min(d.m_82553_(), Math.max(6.0, c.corpo().raio() * 0.4));
        Vec3 centro = d.m_82556_() < 1.0E-6 ? o : o.m_82549_(d.m_82541_().m_82490_(dist));
        pancada = c.avisar(AvisoFauna.esfera(c, "pancada", centro.f_82479_, centro.f_82480_, centro.f_82481_,
                r, agora, dur).cor(0x6FF0D8).aoImpacto(a ->
                Golpes.atingir(c, a, ConfigCorpo.num("rem.pancada"), ConfigCorpo.num("rem.lancar"), null)));
        // The clip starts early so its 1200 ms hit lines up with the warning's end. For example,
        // dur 2000 starts it at 800 ms. When dur is below 1200, it starts immediately.
        long atraso = Math.max(0, dur - bate);
        agenda.em(agora + atraso, () -> c.tocar("pancada"));
    }

    @Override
    public void aoFerido(FaunaEspacoEntity c, LivingEntity atacante, DamageSource fonte, long agora) {
        this.agressor = atacante;
        // The groan and the pack alarm fire only when a new flight begins. Hits during a flight
        // only extend fogeAte.
        boolean novo = agora >= fogeAte;
        fogeAte = agora + ConfigCorpo.ms("rem.fogeMs");
        if (novo) {
            c.tocar("geme");
            for (FaunaEspacoEntity f : Golpes.fauna(c, 96.0)) {
                if (f.regra() instanceof RemadorRegra r) r.alarme(atacante, agora); // o bando foge junto
            }
        }
        // Fração de vida: a vida exata quando gerida pelo ChampionsExactHealthService, senão a vida comum.
        double frac = ChampionsExactHealthService.isManaged(c) && ChampionsExactHealthService.maximum(c).signum() > 0
                ? ChampionsExactHealthService.current(c).doubleValue()
                / ChampionsExactHealthService.maximum(c).doubleValue()
                : c.m_21223_() / Math.max(1e-6, c.m_21233_());
        // The loss triggers only once. A hook that throws is swallowed so the flight still starts.
        if (perdidoDesde < 0 && perdido(frac, ConfigCorpo.num("rem.pisoVida"))) {
            perdidoDesde = agora;
            try { aoPerder.accept(c); } catch (RuntimeException ignored) {} // falha no gancho NÃO trava a fuga
        }
    }

    /** Alarme do bando: outro Remador apanhou — foge também do mesmo agressor. */
    void alarme(LivingEntity agressor, long agora) {
        this.agressor = agressor;
        // An alarm can only extend the current flight, never shorten it.
        this.fogeAte = Math.max(this.fogeAte, agora + ConfigCorpo.ms("rem.fogeMs"));
    }

    @Override
    public double multiplicador(FaunaEspacoEntity c, int ponto, LivingEntity atacante, DamageSource fonte) {
        // A negative ponto means the hit landed outside any point and takes normal damage.
        return ponto >= 0 ? ConfigCorpo.num("rem.ponto") : 1.0;
    }

    @Override
    public boolean podeMorrer(FaunaEspacoEntity c) {
        return false;
    }

    @Override
    public String clipeMorte(FaunaEspacoEntity c) {
        return "geme";
    }
}
