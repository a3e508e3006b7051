package com.dragonminez.champions.entrada.client.cena;

import com.dragonminez.champions.entrada.client.camera.EntradaCurvas;

import java.util.List;

/**
 * Client-side entrance state machine. It reacts to server states S_* and reports back with C_*
 * codes and effects through Efeitos.
 */
public final class MaquinaCliente {

    public static final byte S_SALAO = 0, S_SELECAO = 1, S_IDIOMA = 2, S_CRIACAO = 3,
            S_ENTRAR = 4, S_CHEGOU = 5, S_VOLTAR = 6, S_ERRO = 7;

    public static final byte C_PRONTO = 0, C_PULAR = 3, ERRO_DESLIGADA = 4;

    public static final double CORTINA_MIN = 1.8D, CORTINA_MAX = 8.0D, SALAO_LOGO = 4.4D;
    public static final double SEGURAR = 0.6D, ESPERA_MAX = 10.0D;

    public enum Fase {
        INATIVO, CORTINA, SALAO, IDIOMA, CRIACAO, SELECAO,
        NASCIMENTO, ENTRAR_PERSONAGEM, ENTRAR_SERVIDOR, VOLTAR_SALAO;

        public boolean cena() {
            return this == NASCIMENTO || this == ENTRAR_PERSONAGEM
                    || this == ENTRAR_SERVIDOR || this == VOLTAR_SALAO;
        }

        public boolean tela() {
            return this == IDIOMA || this == CRIACAO || this == SELECAO;
        }
    }

    public interface Efeitos {
        void enviar(byte codigo);
        void fase(Fase de, Fase para, double misturaCamera);
        void evento(String nome, boolean instantaneo);
        void fim();
    }

    private final Efeitos fx;

    private Fase fase = Fase.INATIVO;
    private double tf;
    private double segurar;
    private double espera;

    private EntradaCurvas.Cena cena;
    private int feitos;

    private boolean primeiraVez;
    private boolean rapida;
    private boolean reduzido;
    private boolean previa;
    private boolean logo;
    private boolean fraco;

    private boolean chegou;
    private boolean noSalao;
    private boolean pularEnviado;
    private boolean pulando;
    private boolean armada;
    private boolean esperando;

    private boolean soltouEspaco = true;

    private byte pendente = -1;

    public MaquinaCliente(Efeitos fx) {
        this.fx = fx;
    }

    public Fase fase() { return fase; }

    public <T> T telaParaRetomar(T atual, T telaDaFase, boolean mundoPronto) {
        return mundoPronto && fase.tela() && atual == null ? telaDaFase : null;
    }

    public double tf() { return tf; }
    public EntradaCurvas.Cena cena() { return cena; }

    public boolean primeiraVez() { return primeiraVez; }
    public boolean rapida() { return rapida; }
    public void rapida(boolean v) { rapida = v; }
    public boolean reduzido() { return reduzido; }
    public void reduzido(boolean v) { reduzido = v; }
    public boolean previa() { return previa; }
    public boolean fraco() { return fraco; }
    public void fraco(boolean v) { fraco = v; }
    public boolean logo() { return logo; }
    public boolean esperando() { return esperando; }
    public boolean pulando() { return pulando; }
    public boolean chegou() { return chegou; }
    /**
     * Hold progress for the skip key, from 0 to 1.
     */
    public double segurar() { return Math.min(1.0D, segurar / SEGURAR); }

