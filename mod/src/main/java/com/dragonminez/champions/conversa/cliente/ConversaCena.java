/*
 * Client-side state of one NPC conversation screen: it holds the current dialogue node, splits its
 * speech into pages revealed over time, and builds option cards and an optional quest sheet into
 * the shared frame q for a painter. Nodes come from a supplied script function when one is given,
 * or else from ConversaRoteiro builders chosen by a destination string in irPara. mostrar then
 * resets per-node timers and scroll. quadro(tw, th) relays out lazily, when screen size changes or
 * a -1 width forces it, and passar(dt) must run every frame to advance timers and easing. While a
 * choice action is pending, esperandoEscolha blocks input until escolhaFechou receives the
 * matching sequence number.
 */
package com.dragonminez.champions.conversa.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class ConversaCena {

    /**
     * Everything the scene needs from outside: translation, key lookup, text width, quest sheets,
     * quest state and extra options. The scene can therefore run against any implementation.
     */
    public interface Mundo {
        String traduzir(String chave, Object... args);
        boolean existe(String chave);
        float largura(String t);
        ConversaModelo.Folha folha(String questId, ConversaModelo.Tipo tipo);
        ConversaRoteiro.Estado estado();
        List<ConversaModelo.Opcao> extras(String npcId, int entidade, boolean mestre);
    }

    /**
     * Same ARGB value that acentoDe returns for the kingkai group.
     */
    static final int GOLD_SUAVE = 0xFFEBC568;

    public final ConversaRoteiro.Contexto c;
    /**
     * One mutable frame reused for the whole scene; quadro returns this same instance every time.
     */
    public final ConversaPintor.Quadro q = new ConversaPintor.Quadro();

    private final Mundo mundo;
    private final float cps;
    private final boolean digita;

    public ConversaModelo.No no;
    private List<List<String>> paginas = new ArrayList<>();
    private int pagina;
    /**
     * Reveal times for the current page. The last entry is when typing ends, and length - 1 is the
     * count shown when typing is off. It starts with one element so digitando works before the
     * first quadro.
     */
    private float[] tempos = {0f};
    private float tempo;
    private float tPagina;
    private float tNo;
    /**
     * A value of -1 is never a real size, so it forces the next quadro to relayout.
     */
    private float larguraTela = -1f;
    private float alturaTela = -1f;
    private float larguraTexto = -1f;
    private float rolagemAlvo;
    private float folhaAlvo;
    private boolean esperandoEscolha;
    private String falaTexto = "";
    private boolean teclado;
    private ConversaRoteiro.Escolha escolha;
    private final Function<String, ConversaModelo.No> roteiro;

    public ConversaCena(ConversaRoteiro.Contexto contexto, Mundo mundo,
                        ConversaRoteiro.Escolha escolha, float cps, boolean digita,
                        boolean reduzido) {
        this(contexto, mundo, escolha, null, cps, digita, reduzido);
    }

    /**
     * With a script, irPara asks the function for nodes first and falls back to the built-in
     * routing only when it returns null.
     */
    public static ConversaCena comRoteiro(ConversaRoteiro.Contexto contexto, Mundo mundo,
                                          Function<String, ConversaModelo.No> roteiro,
                                          float cps, boolean digita, boolean reduzido) {
        return new ConversaCena(contexto, mundo, null, roteiro, cps, digita, reduzido);
    }

    private ConversaCena(ConversaRoteiro.Contexto contexto, Mundo mundo,
                         ConversaRoteiro.Escolha escolha,
                         Function<String, ConversaModelo.No> roteiro,
                         float cps, boolean digita, boolean reduzido) {
        this.c = contexto;
        this.mundo = mundo;
        this.cps = cps;
        this.digita = digita;
        this.roteiro = roteiro;
        q.reduzido = reduzido;

        q.nome = nomeDe(contexto.npcId, mundo);
        q.titulo = tituloDe(contexto, mundo);
        q.acento = acentoDe(contexto.npcId);
        // offsetByCodePoints takes a whole code point, so a character outside the BMP is not cut
        // in half.
        q.monograma = q.nome.isEmpty() ? "?"
                : q.nome.substring(0, q.nome.offsetByCodePoints(0, 1))
                        .toUpperCase(Locale.ROOT);

        // A choice with fewer than two responses is ignored and the scene opens at "inicio".
        if (escolha != null && escolha.respostas().size() >= 2) {
            this.escolha = escolha;
            irPara("escolha");
        } else {
            irPara("inicio");
        }
    }

    /**
     * The three keys are tried in order, and the first existing one wins with formatting stripped.
     * Otherwise the id is used with its first letter uppercased and underscores turned to spaces,
     * e.g. "chi_chi" gives "Chi chi".
     */
    public static String nomeDe(String npcId, Mundo mundo) {
        String[] chaves = {
                "entity.dragonminez.questnpc." + npcId,
                "gui.dragonminez.lines." + npcId + ".name",
                "dmz_conversa.nome." + npcId
        };
        for (String chave : chaves) if (mundo.existe(chave)) return limpar(mundo.traduzir(chave));
        if (npcId == null || npcId.isEmpty()) return "?";
        return Character.toUpperCase(npcId.charAt(0)) + npcId.substring(1).replace('_', ' ');
    }

    /**
     * The title is picked in this order: an explicit title key, then the master role (except for
     * baba_earth), then the missions role if there are any offers, deliveries or quests in
     * progress, else an empty string.
     */
    public static String tituloDe(ConversaRoteiro.Contexto ctx, Mundo mundo) {
        String chave = "dmz_conversa.titulo." + ctx.npcId;
        if (mundo.existe(chave)) return mundo.traduzir(chave);
        if (ctx.mestre && !"baba_earth".equals(ctx.npcId)) {
            return mundo.traduzir("dmz_conversa.papel.mestre");
        }
        if (!ctx.ofertas.isEmpty() || !ctx.entregas.isEmpty() || !ctx.andamento.isEmpty()) {
            return mundo.traduzir("dmz_conversa.papel.missoes");
        }
        return "";
    }

    // Remove códigos de formatação (§ seguido de um caractere).
    static String limpar(String t) {
        if (t == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            // A § at the very end has no following character and is kept. Example: "§aGoku "
            // becomes "Goku" after the final trim.
            if (ch == '§' && i + 1 < t.length()) { i++; continue; }
            b.append(ch);
        }
        return b.toString().trim();
    }

    public static int acentoDe(String npcId) {
        // A null id is treated as empty and falls to the default colour.
        return switch (npcId == null ? "" : npcId) {
            case "goku", "goten", "chi_chi" -> 0xFFF0A23C;
            case "vegeta" -> 0xFF6FA8FF;
            case "gohan", "videl" -> 0xFFE9845C;
            case "piccolo", "dende", "guru", "peixe_oraculo", "namek_elder" -> 0xFF7FD39A;
            case "krillin", "yamcha", "tien", "roshi" -> 0xFFEB9B7D;
            case "bulma", "trunks" -> 0xFF7FD8FF;
            case "whis", "eco_whis_1", "eco_whis_2", "eco_whis_3",
                    "eco_whis_4", "eco_whis_5" -> 0xFFA9C7FF;
            case "beerus", "templo_beerus", "pilar_destruidores" -> 0xFFB58CFF;
            case "frieza", "babidi", "boo" -> 0xFFC2A0E7;
            case "cell", "gero", "casulo_gero" -> 0xFF92CBA8;
            case "baba", "baba_earth", "anciao_demonio", "enma" -> 0xFFE97D7D;
            case "kingkai", "shin", "popo", "oldkai", "karin" -> 0xFFEBC568;
            default -> 0xFF94CFE2;
        };
    }

    /**
     * Null or empty destinations mean "inicio". With a script, an unknown destination is retried
     * as "inicio" before falling back to the built-in routing.
     */
    public void irPara(String destino) {
        if (roteiro != null) {
            ConversaModelo.No fornecido = roteiro.apply(
                    destino == null || destino.isEmpty() ? "inicio" : destino);
            if (fornecido == null && destino != null && !destino.isEmpty()
                    && !"inicio".equals(destino)) {
                fornecido = roteiro.apply("inicio");
            }
            if (fornecido != null) {
                mostrar(fornecido);
                return;
            }
        }

        ConversaModelo.No novo;
        if (destino == null || destino.isEmpty() || "inicio".equals(destino)) {
            // Quest state is refreshed for "inicio", "treino" and "servicos", but not for mission
            // nodes.
            c.estado = mundo.estado();
            novo = ConversaRoteiro.inicio(c, mundo.extras(c.npcId, c.entidade, c.mestre));
        } else if (destino.startsWith("missao:")) {
            // Seven is the length of "missao:". The rest goes to entrada, and an unknown entry
            // falls back to "inicio".
            ConversaRoteiro.Entrada en = entrada(destino.substring(7));
            if (en == null) { irPara("inicio"); return; }
            novo = ConversaRoteiro.missao(c, en);
            ConversaModelo.Folha folha = mundo.folha(en.questId(), en.tipo());
            novo.folha = folha;
            // The sheet description becomes the speech. If the resulting literal is null or empty,
            // falaDoInicio supplies the text instead.
            novo.literal(folha == null || folha.descricao.isEmpty() ? "" : folha.descricao);
            if (novo.falaLiteral == null || novo.falaLiteral.isEmpty()) {
                ConversaRoteiro.falaDoInicio(novo, c);
            }
        } else if ("treino".equals(destino)) {
            c.estado = mundo.estado();
            novo = ConversaRoteiro.treino(c);
        } else if (destino.startsWith("servicos")) {
            c.estado = mundo.estado();
            // Ignora o separador depois de "servicos".
            novo = ConversaRoteiro.servicos(c,
                    destino.length() > 9 ? destino.substring(9) : "");
        } else if ("escolha".equals(destino) && escolha != null) {
            novo = ConversaRoteiro.escolha(escolha);
        } else {
            novo = ConversaRoteiro.inicio(c, mundo.extras(c.npcId, c.entidade, c.mestre));
        }
        mostrar(novo);
    }

    /**
     * Parses "TIPO:questId" or a bare questId and returns the first entry in c.missoes that
     * matches. The type is compared to the enum name. Because barra must be above 0, ":q1" is
     * searched as the whole id ":q1".
     */
    ConversaRoteiro.Entrada entrada(String chave) {
        int barra = chave.indexOf(':');
        String tipo = barra > 0 ? chave.substring(0, barra) : "";
        String id = barra > 0 ? chave.substring(barra + 1) : chave;
        for (ConversaRoteiro.Entrada e : c.missoes) {
            if (e.questId().equals(id) && (tipo.isEmpty() || e.tipo().name().equals(tipo))) return e;
        }
        return null;
    }

    /**
     * Resets every node-scoped timer and scroll, and invalidates both widths so the next quadro
     * relays out cards and sheet. Focus is preselected only when the keyboard is in use.
     */
    private void mostrar(ConversaModelo.No n) {
        no = n;
        trocarFala(n.falaLiteral != null ? n.falaLiteral : mundo.traduzir(n.fala, n.falaArgs));
        tNo = 0f;
        rolagemAlvo = 0f;
        q.rolagem = 0f;
        folhaAlvo = 0f;
        q.folhaRolagem = 0f;
        q.foco = teclado && n.escolhiveis() > 0 ? primeiraAtiva() : -1;
        larguraTexto = -1f;
        larguraTela = -1f;
    }

    private void trocarFala(String texto) {
        falaTexto = texto == null ? "" : texto;
        larguraTexto = -1f;
        pagina = 0;
        // A negative start delays typing: 0.22 s during the scene's first 0.3 s, while it slides
        // in, otherwise 0.06 s.
        tPagina = tempo < 0.3f ? -0.22f : -0.06f;
    }

    public void falar(String chave, Object... args) {
        trocarFala(mundo.traduzir(chave, args));
    }

    public void passar(float dt) {
        // dt is clamped to 0..0.5 s so a stall cannot jump animations far ahead.
        if (dt < 0f || dt > 0.5f) dt = dt < 0f ? 0f : 0.5f;
        tempo += dt;
        tNo += dt;
        tPagina += dt;
        q.tempo = tempo;
        float e = Math.min(1f, tempo / 0.32f);
        // Cubic ease-out over 0.32 s. At tempo 0.16, e is 0.5, so entrada is 1 - 0.125 = 0.875.
        q.entrada = q.reduzido ? 1f : 1f - (1f - e) * (1f - e) * (1f - e);
        q.troca = Math.min(1f, tNo / 0.4f);

        // Exponential smoothing factor. At 60 fps it is about 0.23 of the remaining gap per frame,
        // capped at 1.
        float sua = Math.min(1f, dt * 14f);
        for (int i = 0; i < q.n; i++) {
            float alvo = i == q.sob && q.ativa[i] ? 1f : 0f;
            q.hover[i] += (alvo - q.hover[i]) * sua;
            q.aperto[i] = Math.max(0f, q.aperto[i] - dt * 5f);
            // Cards enter staggered: card i starts at 0.06 + 0.035·i s and takes 0.18 s, so card 2
            // runs from 0.13 s to 0.31 s.
            q.entradaCartao[i] = q.reduzido ? 1f
                    : Math.max(0f, Math.min(1f, (tNo - 0.06f - i * 0.035f) / 0.18f));
        }
        q.rolagem += (rolagemAlvo - q.rolagem) * Math.min(1f, dt * 16f);
        q.folhaRolagem += (folhaAlvo - q.folhaRolagem) * Math.min(1f, dt * 16f);
    }

    public boolean digitando() {
        // True only with typing enabled, before the page's last reveal time, and while no choice
        // is pending.
        return digita && tPagina < tempos[tempos.length - 1] && !esperandoEscolha;
    }

    public ConversaPintor.Quadro quadro(float tw, float th) {
        // Card and sheet layout depend on screen size and the current node, so both are rebuilt
        // together. The text width is reset so the speech is repaginated too.
        if (tw != larguraTela || th != alturaTela || q.l == null) {
            larguraTela = tw;
            alturaTela = th;
            q.l = ConversaLayout.calcular(larguraTela, alturaTela, no.opcoes.size(), no.folha != null);
            montarCartoes();
            montarFolha();
            larguraTexto = -1f;
        }
        if (larguraTexto != q.l.texto.w()) {
            larguraTexto = q.l.texto.w();
            paginas = ConversaTexto.paginas(
                    ConversaTexto.quebrar(falaTexto, larguraTexto, mundo::largura),
                    q.l.linhasCaixa);
            // Keeps the current page index valid when a wider box yields fewer pages.
            pagina = Math.min(pagina, paginas.size() - 1);
            tempos = ConversaTexto.tempos(paginas.get(pagina), cps);
        }
        q.linhas = paginas.get(pagina);
        q.pagina = pagina;
        q.paginas = paginas.size();
        q.digitando = digitando();
        // When typing is off, the whole page is shown at once.
        q.mostradas = digita ? ConversaTexto.mostradas(tempos, tPagina) : tempos.length - 1;
        q.esperando = esperandoEscolha;
        return q;
    }

    private void montarCartoes() {
        ConversaLayout l = q.l;
        // At most 40 options become cards; any beyond that are not drawn.
        q.n = Math.min(no.opcoes.size(), 40);
        q.entradaPeso = -1;
        for (int i = 0; i < q.n; i++) {
            ConversaModelo.Opcao o = no.opcoes.get(i);
            q.tipo[i] = o.tipo();
            q.ativa[i] = o.ativa();
            q.tecla[i] = no.tecla(o);

            String rotulo = limpar(o.literal() ? o.rotulo() : mundo.traduzir(o.rotulo(), o.args()));
            String selo = o.selo().isEmpty() ? ""
                    : o.selo().indexOf('.') > 0 ? mundo.traduzir(o.selo()).toUpperCase(Locale.ROOT) : o.selo();
            q.selo[i] = selo;
            String detalhe = o.detalhe().isEmpty() ? "" : limpar(mundo.traduzir(o.detalhe()));
            // A label such as "Mestre — Treinar" becomes "Treinar", with "Mestre" moved to the
            // front of the detail line.
            int dash = rotulo.indexOf(" — ");
            if (dash > 0 && rotulo.length() > dash + 3) {
                String papel = rotulo.substring(0, dash).trim();
                rotulo = rotulo.substring(dash + 3).trim();
                detalhe = detalhe.isEmpty() ? papel : papel + " · " + detalhe;
            }
            q.dica[i] = o.dica().isEmpty() ? "" : limpar(mundo.traduzir(o.dica()));
            // Width kept free on the right: 9 for an inactive card, or the badge width × 0.7 + 8
            // when there is a badge.
            float reserva = !o.ativa() ? 9f
                    : selo.isEmpty() ? 0f : mundo.largura(selo) * 0.7f + 8f;

            float mx = Math.min(11f, l.cardH - 6f);
            float my = Math.min(9f, l.cardH - 8f);
            // Example: with cardH 20, mx is 11 and my is 9, so 35 + reserve + 10 is taken from the
            // column width.
            float tx = l.coluna.w() - (4f + mx + 5f + my + 6f) - reserva - 10f;
            q.rotulo[i] = caber(rotulo, tx);
            // The detail limit is divided by 0.7, so its unscaled text may be about 1.43 times
            // wider than the label.
            q.detalhe[i] = detalhe.isEmpty() ? "" : caber(detalhe, tx / 0.7f);
            if (o.tipo() == ConversaModelo.Tipo.ENTRADA) q.entradaPeso = i;
            q.hover[i] = 0f; q.aperto[i] = 0f; q.entradaCartao[i] = 0f;
        }
        // The back hint is offered only off the root and choice nodes, matching where voltar
        // works.
        boolean dar = no != null && !"inicio".equals(no.id)
                && !"escolha".equals(no.id);
        q.teclas = dar
                ? new String[]{"1-9", mundo.traduzir("dmz_conversa.tecla.espaco"), "Esc", mundo.traduzir("dmz_conversa.tecla.voltar")}
                : new String[]{"1-9", mundo.traduzir("dmz_conversa.tecla.espaco"), "Esc"};
        q.teclasTexto = dar
                ? new String[]{mundo.traduzir("dmz_conversa.dica.escolher"), mundo.traduzir("dmz_conversa.dica.avancar"),
                mundo.traduzir("dmz_conversa.dica.sair"), mundo.traduzir("dmz_conversa.dica.voltar")}
                : new String[]{mundo.traduzir("dmz_conversa.dica.escolher"), mundo.traduzir("dmz_conversa.dica.avancar"),
                mundo.traduzir("dmz_conversa.dica.sair")};
    }

    /**
     * Strips formatting and every trailing colon, e.g. "Rewards: :" becomes "Rewards".
     */
    static String semDoisPontos(String texto) {
        String s = limpar(texto);
        while (s.endsWith(":")) s = s.substring(0, s.length() - 1).trim();
        return s;
    }

    /**
     * Drops characters from the end until the text plus "…" fits. If nothing fits, only "…" is
     * returned.
     */
    private String caber(String texto, float largura) {
        if (texto == null) return "";
        if (mundo.largura(texto) <= largura) return texto;
        String reticencias = "…";
        for (int k = texto.length() - 1; k > 0; k--) {
            String s = texto.substring(0, k).trim() + reticencias;
            if (mundo.largura(s) <= largura) return s;
        }
        return reticencias;
    }

    private void montarFolha() {
        ConversaModelo.Folha f = no.folha;
        q.comFolha = f != null;
        // All lists are cleared first so rows from the previous node's sheet never survive.
        q.objetivos.clear(); q.progressoTxt.clear(); q.objetivoFeito.clear();
        q.recompensas.clear(); q.cabecalho.clear(); q.travada.clear();
        q.tituloLinhas.clear();
        if (f == null) return;

        ConversaLayout l = q.l;
        q.folhaEstado = f.estado;
        q.folhaSelo = mundo.traduzir(switch (f.estado) {
            case ENTREGA -> "dmz_conversa.folha.pronta";
            case ANDAMENTO -> "dmz_conversa.folha.andamento";
            default -> "dmz_conversa.folha.nova";
        }).toUpperCase(Locale.ROOT);
        q.rotObjetivos = mundo.traduzir("dmz_conversa.folha.objetivos").toUpperCase(Locale.ROOT);
        q.rotRecompensas = semDoisPontos(mundo.traduzir("gui.dragonminez.sidequest.rewards"))
                .toUpperCase(Locale.ROOT);

        float wt = l.folha.w() - 16f - 4f;
        List<String> tlinhas = ConversaTexto.quebrar(limpar(f.titulo), wt, mundo::largura);
        // The title gets at most two lines. If wrapping produced more, the second line ends in an
        // ellipsis.
        for (int i = 0; i < tlinhas.size() && i < 2; i++) {
            q.tituloLinhas.add(i == 1 && tlinhas.size() > 2
                    ? caber(tlinhas.get(1) + "…", wt) : tlinhas.get(i));
        }

        for (int i = 0; i < f.objetivos.size(); i++) {
            int[] pr = f.progresso.get(i);
            // A goal is done when its target is positive and reached. The counter shows when the
            // target is above 1, or exactly 1 while in progress. Example: [7,5] shows "5/5".
            boolean feito = pr[1] > 0 && pr[0] >= pr[1];
            String pt = pr[1] > 1 || (pr[1] == 1 && f.estado == ConversaModelo.Tipo.ANDAMENTO)
                    ? Math.min(pr[0], pr[1]) + "/" + pr[1] : "";
            float reserva = pt.isEmpty() ? 0f : mundo.largura(pt) * 0.75f + 6f;
            float tx = wt - 8f - reserva;
            List<String> linhas = ConversaTexto.quebrar(f.objetivos.get(i), tx / 0.85f, mundo::largura);
            for (int j = 0; j < linhas.size(); j++) {
                q.objetivos.add(linhas.get(j));
                q.progressoTxt.add(j == 0 ? pt : "");
                q.objetivoFeito.add(feito);
            }
        }

        // Header rows add 8 and wrapped reward rows add 9 to the sheet's content height.
        float altura = 0f;
        for (int i = 0; i < f.recompensas.size(); i++) {
            boolean cab = f.cabecalho.get(i);
            List<String> linhas = cab ? List.of(f.recompensas.get(i))
                    : ConversaTexto.quebrar(f.recompensas.get(i), (wt - 8f) / 0.85f, mundo::largura);
            for (String s : linhas) {
                q.recompensas.add(s);
                q.cabecalho.add(cab);
                q.travada.add(f.travada.get(i));
                altura += cab ? 8f : 9f;
            }
        }
        // Fixed height: 25 plus 10 per title line, 8 plus 9 per objective row, then 4 + 8 + 8.
        int folhaFixo = 25 + 10 * q.tituloLinhas.size()
                + 8 + 9 * q.objetivos.size()
                + 4 + 8 + 8;
        l.ajustarFolha(altura + folhaFixo);
    }

    /**
     * Steps in order: nothing while a choice is pending, finish typing instantly, turn to the next
     * page, and only then activate the focused card.
     */
    public ConversaModelo.Acao avancar() {
        if (esperandoEscolha) return null;
        if (digitando()) { tPagina = 1e6f; return null; }
        if (pagina < paginas.size() - 1) {
            pagina++;
            tPagina = 0f;
            tempos = ConversaTexto.tempos(paginas.get(pagina), cps);
            return null;
        }
        if (q.foco >= 0 && q.foco < q.n) return escolher(q.foco);
        return null;
    }

    public ConversaModelo.Acao tecla(int codigo) {
        if (no == null || esperandoEscolha) return null;
        ConversaModelo.Opcao o = no.porTecla(codigo);
        if (o == null) return null;
        teclado = true;
        return escolher(no.opcoes.indexOf(o));
    }

    /**
     * Focus wraps with floorMod and skips ENTRADA cards, trying at most n times. Example: n = 3
     * with no focus and dir = -1 lands on 2.
     */
    public void mover(int dir) {
        if (q.n == 0) return;
        teclado = true;
        int atual = q.foco;
        for (int tentativa = 0; tentativa < q.n; tentativa++) {
            atual = atual < 0 ? (dir > 0 ? 0 : q.n - 1)
                    : Math.floorMod(atual + dir, q.n);
            if (q.tipo[atual] != ConversaModelo.Tipo.ENTRADA) break;
        }
        q.foco = atual;
        garantirVisivel(atual);
    }

    private int primeiraAtiva() {
        for (int i = 0; i < no.opcoes.size(); i++) {
            if (no.opcoes.get(i).tipo() != ConversaModelo.Tipo.ENTRADA && no.opcoes.get(i).ativa()) return i;
        }
        return -1;
    }

    /**
     * Scroll moves by whole cards. Example: 4 visible, focus 6 and scroll 0 give a target of 3.
     */
    private void garantirVisivel(int foco) {
        if (q.l == null) return;
        int vis = q.l.cartoesVisiveis;
        if (foco < rolagemAlvo) rolagemAlvo = foco;
        else if (foco >= rolagemAlvo + vis) rolagemAlvo = foco - vis + 1;
    }

    public void sobre(int i, boolean mouseAtivo) {
        q.sob = i;
        // Mouse activity cancels keyboard focus so the two never highlight different cards.
        if (mouseAtivo && teclado) {
            teclado = false;
            q.foco = -1;
        }
    }

    public int cartaoEm(double x, double y) {
        if (q.l == null || !q.l.coluna.contem(x, y)) return -1;
        for (int i = 0; i < q.n; i++) {
            float y0 = q.l.topoCartao(i, q.rolagem);
            if (y >= y0 && y < y0 + q.l.cardH) return i;
        }
        return -1;
    }

    public void rolarCartoes(double quantia) {
        if (q.l == null) return;
        int maior = Math.max(0, q.n - q.l.cartoesVisiveis);
        // Each wheel notch moves one card, and positive amounts scroll up. The target is clamped
        // between 0 and the last full window.
        rolagemAlvo = Math.max(0f, Math.min(maior, rolagemAlvo - (float) Math.signum(quantia)));
    }

    public void arrastarCartoes(float fracao) {
        if (q.l == null) return;
        int maior = Math.max(0, q.n - q.l.cartoesVisiveis);
        // Maps a 0..1 drag fraction to a rounded card index, e.g. 0.5 of 7 extra cards gives 4.
        rolagemAlvo = Math.round(Math.max(0f, Math.min(1f, fracao)) * maior);
    }

    public void arrastarFolha(float fracao) {
        if (q.l == null || q.l.folha.vazio()) return;
        // 40 of the sheet's height is left out of the scrollable area.
        float solta = q.l.folha.h() - 40f;
        float maior = Math.max(0f, q.folhaConteudo - solta);
        folhaAlvo = Math.max(0f, Math.min(1f, fracao)) * maior;
    }

    public void rolarFolha(double quantia) {
        if (q.l == null || q.l.folha.vazio()) return;
        float visivel = q.l.folha.h() - 40f;
        float maior = Math.max(0f, q.folhaConteudo - visivel);
        // Each notch moves 13 units within 0..maximum.
        folhaAlvo = Math.max(0f, Math.min(maior, folhaAlvo - (float) Math.signum(quantia)
                * 13f));
    }

    public void rolarFala(double quantia) {
        if (digitando()) return;
        // The wheel flips speech pages only after typing ends, and a new page appears fully
        // revealed.
        int alvo = Math.max(0, Math.min(paginas.size() - 1, pagina - (int) Math.signum(quantia)));
        if (alvo != pagina) {
            pagina = alvo;
            tPagina = 1e6f;
            tempos = ConversaTexto.tempos(paginas.get(pagina), cps);
        }
    }

    /**
     * Fails on root and choice nodes or while waiting. Otherwise goes to the node's back target,
     * or "inicio" when that is empty.
     */
    public boolean voltar() {
        if (no == null || "inicio".equals(no.id) || "escolha".equals(no.id)
                || esperandoEscolha) return false;
        irPara(no.volta.isEmpty() ? "inicio" : no.volta);
        return true;
    }

    public ConversaModelo.Acao escolher(int i) {
        if (no == null || i < 0 || i >= no.opcoes.size() || esperandoEscolha) return null;
        ConversaModelo.Opcao o = no.opcoes.get(i);
        if (o.tipo() == ConversaModelo.Tipo.ENTRADA) return null;
        // Inactive cards only get a short, weaker press pulse.
        if (!o.ativa()) { q.aperto[i] = 0.35f; return null; }
        q.aperto[i] = 1f;
        ConversaModelo.Acao a = o.acao();
        switch (a.faz()) {
            case IR -> { irPara(a.a()); return null; }
            // An empty argument falls back to the node's own back target.
            case VOLTAR -> { irPara(a.a().isEmpty() ? no.volta : a.a()); return null; }
            case FALA -> { falar(a.a()); return null; }
            case DECIDIR -> {
                // The decision returns either an action for the caller or speech shown in place.
                ConversaRoteiro.Decisao d = ConversaRoteiro.decidir(a.a(), mundo.estado(), c.jogador);
                if (d.acao() != null) return d.acao();
                if (d.fala() != null) falar(d.fala(), d.args());
                return null;
            }
            // Input stays blocked until escolhaFechou with this choice's sequence number.
            case ESCOLHA -> { esperandoEscolha = true; return a; }
            default -> { return a; }
        }
    }

    public boolean temEscolha(int seq) { return escolha != null && escolha.seq() == seq; }

    public void novaEscolha(ConversaRoteiro.Escolha e) {
        // A new choice is ignored while one is already pending.
        if (e == null || e.respostas().size() < 2 || esperandoEscolha) return;
        escolha = e;
        irPara("escolha");
    }

    public void escolhaFechou(int seq, String fala) {
        if (!temEscolha(seq)) return;
        esperandoEscolha = false;
        escolha = null;
        // The root is shown first because mostrar replaces the speech; the closing line is applied
        // afterwards.
        irPara("inicio");
        if (fala != null && !fala.isEmpty()) trocarFala(fala);
    }

    public boolean esperandoEscolha() { return esperandoEscolha; }

    public ConversaRoteiro.Escolha escolhaAtual() { return escolha; }

    /**
     * Only rebuilds the root node's options. The current speech and pages are kept, and resetting
     * larguraTela forces the next quadro to rebuild the cards.
     */
    public void recarregarOpcoes() {
        if (no == null || !"inicio".equals(no.id) || esperandoEscolha) return;
        no = ConversaRoteiro.inicio(c, mundo.extras(c.npcId, c.entidade, c.mestre));
        larguraTela = -1f;
    }

    public boolean noPeso() { return no != null && no.peso; }

    public Mundo mundo() { return mundo; }

    public String falaAtual() { return falaTexto; }
}
