package com.dragonminez.champions.salas.cortina;

/** Decisao da cortina: quando fechar, quando soltar, quando desistir. */
public final class CortinaMente {

    /** Duracao da rampa de fechar. */
    public static final long FECHA_MS = 450;
    /** Duracao da rampa de abrir, um pouco mais lenta que a de fechar. */
    public static final long ABRE_MS = 600;
    /** Limite da espera por resposta depois do envio. */
    public static final long ESPERA_MAX_MS = 3000;
    /** Tempo minimo apos a chegada antes de abrir, quando o cliente ja esta pronto. */
    public static final long PRONTO_MIN_MS = 120;
    /** Tempo maximo apos a chegada antes de abrir, pronto ou nao. */
    public static final long PRONTO_MAX_MS = 2500;
    /** Folga somada a saida prevista para formar o prazo. */
    public static final long SAIDA_FOLGA_MS = 2500;
    /** Margem para comecar a fechar antes da saida prevista. */
    public static final long SAIDA_MARGEM_MS = 80;
    /** Teto de cobertura: passado disso, a cortina abre de qualquer jeito. */
    public static final long TETO_MS = 7000;

    /**
     * Usual cycle: LIVRE, FECHANDO, ESPERANDO, CHEGOU, ABRINDO, back to LIVRE. ABRINDO counts as
     * free for new requests.
     */
    public enum Fase { LIVRE, FECHANDO, ESPERANDO, CHEGOU, ABRINDO }

    /**
     * What passo reports for the caller to act on in the current tick.
     */
    public enum Evento { NADA, ENVIAR, ABRIU }

    private Fase fase = Fase.LIVRE;
    /** Quando a fase atual comecou (base das curvas). */
    private long desde;
    /** Momento a partir do qual a tela esta totalmente coberta. 0 quando nao esta. */
    private long cobertaDesde;
    /**
     * When envio ran. 0 means it has not run since the last fechar or zerar.
     */
    private long enviadoEm;
    private long chegouEm;
    /** Prazo limite da espera atual. */
    private long prazo;
    /** Nivel de onde a fase comecou, para nao "pular" se o evento interromper um fade. */
    private float nivelInicio;
    private Runnable envio;
    /** Quando a saida prevista deve comecar a fechar; Long.MIN_VALUE sem previsao. */
    private long saidaEm = Long.MIN_VALUE;
    private String motivo = "";
    private boolean corte;

    public Fase fase() {
        return fase;
    }

    /** Por que a cortina esta fechando/fechou. */
    public String motivo() {
        return motivo;
    }

    /** True quando a chegada veio sem cortina armada (corte seco). */
    public boolean corte() {
        return corte;
    }

    /** Intensidade da cortina agora: 0 = tela livre, 1 = mundo totalmente invisivel. */
    public float nivel(long agora) {
        return switch (fase) {
            case LIVRE -> 0f;
            // rampa por tempo
            case FECHANDO -> {
                // Float division avoids integer truncation. Math.min holds the ramp at 1 once
                // FECHA_MS has passed.
                float t = Math.min(1f, (agora - desde) / (float) FECHA_MS);
                // Starts from nivelInicio so an interrupted fade does not jump. From 0.4 at t=0.5
                // this gives 0.4+0.6*0.5=0.7.
                yield nivelInicio + (1f - nivelInicio) * suave(t);
            }
            case ESPERANDO, CHEGOU -> 1f;
            case ABRINDO -> {
                float t = Math.min(1f, (agora - desde) / (float) ABRE_MS);
                // Scales down from the level where opening began. From 1 at t=0.5 this gives 0.5.
                yield nivelInicio * (1f - suave(t));
            }
        };
    }

    /** Cortina fechando ou fechada. */
    public boolean cobrindo() {
        return fase == Fase.FECHANDO || fase == Fase.ESPERANDO || fase == Fase.CHEGOU;
    }

    public boolean segurandoCena() {
        return cobrindo();
    }

