/*
 * Runs a boss that stays anchored in place, with its bone points split into tethers (bones whose
 * name starts with "amarra_") and body. Only the next tether in order can be damaged, and each
 * tether snaps when the fight's health fraction falls to 0.75, 0.50 or 0.25. Each snap emits an
 * effect, plays a sound, opens the fight for cedeMs and delays the next attack. Attack shapes,
 * pulse travel time and the pull impact are layered on the base boss hooks, and the pulse effects
 * are sent when the attack locks.
 */
package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.bosses.comum.ContaLuta;
import com.dragonminez.champions.bosses.comum.TipoGolpe;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Mãe-Tear: corpos fixos presos por amarras. Só a próxima amarra a cair recebe dano; as amarras
 * se rompem em 75%, 50% e 25% de HP, e cada uma rompida abre a luta por {@code cedeMs}.
 */
public final class LutaTear extends LutaChefe {

    /**
     * Health thresholds in snap order, so at most three tethers break from damage; any further
     * tethers only break in aoVencer.
     */
    private static final double[] QUARTOS = {0.75, 0.50, 0.25};

    private final double velPulso, bonusAmarra, viraGrausPorSeg, puxaForca;
    private final long cedeMs;
    private final V3 ninho;

    /**
     * Count of snapped tethers, which is also the index in amarras of the one active tether.
     */
    private int cortadas;
    private final List<Integer> amarras = new ArrayList<>();

    public LutaTear(ChefeDef def, String lugar, V3 pos, double yaw, OssosGeo ossos, long agoraMs, long semente) {
        super(def, lugar, pos, yaw, ossos, agoraMs, semente);
        this.laco = "mae_tear.tece";
        this.velPulso = def.mec("velocidadePulso", 40.0, 5, 400);
        this.bonusAmarra = def.mec("bonusAmarra", 1.25, 0, 4);
        this.viraGrausPorSeg = def.mec("viraGrausPorSeg", 15.0, 1, 360);
        this.puxaForca = def.mec("puxaForca", 1.2, 0, 1.8);
        this.cedeMs = (long) def.mec("cedeMs", 5000.0, 0, 30000);
        this.ninho = pos;
        // Tethers snap in the order they appear in pontos.
        for (Ponto p : pontos) if (p.papel == Papel.AMARRA) amarras.add(p.indice);
        // Activates the first tether, so damage can land as soon as the fight starts.
        acenderProxima();
    }

    @Override protected Papel papelDe(String osso) {
        return osso.startsWith("amarra_") ? Papel.AMARRA : Papel.CORPO;
    }

    public int cortadas() { return cortadas; }

    /** A próxima a cair é a única amarra ativa. */
    private void acenderProxima() {
        for (int i = 0; i < amarras.size(); i++) {
            // Once cortadas reaches the list size, every tether is inactive.
            pontos.get(amarras.get(i)).ativo = (i == cortadas);
        }
    }

    @Override protected double filtro(Ponto p, V3 atacante, long agoraMs) {
        if (p.papel != Papel.AMARRA) return 1.0;
        // Active tether takes the bonus multiplier (for example 1.25x with the default), inactive
        // tethers take 0, and body points take 1.0.
        return p.ativo ? bonusAmarra : 0.0;
    }

    @Override protected double golpeEspecial(Ponto p, String quem, TipoGolpe tipo, ContaLuta.Canal canal,
                                             String habilidade, BigDecimal bruto, ContaLuta.Reguas r,
                                             boolean atrasado, long agoraMs, Saida s) {
        // The tether multiplier is passed as the damage factor; filtro does not use the attacker,
        // so null is passed here.
        return luta.golpe(quem, tipo, canal, habilidade, bruto, r, atrasado, filtro(p, null, agoraMs), agoraMs).validos;
    }

    // ------------------------------------------------------------ movimento (no lugar)

