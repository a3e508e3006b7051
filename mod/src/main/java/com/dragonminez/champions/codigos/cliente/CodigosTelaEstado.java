package com.dragonminez.champions.codigos.cliente;

import com.dragonminez.champions.codigos.comum.CodigoTexto;

import java.util.ArrayList;
import java.util.List;

/** Estado puro da tela de códigos: guarda o formulário, os botões e a animação da revelação. */
public final class CodigosTelaEstado {

    public static final int MAX = 32;
    public static final int REVELA_TITULO = 60;
    /** Início dos cartões; cada cartão seguinte soma REVELA_PASSO. */
    public static final int REVELA_CARTOES = 420;
    public static final int REVELA_PASSO = 110;
    public static final int REVELA_CARTAO = 260;
    /** Tempo após o último cartão até a revelação terminar. */
    public static final int REVELA_CONTA = 700;
    public static final int REVELA_BOTOES = 300;
    /** Quanto a tela leva pra abrir. */
    public static final int ENTRADA_MS = 220;
    public static final int SAIDA_MS = 120;
    public static final int TREMOR_MS = 360;
    /** Tempo mínimo no "conferindo": a resposta que chega antes é retida até aqui. */
    public static final int CONFERE_MIN_MS = 500;
    public static final int SEM_RESPOSTA_MS = 9_000;

    public enum Aba { RESGATAR, HISTORICO }

    public enum Fase { DIGITANDO, CONFERINDO, ERRO, SUCESSO }

    public enum Foco { CAMPO, BOTAO, ABA_RESGATAR, ABA_HISTORICO, RECEBER, FECHAR }

    /** O que a Screen tem que fazer de verdade (som, mandar pacote, fechar). Consumido uma vez. */
    public enum Evento {
        TECLA, RECUSA_TECLA, ENVIAR, ERRO, SUCESSO, CARTAO, ABA,
        PEDIR_HISTORICO, RECEBER, FECHAR,
    }

    public boolean ativo = true;
    public Aba aba = Aba.RESGATAR;
    public long abaDesde;
    public Fase fase = Fase.DIGITANDO;
    public long faseDesde;
    public Foco foco = Foco.CAMPO;
    public boolean focoVisivel; // só aparece em navegação por teclado

    private final StringBuilder codigo = new StringBuilder();
    public boolean tudoSelecionado; // próxima tecla substitui

    public long ultimaTecla;
    public String erro = "";   // CURTO, SEM_RESPOSTA, ERRO ou o status vindo do servidor
    public String cond = "";
    public String valor = "";
    /** Quando a espera termina. */
    public long esperaAte;
    public CodigosVisao.Linha resgate;
    public boolean premioDireto;
    private int cartoesTocados;
    public boolean pulou;
    private long respostaGuardadaEm;
    private CodigosVisao.Resultado respostaGuardada;

    public final List<CodigosVisao.Linha> historico = new ArrayList<>();
    public boolean historicoCarregado;
    public int pendentes;
    public float rolagem;
    public float rolagemAlvo;
    public long recebeuEm;
    /**
     * Starting far in the past lets the first receber pass the 2600 ms limit right away.
     */
    public long pediuReceberEm = -100_000L;
    /** >=0 enquanto a tela fecha. */
    public long fechandoDesde = -1L;

    /** Quando o código preenchido por fora é enviado sozinho; -1 se nada estiver agendado. */
    private long autoEnviarEm = -1L;
    private final List<Evento> eventos = new ArrayList<>();
    private String pedido; // pedido automático pendente (ver pedidoAutomatico()), consumido uma vez

    public CodigosTelaEstado(long agora) {
        this.abriuEm = agora;
        this.faseDesde = agora;
        this.abaDesde = agora;
    }

    public final long abriuEm;
    public boolean reduzido; // movimento reduzido: sem animações

    public String texto() {
        return codigo.toString();
    }

