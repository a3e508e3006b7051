/*
 * Draws the result screen shown after a climb ends and handles its clicks and tooltips. The left
 * half shows the last result: title, grade diamond, time, falls, prototypes, vestiges, weekly
 * position, merged milestone cards and the buttons. The right half shows the leaderboard of the
 * route's board. Each frame desenhar reads RealidadesDados.ultimoResultado, requests the ranking
 * once per climb, and rebuilds the hit targets (Alvo) whose ids clicar and dica later match.
 * Across frames the panel keeps the opening time used for animations, the armed button and when it
 * was armed (for the two-click confirmation), the last climb whose ranking was requested, and the
 * sounds already played. bloqueio decides whether a new climb may start, and the button legend,
 * the tooltip and the click handler all go through it.
 */
package com.dragonminez.champions.realidades.cliente.tela.resultado;

import com.dragonminez.champions.realidades.cliente.tela.AcoesRl;
import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente;
import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.cliente.tela.nexo.PecasNexo;
import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.Resultado;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.rede.RealidadesRankS2C;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

// Tela de resultado da subida: à esquerda a run (nota, tempo, quedas, protótipos, vestígios,
// marcos e os botões), à direita o ranking do quadro da rota.
public final class PainelResultado extends VistaRl {
    /**
     * How long the new-climb button stays armed. desenhar clears armado once more than 4000 ms
     * have passed since armadoEm, so a second click after that arms the button again instead of
     * confirming.
     */
    private static final long CONFIRMA_MS = 4000L;
    /**
     * Base row height in px for the stats rows. It is also the default height passed by the short
     * linha overload, and the title line advance is derived from it.
     */
    private static final int LINHA = 12;

    /**
     * Set in abriu. It is the animation origin of the right panel and the lower bound of the left
     * panel's base time.
     */
    private long abriuMs;
    /**
     * Id of the armed button, or null. Only "res:nova" is ever stored here.
     */
    private String armado;
    private long armadoEm;
    /**
     * Climb id whose ranking was last requested. abriu resets it so the ranking is requested again
     * after the view reopens.
     */
    private String rankPedido = "";
    /**
     * Sound keys already played since the view opened. Set.add returns false for a repeated key,
     * and that is what keeps each sound from replaying every frame.
     */
    private final Set<String> tocados = new HashSet<>();

    public PainelResultado(AcoesRl acoes) {
        super(acoes);
    }

    @Override
    public Id id() {
        return Id.RESULTADO;
    }

    @Override
    public String titulo(Textos textos) {
        return textos.t("realidades.ui.resultado.vista");
    }

    /**
     * Resets all per-opening state before anything is drawn. It requests the last result only when
     * none is cached, but always requests the map, because bloqueio, custo and the button price
     * need it.
     */
    @Override
    public void abriu(long agora) {
        abriuMs = agora;
        armado = null;
        rankPedido = "";
        tocados.clear();
        RealidadesDados.resultadoVisto();
        if (RealidadesDados.ultimoResultado() == null) {
            acoes.pedir(Acao.ABRIR, "", Aba.RESULTADO_ULTIMO.id(), 0);
        }
        acoes.pedir(Acao.ABRIR, "", Aba.MAPA.id(), 0);
    }

    /**
     * A null result falls back to Rota.de(0), so drawing code that calls rota never needs a null
     * check.
     */
    static Rota rota(Vistas.Resultado resultado) {
        return Rota.de(resultado == null ? 0 : resultado.rota);
    }

    /**
     * O quadro de ranking da rota do resultado: o solo quando existe, senão o do hall.
     */
    static com.dragonminez.champions.realidades.comum.Quadro quadro(Vistas.Resultado resultado) {
        Rota rota = rota(resultado);
        com.dragonminez.champions.realidades.comum.Quadro solo =
                com.dragonminez.champions.realidades.comum.Quadro.soloDe(rota);
        return solo != null ? solo : com.dragonminez.champions.realidades.comum.Quadro.hallDe(rota);
    }

    @Override
    public List<Alvo> desenhar(PincelRl g, Textos textos, int x, int y, int w, int h, Quadro quadro) {
        // Targets are rebuilt on every frame. Only buttons and milestone cards actually drawn this
        // frame are clickable.
        List<Alvo> alvos = new ArrayList<>();
        Vistas.Resultado resultado = RealidadesDados.ultimoResultado();
        long agora = quadro.agora;
        boolean reduzido = g.reduzido();

        // The armed state expires before any drawing, so botoes sees the current confirmation
        // state on the same frame.
        if (armado != null && agora - armadoEm > CONFIRMA_MS) {
            armado = null;
        }
        // Splits the width 49/51 with a 6 px gap. For example, w = 400 gives esquerda = round(394
        // * 0.49) = 193 and direita = 201, and the right panel starts at x + 199.
        int esquerda = Math.round((w - 6) * 0.49f);
        int direita = w - 6 - esquerda;
        int xDir = x + esquerda + 6;
        // While no result is cached, one full-width panel shows a pulsing loading label and no
        // targets are returned, so no click ids can match.
        if (resultado == null) {
            TemaRl.painel(g, x, y, w, h, -2065153, 1);
            float pulso = 0.45f + 0.35f * TemaRl.pulso(agora, 0.8f, reduzido);
            TemaRl.rotulo(g, textos.t("realidades.ui.carregando"), x + w / 2f, y + h / 2f - 3,
                    TemaRl.alfa(-7561812, pulso), 1);
            return alvos;
        }
        com.dragonminez.champions.realidades.comum.Quadro rankQuadro = quadro(resultado);
        if (!rankPedido.equals(resultado.subida)) {
            // Pede o ranking do quadro desta subida uma vez por resultado.
            rankPedido = resultado.subida;
            // Requested as Acao.RANKING with the board id chosen by quadro(). direita later reads
            // the answer from RealidadesDados.rank with the same id.
            acoes.pedir(Acao.RANKING, "", rankQuadro.id(), 0);
        }
        // The entry animation starts at whichever is later, the opening time or the result's
        // arrival. A result that arrives while the view is already open therefore plays its
        // animation from its arrival and not halfway through.
        long base = Math.max(abriuMs, resultado.chegouMs);
        // Only the left side adds targets; the right panel is display only.
        esquerda(g, textos, resultado, x, y, esquerda, h, quadro, alvos, base, agora, reduzido);
        direita(g, textos, resultado, rankQuadro, xDir, y, direita, h, agora, reduzido);
        return alvos;
    }

    /*
    A run à esquerda
     */

