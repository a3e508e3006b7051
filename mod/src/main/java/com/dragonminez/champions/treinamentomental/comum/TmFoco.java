package com.dragonminez.champions.treinamentomental.comum;

/**
 * O Foco do Corpo Mental: controle 0-100 que o jogador acumula agindo bem e perde ao levar
 * dano, ficar parado ou longe.
 * <p>
 * Classe pura, sem Minecraft.
 */
public final class TmFoco {

    /**
     * Valores do Foco como configuração. {@link #padrao()} dá os valores padrão.
     */
    public record Regras(
            double inicial,
            double golpe,
            double golpeKi,
            double esquiva,
            double perfeita,
            double interrompeu,
            double parry,
            double clash,
            double posturaQuebrada,
            double objetivo,
            double guarda,
            double sequencia,
            int sequenciaTicks,
            double danoFator,
            double assinaturaExtra,
            double paradoPorSegundo,
            int paradoApos,
            double longePorSegundo,
            int longeApos,
            double vazio,
            double derivaPorSegundo,
            double derivaAlvo,
            int derivaApos,
            double limiteEstavel,
            double limiteFocado,
            double limiteZona,
            double eficienciaBase,
            double eficienciaFaixa
    ) {
        public static Regras padrao() {
            return new Regras(
                    30.0, 1.5, 2.5,           // inicial; golpe; golpe de Ki
                    4.0, 8.0, 6.0,            // esquiva; perfeita; interrompeu
                    6.0, 6.0, 12.0,           // parry, clash, quebra de postura
                    15.0, 2.0,                // objetivo; guarda
                    1.0, 60,                  // sequência sem dano
                    60.0, 10.0,               // danoFator, extra por assinatura
                    2.0, 60,                  // parado, após N ticks
                    1.0, 100,                 // longe, após N ticks
                    3.0, 0.4, 25.0, 80,       // erro no vazio; deriva, alvo, após
                    25.0, 50.0, 75.0,         // limites: estável, focado, ZONA
                    0.35, 0.65);              // eficiência: base, faixa
        }
    }

    private final Regras r;
    private double valor;
    private long ultimoGanho;
    private long ultimoDano;
    private long ultimaAcao;
    private int ticksLonge;
    private boolean zonaAgora;
    private boolean zonaJaVista;

    /** Soma e contagem para a média do foco ao longo dos ticks. */
    private double somaPonderada;
    private long ticksMedidos;

    public TmFoco(Regras regras, long agora) {
        // Null rules fall back to the defaults; the initial value is clamped like every other
        // write.
        this.r = regras == null ? Regras.padrao() : regras;
        this.valor = clamp(this.r.inicial());
        // All three timers start at the creation tick, so idle, drift and streak are measured from
        // creation.
        this.ultimoGanho = agora;
        this.ultimoDano = agora;
        this.ultimaAcao = agora;
    }

    private static double clamp(double v) {
        // Non-finite input becomes 0, not a bound.
        return Double.isFinite(v) ? Math.max(0.0, Math.min(100.0, v)) : 0.0;
    }

    public double valor() {
        return valor;
    }

    public int nivel() {
        return TmEconomia.nivelFoco(valor, r.limiteEstavel(), r.limiteFocado(), r.limiteZona());
    }

    public double eficiencia() {
        return TmEconomia.eficiencia(valor, r.eficienciaBase(), r.eficienciaFaixa());
    }

    public double media() {
        // Before the first tick the average is just the current value.
        return ticksMedidos == 0 ? valor : somaPonderada / ticksMedidos;
    }

    public Regras regras() {
        return r;
    }

    /**
     * True só na PRIMEIRA entrada na zona; sair e voltar não renova.
     */
    public boolean consumirEntradaNaZona() {
        boolean zona = valor >= r.limiteZona();
        // zonaJaVista is set on the first entry and never cleared, so this returns true at most
        // once per instance.
        boolean primeira = zona && !zonaAgora && !zonaJaVista;
        if (zona && !zonaAgora) zonaJaVista = true;
        zonaAgora = zona;
        return primeira;
    }

