package com.dragonminez.champions.sagarof.lutas;

import static com.dragonminez.champions.sagarof.lutas.RofLutas.d;
import static com.dragonminez.champions.sagarof.lutas.RofLutas.faixa;

import com.google.gson.JsonObject;

// ─────────────── Noite do Vegeta: a vez de cada um ───────────────
// As vezes se alternam entre o jogador e o Vegeta, cada uma cronometrada. Na vez do jogador ele leva
// mais dano e causa menos; na vez do Vegeta, o contrário. A duração da vez do jogador ganha bônus se
// ele não apanhou na vez anterior e perde tempo por cada golpe dado fora da vez.
// ──────────────────────────────────────────────────────────────────────────────
public final class VezDeCadaUm {
    public static final String ID = "noite_vegeta";

    /** Durações e pesos de dano de cada vez, lidos do JSON dentro de faixas. */
    public static final class Regras {
        public double suaS = 7.0, deleS = 6.0;
        public double recebidoSua = 1.25, recebidoDele = 0.4, causadoSua = 0.5, causadoDele = 1.1;
        public double bonusLimpoS = 2.0, castigoS = 0.5, minSuaS = 4.0, maxSuaS = 11.0;

        public static Regras ler(JsonObject j) {
            Regras r = new Regras();
            if (j == null) return r;
            r.suaS = faixa(d(j, "suaS", r.suaS), 2.0, 60.0);
            r.deleS = faixa(d(j, "deleS", r.deleS), 2.0, 60.0);
            r.recebidoSua = faixa(d(j, "recebidoSua", r.recebidoSua), 0.1, 3.0);
            r.recebidoDele = faixa(d(j, "recebidoDele", r.recebidoDele), 0.05, 1.0);
            r.causadoSua = faixa(d(j, "causadoSua", r.causadoSua), 0.0, 1.0);
            r.causadoDele = faixa(d(j, "causadoDele", r.causadoDele), 0.1, 2.0);
            r.bonusLimpoS = faixa(d(j, "bonusLimpoS", r.bonusLimpoS), 0.0, 10.0);
            r.castigoS = faixa(d(j, "castigoS", r.castigoS), 0.0, 10.0);
            // suaS is read before these two, so minSuaS <= suaS <= maxSuaS always holds.
            r.minSuaS = faixa(d(j, "minSuaS", r.minSuaS), 1.0, r.suaS);
            r.maxSuaS = faixa(d(j, "maxSuaS", r.maxSuaS), r.suaS, 120.0);
            return r;
        }
    }

    public enum Evento { NADA, VEZ_JOGADOR, VEZ_JOGADOR_LIMPA, VEZ_DELE }

    public final Regras r;
    private boolean sua;
    private boolean levou;       // houve dano sofrido na vez dele?
    private int foraDaVez;       // golpes do jogador em turno dele (castiga o próximo)
    private int limpas;
    private long falta, total;

    public VezDeCadaUm(Regras r) {
        this.r = r;
        sua = false;
        // The first turn is always Vegeta's, lasting deleS.
        total = falta = (long) (r.deleS * 1000);
    }

    public boolean suaVez() { return sua; }
    public long faltaMs() { return Math.max(0, falta); }
    /**
     * Guards against a zero total, which would divide by zero.
     */
    public double fracao() { return total <= 0 ? 0 : faixa((double) falta / total, 0, 1); }
    public long totalMs() { return total; }
    public int limpas() { return limpas; }
    public double recebido() { return sua ? r.recebidoSua : r.recebidoDele; }
    public double causado() { return sua ? r.causadoSua : r.causadoDele; }

    /**
     * Damage during the player's own turn is ignored.
     */
    public void apanhou() { if (!sua) levou = true; }   // sofreu dano na vez DELE → não foi limpa
    /**
     * Capped at 4, so with castigoS 0.5 the cut is at most 2 s.
     */
    public void golpe() { if (!sua && foraDaVez < 4) foraDaVez++; } // golpe em turno dele (teto 4): castiga o próximo

    /** Por tick: ao zerar, alterna. Entrando na vez do jogador, calcula a duração: bônus se limpa,
     *  castigo por golpe em turno dele, limitada entre minSuaS e maxSuaS. */
    public Evento tick(long passouMs) {
        // At most one switch happens per tick. Any overshoot past zero is dropped because falta is
        // reset on the switch.
        falta -= Math.max(0, passouMs);
        if (falta > 0) return Evento.NADA;
        if (sua) {
            sua = false;
            // Both counters only cover one Vegeta turn, so they are cleared when it starts.
            levou = false;
            foraDaVez = 0;
            total = falta = (long) (r.deleS * 1000);
            return Evento.VEZ_DELE;
        } else {
            sua = true;
            boolean limpa = !levou;
            if (limpa) limpas++;
            // suaS 7 with a clean turn adds 2, and 3 off-turn hits take off 1.5, giving 7.5 s, or
            // 7500 ms.
            double dur = r.suaS + (limpa ? r.bonusLimpoS : 0.0) - foraDaVez * r.castigoS;
            // Clamped to minSuaS..maxSuaS, so many off-turn hits can never push the duration to
            // zero or below.
            dur = faixa(dur, r.minSuaS, r.maxSuaS);
            total = falta = (long) (dur * 1000);
            return limpa ? Evento.VEZ_JOGADOR_LIMPA : Evento.VEZ_JOGADOR;
        }
    }
}
