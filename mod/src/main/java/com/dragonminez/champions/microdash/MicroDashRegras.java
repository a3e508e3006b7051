/*
 * Holds the rules of the microdash skill: which input edge starts which dash route, whether a
 * request is accepted and why not, what each link of a chain costs, and how far each tick of a
 * dash moves. Mutable state lives in Estado, whose chain link, cooldown, token bucket and
 * invulnerability window are read and written by avaliarPedido, consumir, ficha and emIframes. A
 * request is checked with avaliarPedido and, on OK, charged with consumir, which advances the
 * chain and stamps the start time that emIframes and perfeito measure from. PassoPrevisto carries
 * one predicted dash in progress, moved tick by tick through the passo curves.
 */
package com.dragonminez.champions.microdash;

import java.util.Objects;

public final class MicroDashRegras {

    public static final String SKILL = "microdash";

    /**
     * Mask tested by dashLongo against a flight flags int; for example 0x81 has it set and 0x7F
     * does not.
     */
    public static final int BIT_DASH_LONGO = 0x80;

    private MicroDashRegras() {}

    public enum RotaEntrada { NENHUMA, NORMAL, LONGO }

    /**
     * A long event while its key is held always decides the result: if the key was already held,
     * the answer is NENHUMA and NORMAL is never checked. NORMAL needs a fresh press, meaning an
     * event, down now and not down before.
     */
    public static RotaEntrada rotaDaBorda(boolean eventoNormal, boolean normalDown, boolean normalAntes,
                                          boolean eventoLongo, boolean longoDown, boolean longoAntes) {
        if (eventoLongo && longoDown) return longoAntes ? RotaEntrada.NENHUMA : RotaEntrada.LONGO;
        return (eventoNormal && normalDown && !normalAntes) ? RotaEntrada.NORMAL : RotaEntrada.NENHUMA;
    }

    public static boolean dashLongo(int voo) { return (voo & BIT_DASH_LONGO) != 0; }

    public static boolean armaDoR(boolean cedeAgora, boolean estiloDivino) {
        return cedeAgora && !estiloDivino;
    }

    public static boolean engoleRSemPedido(boolean bindLonga, boolean ativo, int nivel, boolean armaCede) {
        return !bindLonga && ativo && nivel >= 1 && !armaCede;
    }

    /**
     * With no weapon in hand the result is always true; with one, it needs ground, an idle weapon
     * and some horizontal input, so x = 0 and z = 0 gives false.
     */
    public static boolean armaLiberaR(boolean armaNaMao, boolean armaOcupada, boolean voando, float x, float z) {
        if (!armaNaMao) return true;
        return !voando && !armaOcupada && (x != 0.0F || z != 0.0F);
    }

    /**
     * The combo term counts as busy only until the clock passes comboFim, and a negative comboFim
     * switches that term off. For example, comboIdx 2 with comboFim -1 is free unless estado or
     * cena say otherwise.
     */
    public static boolean armaOcupada(int estado, int comboIdx, double relogio, double comboFim, boolean cena) {
        return cena || estado != 0 || (comboIdx > 0 && comboFim >= 0 && relogio <= comboFim);
    }

    /**
     * Only pushes the dash end later: relogio 100, durMs 250 and an existing end of 500 keep 500.
     */
    public static double dashFimAposMicroDash(boolean aceito, boolean armaNaMao, double relogio, double durMs, double dashFimAtual) {
        return (aceito && armaNaMao) ? Math.max(dashFimAtual, relogio + durMs) : dashFimAtual;
    }

    /**
     * Also true before dashFim, where the difference is negative.
     */
    public static boolean investidaNaJanela(double relogio, double dashFim, double posMs) {
        return relogio - dashFim <= posMs;
    }

    public enum Motivo {
        OK, DESLIGADO, SEM_SKILL, FORA_DE_COMBATE, ESTADO, NO_AR, NO_CHAO,
        RECARGA, CEDO, SEM_RECURSO, FLOOD, OUTRA_ROTA, VOANDO;

        public boolean devolveAoDashNormal() {
            return this == SEM_SKILL || this == DESLIGADO || this == VOANDO;
        }
    }

    public static final class Situacao {
        public int nivel;
        public boolean emCombate, noChao, voando, vooCombate, preso, criativo;
        public double recursoAtual, recursoMax;
    }