    public void receber(byte s, boolean primeira, boolean rapidaSalva,
                        boolean previaAdmin, byte motivoErro) {
        switch (s) {
            case S_SALAO -> {
                // During the return scene this only releases the wait in passo. A new entrance
                // starts only from INATIVO.
                if (fase == Fase.VOLTAR_SALAO) { noSalao = true; return; }
                if (fase != Fase.INATIVO) return;

                primeiraVez = primeira;
                rapida = rapidaSalva;
                previa = previaAdmin;
                pendente = -1;
                fraco = false;
                ir(Fase.CORTINA, 0.01D);
            }
            case S_SELECAO, S_IDIOMA, S_CRIACAO -> {
                Fase alvo = s == S_SELECAO ? Fase.SELECAO : s == S_IDIOMA ? Fase.IDIOMA : Fase.CRIACAO;
                // Language and creation screens always count as a first time.
                primeiraVez = s == S_SELECAO ? primeira : true;
                // While the curtain, the hall or the return scene is running, the screen is
                // deferred in pendente. During the other scenes it is ignored.
                if (fase == Fase.CORTINA || fase == Fase.SALAO || fase == Fase.VOLTAR_SALAO) {
                    pendente = s;
                } else if (fase.tela() || fase == Fase.INATIVO) {
                    if (fase != alvo) ir(alvo, -1.0D);
                }
            }
            case S_ENTRAR -> {
                if (fase.cena() || fase == Fase.INATIVO) return;
                chegou = false;
                pularEnviado = false;
                pulando = false;
                // Coming from character creation, the birth scene plays before the character
                // entry.
                ir(fase == Fase.CRIACAO ? Fase.NASCIMENTO : Fase.ENTRAR_PERSONAGEM, -1.0D);
            }
            case S_CHEGOU -> {
                chegou = true;
                if (fase == Fase.NASCIMENTO || fase == Fase.ENTRAR_PERSONAGEM) {
                    pularEnviado = true;
                    ir(Fase.ENTRAR_SERVIDOR, -1.0D);
                    // The server already reports arrival, so the scene jumps straight to the cloud
                    // part.
                    saltarParaNuvem();
                } else if (fase == Fase.ENTRAR_SERVIDOR) {
                    if (!armada) { pularEnviado = true; saltarParaNuvem(); }
                } else if (fase != Fase.INATIVO && fase != Fase.VOLTAR_SALAO) {
                    terminar();
                }
            }
            case S_VOLTAR -> {
                if (fase != Fase.INATIVO) return;
                noSalao = false;
                pulando = false;
                pendente = -1;
                primeiraVez = false;
                previa = false;
                ir(Fase.VOLTAR_SALAO, -1.0D);
            }
            case S_ERRO -> {
                // Only the disabled-entrance error ends the machine; other errors are ignored.
                if (motivoErro != ERRO_DESLIGADA || fase == Fase.INATIVO) break;
                terminar();
            }
            default -> {}
        }
    }

    public void passo(double dt, boolean chunksOk, boolean espaco) {
        if (fase == Fase.INATIVO) {
            segurar = 0;
            return;
        }

        boolean pulavel = fase == Fase.CORTINA || fase == Fase.SALAO || fase.cena();
        // Holding space for SEGURAR = 0.6 s skips once. The key must be released before it can
        // skip again. A released meter drains three times faster: 0.3 s held drains in 0.1 s.
        if (espaco && pulavel && soltouEspaco) {
            segurar += dt;
            if (segurar >= SEGURAR) { segurar = 0; soltouEspaco = false; pular(); return; }
        } else {
            segurar = Math.max(0, segurar - dt * 3.0D);
        }
        if (!espaco) soltouEspaco = true;

        // Time stops here until arrival (server scene) or the hall signal (return scene), with
        // chunks ready. After ESPERA_MAX = 10 s it goes on anyway.
        if (esperando) {
            espera += dt;
            boolean solto = fase == Fase.ENTRAR_SERVIDOR ? chegou : noSalao;
            if (!solto || !chunksOk) {
                if (espera < ESPERA_MAX) return;
            }

            esperando = false;
            if (pulando) { acabarCena(); return; }
        }

        tf += dt;
        switch (fase) {
            case CORTINA -> {
                // Opens after at least 1.8 s once chunks are ready, or after 8 s regardless. fraco
                // records an opening without chunks.
                if ((chunksOk && tf >= CORTINA_MIN) || tf >= CORTINA_MAX) {
                    fraco |= !chunksOk;
                    abrirSalao();
                }
            }
            case SALAO -> {
                // The deferred screen waits for the logo to run SALAO_LOGO = 4.4 s, and never
                // opens in preview.
                if (pendente >= 0 && (!logo || tf >= SALAO_LOGO) && !previa) aplicarPendente();
            }
            default -> {}
        }

        if (fase.cena()) eventos();
    }

    private void eventos() {
        Fase f = fase;
        // Time is clamped at the start of palco_b, and the wait is armed only once per phase.
        if ((f == Fase.ENTRAR_SERVIDOR || f == Fase.VOLTAR_SALAO)
                && !armada && tf >= inicioPalcoB()) {
            tf = inicioPalcoB();
            armarEspera();
        }
        List<EntradaCurvas.Evento> ev = cena.eventos();
        while (feitos < ev.size() && tf >= ev.get(feitos).t()) {
            evento(ev.get(feitos++).nome(), false);
            // An event such as fim may change the phase, and ir resets feitos and cena, so the
            // loop must stop.
            if (fase != f) return;
        }
    }

    private void armarEspera() {
        armada = true;
        esperando = true;
        espera = 0;
        if (fase == Fase.ENTRAR_SERVIDOR && !pularEnviado) {
            pularEnviado = true;
            fx.enviar(C_PULAR);
        }
    }

