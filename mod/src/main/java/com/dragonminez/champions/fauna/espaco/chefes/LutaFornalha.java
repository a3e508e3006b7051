package com.dragonminez.champions.fauna.espaco.chefes;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

// Chefe Fornalha
public final class LutaFornalha extends LutaChefe {

    private final double raioTigela, comprimentoSombra, raioLuz;
    private final double giroAmplo, giroAmplo2, giroPeriodoMs, viraGrausPorSeg;
    private final double olhoFrente;
    private final long janelaMs;
    private final V3 ancora;
    private final double vagueia, vagueiaPeriodoMs;

    // direção horizontal até o sol (1,0,0 até o primeiro mover)
    private V3 paraSol = new V3(1, 0, 0);
    private boolean focando;

    public LutaFornalha(ChefeDef def, String lugar, V3 pos, double yaw, OssosGeo ossos,
                        long agoraMs, long semente) {
        super(def, lugar, pos, yaw, ossos, agoraMs, semente);
        this.laco = "fornalha.gira";
        this.raioTigela = def.mec("raioTigela", 70.0, 10.0, 200.0);
        this.comprimentoSombra = def.mec("comprimentoSombra", 140.0, 20.0, 600.0);
        this.raioLuz = def.mec("raioLuz", 220.0, 32.0, 512.0);
        this.giroAmplo = def.mec("giro", 60.0, 0.0, 170.0);
        this.giroAmplo2 = def.mec("giroFase2", 85.0, 0.0, 170.0);
        this.giroPeriodoMs = def.mec("giroPeriodoMs", 12000.0, 2000.0, 120000.0);
        this.viraGrausPorSeg = def.mec("viraGrausPorSeg", 40.0, 5.0, 360.0);
        this.olhoFrente = def.mec("olhoFrente", 30.0, 0.0, 120.0);
        this.janelaMs = (long) def.mec("janelaMs", 5000.0, 0.0, 30000.0);
        // VAGUEIA: oscila em volta da posição inicial
        this.vagueia = def.mec("vagueia", 60.0, 0.0, 2000.0);
        this.vagueiaPeriodoMs = def.mec("vagueiaPeriodoMs", 90000.0, 10000.0, 3600000.0);
        // The anchor is fixed at spawn, and the wander is always measured from here.
        this.ancora = pos; // posição base onde ele oscila
    }

    public boolean focando() { return focando; }
    public V3 eixo() { return V3.frenteDoYaw(yaw); }
    public V3 olho() { return pos.mais(eixo().vezes(olhoFrente)); }
    public boolean naSombra(V3 p, V3 sol) {
        return SombraFornalha.naSombra(p, pos, eixo(), sol, raioTigela, comprimentoSombra);
    }

    @Override
    protected void mover(long agoraMs, long dtMs, Cena cena, Saida s) {
        // (1) direção horizontal até o sol
        this.paraSol = cena.sol.menos(pos).horizontal().norm(new V3(1, 0, 0));

        // (2) VAGUEIA: oscila em volta do ponto base
        double fase = 2 * Math.PI * ((agoraMs - (inicioMs)) % (long) vagueiaPeriodoMs) / vagueiaPeriodoMs;
        // paraSol is horizontal and falls back to (1,0,0), so crossing it with CIMA gives a
        // nonzero sideways vector.
        V3 lado = paraSol.cruz(V3.CIMA).norm(); // perpendicular ao rumo do sol: anda de lado
        // pos is rebuilt from ancora on every call, so no drift accumulates. With vagueia 60 and a
        // 90000 ms period, at 22500 ms fase is pi/2, giving 60 to the side and 0 up. The vertical
        // bob is 15% of vagueia (plus or minus 9) at double frequency.
        this.pos = ancora.mais(lado.vezes(vagueia * Math.sin(fase)))
                .mais(new V3(0, vagueia * 0.15 * Math.sin(fase * 2), 0)); // leve "flutuação"

        // (3) orientação: FOCANDO -> mira o sol. Livre -> balança em volta do sol
        double yawSol = V3.yawDe(paraSol);
        double alvoYaw;
        if (focando) {
            alvoYaw = yawSol;
        } else {
            // This uses the fase() method, not the local fase. At 1 or more, the wider giroFase2
            // swing applies.
            double amp = fase() >= 1 ? giroAmplo2 : giroAmplo;
            double gir = 2 * Math.PI * ((agoraMs - inicioMs) % (long) giroPeriodoMs) / giroPeriodoMs;
            alvoYaw = yawSol + amp * Math.sin(gir);
        }
        // Turning is rate-limited both while focusing and while free. At the default 40 degrees
        // per second and a 50 ms step, yaw moves at most 2 per call, so it approaches the sun
        // rather than snapping to it.
        double max = viraGrausPorSeg * dtMs / 1000.0;
        double d = V3.difAngulo(alvoYaw, yaw);
        yaw += Math.max(-max, Math.min(max, d));
    }

    @Override protected void mecanica(long agoraMs, Cena cena, Saida s) { }

    // "olhar" só vale com o alvo fora da sombra e dentro do raio de luz
    @Override
    protected boolean golpeValido(ChefeDef.Golpe g, Cena.Lutador alvo, Cena cena, long agoraMs) {
        // alvo must be non-null here. The check uses the current sun, and exactly raioLuz still
        // counts as in range.
        if ("olhar".equals(g.id())) return !naSombra(alvo.pos(), cena.sol) && alvo.pos().dist(pos) <= raioLuz;
        return true;
    }