    private void esquerda(PincelRl g, Textos textos, Vistas.Resultado resultado, int x, int y,
                          int w, int h, Quadro quadro, List<Alvo> alvos, long base, long agora, boolean reduzido) {
        // The situation picks one of three treatments: victory, refund (situacao.estorna()), or
        // any other ending. tonTitulo, the border, the description and the grade all follow this
        // choice.
        Resultado situacao = Resultado.de(resultado.resultado);
        Rota rota = rota(resultado);
        int fio = TemaRl.corRota(rota.chave());
        boolean vitoria = situacao == Resultado.VITORIA;
        boolean estorno = situacao.estorna();
        int tonTitulo = vitoria ? -1325720 : estorno ? -4200718 : -1748406;

        // The border takes the victory tone on a win and the route color otherwise.
        TemaRl.painel(g, x, y, w, h, vitoria ? -1325720 : fio, 1);
        ConteudoCliente.Info info = ConteudoCliente.info(resultado.ultimaRealidade);

        // —— A foto da última realidade ——————————————————————————————————
        String cena = info == null ? "" : info.foto();
        // The photo is drawn only when the content info has a non-empty image path that the brush
        // reports as existing. It is clipped to a 70 px band under the top border, and a vertical
        // gradient is laid over it.
        if (!cena.isEmpty() && g.existe(cena)) {
            g.recorte(x + 1, y + 1, w - 2, 70, () -> {
                g.foto(cena, x + 1, y + 1, w - 2, 70, 0.5f, 0.4f, 1.05f, 788529151);
                g.gradV(x + 1, y + 1, x + w - 1, y + 71, 805966104, -15919326);
            });
        }
        if (vitoria) g.halo(x + w * 0.35f, y + 30, w * 0.5f, 34, -1325720, 0.10f);

        // Inner content area with 10 px margins on each side. Every row below uses dx as its left
        // edge and dx + dl as its right edge.
        int dx = x + 10;
        int dl = w - 20;

        // —— O título —————————————————————————————————————————————————
        float topo = TemaRl.cascata(agora, base, 0, reduzido);
        String rotulo = textos.t("realidades.ui.resultado.rotulo", textos.t("realidades.rota." + rota.chave()));
        g.comAlfa(topo, () -> TemaRl.rotulo(g, rotulo, dx, y + 9, -7561812, 0));

        // A win uses the route's own victory text. Every other ending uses the generic text of the
        // result situation.
        String titulo = vitoria
                ? textos.t("realidades.ui.resultado.vitoria." + rota.chave())
                : textos.t("realidades.resultado." + situacao.chave());
        // Uma linha se couber; senão quebra em duas e usa a maior escala que sirva a todas.
        float escalaTit = PecasNexo.escalaBoa(g, titulo, dl - 84, 2.0f, 1.75f, 1.50f, 1.25f);
        List<String> linhasTit;
        // A positive escalaBoa result is taken as a scale at which the whole title fits in dl -
        // 84. Those 84 px keep the title clear of the grade diamond drawn near the right edge.
        if (escalaTit > 0) {
            linhasTit = List.of(titulo);
        } else {
            // Fallback: the title is wrapped with quebrar and then 1.5 and 1.25 are tried in turn.
            // A scale is taken only if every line fits at it; if neither fits, the scale stays at
            // 1.0.
            linhasTit = PecasNexo.quebrar(g, titulo, dl - 84, 2, 1.0f);
            escalaTit = 1.0f;
            for (float tenta : new float[] {1.5f, 1.25f}) {
                boolean cabe = true;
                for (String linha : linhasTit) {
                    cabe &= PecasNexo.escalaBoa(g, linha, dl - 84, tenta) > 0;
                }
                if (cabe) {
                    escalaTit = tenta;
                    break;
                }
            }
        }
        // Effectively-final copy, so the drawing lambdas below can capture the chosen scale.
        float escalaFinal = escalaTit;
        float subiu = TemaRl.cascata(agora, base, 1, reduzido);
        // The title slides down into place by up to 6 px while it fades in. For example, subiu =
        // 0.5 gives a 3 px offset; in reduced mode there is no offset.
        float desl = reduzido ? 0 : (1 - subiu) * 6;
        int cy = y + 19;
        for (String linha : linhasTit) {
            // A line that is still too wide at the final scale is cut with caber to the width
            // divided by the scale. For example, a 150 px space at scale 1.5 allows 100 unscaled
            // units.
            String caber = g.larguraTitulo(linha, escalaFinal) > dl - 84
                    ? g.caber(linha, Math.round((dl - 84) / escalaFinal)) : linha;
            final int ty = cy;
            g.comAlfa(subiu, () -> g.desloca(0, desl,
                    () -> g.titulo(caber, dx, ty, escalaFinal, tonTitulo, 1,
                            vitoria ? 8014352 : estorno ? 3832470 : 4853258)));
            // Advances by two thirds of LINHA times the effective scale, plus 2. For example,
            // efetiva = 1.5 gives round(12 * 2/3 * 1.5) = 12, so the next line starts 14 px lower.
            cy += Math.round(LINHA * 2 / 3f * PecasNexo.efetiva(g, caber, escalaFinal)) + 2;
        }

        // A win with a boss name says who was defeated. A non-win that is not a refund and has
        // info says where the climb stopped. Everything else uses textos.ou with the situation's
        // .desc key and an empty fallback.
        String desc = vitoria && info != null && !info.chefeNome().isEmpty()
                ? textos.t("realidades.ui.resultado.derrotado", textos.ou(info.chefeNome(), info.chefe()))
                : !vitoria && !estorno && info != null
                ? textos.t("realidades.ui.resultado.parou", textos.ou(info.titulo(), resultado.ultimaRealidade))
                : textos.ou("realidades.resultado." + situacao.chave() + ".desc", "");
        cy += 3;
        List<String> descLinhas = PecasNexo.linhas(g, desc, dl - 48, 1.0f);
        // If the description needs more than two lines at scale 1, it is rewrapped at 0.75 and the
        // line step drops from 9 to 7.
        float escalaDesc = descLinhas.size() > 2 ? 0.75f : 1.0f;
        if (escalaDesc < 1) descLinhas = PecasNexo.linhas(g, desc, dl - 48, escalaDesc);
        List<String> descFinal = descLinhas;
        int passoDesc = escalaDesc < 1 ? 7 : 9;
        int yDesc = cy;
        g.comAlfa(TemaRl.cascata(agora, base, 2, reduzido), () -> {
            int dy = yDesc;
            for (String linha : descFinal) {
                if (escalaDesc < 1) g.textoEscala(linha, dx, dy, escalaDesc, -7561812, false, 0);
                else g.texto(linha, dx, dy, -7561812, false, 0);
                dy += passoDesc;
            }
        });
        // The grade diamond is drawn centred 31 px from the right edge and 30 px below the top,
        // which is the strip the title left free.
        nota(g, textos, resultado, situacao, x + w - 31, y + 30, base, agora, reduzido);
        // Reserves at least one description step even when the description is empty. For example,
        // an empty text still advances cy by 3 + 9 = 12.
        cy += 3 + Math.max(1, descFinal.size()) * passoDesc;

        // —— A run —————————————————————————————————————————————————————
        String idioma = textos.idioma();
        // The displayed time counts up, using base + 180 and 900 as timing arguments. The record
        // badge below starts later, at base + 1100.
        long tempoSubiu = TemaRl.contando(resultado.tempoMs, agora, base + 180, 900, reduzido);
        // fila is a one-element array so the row lambdas can read the current row y while this
        // method keeps advancing it. Rows never start above y + 57, so they stay clear of the
        // title area when the title and description are short.
        int[] fila = {Math.max(cy, y + 57)};
        linha(g, textos.t("realidades.ui.resultado.tempo"), dx, dl, fila[0],
                TemaRl.cascata(agora, base, 3, reduzido), fim -> {
                    // A zero or negative time shows a dash instead of a number.
                    if (resultado.tempoMs <= 0) {
                        traco(g, fim, fila[0] + 5);
                        return;
                    }
                    String tempo = TemaRl.tempo(tempoSubiu, true);
                    // A personal record changes the color of the time text.
                    g.texto(tempo, fim, fila[0] + 2, resultado.recordePessoal
                            ? -867585 : -1774093, true, 2);
                    if (resultado.recordePessoal) {
                        // O selo de recorde entra depois do contador, à esquerda do tempo.
                        float depois = reduzido ? 1 : TemaRl.sai((agora - base - 1100) / 300f);
                        // The badge stays hidden until its fade passes zero. The "recorde" sound
                        // plays once per opening, and only outside reduced mode.
                        if (depois <= 0) return;
                        if (!reduzido && agora - base >= 1100) tocar("recorde");
                        String disco = textos.t("realidades.ui.resultado.recorde");
                        // tras is the x just left of the time text, with a 6 px gap. The badge
                        // plate ends there and is the label width plus 16 px wide.
                        float tras = fim - g.largura(tempo) - 6;
                        int largura = TemaRl.larguraRotulo(g, disco) + 16;
                        float vivo = TemaRl.pulso(agora, 0.9f, reduzido);
                        g.comAlfa(depois, () -> {
                            g.plate(Math.round(tras - largura), fila[0] + 1, largura, 10, 2,
                                    TemaRl.alfa(-14020040, 0.95f));
                            g.halo(tras - largura / 2f, fila[0] + 6, largura * 0.7f, 8,
                                    -2065153, 0.10f + 0.10f * vivo);
                            Icones.coroa(g, tras - largura + 6.5f, fila[0] + 6, 3.2f, -1325720);
                            TemaRl.rotulo(g, disco, tras - 4, fila[0] + 4, -867585, 2);
                        });
                    }
                });

        fila[0] += LINHA;
        linha(g, textos.t("realidades.ui.resultado.quedas"), dx, dl, fila[0],
                TemaRl.cascata(agora, base, 4, reduzido), fim -> {
                    g.texto(Integer.toString(resultado.quedas), fim, fila[0] + 2,
                            resultado.quedas == 0 ? -9444447 : -1774093, true, 2);
                    // Draws up to five small diamonds left of the count, 6 px apart. For example,
                    // 8 falls shows the number 8 with five diamonds.
                    int ate = Math.min(5, resultado.quedas);
                    for (int i = 0; i < ate; i++) {
                        Formas.losango(g, fim - g.largura(Integer.toString(resultado.quedas)) - 7 - i * 6,
                                fila[0] + 5.5f, 2, 2, TemaRl.alfa(-1748406, 0.8f));
                    }
                });

        fila[0] += LINHA;
        // Os nomes dos protótipos usam até duas linhas; com mais, encolhem para 0.75.
        String protoRotulo = textos.t("realidades.ui.resultado.prototipos");
        // Text width left after the label, a 12 px gap, 9 px per icon (at most four) and 3 px. For
        // example, dl = 173, a 50 px label and 3 prototypes give 173 - 50 - 12 - 27 - 3 = 81.
        List<String> pLinhas = linhasPrototipos(g, textos, resultado,
                dl - g.largura(protoRotulo) - 12 - Math.min(4, resultado.prototipos.size()) * 9 - 3);
        // More than two lines triggers a rewrap at the width divided by 0.75, so the smaller text
        // fills the same space. For example, 81 becomes round(108) = 108.
        float escalaProto = pLinhas.size() > 2 ? 0.75f : 1.0f;
        if (escalaProto < 1) {
            pLinhas = linhasPrototipos(g, textos, resultado,
                    Math.round((dl - g.largura(protoRotulo) - 12 - Math.min(4, resultado.prototipos.size()) * 9 - 3) / 0.75f));
        }
        List<String> protoFinal = pLinhas;
        int passoProto = escalaProto < 1 ? 7 : 9;
        // The row grows by one step per extra line. For example, three lines at 0.75 give 12 + 2 *
        // 7 = 26 px.
        int alturaProto = LINHA + Math.max(0, protoFinal.size() - 1) * passoProto;
        linha(g, protoRotulo, dx, dl, fila[0], alturaProto,
                TemaRl.cascata(agora, base, 5, reduzido), fim -> {
                    if (resultado.prototipos.isEmpty()) {
                        traco(g, fim, fila[0] + 5);
                        return;
                    }
                    int dy = fila[0] + 2;
                    float bordaEsq = fim;
                    for (String pl : protoFinal) {
                        if (escalaProto < 1) g.textoEscala(pl, fim, dy + 1, escalaProto, -1774093, true, 2);
                        else g.texto(pl, fim, dy, -1774093, true, 2);
                        // Only the first line records its left edge (scaled width), because the
                        // icons sit beside that line.
                        if (dy == fila[0] + 2) bordaEsq = fim - g.largura(pl) * escalaProto;
                        dy += passoProto;
                    }
                    int n = Math.min(4, resultado.prototipos.size());
                    // Os ícones encostam na primeira linha, andando para a esquerda.
                    float ix = bordaEsq - 7;
                    // Icons are placed right to left from ix, with index 0 furthest left at (n -
                    // 1) * 9 px. A missing mk entry counts as 1, and mk values are clamped to
                    // tiers 1, 2 or 3.
                    for (int i = n - 1; i >= 0; i--) {
                        int mk = i < resultado.prototiposMk.size() ? resultado.prototiposMk.get(i) : 1;
                        Icones.prototipo(g, resultado.prototipos.get(i),
                                mk >= 3 ? 3 : mk >= 2 ? 2 : 1, ix - (n - 1 - i) * 9, fila[0] + 5.5f, 3.6f, 0);
                    }
                });

        fila[0] += alturaProto;
        // Counts up with base + 360 and 800 as its timing arguments, so it starts after the time
        // counter.
        long vestigios = TemaRl.contando(resultado.vestigios, agora, base + 360, 800, reduzido);
        // A test run appends an extra label to the vestiges caption.
        String rotulo2 = textos.t("realidades.ui.resultado.vestigios")
                + (teste(resultado) ? " " + textos.t("realidades.ui.resultado.vestigios_teste") : "");
        linha(g, rotulo2, dx, dl, fila[0], TemaRl.cascata(agora, base, 6, reduzido), fim -> {
            // The dash replaces the amount only for a refund with no vestiges. Every other case
            // shows "+" and the number, even "+0".
            if (resultado.vestigios <= 0 && estorno) {
                traco(g, fim, fila[0] + 5);
                return;
            }
            String txt = "+" + TemaRl.numero(vestigios, idioma);
            g.texto(txt, fim, fila[0] + 2, -867585, true, 2);
            Icones.vestigio(g, fim - g.largura(txt) - 6, fila[0] + 5.5f, 4);
        });
        fila[0] += LINHA;

        // This row appears only if the run has at least one vestigios_1f milestone with a positive
        // amount. Its ref, and therefore which label is used, comes from the last such milestone.
        Vistas.Marco primeira = primeiraFinal(resultado);
        if (primeira != null) {
            String num = "+" + TemaRl.numero(primeira.qtd(), idioma);
            String chave = "verdadeiro".equals(primeira.ref())
                    ? "realidades.ui.resultado.primeira_vitoria_verdadeiro"
                    : "realidades.ui.resultado.primeira_vitoria";
            String rot = textos.t(chave);
            // The label is cut so it leaves room for the amount plus 18 px for the icon and
            // spacing.
            String rotCaber = g.caber(rot, dl - g.largura(num) - 18);
            long primeiraSubiu = TemaRl.contando(primeira.qtd(), agora, base + 420, 800, reduzido);
            // Uses the same cascade step as the vestiges row, so the two appear together.
            linha(g, rotCaber, dx, dl, fila[0], TemaRl.cascata(agora, base, 6, reduzido), fim -> {
                String txt = "+" + TemaRl.numero(primeiraSubiu, idioma);
                g.texto(txt, fim, fila[0] + 2, -1325720, true, 2);
                Icones.vestigio(g, fim - g.largura(txt) - 6, fila[0] + 5.5f, 4);
            });
            fila[0] += LINHA;
        }

        String semana = textos.t("realidades.ui.rota_curta." + rota.chave());
        linha(g, textos.t("realidades.ui.resultado.posicao", semana), dx, dl, fila[0],
                TemaRl.cascata(agora, base, 7, reduzido), fim -> {
                    // With no weekly position, a short phrase at scale 0.75 is fitted into the
                    // space the label leaves, minus 10 px. The width passed to caber is divided by
                    // 0.75 to match the scale.
                    if (resultado.posicaoSemana <= 0) {
                        // Sem posição: uma frase curta no espaço que o rótulo deixa livre.
                        int disp = dl - g.largura(textos.t("realidades.ui.resultado.posicao", semana)) - 10;
                        String frase = g.caber(textos.t("realidades.ui.resultado.sem_posicao"),
                                Math.round(disp / 0.75f));
                        g.textoEscala(frase, fim, fila[0] + 3, 0.75f, -10588548, false, 2);
                        return;
                    }
                    // When the player climbed places, a small green text and an upward triangle go
                    // at the right edge. esq moves 9 px past the arrow so the position number sits
                    // to their left.
                    String sobe = resultado.subiu > 0
                            ? textos.t("realidades.ui.resultado.subiu", resultado.subiu) : "";
                    float esq = fim;
                    if (!sobe.isEmpty()) {
                        g.textoEscala(sobe, esq, fila[0] + 3, 0.75f, -9444447, false, 2);
                        float seta = esq - (g.largura(sobe) * 0.75f + 4);
                        Formas.poligono(g, new float[] {seta - 2.5f, seta + 0.5f, seta - 5.5f},
                                new float[] {fila[0] + 3.5f, fila[0] + 8, fila[0] + 8}, -9444447);
                        esq = seta - 9;
                    }
                    g.texto("#" + resultado.posicaoSemana, esq, fila[0] + 2, -1325720, true, 2);
                });

        // —— O que a run abriu —————————————————————————————————————————
        fila[0] += LINHA + 4;
        // Milestones are merged by type and ref, with prestige first. dica merges them the same
        // way, so the card indices stay the same in both places.
        List<Vistas.Marco> marcos = juntar(resultado.marcos);
        // Os botões ficam no fundo; os marcos usam só o que sobra acima deles e do motivo.
        int yFaixas = y + h - 27;
        // Height left for the milestone cards: from the current row down to 5 px above the
        // buttons, minus the block-reason text. If this is negative, marcos draws no card, because
        // its row loop's height test fails at once.
        int folga = yFaixas - 5 - alturaMotivo(g, textos, resultado, dl, agora) - fila[0];
        // A refunded run with nothing to show replaces the cards with the refund card. A refund
        // that still has milestones shows the cards.
        if (estorno && marcos.isEmpty()) {
            estornoCartao(g, textos, dx, fila[0], dl, TemaRl.cascata(agora, base + 520, 0, reduzido));
        } else {
            marcos(g, textos, marcos, dx, fila[0], dl,
                    folga, base, agora, reduzido, quadro, alvos);
        }
        // The buttons sit at a fixed position 27 px above the bottom, whatever the content above
        // them takes.
        botoes(g, textos, resultado, rota, dx, yFaixas, dl, quadro, alvos, agora,
                TemaRl.cascata(agora, base, 9, reduzido));
    }

