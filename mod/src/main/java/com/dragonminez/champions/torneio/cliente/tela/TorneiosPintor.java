package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.titulos.cliente.TituloEstilo;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.CampeaoVista;
import com.dragonminez.champions.torneio.comum.PremioLinha;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/**
 * Camada 4 da TorneiosTela - PINTOR. So consome o mapa do {@link TorneiosLayout}
 * e o snapshot ({@link Vista}); nao toca no jogo nem cria widget.
 */
public final class TorneiosPintor {
    /**
     * Same upper bound as the pattern in nomeValido.
     */
    public static final int NOME_MAX = 16;

    private TorneiosPintor() {}

    // Area clicavel: id da acao + retangulo {x, y, w, h}.
    public record Alvo(String id, int[] r) {}

    // Botao de acao: estilo 0 primario, 1 secundario, 2 desabilitado, 3 confirmacao.
    public record Botao(String acao, String rotulo, int estilo, boolean ativo) {}

    // Estado visual transitorio da tela (hover, qual botao esta pendente, feedback).
    public static final class Ui {
        public String hover;
        public float rolHall;                    // Offset atual da rolagem do hall.
        public float rolPremios;                 // Offset atual da rolagem dos premios.
        public float rolTitulos;                 // Offset atual da rolagem dos titulos.
        /**
         * Action id of a request sent and not yet answered. It is compared against Botao.acao and
         * against ids such as "dupla:desfazer".
         */
        public String pendente;                     
        public boolean confirmandoSair;             
        public float entrada = 1f;      
        /** Convite de dupla: o que esta sendo digitado no campo e a sugestao destacada. */
        public String campo = "";
        public boolean campoFoco;                   // O campo do convite tem foco (mostra o cursor e recebe as teclas).
        public int sugestao = -1;                   // Indice da sugestao destacada; -1 = nenhuma.
        /** Apos enviar o convite: feedback "enviado para X" por um momento. */
        public String enviadoPara = "";
        /**
         * Milliseconds, compared against agoraMs.
         */
        public long enviadoAte;
        public long agoraMs;                        // Relogio de parede do frame - desenha o cursor piscando.
        /** "Desfazer" pede confirmacao numa segunda passada (2 cliques). */
        public boolean confirmandoDesfazer;
        public float rolComunidade;                 // Rolagem da lista de torneios da comunidade.
        public boolean confirmandoPagar;            
        public boolean confirmandoAceitar;          
    }

    // Vista: snapshot derivado do estado da tela.
    public static final class Vista {
        public List<TorneioResumo> torneios = List.of();   // Todos os torneios (oficiais + comunidade).
        public List<CampeaoVista> hall = List.of();        // O historico de campeoes completo; cada aba filtra o seu via `hallDaAba`.
        /**
         * The large card on the left; null shows "none" unless loading.
         */
        public TorneioResumo destaque;                  
        /**
         * The tournament shown in the centre and right columns; null shows their empty states.
         */
        public TorneioResumo sel;                       
        public List<TorneioResumo> outros = List.of();      
        public List<TituloMeu> meus = List.of();         // Titulos que o jogador possui.
        public String meuEquipado = "";                 // O id do titulo equipado.
        public Function<String, TituloDef> defs = id -> null;  // Registro dos defs de titulo por id.
        /**
         * The server's current time in ms. Countdowns subtract from it rather than from the local
         * clock.
         */
        public long servidorAgora;                     
        public ZoneId zona = ZoneId.systemDefault();         
        public boolean carregando;                    
        public boolean temChave;                            // A chave do `sel` esta cacheada.
        /** Convite de dupla: sugestoes de nome para o campo. */
        public List<String> sugestoes = List.of();
        public UUID parceiroUuid;                       // Rosto do parceiro mostrado no bloco da dupla.
        public List<TorneioResumo> comunidade = List.of();   // So os torneios de comunidade, ja ordenados - a lista da comunidade vem pronta do caller.
        public int hallAba;                                // Qual aba do hall esta ativa (0 = oficiais, 1 = comunidade) - ver `hallDaAba`.
        public boolean revisor;                             // Este cliente pode aprovar anuncios.
        public int filaRevisao;                             // Quantos anuncios esperam aprovacao - o badge do "(N)" na aba de revisao.
    }

    // ================= Prioridade, ordenacao e agrupamento por estado =================

    // Prioridade do estado p/ ordenar a lista: numero MENOR = fica em CIMA.
    public static int prioridade(TorneioResumo t) {
        return switch (t.estado()) {
            case 0 -> 3;   // Em breve.
            case 1 -> 2;   // Inscricoes abertas.
            case 2 -> 1;   // Check-in.
            case 3, 4, 5 -> 0;  // Em andamento.
            case 6 -> 4;   // Encerrado.
            default -> 5; 
        };
    }

    // So os torneios OFICIAIS, ja ordenados - a lista da esquerda vem pronta do caller.
    public static List<TorneioResumo> oficiais(List<TorneioResumo> todos) {
        List<TorneioResumo> l = new ArrayList<>();
        for (TorneioResumo t : todos) if (t.tipo() == 0) l.add(t);
        // Lower priority goes first. Within one priority, finished (4) and unknown (5) list newest
        // first, and everything else lists soonest first. For example, two finished tournaments
        // starting at 1000 and 2000 list 2000 first, while two open ones list 1000 first.
        l.sort((a, b) -> {
            int pa = prioridade(a), pb = prioridade(b);
            if (pa != pb) return Integer.compare(pa, pb);
            return pa >= 4
                    ? Long.compare(b.inicioMs(), a.inicioMs()) : Long.compare(a.inicioMs(), b.inicioMs());
        });
        return l;
    }

    // So os torneios de COMUNIDADE, na mesma ordem da lista principal.
    public static List<TorneioResumo> comunidade(List<TorneioResumo> todos) {
        List<TorneioResumo> l = new ArrayList<>();
        for (TorneioResumo t : todos) if (t.tipo() == 1) l.add(t);
        // Same ordering as oficiais: priority first, then newest first only for priority 4 and up.
        l.sort((a, b) -> {
            int pa = prioridade(a), pb = prioridade(b);
            if (pa != pb) return Integer.compare(pa, pb);
            return pa >= 4
                    ? Long.compare(b.inicioMs(), a.inicioMs()) : Long.compare(a.inicioMs(), b.inicioMs());
        });
        return l;
    }

    // O hall, partido nas duas abas: so os campeoes do tipo da aba pedida.
    public static List<CampeaoVista> hallDaAba(List<CampeaoVista> todos, int aba) {
        List<CampeaoVista> l = new ArrayList<>();
        // Only aba 1 selects community champions. Any other value, 0 included, yields the official
        // ones.
        for (CampeaoVista c : todos) if (c.comunidade() == (aba == 1)) l.add(c);
        return l;
    }

    // Os rotulos das abas do hall.
    public static String[] abasHall(Textos tx) {
        return new String[]{
                tx.t("torneio.ui.hall.aba.oficial"),
                tx.t("torneio.ui.hall.aba.comunidade")};
    }

    // Ids dos botoes da aba comunidade, na ordem certa - o layout e o pintor
    // dependem dessa ordem. Quem nao e revisor nao ve o botao de revisao.
    public static String[] botoesComunidadeIds(Vista v) {
        // The layout and painter index this array and the label arrays together. Reordering one
        // without the others pairs labels with the wrong actions.
        return v.revisor
                ? new String[]{"com:criar", "com:arenas", "com:revisao"}
                : new String[]{"com:criar", "com:arenas"};
    }

    // Os rotulos dos botoes, na mesma ordem dos ids. O rotulo da revisao leva a contagem
    // quando ha fila, e fica sem ela quando e zero.
    public static String[] rotulosComunidade(Textos tx, Vista v) {
        String rev = v.filaRevisao > 0
                ? tx.t("torneio.ui.comunidade.revisao.n", v.filaRevisao)
                : tx.t("torneio.ui.comunidade.revisao");
        return v.revisor
                ? new String[]{tx.t("torneio.ui.comunidade.criar"), tx.t("torneio.ui.comunidade.arenas"), rev}
                : new String[]{tx.t("torneio.ui.comunidade.criar"), tx.t("torneio.ui.comunidade.arenas")};
    }

    // Rotulos CURTOS, usados quando os botoes estreitam. A revisao mostra so a contagem.
    public static String[] rotulosComunidadeCurtos(Textos tx, Vista v) {
        // The count is capped so the short button stays narrow. A queue of 12 shows "9+", and a
        // negative count shows "0".
        String rev = v.filaRevisao > 9 ? "9+" : String.valueOf(Math.max(0, v.filaRevisao));
        return v.revisor
                ? new String[]{tx.t("torneio.ui.comunidade.criar.curto"),
                        tx.t("torneio.ui.comunidade.arenas.curto"), rev}
                : new String[]{tx.t("torneio.ui.comunidade.criar.curto"),
                        tx.t("torneio.ui.comunidade.arenas.curto")};
    }

    // ================= Regras do torneio (chips, premios) =================

    // O chip e de ultimates ou de tecnicas bloqueadas.
    public static boolean chipDeProibidas(RegraChip c) {
        return c != null && ("torneio.chip.ultimates_bloqueadas".equals(c.chave())
                || "torneio.chip.tecnicas_bloqueadas".equals(c.chave()));
    }

    // O torneio esta pausado: a flag do servidor OU o estado 5.
    public static boolean pausado(TorneioResumo t) {
        return t != null && (t.pausado() || t.estado() == 5);
    }

    // Vale pintar o banner vermelho de BLOQUEIO? So para quem esta de fora com as
    // inscricoes abertas, e nunca no anfitriao bloqueado so por ser o anfitriao.
    public static boolean mostraBloqueio(TorneioResumo t) {
        // Only an outsider (situation 0) with a non-empty block reason can get the banner.
        if (t == null || t.minhaSituacao() != 0 || t.bloqueio().isEmpty()) return false;
        // Only the host's own-tournament block key is suppressed. Any other block reason still
        // shows for the host.
        if (t.souAnfitriao() && "torneio.bloqueio.anfitriao".equals(t.bloqueio())) return false;
        // The banner shows only during registration (1) or check-in (2).
        return t.estado() == 1
                || t.estado() == 2;
    }

    // Anfitriao que nao se inscreveu no proprio torneio: os passos contam o ciclo do torneio.
    static boolean anfitriaoFora(TorneioResumo t) {
        return t != null && t.souAnfitriao() && t.minhaSituacao() == 0;
    }