    @Override
    protected List<Forma> formasDe(ChefeDef.Golpe g, Cena.Lutador alvo, Cena cena, long agoraMs) {
        List<Forma> r = new ArrayList<>();
        switch (g.id()) {
            case "foca" -> { } // a sombra é campo, não é forma
            case "brasas" -> {
                List<Ponto> ps = pontos();
                for (int i = 0; i < g.quantos(); i++) {
                    // Without points, the ember base is 20 behind pos along the axis.
                    V3 base = ps.isEmpty() ? pos.menos(eixo().vezes(20.0)) : ps.get(rnd.nextInt(ps.size())).pos;
                    // Offset length is 4 to 14, and every ember draws four values from rnd.
                    V3 off = new V3(rnd.nextDouble() * 2 - 1, rnd.nextDouble() * 2 - 1, rnd.nextDouble() * 2 - 1)
                            .norm().vezes(4.0 + rnd.nextDouble() * 10.0);
                    // Each ember is then pushed 6 more behind along eixo().
                    r.add(Forma.esfera(base.menos(eixo().vezes(6.0)).mais(off), g.raio()));
                }
            }
            case "olhar" -> {
                V3 o = olho(); V3 d = alvo.pos().mais(V3.CIMA).menos(o);
                r.add(Forma.capsula(o, d.norm(), Math.min(g.comprimento(), d.tam() + 8.0), g.raio()));
            }
            default -> { if (Forma.tipoValido(g.forma())) r.add(Forma.esfera(alvo.pos().mais(V3.CIMA), g.raio())); }
        }
        return r;
    }

    // no "foca", a fuga é a maior distância de um lutador no brilho até a sombra
    @Override
    protected double fugaDe(ChefeDef.Golpe g, List<Forma> fs, Cena cena) {
        if (!"foca".equals(g.id())) return super.fugaDe(g, fs, cena);
        // The shadow axis here is paraSol from the last mover, while naSombra uses eixo().
        V3 e = paraSol; double d = 0;
        for (Cena.Lutador l : cena.lutadores) {
            V3 q = l.pos().mais(V3.CIMA);
            // With nobody inside raioLuz, the escape is 0.
            if (q.dist(pos) > raioLuz) continue; // fora do brilho não entra no perigo
            d = Math.max(d, SombraFornalha.distanciaAteSombra(q, pos, e, cena.sol, raioTigela, comprimentoSombra));

        }
        return d;
    }

    // o "foca" queima quem está no brilho e fora da sombra
    @Override
    protected List<String> impacto(ChefeDef.Golpe g, int pulso, Cena cena, long agoraMs, Saida s) {
        if (!"foca".equals(g.id())) return super.impacto(g, pulso, cena, agoraMs, s);
        List<String> r = new ArrayList<>();
        for (Cena.Lutador l : cena.lutadores) {
            if (!l.podeApanhar()) continue;
            // The range test comes before the shadow test, and exactly raioLuz still counts as
            // inside.
            if (l.pos().dist(pos) > raioLuz) continue; // fora do brilho não conta
            if (naSombra(l.pos(), cena.sol)) continue; // na sombra: protegido
            s.ferir(l.id(), g.dano(), g.ki(), g.id());
            r.add(l.id());
        }
        return r;
    }

    // "foca": no aviso projeta a sombra, mira o sol e alerta quem está no brilho;
    // em "solta" manda o feixe; em fim/quebrado volta a girar, e no fim abre a janela.
    @Override
    protected void aoEtapa(ChefeDef.Golpe g, String evento, int pulso, Cena cena, long agoraMs, Saida s) {
        if (!"foca".equals(g.id())) return;
        switch (evento) {
            case "aviso" -> {
                // This makes mover aim yaw straight at the sun until fim or quebrado.
                focando = true;
                // The shadow fx lasts through warning, travel and impact, or 3000 ms without a
                // plan. The alert below lasts only the warning.
                long dur = relogio.plano() == null ? 3000L
                        : relogio.plano().avisoMs() + relogio.plano().viagemMs() + relogio.plano().impactoMs();
                // fx da sombra: centro, sol, raio e comprimento
                JsonObject f = fx("sombra", agoraMs);
                f.add("c", Forma.vec(pos));
                f.add("sol", Forma.vec(cena.sol));
                f.addProperty("r", raioTigela);
                f.addProperty("l", comprimentoSombra);
                f.addProperty("durMs", dur);
                s.fx(f);
                for (Cena.Lutador l : cena.lutadores)
                    if (l.pos().dist(pos) <= raioLuz) s.alerta(l.id(), "fauna.chefe.fornalha.alerta",
                            relogio.plano() == null ? 3000 : relogio.plano().avisoMs());
            }
            case "solta" -> {
                JsonObject f = fx("feixe", agoraMs);
                f.add("de", Forma.vec(olho())); f.add("dir", Forma.vec(paraSol));
                // This is read from def on every solta, with a default argument of 48.
                f.addProperty("varre", def.mec("varreGraus", 48.0, 0.0, 180.0));
                f.addProperty("durMs", g.viagem() + g.impacto());
                s.fx(f);
            }
            case "fim", "quebrado" -> {
                // Only a normal fim after focusing opens the window. quebrado just resets, and
                // janelaMs 0 disables the window.
                if ("fim".equals(evento) && focando && janelaMs > 0) {
                    luta.abrir(janelaMs, agoraMs);
                    JsonObject f = fx("janela", agoraMs); f.addProperty("durMs", janelaMs); s.fx(f);
                }
                focando = false; // volta a girar
            }
        }
    }
}
