/*
 * Keeps a tug-of-war score between two sides, where positive values favour Z and negative values
 * favour Freeza, clamped to ±limite. aplicar moves the score using multiplicador, which shrinks
 * gains for the side already ahead, and enforces a daily per-account cap. decairDia and
 * resetSemana pull the score back toward zero, estado classifies it, and podeTrocar and
 * reputacaoAposTroca govern players switching sides.
 */
package com.dragonminez.champions.mundo.nucleo;

public final class InfluenciaGuerra {

    public enum Lado { Z(1), FREEZA(-1);
        public final int sinal; Lado(int s){ this.sinal = s; } }

    public enum Estado { OCUPADO_FREEZA, PRESSAO_FREEZA, NEUTRO, PRESSAO_Z, PROTEGIDO_Z }

    public static final class Regras {
        public int limite = 1000;
        public int faixaNeutra  = 200;
        public int faixaDominio = 700;

        public double inclinacao   = 1.2;
        public double pisoGanho    = 0.25;
        public double decaimentoDia = 0.03;
        public double resetSemanal  = 0.30;
        public double bonusResistencia   = 1.5;
        public int    semanasParaResistencia = 3;

        public int  tetoContaDia = 30;

        public long   cooldownTrocaMs          = 30L * 86400000L;
        public long   bloqueioAntesFechamentoMs = 3L  * 86400000L;
        public double reputacaoAoTrocar        = 0.5;
    }

    private final Regras r;
    public InfluenciaGuerra(Regras r) { this.r = r; }

    /**
     * Gives the side's share on a 0 to 1 scale. For example, Z at 500 gives (500+1000)/2000 =
     * 0.75, and Freeza at -1000 gives 1.0.
     */
    public double fatia(int valor, Lado lado) {
        return (lado.sinal * valor + r.limite) / (2.0 * r.limite);
    }

    /**
     * A side at fatia 0.75 gets 1 - 1.2*0.25 = 0.7. Three or more losing weeks then scale that by
     * 1.5.
     */
    public double multiplicador(int valor, Lado lado, int semanasPerdendo) {
        double m = Math.max(r.pisoGanho, 1.0 - r.inclinacao * Math.max(0, fatia(valor, lado) - 0.5));
        if (semanasPerdendo >= r.semanasParaResistencia) m *= r.bonusResistencia;
        return m;
    }

    public static final class Resultado {
        public final int novoValor, aplicado, usadoHoje;
        Resultado(int n, int a, int h) { novoValor = n; aplicado = a; usadoHoje = h; }
    }

    /**
     * Only non-operation gains count against the daily cap. With valor 500, Z, base 20, usado 25:
     * 20*0.7 rounds to 14, the cap trims it to 5, giving novo 505 and usadoHoje 30. aplicado is
     * measured after clamping, so at the limit it can be 0.
     */
    public Resultado aplicar(int valor, Lado lado, int base, int usadoHojeConta, boolean operacao, int semanasPerdendo) {
        if (base <= 0) return new Resultado(valor, 0, usadoHojeConta);
        int bruto = (int) Math.round(base * multiplicador(valor, lado, semanasPerdendo));
        if (!operacao) bruto = Math.max(0, Math.min(bruto, r.tetoContaDia - usadoHojeConta));
        int novo = clamp(valor + lado.sinal * bruto);
        int aplicado = Math.abs(novo - valor);
        return new Resultado(novo, aplicado, operacao ? usadoHojeConta : usadoHojeConta + aplicado);
    }

    /**
     * Only values past faixaDominio decay, so 900 becomes 873 while 700 stays unchanged.
     */
    public int decairDia(int valor) {
        if (Math.abs(valor) <= r.faixaDominio) return valor;
        return (int) Math.round(valor * (1.0 - r.decaimentoDia));
    }

    public int resetSemana(int valor) {
        return (int) Math.round(valor * (1.0 - r.resetSemanal));
    }

    public Estado estado(int v) {
        if (v <= -r.faixaDominio) return Estado.OCUPADO_FREEZA;
        if (v <  -r.faixaNeutra)  return Estado.PRESSAO_FREEZA;
        if (v <= r.faixaNeutra)   return Estado.NEUTRO;
        if (v <  r.faixaDominio)  return Estado.PRESSAO_Z;
        return Estado.PROTEGIDO_Z;
    }

    /**
     * A ultimaTrocaMs of 0 or less skips the cooldown check. A null result means the switch is
     * allowed.
     */
    public String podeTrocar(long ultimaTrocaMs, long agora, long proximoFechamentoMs) {
        if (ultimaTrocaMs > 0 && agora - ultimaTrocaMs < r.cooldownTrocaMs) return "cooldown";
        if (proximoFechamentoMs - agora <= r.bloqueioAntesFechamentoMs)      return "fechamento";
        return null;
    }

    public int reputacaoAposTroca(int rep) { return (int) Math.floor(rep * r.reputacaoAoTrocar); }

    int clamp(int v) { return Math.max(-r.limite, Math.min(r.limite, v)); }
}
