package com.dragonminez.champions.novidades.cliente;

/** Estado da tela do trailer: vídeo, tela final e fim, com pulo por Shift segurado. */
public final class TrailerFluxo {

    /**
     * Shift must be held this long for barra to reach 1.
     */
    public static final long SEGURAR_MS = 1000;
    /* quanto tempo a dica aparece ao abrir e após cada tecla ou clique */
    public static final long DICA_INICIO_MS = 4000;
    public static final long DICA_TOQUE_MS = 3000;
    /* a tela final fecha sozinha após este tempo */
    public static final long FINAL_SOZINHO_MS = 20000;
    /* folga do vigia além da duração do vídeo */
    public static final long VIGIA_EXTRA_MS = 30000;
    /**
     * With no image this long after opening, the screen ends as sem-imagem.
     */
    public static final long SEM_IMAGEM_MS = 5000;
    public static final long FADE_PULO_MS = 200;
    /* o vídeo é dado por terminado este tanto antes da duração declarada */
    public static final double CAUDA_S = 0.5;
    /* duração declarada acima disto é cortada */
    public static final double DURACAO_MAX_S = 300;

    /* códigos de tecla do GLFW */
    public static final int ESC = 256;
    public static final int ENTER = 257;
    public static final int KP_ENTER = 335;
    public static final int ESPACO = 32;
    public static final int SHIFT_E = 340;
    public static final int SHIFT_D = 344;

    public enum Modo {SELECAO, AGORA}

    public enum Fase {VIDEO, FINAL, FIM}

    private final Modo modo;
    private final long abertoMs;
    /* 60 s quando a duração não é válida: com 0 o vigia fecharia a tela cedo demais */
    private final double duracaoS;

    private Fase fase = Fase.VIDEO;
    private boolean shiftEvento;
    /* Shift já segurado ao abrir não conta: é preciso soltar antes de segurar pra pular */
    private boolean shiftLiberado;
    private boolean segurando;
    private long shiftDesdeMs;
    private long finalDesdeMs;
    private long dicaAteMs;
    private boolean pulou;
    private String motivo = "";

    public TrailerFluxo(Modo modo, long abertoMs, double duracaoS) {
        this.modo = modo == null ? Modo.SELECAO : modo;
        this.abertoMs = abertoMs;
        // NaN, 0 or negative become 60. 500 is cut to 300.
        this.duracaoS = duracaoS > 0 && Double.isFinite(duracaoS)
                ? Math.min(duracaoS, DURACAO_MAX_S) : 60;
        this.dicaAteMs = abertoMs + DICA_INICIO_MS;
    }

    public Modo modo() {
        return modo;
    }

    public Fase fase() {
        return fase;
    }

    public boolean acabou() {
        return fase == Fase.FIM;
    }

    public boolean pulou() {
        return pulou;
    }

    /* por que a tela acabou */
    public String motivo() {
        return motivo;
    }

    public long finalDesdeMs() {
        return finalDesdeMs;
    }

    public long limiteMs() {
        // Example: a 120 s duration gives 150000 ms.
        return (long) (duracaoS * 1000) + VIGIA_EXTRA_MS;
    }

    /* último instante em que o vídeo ainda conta como tocando */
    public double fimDoVideo() {
        // Never below 1 s. A 0.8 s video still ends at 1.
        return Math.max(1, duracaoS - CAUDA_S);
    }

    public boolean mostraDica(long agoraMs) {
        return fase == Fase.VIDEO && (agoraMs < dicaAteMs || segurando);
    }

    public float barra(long agoraMs) {
        return fase == Fase.VIDEO ? TrailerRelogio.barra(segurando, shiftDesdeMs, agoraMs, SEGURAR_MS) : 0;
    }

    /* mexer o mouse mantém a dica por pelo menos mais um segundo e meio */
    public void mexeu(long agoraMs) {
        dicaAteMs = Math.max(dicaAteMs, agoraMs + 1500);
    }