    // ================= Fases dos passos, dupla, botoes e desenho =================

    /** Estado de cada passo a partir da SITUACAO do jogador: 0 futuro, 1 feito, 2 agora. */
    public static int[] passos(TorneioResumo t) {
        // Four steps, all future (0) for a null tournament.
        int[] s = new int[4];
        if (t == null) return s;
        byte sit = t.minhaSituacao();
        byte est = t.estado();
        // A host outside his own tournament sees the tournament's cycle. Steps before the current
        // one are done and the current one is active. State 3 gives {1,1,2,0}. State 6 gives agora
        // 4, so all four are done. States 0, 7 or unknown give -1, and all steps stay future.
        if (anfitriaoFora(t)) {
            int agora = switch (est) {
                case 1 -> 0;
                case 2 -> 1;
                case 3 -> 2;
                case 4, 5 -> 3;
                case 6 -> 4;
                default -> -1;
            };
            for (int i = 0; i < 4; i++) s[i] = i < agora ? 1 : (i == agora ? 2 : 0);
            return s;
        }
        switch (sit) {
            case 1:   // inscrito (ainda nao confirmou)
                // Registered but unconfirmed: the check-in step becomes current only during
                // check-in (2).
                s[0] = 1; s[1] = est == 2 ? 2 : 0; break;
            case 2:
                s[0] = 1; s[1] = 1;
                // Confirmed: the draw step is current in state 3 and done in any later state.
                s[2] = est == 3 ? 2 : (est > 3 ? 1 : 0); break;
            case 3:
                s[0] = 1; s[1] = 1; s[2] = 1; s[3] = 2; break;
            case 4: case 5:
                s[0] = 1; s[1] = 1; s[2] = 1; s[3] = 1; break;
            default:   // nao inscrito: passo 1 vale enquanto da pra entrar.
                // For situation 0 or an unknown value, the first step lights only while joining is
                // possible.
                if (est == 1 || est == 2) s[0] = 2;
                break;
        }
        return s;
    }

    // Torneio rolando: sair dele vira desistir.
    public static boolean emCurso(TorneioResumo t) {
        byte e = t.estado();
        return e == 3 || e == 4
                || e == 5;
    }

    // O modo do bloco de dupla: 0 oculto, 1 com dupla, 2 convite recebido, 3 campo de convite, 4 dica.
    public static int modoDupla(TorneioResumo t) {
        // Only the pair format (1) shows the block, and a cancelled tournament (7) hides it.
        if (t == null || t.formato() != 1 || t.estado() == 7) return 0;
        byte est = t.estado();
        byte sit = t.minhaSituacao();
        boolean inscricoes = est == 1;
        if (t.dupla().isEmpty() && !t.conviteDe().isEmpty() && inscricoes) return 2;   // Convidado p/ uma dupla.
        // With a partner, an outsider (situation 0) sees nothing and anyone else sees the pair.
        if (!t.dupla().isEmpty()) return sit == 0 ? 0 : 1;   // Ja emparelhado.
        if (inscricoes && sit == 1) return 3;   // Inscrito solo: pode convidar.
        if (inscricoes && sit == 0 && t.bloqueio().isEmpty()) return 4;   // De fora e pode entrar.
        // During check-in, a registered or confirmed player still without a partner gets the hint.
        // dupla() draws it in the warning colour.
        if (est == 2 && (sit == 1 || sit == 2)) return 4;   // Check-in sem dupla.
        return 0;   
    }

    // Vale mostrar o "Desfazer" da dupla? So com dupla e com as inscricoes abertas.
    public static boolean podeDesfazer(TorneioResumo t) {
        return t != null && !t.dupla().isEmpty() && t.estado() == 1;
    }

    
    // Nome de jogador Minecraft valido.
    public static boolean nomeValido(String s) {
        // Allows 3 to 16 ASCII letters, digits or underscores. The upper bound equals NOME_MAX.
        return s != null && s.matches("[A-Za-z0-9_]{3,16}");
    }

    // Caractere digitavel no nome do convite (letra, digito ou _ em ASCII).
    public static boolean caractereDeNome(char c) {
        // The < 0x80 test matters because Character.isLetterOrDigit alone accepts letters from any
        // script, which nomeValido would then reject.
        return c < 0x80 && (Character.isLetterOrDigit(c) || c == '_');
    }

    // Preenche a entrada do layout: o modo da dupla + os rotulos dos botoes
    // (com cobranca, o maior entre aceitar e pagar).
    public static void entradaDupla(Textos tx, TorneioResumo t, TorneiosLayout.Entrada e) {
        e.dupla = modoDupla(t);
        e.rotuloConvidar = tx.t("torneio.ui.dupla.convidar");
        // For a paid tournament the layout gets the wider of the plain accept label and the short
        // pay label. The button then keeps its width when the confirm step swaps the text.
        e.rotuloAceitar = TaxaTextos.cobra(t)
                ? maior(tx.t("torneio.ui.dupla.aceitar"), TaxaTextos.rotuloPagarCurto(tx, t), e.largura)
                : tx.t("torneio.ui.dupla.aceitar");
        e.rotuloRecusar = tx.t("torneio.ui.dupla.recusar");
        // O layout reserva a largura do maior dos dois rotulos do desfazer.
        e.rotuloDesfazer = podeDesfazer(t)
                ? maior(tx.t("torneio.ui.dupla.desfazer"), tx.t("torneio.ui.dupla.desfazer.confirmar"), e.largura) : "";
    }

    /**
     * Ties go to the first string.
     */
    private static String maior(String a, String b, TorneiosLayout.Medida L) {
        return L.largura(a) >= L.largura(b) ? a : b;
    }

    // A dica de quem quer entrar mas NAO tem dupla; no check-in muda de texto.
    public static String textoDicaDupla(Textos tx, TorneioResumo t) {
        return tx.t(t != null && t.estado() == 2
                ? "torneio.ui.dupla.dica.sem_dupla" : "torneio.ui.dupla.dica.inscrever");
    }

    // Botoes da inscricao, ja pos-pendencia: o que virou pendente aparece como
    // "Enviando..." desabilitado. Max 3 por torneio.
    public static List<Botao> botoes(Textos tx, TorneioResumo t, boolean temChave, String pendente, boolean confirmandoSair) {
        return botoes(tx, t, temChave, pendente, confirmandoSair, false);
    }

    public static List<Botao> botoes(Textos tx, TorneioResumo t, boolean temChave, String pendente,
                                     boolean confirmandoSair, boolean confirmandoPagar) {
        List<Botao> b = new ArrayList<>();
        if (t == null || t.estado() == 7) return b;
        byte sit = t.minhaSituacao();
        byte est = t.estado();
        // "Open" means registration (1) or check-in (2).
        boolean aberto = est == 1 || est == 2;
        // So existe chave DEPOIS do sorteio.
        boolean depoisDoSorteio = est >= 3 && est != 7;
        // Verbo da saida: "Desistir" enquanto o torneio roda, "Sair" na espera.
        // A confirmacao em dois cliques vale nos DOIS.
        boolean desiste = emCurso(t);
        String sair = tx.t("torneio.ui.acao." + (desiste ? "desistir" : "sair")
                + (confirmandoSair ? ".confirmar" : ""));
        int estiloSair = confirmandoSair ? 3 : 1;   // Vermelho no segundo clique.
        if (t.souAnfitriao()) b.add(new Botao("painel", tx.t("torneio.ui.acao.painel"), 0, true));  // Painel do organizador.
        switch (sit) {
            case 0: {
                // De fora com inscricoes abertas: o botao inscreve, ou paga quando confirmando a taxa.
                boolean pagar = confirmandoPagar && TaxaTextos.cobra(t);
                if (aberto && t.bloqueio().isEmpty()) {
                    b.add(new Botao("inscrever",
                            pagar ? TaxaTextos.rotuloPagar(tx, t) : TaxaTextos.rotuloInscrever(tx, t), 0, true));
                } else if (est == 0) {
                    // Em breve: o botao aparece, mas desabilitado.
                    b.add(new Botao("inscrever", TaxaTextos.rotuloInscrever(tx, t), 2, false));
                }
                if (depoisDoSorteio && temChave) b.add(new Botao("chave", tx.t("torneio.ui.acao.ver_chave"), 0, true));
                break;
            }
            case 1: {
                boolean checkin = est == 2;
                b.add(new Botao("confirmar", tx.t("torneio.ui.acao.confirmar"), checkin ? 0 : 2, checkin));
                if (depoisDoSorteio && temChave) b.add(new Botao("chave", tx.t("torneio.ui.acao.ver_chave"), 1, true));
                if (aberto) b.add(new Botao("sair", sair, estiloSair, true));
                break;
            }
            case 2: {
                b.add(new Botao("chave", tx.t("torneio.ui.acao.ver_chave"), temChave ? 0 : 2, temChave));
                b.add(new Botao("sair", sair, estiloSair, true));
                break;
            }
            case 3: {
                b.add(new Botao("chave", tx.t("torneio.ui.acao.ver_chave"), 0, true));
                b.add(new Botao("sair", sair, estiloSair, true));
                break;
            }
            default: // Outros estados de participante: so a chave quando existe.
                b.add(new Botao("chave", tx.t("torneio.ui.acao.ver_chave"), temChave ? 0 : 2, temChave));
                break;
        }
        // Every button whose action equals the pending id becomes a disabled "sending" button with
        // style 2. It keeps its action, so buttons stay in the same slots.
        if (pendente != null) {
            List<Botao> p = new ArrayList<>(b.size());
            for (Botao x : b) p.add(x.acao().equals(pendente)
                    ? new Botao(x.acao(), tx.t("torneio.ui.acao.enviando"), 2, false) : x);
            b = p;
        }
        // The cut keeps the first three. "painel", added first for the host, therefore always
        // survives. The pending swap runs before the cut, so it never changes which buttons
        // remain.
        return b.size() > 3 ? b.subList(0, 3) : b;
    }

    //Desenha tudo. Retorna os alvos de clique.
    public static List<Alvo> desenhar(Pincel p, Textos tx, TorneiosLayout.Resultado R,
                                      Vista v, Ui ui) {
        // Targets are collected in drawing order, except that sugestoes puts its own at the front.
        List<Alvo> alvos = new ArrayList<>();
        // Panels are drawn first so the columns paint over them.
        paineis(p, R);
        esquerda(p, tx, R, v, ui, alvos);
        centro(p, tx, R, v, ui, alvos);
        direita(p, tx, R, v, ui, alvos);
        return alvos;
    }