    private static void linha(PincelRl g, String rotulo, int x, int w, int y, float alfa,
                              Consumer<Float> porDireita) {
        // Same as the full overload, with the standard LINHA height.
        linha(g, rotulo, x, w, y, LINHA, alfa, porDireita);
    }

    private static void linha(PincelRl g, String rotulo, int x, int w, int y, int alturaLinha,
                              float alfa, Consumer<Float> porDireita) {
        // Nearly invisible rows are skipped completely, including the callback, so the values are
        // not drawn early.
        if (alfa <= 0.001f) return;
        // Slides in from up to 6 px to the left while fading; in reduced mode there is no slide.
        float desl = g.reduzido() ? 0 : (1 - alfa) * -6;
        g.comAlfa(alfa, () -> g.desloca(desl, 0, () -> {
            g.texto(rotulo, x, y + 2, -7561812, false, 0);
            // The callback receives the right edge x + w as a float, and each value is drawn
            // against that edge. The divider goes 2 px above the bottom of the row height.
            porDireita.accept((float) (x + w));
            TemaRl.divisor(g, x, x + w, y + alturaLinha - 2);
        }));
    }

    /**
     * Os nomes dos protótipos separados por " · ", quebrados em linhas que cabem na largura dada.
     */
    static List<String> linhasPrototipos(PincelRl g, Textos textos,
                                          Vistas.Resultado resultado, int largura) {
        // Greedy packing: each name is appended with " · " while the joined text fits the width;
        // otherwise the current line is closed and the name starts a new one. The first name on a
        // line is always accepted, even when it alone is wider. Names fall back to the raw id, and
        // mk ≥ 2 uses the numbered form.
        List<String> linhas = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        for (int i = 0; i < resultado.prototipos.size(); i++) {
            String id = resultado.prototipos.get(i);
            int mk = i < resultado.prototiposMk.size() ? resultado.prototiposMk.get(i) : 1;
            String nome = textos.ou("realidades.prototipo." + id + ".nome", id);
            if (mk >= 2) nome = textos.t("realidades.ui.resultado.prototipo_mk", nome, PecasNexo.romano(mk));
            String somado = atual.length() == 0 ? nome : atual + " \u00b7 " + nome;
            // Breaks only if the line already has something in it; an empty line takes the name
            // whatever its width.
            if (atual.length() != 0 && g.largura(somado) > largura) {
                linhas.add(atual.toString());
                atual.setLength(0);
                atual.append(nome);
            } else {
                atual.setLength(0);
                atual.append(somado);
            }
        }
        if (atual.length() > 0) linhas.add(atual.toString());
        // Each finished line goes through PecasNexo.solta before it is returned.
        linhas.replaceAll(PecasNexo::solta);
        return linhas;
    }

    private static void traco(PincelRl g, float fim, float y) {
        // A 7 px wide, 1 px tall dash ending at fim, used in place of a missing value.
        g.fill(Math.round(fim - 7), Math.round(y), Math.round(fim), Math.round(y) + 1, -10588548);
    }

    /**
     * Toca o som uma só vez por chave enquanto a vista está aberta.
     */
    private void tocar(String chave) {
        tocar(chave, chave);
    }

    private void tocar(String chave, String som) {
        // The dedupe key and the sound can differ. For example, each milestone card uses "marco" +
        // i as its key but plays "cartao", so every card sounds once.
        if (tocados.add(chave)) acoes.som(som);
    }

    /*
    A nota grande e o estorno
     */