    /* Shift marca o segurar; na tela final Enter, Espaço e Esc continuam; no modo AGORA Esc sai
       do vídeo. Toda tecla é consumida. */
    public boolean tecla(int codigo, long agoraMs) {
        // Any key restarts the hint timer, including keys that change nothing else.
        dicaAteMs = agoraMs + DICA_TOQUE_MS;
        if (codigo == SHIFT_E || codigo == SHIFT_D) {
            shiftEvento = true;
            return true;
        }
        if (fase == Fase.FINAL && (codigo == ENTER || codigo == KP_ENTER || codigo == ESPACO || codigo == ESC)) {
            acabar(pulou ? "shift+continuar" : "continuar");
            return true;
        }
        if (fase == Fase.VIDEO && codigo == ESC && modo == Modo.AGORA) {
            acabar("esc");
            return true;
        }
        // Every key is reported as consumed, even when nothing happened.
        return true;
    }

    /* soltar o Shift zera o segurar e libera um novo */
    public void soltou(int codigo) {
        if (codigo == SHIFT_E || codigo == SHIFT_D) {
            shiftEvento = false;
            segurando = false;
            shiftLiberado = true;
        }
    }

    public void clique(boolean noControle, long agoraMs) {
        dicaAteMs = agoraMs + DICA_TOQUE_MS;
        if (fase == Fase.FINAL && noControle) {
            acabar(pulou ? "shift+continuar" : "continuar");
        }
    }

    /* chamada a cada quadro: trata erro, falta de imagem, pulo por Shift e fim do vídeo */
    public void quadro(long agora, double tempoVideo, boolean clicouControle, boolean temImagem,
                       boolean temInicio, Throwable erro, boolean teclaFisica) {
        if (fase != Fase.VIDEO) return;
        if (erro != null) {
            acabar("erro:" + erro);
            return;
        }
        /* sem imagem depois do prazo, desiste */
        if (!temImagem && agora - abertoMs > SEM_IMAGEM_MS) {
            acabar("sem-imagem");
            return;
        }
        // One frame with Shift neither held nor signalled is enough to release it.
        if (!teclaFisica && !shiftEvento) shiftLiberado = true;
        boolean segurandoAgora = shiftLiberado && (shiftEvento || teclaFisica);
        // The start time is taken only on the rising edge, so barra grows while the key stays
        // down.
        if (segurandoAgora && !segurando) shiftDesdeMs = agora;
        segurando = segurandoAgora;
        /* segurou o Shift o bastante: pula pra tela final */
        if (barra(agora) >= 1.0f) {
            irParaFinal(agora, true);
            return;
        }
        /* fim do vídeo alcançado */
        if (clicouControle && (tempoVideo >= fimDoVideo() || temInicio && tempoVideo > 1)) {
            irParaFinal(agora, false);
        }
    }

    /* vigia: fecha se passar do limite ou se a tela final ficar parada tempo demais */
    public void tique(long agoraMs) {
        if (fase == Fase.FIM) return;
        // The limit counts from opening, in both VIDEO and FINAL.
        if (agoraMs - abertoMs > limiteMs()) {
            acabar("vigia");
            return;
        }
        if (fase == Fase.FINAL && agoraMs - finalDesdeMs > FINAL_SOZINHO_MS) {
            acabar("final-sozinho");
        }
    }

    public void falha(String detalhe) {
        acabar("erro:" + detalhe);
    }

    public void fechadaPorFora() {
        acabar("fechada");
    }

    private void irParaFinal(long agora, boolean porTerShift) {
        fase = Fase.FINAL;
        finalDesdeMs = agora;
        segurando = false;
        pulou = porTerShift;
    }

    private void acabar(String porque) {
        // The first reason wins. Later calls are ignored.
        if (fase == Fase.FIM) return;
        fase = Fase.FIM;
        motivo = porque == null ? "" : porque;
    }
}