    public List<Evento> drenarEventos() {
        // Copying before clearing delivers each event exactly once. The empty case returns a
        // shared immutable list.
        if (eventos.isEmpty()) return List.of();
        List<Evento> e = new ArrayList<>(eventos);
        eventos.clear();
        return e;
    }

    // -------------------------------------------------------------- entrada

    public boolean podeDigitar() {
        return ativo && aba == Aba.RESGATAR
                && (fase == Fase.DIGITANDO || fase == Fase.ERRO) && fechandoDesde < 0;
    }

    public void digitar(String recebido, long agora) {
        if (!podeDigitar()) return;
        // Only the room left under MAX is offered to the filter.
        String aceito = CodigoTexto.filtrarDigitado(recebido, tudoSelecionado ? MAX : MAX - codigo.length());
        if (aceito.isEmpty()) {
            // digitação perdida fica marcada, não some em silêncio
            if (recebido != null && !recebido.isBlank() && !recebido.matches("[\\s\\-_.]+")) {
                eventos.add(Evento.RECUSA_TECLA);
            }
            return;
        }
        if (tudoSelecionado) {
            codigo.setLength(0);
            tudoSelecionado = false;
        }
        codigo.append(aceito);
        mexeu(agora);
        eventos.add(Evento.TECLA);
    }

    public void apagar(boolean palavra, long agora) {
        if (!podeDigitar() || codigo.length() == 0) return;
        // Word deletion, or a selection, clears the whole field.
        if (palavra || tudoSelecionado) codigo.setLength(0);
        else codigo.setLength(codigo.length() - 1);
        tudoSelecionado = false;
        mexeu(agora);
        eventos.add(Evento.TECLA);
    }

    public void selecionarTudo() {
        if (podeDigitar() && codigo.length() > 0) tudoSelecionado = true;
    }

    private void mexeu(long agora) {
        ultimaTecla = agora;
        foco = Foco.CAMPO;
        // mexer no campo sai sozinho do erro (o aviso some na hora da digitação)
        if (fase == Fase.ERRO && agora >= esperaAte) {
            fase = Fase.DIGITANDO;
            faseDesde = agora;
            erro = "";
        }
    }

    /** Preenche o campo vindo de fora e agenda o envio sozinho. */
    public void preencher(String recebido, long agora) {
        codigo.setLength(0);
        codigo.append(CodigoTexto.filtrarDigitado(recebido, MAX));
        if (codigo.length() >= 4) {
            // For example, at agora=1000 the send fires at 1480: after the 220 ms opening plus 260
            // ms. Codes under 4 characters are only filled in, never sent.
            autoEnviarEm = agora + ENTRADA_MS + 260;
        }
    }

    // -------------------------------------------------------------- envio

    public long esperaRestanteMs(long agora) {
        return Math.max(0L, esperaAte - agora);
    }

    public boolean podeEnviar(long agora) {
        return podeDigitar() && codigo.length() > 0 && agora >= esperaAte;
    }

    /** Leva a digitação pra conferindo. Devolve o que mandar pro servidor, ou null se não dá. */
    public String enviar(long agora) {
        if (!podeEnviar(agora)) return null;
        if (codigo.length() < 4) {
            // código curto falha aqui mesmo, sem ir ao servidor
            falhar("CURTO", "", "", 0, agora);
            return null;
        }
        fase = Fase.CONFERINDO;
        faseDesde = agora;
        tudoSelecionado = false;
        respostaGuardada = null;
        eventos.add(Evento.ENVIAR);
        return codigo.toString();
    }

    private void falhar(String motivo, String c, String v, long esperaS, long agora) {
        fase = Fase.ERRO;
        faseDesde = agora;
        erro = motivo;
        cond = c;
        valor = v;
        // The wait comes in seconds and the deadline is kept in ms; 0 means no wait. For example,
        // esperaS=30 at 5000 gives 35000.
        esperaAte = esperaS > 0 ? agora + esperaS * 1000 : 0;
        foco = Foco.CAMPO;
        // com texto no campo, a primeira tecla substitui tudo (menos em ESPERE e CURTO)
        tudoSelecionado = !("ESPERE".equals(motivo) || "CURTO".equals(motivo)) && codigo.length() > 0;
        eventos.add(Evento.ERRO);
    }