    private static void paineis(Pincel p, TorneiosLayout.Resultado R) {
        // Corpo das tres colunas com filetes de luz no topo e na borda esquerda.
        int[][] paineis = {R.esquerda, R.centro, R.direita};
        for (int i = 0; i < paineis.length; i++) {
            int[] q = paineis[i];
            // Each column gets a plate plus three accent strips. The short strips are capped at 31
            // px wide and 24 px tall so they stay as corner marks.
            p.plate(q[0], q[1], q[2], q[3], 4, Cores.alfa(0x101B27, 0.94f));
            p.fill(q[0] + 8, q[1], q[0] + q[2] - 4, q[1] + 1, Cores.alfa(0xFFE9845C, 0.24f));
            p.fill(q[0], q[1] + 6, q[0] + 1, q[1] + Math.min(q[3] - 4, 24), Cores.alfa(0xFFE9845C, 0.6f));
            p.fill(q[0] + 5, q[1], q[0] + Math.min(q[2] - 5, 31), q[1] + 1, Cores.alfa(0xFFE9845C, 0.72f));
        }
        int[][] cabs = {R.cabEsq, R.cabCentro, R.cabDir};
        for (int[] h : cabs) {
            p.plate(h[0], h[1], h[2], h[3], 3, 0x451F3547);
            p.fill(h[0] + 6, h[1] + h[3] - 1, h[0] + Math.min(h[2] - 6, 27), h[1] + h[3], Cores.alfa(0xFFE9845C, 0.48f));
        }
    }

    private static void tituloPainel(Pincel p, int[] cab, String s, int maxW, int cor) {
        // Headers 20 px or taller place the title 7 px down; shorter ones place it 4 px down.
        p.texto(p.caber(s, maxW), cab[0] + 4, cab[1] + (cab[3] >= 20 ? 7 : 4), cor, true, 0);
    }

    // Hover de 1 alvo (0 ou 1).
    private static float hv(Ui ui, String id) { return id.equals(ui.hover) ? 1f : 0f; }

    // ---- esquerda ----
    private static void esquerda(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui, List<Alvo> alvos) {
        tituloPainel(p, R.cabEsq, tx.t("torneio.ui.painel.torneios"), R.cabEsq[2] - 8, 0xFFE4EDF3);
        int[] d = R.destaque;
        if (v.carregando) {
            p.plate(d[0], d[1], d[2], d[3], 6, 0xFF101B27);
            texto2(p, tx.t("torneio.ui.carregando"), d, 0xFF8C9DAC);
        } else if (v.destaque == null) {
            p.plate(d[0], d[1], d[2], d[3], 6, 0xFF101B27);
            p.anelTracejado(d[0], d[1], d[2], d[3], Cores.alfa(0xFF5C6E7E, 0.6f));
            texto2(p, tx.t("torneio.ui.nenhum"), d, 0xFF8C9DAC);
        } else {
            TorneioResumo t = v.destaque;
            String id = "sel:" + t.id();
            // The featured card gets selected styling only when other rows exist to distinguish it
            // from.
            boolean sel = v.sel != null && v.sel.id() == t.id();
            ArteTorneio.destaque(p, d, sel && !v.outros.isEmpty(), hv(ui, id));
            alvos.add(new Alvo(id, d));
            cartaoDestaque(p, tx, d, t, v, R.compacto);
        }
        // Stops at the shorter of layout slots and tournaments; extra tournaments are not drawn.
        for (int i = 0; i < R.outros.length && i < v.outros.size(); i++) {
            TorneioResumo t = v.outros.get(i);
            int[] r = R.outros[i];
            String id = "sel:" + t.id();
            boolean sel = v.sel != null && v.sel.id() == t.id();
            ArteTorneio.linhaLista(p, r, sel, hv(ui, id), 0xFFE9845C);
            String est = tx.t(TorneioFormato.chaveEstado(t.estado()));
            int ew = p.largura(est);
            // The name gets the row width minus the state label and 14 px of padding.
            p.texto(p.caber(t.nome(), r[2] - ew - 14), r[0] + 5, ArteTorneio.ty(r[1], r[3]), 0xFFE4EDF3, false, 0);
            p.texto(est, r[0] + r[2] - 4, ArteTorneio.ty(r[1], r[3]), 0xFF8C9DAC, false, 2);
            alvos.add(new Alvo(id, r));
        }
        comunidade(p, tx, R, v, ui, alvos);
        hall(p, tx, R, v, ui, alvos);
    }

    // A lista dos torneios da comunidade + os botoes de acao.
    private static void comunidade(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui, List<Alvo> alvos) {
        ArteTorneio.rotuloSecao(p, R.rotuloComunidade, tx.t("torneio.ui.comunidade"), 0xFF8C9DAC);
        int[] c = R.comunidade;
        List<TorneioResumo> l = v.comunidade;
        if (l.isEmpty()) {
            p.texto(p.caber(tx.t(v.carregando ? "torneio.ui.carregando" : "torneio.ui.comunidade.vazio"), c[2] - 4),
                    c[0] + 2, ArteTorneio.ty(c[1], Math.min(c[3], R.compacto ? 11 : 13)), 0xFF5C6E7E, false, 0);
        } else {
            int lh = R.linhaComunidade;
            // The offset is rounded to whole pixels. Row i sits at top + i × lh − offset.
            int rol = Math.round(ui.rolComunidade);
            p.recorte(c[0], c[1], c[2], c[3], () -> {
                for (int i = 0; i < l.size(); i++) {
                    int y = c[1] + i * lh - rol;
                    // Rows wholly outside the clip are skipped.
                    if (y + lh < c[1] || y > c[1] + c[3]) continue;
                    // Row height lh − 1 leaves a one-pixel gap between rows, and the targets below
                    // use the same height.
                    linhaComunidade(p, tx, new int[]{c[0], y, c[2], lh - 1}, l.get(i), v, ui, R.comunidadeDuas);
                }
            });
            // Alvos so da parte visivel de cada linha.
            for (int i = 0; i < l.size(); i++) {
                int y = c[1] + i * lh - rol;
                // Targets are clipped to the visible band. With top 100, lh 20 and offset 30, row
                // 1 starts at 90 and is clipped to 100..109, giving height 9.
                int y0 = Math.max(c[1], y);
                int y1 = Math.min(c[1] + c[3], y + lh - 1);
                // Rows scrolled fully out get no target.
                if (y1 > y0) alvos.add(new Alvo("sel:" + l.get(i).id(), new int[]{c[0], y0, c[2], y1 - y0}));
            }
            rolagem(p, c, l.size() * lh, rol);
        }
        String[] ids = botoesComunidadeIds(v);
        String[] rot = R.botoesCurtos ? rotulosComunidadeCurtos(tx, v) : rotulosComunidade(tx, v);
        for (int i = 0; i < R.botoesComunidade.length && i < ids.length; i++) {
            ArteTorneio.botao(p, R.botoesComunidade[i], rot[i], hv(ui, ids[i]), 1);
            // Badge da fila no canto do botao de revisao: o revisor nota o anuncio sem abrir.
            if (ids[i].equals("com:revisao") && v.filaRevisao > 0) {
                int[] b = R.botoesComunidade[i];
                p.losango(b[0] + b[2] - 7, b[1] + 2, 5, 0xFFE9B35C);
            }
            alvos.add(new Alvo(ids[i], R.botoesComunidade[i]));
        }
    }

    // Uma linha da comunidade: nome a esquerda, vagas ou estado a direita.
    // Com `duas`, uma segunda linha traz anfitriao, formato e contagem.
    private static void linhaComunidade(Pincel p, Textos tx, int[] r, TorneioResumo t, Vista v, Ui ui, boolean duas) {
        String id = "sel:" + t.id();
        boolean sel = v.sel != null && v.sel.id() == t.id();
        ArteTorneio.linhaLista(p, r, sel, hv(ui, id), 0xFF94CFE2);
        int x = r[0] + 5;
        int w = r[2] - 9;
        boolean pausa = pausado(t);
        // Pausado vence; com vagas, a direita traz inscritos/vagas; senao, o estado.
        String dir = pausa ? tx.t("torneio.ui.pausado")
                : t.vagas() > 0 ? t.inscritos() + "/" + t.vagas()
                        : tx.t(TorneioFormato.chaveEstado(t.estado()));
        int dw = p.largura(dir);
        // Rows the player hosts are drawn in gold.
        int cor = t.souAnfitriao() ? 0xFFEBC568 : 0xFFE4EDF3;
        int corDir = pausa ? 0xFFE9B35C : 0xFF8C9DAC;
        if (duas) {
            p.texto(p.caber(t.nome(), w - dw - 6), x, r[1] + 3,
                    cor, false, 0);
            p.texto(dir, r[0] + r[2] - 4, r[1] + 3, corDir, false, 2);
            String quem = t.anfitriao().isEmpty() ? "" : tx.t("torneio.ui.comunidade.por", t.anfitriao()) + " \u00b7 ";
            String linha2 = quem + tx.t(TorneioFormato.chaveFormato(t.formato()))
                    + " \u00b7 " + contagemCurta(tx, t, v.servidorAgora);
            p.texto(p.caber(linha2, w), x, r[1] + 12, 0xFF5C6E7E, false, 0);
        } else {
            p.texto(p.caber(t.nome(), w - dw - 6), x, ArteTorneio.ty(r[1], r[3]),
                    cor, false, 0);
            p.texto(dir, r[0] + r[2] - 4, ArteTorneio.ty(r[1], r[3]), corDir, false, 2);
        }
    }