    @Override protected void mover(long agoraMs, long dtMs, Cena cena, Saida s) {
        // Bobs 0.8 blocks around the anchor at 0.7 rad/s (about a 9 s period), rebuilt from ninho
        // each tick so it never drifts.
        double t = (agoraMs - inicioMs) / 1000.0;
        this.pos = ninho.mais(new V3(0, 0.8 * Math.sin(t * 0.7), 0));
        // Returning here keeps the division below from running with zero fighters.
        if (cena.vazia()) return;
        V3 c = V3.ZERO;
        for (Cena.Lutador l : cena.lutadores) c = c.mais(l.pos());
        c = c.vezes(1.0 / cena.lutadores.size());
        double alvoYaw = V3.yawDe(c.menos(pos).horizontal());
        // Turn is capped per tick: at 15°/s and a 50 ms step the cap is 0.75°, applied to the
        // shortest signed difference.
        double max = viraGrausPorSeg * dtMs / 1000.0, d = V3.difAngulo(alvoYaw, yaw);
        this.yaw += Math.max(-max, Math.min(max, d));
    }

    // ------------------------------------------------------------ mecânica das amarras

    @Override protected void mecanica(long agoraMs, Cena cena, Saida s) {
        double f = luta.fracao();
        // A loop, so one big drop snaps several tethers at once: a fall from 0.8 to 0.2 snaps
        // three in one call. The size check stops the loop, because estalar would otherwise return
        // without counting up and the loop would never end.
        while (cortadas < QUARTOS.length && cortadas < amarras.size() && f <= QUARTOS[cortadas]) {
            estalar(agoraMs, s, true);
        }
    }

    private void estalar(long agoraMs, Saida s, boolean cede) {
        if (cortadas >= amarras.size()) return;
        Ponto p = pontos.get(amarras.get(cortadas));
        // Counted before the effect is built, so "n" is 1-based.
        cortadas++;
        com.google.gson.JsonObject o = fx("amarra", agoraMs);
        o.addProperty("n", cortadas); o.addProperty("osso", p.osso); o.addProperty("estado", "cortada");
        o.add("c", Forma.vec(p.pos));
        s.fx(o);
        acenderProxima();
        if (cede) {
            tocar("mae_tear.puxa", agoraMs, s);
            // With cedeMs 0 the fight is not opened and the breather below is 0; with the default
            // 5000 the breather is capped at 3000 ms.
            if (cedeMs > 0) luta.abrir(cedeMs, agoraMs);
            relogio.respiro(agoraMs, Math.min(cedeMs, 3000));
        }
    }

    @Override protected String clipeQuebra() { return "mae_tear.quebra"; }

    /** Ao vencer: estoura qualquer amarra que tenha ficado. */
    @Override protected void aoVencer(long agoraMs, Saida s) {
        while (cortadas < amarras.size()) estalar(agoraMs, s, false);
    }

    // ------------------------------------------------------------ formas + impacto + telegrafia

    @Override protected List<Forma> formasDe(ChefeDef.Golpe g, Cena.Lutador alvo, Cena cena, long agoraMs) {
        List<Forma> r = new ArrayList<>();
        // Facing vector, used only by the cone attacks.
        V3 f = V3.frenteDoYaw(yaw);
        switch (g.id()) {
            case "pulso" -> { // um tiro no alvo
                if (alvo != null) r.add(Forma.esfera(alvo.pos().mais(V3.CIMA.vezes(1.0)), g.raio()));
            }
            case "rede" -> { // um nódulo em cada lutador sorteado
                List<Cena.Lutador> ok = new ArrayList<>();
                for (Cena.Lutador l : cena.lutadores) if (l.podeApanhar()) ok.add(l);
                // Fighters are removed as they are drawn, so none gets two nodes; it stops early
                // when fewer fighters are eligible than quantos.
                for (int i = 0; i < g.quantos() && !ok.isEmpty(); i++) {
                    Cena.Lutador l = ok.remove(rnd.nextInt(ok.size()));
                    r.add(Forma.esfera(l.pos().mais(V3.CIMA), g.raio()));
                }
            }
            // Cone starts at the boss and points along its current facing.
            case "dedos", "puxa" -> r.add(Forma.cone(pos, f, g.comprimento(), g.angulo()));
            default -> {
                // Any other valid shape type is placed as a sphere on the target.
                if (Forma.tipoValido(g.forma()) && alvo != null)
                    r.add(Forma.esfera(alvo.pos().mais(V3.CIMA), g.raio()));
            }
        }
        return r;
    }

