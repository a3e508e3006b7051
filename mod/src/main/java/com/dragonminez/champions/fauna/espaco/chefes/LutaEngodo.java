package com.dragonminez.champions.fauna.espaco.chefes;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

// Engodo: comeca como isca. Quando alguem chega perto ela amolece, sobe e se
// revela; so depois de revelada entra na LUTA e comeca pelo golpe "fecha".
public final class LutaEngodo extends LutaChefe {

    /**
     * States only move forward, ISCA to AMOLECE to SOBE to LUTA. mudar is never called backward,
     * so a revealed boss never turns back into bait.
     */
    public enum Estado { ISCA, AMOLECE, SOBE, LUTA }

    private final double raioIsca, raioConcha, alturaConcha;
    private final double limiarParado, danoMovendo;
    private final long   janelaParadoMs, amoleceMs, sobeMs;

    private Estado estado = Estado.ISCA;
    private long   estadoDesde;
    private final List<String> revelados = new ArrayList<>();

    public LutaEngodo(ChefeDef def, String lugar, V3 pos, double yaw, OssosGeo ossos,
                      long agoraMs, long semente) {
        super(def, lugar, pos, yaw, ossos, agoraMs, semente);
        this.laco = "engodo.isca_vivo";
        this.raioIsca = def.mec("raioIsca", 40.0, 4.0, 256.0);
        this.raioConcha = def.mec("raioConcha", 44.0, 8.0, 160.0);
        this.alturaConcha = def.mec("alturaConcha", 12.0, -64.0, 64.0);
        this.limiarParado = def.mec("limiarParado", 3.0, 0.5, 32.0);
        this.janelaParadoMs = (long) def.mec("janelaParadoMs", 1500.0, 250.0, 10000.0);
        this.danoMovendo = def.mec("danoMovendo", 0.0, 0.0, 2.0);
        this.amoleceMs = (long) def.mec("amoleceMs", 2000.0, 0.0, 10000.0);
        this.sobeMs = (long) def.mec("sobeMs", 3400.0, 0.0, 15000.0);
        this.estadoDesde = agoraMs;
        // nasce disfarçada: os pontos so ligam ao entrar na LUTA
        for (Ponto p : pontos) p.ativo = false;
    }

    public Estado estado() { return estado; }
    /**
     * SOBE already counts as revealed, so the bar shows while the boss rises, even though the
     * points stay inactive until LUTA.
     */
    public boolean revelado() { return estado == Estado.SOBE || estado == Estado.LUTA; }

    @Override public boolean barraVisivel() { return revelado(); }
    @Override public int estadoLaco() { return estado == Estado.LUTA ? 1 : 0; }

    // centro da concha: acima do osso junta_2, ou abaixo da pos se ele nao existir
    public V3 centroConcha() {
        for (Ponto p : pontos) {
            // The first point on junta_2 wins. Without one, the fallback sits alturaConcha minus
            // 20 from pos. With the default 12 that is 8 below pos, but values above 20 put it
            // above pos.
            if ("junta_2".equals(p.osso)) return p.pos.mais(new V3(0, alturaConcha, 0));
        }
        return pos.mais(new V3(0, alturaConcha - 20.0, 0));
    }

    // se o jogador ficou parado (dentro do limiar) durante a janela
    public boolean parado(String jogador, long agoraMs) {
        return parado.parado(jogador, agoraMs, janelaParadoMs, limiarParado);
    }

    // so golpeia depois de revelada, na LUTA
    @Override protected boolean podeGolpear(long agoraMs, Cena cena) { return estado == Estado.LUTA; }
    @Override protected void mecanica(long agoraMs, Cena cena, Saida s) { }

    @Override protected void mover(long agoraMs, long dtMs, Cena cena, Saida s) {
        switch (estado) {
            case ISCA -> {
                // enquanto e isca, comAlguemMs acompanha o relogio
                comAlguemMs = Math.max(comAlguemMs, agoraMs - 1);
                for (Cena.Lutador l : cena.lutadores) {
                    // Distance is measured from pos, not from the shell centre. The break means
                    // one fighter is enough, and the sound plays only once.
                    if (l.pos().dist(pos) <= raioIsca) {
                        mudar(Estado.AMOLECE, agoraMs);
                        tocar("engodo.amolece", agoraMs, s);
                        break;
                    }
                }
            }
            case AMOLECE -> {
                // Elapsed time counts from the estadoDesde set by mudar. The arrow switch never
                // falls through, so each call advances at most one state, even when amoleceMs is
                // 0.
                if (agoraMs - estadoDesde >= amoleceMs) {
                    mudar(Estado.SOBE, agoraMs);
                    tocar("engodo.sobe", agoraMs, s);
                    JsonObject f = fx("isca", agoraMs); f.addProperty("estado", "sobe");
                    f.addProperty("durMs", sobeMs); s.fx(f);
                    // Everyone present when the boss rises is revealed now. Later arrivals are
                    // caught by the SOBE and LUTA loops.
                    for (Cena.Lutador l : cena.lutadores) revelar(l.id(), s);
                }
            }
            case SOBE -> {
                // revela a quem estiver na cena
                for (Cena.Lutador l : cena.lutadores) revelar(l.id(), s);
                if (agoraMs - estadoDesde >= sobeMs) {
                    mudar(Estado.LUTA, agoraMs);
                    // revelada: troca o laço, liga os pontos e ja comeca o "fecha"
                    this.laco = "engodo.presa_vivo";
                    for (Ponto p : pontos) p.ativo = true;
                    ChefeDef.Golpe g = def.golpes.get("fecha");
                    // The target is the first fighter, or null in an empty scene. The "fecha"
                    // shape is centred on the shell and does not use it.
                    Cena.Lutador t = cena.lutadores.isEmpty() ? null : cena.lutadores.get(0);
                    // Without a "fecha" golpe, the fight enters LUTA with no opening blow.
                    if (g != null) comecar(g, t, cena, agoraMs, s, null);
                }
            }
            case LUTA -> { for (Cena.Lutador l : cena.lutadores) revelar(l.id(), s); }
        }
    }