    /**
     * O losango com a nota da subida, ou o losango com o ícone de fluxo quando ela foi estornada.
     */
    private void nota(PincelRl g, Textos textos, Vistas.Resultado resultado, Resultado situacao,
                      float cx, float cy, long base, long agora, boolean reduzido) {
        // Normally the grade stays hidden until base + 660 and then rises linearly over 420 ms; at
        // base + 870 alfa is 0.5. In reduced mode it uses suave of (elapsed - 200) / 160.
        float alfa = reduzido ? TemaRl.suave(((float) (agora - base) - 200) / 160)
                : Math.min(1, Math.max(0, (float) (agora - (base + 540 + 120)) / 420));
        if (alfa <= 0) return;
        // The "cartao" sound plays the first time the grade becomes visible, and only outside
        // reduced mode.
        if (!reduzido) tocar("cartao");
        float tam = 19;
        // A refunded climb has no grade: its diamond holds the flow icon, then the method returns.
        if (situacao.estorna()) {
            g.comAlfa(TemaRl.suave(alfa), () -> {
                g.halo(cx, cy, 36, 30, -7024670, 0.18f);
                Formas.losango(g, cx, cy, tam + 2, tam + 2, -267973872);
                Formas.losangoGrad(g, cx, cy, tam, tam, -266849212, -267774432);
                Formas.losangoAro(g, cx, cy, tam, tam, 1.2f, TemaRl.alfa(-7024670, 0.85f));
                Icones.fluxo(g, cx, cy, 8);
            });
            return;
        }
        String[] letras = {"S", "A", "B", "C"};
        // The grade is clamped into 0..3 before it indexes the letters and colors. For example, 7
        // shows "C" and -1 shows "S".
        int idx = Math.max(0, Math.min(3, resultado.nota));
        int cor = new int[] {-1325720, -2065153, -7024670, -7561812}[idx];
        // O halo é mais forte só na vitória.
        boolean dourada = situacao == Resultado.VITORIA;
        // The diamond starts at 1.6× and springs back to 1× through TemaRl.mola as alfa grows.
        // lacrada reaches full opacity when alfa reaches 0.4, because it is alfa × 2.5.
        float inflar = reduzido ? 1 : 1 + 0.6f * (1 - TemaRl.mola(alfa));
        float lacrada = reduzido ? alfa : Math.min(1, alfa * 2.5f);
        float vivo = TemaRl.pulso(agora, 0.5f, reduzido);
        g.comAlfa(lacrada, () -> {
            g.halo(cx, cy, 42, 36, cor, (dourada ? 0.28f : 0.12f) + 0.10f * vivo);
            g.escala(cx, cy, inflar, () -> {
                Formas.losango(g, cx, cy, tam + 2, tam + 2, -267973872);
                Formas.losangoGrad(g, cx, cy, tam, tam, TemaRl.alfa(TemaRl.escurecer(cor, 0.35f), 0.95f),
                        TemaRl.alfa(TemaRl.escurecer(cor, 0.8f), 0.98f));
                Formas.losangoAro(g, cx, cy, tam, tam, 1.4f, TemaRl.alfa(TemaRl.clarear(cor, 0.3f), 0.95f));
                Formas.losangoAro(g, cx, cy, tam + 4, tam + 4, 0.6f, TemaRl.alfa(cor, 0.45f));
                String letra = letras[idx];
                // The letter's scale is chosen to fit in 24 px. It is centred horizontally by half
                // its width and vertically by half of 8 × the effective scale.
                float escala = TemaRl.escalaTitulo(g, letra, 24, 2.0f, 1.75f, 1.50f);
                int lw = g.larguraTitulo(letra, escala);
                g.titulo(letra, cx - lw / 2f + 0.5f, cy - 8.0f * PecasNexo.efetiva(g, letra, escala) / 2f, escala,
                        TemaRl.clarear(cor, 0.6f), 1f, TemaRl.escurecer(cor, 0.6f) & 0xFFFFFF);
                // Only index 0, the top grade, gets the sparkle.
                if (idx == 0) {
                    Formas.lampejo(g, cx + 9, cy - 10, 4.0f + 1.5f * vivo, TemaRl.alfa(-1, 0.85f));
                }
            });
            // Aro que se abre e some enquanto a nota entra.
            if (!reduzido && alfa < 1) {
                // The ring grows by up to 22 px as alfa goes to 1 and fades out. Its stroke never
                // goes below g.px().
                Formas.losangoAro(g, cx, cy, tam + 2 + 22 * TemaRl.sai(alfa), tam + 2 + 22 * TemaRl.sai(alfa),
                        Math.max(g.px(), 1.6f * (1 - alfa)), TemaRl.alfa(TemaRl.clarear(cor, 0.4f), 1 - alfa));
            }
            // The grade label sits to the left of the diamond, at tam + 6 px from its centre.
            TemaRl.rotulo(g, textos.t("realidades.ui.resultado.nota"), cx - tam - 6, cy - 2.5f,
                    TemaRl.alfa(cor, 0.9f), 2);
        });
    }

    /**
     * O cartão que ocupa o lugar dos marcos quando a subida foi estornada.
     */
    private static void estornoCartao(PincelRl g, Textos textos, int x, int y, int w, float alfa) {
        if (alfa <= 0.001f) return;
        // The card slides in from up to 10 px to the left, and its body is a fixed 30 px tall.
        float desl = g.reduzido() ? 0 : (1 - alfa) * -10;
        g.comAlfa(alfa, () -> g.desloca(desl, 0, () -> {
            int h = 30;
            g.plate(x, y, w, h, 4, -267378127);
            g.gradH(x + 1, y + 1, x + w / 2, y + h - 1, 580177890, 9752546);
            g.fill(x, y + 3, x + 1, y + h - 3, -7024670);
            Formas.disco(g, x + 14, y + h / 2f, 9, -536209888);
            Formas.anel(g, x + 14, y + h / 2f, 9, Math.max(g.px(), 0.9f), TemaRl.alfa(-7024670, 0.7f));
            Icones.fluxo(g, x + 14, y + h / 2f, 5.5f);
            TemaRl.rotulo(g, textos.t("realidades.ui.resultado.devolvida"), x + 28, y + 5, -7024670, 0);
            // The explanation is cut to w - 34 so it stays inside the card after the 28 px text
            // indent.
            g.texto(g.caber(textos.t("realidades.ui.resultado.estorno"), w - 34),
                    x + 28, y + 14, -1774093, false, 0);
        }));
    }

    /**
     * Marcos mostrados como linha própria da run, e não como cartão.
     */
    static boolean linhaSo(Vistas.Marco marco) {
        return "teste".equals(marco.tipo()) || "vestigios_1f".equals(marco.tipo());
    }

    /**
     * Se a subida foi de teste.
     */
    static boolean teste(Vistas.Resultado resultado) {
        for (Vistas.Marco marco : resultado.marcos) if ("teste".equals(marco.tipo())) return true;
        return false;
    }

    /** Soma os vestígios de primeira vitória da run num único marco, ou null se não houver. */
    static Vistas.Marco primeiraFinal(Vistas.Resultado resultado) {
        // Only vestigios_1f milestones with a positive amount count. The result keeps the latest
        // ref, and amounts add up: for example, 50 and 30 give one milestone of 80.
        Vistas.Marco faixa = null;
        for (Vistas.Marco marco : resultado.marcos) {
            if (!"vestigios_1f".equals(marco.tipo()) || marco.qtd() <= 0) continue;
            faixa = faixa == null ? marco : new Vistas.Marco(marco.tipo(), marco.ref(), faixa.qtd() + marco.qtd());
        }
        return faixa;
    }

    /**
     * Soma os marcos de mesmo tipo e ref, sem os que viram linha própria, com o prestígio primeiro.
     */
    static List<Vistas.Marco> juntar(List<Vistas.Marco> marcos) {
        // The LinkedHashMap keeps first-seen order for each type|ref key, and repeats add their
        // amounts. For example, [cos|a 1, prestigio|x 1, cos|a 2] becomes [prestigio|x 1, cos|a
        // 3]: prestige is moved to the front, and the rest keep their order.
        Map<String, Vistas.Marco> somados = new LinkedHashMap<>();
        for (Vistas.Marco marco : marcos) {
            if (linhaSo(marco)) continue;
            String chave = marco.tipo() + "|" + marco.ref();
            Vistas.Marco acumulado = somados.get(chave);
            somados.put(chave, acumulado == null ? marco
                    : new Vistas.Marco(marco.tipo(), marco.ref(), acumulado.qtd() + marco.qtd()));
        }
        List<Vistas.Marco> ordem = new ArrayList<>();
        for (Vistas.Marco marco : somados.values()) {
            if ("prestigio".equals(marco.tipo())) ordem.add(marco);
        }
        for (Vistas.Marco marco : somados.values()) {
            if (!"prestigio".equals(marco.tipo())) ordem.add(marco);
        }
        return ordem;
    }

    /*
    A fileira de marcos
     */

    static int corMarco(String tipo) {
        // Any type not listed gets the default color.
        return switch (tipo) {
            case "prestigio" -> -1325720;
            case "pu" -> -23483;
            case "titulo" -> -2065153;
            case "arquivo" -> -1597185;
            default -> -4653070;
        };
    }

    static String categoria(Textos textos, Vistas.Marco marco) {
        // The five known types use their own category key; every other type is shown as
        // "cosmetico".
        String chave = switch (marco.tipo()) {
            case "prestigio", "pu", "titulo", "arquivo", "lab" -> marco.tipo();
            default -> "cosmetico";
        };
        return textos.t("realidades.ui.resultado.cat." + chave);
    }

    static String principal(Textos textos, Vistas.Marco marco) {
        // Prestige uses the plural key when the amount is above 1 and shows at least 1. "pu" first
        // tries a victory text keyed by its ref, and falls back to a generic text with the amount.
        return switch (marco.tipo()) {
            case "prestigio" -> textos.t(marco.qtd() > 1
                            ? "realidades.ui.resultado.marco.prestigio_n" : "realidades.ui.resultado.marco.prestigio",
                    Math.max(1, marco.qtd()));
            case "pu" -> textos.ou("realidades.ui.resultado.vitoria." + marco.ref(),
                    textos.t("realidades.ui.resultado.marco.pu", Math.max(1, marco.qtd())));
            case "titulo" -> {
                String nome = NomeTitulo.de(marco.ref());
                yield nome.isEmpty() ? textos.t("realidades.ui.resultado.marco.titulo") : nome;
            }
            case "arquivo" -> {
                ConteudoCliente.Info info = ConteudoCliente.info(marco.ref());
                yield info == null ? marco.ref() : textos.ou(info.titulo(), marco.ref());
            }
            // The level text is used only when the ref is made of digits only; otherwise the
            // generic lab text is used.
            case "lab" -> marco.ref().matches("\\d+")
                    ? textos.t("realidades.ui.resultado.marco.lab_nivel", marco.ref())
                    : textos.t("realidades.ui.resultado.marco.lab");
            // All other types are cosmetics, and the ref "caixa_mitica" gets its own text.
            default -> "caixa_mitica".equals(marco.ref())
                    ? textos.t("realidades.ui.resultado.marco.caixa_mitica")
                    : textos.t("realidades.ui.resultado.marco.cosmetico");
        };
    }

