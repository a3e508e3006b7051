package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroEvento;
import com.dragonminez.champions.herdeiro.cliente.fx.HerdeiroCena;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

/** Calcula quando cada alvo removido por um efeito some e ate quando a tela espera a animacao. */
public final class HerdeiroSome {
    private HerdeiroSome() {}

    /** Fracao da altura do alvo (o peito) que a frente do efeito precisa cruzar. */
    public static final double PEITO = 0.62;
    /** Quanto esperar depois da remocao antes de fechar (s). */
    public static final double FOLGA = 1.5;
    // Instante (s) da remocao do alvo em cada efeito.
    public static final double REMOVE_HAKAI  = 1.10;
    public static final double REMOVE_TUTELA = 1.10;
    public static final double REMOVE_TOQUE_PO = 0.49;
    public static final double REMOVE_DESINTEGRA = 0.30;
    public static final double REMOVE_PURIFICA = 0.80;

    /** Janela de tempo de um alvo: {@code de} = quando a frente cruza o peito; {@code ate} ja inclui a folga. */
    public record Janela(int id, double de, double ate) {}

    /** Janelas (tempos relativos ao inicio do efeito) dos alvos removidos por este efeito.
     *  {@code alturas} = altura do alvo por id. */
    public static List<Janela> janelas(HerdeiroEvento evento, IntToDoubleFunction alturas) {
        List<Janela> out = new ArrayList<>(2);
        if (evento == null) return out;
        final int a = evento.i("a", -1); // id do alvo
        switch (evento.fx) {
            case "d_hakai": {
                // Boss and player targets get no window.
                if (a < 0 || evento.b("chefe") || evento.b("jog")) break;
                double t1 = evento.d("prep", 1.0);
                double h = alt(alturas, a, evento);
                // The wave time passes through the pause, and the search runs only from t1 until
                // removal. The 0.62 factor is the same fraction as PEITO.
                double abre = cruza(x -> hakaiFrente(HerdeiroCena.pausa(x, t1, hakaiPausaMs()), t1, h), 0.62 * h, t1, t1 + REMOVE_HAKAI);
                // With the default prep of 1.0, the window closes at 1.0 + 1.10 + 1.5 = 3.6 s.
                out.add(new Janela(a, abre, t1 + REMOVE_HAKAI + FOLGA));
                break;
            }
            case "t_tutela": {
                double t1 = evento.d("prep", 0.0);
                int[] alvos = evento.ids("lista");
                for (int i = 0; i < alvos.length; i++) {
                    // Heights of zero or below fall back to 1.95, not to the event's "aalt".
                    double h = alturas.applyAsDouble(alvos[i]) > 0 ? alturas.applyAsDouble(alvos[i]) : 1.95;
                    // With t1 = 0, the third target (i = 2) enters at 0.12 + 0.18 = 0.30 s.
                    double entra = t1 + 0.12 + 0.09 * i; // entrada escalonada por alvo
                    double abre = cruza(x -> tutelaFrente(x - entra, h), 0.62 * h, entra, t1 + REMOVE_TUTELA);
                    out.add(new Janela(alvos[i], abre, t1 + REMOVE_TUTELA + FOLGA));
                }
                break;
            }
            case "d_toque": {
                // So o toque com po remove o alvo.
                if (a < 0 || !evento.b("po") || evento.b("chefe") || evento.b("jog")) break;
                double t1 = evento.d("prep", 0.25);
                // Since 0.4 < 0.49, the window always opens at t1 + 0.4. With prep 0.25 it runs
                // from 0.65 to 2.24 s.
                out.add(new Janela(a, Math.min(t1 + 0.4, t1 + REMOVE_TOQUE_PO), t1 + REMOVE_TOQUE_PO + FOLGA));
                break;
            }
            case "d_desintegra": {
                if (a < 0 || evento.b("jog")) break;
                // These times are fixed and ignore "prep": from 0.25 to 1.80 s.
                out.add(new Janela(a, 0.25, REMOVE_DESINTEGRA + FOLGA));
                break;
            }
            case "c_purifica": {
                if (a < 0 || evento.b("jog")) break;
                double h = alt(alturas, a, evento);
                // a frente da onda cruza o peito durante a subida
                double peito = cruza(u -> purificaFrente(u, h), 0.62 * h, 0.0, REMOVE_PURIFICA);
                out.add(new Janela(a, peito, REMOVE_PURIFICA + FOLGA));
                break;
            }
            default:
                break;
        }
        return out;
    }