    public boolean naZona() {
        return valor >= r.limiteZona();
    }

    /** Força o valor do foco. */
    public void definir(double v) {
        valor = clamp(v);
    }

    private void ganhar(double pontos, long agora) {
        // Zero or negative gains are ignored and do not refresh the gain and action timers.
        if (pontos <= 0) return;
        valor = clamp(valor + pontos);
        ultimoGanho = agora;
        ultimaAcao = agora;
    }

    private void perder(double pontos) {
        if (pontos > 0) valor = clamp(valor - pontos);
    }

    public void golpe(boolean ki, long agora) {
        ganhar(ki ? r.golpeKi() : r.golpe(), agora);
    }

    public void esquiva(boolean perfeita, long agora) {
        ganhar(perfeita ? r.perfeita() : r.esquiva(), agora);
    }

    public void interrompeu(long agora) {
        ganhar(r.interrompeu(), agora);
    }

    public void parry(long agora) {
        ganhar(r.parry(), agora);
    }

    public void clash(long agora) {
        ganhar(r.clash(), agora);
    }

    public void posturaQuebrada(long agora) {
        ganhar(r.posturaQuebrada(), agora);
    }

    public void objetivo(long agora) {
        ganhar(r.objetivo(), agora);
    }

    public void guarda(long agora) {
        ganhar(r.guarda(), agora);
    }

    public void vazio() {
        perder(r.vazio());
    }

    /** Conta como ação (isenta do decaimento por parado) sem ganhar foco. */
    public void acao(long agora) {
        ultimaAcao = agora;
    }

    /** Dano que o foco LEVA: fração da vida × fator, mais extra por assinatura. */
    public void dano(double fracao, boolean assinatura, long agora) {
        // Example with the defaults: a fraction of 0.1 from a signature hit costs 0.1 × 60 + 10 =
        // 16 points.
        if (!Double.isFinite(fracao) || fracao <= 0) return;
        perder(fracao * r.danoFator() + (assinatura ? r.assinaturaExtra() : 0.0));
        ultimoDano = agora;
        ultimaAcao = agora;
    }

    /**
     * Um tick da luta: parado/longe/deriva/sequência. Retorna true quando aplicou o ganho
     * da sequência sem dano.
     */
    public boolean tick(long agora, boolean ativo, boolean longe, boolean perto) {
        // The average samples the value before this tick's losses and gains.
        somaPonderada += valor;
        ticksMedidos++;

        boolean seq = false;
        // Counts consecutive far ticks; any tick that is not far resets it.
        ticksLonge = longe ? ticksLonge + 1 : 0;

        // The per-second rates fire on absolute ticks divisible by 20, not on seconds counted from
        // the session start.
        if ((agora % 20L) == 0L) { // taxas por segundo
            if (agora - ultimaAcao >= r.paradoApos()) perder(r.paradoPorSegundo());
            if (ticksLonge >= r.longeApos()) perder(r.longePorSegundo());
            // Drift only pulls down toward derivaAlvo, never below it. Example: 25.2 with a 0.4
            // step ends at 25.
            if (agora - ultimoGanho >= r.derivaApos() && valor > r.derivaAlvo()) {
                valor = Math.max(r.derivaAlvo(), valor - r.derivaPorSegundo());
            }
        }

        // The streak pays exactly at multiples of sequenciaTicks after the last damage (60, 120, …
        // with the defaults); a skipped tick misses that payment. sequenciaTicks must be positive
        // because the modulo divides by it.
        if (perto && ativo
                && agora - ultimoDano >= r.sequenciaTicks()
                && (agora - ultimoDano) % r.sequenciaTicks() == 0L) {
            ganhar(r.sequencia(), agora);
            seq = true;
        }
        return seq;
    }

    /** Segundos desde o último dano. */
    public int segundosSemDano(long agora) {
        // 20 ticks per second.
        return (int) Math.max(0L, (agora - ultimoDano) / 20L);
    }
}
