package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/// Os sons do voo, sem tocar nada: dos eventos da física saem disparos, e do estado do voo sai o
/// vento contínuo. Os nomes são sons `dragonminez:<nome>` do sounds.json.
public final class VooSomCalc {
    private VooSomCalc() {}

    /// Constantes dos sons.
    public static final class K {
        private K() {}
        /// Ticks mínimos entre duas batidas do mesmo tipo.
        public static final Map<String, Integer> RECARGA = Map.of("rebote", 8, "raspa", 6, "quica", 6);
        /// Distância em que o som de um ponto some.
        public static final double ALCANCE = 48.0;
        /// Velocidade do som em blocos por tick, para o doppler.
        public static final double SOM = 17.0;
        public static final String VENTO = "champions_fall_whoosh";
        public static final String VENTO_BOOST = "ki_charge_loop";
    }

    /// Consulta de bloco sólido (1) ou livre (0) num ponto.
    @FunctionalInterface
    public interface Solido {
        double em(double x, double y, double z, double t);
    }

    /// Um som de uma vez. `onde`: "corpo", "ouvinte", "asa_direita" ou "asa_esquerda"; `ponto`
    /// fixo no mundo ou null; `atraso` em ticks.
    public record Disparo(String som, double vol, double tom, String onde, double[] ponto,
                          boolean doppler, int atraso) {
        public Disparo(String som, double vol, double tom) { this(som, vol, tom, "corpo", null, false, 0); }
    }

    /// Um som contínuo pedido neste tick.
    public record Continuo(String id, String som, double ganho, double tom) {}

    /// Um disparo guardado para o tick `t`.
    public record Agendado(long t, Disparo x) {}

    /// O que o cálculo lê a cada tick.
    public static final class Entrada {
        public List<VooFisica.Evento> eventos = List.of();
        public String fase = "fora";
        public double prox, nuvem;
        public VooAcro.Acro acro;
        public boolean acroConhecido;
        public VooAcro.Floreio floreio;
        public VooAcro.Dash dash;
        public boolean aura;
    }

    public record Saida(List<Continuo> continuos, List<Disparo> disparos) {}

    /// O estado entre os ticks: ganho suavizado do vento e os últimos disparos por recarga.
    public static final class Estado {
        double vento, ventoBoost;
        long tick;
        long tInicio = -999;
        long prepAsc = -999;
        final java.util.HashMap<String, Long> ultRec = new java.util.HashMap<>();
        final List<Agendado> agenda = new ArrayList<>();
    }

    public static Estado novoEstado() { return new Estado(); }

    /// Um tick do jogador local.
    public static Saida tick(Estado S, VooPose.Ar a, Entrada F) {
        S.tick++;
        List<Disparo> disparos = new ArrayList<>();
        for (Agendado g : S.agenda) if (g.t() <= S.tick) disparos.add(g.x());
        S.agenda.removeIf(g -> g.t() <= S.tick);

        boolean voando = !"fora".equals(F.fase) || F.acro != null || F.dash != null;
        boolean boost = "boost".equals(F.fase);
        double forca = a == null ? 0.0 : Math.max(0.0, Math.min(1.0, a.w()));
        double alvo = voando ? 0.15 + 0.55 * forca : 0.0;
        double alvoBoost = boost ? 0.35 + (a != null && a.SUP() > 0 ? 0.25 : 0.0) + (a != null && a.HIP() > 0 ? 0.2 : 0.0) : 0.0;
        S.vento += (alvo - S.vento) * 0.2;
        S.ventoBoost += (alvoBoost - S.ventoBoost) * 0.25;

        List<Continuo> cont = new ArrayList<>();
        if (S.vento > 0.01) cont.add(new Continuo("vento", K.VENTO, S.vento, 0.8 + 0.4 * forca));
        if (S.ventoBoost > 0.01) cont.add(new Continuo("boost", K.VENTO_BOOST, S.ventoBoost * (F.aura ? 0.7 : 1.0),
                a != null && a.HIP() > 0 ? 1.4 : 1.1));

        if (F.eventos != null) {
            for (VooFisica.Evento e : F.eventos) {
                String tipo = e.tipo();
                if (tipo == null) continue;
                if ("ASCENSAO_PREPARO".equals(tipo)) S.prepAsc = S.tick;
                String rec = "PAREDE".equals(tipo) ? ("rebote".equals(e.modo()) ? "rebote" : "raspa")
                        : "QUICA".equals(tipo) ? "quica" : null;
                if (rec != null) {
                    Long ult = S.ultRec.get(rec);
                    if (ult != null && S.tick - ult < K.RECARGA.get(rec)) continue;
                    S.ultRec.put(rec, S.tick);
                }
                if (ehComeco(tipo)) {
                    if (S.tick - S.tInicio < 14) continue;
                    S.tInicio = S.tick;
                }
                boolean semPreparo = !"ASCENSAO".equals(tipo) || S.tick - S.prepAsc > 4;
                for (Disparo d : sonsDoEvento(e, semPreparo, F.acroConhecido ? F.acro : null, (int) S.tick)) {
                    if (d.atraso() > 0) S.agenda.add(new Agendado(S.tick + d.atraso(), d));
                    else disparos.add(d);
                }
            }
        }
        return new Saida(cont, disparos);
    }