    /** Altura do alvo; sem ela, a altura vinda no evento (minimo 0.5). */
    private static double alt(IntToDoubleFunction alturas, int id, HerdeiroEvento evento) {
        double h = alturas == null ? -1.0 : alturas.applyAsDouble(id);
        return h > 0 ? h : Math.max(0.5, evento.d("aalt", 1.9));
    }

    /** Primeiro u em [de, ate] (passo de 0.005) em que val(u) alcanca o alvo. Sem exito -> ate - 0.1,
     *  nunca antes de {@code de}. */
    static double cruza(DoubleUnaryOperator val, double alvo, double de, double ate) {
        // A negative start is clamped to 0. If de > ate, the loop never runs.
        for (double u = Math.max(0.0, de); u <= ate; u += 0.005) {
            if (val.applyAsDouble(u) >= alvo) return u;
        }
        // For example, de 1.0 and ate 2.1 give 2.0. The result is never earlier than de.
        return Math.max(de, ate - 0.10);
    }

    private static volatile Method hakaiFrente;
    private static volatile Method purificaFrente;
    private static volatile double pausaHakai = -1;
    private static volatile boolean procurou;

    /** Procura uma vez, por reflexao, as curvas reais dos efeitos; sem elas valem as aproximacoes locais. */
    private static void procurar() {
        if (procurou) return;
        // The flag is set before the lookups, so a failed lookup is never retried.
        procurou = true;
        try {
            Class<?> c = Class.forName("com.dragonminez.champions.herdeiro.cliente.fx.DestruicaoHerdeiroFx");
            hakaiFrente = c.getMethod("hakaiFrente", double.class, double.class, double.class);
            pausaHakai = c.getField("HAKAI_PAUSA_MS").getDouble(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignorada) { hakaiFrente = null; }
        try {
            purificaFrente = Class.forName("com.dragonminez.champions.herdeiro.cliente.fx.CriacaoHerdeiroFx")
                    .getMethod("frentePurifica", double.class, double.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignorada) { purificaFrente = null; }
    }

    static double hakaiPausaMs() {
        procurar();
        return pausaHakai > 0 ? pausaHakai : 110.0;
    }

    static double hakaiFrente(double u, double t1, double h) {
        procurar();
        Method m = hakaiFrente;
        if (m != null) { try { return (Double) m.invoke(null, u, t1, h); }
            catch (ReflectiveOperationException | RuntimeException ignorada) { hakaiFrente = null; } }
        // Before t1 + 0.06 this returns -1, which is below any positive target. The curve then
        // rises to 0.04 + h + 0.14 at t1 + 1.0.
        if (u < t1 + 0.06) return -1.0;
        return 0.04 + (h + 0.14) * ss(t1 + 0.06, t1 + 1.0, u);
    }

    static double tutelaFrente(double rel, double h) { return rel < 0 ? -1.0 : 0.08 + (h + 0.2) * ss(0.0, 0.75, rel); }

    static double purificaFrente(double u, double h) {
        procurar();
        Method m = purificaFrente;
        if (m != null) { try { return (Double) m.invoke(null, u, h); }
            catch (ReflectiveOperationException | RuntimeException ignorada) { purificaFrente = null; } }
        // f runs from 0 at u = 0.05 to 1 at u = 1.0. The ease-out gives 0.05 at the start and h +
        // 0.30 at the end.
        double f = Math.max(0, Math.min(1, (u - 0.05) / 0.95));
        double curva = 1 - (1 - f) * (1 - f) * (1 - f);
        return 0.05 + (h + 0.25) * curva;
    }

    /**
     * This is a smoothstep clamped to [0, 1]: 0 at a, 1 at b, 0.5 at the midpoint.
     */
    private static double ss(double a, double b, double x) { double z = Math.max(0, Math.min(1, (x - a) / (b - a))); return z * z * (3 - 2 * z); }
}
