package com.dragonminez.champions.fauna.espaco.chefes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chefe arado.
 *
 * <p>Avança pelo sulco (ou em volta de um anel) sem perseguir o alvo:
 * <ul>
 *   <li>os DENTES ferem e empurram quem está <b>à frente</b>; só quem ataca
 *       por trás dos pontos causa dano</li>
 *   <li>ao sair da faixa permitida, dá a volta e segue no sentido contrário</li>
 *   <li><b>investida</b>: arranca reto para a frente até o fim do golpe
 *       ou até ser quebrada</li>
 *   <li><b>varre</b>: leque desviado para o flanco do alvo, que o rumo acompanha</li>
 * </ul>
 */
public final class LutaArado extends LutaChefe {

    private final double frente, meiaLargura, meiaAltura, profDentes, folgaTras,
            velocidade, velocidade2, faixa, viraGrausPorSeg,
            danoDentes, empurraDentes, bonusFase2;
    private final long dentesMs;

    /** Posição inicial; limita a faixa percorrida. */
    private final V3 ancora;
    /** Centro do anel — `null` = campo retilíneo. */
    private final V3 centroAnel;

    private double alvoYaw;
    private long proximoDente;

    /** Investida em curso: direção fixa e fim. */
    private V3 arranque = V3.ZERO;
    private long arrancaAte;
    private double arrancaVel;

    /** Desvio do leque da varredura em relação ao rumo. */
    private double varreGraus;

    public LutaArado(ChefeDef def, String lugar, V3 pos, double yaw, V3 centroAnel,
                     OssosGeo ossos, long agoraMs, long semente) {
        super(def, lugar, pos, yaw, ossos, agoraMs, semente);
        this.laco = "arado.avanca";
        this.frente = def.mec("frente", 52.0, 10.0, 200.0);
        this.meiaLargura = def.mec("meiaLargura", 34.0, 4.0, 128.0);
        this.meiaAltura = def.mec("meiaAltura", 14.0, 2.0, 64.0);
        this.profDentes = def.mec("profDentes", 14.0, 2.0, 64.0);
        this.folgaTras = def.mec("folgaTras", 2.0, 0.0, 16.0);
        this.velocidade = def.mec("velocidade", 0.15, 0.0, 1.5);
        this.velocidade2 = def.mec("velocidadeFase2", 0.22, 0.0, 1.5);
        this.faixa = def.mec("faixa", 260.0, 32.0, 4096.0);
        this.viraGrausPorSeg = def.mec("viraGrausPorSeg", 30.0, 2.0, 360.0);
        this.danoDentes = def.mec("danoDentes", 0.5, 0.0, 2.0);
        this.empurraDentes = def.mec("empurraDentes", 1.3, 0.0, 1.8);
        this.dentesMs = (long) def.mec("dentesMs", 1000.0, 250.0, 10000.0);
        this.bonusFase2 = def.mec("respirosFase2", 1.25, 1.0, 4.0);
        this.ancora = pos;
        this.centroAnel = centroAnel == null ? null : centroAnel;
        this.alvoYaw = yaw;
    }

    /** Para onde a fera aponta a cabeça. */
    public V3 frenteDir() {
        return V3.frenteDoYaw(yaw);
    }

    @Override
    public int estadoLaco() {
        // 1 enquanto ainda está virando para o rumo desejado
        return Math.abs(V3.difAngulo(alvoYaw, yaw)) > 8.0 ? 1 : 0;
    }

    /**
     * Verdadeiro se o atacante está atrás do ponto em relação à frente,
     * com a folga dada. Só produto escalar — sem ray-cast.
     */
    public static boolean porTras(V3 atacante, V3 respiro, V3 frente, double folga) {
        // The attacker counts as behind when it is at most folga units ahead of the point along
        // the facing.
        return atacante.menos(respiro).ponto(frente) <= folga;
    }

    /** A área que os dentes alcançam agora: caixa à frente da cabeça. */
    public boolean naFrente(V3 pes) {
        V3 f = frenteDir();
        V3 lado = f.cruz(V3.CIMA).norm();
        // Measured from one unit above the feet.
        V3 v = pes.mais(V3.CIMA).menos(pos);
        double ao = v.ponto(f);
        double lat = Math.abs(v.ponto(lado));
        double alt = Math.abs(v.y());
        // With the defaults, the box runs 50 to 66 units ahead. Sideways and vertical limits get 1
        // unit of slack.
        return ao >= frente - 2.0 && ao <= frente + profDentes
                && lat <= meiaLargura + 1.0 && alt <= meiaAltura + 1.0;
    }