    /// Eventos que começam um voo: a partir deles o vento parte do zero.
    public static boolean ehComeco(String tipo) {
        return "DECOLAGEM".equals(tipo) || "IGNICAO".equals(tipo) || "ASCENSAO".equals(tipo);
    }

    /// Os disparos de um evento. `semPreparo`: a ascensão chegou sem o preparo, então toca também
    /// o som do preparo. `ticks` varia um pouco o tom.
    public static List<Disparo> sonsDoEvento(VooFisica.Evento e, boolean semPreparo, VooAcro.Acro acro, int ticks) {
        List<Disparo> out = new ArrayList<>();
        if (e == null || e.tipo() == null) return out;
        double f = Double.isNaN(e.forca()) ? 1.0 : Math.max(0.0, Math.min(1.0, e.forca()));
        double var = 0.96 + 0.08 * (((ticks * 31L) & 7) / 7.0);
        switch (e.tipo()) {
            case "DECOLAGEM" -> out.add(new Disparo("aura_start", 0.4 + 0.4 * f, var));
            case "IGNICAO" -> {
                out.add(new Disparo("champions_dash_comet", 0.8, var));
                out.add(new Disparo("champions_fall_whoosh", 0.5, 1.2 * var, "corpo", null, false, 2));
            }
            case "BARREIRA" -> out.add(new Disparo("champions_explosion_pop", 0.9, var, "corpo", null, true, 0));
            case "HIPER_PREPARO" -> out.add(new Disparo("ki_sparks", 0.6, var));
            case "HIPER" -> out.add(new Disparo("champions_sun_pressure", 0.9, var));
            case "POUSO" -> out.add(new Disparo("champions_ground_impact", 0.2 + 0.7 * f, var));
            case "QUICA" -> out.add(new Disparo(Boolean.TRUE.equals(e.agua()) ? "champions_fall_whoosh" : "champions_ground_impact",
                    0.3 + 0.5 * f, 1.1 * var, "corpo", e.ponto(), false, 0));
            case "PAREDE" -> out.add("rebote".equals(e.modo())
                    ? new Disparo("knockback_character", 0.4 + 0.6 * f, var, "corpo", e.ponto(), false, 0)
                    : new Disparo("block1", 0.3 + 0.4 * f, 0.8 * var, "corpo", e.ponto(), false, 0));
            case "FREIO" -> out.add(new Disparo("evasion2", 0.3 + 0.4 * f, 0.8 * var));
            case "GIRO_E", "GIRO_D" -> out.add(new Disparo("evasion1", 0.5, 1.1 * var));
            case "ACRO" -> {
                String tipo = e.acro() != null ? e.acro() : acro != null ? acro.tipo : null;
                out.add(new Disparo("evasion1", 0.6, "virada".equals(tipo) ? 0.8 * var : var));
            }
            case "FLOREIO" -> out.add(new Disparo("evasion2", 0.4, 1.2 * var));
            case "DASH" -> out.add(new Disparo(e.nivel() >= 2 ? "champions_zanzoken_tight" : "zanzoken",
                    0.6 + 0.1 * e.nivel(), var));
            case "ASCENSAO_PREPARO" -> out.add(new Disparo("ki_sparks", 0.5, var));
            case "ASCENSAO" -> {
                if (semPreparo) out.add(new Disparo("ki_sparks", 0.5, var));
                out.add(new Disparo("champions_dash_comet", 0.9, 0.9 * var, "corpo", null, false, semPreparo ? 2 : 0));
            }
            case "SEM_KI" -> out.add(new Disparo("no_ki_form", 0.7, 1.0, "ouvinte", null, false, 0));
            default -> { }
        }
        return out;
    }

    /// Fator de tom do doppler de uma fonte parada em `ponto` ouvida por quem se move com `vel`.
    /// `velFonte` (ou null) é a velocidade da fonte.
    public static double doppler(double[] ouvinte, double[] vel, double[] ponto, double[] velFonte) {
        double dx = ponto[0] - ouvinte[0], dy = ponto[1] - ouvinte[1], dz = ponto[2] - ouvinte[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-6) return 1.0;
        dx /= d; dy /= d; dz /= d;
        double vo = vel == null ? 0.0 : vel[0] * dx + vel[1] * dy + vel[2] * dz;
        double vf = velFonte == null ? 0.0 : velFonte[0] * dx + velFonte[1] * dy + velFonte[2] * dz;
        double k = (K.SOM + vo) / Math.max(1e-3, K.SOM + vf);
        return Math.max(0.5, Math.min(2.0, k));
    }

    /// Ganho pela distância: cheio até 4 blocos e zero em ALCANCE.
    public static double ganhoDistancia(double dist) {
        if (dist <= 4.0) return 1.0;
        if (dist >= K.ALCANCE) return 0.0;
        double u = (dist - 4.0) / (K.ALCANCE - 4.0);
        return (1.0 - u) * (1.0 - u);
    }
}