    // O hall de campeoes da aba ativa, com rolagem.
    private static void hall(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui,
                             List<Alvo> alvos) {
        int[] rh = R.rotuloHall;
        if (R.rotuloHallTexto) {
            ArteTorneio.rotuloSecao(p, rh, tx.t("torneio.ui.hall"), 0xFF8C9DAC);
        } else {
            p.fill(rh[0], rh[1] + rh[3] - 1, rh[0] + rh[2], rh[1] + rh[3], Cores.alfa(0xFF2A3E50, 0.9f));
        }
        // Abas oficial/comunidade: a ativa ganha o sublinhado do acento; as inativas so o hover.
        String[] abas = abasHall(tx);
        for (int i = 0; i < R.abasHall.length && i < abas.length; i++) {
            int[] r = R.abasHall[i];
            boolean on = v.hallAba == i;
            String id = "hallaba:" + i;
            int acento = i == 1 ? 0xFF94CFE2 : 0xFFE9845C;
            p.plate(r[0], r[1], r[2], r[3], 2, on ? 0xFF2E2A1C : hv(ui, id) > 0f ? 0xFF213446 : 0xFF13202C);
            if (on) p.fill(r[0] + 2, r[1] + r[3] - 1, r[0] + r[2] - 2, r[1] + r[3], acento);
            p.texto(p.caber(abas[i], r[2] - 4), r[0] + r[2] / 2f, r[1] + (r[3] - 8) / 2, on ? acento : 0xFF8C9DAC, false, 1);
            alvos.add(new Alvo(id, r));
        }
        int[] h = R.hall;
        List<CampeaoVista> lista = hallDaAba(v.hall, v.hallAba);
        if (lista.isEmpty()) {
            p.texto(p.caber(tx.t(v.hallAba == 1 ? "torneio.ui.hall.vazio.comunidade" : "torneio.ui.hall.vazio"),
                    h[2] - 4), h[0] + 2, h[1] + 3, 0xFF5C6E7E, false, 0);
            return;
        }
        int lh = R.linhaHall;
        int rol = Math.round(ui.rolHall);
        p.recorte(h[0], h[1], h[2], h[3], () -> {
            for (int i = 0; i < lista.size(); i++) {
                int y = h[1] + i * lh - rol;
                if (y + lh < h[1] || y > h[1] + h[3]) continue;
                CampeaoVista c = lista.get(i);
                int[] r = {h[0], y, h[2], lh};
                String id = "hall:" + i;
                if (hv(ui, id) > 0f) p.plate(r[0], r[1], r[2], r[3], 2, 0x601A2A38);
                p.losango(r[0] + 1, r[1] + (lh - 5) / 2, 5, c.comunidade() ? 0xFF94CFE2 : 0xFFEBC568);
                // A direita: data e, quando sobra espaco, o valor em lumens antes dela.
                String data = TorneioFormato.dia(c.quandoMs(), v.zona, tx.idioma());
                int dw = p.largura(data);
                String lum = c.lumens() > 0 ? TaxaTextos.lumens(tx, c.lumens()) : "";
                int lw = lum.isEmpty() ? 0 : p.largura(lum);
                // Lumens show only if the name still keeps at least 70 px. Width 200, date 40 and
                // lumens 30 leave 109, so they show.
                if (lw > 0 && (r[2] - 9 - dw - 6 - lw - 6) >= 70) {
                    p.texto(lum, r[0] + r[2] - 2 - dw - 6, ArteTorneio.ty(r[1], lh), 0xFFEBC568, false, 2);
                    // Widens the reserved right part so the name stops before the lumens.
                    dw += lw + 6;
                }
                if (c.comunidade()) {
                    // Community rows give the player name at most 3/5 of the free width, and the
                    // tournament name gets the rest.
                    int nw = Math.min(p.largura(c.nome()), (r[2] - 9 - dw - 6) * 3 / 5);
                    p.texto(p.caber(c.nome(), nw), r[0] + 9, ArteTorneio.ty(r[1], lh),
                            0xFFE4EDF3, false, 0);
                    p.texto(p.caber(c.torneioNome(), r[2] - 9 - nw - 5 - dw - 6), r[0] + 9 + nw + 5,
                            ArteTorneio.ty(r[1], lh), 0xFF5C6E7E, false, 0);
                } else {
                    String ed = tx.t("torneio.ui.edicao", c.torneioId());
                    int ew = p.largura(ed);
                    p.texto(ed, r[0] + 9, ArteTorneio.ty(r[1], lh), 0xFF8C9DAC, false, 0);
                    p.texto(p.caber(c.nome(), r[2] - 9 - ew - 6 - dw - 6), r[0] + 9 + ew + 5,
                            ArteTorneio.ty(r[1], lh), 0xFFE4EDF3, false, 0);
                }
                p.texto(data, r[0] + r[2] - 2, ArteTorneio.ty(r[1], lh), 0xFF5C6E7E, false, 2);
            }
        });
        // The "hall:" index is the position in the active tab's list from hallDaAba, not in
        // v.hall. Whoever handles the click has to filter the same way before looking the champion
        // up.
        for (int i = 0; i < lista.size(); i++) {
            int y = h[1] + i * lh - rol;
            int y0 = Math.max(h[1], y);
            int y1 = Math.min(h[1] + h[3], y + lh);
            if (y1 > y0) alvos.add(new Alvo("hall:" + i, new int[]{h[0], y0, h[2], y1 - y0}));
        }
        rolagem(p, h, lista.size() * lh, rol);
    }

    // Cartao do destaque: nome, edicao, estado/contagem e a barra de vagas.
    private static void cartaoDestaque(Pincel p, Textos tx, int[] d, TorneioResumo t, Vista v,
                                       boolean compacto) {
        int x = d[0] + 8;
        int w = d[2] - 14;
        int y = d[1];
        // Titulo + edicao.
        String ed = tx.t("torneio.ui.edicao", t.id());
        int ew = p.largura(ed);
        // Locale.ROOT keeps the uppercasing independent of the player's locale, such as the
        // Turkish dotted i.
        p.texto(p.caber(t.nome().toUpperCase(Locale.ROOT), w - ew - 6), x, y + (compacto ? 5 : 6),
                0xFFE4EDF3, true, 0);
        p.texto(ed, x + w, y + (compacto ? 5 : 6), 0xFFE9845C, false, 2);
        String contagem = contagem(tx, t, v.servidorAgora);
        if (compacto) {
            // Uma linha so: cai na contagem curta quando a completa nao cabe.
            String c = p.largura(contagem) <= w ? contagem : contagemCurta(tx, t, v.servidorAgora);
            p.texto(p.caber(c, w), x, y + 16, 0xFFEBC568, false, 0);
        } else {
            String meta = tx.t(t.tipo() == 0 ? "torneio.ui.oficial" : "torneio.ui.comunitario")
                    + " \u00b7 " + tx.t(TorneioFormato.chaveFormato(t.formato()))
                    + (t.preset().isEmpty() ? "" : " \u00b7 " + tx.ou(t.preset(), t.preset()));
            p.texto(p.caber(meta, w), x, y + 17, 0xFF8C9DAC, false, 0);
            String quando = TorneioFormato.quando(tx, t.inicioMs(), v.servidorAgora, v.zona);
            String linha = quando.isEmpty() ? contagem : quando + " \u00b7 " + contagem;
            p.texto(p.caber(linha, w), x, y + 28, 0xFFEBC568, false, 0);
        }
        // Progresso no rodape.
        int by = y + d[3] - (compacto ? 15 : 17);
        // Zero or negative slots give an empty bar instead of dividing by zero. For example, 6 of
        // 16 fills 0.375.
        float frac = t.vagas() <= 0 ? 0f : (float) t.inscritos() / t.vagas();
        // -1 means no minimum mark. A minimum of 4 with 16 slots draws the mark at 0.25.
        float marca = (t.vagas() > 0 && t.minimo() > 0) ? (float) t.minimo() / t.vagas() : -1f;
        ArteTorneio.barra(p, x, by, w, 4, frac, 0xFF94CFE2, marca);
        String vagas = tx.t("torneio.ui.vagas", t.inscritos(), t.vagas());
        p.texto(p.caber(vagas, w), x, by + 6, 0xFF8C9DAC, false, 0);
    }

    // Estado do torneio com a contagem regressiva, quando houver.
    public static String contagem(Textos tx, TorneioResumo t, long agora) {
        String est = tx.t(TorneioFormato.chaveEstado(t.estado()));
        return switch (t.estado()) {
            // Once the opening time has passed, only the state name remains.
            case 0 -> t.inscricaoAbreMs() > agora
                    ? tx.t("torneio.ui.abre_em", TorneioFormato.duracao(tx, t.inscricaoAbreMs() - agora)) : est;
            case 1, 2 -> t.inicioMs() > agora
                    ? est + " \u00b7 " + tx.t("torneio.ui.faltam", TorneioFormato.duracao(tx, t.inicioMs() - agora)) : est;
            // The round name is appended only when the total number of rounds is known.
            case 4 -> t.totalRodadas() > 0 ? est + " \u00b7 " + fase(tx, t) : est;
            default -> est;
        };
    }

    // Nome da rodada atual do torneio.
    public static String fase(Textos tx, TorneioResumo t) {
        // Clamps the current round into 0..total-1. A total of 4 with round 7 gives 3, and a
        // negative round gives 0.
        return TorneioFormato.nomeOnda(tx, t.tipoChave(), Math.max(0,
                Math.min(t.totalRodadas() - 1, t.rodadaAtual())), t.totalRodadas());
    }

    // Versao curta: so a contagem, ou so o estado.
    public static String contagemCurta(Textos tx, TorneioResumo t, long agora) {
        // Same precedence as contagem: the start countdown for 1 and 2, the opening countdown for
        // 0, otherwise the state name.
        boolean contagem = (t.estado() == 1
                || t.estado() == 2) && t.inicioMs() > agora;
        if (contagem) return tx.t("torneio.ui.faltam", TorneioFormato.duracao(tx, t.inicioMs() - agora));
        if (t.estado() == 0 && t.inscricaoAbreMs() > agora) {
            return tx.t("torneio.ui.abre_em", TorneioFormato.duracao(tx, t.inscricaoAbreMs() - agora));
        }
        return tx.t(TorneioFormato.chaveEstado(t.estado()));
    }

    private static void texto2(Pincel p, String s, int[] r, int cor) {
        List<String> ls = TorneiosLayout.quebrar(p::largura, s, r[2] - 12);
        // Lines are 10 px apart and the block is centred on the rect, so two lines start 10 px
        // above the middle. At most three are drawn.
        int y = r[1] + r[3] / 2 - ls.size() * 5;
        for (int i = 0; i < ls.size() && i < 3; i++) {
            p.texto(ls.get(i), r[0] + r[2] / 2f, y + i * 10, cor, false, 1);
        }
    }