    /** A quantidade mostrada ao lado do nome: nunca para prestígio, sempre para pu, senão só acima de um. */
    static String quantos(Vistas.Marco marco) {
        if ("prestigio".equals(marco.tipo())) return "";
        // For example, "pu" with 1 gives "+1", "titulo" with 1 gives "" and "arquivo" with 3 gives
        // "+3".
        return "pu".equals(marco.tipo()) || marco.qtd() > 1 ? "+" + marco.qtd() : "";
    }

    static String sub(Textos textos, Vistas.Marco marco) {
        // Same type-to-key mapping as categoria, so every unknown type shares the cosmetic
        // subtitle.
        String chave = switch (marco.tipo()) {
            case "prestigio", "pu", "titulo", "arquivo", "lab" -> marco.tipo();
            default -> "cosmetico";
        };
        return textos.t("realidades.ui.resultado.marco.sub." + chave);
    }

    /**
     * As linhas já quebradas do nome e do texto secundário de um cartão de marco.
     */
    record MedidaMarco(List<String> principal, List<String> sub) {
        int altura(boolean comSub) {
            // 12 px for the category line, 9 per name line, 1 + 7 per subtitle line when shown,
            // and 3 px of padding. For example, 2 name lines and 1 subtitle line give 41, or 33
            // without the subtitle.
            return 12 + principal.size() * 9
                    + (comSub && !sub.isEmpty() ? 1 + sub.size() * 7 : 0) + 3;
        }
    }

    static MedidaMarco medida(PincelRl g, Textos textos, Vistas.Marco marco, int larguraCartao) {
        // Matches cartao's layout: text starts 24 px in and stops 6 px before the right edge. The
        // name is also narrowed by the amount's width plus 5 px.
        int interno = larguraCartao - 30;
        String qtd = quantos(marco);
        int larQtd = qtd.isEmpty() ? 0 : g.largura(qtd) + 5;
        List<String> pr = PecasNexo.linhas(g, principal(textos, marco), interno - larQtd, 1.0f);
        // Names longer than three lines keep the first two, and the rest is joined and cut to fit
        // as the third.
        if (pr.size() > 3) pr = List.of(pr.get(0), pr.get(1),
                g.caber(String.join(" ", pr.subList(2, pr.size())), interno - larQtd));
        List<String> sb = PecasNexo.linhas(g, sub(textos, marco), interno, 0.75f);
        // The subtitle is wrapped at 0.75 and limited to two lines; the second line is cut to
        // interno / 0.75 unscaled units.
        if (sb.size() > 2) sb = List.of(sb.get(0), g.caber(String.join(" ", sb.subList(1, sb.size())), Math.round(interno / 0.75f)));
        return new MedidaMarco(pr, sb);
    }

    private void marcos(PincelRl g, Textos textos, List<Vistas.Marco> marcos, int x, int y, int w, int h,
                        long base, long agora, boolean reduzido, Quadro quadro, List<Alvo> alvos) {
        // More than two milestones switch to a two-column grid. For example, w = 173 gives cells
        // of (173 - 4) / 2 = 84 px, and 5 milestones fill 3 rows.
        if (marcos.isEmpty()) return;
        boolean grade = marcos.size() > 2;
        int cols = grade ? 2 : 1;
        int folga = 4;
        int largCell = (w - (cols - 1) * folga) / cols;
        List<MedidaMarco> medidas = new ArrayList<>();
        for (Vistas.Marco marco : marcos) medidas.add(medida(g, textos, marco, largCell));
        int linhas = (marcos.size() + cols - 1) / cols;
        boolean[] cabe = new boolean[linhas];
        Arrays.fill(cabe, true);
        int[] alturas = alturas(medidas, cols, linhas, cabe);
        // Tira o texto secundário das linhas, de baixo para cima, até a grade caber na altura.
        for (int l = linhas - 1; l >= 0 && soma(alturas, folga) > h; l--) {
            // Rows lose their subtitles from the last row upward, and heights are recomputed after
            // each one, until the total fits h or every row has lost it.
            cabe[l] = false;
            alturas = alturas(medidas, cols, linhas, cabe);
        }
        int yLinha = y;
        // Rows are drawn top to bottom and stop at the first row that would overflow y + h by more
        // than 1 px. Rows past that point are neither drawn nor clickable.
        for (int l = 0; l < linhas && yLinha + alturas[l] <= y + h + 1; yLinha += alturas[l] + folga, l++) {
            for (int c = 0; c < cols; c++) {
                int i = l * cols + c;
                if (i >= marcos.size()) break;
                Vistas.Marco marco = marcos.get(i);
                MedidaMarco medida = medidas.get(i);
                int cx = x + c * (largCell + folga);
                // Each card fades in on its own index, counted from base + 520 and not from the
                // row.
                float alfa = TemaRl.cascata(agora, base + 520, i, reduzido);
                if (alfa <= 0.001f) continue;
                // The card sound fires once per card, when its fade passes 0.2.
                if (!reduzido && alfa > 0.2f) tocar("marco" + i, "cartao");
                // The id carries the index into the merged list; dica parses it back against a
                // fresh juntar result.
                String id = "res:marco:" + i;
                boolean hover = id.equals(quadro.hover);
                float desl = reduzido ? 0 : (1 - alfa) * -10;
                int yC = yLinha;
                int altC = alturas[l];
                boolean cab = cabe[l];
                g.comAlfa(alfa, () -> g.desloca(desl, 0, () -> cartao(g, textos, marco, medida,
                        cx, yC, largCell, altC, cab, hover, agora, i)));
                // The target uses the unshifted rectangle, so it is clickable even while the card
                // is still sliding in.
                alvos.add(new Alvo(id, new int[] {cx, yLinha, largCell, alturas[l]}));
            }
        }
    }

    static int[] alturas(List<MedidaMarco> medidas, int cols, int linhas, boolean[] cabe) {
        // Each row takes the tallest card in it, with a minimum of 24 px. Whether the subtitle
        // counts is decided per row through cabe.
        int[] altura = new int[linhas];
        for (int i = 0; i < medidas.size(); i++) {
            altura[i / cols] = Math.max(altura[i / cols],
                    Math.max(24, medidas.get(i).altura(cabe[i / cols])));
        }
        return altura;
    }

    static int soma(int[] alturas, int folga) {
        // Heights plus the gaps between rows. For example, {30, 24} with folga 4 gives 30 + 4 + 24
        // = 58.
        int total = 0;
        for (int a : alturas) total += a + folga;
        return total - folga;
    }

    private static void cartao(PincelRl g, Textos textos, Vistas.Marco marco, MedidaMarco medida,
                               int x, int y, int w, int h, boolean sub, boolean hover, long agora, int i) {
        int cor = corMarco(marco.tipo());
        boolean sol = "prestigio".equals(marco.tipo());
        boolean reduzido = g.reduzido();
        if (sol) {
            // O prestígio ganha um brilho que atravessa o cartão em ciclo.
            g.plate(x, y, w, h, 4, hover ? -164748270 : -232514546);
            g.gradH(x + 1, y + 1, x + w * 2 / 3, y + h - 1, 1089193320, 15451496);
            if (!reduzido) {
                // The sweep phase comes from time modulo 3600 ms, shifted by 700 ms per card index
                // so cards do not sweep together. Its opacity follows sin(π × phase), so it fades
                // in and out across each pass.
                float cicloS = ((agora + i * 700L) % 3600) / 3600f;
                // The sweep moves from about h × 0.6 + 4 px in to near the right edge as the phase
                // goes from 0 to 1.
                float viagem = x + h * 0.6f + 4 + (w - h * 0.6f - 18) * cicloS;
                Formas.poligono(g, new float[] {viagem, viagem + 10, viagem + 10 - h * 0.6f, viagem - h * 0.6f},
                        new float[] {y + 1, y + 1, y + h - 1, y + h - 1},
                        TemaRl.alfa(-3384, 0.10f * (float) Math.sin(Math.PI * cicloS)));
            }
            g.fill(x + 5, y, x + Math.min(w - 5, 34), y + 1, TemaRl.alfa(-6237, 0.8f));
        } else {
            g.plate(x, y, w, h, 4, TemaRl.mix(-401334742, -266589640, hover ? 1 : 0));
            g.gradH(x + 1, y + 1, x + w / 2, y + h - 1, TemaRl.alfa(cor, 0.10f), 0);
        }
        // A 1 px colored stripe on the left edge, inset 3 px from top and bottom.
        g.fill(x, y + 3, x + 1, y + h - 3, cor);
        if (hover) g.anel(x, y, w, h, 4, TemaRl.alfa(cor, 0.55f));

        // The gem is sized to at most 9 px, or 30% of the card height on short cards.
        Icones.gema(g, x + 12, y + h / 2f, Math.min(9, h * 0.3f), cor, sol ? 0.8f : 0.35f);

        int dx = x + 24;
        int dl = w - 30;
        String qtd = quantos(marco);
        // O bloco de texto fica centrado na altura do cartão.
        int cy = y + Math.max(4, (h - medida.altura(sub)) / 2 + 4);
        // The category is cut with a width of dl / 0.75 - 10.
        String rotCat = g.caber(categoria(textos, marco), Math.round(dl / 0.75f) - 10);
        TemaRl.rotulo(g, rotCat, dx, cy, TemaRl.clarear(cor, 0.15f), 0);

        cy += 8;
        for (String parte : medida.principal()) {
            g.texto(parte, dx, cy, sol ? -6237 : -1774093, true, 0);
            cy += 9;
        }
        if (!qtd.isEmpty()) {
            // Alinhado à primeira linha do nome.
            g.texto(qtd, x + w - 6, y + Math.max(4, (h - medida.altura(sub)) / 2 + 4) + 8,
                    TemaRl.clarear(cor, 0.2f), true, 2);
        }
        // The subtitle is drawn only for rows that kept it after marcos fitted the grid.
        if (sub) {
            cy += 1;
            for (String parte : medida.sub()) {
                g.textoEscala(parte, dx, cy, 0.75f, -7561812, false, 0);
                cy += 7;
            }
        }
    }