    /** O pulso viaja do núcleo (o corpo mais perto do alvo) até o alvo. */
    @Override protected double fugaDe(ChefeDef.Golpe g, List<Forma> fs, Cena cena) {
        double d = super.fugaDe(g, fs, cena);
        if (!"pulso".equals(g.id()) && !"rede".equals(g.id())) return d;
        double caminho = 0;
        // Uses the longest path among the shapes, each measured from its nearest body point.
        for (var fo : fs) caminho = Math.max(caminho, origemDoPulso(fo.c()).dist(fo.c()));
        // For example, a 20-block path at velPulso 40 takes 500 ms; 500/50 = 10, minus 8 is 2,
        // divided by 1.25 gives 1.6. The larger of this and the base value wins.
        double blocosDeAviso = (caminho / velPulso * 1000.0 / 50.0 - 8.0) / 1.25;
        return Math.max(d, blocosDeAviso);
    }

    /** Origem do pulso = o corpo mais próximo do alvo. */
    private V3 origemDoPulso(V3 alvo) {
        // Falls back to the boss position when there are no body points.
        V3 m = pos; double md = Double.MAX_VALUE;
        for (Ponto p : pontos) if (p.papel == Papel.CORPO && p.pos.dist2(alvo) < md) { md = p.pos.dist2(alvo); m = p.pos; }
        return m;
    }

    /** A rede não segue os lutadores. */
    @Override protected void seguir(Cena cena, long agoraMs, Saida s) {
        // Returning on null also skips the base tracking when no attack is running.
        if (golpe == null || "rede".equals(golpe.id())) return;
        super.seguir(cena, agoraMs, s);
    }

    @Override protected List<String> impacto(ChefeDef.Golpe g, int pulso, Cena cena, long agoraMs, Saida s) {
        if (!"puxa".equals(g.id())) return super.impacto(g, pulso, cena, agoraMs, s);
        List<String> r = new ArrayList<>();
        for (Cena.Lutador l : cena.lutadores) {
            if (l.podeApanhar() && dentro(l.pos())) {
                // Launches each caught fighter toward a point 4 blocks above the boss, using the
                // pull strength.
                s.lancar(l.id(), lancamento(pos.mais(V3.CIMA.vezes(4.0)), l.pos(), puxaForca));
                r.add(l.id());
            }
        }
        return r;
    }

    /** Na trava do pulso/rede, manda um pulso viajando do núcleo até cada alvo pelo resto do aviso. */
    @Override protected void aoEtapa(ChefeDef.Golpe g, String evento, int pulso, Cena cena, long agoraMs, Saida s) {
        if (!("pulso".equals(g.id()) || "rede".equals(g.id()))) return;
        if (relogio.plano() == null) return;
        if (!"trava".equals(evento)) return;
        long aviso = relogio.plano().avisoMs();
        // Remaining warning after the lock: with aviso 2000 ms and trava 0.6 this is 2000 - 1200 =
        // 800 ms, floored at 200.
        long resta = Math.max(200, aviso - Math.round(aviso * relogio.plano().trava()));
        int i = 0;
        for (Forma f : formas) {                                // a rede tem vários nódulos: um pulso cada
            com.google.gson.JsonObject o = fx("pulso", agoraMs);
            // The index suffix gives each net node its own pulse id.
            o.addProperty("id", avisoId() + "/" + (i++));
            o.addProperty("etapa", evento);
            o.add("de", Forma.vec(origemDoPulso(f.c())));
            o.add("para", Forma.vec(f.c()));
            o.addProperty("durMs", resta);
            s.fx(o);
        }
    }
}