    /**
     * Pede para fechar e guarda o envio: ele so dispara quando a cortina terminar de fechar.
     * False se a cortina ja esta fechando ou fechada.
     */
    public boolean pedir(long agora, Runnable quandoTapar) {
        // ABRINDO is accepted, so a new request reverses an opening fade midway.
        if (fase != Fase.LIVRE && fase != Fase.ABRINDO) return false;
        fechar(agora, "pedido");
        this.envio = quandoTapar;
        return true;
    }

    /**
     * Registra uma saida prevista para daqui a {@code ms}: a cortina comeca a fechar a tempo de
     * estar coberta nela, e o prazo ganha uma folga.
     */
    public void preverSaida(long agora, long ms) {
        if (fase != Fase.LIVRE && fase != Fase.ABRINDO) return;
        // Example: ms=1000 at agora=0 starts closing at 1000-450-80=470 with prazo 3500. A
        // negative ms counts as 0, so closing starts on the next LIVRE tick.
        saidaEm = agora + Math.max(0L, ms) - FECHA_MS - SAIDA_MARGEM_MS;
        // A forecast close has no envio, so ESPERANDO keeps this prazo instead of one set from a
        // send.
        prazo = agora + Math.max(0L, ms) + SAIDA_FOLGA_MS;
    }

    /** Saida cancelada: esquece a previsao. So desarma a medicao, nunca uma fase em andamento. */
    public void esquecerSaida() {
        saidaEm = Long.MIN_VALUE;
    }

    public boolean saidaPrevista() {
        return saidaEm != Long.MIN_VALUE;
    }

    /**
     * O jogador chegou. Sem cortina armada (ou abrindo) e um corte seco; em todo caso a cortina
     * passa a fase CHEGOU e a saida prevista e esquecida.
     */
    public void viagem(long agora) {
        if (fase == Fase.LIVRE || fase == Fase.ABRINDO) {
            corte = true;
            cobertaDesde = agora;
            motivo = "reacao";
        } else if (fase == Fase.FECHANDO && this.envio == null) {
            motivo = "saida";
        }
        // Arrival drops a pending envio, so it never runs once the player is already there.
        this.envio = null;
        this.saidaEm = Long.MIN_VALUE;
        fase = Fase.CHEGOU;
        this.chegouEm = agora;
        this.desde = agora;
        // se a cobertura ainda nao tinha comeco, ela comeca agora
        if (cobertaDesde == 0) cobertaDesde = agora;
    }

    /** Resposta sem viagem: se o envio ja foi feito e se esperava, abre. */
    public void respostaSemViagem(long agora) {
        // enviadoEm > 0 means envio really ran. A forecast close without envio keeps waiting for
        // arrival or prazo.
        if (fase == Fase.ESPERANDO && envio == null && enviadoEm > 0) abrir(agora, "recusado");
    }

    /** O jogo comecou aqui (sem viagem): abre se estava esperando. */
    public void comecouAqui(long agora) {
        if (fase == Fase.ESPERANDO) abrir(agora, "aqui");
    }

    /** Cancela tudo e abre na hora. O envio nao roda. */
    public void soltar(long agora, String motivo) {
        saidaEm = Long.MIN_VALUE;
        envio = null;
        // When already LIVRE or ABRINDO there is nothing to open; a running fade just continues.
        if (fase != Fase.LIVRE && fase != Fase.ABRINDO) abrir(agora, motivo);
    }

    /** Limpa o estado sem animacao. */
    public void zerar() {
        fase = Fase.LIVRE;
        envio = null;
        saidaEm = Long.MIN_VALUE;
        nivelInicio = 0;
        cobertaDesde = 0;
        chegouEm = 0;
        enviadoEm = 0;
        motivo = "";
        corte = false;
    }

