/*
 * Keeps one 0-to-1 meter for an encounter, driven by player actions, hits taken and elapsed time
 * under the TEMPO, TOQUES or INTERESSE rule mode. In TEMPO the meter starts full and drains with
 * time and with offensive actions until it is empty. In TOQUES it counts clean, non-repeated
 * offensive touches toward alvoToques, and an optional per-player pressure gauge can gate them. In
 * INTERESSE it adds weighted gains capped per second, loses value to hits and boredom, and never
 * drops below a lock it has reached. Changes end in depoisDeMudar, which updates floor, tier and
 * end, and callers poll drenarEventos for the resulting events.
 */
package com.dragonminez.champions.sagamotor.logica;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Interesse {

    public enum Acao {
        COMBO, FORTE, KI, STRIKE, CONTRA, FINALIZACAO, AGARRAO, OUTRO,
        DEFESA_PERFEITA, QUEBRA, ESQUIVA_GOLPE
    }

    /**
     * delta is the change actually applied after clamping, and valor is the meter afterwards. quem
     * is null for changes from tick, rebobinar and definir.
     */
    public record Evento(String motivo, double delta, double valor, long ms, UUID quem) {}

    /**
     * Per-player memory, kept under UUID(0,0) when the caller passes no player.
     */
    private static final class Jog {
        /**
         * Starting at Long.MIN_VALUE / 4 keeps agoraMs minus this from overflowing, and it makes a
         * player who was never hit count as clean.
         */
        long ultimoGolpeLevado = Long.MIN_VALUE / 4;
        final java.util.ArrayDeque<String> assinaturas = new java.util.ArrayDeque<>();
        final java.util.ArrayDeque<Acao> tipos = new java.util.ArrayDeque<>();
        String ultimaAssinatura = "";
        /**
         * Held between 0 and pressaoLimiar, where reaching the limit means the guard is open.
         */
        int pressao;
        /**
         * The player's last offensive signatures for the pressure mechanic, capped at 16.
         */
        final java.util.ArrayDeque<String> golpesPressao = new java.util.ArrayDeque<>();
    }

    private final InteresseRegras regras;
    private final Map<UUID, Jog> jogadores = new HashMap<>();
    /**
     * Each entry is {ms, applied gain}. tick drops entries once they are 1000 ms old, so the sum
     * is what ganhar has already spent within about the last second.
     */
    private final java.util.ArrayDeque<double[]> janelaGanho = new java.util.ArrayDeque<>();

    private double valor;
    /**
     * The highest lock value reached. Outside TEMPO, mudar never lets the meter go below it.
     */
    private double piso;
    private int tier;
    private long ultimaAcaoMs;
    private long ultimoTickMs;
    private long ultimoBocejoMs = Long.MIN_VALUE / 4;
    /**
     * The variety bonus has one shared recharge for the whole meter, not one per player.
     */
    private long variedadeEmMs = Long.MIN_VALUE / 4;
    private boolean emTedio;
    private boolean fim;
    private int toques;
    /**
     * A stack of meter values saved before each touch, which rebobinar pops to undo the latest
     * touch.
     */
    private final java.util.ArrayDeque<Double> antesDosToques = new java.util.ArrayDeque<>();
    /**
     * Incremented on every actual pressure change, so callers can spot a change by comparing
     * versions.
     */
    private int versaoPressao;
    private final java.util.List<Evento> eventos = new java.util.ArrayList<>();

    public Interesse(InteresseRegras regras, long agoraMs) {
        this.regras = regras == null ? new InteresseRegras() : regras;
        // aplicarTravas runs here so that a start value already at or above a lock also sets the
        // floor.
        this.valor = this.regras.modo == InteresseRegras.Modo.TEMPO ? 1.0
                : this.regras.modo == InteresseRegras.Modo.TOQUES ? 0.0
                : this.regras.inicio;
        this.ultimaAcaoMs = agoraMs;
        this.ultimoTickMs = agoraMs;
        this.tier = tierDe(valor);
        aplicarTravas();
    }

    public InteresseRegras regras() { return regras; }
    public double valor() { return valor; }
    public int tier() { return tier; }
    public String tierNome() { return InteresseRegras.NOMES_TIER[Math.max(0, Math.min(3, tier))]; }
    public int toques() { return toques; }
    public boolean fim() { return fim; }

    /**
     * In TEMPO this is the time left. In other modes it is the inverse, so a meter of 0.25 reads
     * 0.75.
     */
    public double comoVida() {
        return regras.modo == InteresseRegras.Modo.TEMPO ? valor : 1.0 - valor;
    }

    public double barra() { return valor; }

    public boolean emTedio() { return emTedio; }

    /**
     * A null player shares the UUID(0,0) slot, and an empty signature falls back to the action's
     * name. Any action ends boredom and restarts the idle timer, even in TOQUES or TEMPO.
     */
    public void acao(UUID u, Acao a, String assinatura, int alvos, long agoraMs) {
        if (fim || a == null) return;
        Jog j = jogadores.computeIfAbsent(u == null ? new UUID(0, 0) : u, k -> new Jog());
        String sig = assinatura == null || assinatura.isEmpty() ? a.name() : assinatura;
        ultimaAcaoMs = agoraMs;
        if (emTedio) emTedio = false;
        // The player counts as clean when no hit was taken within limpoJanelaS: with 2.5 s, a hit
        // 2400 ms ago makes the action not clean.
        boolean limpo = agoraMs - j.ultimoGolpeLevado >= (long) (regras.limpoJanelaS * 1000);
        switch (regras.modo) {
            case TOQUES -> acaoToque(j, u, a, sig, limpo, agoraMs);
            case TEMPO -> {
                // Each offensive action removes tempoPorGolpeS seconds' worth of the meter. With
                // segundos 120 and tempoPorGolpeS 3, that is 0.025.
                if (ofensiva(a)) mudar(-regras.tempoPorGolpeS / regras.segundos, "adiantou", agoraMs, u);
                lembrar(j, a, sig);
            }
            default -> {
                double base = base(a);
                int rep = 0;
                // rep counts earlier copies of this signature in the window, before lembrar adds
                // the current one.
                for (String s : j.assinaturas) if (s.equals(sig)) rep++;
                // Each repeat cuts the gain by repeticaoPeso, down to repeticaoPiso. With a weight
                // of 0.25 and rep 2, fr is 0.5.
                double fr = Math.max(regras.repeticaoPiso, 1.0 - regras.repeticaoPeso * rep);
                double fl = ofensiva(a) && limpo ? regras.limpoBonus : 1.0;
                // Splits the gain when one action hits several targets. With 4 targets and an
                // exponent of 0.5, ft is 0.5, so the gain halves.
                double ft = Math.pow(Math.max(1, alvos), -regras.grupoExpoente);
                double ganho = base * fr * fl * ft;
                lembrar(j, a, sig);
                String motivo = motivo(a, limpo);
                // Once repetition has pushed the factor down to its floor, the event is labelled
                // "repetiu" instead of by action type.
                if (rep > 0 && fr <= regras.repeticaoPiso + 1e-9) motivo = "repetiu";
                ganhar(ganho, motivo, agoraMs, u);
                // The bonus needs at least variedadeTipos distinct action types in the player's
                // recent window, plus the shared recharge. It is scaled by ft and still goes
                // through the per-second cap in ganhar.
                if ((ofensiva(a) || a == Acao.DEFESA_PERFEITA)
                        && new java.util.HashSet<>(j.tipos).size() >= regras.variedadeTipos
                        && agoraMs - variedadeEmMs >= (long) (regras.variedadeRecargaS * 1000)) {
                    variedadeEmMs = agoraMs;
                    ganhar(regras.variedadeBonus * ft, "variedade", agoraMs, u);
                }
            }
        }
    }

    /**
     * Non-offensive actions are only remembered, and never score a touch.
     */
    private void acaoToque(Jog j, UUID u, Acao a, String sig, boolean limpo, long agoraMs) {
        if (!ofensiva(a)) { lembrar(j, a, sig); return; }
        if (pressaoLigada()) { toqueComPressao(j, u, a, sig, limpo, agoraMs); return; }
        // Compared before lembrar overwrites ultimaAssinatura, so using the same offensive move
        // twice in a row scores nothing and emits "contra_ataque".
        boolean igual = sig.equals(j.ultimaAssinatura);
        lembrar(j, a, sig);
        if (igual) { eventos.add(new Evento("contra_ataque", 0.0, valor, agoraMs, u)); return; }
        if (!limpo) { eventos.add(new Evento("toque_sujo", 0.0, valor, agoraMs, u)); return; }
        toque(agoraMs, u);
    }

    private void toque(long agoraMs, UUID u) {
        antesDosToques.push(valor);
        toques++;
        // The meter is set to toques / alvoToques, not added to. With alvoToques 5, the third
        // touch gives 0.6, and a touch past the target stays at 1.0.
        double novo = Math.min(1.0, (double) toques / regras.alvoToques);
        double d = novo - valor;
        valor = novo;
        eventos.add(new Evento("toque", d, valor, agoraMs, u));
        depoisDeMudar(agoraMs, u);
    }

    public boolean pressaoLigada() {
        return regras.modo == InteresseRegras.Modo.TOQUES && regras.pressaoAtiva;
    }

    public int pressao(UUID u) {
        if (!pressaoLigada()) return 0;
        Jog j = jogadores.get(u == null ? new UUID(0, 0) : u);
        // Clamped to 0..pressaoLimiar. A player with no recorded state reads as 0.
        return j == null ? 0 : Math.max(0, Math.min(regras.pressaoLimiar, j.pressao));
    }

    public boolean guardaAberta(UUID u) {
        return pressaoLigada() && pressao(u) >= regras.pressaoLimiar;
    }

    public int versaoPressao() { return versaoPressao; }

    /**
     * Only counts when pressure is on, pressaoContaDesvio is set and the action is offensive. It
     * adds or removes pressure but never scores a touch.
     */
    public void tentativa(UUID u, Acao a, String assinatura, long agoraMs) {
        if (fim || a == null || !pressaoLigada() || !regras.pressaoContaDesvio || !ofensiva(a)) return;
        Jog j = jogadores.computeIfAbsent(u == null ? new UUID(0, 0) : u, k -> new Jog());
        String sig = assinatura == null || assinatura.isEmpty() ? a.name() : assinatura;
        boolean repetiu = repetidoNaPressao(j, sig);
        lembrar(j, a, sig);
        lembrarPressao(j, sig);
        if (repetiu) {
            int antes = j.pressao;
            repetiuNaPressao(j, u, agoraMs);
            // "repetiu" is emitted only when partial pressure was lost. An empty or already open
            // guard gets no event, though an open guard still emits "guarda_fechou" if it closes.
            if (antes > 0 && antes < regras.pressaoLimiar) {
                eventos.add(new Evento("repetiu", 0.0, valor, agoraMs, u));
            }
        } else {
            somarPressao(j, u, agoraMs);
        }
    }

    /**
     * A repeated signature costs pressure and scores nothing. A fresh move either builds pressure
     * or, once the guard is open, spends it all on one touch.
     */
    private void toqueComPressao(Jog j, UUID u, Acao a, String sig, boolean limpo, long agoraMs) {
        boolean repetiu = repetidoNaPressao(j, sig);
        lembrar(j, a, sig);
        lembrarPressao(j, sig);
        if (repetiu) {
            eventos.add(new Evento("contra_ataque", 0.0, valor, agoraMs, u));
            repetiuNaPressao(j, u, agoraMs);
            return;
        }
        // A dirty hit on an open guard keeps the pressure, so a later clean hit can still score.
        if (j.pressao >= regras.pressaoLimiar) {
            if (!limpo) {
                eventos.add(new Evento("toque_sujo", 0.0, valor, agoraMs, u));
                return;
            }
            j.pressao = 0;
            versaoPressao++;
            toque(agoraMs, u);
            return;
        }
        somarPressao(j, u, agoraMs);
    }

    /**
     * Looks only at the newest pressaoRepetidoJanela signatures, and at most at the 16 kept. It
     * must run before lembrarPressao appends the current move.
     */
    private boolean repetidoNaPressao(Jog j, String sig) {
        int n = 0;
        for (java.util.Iterator<String> it = j.golpesPressao.descendingIterator();
                it.hasNext() && n < regras.pressaoRepetidoJanela; n++) {
            if (it.next().equals(sig)) return true;
        }
        return false;
    }

    private void lembrarPressao(Jog j, String sig) {
        j.golpesPressao.addLast(sig);
        while (j.golpesPressao.size() > 16) j.golpesPressao.pollFirst();
    }

    private void somarPressao(Jog j, UUID u, long agoraMs) {
        int antes = j.pressao;
        j.pressao = Math.min(regras.pressaoLimiar, j.pressao + regras.pressaoPorGolpe);
        if (j.pressao == antes) return;
        versaoPressao++;
        if (antes < regras.pressaoLimiar && j.pressao >= regras.pressaoLimiar) {
            eventos.add(new Evento("guarda_aberta", 0.0, valor, agoraMs, u));
        }
    }

    private void repetiuNaPressao(Jog j, UUID u, long agoraMs) {
        // A negative pressaoRepetir means a repeat wipes out all of the pressure.
        int perda = regras.pressaoRepetir < 0 ? Integer.MAX_VALUE : regras.pressaoRepetir;
        tirarPressao(j, perda, u, agoraMs);
    }

    private void tirarPressao(Jog j, int quanto, UUID u, long agoraMs) {
        int antes = j.pressao;
        // A loss of at least the current amount drops to 0 rather than going negative.
        j.pressao = quanto >= antes ? 0 : antes - quanto;
        if (j.pressao == antes) return;
        versaoPressao++;
        if (antes >= regras.pressaoLimiar && j.pressao < regras.pressaoLimiar) {
            eventos.add(new Evento("guarda_fechou", 0.0, valor, agoraMs, u));
        }
    }

    /**
     * Only in TOQUES and before the end. It restores the value saved before the last touch and
     * resets the tier directly, without tier events, lock updates or going through mudar.
     */
    public boolean rebobinar(long agoraMs) {
        if (regras.modo != InteresseRegras.Modo.TOQUES || antesDosToques.isEmpty() || fim) return false;
        double antes = antesDosToques.pop();
        toques = Math.max(0, toques - 1);
        double d = antes - valor;
        valor = antes;
        tier = tierDe(valor);
        eventos.add(new Evento("rebobinou", d, valor, agoraMs, null));
        return true;
    }

    /**
     * The hit time is stored even after the end, so cleanliness stays up to date. The boss flag
     * only picks the size of the loss in INTERESSE.
     */
    public void apanhou(UUID u, boolean chefe, long agoraMs) {
        Jog j = jogadores.computeIfAbsent(u == null ? new UUID(0, 0) : u, k -> new Jog());
        j.ultimoGolpeLevado = agoraMs;
        if (fim) return;
        if (pressaoLigada()) tirarPressao(j, regras.pressaoApanhar, u, agoraMs);
        if (regras.modo != InteresseRegras.Modo.INTERESSE) return;
        mudar(-(chefe ? regras.golpeChefe : regras.golpeLevado), "apanhou", agoraMs, u);
    }

    public void tick(long agoraMs, boolean perto) {
        // Gaps are capped at one second per tick. A 5000 ms stall therefore drains only 1 s worth.
        long dt = Math.max(0, Math.min(1000, agoraMs - ultimoTickMs));
        ultimoTickMs = agoraMs;
        // Old gain records are pruned before the end check, so the cap window keeps moving even
        // when nothing else runs.
        while (!janelaGanho.isEmpty() && agoraMs - (long) janelaGanho.peekFirst()[0] >= 1000) {
            janelaGanho.pollFirst();
        }
        if (fim || dt == 0) return;
        double s = dt / 1000.0;
        if (regras.modo == InteresseRegras.Modo.TEMPO) {
            mudar(-s / regras.segundos, "", agoraMs, null);
            return;
        }
        if (regras.modo != InteresseRegras.Modo.INTERESSE) return;
        // Boredom starts only after tedioS without an action. The first tick of a bored spell may
        // yawn, limited to once per bocejoRecargaS.
        if (agoraMs - ultimaAcaoMs < (long) (regras.tedioS * 1000)) return;
        if (!emTedio) {
            emTedio = true;
            if (agoraMs - ultimoBocejoMs >= (long) (regras.bocejoRecargaS * 1000)) {
                ultimoBocejoMs = agoraMs;
                eventos.add(new Evento("bocejo", 0.0, valor, agoraMs, null));
            }
        }
        // With tedioPorS 0.02, a 500 ms tick removes 0.01 when the player is near, or 0.01 times
        // longeFator when far. The floor from locks still applies.
        mudar(-(regras.tedioPorS * s * (perto ? 1.0 : regras.longeFator)), "", agoraMs, null);
    }

    /**
     * Skips a pause: the next tick measures from now, and the idle timer moves forward by the same
     * gap, so the pause adds neither drain nor boredom.
     */
    public void congelar(long agoraMs) {
        long dt = Math.max(0, agoraMs - ultimoTickMs);
        ultimoTickMs = agoraMs;
        ultimaAcaoMs += dt;
    }

    /**
     * Returns the pending events in order and clears them, so each event is delivered once.
     */
    public List<Evento> drenarEventos() {
        if (eventos.isEmpty()) return List.of();
        List<Evento> copia = new java.util.ArrayList<>(eventos);
        eventos.clear();
        return copia;
    }

    /**
     * Goes through mudar, so the usual clamping, floor and end rules apply, and it does nothing
     * after the end.
     */
    public void definir(double novo, long agoraMs) {
        mudar(novo - valor, "dev", agoraMs, null);
    }

    /**
     * Gains are limited to tetoPorS within the rolling window. With a cap of 0.1, 0.07 already
     * used and a gain of 0.05, only 0.03 is applied. When nothing is left, a "teto" event is
     * emitted.
     */
    private void ganhar(double ganho, String motivo, long agoraMs, UUID u) {
        if (ganho <= 0) return;
        double usado = 0;
        for (double[] r : janelaGanho) usado += r[1];
        double livre = Math.max(0, regras.tetoPorS - usado);
        double aplicar = Math.min(ganho, livre);
        if (aplicar <= 0) {
            eventos.add(new Evento("teto", 0.0, valor, agoraMs, u));
            return;
        }
        janelaGanho.addLast(new double[]{agoraMs, aplicar});
        mudar(aplicar, motivo, agoraMs, u);
    }

    private void mudar(double delta, String motivo, long agoraMs, UUID u) {
        if (fim || delta == 0 || Double.isNaN(delta)) return;
        double antes = valor;
        // Clamped to 0..1. Outside TEMPO, the floor is also applied, so losses stop at the highest
        // lock reached.
        double novo = Math.max(0, Math.min(1, valor + delta));
        if (regras.modo != InteresseRegras.Modo.TEMPO) novo = Math.max(piso, novo);
        valor = novo;
        double real = valor - antes;
        // Silent changes from ticks, and changes that clamping reduced to zero, emit no event.
        if (!motivo.isEmpty() && real != 0) {
            eventos.add(new Evento(motivo, real, valor, agoraMs, u));
        }
        depoisDeMudar(agoraMs, u);
    }

    private void depoisDeMudar(long agoraMs, UUID u) {
        aplicarTravas();
        int novoTier = tierDe(valor);
        if (novoTier > tier) {
            eventos.add(new Evento("subiu." + InteresseRegras.NOMES_TIER[novoTier], 0.0, valor, agoraMs, u));
        } else if (novoTier < tier && regras.modo == InteresseRegras.Modo.INTERESSE) {
            eventos.add(new Evento("caiu", 0.0, valor, agoraMs, u));
        }
        tier = novoTier;
        // TEMPO ends when the meter is empty, and the other modes end when it is full. The
        // tolerances absorb floating-point drift, and "cheio" fires only once.
        boolean cheio = regras.modo == InteresseRegras.Modo.TEMPO ? valor <= 1e-9 : valor >= 0.999999999;
        if (cheio && !fim) {
            fim = true;
            eventos.add(new Evento("cheio", 0.0, valor, agoraMs, u));
        }
    }

    private void aplicarTravas() {
        if (regras.modo == InteresseRegras.Modo.TEMPO) return;
        // The floor rises to the largest lock value the meter has reached and never goes down.
        for (double t : regras.travas) {
            if (valor >= t && t > piso) piso = t;
        }
    }

    /**
     * Checks the highest threshold first, so a value at or above tiers[2] gives tier 3 and one
     * below tiers[0] gives tier 0.
     */
    private int tierDe(double v) {
        if (v >= regras.tiers[2]) return 3;
        if (v >= regras.tiers[1]) return 2;
        if (v >= regras.tiers[0]) return 1;
        return 0;
    }

    /**
     * Keeps rolling windows of signatures and action types, trimmed to repeticaoJanela and
     * variedadeJanela. Only offensive moves update the last signature used for the
     * consecutive-repeat check.
     */
    private void lembrar(Jog j, Acao a, String sig) {
        j.assinaturas.addLast(sig);
        while (j.assinaturas.size() > regras.repeticaoJanela) j.assinaturas.pollFirst();
        j.tipos.addLast(a);
        while (j.tipos.size() > regras.variedadeJanela) j.tipos.pollFirst();
        if (ofensiva(a)) j.ultimaAssinatura = sig;
    }

    /**
     * Only DEFESA_PERFEITA, QUEBRA and ESQUIVA_GOLPE are not offensive.
     */
    static boolean ofensiva(Acao a) {
        return switch (a) {
            case COMBO, FORTE, KI, STRIKE, CONTRA, FINALIZACAO, AGARRAO, OUTRO -> true;
            default -> false;
        };
    }

    private double base(Acao a) {
        return switch (a) {
            case COMBO -> regras.combo;
            case FORTE -> regras.forte;
            case KI -> regras.ki;
            case STRIKE -> regras.strike;
            case CONTRA -> regras.contra;
            case FINALIZACAO -> regras.finalizacao;
            case AGARRAO -> regras.agarrao;
            case OUTRO -> regras.outro;
            case DEFESA_PERFEITA -> regras.defesaPerfeita;
            case QUEBRA -> regras.quebra;
            case ESQUIVA_GOLPE -> regras.esquivaGolpe;
        };
    }

    private static String motivo(Acao a, boolean limpo) {
        return switch (a) {
            case COMBO, OUTRO -> limpo ? "golpe_limpo" : "golpe";
            case FORTE -> "forte";
            case KI -> "ki";
            case STRIKE -> "strike";
            case CONTRA -> "contra";
            case FINALIZACAO -> "finalizacao";
            case AGARRAO -> "agarrao";
            case DEFESA_PERFEITA -> "defesa_perfeita";
            case QUEBRA -> "quebra";
            case ESQUIVA_GOLPE -> "esquiva";
        };
    }

    /**
     * Drops all of the player's memory: windows, pressure and last-hit time.
     */
    public void esquecer(UUID u) { jogadores.remove(u == null ? new UUID(0, 0) : u); }

    public int conhecidos() { return jogadores.size(); }
}
