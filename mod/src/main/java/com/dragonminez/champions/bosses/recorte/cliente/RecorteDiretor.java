package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.executor.cliente.anim.CenaClipe;
import com.dragonminez.champions.bosses.executor.cliente.anim.Diretor;
import com.dragonminez.champions.bosses.recorte.RecorteCoreo;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.fight.client.FightAnimator;

/** Diretor do Recorte: o golpe coreografado vem primeiro, depois a cena do
  * FightAnimator, a volta de quem estava de perfil e, no resto, o idle. */
public final class RecorteDiretor extends Diretor<RecorteCorpoEntity> {

    private static final double TROCA_GOLPE = 0.22;  // entrada e saída de golpe
    private static final double TROCA_IDLE  = 0.50;
    // Piso da troca da cena.
    private static final double TROCA_CENA_MIN = 0.15;
    private static final double TROCA_VOLTAR   = 0.12;

    private final CenaClipe cena = new CenaClipe();
    private double idleDesde = Double.NaN; // início do idle
    private boolean dePerfil;              // o quadro anterior era virar/perfil?
    private double voltarDesde = Double.NaN; // quando não NaN, toca o voltar
    private String golpeNome = "";        // último golpe coreografado visto
    private double golpeVistoEm = Double.NEGATIVE_INFINITY; // último quadro em que ele foi visto
    private static final double VOLTAR_S = 1.2; // duração do voltar

    public RecorteDiretor(RecorteCorpoEntity self) { super(self, "recorte"); }

    @Override protected String reserva() { return "animation.recorte.idle"; }

    @Override
    protected void decidir(RecorteCorpoEntity e, Diretor.Pedido sol, double segs, double dt) {
        // The idle clock starts on the first decision and is never reset, so idle keeps its phase
        // between clips.
        if (Double.isNaN(idleDesde)) idleDesde = segs;
        // Golpe coreografado primeiro: toca o clipe pelo tempo desde o início.
        RecorteCoreo.Estado golpe = e.clipeCliente();
        if (golpe != null) {
            golpeNome = golpe.clipe();
            golpeVistoEm = segs;
            // Time counts from clipeDesdeSeg(), so a clip first seen late joins partway instead of
            // restarting.
            double dt2 = segs - e.clipeDesdeSeg();
            if (!golpe.acabou(dt2)) {
                sol.clipe = golpe.clipe();
                sol.laco = false;
                sol.tempo = golpe.tempo(dt2);
                // Blow seq is the mask plus one, giving 1..0x10000. Scenes start at 0x10000,
                // voltar uses 0x20000 and idle uses 0.
                sol.seq = 1 + (golpe.seq() & 0xFFFF);
                sol.troca = TROCA_GOLPE;
                // A blow cancels any scene, any profile state and any pending return.
                cena.largar();
                dePerfil = false;
                voltarDesde = Double.NaN;
                return;
            }
        }
        // O clipe do golpe que ainda chega pelo FightAnimator não vira cena
        // (até 0,3 s depois do último quadro em que o golpe foi visto).
        FightAnimator.Clip fight = FightAnimator.clipFor(e);
        // continua means the fight clip repeats the last blow, either while that blow is still
        // reported or up to 0.3 s after it was last seen. In that case it is not replayed as a
        // scene.
        boolean continua = fight != null && fight.name() != null
                && fight.name().equals(golpeNome)
                && (golpe != null || segs - golpeVistoEm < 0.3);
        if (fight != null && fight.name() != null && !continua) {
            cena.ver(fight, segs);
            sol.clipe = fight.name();
            sol.bruto = fight.animation();
            sol.laco = emLaco(fight.animation());
            sol.tempo = cena.tempo(segs);
            sol.seq = 0x10000 + cena.seq();
            sol.troca = cena.troca(TROCA_CENA_MIN);
            // This flag is remembered so that leaving virar/perfil for anything other than another
            // scene plays voltar.
            dePerfil = "animation.recorte.virar".equals(fight.name())
                    || "animation.recorte.perfil".equals(fight.name());
            voltarDesde = Double.NaN; // uma cena nova anula qualquer volta
            return;
        }
        cena.largar();
        // The flag fires once per exit, then voltarDesde runs for VOLTAR_S = 1.2 s.
        if (dePerfil) { // saiu do perfil: toca o voltar
            dePerfil = false;
            voltarDesde = segs;
        }
        if (!Double.isNaN(voltarDesde)) {
            double vd = segs - voltarDesde;
            if (vd < VOLTAR_S) {
                sol.clipe = "animation.recorte.voltar";
                sol.laco = false;
                sol.tempo = vd;
                sol.seq = 0x20000;
                sol.troca = TROCA_VOLTAR;
                return;
            }
            // Once voltar is done, this falls through to idle in the same frame.
            voltarDesde = Double.NaN;
        }
        sol.clipe = "animation.recorte.idle";
        sol.laco = true;
        // Idle time counts from the first decision, looping so its phase carries on.
        sol.tempo = segs - idleDesde;
        sol.seq = 0;
        sol.troca = TROCA_IDLE;
    }
}