    /*
    Os botões que voltam à subida
     */

    /**
     * O custo em fluxo de uma nova subida pela rota, ou -1 sem dados do mapa.
     */
    static int custo(Vistas.Mapa mapa, Rota rota) {
        // Returns -1 with no map or when the route is missing from the map. The true route reads
        // its own cost field instead of a route entry.
        if (mapa == null) return -1;
        if (rota == Rota.VERDADEIRO) return mapa.verdadeiroCusto;
        Vistas.RotaVista r = mapa.rota(rota.chave());
        return r == null ? -1 : r.custo;
    }

    /**
     * Por que a próxima subida da rota não pode começar, ou PODE quando pode.
     */
    static final int PODE = 0;
    static final int CARREGANDO = 1;
    static final int FECHADO = 2;
    static final int DENTRO = 3;
    static final int RECARGA = 4;
    static final int TRANCADA = 5;
    static final int SEM_FLUXO = 6;
    static final int DESLIGADO = 7;

    static int bloqueio(Vistas.Resultado resultado, long agora) {
        // The checks run in a fixed order and the first failure wins. For example, a closed map
        // with too little flow reports FECHADO and never SEM_FLUXO.
        if (!RealidadesDados.ativo()) return DESLIGADO;
        Vistas.Mapa mapa = RealidadesDados.mapa();
        if (mapa == null) return CARREGANDO;
        if (!mapa.fechado.isEmpty()) return FECHADO;
        // Counts as already inside when the map names a climb or the local state reports one in
        // progress.
        if (!mapa.subida.isEmpty() || RealidadesDados.emSubida()) return DENTRO;
        // A recargaAte of 0 or less means no cooldown. Otherwise its time converted by
        // RealidadesDados.local is compared with agora.
        if (mapa.recargaAte > 0 && RealidadesDados.local(mapa.recargaAte) > agora) return RECARGA;
        Rota rota = rota(resultado);
        boolean liberada;
        if (rota == Rota.VERDADEIRO) {
            liberada = mapa.verdadeiroLiberado;
        } else {
            Vistas.RotaVista vista = mapa.rota(rota.chave());
            liberada = vista != null && vista.liberada;
        }
        if (!liberada) return TRANCADA;
        int custo = custo(mapa, rota);
        // Flow is checked only when it is known (≥ 0) and the cost is positive. For example, flow
        // 40 with cost 60 gives SEM_FLUXO, while cost -1 passes.
        if (mapa.fluxo >= 0 && custo > 0 && mapa.fluxo < custo) return SEM_FLUXO;
        return PODE;
    }

    /**
     * O motivo do bloqueio em texto, para a legenda do botão e para a dica; vazio quando pode subir.
     */
    static String motivo(Textos textos, Vistas.Resultado resultado, long agora) {
        Vistas.Mapa mapa = RealidadesDados.mapa();
        Rota rota = rota(resultado);
        // Recomputes bloqueio, so PODE falls to the default branch and returns "".
        return switch (bloqueio(resultado, agora)) {
            case CARREGANDO -> textos.t("realidades.ui.carregando");
            // The closure value is looked up as a text key, with the value itself as the fallback.
            case FECHADO -> textos.ou(mapa.fechado, mapa.fechado);
            case DENTRO -> textos.t("realidades.ui.mapa.em_subida");
            case RECARGA -> textos.t("realidades.ui.mapa.recarga",
                    TemaRl.tempo(RealidadesDados.local(mapa.recargaAte) - agora, false));
            case TRANCADA -> {
                // For a normal route, the requirement text is optional. For the true route, the
                // list of missing regions replaces it, which gives for example "locked · missing:
                // A, B".
                String req = rota == Rota.VERDADEIRO ? ""
                        : textos.ou("realidades.ui.mapa.requisito." + rota.chave(), "");
                if (rota == Rota.VERDADEIRO && !mapa.verdadeiroFaltam.isEmpty()) {
                    List<String> nomes = new ArrayList<>();
                    for (String regiao : mapa.verdadeiroFaltam) {
                        nomes.add(textos.ou("realidades.ui.rota_curta." + regiao, regiao));
                    }
                    req = textos.t("realidades.ui.mapa.faltam", String.join(", ", nomes));
                }
                yield req.isEmpty() ? textos.t("realidades.ui.mapa.trancada")
                        : textos.t("realidades.ui.mapa.trancada") + " \u00b7 " + req;
            }
            // Shows the current flow and the cost, both formatted for the player's language.
            case SEM_FLUXO -> textos.t("realidades.ui.resultado.sem_fluxo",
                    TemaRl.numero(mapa.fluxo, textos.idioma()),
                    TemaRl.numero(custo(mapa, rota), textos.idioma()));
            case DESLIGADO -> textos.t("realidades.resultado.modo_desligado");
            default -> "";
        };
    }

    /** Altura em px que o motivo ocupa na largura informada, com a mesma quebra de {@link #botoes}. */
    static int alturaMotivo(PincelRl g, Textos textos, Vistas.Resultado resultado, int w, long agora) {
        String motivo = motivo(textos, resultado, agora);
        // 7 px per line plus 4 px. For example, a two-line reason takes 18 px, which matches the
        // space botoes uses above the buttons.
        return motivo.isEmpty() ? 0 : linhasMotivo(g, motivo, w).size() * 7 + 4;
    }

    static List<String> linhasMotivo(PincelRl g, String motivo, int w) {
        // Wraps at w - 12 because the text starts 11 px in, after the lock icon.
        return PecasNexo.linhas(g, motivo, w - 12, 0.75f);
    }

    private void botoes(PincelRl g, Textos textos, Vistas.Resultado resultado, Rota rota, int x, int y, int w,
                        Quadro quadro, List<Alvo> alvos, long agora, float alfa) {
        if (alfa <= 0.001f) return;
        // Buttons are 18 px tall with 4 px gaps.
        int h = 18;
        int folga = 4;
        int custo = custo(RealidadesDados.mapa(), rota);
        boolean podeSub = bloqueio(resultado, agora) == PODE;
        String motivo = podeSub ? "" : motivo(textos, resultado, agora);
        String[][] secundarios = {
                {"res:mapa", textos.t("realidades.ui.voltar_mapa")},
                {"res:ranking", textos.t("realidades.ui.botao.ranking")},
                {"res:sair", textos.t("realidades.ui.resultado.sair")}};
        int[] largSec = new int[3];
        int totalSec = 0;
        for (int i = 0; i < 3; i++) {
            // Each secondary button is at least 36 px, or its label plus 18 px.
            largSec[i] = Math.max(36, g.largura(secundarios[i][1]) + 18);
            totalSec += largSec[i] + folga;
        }
        // The new-climb button takes whatever the secondaries leave. For example, w = 173 with
        // widths 40, 50 and 36 gives totalSec = 138 and nova = 35.
        int nova = w - totalSec;
        String idNova = "res:nova";
        boolean confirma = idNova.equals(armado);
        int fio = TemaRl.corRota(rota.chave());
        g.comAlfa(alfa, () -> {
            if (!motivo.isEmpty()) {
                // O motivo do bloqueio fica acima do botão, com um cadeado.
                List<String> linhas = linhasMotivo(g, motivo, w);
                // The reason block ends 3 px above the buttons and grows upward, 7 px per line.
                int my = y - 3 - linhas.size() * 7;
                int cor = TemaRl.mix(-23483, -7561812, 0.35f);
                Icones.cadeado(g, x + 4, my + 3, 3.2f, cor);
                for (String linha : linhas) {
                    g.textoEscala(linha, x + 11, my, 0.75f, cor, false, 0);
                    my += 7;
                }
            }
            // Hover lights the button only when a climb is allowed. While armed, it pulses on top
            // of that outside reduced mode.
            float verdadeiro = idNova.equals(quadro.hover) && podeSub ? 1 : 0;
            if (confirma && !g.reduzido()) {
                verdadeiro = Math.max(verdadeiro, 0.55f + 0.45f * TemaRl.pulso(agora, 1.6f, false));
            }
            TemaRl.botao(g, x, y, nova, h, "", verdadeiro, confirma, podeSub, fio);
            if (confirma) {
                // Armed, the button shows only the confirmation text with the cost, cut to nova -
                // 10.
                g.texto(g.caber(textos.t("realidades.ui.botao.confirmar", TemaRl.numero(custo, textos.idioma())), nova - 10),
                        x + nova / 2f, y + 5.5f, TemaRl.clarear(fio, 0.35f), false, 1);
            } else {
                // Rótulo, cadeado (se bloqueado) e preço centrados juntos no botão.
                String preco = custo >= 0 ? TemaRl.numero(custo, textos.idioma()) : "";
                // Label, the 9 px lock (when blocked) and the price block (12 px plus its text)
                // are measured together and centred as one group.
                int larPreco = preco.isEmpty() ? 0 : 12 + g.largura(preco);
                int frente = podeSub ? 0 : 9;
                String rotulo = g.caber(textos.t("realidades.ui.resultado.nova"), nova - 12 - larPreco - frente);
                float esq = x + (nova - (g.largura(rotulo) + larPreco + frente)) / 2f + 1;
                if (!podeSub) Icones.cadeado(g, esq + 3, y + 9, 3.2f, -10588548);
                g.texto(rotulo, esq + frente, y + 5.5f, podeSub ? -1774093 : -10588548, false, 0);
                if (!preco.isEmpty()) {
                    float mira = esq + frente + g.largura(rotulo) + 7;
                    Icones.fluxo(g, mira, y + 9, 3.8f);
                    // The price is dimmed when blocked, with its own color when the reason is
                    // missing flow.
                    g.texto(preco, mira + 5, y + 5.5f, podeSub ? -7024670
                            : bloqueio(resultado, agora) == SEM_FLUXO ? -1748406 : -10588548, false, 0);
                }
            }
            int cbx = x + nova + folga;
            for (int i = 0; i < 3; i++) {
                // The last secondary stretches to the right edge, absorbing the rounding of the
                // widths.
                int lBtn = i == 2 ? x + w - cbx : largSec[i];
                TemaRl.botao(g, cbx, y, lBtn, h, secundarios[i][1],
                        secundarios[i][0].equals(quadro.hover) ? 1 : 0, false, true,
                        i == 2 ? -7561812 : -7024670);
                cbx += lBtn + folga;
            }
        });
        // The targets repeat the drawing math outside the alpha block, so the hit boxes match the
        // drawn buttons even while they fade in.
        alvos.add(new Alvo(idNova, new int[] {x, y, nova, h}));
        int ax = x + nova + folga;
        for (int i = 0; i < 3; i++) {
            int lBtn = i == 2 ? x + w - ax : largSec[i];
            alvos.add(new Alvo(secundarios[i][0], new int[] {ax, y, lBtn, h}));
            ax += lBtn + folga;
        }
    }