    // ---- centro ----
    private static void centro(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui, List<Alvo> alvos) {
        TorneioResumo t = v.sel;
        int[] cab = R.cabCentro;
        if (t == null) {
            tituloPainel(p, cab, tx.t("torneio.ui.painel.detalhes"), cab[2] - 8, 0xFFE4EDF3);
            int[] c = R.centro;
            // The belt art is at most 64 px.
            int s = Math.min(64, c[2] / 3);   // Nunca maior que um terco da coluna.
            ArteTorneio.cinturao(p, c[0] + (c[2] - s) / 2f, c[1] + c[3] / 2f - s, s, 0.6f);
            texto2(p, tx.t(v.carregando ? "torneio.ui.carregando" : "torneio.ui.nenhum.detalhe"),
                    new int[]{c[0] + 8, c[1] + c[3] / 2 + 6, c[2] - 16, 30}, 0xFF8C9DAC);
            return;
        }
        // Titulo + selo do FORMATO alinhado a direita; comunidade e oficial com acentos diferentes.
        String fmt = tx.t(TorneioFormato.chaveFormato(t.formato()));
        int fw = p.largura(fmt) + 10;
        // "Pausado" ganha um chip proprio, vermelho, antes do selo do formato.
        String pausa = pausado(t) ? tx.t("torneio.ui.pausado") : "";
        int pw = pausa.isEmpty() ? 0 : p.largura(pausa) + 10;
        // Title space shrinks by the format seal. When paused, it also loses the pause chip and
        // its 3 px gap.
        tituloPainel(p, cab, t.nome().toUpperCase(Locale.ROOT),
                cab[2] - fw - 14 - (pw > 0 ? pw + 3 : 0), 0xFFE4EDF3);
        // The format seal sits 3 px from the header's right edge, 11 px tall and vertically
        // centred. The pause chip goes a further 3 px to its left.
        int[] fc = {cab[0] + cab[2] - fw - 3, cab[1] + (cab[3] - 11) / 2, fw, 11};
        boolean com = t.tipo() == 1;
        p.plate(fc[0], fc[1], fc[2], fc[3], 3, Cores.alfa(com ? 0xFF94CFE2 : 0xFFE9845C, 0.18f));
        p.texto(fmt, fc[0] + fc[2] / 2f, ArteTorneio.ty(fc[1], fc[3]),
                com ? 0xFF94CFE2 : 0xFFE9845C, false, 1);
        if (pw > 0) {
            int[] pc = {fc[0] - 3 - pw, fc[1], pw, 11};
            p.plate(pc[0], pc[1], pc[2], pc[3], 3, Cores.alfa(0xFFE9B35C, 0.2f));
            p.texto(pausa, pc[0] + pc[2] / 2f, ArteTorneio.ty(pc[1], pc[3]),
                    0xFFE9B35C, false, 1);
        }
        // Bloco de ARENA: a arte desenhada e o texto ao lado.
        ArteTorneio.arena(p, R.arenaArte, R.compacto ? "" : tx.t("torneio.ui.arena").toUpperCase(Locale.ROOT));
        int[] at = R.arenaTexto;
        // A missing arena name falls back to the default. In compact mode with an author, name and
        // author merge into one line.
        String arena = t.arenaNome().isEmpty() ? tx.t("torneio.ui.arena.padrao")
                : (!t.arenaAutor().isEmpty() && R.compacto)   // No slim, autor da arena colado no nome (uma linha a menos).
                        ? tx.t("torneio.ui.arena.por", t.arenaNome(), t.arenaAutor())
                        : t.arenaNome();
        String quando = TorneioFormato.quando(tx, t.inicioMs(), v.servidorAgora, v.zona);
        if (R.compacto) {
            // Compacto: arena e quando (ou o anfitriao, sem data).
            p.texto(p.caber(arena, at[2]), at[0], at[1] + 3, 0xFFE4EDF3, false, 0);
            // In compact mode the second line shows the start time, or the host when there is no
            // date.
            p.texto(p.caber(quando.isEmpty() ? t.anfitriao() : quando, at[2]), at[0], at[1] + 16,
                    0xFF8C9DAC, false, 0);
        } else if (!t.arenaAutor().isEmpty()) {
            // Com AUTOR: uma linha a mais com o "por ..." da arena.
            kv(p, tx.t("torneio.ui.arena"), arena, at[0], at[1] + 1, at[2]);
            p.texto(p.caber(tx.t("torneio.ui.comunidade.por", t.arenaAutor()), at[2]),
                    at[0] + at[2], at[1] + 12, 0xFF94CFE2, false, 2);
            kv(p, tx.t("torneio.ui.anfitriao"),
                    t.anfitriao().isEmpty() ? tx.t("torneio.ui.anfitriao.servidor") : t.anfitriao(),
                    at[0], at[1] + 24, at[2]);
            // Shows "—" when there is no start time.
            kv(p, tx.t("torneio.ui.inicio"), quando.isEmpty() ? "—" : quando, at[0], at[1] + 35, at[2]);
        } else {
            kv(p, tx.t("torneio.ui.arena"), arena, at[0], at[1] + 2, at[2]);
            kv(p, tx.t("torneio.ui.anfitriao"),
                    t.anfitriao().isEmpty() ? tx.t("torneio.ui.anfitriao.servidor") : t.anfitriao(), at[0], at[1] + 17, at[2]);
            kv(p, tx.t("torneio.ui.inicio"), quando.isEmpty() ? "—" : quando, at[0], at[1] + 32, at[2]);
        }
        // "Regras" + codigo alinhado a direita + chips
        int[] rr = R.rotuloRegras;
        ArteTorneio.rotuloSecao(p, rr, tx.t("torneio.ui.regras"), 0xFF8C9DAC);
        if (!t.codigoRegras().isEmpty()) {
            String cod = t.codigoRegras();
            p.texto(cod, rr[0] + rr[2], rr[1] + rr[3] - 9, 0xFFEBC568, false, 2);
            alvos.add(new Alvo("codigo", R.codigo));
        }
        List<RegraChip> chips = t.chips();
        // When chips are hidden, the last layout slot is spent on the "+N" chip, so one fewer real
        // chip is drawn. For example, 4 slots with 3 hidden draw 3 chips plus "+3".
        int mostrados = R.chips.length - (R.chipsOcultos > 0 ? 1 : 0);   // O ultimo vira o "+N".
        for (int i = 0; i < mostrados && i < chips.size(); i++) {
            RegraChip c = chips.get(i);
            ArteTorneio.chip(p, R.chips[i], textoChip(tx, c), c.tipo());
            // The "chip:" index matches the position in t.chips(). The overflow slot gets its own
            // "chips+" id instead.
            alvos.add(new Alvo("chip:" + i, R.chips[i]));
        }
        if (R.chipsOcultos > 0 && R.chips.length > 0) {
            ArteTorneio.chipMais(p, R.chips[R.chips.length - 1], R.chipsOcultos);
            alvos.add(new Alvo("chips+", R.chips[R.chips.length - 1]));
        }
        if (chips.isEmpty()) {
            p.texto(p.caber(tx.t("torneio.ui.regras.livres"), R.chipsArea[2]), R.chipsArea[0],
                    R.chipsArea[1] + 2, 0xFF8C9DAC, false, 0);
        }
        // "Premios": posicao a esquerda, premio ao lado, com rolagem.
        ArteTorneio.rotuloSecao(p, R.rotuloPremios, tx.t("torneio.ui.premios"), 0xFF8C9DAC);
        int[] pr = R.premios;
        List<TaxaTextos.Linha> premios = linhasPremios(tx, t, v.defs);
        if (premios.isEmpty()) {
            p.texto(p.caber(tx.t("torneio.ui.premios.vazio"), pr[2]), pr[0], pr[1] + 3, 0xFF5C6E7E, false, 0);
            return;
        }
        int lh = R.linhaPremio;
        int rol = Math.round(ui.rolPremios);
        int posW = 0;
        for (TaxaTextos.Linha l : premios) posW = Math.max(posW, p.largura(l.rotulo()));
        // The position column is the widest label plus 8, capped at half the area. Widest 40 in a
        // 150 px area gives 48.
        int pwid = Math.min(pr[2] / 2, posW + 8);   // Coluna da posicao: nunca mais que metade.
        p.recorte(pr[0], pr[1], pr[2], pr[3], () -> {
            for (int i = 0; i < premios.size(); i++) {
                int y = pr[1] + i * lh - rol;
                // Rows wholly outside the clip are skipped.
                if (y + lh < pr[1] || y > pr[1] + pr[3]) continue;
                TaxaTextos.Linha l = premios.get(i);
                p.texto(p.caber(l.rotulo(), pwid - 4), pr[0], ArteTorneio.ty(y, lh), l.corRotulo(), false, 0);
                p.texto(p.caber(l.valor(p::largura, pr[2] - pwid - 2), pr[2] - pwid - 2), pr[0] + pwid,
                        ArteTorneio.ty(y, lh), l.corValor(), false, 0);
            }
        });
        // The "premio:" index counts the fee lines first, because linhasPremios puts them ahead of
        // the prizes. Index 0 is therefore not necessarily the first prize.
        for (int i = 0; i < premios.size(); i++) {
            int y = pr[1] + i * lh - rol;
            int y0 = Math.max(pr[1], y);
            int y1 = Math.min(pr[1] + pr[3], y + lh);
            if (y1 > y0) alvos.add(new Alvo("premio:" + i, new int[]{pr[0], y0, pr[2], y1 - y0}));
        }
        rolagem(p, pr, premios.size() * lh, rol);
    }

    /**
     * As linhas de premio: primeiro as da taxa, depois os premios do torneio, cada
     * uma com a posicao (no idioma do leitor), o premio e a cor da posicao.
     */
    public static List<TaxaTextos.Linha> linhasPremios(Textos tx, TorneioResumo t,
                                                       Function<String, TituloDef> defs) {
        // A fresh list, so the add below does not change the list TaxaTextos returned. A null
        // tournament yields only the fee lines.
        List<TaxaTextos.Linha> r = new ArrayList<>(TaxaTextos.linhas(tx, t));
        if (t == null) return r;
        List<PremioLinha> ps = t.premios();
        for (int i = 0; i < ps.size(); i++) {
            PremioLinha l = ps.get(i);
            String pos = textoPosicao(tx, l.posicao());
            String premio = textoPremio(tx, l, defs);
            r.add(new TaxaTextos.Linha(pos, premio,
                    corPosicao(l.posicao(), i), 0xFFE4EDF3, pos + "\n" + premio));
        }
        return r;
    }

    private static void kv(Pincel p, String k, String v, int x, int y, int w) {
        // The key takes at most half of w. The value is right-aligned in what remains after a 6 px
        // gap.
        int kw = Math.min(w / 2, p.largura(k));
        p.texto(p.caber(k, kw), x, y, 0xFF8C9DAC, false, 0);
        p.texto(p.caber(v, w - kw - 6), x + w, y, 0xFFE4EDF3, false, 2);
    }