    // -------------------------------------------------------------- resposta

    public void recebeu(CodigosVisao.Resultado resp, long agora) {
        if (resp == null) return;
        pendentes = resp.pendentes;
        if (fase != Fase.CONFERINDO) {
            // resultado que chegou fora da espera: só revela direto se o campo está vazio
            if ("SUCESSO".equals(resp.status) && resp.resgate != null
                    && fase == Fase.DIGITANDO && codigo.length() == 0) {
                revelar(resp.resgate, true, agora);
            }
            return;
        }
        if (agora - faseDesde < CONFERE_MIN_MS) {
            // o conferindo dura o tempo mínimo; a resposta retida é aplicada ao fim
            respostaGuardada = resp;
            // For example, a send at 1000 whose reply arrives at 1200 is held. It is applied by
            // the first passo at or after 1500.
            respostaGuardadaEm = faseDesde + CONFERE_MIN_MS;
            return;
        }
        aplicar(resp, agora);
    }

    private void aplicar(CodigosVisao.Resultado resp, long agora) {
        respostaGuardada = null;
        if ("SUCESSO".equals(resp.status) && resp.resgate != null) {
            revelar(resp.resgate, false, agora);
            return;
        }
        // A SUCESSO status without a resgate is shown as a generic ERRO.
        falhar("SUCESSO".equals(resp.status) ? "ERRO" : resp.status, resp.cond, resp.valor, resp.esperaS, agora);
    }

    /** Arranca a revelação, de onde a fase esteja. */
    public void revelar(CodigosVisao.Linha linha, boolean direto, long agora) {
        aba = Aba.RESGATAR;
        fase = Fase.SUCESSO;
        faseDesde = agora;
        resgate = linha;
        premioDireto = direto || "premio".equals(linha.origem);
        cartoesTocados = 0;
        pulou = false;
        codigo.setLength(0);
        tudoSelecionado = false;
        foco = Foco.BOTAO;
        historicoCarregado = false; // o histórico precisa ser recarregado
        eventos.add(Evento.SUCESSO);
    }

    /** Avança o estado: envio automático, resposta retida, falta de resposta, fim da espera, cartões e rolagem. */
    public void passo(long agora) {
        if (autoEnviarEm >= 0 && agora >= autoEnviarEm) {
            autoEnviarEm = -1;
            // The send goes back through podeEnviar, so a screen that is closing, in another tab
            // or waiting does not send. If the text was shortened below 4 characters meanwhile,
            // enviar records CURTO and pedido stays null.
            if (podeEnviar(agora)) pedido = enviar(agora);
        }
        if (fase == Fase.CONFERINDO) {
            // A held reply takes priority over the no-reply timeout. It is always due long before
            // SEM_RESPOSTA_MS.
            if (respostaGuardada != null && agora >= respostaGuardadaEm) {
                aplicar(respostaGuardada, agora);
            } else if (agora - faseDesde > SEM_RESPOSTA_MS) {
                falhar("SEM_RESPOSTA", "", "", 0, agora);
            }
        }
        // Only ESPERE clears itself when its time runs out. Other errors stay until the field is
        // edited.
        if (fase == Fase.ERRO && "ESPERE".equals(erro) && esperaAte > 0 && agora >= esperaAte) {
            // livre sozinho
            fase = Fase.DIGITANDO;
            faseDesde = agora;
            erro = "";
            esperaAte = 0;
        }
        if (fase == Fase.SUCESSO && resgate != null) {
            int alvo = resgate.itens.size();
            // The loop catches up on several cards in one step when frames are sparse. Card n is
            // touched at REVELA_CARTOES + n * REVELA_PASSO, so the third card is touched at 420 +
            // 2 * 110 = 640 ms. When the reveal is skipped or motion is reduced, every card is
            // counted at once and no CARTAO event is raised.
            while (cartoesTocados < alvo && tempoRevela(agora) >= REVELA_CARTOES + cartoesTocados * REVELA_PASSO) {
                cartoesTocados++;
                if (!pulou && !reduzido) eventos.add(Evento.CARTAO);
            }
        }
        // rolagem suavizada
        float d = rolagemAlvo - rolagem;
        // Each step moves 35% of the remaining distance and snaps when less than 0.5 is left. From
        // 0 toward 100: 35, then 57.75.
        rolagem = Math.abs(d) < 0.5f ? rolagemAlvo : rolagem + d * 0.35f;
    }

