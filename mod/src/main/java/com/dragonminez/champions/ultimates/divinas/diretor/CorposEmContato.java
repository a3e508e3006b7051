package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Desloca os corpos de uma base para que, em cada contato, o osso de quem toca chegue ao raio do osso-alvo.
 * A correção entra em rampa antes do tick do contato e sai em rampa depois dele.
 */
final class CorposEmContato implements Corpos {
    /** Teto do deslocamento por contato, multiplicado pela razão de escalas em {@link #teto}. */
    static final double MAX = 1.2;

    private final Corpos base;
    private final List<Contato> contatos;
    private final Vec3[] falta;   // deslocamento que aproxima quem toca do alvo, por contato
    private final Vec3[] sobe;    // parte vertical que, em vez de enterrar quem toca, sobe o outro lado

    record Contato(int tick, Quem quem, Osso osso, Osso alvo, double raio, double antes, double depois) {
    }

    /** Teto do deslocamento: {@link #MAX} vezes a razão entre as escalas, com a razão limitada a 2. */
    static double teto(double escalaAtacante, double escalaVitima) {
        // Scales below 0.1 are raised to 0.1 so the ratio stays finite. Example: scales 1 and 1.5
        // give 1.2 × 1.5 = 1.8, while scales 1 and 3 cap at 1.2 × 2 = 2.4.
        double a = Math.max(0.1, escalaAtacante);
        double b = Math.max(0.1, escalaVitima);
        return MAX * Math.min(2.0, Math.max(a, b) / Math.min(a, b));
    }

    /**
     * The arrays are sized from the list here, so the contact list must not grow afterwards.
     */
    CorposEmContato(Corpos base, List<Contato> contatos) {
        this.base = base;
        this.contatos = contatos;
        this.falta = new Vec3[contatos.size()];
        this.sobe = new Vec3[contatos.size()];
    }

    /** Corpos sem deslocamento. */
    Corpos base() {
        return base;
    }

    /** Deslocamento do contato {@code i} até o raio do alvo, limitado por {@link #teto}; calculado uma vez. */
    private Vec3 falta(int i) {
        if (falta[i] == null) {
            Contato c = contatos.get(i);
            // The gap is measured on the undisplaced base at the contact tick. The result is
            // cached, so base must keep giving the same answer for that tick.
            Vec3 buraco = base.osso(outro(c.quem), c.alvo, c.tick).m_82546_(base.osso(c.quem, c.osso, c.tick));
            double gap = buraco.m_82553_();
            double total = Math.min(teto(base.escala(Quem.ATACANTE), base.escala(Quem.VITIMA)),
                    gap - c.raio);
            // The shift is zero when the bones are already inside the radius or when the gap is 64
            // blocks or more. Example: gap 2, raio 0.5 and teto 1.2 move 1.2 of the missing 1.5.
            Vec3 f = gap < 64 && !(total <= 0) ? buraco.m_82490_(total / gap)
                    : Vec3.f_82478_;
            Vec3 s = Vec3.f_82478_;
            // não deixa os pés descerem abaixo do chão; o que sobra vira subida do outro lado
            double solo = base.pes(c.quem, c.tick).f_82480_;
            // Ground is y = 0. Example: feet at y 0.3 with f.y = -0.5 keep f.y at -0.3 and lift
            // the other side by 0.2. Feet already below 0 are not clamped.
            if (solo >= 0 && f.f_82480_ < -solo) {
                s = new Vec3(0, -f.f_82480_ - solo, 0);
                f = new Vec3(f.f_82479_, -solo, f.f_82481_);
            }
            falta[i] = f;
            sobe[i] = s;
        }
        return falta[i];
    }

    private Vec3 sobe(int i) {
        falta(i);
        return sobe[i];
    }

    private Quem outro(Quem q) {
        return q == Quem.ATACANTE ? Quem.VITIMA : Quem.ATACANTE;
    }