    public static String textoPosicao(Textos tx, String chave) {
        // Lookup order: the translated key, then the generic prize label for the package key,
        // otherwise the raw key as it came.
        return tx.tem(chave) ? tx.t(chave)
                : "torneio.posicao.pacote".equals(chave)
                ? tx.t("torneio.criar.premio") : chave;
    }

    public static String textoChip(Textos tx, RegraChip c) {
        // With an argument, the fallback shows key and argument side by side.
        return c.arg().isEmpty() ? tx.ou(c.chave(), c.chave())
                : tx.ou(c.chave(), c.chave() + " " + c.arg(), c.arg());
    }

    public static String textoPremio(Textos tx, PremioLinha l,
                                     Function<String, TituloDef> defs) {
        String arg = l.arg();
        // For title prizes the argument is a title id, replaced by the title's display name before
        // formatting.
        if ("torneio.premio.titulo".equals(l.chave()))
            arg = TituloEstilo.nome(defs.apply(arg), arg, tx.idioma());
        return arg.isEmpty() ? tx.ou(l.chave(), l.chave())
                : tx.ou(l.chave(), arg, arg);
    }

    // Cor do IDENTIFICADOR: as primeiras posicoes destacadas, resto em cinza. A chave vem do servidor:
    // "<x>.1"/".2"/".3"/".semi"/".3-4".
    private static int corPosicao(String chave, int i) {
        // An empty key on the first row is treated as first place.
        if (chave.endsWith(".1") || (i == 0 && chave.isEmpty())) return 0xFFEBC568;
        if (chave.endsWith(".2")) return 0xFFC9D1D9;   
        // ".3-4" needs its own test because it does not end in ".3".
        if (chave.endsWith(".3") || chave.endsWith(".semi") || chave.endsWith(".3-4")) return 0xFFD39A6A;   
        return 0xFF8C9DAC;
    }

    // ---- direita ----
    private static void direita(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui, List<Alvo> alvos) {
        tituloPainel(p, R.cabDir, tx.t("torneio.ui.painel.inscricao"), R.cabDir[2] - 8, 0xFFE4EDF3);
        TorneioResumo t = v.sel;
        // Passos da jornada
        int[] est = passos(t);
        String[] nomes = rotulosPassos(tx, t);
        for (int i = 0; i < 4; i++) {
            int[] r = R.passos[i];
            int ic = R.compacto ? 5 : 7;   // Compacto: marcador menor.
            ArteTorneio.losangoPasso(p, r[0], r[1] + (r[3] - ic) / 2, ic, est[i]);
            int cor = est[i] == 1 ? 0xFFE4EDF3 : est[i] == 2 ? 0xFFEBC568 : 0xFF5C6E7E;
            String s = nomes[i];
            // In grid mode the step detail is not appended to the name.
            if (!R.passosGrade && t != null) {   // Fora da grade, o detalhe vai ao lado do nome.
                String det = detalhePasso(tx, t, i, v);
                if (!det.isEmpty()) s = s + " \u00b7 " + det;
            }
            p.texto(p.caber(s, r[2] - ic - 4), r[0] + ic + 4, ArteTorneio.ty(r[1], r[3]), cor, false, 0);
        }
        // Status da situacao, ate as linhas que o layout reservou.
        int[] st = R.status;
        boolean bloqueado = mostraBloqueio(t);
        // Com taxa, o aviso de pagar ou de sair toma o lugar do status enquanto confirma.
        String status = t == null
                ? tx.t(v.carregando ? "torneio.ui.carregando" : "torneio.ui.sit.sem_torneio")
                : statusDe(tx, t);
        String avisoTaxa = avisoTaxa(tx, t, ui, p::largura, st[2], R.linhasStatus);
        if (!avisoTaxa.isEmpty()) status = avisoTaxa;
        List<String> ls = TorneiosLayout.quebrar(p::largura, status, st[2]);
        // Quando o texto pede mais linhas que o layout reservou, a ultima ganha reticencias.
        int corStatus = !avisoTaxa.isEmpty() ? 0xFFE9B35C
                : (t != null && t.minhaSituacao() == 5) ? 0xFFEBC568 : 0xFF8C9DAC;
        for (int i = 0; i < ls.size() && i < R.linhasStatus; i++) {
            // With 2 reserved lines and 4 wrapped ones, the second line gets " …" and is trimmed
            // with caber to the width.
            String linha = (i == R.linhasStatus - 1 && ls.size() > R.linhasStatus)
                    ? p.caber(ls.get(i) + " …", st[2]) : ls.get(i);
            p.texto(linha, st[0], st[1] + i * 10, corStatus, false, 0);
        }
        List<Botao> bs = botoes(tx, t, v.temChave, ui.pendente, ui.confirmandoSair, ui.confirmandoPagar);
        int k = 0;
        // The banner takes slot 0 and k starts at 1. Every button shifts one slot down, and the
        // last ones fall off when slots run out.
        if (bloqueado) {
            // Banner no lugar do 1º botao: cadeado + motivo.
            int[] r = R.botoes[0];
            p.plate(r[0], r[1], r[2], r[3], 3, 0xFF2A1416);
            p.cadeado(r[0] + 5, r[1] + (r[3] - 6) / 2, 0xFFE58A80);
            p.texto(p.caber(TaxaTextos.bloqueio(tx, t, p::largura, r[2] - 18), r[2] - 18), r[0] + 14,
                    ArteTorneio.ty(r[1], r[3]), 0xFFE58A80, false, 0);
            alvos.add(new Alvo("bloqueio", r));
            k = 1;
        }
        for (int i = 0; i < bs.size() && k < R.botoes.length; i++, k++) {
            Botao b = bs.get(i);
            String id = "btn:" + b.acao();
            ArteTorneio.botao(p, R.botoes[k],
                    rotuloQueCabe(p::largura, tx, t, b, ui, R.botoes[k][2] - 8),
                    b.ativo() ? hv(ui, id) : 0f, b.estilo());
            alvos.add(new Alvo(id, R.botoes[k]));
        }
        if (R.dupla != null && t != null) dupla(p, tx, R, v, ui, alvos);
        if (R.titulos != null) titulos(p, tx, R, v, ui, alvos);
        // Suggestions are drawn last so the dropdown paints over the blocks below it.
        if (R.duplaCampo != null && ui.campoFoco) sugestoes(p, tx, R, v, ui, alvos);
    }

    // O aviso da inscricao paga: confirmando pagar/aceitar de fora, o aviso de pagar;
    // confirmando a saida, o aviso de sair; senao, vazio.
    public static String avisoTaxa(Textos tx, TorneioResumo t, Ui ui) {
        if (!TaxaTextos.cobra(t)) return "";
        // The pay notice is checked before the leave notice, so it wins when both confirmations
        // are set for an outsider.
        if ((ui.confirmandoPagar || ui.confirmandoAceitar)
                && t.minhaSituacao() == 0)
            return TaxaTextos.avisoPagar(tx, t);
        if (ui.confirmandoSair) return TaxaTextos.avisoSair(tx, t);
        return "";
    }

    // "Aceitar e pagar": a forma curta com o valor, ou so "Pagar" quando nem ela cabe.
    public static String rotuloAceitarPago(TorneiosLayout.Medida L, Textos tx, TorneioResumo t, int w) {
        String s = TaxaTextos.rotuloPagarCurto(tx, t);
        return L.largura(s) <= w ? s : tx.t("torneio.ui.taxa.pagar.so");
    }

    // O aviso conforme as linhas disponiveis: grande demais vira o minimo
    // (confirmando pagar) ou some.
    public static String avisoTaxa(Textos tx, TorneioResumo t, Ui ui, TorneiosLayout.Medida L,
                                   int w, int linhas) {
        String s = avisoTaxa(tx, t, ui);
        if (s.isEmpty()) return s;
        // Uses the same wrapping as the status block in direita, measured at the same width.
        if (TorneiosLayout.quebrar(L, s, w).size() > linhas)
            return (ui.confirmandoPagar || ui.confirmandoAceitar) && t.minhaSituacao() == 0
                    ? tx.t("torneio.ui.taxa.confirmar.minimo") : "";
        return s;
    }

    // Rotulo de um botao que pode nao CABER: so o "inscrever" de um torneio pago muda.
    // Cai na forma curta; se nem ela cabe, confirmando segue a curta, senao o rotulo simples.
    public static String rotuloQueCabe(TorneiosLayout.Medida L, Textos tx, TorneioResumo t,
                                       Botao b, Ui ui, int w) {
        // Any other button, a free tournament, or a label that already fits comes back unchanged.
        if (!"inscrever".equals(b.acao()) || !TaxaTextos.cobra(t) || L.largura(b.rotulo()) <= w)
            return b.rotulo();
        // The pay wording applies only to an active button. A pending one is disabled and falls
        // back to the register wording.
        boolean pagar = ui.confirmandoPagar && b.ativo();
        String curto = pagar ? TaxaTextos.rotuloPagarCurto(tx, t) : TaxaTextos.rotuloInscreverCurto(tx, t);
        if (L.largura(curto) <= w) return curto;
        return pagar ? curto : tx.t("torneio.ui.acao.inscrever");
    }