    /** Pedido do envio automático pendente, pra Screen mandar ao servidor. */
    public String pedidoAutomatico() {
        String p = pedido;
        pedido = null;
        return p;
    }

    // -------------------------------------------------------------- revelação

    public int cartoesTocados() {
        return cartoesTocados;
    }

    /** Tempo desde o início da revelação; pulada ou com movimento reduzido, já está no fim. */
    public long tempoRevela(long agora) {
        // This value is far past any reveal end. Even the 12-item limit from parsing ends at 420 +
        // 11 * 110 + 700 = 2330 ms.
        return (pulou || reduzido) ? 1_000_000 : agora - faseDesde;
    }

    public long fimDaRevelacao() {
        if (resgate == null) return 0;
        // With 3 items the reveal ends at 420 + 2 * 110 + 700 = 1340 ms. The max keeps an empty
        // item list at 420 + 700 = 1120 instead of going below REVELA_CARTOES.
        return REVELA_CARTOES + Math.max(0, resgate.itens.size() - 1) * REVELA_PASSO + REVELA_CONTA;
    }

    public boolean revelando(long agora) {
        return fase == Fase.SUCESSO && !pulou && !reduzido && agora - faseDesde < fimDaRevelacao();
    }

    /** Pula a revelação se ela ainda estiver em curso. */
    public boolean pular(long agora) {
        if (!revelando(agora)) return false;
        pulou = true;
        return true;
    }

    /**
     * This starts a new code after a success and leaves the tab unchanged.
     */
    public void outro(long agora) {
        fase = Fase.DIGITANDO;
        faseDesde = agora;
        resgate = null;
        erro = "";
        foco = Foco.CAMPO;
        eventos.add(Evento.ABA);
    }

    // -------------------------------------------------------------- abas

    public void irPara(Aba nova, long agora) {
        // Tabs cannot change while a reply is pending, so the reply is always handled on the
        // redeem tab.
        if (aba == nova || fase == Fase.CONFERINDO) return;
        aba = nova;
        abaDesde = agora;
        foco = nova == Aba.RESGATAR ? (fase == Fase.SUCESSO ? Foco.BOTAO : Foco.CAMPO) : Foco.ABA_HISTORICO;
        eventos.add(Evento.ABA);
        if (nova == Aba.HISTORICO) {
            rolagem = rolagemAlvo = 0;
            eventos.add(Evento.PEDIR_HISTORICO);
        }
    }

    // -------------------------------------------------------------- histórico

    public void recebeuHistorico(CodigosVisao.Historico h, long agora) {
        historico.clear();
        historico.addAll(h.linhas);
        historicoCarregado = true;
        pendentes = h.pendentes;
        ativo = h.ativo;
        recebeuEm = agora;
    }

    /** Pede os prêmios pendentes, no máximo uma vez a cada 2,6 s. */
    public void receber(long agora) {
        if (pendentes > 0 && agora - pediuReceberEm > 2600) {
            pediuReceberEm = agora;
            eventos.add(Evento.RECEBER);
        }
    }

    public void rolar(float wheel, float maximo) {
        rolagemAlvo = Math.max(0, Math.min(maximo, rolagemAlvo + wheel));
    }

    // -------------------------------------------------------------- navegação