    /**
     * Skipped events replay silently up to tf, but fim is held back so the scene cannot end before
     * the wait.
     */
    private void saltarParaNuvem() {
        double h = inicioPalcoB();
        if (tf < h) tf = h;
        List<EntradaCurvas.Evento> ev = cena.eventos();
        while (feitos < ev.size() && ev.get(feitos).t() <= tf
                && !"fim".equals(ev.get(feitos).nome())) {
            evento(ev.get(feitos++).nome(), true);
        }
        if (!armada) armarEspera();
    }

    /**
     * Start of the palco_b shot, or the whole duration if there is none; 0 with no scene.
     */
    public double inicioPalcoB() {
        if (cena == null) return 0;
        for (EntradaCurvas.Plano p : cena.planos()) {
            if ("palco_b".equals(p.nome())) return p.de();
        }
        return cena.dur();
    }

    private void evento(String nome, boolean mudo) {
        // C_PULAR is sent at most once per entry, on the first audible nuvens or cobre event.
        if (!mudo && fase == Fase.ENTRAR_SERVIDOR && pularEnviado == false
                && ("nuvens".equals(nome) || "cobre".equals(nome))) {
            pularEnviado = true;
            fx.enviar(C_PULAR);
        }
        if ("fim".equals(nome)) { fimDaCena(); return; }
        fx.evento(nome, mudo);
    }

    private void fimDaCena() {
        switch (fase) {
            case NASCIMENTO -> ir(Fase.ENTRAR_PERSONAGEM, -1.0D);
            case ENTRAR_PERSONAGEM -> ir(Fase.ENTRAR_SERVIDOR, -1.0D);
            case ENTRAR_SERVIDOR -> terminar();
            case VOLTAR_SALAO -> {
                fx.enviar(C_PRONTO);
                byte p = pendente;
                pendente = -1;
                // Without a deferred screen the return lands on selection.
                ir(p == S_IDIOMA ? Fase.IDIOMA : p == S_CRIACAO ? Fase.CRIACAO : Fase.SELECAO,
                        0.01D);
            }
            default -> {}
        }
    }

    private void terminar() {
        esperando = false;
        ir(Fase.INATIVO, -1.0D);
        fx.fim();
    }

    public void pular() {
        switch (fase) {
            case CORTINA -> abrirSalao();
            case SALAO -> {
                if (previa) { terminar(); return; }
                logo = false;
                if (pendente >= 0) aplicarPendente();
            }
            case NASCIMENTO, ENTRAR_PERSONAGEM -> {
                pulando = true;
                if (chegou) pularEnviado = true;
                ir(Fase.ENTRAR_SERVIDOR, 0.01D);
                saltarParaNuvem();
            }
            // The first skip jumps to the clouds. Once armed and no longer waiting, the rest runs
            // at once. While waiting, pulando makes passo finish the scene when it is released.
            case ENTRAR_SERVIDOR, VOLTAR_SALAO -> {
                pulando = true;
                if (!armada) { saltarParaNuvem(); return; }
                if (!esperando) acabarCena();
            }
            default -> {}
        }
    }

    private void acabarCena() {
        Fase f = fase;
        tf = cena.dur();
        // fim can move to the next phase; the loop stops there.
        while (fase == f && feitos < cena.eventos().size()) {
            evento(cena.eventos().get(feitos++).nome(), true);
        }
    }

    private void abrirSalao() {
        fx.enviar(C_PRONTO);
        // The logo is skipped only for a saved quick entry that is not the first time and not a
        // preview.
        logo = previa || !rapida || primeiraVez;
        ir(Fase.SALAO, 0.01D);
        if (!logo && pendente >= 0) aplicarPendente();
    }

    private void aplicarPendente() {
        byte p = pendente;
        pendente = -1;
        ir(p == S_IDIOMA ? Fase.IDIOMA : p == S_CRIACAO ? Fase.CRIACAO : Fase.SELECAO,
                logo ? -1.0D : 0.01D);
    }

    private void ir(Fase para, double mistura) {
        Fase de = fase;
        fase = para;
        tf = 0;
        feitos = 0;
        armada = false;
        esperando = false;
        // Only phases that are scenes get curves. ENTRAR_PERSONAGEM is the only one whose choice
        // depends on rapida.
        cena = switch (para) {
            case NASCIMENTO -> EntradaCurvas.escolher("nascimento", reduzido, false);
            case ENTRAR_PERSONAGEM -> EntradaCurvas.escolher("entrar_personagem", reduzido, rapida);
            case ENTRAR_SERVIDOR -> EntradaCurvas.escolher("entrar_servidor", reduzido, false);
            case VOLTAR_SALAO -> EntradaCurvas.escolher("voltar_salao", reduzido, false);
            default -> null;
        };
        fx.fase(de, para, mistura);
    }
}