    /**
     * Avanca a maquina. {@code pronto}: o cliente ja esta pronto para mostrar a cena. Devolve o
     * que aconteceu neste tick para o orquestrador atuar.
     */
    public Evento passo(long agora, boolean pronto) {
        // saida prevista chegou: comeca a fechar sem envio
        if (fase == Fase.LIVRE && saidaEm != Long.MIN_VALUE && agora >= saidaEm) {
            // Cleared before fechar, so the forecast triggers only once.
            saidaEm = Long.MIN_VALUE;
            fechar(agora, "saida");
            envio = null;
        }
        // Checked before the phase switch, so no phase stays covered past TETO_MS (7000 ms).
        // During FECHANDO, cobertaDesde may still lie in the future.
        if (cobrindo() && cobertaDesde > 0 && agora - cobertaDesde >= TETO_MS) {
            abrir(agora, "teto");
            return Evento.ABRIU;
        }
        return switch (fase) {
            case FECHANDO -> {
                if (agora - desde >= FECHA_MS) {
                    fase = Fase.ESPERANDO;
                    desde = agora;
                    if (envio != null) {
                        // Phase moved and envio cleared before running it, so it runs at most
                        // once, even if it throws.
                        Runnable tapado = envio;
                        envio = null;
                        enviadoEm = agora;
                        // o prazo nasce do envio, nao do fechamento
                        prazo = agora + ESPERA_MAX_MS;
                        try {
                            tapado.run();
                        } catch (RuntimeException falhou) {
                            // A failing envio opens at once instead of waiting for the prazo.
                            abrir(agora, "falhou");
                            yield Evento.ABRIU;
                        }
                        yield Evento.ENVIAR;
                    }
                }
                yield Evento.NADA;
            }
            case ESPERANDO -> {
                if (agora >= prazo) {
                    abrir(agora, "sem_resposta");
                    yield Evento.ABRIU;
                }
                yield Evento.NADA;
            }
            case CHEGOU -> {
                long escoado = agora - chegouEm;
                // A ready client opens after 120 ms. Otherwise it opens at 2500 ms regardless.
                if ((pronto && escoado >= PRONTO_MIN_MS) || escoado >= PRONTO_MAX_MS) {
                    abrir(agora, pronto ? "pronto" : "pronto_max");
                    yield Evento.ABRIU;
                }
                yield Evento.NADA;
            }
            case ABRINDO -> {
                if (agora - desde >= ABRE_MS) {
                    fase = Fase.LIVRE;
                    nivelInicio = 0;
                }
                yield Evento.NADA;
            }
            default -> Evento.NADA;
        };
    }

    /** Ha quanto tempo a tela esta coberta (0 = nao esta). */
    public long cobertaHa(long agora) {
        return cobertaDesde == 0 ? 0 : agora - cobertaDesde;
    }

    // -------- internos --------

    private void fechar(long agora, String motivo) {
        // Proportional to what is left to cover. Level 0.5 gives round(0.5*450)=225, so
        // cobertaDesde becomes agora+225.
        long aFechar = Math.round((1f - nivel(agora)) * FECHA_MS);
        // Read before the phase changes, because nivel depends on the current phase.
        nivelInicio = nivel(agora);
        fase = Fase.FECHANDO;
        desde = agora;
        /* a cobertura so comeca quando o resto do fade terminar */
        this.cobertaDesde = agora + aFechar;
        this.enviadoEm = 0;
        this.motivo = motivo;
        this.corte = false;
    }

    private void abrir(long agora, String motivo) {
        nivelInicio = nivel(agora);
        // At or below 0.001 nothing visible remains to fade, so it goes straight to LIVRE.
        fase = nivelInicio <= 0.001f ? Fase.LIVRE : Fase.ABRINDO;
        desde = agora;
        envio = null;
        // Coverage ends now, so the teto no longer applies and cobertaHa returns 0.
        cobertaDesde = 0;
        this.motivo = motivo;
    }

    /** Ease-in-out (smoothstep), limitado a 0..1. */
    public static float suave(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        // 3t²-2t³. t=0.5 gives 0.5, and t=0.25 gives 0.15625.
        return t * t * (3f - 2f * t);
    }
}