    private void mudar(Estado e, long agoraMs) { this.estado = e; this.estadoDesde = agoraMs; }
    private void revelar(String jogador, Saida s) {
        // Each id gets "revelou" only once per fight, because the list is never cleared.
        if (revelados.contains(jogador)) return;
        revelados.add(jogador);
        s.evento(jogador, "revelou");
    }

    // FORMAS deste chefe:
    //  - fecha:   esfera no centro da concha.
    //  - chicote: capsula saindo de um ponto qualquer do corpo ate o alvo.
    //  - outros:  esfera no alvo, se o tipo da forma for valido.
    @Override
    protected List<Forma> formasDe(ChefeDef.Golpe g, Cena.Lutador alvo, Cena cena, long agoraMs) {
        List<Forma> r = new ArrayList<>();
        switch (g.id()) {
            case "fecha" -> r.add(Forma.esfera(centroConcha(), raioConcha));
            case "chicote" -> {
                if (alvo == null || pontos.isEmpty()) break;
                // This draws from the seeded rnd, so each chicote consumes one value.
                V3 o = pontos.get(rnd.nextInt(pontos.size())).pos; // sai de um ponto qualquer do corpo
                V3 d = alvo.pos().mais(V3.CIMA).menos(o);
                // Length is capped at distance plus 6. A target 10 away with comprimento 30 gives
                // 16.
                r.add(Forma.capsula(o, d.norm(), Math.min(g.comprimento(), d.tam() + 6.0), g.raio()));
            }
            default -> {
                if (Forma.tipoValido(g.forma()) && alvo != null)
                    r.add(Forma.esfera(alvo.pos().mais(V3.CIMA), g.raio()));
            }
        }
        return r;
    }

    // o "fecha" nao tem fuga: o que conta e estar parado
    @Override protected double fugaDe(ChefeDef.Golpe g, List<Forma> fs, Cena cena) {
        return "fecha".equals(g.id()) ? 0.0 : super.fugaDe(g, fs, cena);
    }
    @Override protected void seguir(Cena cena, long agoraMs, Saida s) {
        // Only the chicote runs the base follow step. Every other blow skips it.
        if (golpe != null && "chicote".equals(golpe.id())) super.seguir(cena, agoraMs, s);
    }

    // o "fecha" pega quem esta parado dentro da concha; os demais golpes usam o impacto padrao
    @Override
    protected List<String> impacto(ChefeDef.Golpe g, int pulso, Cena cena, long agoraMs, Saida s) {
        if (!"fecha".equals(g.id())) return super.impacto(g, pulso, cena, agoraMs, s);
        List<String> pegos = new ArrayList<>();
        for (Cena.Lutador l : cena.lutadores) {
            // Only stationary fighters are returned and counted in the "presa" fx. Grazes still
            // deal damage but are not listed.
            if (!l.podeApanhar() || !dentro(l.pos())) continue;
            if (parado(l.id(), agoraMs)) {
                s.ferir(l.id(), g.dano(), g.ki(), g.id());
                pegos.add(l.id());
            } else if (danoMovendo > 0) {
                // encostando enquanto mexe: leva o dano menor de raspao
                s.ferir(l.id(), danoMovendo, g.ki(), g.id() + "_raspa");
            }
        }
        if (!pegos.isEmpty()) {
            JsonObject f = fx("isca", agoraMs); f.addProperty("estado", "presa");
            f.addProperty("pegos", pegos.size()); s.fx(f);
        }
        return pegos;
    }

    // no aviso do "fecha", alerta quem esta dentro
    @Override protected void aoEtapa(ChefeDef.Golpe g, String evento, int pulso, Cena cena, long agoraMs, Saida s) {
        if (!"fecha".equals(g.id())) return;
        if ("aviso".equals(evento)) {
            // 1600 ms is used when the clock has no plan.
            long dur = relogio.plano() == null ? 1600 : relogio.plano().avisoMs();
            for (Cena.Lutador l : cena.lutadores) {
                if (dentro(l.pos())) s.alerta(l.id(), "fauna.chefe.engodo.alerta", dur);
            }
        }
    }

    @Override protected String clipeQuebra() { return "engodo.quebra"; }
}