    public static final class Estado {
        public int elo;
        public long recargaAteMs;
        /**
         * Long.MIN_VALUE / 4 stands for never: the gap from any clock reading exceeds every
         * window, and subtracting it from a positive clock cannot overflow.
         */
        public long ultimoMs = Long.MIN_VALUE / 4;
        /**
         * A negative value marks an unfilled bucket, which ficha fills to capacity on its first
         * call.
         */
        public double fichas = -1.0;
        public long fichasMs;
        public long inicioMs = Long.MIN_VALUE / 4;
        public boolean perfeitoUsado;
        public boolean iframesNoPasso = true;
        public long reembolsoMs = Long.MIN_VALUE / 4;

        /**
         * -1 means no pending response; consumirResposta matches only a non-negative seq.
         */
        public int seq = -1;

        private Object donoPredicao;
        private String personagemPredicao;

        public void zerar() {
            elo = 0;
            recargaAteMs = 0;
            ultimoMs = Long.MIN_VALUE / 4;
            inicioMs = Long.MIN_VALUE / 4;
            perfeitoUsado = false;
            iframesNoPasso = true;
            reembolsoMs = Long.MIN_VALUE / 4;
            seq = -1;
            fichas = -1.0;
            fichasMs = 0;
        }

        public boolean consumirResposta(int recebida) {
            if (seq < 0 || seq != recebida) return false;
            seq = -1;
            return true;
        }

        /**
         * The owner is compared by identity and the character by equals. If either changes, all
         * state is reset; if both match, the state is kept and false is returned.
         */
        public boolean vincularPredicao(Object dono, String personagem) {
            if (donoPredicao == dono && Objects.equals(personagemPredicao, personagem)) return false;
            zerar();
            donoPredicao = dono;
            personagemPredicao = personagem;
            return true;
        }

        public void desvincularPredicao() {
            zerar();
            donoPredicao = null;
            personagemPredicao = null;
        }
    }

    public static final class PassoPrevisto {
        public int tick = -1;
        public int dur = 6;
        public int bufferTicks;
        public double dist;
        public double carX, carZ, dirY, dirZ, dirX;
        public int expoente = 3;

        public boolean teleporte;

        public float bufX, bufZ;
        public boolean voo;

        public void interromper() {
            tick = -1;
            dur = 6;
            bufferTicks = 0;
            dist = carX = carZ = dirY = dirZ = dirX = 0.0;
            voo = false;
            bufX = bufZ = 0.0F;
        }

        /**
         * Clears the step when movement is not free and returns the flag so the caller can branch
         * on it.
         */
        public boolean continuar(boolean movimentoLivre) {
            if (!movimentoLivre) interromper();
            return movimentoLivre;
        }
    }

    /**
     * Clamped to 1..8, and a level below 1 counts as 1; base 3 and 1 per level at level 4 gives 6.
     */
    public static int cadeiaMax(int nivel, MicroDashConfig.Valores c) {
        int n = Math.max(1, nivel);
        return Math.max(1, Math.min(8, c.cadeiaBase + (n - 1) * c.cadeiaPorNivel));
    }

    public static double custo(int elo, MicroDashConfig.Valores c) {
        return c.custoBase * (1.0 + c.custoEscalaPorElo * Math.max(0, elo));
    }

    /**
     * With spam on, the first cadeiaMax links cost custoLivre, and each link beyond them
     * multiplies the cost by (1 + custoExtraEscala), at most 12 times. With cadeiaMax 3, elo 2 is
     * free-priced and elo 3 gives alem 1.
     */
    public static double custo(int elo, int nivel, MicroDashConfig.Valores c) {

        if (!c.spam()) return custo(elo, c);
        int livres = cadeiaMax(nivel, c);
        int alem = Math.max(0, elo) - livres + 1;
        return alem <= 0 ? c.custoLivre
                : c.custoLivre * Math.pow(1.0 + c.custoExtraEscala, Math.min(alem, 12));
    }

    /**
     * In percentage mode the first extra link costs custoExtraPct of recursoMax (exponent alem - 1
     * = 0), and later links grow by the scale, capped at recursoMax. With max 1000, pct 0.1, scale
     * 0.5 and alem 2, the cost is 150.
     */
    public static double custo(int elo, int nivel, MicroDashConfig.Valores c, double recursoMax) {
        if (c.spam() && "PERCENTUAL".equals(c.custoExtraModo) && recursoMax > 0) {
            int alem = Math.max(0, elo) - cadeiaMax(nivel, c) + 1;
            if (alem <= 0) return c.custoLivre;
            double pct = recursoMax * c.custoExtraPct
                    * Math.pow(1.0 + c.custoExtraEscala, Math.min(alem, 12) - 1);
            return Math.min(recursoMax, pct);
        }
        return custo(elo, nivel, c);
    }