    @Override
    protected double filtro(Ponto p, V3 atacante, long agoraMs) {
        if (atacante == null) return 1.0;
        // Hits from the front deal nothing. A hit with no attacker passes at full value.
        if (!porTras(atacante, p.pos, frenteDir(), folgaTras)) return 0.0;
        return fase() >= 1 ? bonusFase2 : 1.0;
    }

    // ── alerta a quem foi defletido, no máximo a cada 20 s ────────────────────

    private final Map<String, Long> ensinados = new HashMap<>();
    /** Até quando o rumo acompanha a varredura. */
    private long varreAte;

    @Override
    protected void aoDefletido(String quem, long agoraMs, Saida s) {
        Long quando = ensinados.get(quem);
        // Each name is alerted at most once per 20 s.
        if (quando != null && agoraMs - quando < 20_000) return;
        ensinados.put(quem, agoraMs);
        s.alerta(quem, "fauna.chefe.arado.alerta", 2500);
    }

    @Override
    protected void mover(long agoraMs, long dtMs, Cena cena, Saida s) {
        // Velocities are per 50 ms tick. A 100 ms step gives dt = 2 and moves twice as far.
        double dt = dtMs / 50.0;

        if (agoraMs < arrancaAte) {
            // investida: reto, sem virar, até o fim do arranque
            pos = pos.mais(arranque.vezes(arrancaVel * dt));
        } else {
            double v = fase() >= 1 ? velocidade2 : velocidade;
            // segue a tangente no sentido para onde já aponta
            V3 tangente = tangente();
            // Sign the tangent by the current heading so the boss keeps its direction of travel
            // instead of snapping to one fixed sense.
            double sinal = frenteDir().ponto(tangente) >= 0 ? 1.0 : -1.0;
            // While a sweep is active, the heading set in aoEtapa is kept rather than overwritten
            // by the tangent.
            if (agoraMs >= varreAte) alvoYaw = V3.yawDe(tangente.vezes(sinal));
            // fora da faixa e afastando-se da âncora: vira e volta
            if (pos.horizontal().dist(ancora.horizontal()) > faixa
                    && ancora.menos(pos).ponto(tangente.vezes(sinal)) < 0) {
                alvoYaw = V3.yawDe(tangente.vezes(-sinal));
            }
            // The turn is capped per step. At 30°/s, a 50 ms step turns at most 1.5°.
            double max = viraGrausPorSeg * dtMs / 1000.0;
            double d = V3.difAngulo(alvoYaw, yaw);
            yaw += Math.max(-max, Math.min(max, d));
            pos = pos.mais(frenteDir().vezes(v * dt));
        }
        // no anel, mantém o raio e a altura da âncora
        if (centroAnel != null) {
            V3 r = pos.menos(centroAnel).horizontal();
            double raioAncora = ancora.menos(centroAnel).horizontal().tam();
            // Near the centre the radial vector has no usable direction, so the position is left
            // as is.
            if (r.tam() > 1.0) pos = centroAnel.mais(r.norm().vezes(raioAncora))
                    .mais(new V3(0, ancora.y() - centroAnel.y(), 0));
        }
    }

    /** A tangente ao anel; sem anel (ou no centro), a própria frente. */
    private V3 tangente() {
        if (centroAnel == null) return frenteDir();
        V3 r = pos.menos(centroAnel).horizontal();
        return r.tam2() < 1.0 ? frenteDir() : V3.CIMA.cruz(r).norm();
    }

    @Override
    protected void mecanica(long agoraMs, Cena cena, Saida s) {
        // DENTES: a cada dentesMs ferem e empurram quem está à frente
        if (agoraMs < proximoDente) return;
        // The next bite is scheduled even if nobody is in reach.
        proximoDente = agoraMs + dentesMs;
        V3 lado = frenteDir().cruz(V3.CIMA).norm();
        for (Cena.Lutador l : cena.lutadores) {
            if (!l.podeApanhar() || !naFrente(l.pos())) continue;
            if (danoDentes > 0) s.ferir(l.id(), danoDentes, false, "dentes");
            // empurra para o flanco em que o lutador já está
            double sinal = l.pos().menos(pos).ponto(lado) >= 0 ? 1.0 : -1.0;
            V3 destino = l.pos().menos(lado.vezes(sinal)).menos(V3.CIMA.vezes(0.4));
            s.lancar(l.id(), lancamento(l.pos(), destino, empurraDentes));
        }
    }