    /** Deslocamento total de um lado: suas faltas mais as subidas pedidas pelo outro lado, sem descer do chão. */
    Vec3 desloca(Quem quem, double tickCena) {
        // This adds the side's own corrections to the lift that the other side's contacts ask of
        // it.
        var s = serie(quem, tickCena, this::falta).m_82549_(serie(outro(quem), tickCena, this::sobe));
        double solo = base.pes(quem, tickCena).f_82480_;
        // The feet are clamped again because the summed series can still push them under y = 0 at
        // ticks other than the contact tick.
        return solo >= 0 && s.f_82480_ < -solo ? new Vec3(s.f_82479_, -solo, s.f_82481_) : s;
    }

    /** Mistura os valores do último contato passado e do próximo contato do lado, com rampas {@link Curva#MACIA}. */
    private Vec3 serie(Quem quem, double t, IntFunction<Vec3> f) {
        int a = -1, q = -1;
        for (int i = 0; i < contatos.size(); i++) {
            Contato c = contatos.get(i);
            if (c.quem != quem) continue;
            // This keeps the last index with tick ≤ t and the first with tick > t. These are the
            // previous and next contacts only if each side's contacts are in tick order.
            if (c.tick <= t) a = i; else if (q < 0) q = i;
        }
        Contato ca = a < 0 ? null : contatos.get(a), cq = q < 0 ? null : contatos.get(q);
        boolean naPendencia = q >= 0 && t > cq.tick - cq.antes;
        boolean naSaida = ca != null && t < ca.tick + ca.depois;
        // An antes or depois of 0 disables that ramp, because the tests above are then false;
        // nothing divides by it.
        if (!naPendencia && !naSaida) return Vec3.f_82478_;
        if (ca != null && cq != null && ca.tick + ca.depois > cq.tick - cq.antes) // rampas sobrepostas: interpola direto
            return f.apply(a).m_165921_(f.apply(q), Curva.MACIA.em((t - ca.tick) / (cq.tick - ca.tick)));
        return naSaida ? f.apply(a).m_82490_(1 - Curva.MACIA.em((t - ca.tick) / ca.depois))
                : f.apply(q).m_82490_(Curva.MACIA.em((t - (cq.tick - cq.antes)) / cq.antes));
    }

    /**
     * Diagnóstico por contato, no formato {tick, folga restante já com o deslocamento, tamanho da correção}.
     */
    List<double[]> folgas() {
        var r = new ArrayList<double[]>();
        for (int i = 0; i < contatos.size(); i++) {
            Contato c = contatos.get(i);
            // This uses the displaced bones, so the second value is the gap left after the
            // correction.
            double distancia = osso(outro(c.quem), c.alvo, c.tick).m_82554_(osso(c.quem, c.osso, c.tick));
            r.add(new double[]{c.tick, Math.max(0, distancia - c.raio), falta(i).m_82546_(sobe(i)).m_82553_()});
        }
        return r;
    }

    @Override
    public Vec3 pes(Quem quem, double tickCena) {
        return base.pes(quem, tickCena).m_82549_(desloca(quem, tickCena));
    }

    @Override
    public Vec3 frente(Quem quem, double tickCena) {
        return base.frente(quem, tickCena);
    }

    @Override
    public Vec3 osso(Quem quem, Osso osso, double tickCena) {
        return base.osso(quem, osso, tickCena).m_82549_(desloca(quem, tickCena));
    }

    @Override
    public Vec3 ombro(Quem quem, boolean direito, double tickCena) {
        return base.ombro(quem, direito, tickCena).m_82549_(desloca(quem, tickCena));
    }

    @Override
    public double escala(Quem quem) {
        return base.escala(quem);
    }

    @Override
    public double braco(Quem quem) {
        return base.braco(quem);
    }

    @Override
    public Vec3 frenteDoOsso(Quem quem, Osso osso, double tickCena) {
        return base.frenteDoOsso(quem, osso, tickCena);   // o deslocamento não gira a mira
    }

    @Override
    public Vec3 ossoDaPeca(PecaCena peca, PecaCena.Estado estado, String osso, double tickCena) {
        return base.ossoDaPeca(peca, estado, osso, tickCena);   // peças não são deslocadas
    }

}