    /*
    A direita: o ranking
     */

    private void direita(PincelRl g, Textos textos, Vistas.Resultado resultado,
                         com.dragonminez.champions.realidades.comum.Quadro quadro,
                         int x, int y, int w, int h, long agora, boolean reduzido) {
        int fio = TemaRl.corRota(rota(resultado).chave());
        TemaRl.painel(g, x, y, w, h, -2065153, 1);
        // Com o modo desligado não se pede ranking.
        boolean semModo = !RealidadesDados.ativo();
        // Reads page 0 of the board's cached ranking. With the mode off, the ranking is not read
        // at all and the placeholder is shown.
        RealidadesRankS2C rank = semModo ? null : RealidadesDados.rank(quadro.id(), 0);
        int dx = x + 10;
        int dl = w - 20;
        String cabecalho;
        // Hall boards and missing data get a plain caption. Weekly boards with data show the week
        // and the time until reset.
        if (rank == null || quadro.hall()) {
            cabecalho = textos.t(quadro.hall() ? "realidades.ui.resultado.hall" : "realidades.ui.resultado.semana_atual");
        } else {
            // A semana sem o prefixo até o "W" e a contagem até o reset do ranking.
            String semana = rank.semana.contains("W") ? rank.semana.substring(rank.semana.indexOf('W') + 1) : rank.semana;
            // Time left is zeraEmMs minus the time elapsed since the ranking arrived, never below
            // zero. For example, 60000 received 15000 ms ago shows 45000.
            long zera = Math.max(0L, rank.zeraEmMs - (agora - RealidadesDados.rankEm(quadro.id())));
            cabecalho = textos.t("realidades.ui.resultado.semana", semana) + " \u00b7 "
                    + textos.t("realidades.ui.mapa.zera", TemaRl.contagem(textos, zera));
        }
        g.comAlfa(TemaRl.cascata(agora, abriuMs, 0, reduzido), () ->
                TemaRl.rotulo(g, cabecalho, dx, y + 9, -7561812, 0));
        String titulo = textos.t("realidades.ui.resultado.ranking");
        // The title uses 2.0 or 1.5 if one fits in dl - 100, otherwise 1.5 anyway.
        float boa = PecasNexo.escalaBoa(g, titulo, dl - 100, 2.0f, 1.50f);
        float esc = boa > 0 ? boa : 1.50f;
        int alturaTit = Math.round(LINHA * 2 / 3f * PecasNexo.efetiva(g, titulo, esc));
        g.comAlfa(TemaRl.cascata(agora, abriuMs, 1, reduzido), () ->
                g.titulo(titulo, dx, y + 19, esc, -867585, 1, 4853856));
        // O chip ao lado do título diz de que quadro é a tabela.
        String chip = textos.ou("realidades.rank." + quadro.chave(),
                textos.t("realidades.ui.rota_curta." + rota(resultado).chave()));
        // The chip starts 8 px after the title and is centred on the title's height: py = y + 19 +
        // (alturaTit - 12) / 2.
        int px = dx + g.larguraTitulo(titulo, esc) + 8;
        int py = y + 19 + (alturaTit - 12) / 2;
        g.comAlfa(TemaRl.cascata(agora, abriuMs, 1, reduzido), () -> {
            int chipL = TemaRl.larguraRotulo(g, chip) + 14;
            g.plate(px, py, chipL, 12, 3, TemaRl.alfa(TemaRl.escurecer(fio, 0.72f), 0.95f));
            g.fill(px + 3, py + 11, px + chipL - 3, py + 12, fio);
            TemaRl.rotulo(g, chip, px + chipL / 2f, py + 3.5f, TemaRl.clarear(fio, 0.30f), 1);
        });

        // Six pulsing bars stand in for the rows. The pulse stays fixed when the mode is off,
        // since no data is coming.
        if (rank == null) {
            // Faixas vazias no lugar das linhas enquanto o ranking não chega.
            float pulso = semModo ? 0.45f : 0.45f + 0.35f * TemaRl.pulso(agora, 0.8f, reduzido);
            for (int i = 0; i < 6; i++) {
                g.fill(dx, y + 118 + i * 14, dx + dl, y + 118 + i * 14 + 10,
                        TemaRl.alfa(-15063245, 0.5f * pulso));
            }
            TemaRl.rotulo(g, textos.t(semModo ? "realidades.resultado.modo_desligado"
                            : "realidades.ui.carregando"),
                    x + w / 2f, y + 78, TemaRl.alfa(-7561812, pulso), 1);
            return;
        }
        // A animação da tabela conta a partir da chegada dos dados.
        long dadosEm = Math.max(abriuMs, RealidadesDados.rankEm(quadro.id()));
        String eu = acoes.meuNome();
        RealidadesRankS2C.Linha[] podio = new RealidadesRankS2C.Linha[3];
        List<RealidadesRankS2C.Linha> demais = new ArrayList<>();
        for (RealidadesRankS2C.Linha l : rank.linhas) {
            // The first row found for each position 1..3 goes to the podium. Repeats and all other
            // positions go to the list below.
            if (l.pos() >= 1 && l.pos() <= 3 && podio[l.pos() - 1] == null) podio[l.pos() - 1] = l;
            else demais.add(l);
        }
        // O pódio: segundo, primeiro e terceiro, da esquerda para a direita.
        int topoPod = y + 45;
        int altoPod = 73;
        int largPod = Math.min(96, (dl - 8) / 3);
        float mid = dx + dl / 2f;
        // Left to right the podium shows second, first and third. Heights are indexed by position
        // (first 42, second 33, third 27) and all steps share the same bottom line.
        int[] ordem = {1, 0, 2};
        int[] alturas = {42, 33, 27};
        for (int k = 0; k < 3; k++) {
            int pos = ordem[k];
            RealidadesRankS2C.Linha prim = podio[pos];
            // Steps are largPod wide with 4 px gaps, centred on mid. For example, largPod = 96
            // puts the leftmost step at mid - 148.
            int lx = Math.round(mid - largPod * 1.5f - 4 + k * (largPod + 4));
            // Cascade steps are 2 for first place, 3 for second and 4 for third.
            float tarde = TemaRl.cascata(agora, dadosEm, 2 + (pos == 0 ? 0 : pos), reduzido);
            podio(g, textos, quadro, prim, pos, lx, topoPod + altoPod - alturas[pos], largPod, alturas[pos],
                    tarde, eu, agora);
        }
        int cy = topoPod + altoPod + 6;

        g.comAlfa(TemaRl.cascata(agora, dadosEm, 4, reduzido), () -> {
            TemaRl.rotulo(g, "#", dx + 4, cy, -10588548, 0);
            TemaRl.rotulo(g, textos.t("realidades.ui.resultado.jogador"), dx + 24, cy, -10588548, 0);
            TemaRl.rotulo(g, textos.t(quadro.pontos() ? "realidades.ui.resultado.pontos"
                    : "realidades.ui.resultado.tempo"), dx + dl - 4, cy, -10588548, 2);
        });
        int yLista = cy + 9;
        // As demais linhas enchem o que sobra do painel.
        int linha = 12;
        int fundo = y + h - 8;
        // Bit 1 das flags marca a linha do próprio jogador.
        boolean printop = false;
        for (RealidadesRankS2C.Linha l : rank.linhas) {
            // Ends as whether the last flagged row has a position of 3 or better, so a player
            // already on the podium gets no pinned row.
            if ((l.flags() & 1) != 0) printop = l.pos() <= 3;
        }
        // Number of 12 px rows that fit between the column headers and 8 px above the bottom.
        int cap = (fundo - yLista) / linha;
        // Se o jogador está fora do pódio e não aparece nas linhas visíveis, reserva a última para ele.
        boolean proprio = rank.temProprio && rank.proprioPos > 3;
        boolean faixa = false;
        // Checks whether the player's own row is already among the rows that will be drawn.
        for (int i = 0; i < Math.min(demais.size(), cap); i++) if ((demais.get(i).flags() & 1) != 0) faixa = true;
        // Gives up the last slot so the dots and the pinned own row fit below the list.
        if (proprio && !faixa) cap--;
        for (int i = 0; i < Math.min(demais.size(), cap); i++) {
            RealidadesRankS2C.Linha l = demais.get(i);
            float tarde = TemaRl.cascata(agora, dadosEm, 5 + i, reduzido);
            // A row is the player's own by flag bit 1 or by an exact name match. Flag bit 2 marks
            // the leader and draws a crown.
            boolean este = (l.flags() & 1) != 0 || (!eu.isEmpty() && eu.equals(l.nome()));
            linhaRank(g, quadro, l.pos(), nome(l), l.valor(), este, (l.flags() & 2) != 0,
                    dx, yLista + i * linha, dl, linha, tarde, textos);
        }
        // An empty table shows a centred message where the first row would be.
        if (rank.linhas.isEmpty()) {
            g.comAlfa(TemaRl.cascata(agora, dadosEm, 5, reduzido), () ->
                    g.texto(textos.t("realidades.ui.resultado.vazio"), x + w / 2f, yLista + 8, -7561812, false, 1));
        }
        // The own row is pinned under three dots only when it is outside the podium, not already
        // visible, and not flagged on the podium.
        if (proprio && !faixa && !printop) {
            int fy = yLista + cap * linha;
            float tarde = TemaRl.cascata(agora, dadosEm, 5 + cap, reduzido);
            g.comAlfa(tarde, () -> {
                for (int i = 0; i < 3; i++) {
                    Formas.losango(g, dx + dl / 2f - 6 + i * 6, fy + 1, 1, 1, -10588548);
                }
            });
            linhaRank(g, quadro, rank.proprioPos, eu.isEmpty() ? textos.t("realidades.ui.resultado.voce") : eu,
                    rank.proprioValor, true, false, dx, fy + 3, dl, linha, tarde, textos);
        }
    }