    // O bloco da dupla, conforme o modo: com dupla, convite recebido, campo de convite ou dica.
    private static void dupla(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui, List<Alvo> alvos) {
        TorneioResumo t = v.sel;
        if (R.rotuloDupla != null) ArteTorneio.rotuloSecao(p, R.rotuloDupla, tx.t("torneio.ui.dupla"), 0xFF8C9DAC);
        int[] d = R.dupla;
        int[] tt = R.duplaTexto;
        switch (R.duplaModo) {
            case 1: {   // Com dupla: rosto + nome, e o desfazer ou o cadeado de fechada.
                p.plate(d[0], d[1], d[2], d[3], 3, Cores.alfa(0xFF16283A, 0.9f));
                p.fill(d[0], d[1] + 3, d[0] + 1, d[1] + d[3] - 3, 0xFF92CBA8);
                int[] f = R.duplaRosto;
                p.fill(f[0] - 1, f[1] - 1, f[0] + f[2] + 1, f[1] + f[3] + 1, 0xFF0B1218);
                p.rosto(v.parceiroUuid, f[0], f[1], f[2], false);
                // When the section label is already shown, the bare partner name is enough.
                // Without it the name goes inside the "with X" text.
                String nome = R.rotuloDupla != null ? t.dupla() : tx.t("torneio.ui.dupla.com", t.dupla());
                if (R.duplaBotao != null) {
                    p.texto(p.caber(nome, tt[2]), tt[0], ArteTorneio.ty(tt[1], tt[3]), 0xFFE4EDF3, false, 0);
                    String rot = tx.t(ui.confirmandoDesfazer ? "torneio.ui.dupla.desfazer.confirmar"
                            : "torneio.ui.dupla.desfazer");
                    boolean pend = "dupla:desfazer".equals(ui.pendente);
                    // Pending beats confirming: style 2 while sending, 3 on the second click, 1
                    // otherwise.
                    int estilo = pend ? 2 : ui.confirmandoDesfazer ? 3 : 1;
                    if (R.duplaBotaoIcone) {   // Botao so com um X desenhado.
                        int[] b = R.duplaBotao;
                        ArteTorneio.botao(p, b, "", pend ? 0f : hv(ui, "dupla:desfazer"), estilo);
                        int cor = pend ? 0xFF5C6E7E : ui.confirmandoDesfazer ? 0xFFE58A80 : 0xFFE4EDF3;
                        // The X icon's corners are inset 3 px from each side of the button.
                        float c0x = b[0] + 3;
                        float c0y = b[1] + 3;
                        float c1x = b[0] + b[2] - 3;
                        float c1y = b[1] + b[3] - 3;
                        p.linha(c0x, c0y, c1x, c1y, 1.2f, cor);
                        p.linha(c0x, c1y, c1x, c0y, 1.2f, cor);
                    } else {
                        ArteTorneio.botao(p, R.duplaBotao, pend ? tx.t("torneio.ui.acao.enviando") : rot,
                                pend ? 0f : hv(ui, "dupla:desfazer"), estilo);
                    }
                    alvos.add(new Alvo("dupla:desfazer", R.duplaBotao));
                    break;
                }
                // Sem botao: a dupla esta fechada; o rotulo so entra se couber.
                String fech = tx.t("torneio.ui.dupla.fechada");
                int fw = p.largura(fech);
                // The "closed" label shows only if it plus 12 px fits in half the text area.
                // Otherwise only the padlock is drawn and the name gets nearly the full width.
                boolean cabe = fw + 12 <= tt[2] / 2;
                int fimNome = cabe ? tt[2] - fw - 12 : tt[2] - 9;
                p.texto(p.caber(nome, fimNome), tt[0], ArteTorneio.ty(tt[1], tt[3]), 0xFFE4EDF3, false, 0);
                int cx = d[0] + d[2] - 4 - (cabe ? fw + 8 : 5);
                p.cadeado(cx, d[1] + (d[3] - 6) / 2, 0xFF8C9DAC);
                if (cabe) p.texto(fech, d[0] + d[2] - 4, ArteTorneio.ty(d[1], d[3]), 0xFF8C9DAC, false, 2);
                alvos.add(new Alvo("dupla:fechada", d));
                break;
            }
            case 2: {   // Convite recebido: losango pulsando + aceitar/recusar.
                p.plate(d[0], d[1], d[2], d[3], 3, 0xFF2A1D17);
                p.fill(d[0], d[1] + 3, d[0] + 1, d[1] + d[3] - 3, 0xFFE9845C);
                // One full pulse every 1400 ms. pulso runs 0..1, so the diamond's alpha swings
                // between 0.45 and 1.0.
                float pulso = (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2.0));
                p.losango(tt[0] + 4, tt[1] + 3, 5, Cores.alfa(0xFFE9845C, 0.45f + 0.55f * pulso));
                p.texto(p.caber(tx.t("torneio.ui.dupla.convite", t.conviteDe()), tt[2] - 14), tt[0] + 12, tt[1] + 2,
                        0xFFEBC568, false, 0);
                String aceitar = ui.confirmandoAceitar && TaxaTextos.cobra(t)
                        ? rotuloAceitarPago(p::largura, tx, t, R.duplaAceitar[2] - 8)
                        : tx.t("torneio.ui.dupla.aceitar");
                botaoDupla(p, tx, ui, alvos, "dupla:aceitar", R.duplaAceitar, aceitar, 0);
                botaoDupla(p, tx, ui, alvos, "dupla:recusar", R.duplaRecusar, tx.t("torneio.ui.dupla.recusar"), 1);
                alvos.add(new Alvo("dupla:convite", tt));
                break;
            }
            case 3: {   // Campo do convite: texto digitado com cursor, ou o feedback de enviado.
                int[] c = R.duplaCampo;
                boolean hvCampo = "dupla:campo".equals(ui.hover);
                p.plate(c[0], c[1], c[2], c[3], 3, ui.campoFoco ? 0xFF0B1620 : 0xFF13202C);
                if (ui.campoFoco) {
                    p.anel(c[0], c[1], c[2], c[3], 3, Cores.alfa(0xFFE9845C, 0.9f));
                } else if (hvCampo) {
                    p.anel(c[0], c[1], c[2], c[3], 3, Cores.alfa(0xFF2A3E50, 1f));
                }
                int ty = ArteTorneio.ty(c[1], c[3]);
                // The "sent to" feedback lasts until enviadoAte. It gives way as soon as the field
                // gains focus or receives text.
                boolean enviado = !ui.enviadoPara.isEmpty() && ui.agoraMs < ui.enviadoAte && !ui.campoFoco
                        && ui.campo.isEmpty();
                if (enviado) {
                    p.tique(tt[0], c[1] + (c[3] - 5) / 2, 0xFF92CBA8);
                    p.texto(p.caber(tx.t("torneio.ui.dupla.enviado", ui.enviadoPara), tt[2] - 10), tt[0] + 10, ty,
                            0xFF92CBA8, false, 0);
                } else if (ui.campo.isEmpty() && !ui.campoFoco) {
                    p.texto(p.caber(tx.t("torneio.ui.dupla.campo"), tt[2]), tt[0], ty, 0xFF5C6E7E, false, 0);
                } else {
                    // Texto longo: mostra o fim, cortando do comeco.
                    String s = ui.campo;
                    while (!s.isEmpty() && p.largura(s) > tt[2] - 3) s = s.substring(1);
                    p.texto(s, tt[0], ty, 0xFFE4EDF3, false, 0);
                    // The caret blinks 530 ms on and 530 ms off: agoraMs 0–529 shows it, 530–1059
                    // hides it.
                    if (ui.campoFoco && ui.agoraMs / 530L % 2L == 0L) {   // Cursor piscando.
                        int cx = tt[0] + p.largura(s) + 1;
                        p.fill(cx, c[1] + 3, cx + 1, c[1] + c[3] - 3, 0xFFE9845C);
                    }
                }
                alvos.add(new Alvo("dupla:campo", c));
                // Invite is enabled only for a valid name. Style 2 also makes botaoDupla skip the
                // hover.
                boolean pode = nomeValido(ui.campo);
                botaoDupla(p, tx, ui, alvos, "dupla:convidar", R.duplaBotao, tx.t("torneio.ui.dupla.convidar"),
                        pode ? 0 : 2);
                break;
            }
            default: {   // Dica; no check-in em tom de aviso.
                boolean aviso = t.estado() == 2;
                p.texto(p.caber(textoDicaDupla(tx, t), tt[2]), tt[0], tt[1] + 1, aviso ? 0xFFE58A80 : 0xFF8C9DAC,
                        false, 0);
                alvos.add(new Alvo("dupla:dica", tt));
                break;
            }
        }
    }

    // Botao do bloco da dupla: pendente vira "Enviando..." desabilitado.
    private static void botaoDupla(Pincel p, Textos tx, Ui ui, List<Alvo> alvos, String id, int[] r, String rotulo,
                                   int estilo) {
        boolean pend = id.equals(ui.pendente);
        // An incoming style of 2 means disabled, and pending forces style 2 as well.
        boolean ativo = !pend && estilo != 2;
        ArteTorneio.botao(p, r, pend ? tx.t("torneio.ui.acao.enviando") : rotulo, ativo ? hv(ui, id) : 0f,
                pend ? 2 : estilo);
        alvos.add(new Alvo(id, r));
    }

    // Os passos da jornada: inscrito, check-in, sorteio, lutas.
    public static String[] rotulosPassos(Textos tx) {
        return new String[]{tx.t("torneio.ui.passo.inscrito"), tx.t("torneio.ui.passo.checkin"),
                tx.t("torneio.ui.passo.sorteio"), tx.t("torneio.ui.passo.lutas")};
    }

    // Para o anfitriao de fora, o primeiro passo vira "Inscricoes".
    public static String[] rotulosPassos(Textos tx, TorneioResumo t) {
        String[] r = rotulosPassos(tx);
        if (anfitriaoFora(t)) r[0] = tx.t("torneio.ui.passo.inscricoes");
        return r;
    }

    // Detalhe de cada passo quando ha info: hora do check-in, hora do inicio, fase da luta.
    private static String detalhePasso(Textos tx, TorneioResumo t, int i, Vista v) {
        return switch (i) {
            // The check-in time shows only before check-in starts and only when a time is set.
            case 1 -> t.estado() < 2 && t.checkinMs() > 0   // Janela de check-in: so antes dela.
                    ? tx.t("torneio.ui.passo.abre", TorneioFormato.hora(t.checkinMs(), v.zona)) : "";
            case 2 -> t.estado() < 3 && t.inicioMs() > 0    // Hora do inicio, antes do sorteio.
                    ? TorneioFormato.hora(t.inicioMs(), v.zona) : "";
            // The round name shows only for a player who is currently playing.
            case 3 -> t.minhaSituacao() == 3 && t.totalRodadas() > 0   // Fase atual de quem esta jogando.
                    ? fase(tx, t) : "";
            default -> "";
        };
    }

    // Frase de status pela situacao do jogador no torneio.
    public static String statusDe(Textos tx, TorneioResumo t) {
        // Order: cancelled first, then the outside host (unless the block banner shows), then the
        // blocked outsider, then the player's situation.
        if (t.estado() == 7) return tx.t("torneio.ui.sit.cancelado");
        if (anfitriaoFora(t) && !mostraBloqueio(t)) return tx.t("torneio.ui.sit.anfitriao");
        // De fora e bloqueado com as inscricoes abertas.
        if (t.minhaSituacao() == 0 && !t.bloqueio().isEmpty()
                && (t.estado() == 1 || t.estado() == 2)) {
            return tx.t("torneio.ui.sit.bloqueado");
        }
        return switch (t.minhaSituacao()) {
            case 1 -> tx.t(t.estado() == 2 ? "torneio.ui.sit.inscrito.checkin" : "torneio.ui.sit.inscrito");
            case 2 -> tx.t("torneio.ui.sit.confirmado");
            case 3 -> tx.t("torneio.ui.sit.jogando");
            case 4 -> tx.t("torneio.ui.sit.eliminado");
            case 5 -> tx.t("torneio.ui.sit.campeao");
            // An outsider gets "nothing yet" during registration or check-in, "coming soon" in
            // state 0, and "out" otherwise.
            default -> tx.t(t.estado() == 1 || t.estado() == 2
                    ? "torneio.ui.sit.nada" : t.estado() == 0
                    ? "torneio.ui.sit.em_breve" : "torneio.ui.sit.fora");
        };
    }

    // Scrollbar fina de uma lista clipada (so decor: a roda ja mexe). Some sozinha
    // quando o conteudo cabe no painel.
    private static void rolagem(Pincel p, int[] r, int total, int rol) {
        // No track when the content fits, so callers can call this unconditionally.
        if (total <= r[3]) return;
        int x = r[0] + r[2] - 1;
        int trilho = r[3];
        // The handle is proportional to the visible share of the content but never shorter than 8
        // px; 100 visible of 400 gives 25.
        int alca = Math.max(8, trilho * r[3] / total);
        // Maps the scroll offset onto the free track. Height 100, content 400 and offset 150 of
        // the possible 300 put the 25 px handle round(75 × 0.5) = 38 px down. Math.max(1, ...)
        // keeps the divisor positive.
        int y = r[1] + Math.round((trilho - alca) * (rol / (float) Math.max(1, total - r[3])));
        p.fill(x, r[1], x + 1, r[1] + trilho, Cores.alfa(0xFF2A3E50, 0.6f));
        p.fill(x, y, x + 1, y + alca, Cores.alfa(0xFFE9845C, 0.8f));
    }

    // As sugestoes de nome abaixo do campo do convite, com o trecho digitado em destaque.
    private static void sugestoes(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui,
                                  List<Alvo> alvos) {
        // Hidden while the field is empty or the layout reserved no rows.
        if (ui.campo.isEmpty() || R.sugestoesMax <= 0) return;
        // Draws at least one row even with no suggestions, to hold the empty notice, and never
        // more rows than the layout allows.
        int n = Math.min(R.sugestoesMax, Math.max(1, v.sugestoes.size()));
        int[] a = R.sugestao(0);
        int[] z = R.sugestao(n - 1);
        p.plate(a[0], a[1], a[2], z[1] + z[3] - a[1] + 1, 3, 0xFF0B1620);
        p.anel(a[0], a[1], a[2], z[1] + z[3] - a[1] + 1, 3, Cores.alfa(0xFF2A3E50, 1f));
        if (v.sugestoes.isEmpty()) {   // Nenhuma sugestao: aviso cinza no lugar da linha.
            p.texto(p.caber(tx.t("torneio.ui.dupla.sem_sugestao"), a[2] - 8), a[0] + 4,
                    ArteTorneio.ty(a[1], a[3]), 0xFF5C6E7E, false, 0);
            return;
        }
        String digitado = ui.campo.toLowerCase(Locale.ROOT);   // O trecho digitado leva cor.
        for (int i = 0; i < n; i++) {
            int[] r = R.sugestao(i);
            String nome = v.sugestoes.get(i);
            String id = "sug:" + i;
            boolean marcada = i == ui.sugestao || id.equals(ui.hover);
            if (marcada) p.plate(r[0] + 1, r[1], r[2] - 2, r[3], 2, 0xFF2E2A1C);
            String s = p.caber(nome, r[2] - 8);
            int x = r[0] + 4;
            int ty = ArteTorneio.ty(r[1], r[3]);
            // Matching ignores case; k is a position in the lowered name.
            int k = nome.toLowerCase(Locale.ROOT).indexOf(digitado);
            if (k >= 0 && s.equals(nome)) {   // So destaca quando o nome coube inteiro.
                String antes = nome.substring(0, k);
                String meio = nome.substring(k, k + digitado.length());
                String depois = nome.substring(k + digitado.length());
                p.texto(antes, x, ty, 0xFFE4EDF3, false, 0);
                p.texto(meio, x + p.largura(antes), ty, 0xFFEBC568, false, 0);
                p.texto(depois, x + p.largura(antes + meio), ty, 0xFFE4EDF3, false, 0);
            } else p.texto(s, x, ty, 0xFFE4EDF3, false, 0);
            // Alvos no inicio da lista: as sugestoes vencem o que esta por baixo.
            alvos.add(0, new Alvo(id, r));
        }
    }

    // ---- Titulos: os que o jogador tem, equipaveis ----
    // Com a zona do layout, so o atalho que abre a lista; sem ela, a contagem e a
    // lista de uma coluna com rolagem.
    private static void titulos(Pincel p, Textos tx, TorneiosLayout.Resultado R, Vista v, Ui ui,
                                List<Alvo> alvos) {
        String rot = tx.t("torneio.ui.titulos");
        ArteTorneio.rotuloSecao(p, R.rotuloTitulos, rot, 0xFF8C9DAC);
        if (R.titulos != null) {   // Atalho: o titulo equipado e o "ver".
            int[] tl = R.titulos;
            int[] b = {tl[0], tl[1], tl[2], Math.min(tl[3], 16)};   // Botao de no maximo 16px, nunca a zona inteira.
            ArteTorneio.botao(p, b, "", hv(ui, "titulos:abrir"), 1);
            String ver = tx.t("torneio.ui.titulos.atalho");
            int vw = p.largura(ver);
            if (v.meuEquipado.isEmpty())    // Nada equipado: texto cinza.
                p.texto(tx.t("torneio.ui.titulos.atalho_vazio"),
                        b[0] + 6, ArteTorneio.ty(b[1], b[3]), 0xFF5C6E7E, false, 0);
            else
                TituloEstilo.desenhar(p, v.defs.apply(v.meuEquipado), v.meuEquipado, tx.idioma(),
                        b[0] + 6, ArteTorneio.ty(b[1], b[3]), b[2] - vw - 18, false);
            p.texto(ver, b[0] + b[2] - 6, ArteTorneio.ty(b[1], b[3]), 0xFF8C9DAC, false, 2);
            alvos.add(new Alvo("titulos:abrir", b));
            return;
        }
        if (!v.meus.isEmpty()) {
            String n = String.valueOf(v.meus.size());
            p.texto(n, R.rotuloTitulos[0] + R.rotuloTitulos[2], R.rotuloTitulos[1] + R.rotuloTitulos[3] - 9,
                    0xFF5C6E7E, false, 2);
        }
        int[] tl = R.titulos;
        if (v.meus.isEmpty()) {   // Sem titulos: ate duas linhas de aviso.
            List<String> l2 = TorneiosLayout.quebrar(p::largura,
                    tx.t("torneio.ui.titulos.vazio"), tl[2] - 4);
            for (int i = 0; i < l2.size() && i < 2; i++)
                p.texto(l2.get(i), tl[0] + 2, tl[1] + 3 + i * 10, 0xFF5C6E7E, false, 0);
            return;
        }
        int lh = R.linhaTitulo;
        int rol = Math.round(ui.rolTitulos);
        List<int[]> botoesTit = new ArrayList<>();   // Botoes desenhados, para os alvos depois do recorte.
        List<String> idsTit = new ArrayList<>();
        p.recorte(tl[0], tl[1], tl[2], tl[3], () -> {
            for (int i = 0; i < v.meus.size(); i++) {
                int y = tl[1] + i * lh - rol;
                if (y + lh < tl[1] || y > tl[1] + tl[3]) continue;   // Rolou pra fora.
                TituloMeu m = v.meus.get(i);
                TituloDef def = v.defs.apply(m.id());
                boolean eq = m.id().equals(v.meuEquipado);
                int[] r = {tl[0], y, tl[2], lh - 2};
                if (eq) p.plate(r[0], r[1], r[2], r[3], 3, 0xFF221F15);   // Equipado: fundo proprio.
                // Titulo a esquerda, vezes + botao a direita.
                String acao = eq ? tx.t("torneio.ui.titulos.tirar")
                        : tx.t("torneio.ui.titulos.equipar");
                int bw = p.largura(acao) + 10;
                int bh = Math.min(r[3] - 2, 12);   // O botao mora dentro da linha.
                int[] b1 = {r[0] + r[2] - bw - 1, r[1] + (r[3] - bh) / 2, bw, bh};
                String bid = "tit:" + m.id() + (eq ? ":tirar" : ":equipar");
                ArteTorneio.botao(p, b1, acao, hv(ui, bid), eq ? 1 : 0);
                botoesTit.add(b1);
                idsTit.add(bid);
                // Vezes so quando sobra espaco para o titulo.
                String vezes = m.vezes() > 1 ? tx.t("torneio.ui.titulos.vezes", m.vezes()) : "";
                int vw1 = p.largura(vezes);
                // The repeat count is dropped when it would leave the title under 110 px.
                if (vw1 > 0 && (b1[0] - 6 - r[0] - 4 - vw1 - 4) < 110) { vezes = ""; vw1 = 0; }
                int livre = b1[0] - 6 - r[0] - 4 - (vw1 > 0 ? vw1 + 4 : 0);
                TituloEstilo.desenhar(p, def, m.id(), tx.idioma(), r[0] + 4,
                        ArteTorneio.ty(r[1], r[3]), livre, eq);
                if (vw1 > 0)
                    p.texto(vezes, b1[0] - 5, ArteTorneio.ty(r[1], r[3]), 0xFF8C9DAC, false, 2);
            }
        });
        // Button positions were recorded during drawing, only for rows inside the clip.
        for (int i = 0; i < botoesTit.size(); i++) {   // Botoes clicaveis so na parte visivel.
            int[] b = botoesTit.get(i);
            int y0 = Math.max(tl[1], b[1]);
            int y1 = Math.min(tl[1] + tl[3], b[1] + b[3]);
            if (y1 > y0) alvos.add(new Alvo(idsTit.get(i), new int[]{b[0], y0, b[2], y1 - y0}));
        }
        for (int i = 0; i < v.meus.size(); i++) {   // Corpo clicavel de cada linha.
            int y = tl[1] + i * lh - rol;
            int y0 = Math.max(tl[1], y);
            // The row body target ends 2 px short, matching the drawn row height of lh − 2.
            int y1 = Math.min(tl[1] + tl[3], y + lh - 2);
            if (y1 > y0) alvos.add(new Alvo("titulo:" + v.meus.get(i).id(), new int[]{tl[0], y0, tl[2], y1 - y0}));
        }
        rolagem(p, tl, v.meus.size() * lh, rol);
    }
}