    @Override
    protected List<Forma> formasDe(ChefeDef.Golpe g, Cena.Lutador alvo, Cena cena, long agoraMs) {
        List<Forma> r = new ArrayList<>();
        V3 f = frenteDir();
        switch (g.id()) {
            case "investida" -> {
                // a linha inteira à frente — quem ficou no caminho leva
                V3 o = pos.mais(f.vezes(frente - 4.0)).menos(new V3(0, meiaAltura, 0));
                // The plane starts 4 units short of the teeth, is lowered by meiaAltura to span
                // the full height, and is 4 units wider than the body.
                r.add(Forma.plano(o, f, g.comprimento() + profDentes,
                        meiaAltura * 2.0, meiaLargura * 2.0 + 4.0));
            }
            case "varre" -> {
                // leque desviado 45° para o flanco em que o alvo está
                V3 lado = f.cruz(V3.CIMA).norm();
                // With no target, the fan goes to the +lado flank.
                double sinal = alvo != null && alvo.pos().menos(pos).ponto(lado) < 0 ? -1.0 : 1.0;
                V3 dir = f.vezes(Math.cos(Math.toRadians(45))).mais(lado.vezes(sinal * Math.sin(Math.toRadians(45)))).norm();
                r.add(Forma.cone(pos, dir, g.comprimento(), g.angulo()));
            }
            case "sopro" -> {
                // uma cápsula por ponto
                for (Ponto p : pontos()) r.add(Forma.capsula(p.pos, V3.CIMA, g.comprimento(), g.raio()));
            }
            default -> { // esfera no alvo
                if (Forma.tipoValido(g.forma()) && alvo != null)
                    r.add(Forma.esfera(alvo.pos().mais(V3.CIMA), g.raio()));
            }
        }
        return r;
    }

    /** Fuga da investida: a menor meia-dimensão, mais folga. */
    @Override
    protected double fugaDe(ChefeDef.Golpe g, List<Forma> fs, Cena cena) {
        // With the defaults, min(14, 34) + 0.5 gives 14.5.
        if ("investida".equals(g.id())) return Math.min(meiaAltura, meiaLargura) + 0.5;
        return super.fugaDe(g, fs, cena);
    }

    @Override
    protected void seguir(Cena cena, long agoraMs, Saida s) {
        // o arado não gira em cima do alvo — só durante a varredura
        if (golpe == null || !"varre".equals(golpe.id())) return;
        super.seguir(cena, agoraMs, s);
    }

    @Override
    protected void aoEtapa(ChefeDef.Golpe g, String evento, int pulso, Cena cena, long agoraMs, Saida s) {
        switch (g.id()) {
            case "investida" -> {
                if ("solta".equals(evento)) {
                    arranque = frenteDir();
                    // The floor of 1 ms keeps the division on the next line away from zero.
                    long dur = Math.max(1, g.viagem() + g.impacto());
                    // Speed is per 50 ms tick, so the charge covers comprimento in dur. For
                    // example, comprimento 20 over 1000 ms is 20 ticks, giving 1.0 per tick; 40
                    // over the same time would give 2.0 and is capped at 1.5.
                    arrancaVel = Math.min(1.5, g.comprimento() / (dur / 50.0)); // percorre o comprimento no tempo do arranque
                    arrancaAte = agoraMs + dur;
                }
                // Zeroing the end time returns mover to normal travel on its next call.
                if ("quebrado".equals(evento)) arrancaAte = 0; // investida interrompida
            }
            case "varre" -> {
                // Skipped when no shape was built, since get(0) would fail.
                if ("solta".equals(evento) && !formas.isEmpty()) {
                    // desvio do leque em relação ao rumo atual
                    V3 dir = formas.get(0).d();
                    varreGraus = V3.difAngulo(V3.yawDe(dir), yaw);
                    // The target heading is twice the fan's offset, so a 45° fan aims the turn 90°
                    // off the current yaw until varreAte.
                    alvoYaw = yaw + varreGraus * 2.0;                // acompanha a varredura
                    varreAte = agoraMs + g.viagem() + g.impacto() + g.recupera();
                }
            }
            default -> {}
        }
    }
}