    /**
     * Without spam every link grants iframes; with spam, only the free links do unless
     * iframesAlemDoLivre is set.
     */
    public static boolean iframesNoElo(int elo, int nivel, MicroDashConfig.Valores c) {
        return !c.spam() || c.iframesAlemDoLivre || elo < cadeiaMax(nivel, c);
    }

    /**
     * Grows linearly from level 1: distance 4 with 0.25 per level at level 3 gives 6, or 4.2 when
     * neutro.
     */
    public static double distancia(int nivel, boolean neutro, MicroDashConfig.Valores c) {
        double d = c.distancia * (1.0 + c.distanciaPorNivel * (Math.max(1, nivel) - 1));

        return neutro ? d * 0.70 : d;
    }

    /**
     * The chain restarts at 0 only when the gap is strictly greater than janelaCadeiaMs.
     */
    public static int proximoElo(Estado e, long agora, MicroDashConfig.Valores c) {
        return (agora - e.ultimoMs > c.janelaCadeiaMs) ? 0 : e.elo;
    }

    /**
     * Token bucket: it refills at baldePorSegundo for the elapsed time, clamps at capacity and
     * spends one token. With 0.4 left and 300 ms at 2 per second, it adds 0.6 and reaches 1.0, so
     * the call is accepted and leaves 0. A clock that goes backwards adds nothing.
     */
    public static boolean ficha(Estado e, long agora, MicroDashConfig.Valores c) {
        if (e.fichas < 0) { e.fichas = c.baldeCapacidade; e.fichasMs = agora; }
        long dt = Math.max(0, agora - e.fichasMs);
        e.fichas = Math.min(c.baldeCapacidade, e.fichas + dt * c.baldePorSegundo / 1000.0);
        e.fichasMs = agora;
        if (e.fichas < 1.0) return false;
        e.fichas -= 1.0;
        return true;
    }

    /**
     * Closes a lapsed chain first, so avaliar sees elo 0 and any cooldown that closing adds.
     */
    public static Motivo avaliarPedido(Estado e, long agora, Situacao s, MicroDashConfig.Valores c) {
        fecharCadeiaVencida(e, agora, c);
        return avaliar(e, agora, s, c);
    }

    /**
     * The first failing check names the reason, so a flyer out of combat gets VOANDO before
     * FORA_DE_COMBATE. Without spam, a full chain returns RECARGA even after recargaAteMs has
     * passed. Creative skips the resource check.
     */
    public static Motivo avaliar(Estado e, long agora, Situacao s, MicroDashConfig.Valores c) {
        if (!c.ativo) return Motivo.DESLIGADO;
        if (s.nivel < 1) return Motivo.SEM_SKILL;
        if (s.voando && (!c.noVoo || (!s.vooCombate && !c.noVooBusca))) return Motivo.VOANDO;
        if (c.soEmCombate && !s.emCombate) return Motivo.FORA_DE_COMBATE;
        if (s.preso) return Motivo.ESTADO;
        if (!s.voando && s.noChao && !c.noChao) return Motivo.NO_CHAO;
        if (!s.voando && !s.noChao && !c.noAr) return Motivo.NO_AR;
        if (agora < e.recargaAteMs) {

            return Motivo.RECARGA;
        }
        if (agora - e.ultimoMs < c.intervaloMinMs) return Motivo.CEDO;
        int elo = proximoElo(e, agora, c);
        if (!c.spam() && elo >= cadeiaMax(s.nivel, c)) return Motivo.RECARGA;
        if (!s.criativo && s.recursoAtual < custo(elo, s.nivel, c, s.recursoMax)) return Motivo.SEM_RECURSO;

        return Motivo.OK;
    }

    /**
     * Prices the link before incrementing it and caps elo at 64. Without spam, finishing the chain
     * starts recargaCadeiaMs and resets ultimoMs so the next chain begins at 0. Returns the cost
     * without deducting it.
     */
    public static double consumir(Estado e, long agora, Situacao s, MicroDashConfig.Valores c) {
        int elo = proximoElo(e, agora, c);
        double custo = s.criativo ? 0.0 : custo(elo, s.nivel, c, s.recursoMax);
        e.elo = Math.min(elo + 1, 64);
        e.ultimoMs = agora;
        e.inicioMs = agora;
        e.perfeitoUsado = false;
        e.iframesNoPasso = iframesNoElo(elo, s.nivel, c);
        if (!c.spam() && e.elo >= cadeiaMax(s.nivel, c)) {
            e.recargaAteMs = agora + c.recargaCadeiaMs;
            e.elo = 0;
            e.ultimoMs = Long.MIN_VALUE / 4;
        }
        return custo;
    }