    private static String nome(RealidadesRankS2C.Linha linha) {
        // Duo entries show both names joined with " + ".
        return linha.parceiro().isEmpty() ? linha.nome() : linha.nome() + " + " + linha.parceiro();
    }

    private static String valor(com.dragonminez.champions.realidades.comum.Quadro quadro, long valor, Textos textos) {
        // Point boards show a formatted number; time boards show a time.
        return quadro.pontos() ? TemaRl.numero(valor, textos.idioma()) : TemaRl.tempo(valor, true);
    }

    private static void linhaRank(PincelRl g, com.dragonminez.champions.realidades.comum.Quadro quadro, int pos,
                                  String nome, long valor, boolean este, boolean lider, int x, int y, int w, int h,
                                  float alfa, Textos textos) {
        if (alfa <= 0.001f) return;
        // Rows slide in from up to 8 px to the right while fading.
        float desl = g.reduzido() ? 0 : (1 - alfa) * 8;
        g.comAlfa(alfa, () -> g.desloca(desl, 0, () -> {
            if (este) {
                g.plate(x, y, w, h - 1, 2, -534112712);
                g.gradH(x + 1, y, x + w / 2, y + h - 1, 820018431, 14712063);
                g.fill(x, y + 1, x + 2, y + h - 2, -2065153);
            }
            int nomeCor = este ? -1774093 : -3549472;
            g.texto(Integer.toString(pos), x + 4, y + 2, este ? -867585 : -7561812, false, 0);
            // The name is cut to w - 100, leaving room for the position and the value. The
            // leader's crown is placed after the cut name.
            g.texto(g.caber(nome, w - 100), x + 24, y + 2, nomeCor, este, 0);
            if (lider) {
                Icones.coroa(g, x + 24 + g.largura(g.caber(nome, w - 100)) + 7, y + 5.5f, 3, -1325720);
            }
            g.texto(valor(quadro, valor, textos), x + w - 4, y + 2, este ? -867585 : -1774093, false, 2);
            // The player's own row uses its highlight instead of the divider.
            if (!este) TemaRl.divisor(g, x, x + w, y + h - 1);
        }));
    }

    /**
     * Um degrau do pódio: o número do lugar no degrau, o valor embaixo e o nome acima, sobre a gema.
     */
    private static void podio(PincelRl g, Textos textos, com.dragonminez.champions.realidades.comum.Quadro quadro,
                              RealidadesRankS2C.Linha linha, int pos, int x, int y, int w, int h, float alfa,
                              String eu, long agora) {
        if (alfa <= 0.001f) return;
        int cor = new int[] {-1325720, -3550244, -3110318}[pos];
        // Same own-row test as the list, but an empty podium step is never the player's.
        boolean este = linha != null && ((linha.flags() & 1) != 0
                || !eu.isEmpty() && eu.equals(linha.nome()));
        float desl = g.reduzido() ? 0 : (1 - alfa) * 10;
        g.comAlfa(alfa, () -> g.desloca(0, desl, () -> {
            g.plate(x, y, w, h, 3, este ? -265677256 : -266918863);
            g.gradV(x + 1, y + 1, x + w - 1, y + h, TemaRl.alfa(cor, pos == 0 ? 0.22f : 0.12f), 0);
            g.fill(x + 3, y, x + w - 3, y + 1, TemaRl.alfa(cor, 0.9f));
            if (este) g.anel(x, y, w, h, 3, TemaRl.alfa(-2065153, 0.7f));
            String num = Integer.toString(pos + 1);
            // The step number uses 1.5, 1.25 or 1.0, whichever fits w - 8, and small diamonds
            // flank it.
            float escNum = TemaRl.escalaTitulo(g, num, w - 8, 1.5f, 1.25f, 1.0f);
            int lw = g.larguraTitulo(num, escNum);
            float ch = y + 3 + 4f * PecasNexo.efetiva(g, num, escNum);
            g.titulo(num, x + w / 2f - lw / 2f, y + 3, escNum, cor, 1f, 1708552);
            Formas.losango(g, x + w / 2f - lw / 2f - 6, ch, 1.8f, 1.8f, TemaRl.alfa(cor, 0.8f));
            Formas.losango(g, x + w / 2f + lw / 2f + 6, ch, 1.8f, 1.8f, TemaRl.alfa(cor, 0.8f));
            // An empty step shows a dash where the value would go.
            if (linha == null) {
                traco(g, x + w / 2f + 4, y + h - 7);
            } else {
                g.textoEscala(valor(quadro, linha.valor(), textos), x + w / 2f, y + h - 9, 0.75f, -1774093,
                        false, 1);
            }

            // A gema e o nome ficam acima do degrau; o primeiro lugar ganha halo e coroa.
            float no = x + w / 2f;
            // The gem centre is 22 px above the step. The name is drawn 11 px above the step and
            // is empty for a vacant place.
            float lo = y - 22;
            if (pos == 0) g.halo(no, lo, 22, 18, cor, 0.25f + 0.10f * TemaRl.pulso(agora, 0.5f, g.reduzido()));
            Icones.gema(g, no, lo, pos == 0 ? 8 : 7,
                    linha == null ? -12957610 : cor, linha == null ? 0 : pos == 0 ? 0.6f : 0.2f);
            if (pos == 0 && linha != null) Icones.coroa(g, no, lo - 13, 4.5f, -1325720);
            g.texto(linha == null ? "" : g.caber(nome(linha), w - 4), no, y - 11,
                    linha == null ? -10588548 : este ? -867585 : pos == 0 ? -6237 : -1774093, true, 1);
        }));
    }

    /*
    Cliques
     */

    @Override
    public boolean clicar(String id, int botao, long agora) {
        // Only button 0 is handled; any other button or a null id is not consumed.
        if (id == null || botao != 0) return false;
        Vistas.Resultado resultado = RealidadesDados.ultimoResultado();
        switch (id) {
            case "res:nova" -> {
                if (resultado == null) return false;
                // A blocked climb never arms: the click is consumed and only the error sound
                // plays.
                if (!podeSubir(resultado, agora)) {
                    // Bloqueado não arma: só toca o som de erro.
                    acoes.som("erro");
                    return true;
                }
                // O primeiro clique arma; o segundo, dentro do prazo, confirma a subida.
                if (!id.equals(armado)) {
                    armado = id;
                    armadoEm = agora;
                    acoes.som("armar");
                    return true;
                }
                armado = null;
                // Disarms first, then sends the climb request with the route key.
                acoes.pedir(Acao.SUBIR, rota(resultado).chave(), 0, 0);
                acoes.som("escolha");
                return true;
            }
            case "res:mapa" -> {
                acoes.som("clique");
                acoes.ir(Id.MAPA);
                return true;
            }
            case "res:ranking" -> {
                acoes.som("clique");
                acoes.ir(Id.RANKING);
                return true;
            }
            case "res:sair" -> {
                acoes.som("clique");
                acoes.fechar();
                return true;
            }
            default -> {
            }
        }
        // Os cartões de marco só consomem o clique.
        return id.startsWith("res:marco:");
    }

    /**
     * True only when bloqueio reports no reason.
     */
    private static boolean podeSubir(Vistas.Resultado resultado, long agora) {
        return bloqueio(resultado, agora) == PODE;
    }

    @Override
    public String dica(String id, Textos textos) {
        Vistas.Resultado resultado = RealidadesDados.ultimoResultado();
        if (id == null || resultado == null) return null;
        // The index after the 10-character "res:marco:" prefix points into a fresh juntar list,
        // matching the order marcos drew. Out-of-range indices give no tooltip.
        if (id.startsWith("res:marco:")) {
            List<Vistas.Marco> marcos = juntar(resultado.marcos);
            int i = Integer.parseInt(id.substring(10));
            if (i < 0 || i >= marcos.size()) return null;
            Vistas.Marco marco = marcos.get(i);
            return PecasNexo.solta(categoria(textos, marco) + "\n" + principal(textos, marco)
                    + (quantos(marco).isEmpty() ? "" : " " + quantos(marco)) + "\n" + sub(textos, marco));
        }
        if (id.equals("res:nova")) {
            // dica has no time parameter, so the system clock is used for the cooldown comparison.
            String motivo = motivo(textos, resultado, System.currentTimeMillis());
            if (!motivo.isEmpty()) return textos.t("realidades.ui.resultado.dica.bloqueada", motivo);
            String rotaNome = textos.t("realidades.rota." + rota(resultado).chave());
            return textos.t("realidades.ui.resultado.dica.nova", rotaNome);
        }
        return null;
    }

}