    private List<Foco> ordem() {
        List<Foco> ordem = new ArrayList<>();
        if (aba == Aba.RESGATAR) {
            if (fase != Fase.SUCESSO) ordem.add(Foco.CAMPO);
            ordem.add(Foco.BOTAO);
            if (fase == Fase.SUCESSO) ordem.add(Foco.FECHAR);
        }
        // RECEBER is offered only when something is pending, on the history tab or after a
        // success.
        if ((aba == Aba.HISTORICO || fase == Fase.SUCESSO) && pendentes > 0) ordem.add(Foco.RECEBER);
        ordem.add(Foco.ABA_RESGATAR);
        ordem.add(Foco.ABA_HISTORICO);
        // After a success, FECHAR already follows BOTAO, so it is not added again at the end.
        if (aba != Aba.RESGATAR || fase != Fase.SUCESSO) ordem.add(Foco.FECHAR);
        return ordem;
    }

    public void tab(boolean voltar) {
        List<Foco> ordem = ordem();
        int i = ordem.indexOf(foco);
        // If the current focus is not in this ordering (for example CAMPO after a success), focus
        // restarts at the first entry whatever the direction.
        i = i < 0 ? 0 : i + (voltar ? -1 : 1);
        // The double modulo wraps both ways. With 5 entries, going back from the first gives ((-1
        // % 5) + 5) % 5 = 4, the last entry, and going forward from the last gives 0.
        foco = ordem.get(((i % ordem.size()) + ordem.size()) % ordem.size());
        focoVisivel = true;
    }

    /** Enter no foco. Devolve o pedido a enviar ao servidor, ou null. */
    public String ativar(long agora) {
        if (foco == Foco.CAMPO) return enviar(agora);
        if (foco == Foco.BOTAO) {
            if (fase == Fase.SUCESSO) {
                outro(agora);
                return null;
            }
            return enviar(agora);
        }
        if (foco == Foco.ABA_RESGATAR) irPara(Aba.RESGATAR, agora);
        else if (foco == Foco.ABA_HISTORICO) irPara(Aba.HISTORICO, agora);
        else if (foco == Foco.RECEBER) receber(agora);
        else if (foco == Foco.FECHAR) fechar(agora);
        return null;
    }

    // -------------------------------------------------------------- fechar

    public void fechar(long agora) {
        // Repeated calls keep the first closing time and raise FECHAR only once.
        if (fechandoDesde < 0) {
            fechandoDesde = agora;
            eventos.add(Evento.FECHAR);
        }
    }

    public boolean fechou(long agora) {
        // With reduced motion the screen closes on the next check.
        return fechandoDesde >= 0 && agora - fechandoDesde >= (reduzido ? 0 : SAIDA_MS);
    }

    /** 0..1, dirige a entrada (e a saída ao fechar). Movimento reduzido: já está. */
    public float presenca(long agora) {
        if (reduzido) return fechandoDesde >= 0 ? 0f : 1f;
        float p = suave(Math.min(1f, (agora - abriuEm) / (float) ENTRADA_MS));
        // The exit fade multiplies the entry value, so closing mid-opening starts from where it
        // was.
        if (fechandoDesde >= 0) p *= 1f - Math.min(1f, (agora - fechandoDesde) / (float) SAIDA_MS);
        return p;
    }

    /** O HUD do jogo some quando a tela está quase aberta e volta assim que ela começa a fechar. */
    public boolean escondeHud(long agora) {
        // The HUD hides from 220 - 30 = 190 ms after opening.
        return fechandoDesde < 0 && agora - abriuEm >= ENTRADA_MS - 30;
    }

    public static float suave(float t) {
        // This is a cubic ease-out: t=0.5 gives 1 - 0.5³ = 0.875. t is clamped to 0..1.
        float c = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - c * c * c;
    }

    /** Assentamento: passa do alvo e volta. */
    public static float encaixe(float k) {
        float c = Math.max(0f, Math.min(1f, k)) - 1f;
        // k=0 gives 0 and k=1 gives 1. k=0.8 gives 1 - 0.0176 + 0.048 ≈ 1.03, going past 1 before
        // settling.
        return 1f + 2.2f * c * c * c + 1.2f * c * c;
    }
}