    /**
     * Without spam, a chain left to lapse still earns half the chain cooldown, counted from when
     * the window closed, and max keeps any longer cooldown already set. With ultimoMs 1000, window
     * 500 and recarga 2000, recargaAteMs becomes at least 2500.
     */
    public static boolean fecharCadeiaVencida(Estado e, long agora, MicroDashConfig.Valores c) {
        if (e.elo <= 0 || agora - e.ultimoMs <= c.janelaCadeiaMs) return false;
        if (c.spam()) {

            e.elo = 0;
            return true;
        }
        e.recargaAteMs = Math.max(e.recargaAteMs,
                e.ultimoMs + c.janelaCadeiaMs + c.recargaCadeiaMs / 2);
        e.elo = 0;
        return true;
    }

    /**
     * The window is [inicioMs + iframeInicioMs, + iframeMs), measured from the stamp consumir
     * sets.
     */
    public static boolean emIframes(Estado e, long agora, MicroDashConfig.Valores c) {
        if (!c.iframes || c.iframeMs <= 0 || !e.iframesNoPasso) return false;
        long d = agora - e.inicioMs;
        return d >= c.iframeInicioMs && d < c.iframeInicioMs + (long) c.iframeMs;
    }

    /**
     * Also requires being within perfeitoMs of the start; perfeitoUsado is only read here, never
     * set.
     */
    public static boolean perfeito(Estado e, long agora, MicroDashConfig.Valores c) {
        if (!c.perfeito || e.perfeitoUsado || !emIframes(e, agora, c)) return false;
        return (agora - e.inicioMs) <= c.perfeitoMs;
    }

    /**
     * Cubic ease-out, so n = 6 and t = 3 give 0.875.
     */
    public static double curva(double t, int n) {
        if (t <= 0) return 0;
        if (t >= n) return 1;
        double u = 1.0 - t / n;
        return 1.0 - u * u * u;
    }

    /**
     * Distance covered between ticks t and t + 1; summing t = 0..n-1 telescopes to exactly
     * distancia.
     */
    public static double passo(int t, int n, double distancia) {
        return distancia * (curva(t + 1, n) - curva(t, n));
    }

    /**
     * An exponent below 1 is raised to 1, which gives linear motion.
     */
    public static double curva(double t, int n, int k) {
        if (t <= 0) return 0;
        if (t >= n) return 1;
        return 1.0 - Math.pow(1.0 - t / n, Math.max(1, k));
    }
    public static double passo(int t, int n, double distancia, int k) {
        return distancia * (curva(t + 1, n, k) - curva(t, n, k));
    }

    /**
     * S-curve equal to 0.5 at n/2, so steps are small at both ends and largest mid-way.
     */
    public static double curvaTeleporte(double t, int n) {
        if (t <= 0) return 0;
        if (t >= n) return 1;
        double u = t / n;
        double subida = u * u * u;
        double descida = (1.0 - u) * (1.0 - u) * (1.0 - u);
        return subida / (subida + descida);
    }

    public static double passo(int t, int n, double distancia, int k, boolean teleporte) {
        return teleporte ? distancia * (curvaTeleporte(t + 1, n) - curvaTeleporte(t, n))
                : passo(t, n, distancia, k);
    }

    /**
     * Rate limiter that stamps reembolsoMs only when it grants.
     */
    public static boolean reembolsoLivre(Estado e, long agora, MicroDashConfig.Valores c) {
        if (agora - e.reembolsoMs < c.perfeitoReembolsoIntervaloMs) return false;
        e.reembolsoMs = agora;
        return true;
    }

    /**
     * A dominant x gives 3 or 4; otherwise z gives 1 or 2, and a tie or zero input returns 2. The
     * result is always inside MicroDashS2C's valid 1..4 range.
     */
    public static int ladoDoClipe(float x, float z) {
        if (Math.abs(x) > Math.abs(z)) return x > 0 ? 3 : 4;
        return z > 0 ? 1 : 2;
    }

    /**
     * NaN and infinities become 0; other values are clamped to [-1, 1].
     */
    public static float eixo(float v) {
        return Float.isFinite(v) ? Math.max(-1.0F, Math.min(1.0F, v)) : 0.0F;
    }
}
