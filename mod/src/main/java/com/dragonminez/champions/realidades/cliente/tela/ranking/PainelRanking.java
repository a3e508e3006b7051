/*
 * Draws the leaderboards view and turns clicks, wheel and keys into tab, page and scroll changes.
 * Each frame, desenhar draws the tab row and then either the weekly layout (semanal, which splits
 * into podio on the left and tabela on the right) or the hall plaques. While drawing it collects
 * hit boxes keyed by "rk:" strings, and those keys come back into clicar and dica. Board data is
 * read from the RealidadesDados cache, and missing pages are requested through pedir, which is
 * throttled per board and page by the pedidos map. Scroll limits, visible capacity and the table
 * rectangle are written by tabela and read by the input handlers, so input always acts on the
 * layout of the last drawn frame.
 */
package com.dragonminez.champions.realidades.cliente.tela.ranking;

import com.dragonminez.champions.realidades.cliente.tela.AcoesRl;
import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.cliente.tela.nexo.PecasNexo;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.rede.RealidadesRankS2C;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The leaderboards browser. A row of category tabs over the body: for the weekly boards, a podium
 * card beside the ranked table with its pager and your own placement; for the Hall of Fame, a row
 * of record plaques.
 */
public final class PainelRanking extends VistaRl {

    /**
     * Height in pixels of the tab row; the body starts ABA_H + GAP below the panel top.
     */
    private static final int ABA_H = 17;
    /**
     * Spacing between neighbouring tabs and between the tab row and the body.
     */
    private static final int GAP = 4;
    /**
     * Height of the scroll strip under the table; a pinned own row reserves FAIXA + 4 pixels on
     * top of it.
     */
    private static final int FAIXA = 11;
    /** Minimum gap between repeated requests for a page that hasn't arrived yet. */
    private static final long REPEDIR_MS = 3_000L;
    /**
     * Sentinel for "not set yet" on the timestamps abaEm, desde and ultimo; the code tests it by
     * equality only.
     */
    private static final long NADA = Long.MIN_VALUE;

    /**
     * Active tab: its quadro picks the weekly board to show, and hall() switches the body to the
     * plaque layout.
     */
    private AbaRank aba = AbaRank.MAQUINA;
    /**
     * Tab shown before the last switch, used to slide the underline; null means no slide and the
     * underline sits on the active tab.
     */
    private AbaRank abaAntes;
    /**
     * When the view opened; the tab row fades in from this moment.
     */
    private long abriuMs;
    /**
     * When the active tab last changed; most cascade fades and slides count from here.
     */
    private long abaEm = NADA;
    /**
     * Zero-based page of the weekly board being shown; the footer displays it as pagina + 1.
     */
    private int pagina;
    /**
     * Direction of the last page change (+1 forward, -1 back, 0 after a tab switch); rows slide in
     * from that side, and 0 is drawn like +1.
     */
    private int dir;
    /** When the shown page last changed; the count-up animations start no earlier than this. */
    private long trocaEm;
    /**
     * Start time for the count-up numbers and row cascades; reset() sets it back to NADA and
     * semanal sets it once the shown page arrives.
     */
    private long desde = NADA;
    /**
     * Last request time per board and page, keyed as quadro.id() * 1000 + pagina; board 3, page 2
     * gives key 3002.
     */
    private final Map<Integer, Long> pedidos = new HashMap<>();
    /**
     * Per-plaque start time of the hall count-ups, keyed by plaque index; filled the first frame
     * each plaque has data.
     */
    private final Map<Integer, Long> desdeHall = new HashMap<>();
    /** Rolagem suave da tabela (linhas). */
    private float rolagem;
    /**
     * Scroll target in rows, moved by wheel, keys and chips; tabela clamps it to [0, maxRol] and
     * rounds it every frame.
     */
    private float alvoRol;
    /**
     * Largest allowed scroll in rows, computed by tabela from the rows shown and the visible
     * capacity.
     */
    private int maxRol;
    /**
     * Time of the previous frame, used to compute dt for the smooth scroll.
     */
    private long ultimo = NADA;
    /**
     * Rows that fit in the last drawn table view, at least 1; the scroll chips move by this many
     * rows.
     */
    private int capVista = 1;
    /** Layout of the last frame, for click/wheel hit tests. */

    private int[] lista = new int[4];
    /** Rolar até você na próxima frame (após ir à sua posição). */
    private boolean focarEu;

    /**
     * The acoes passed to the base view is what this panel later uses to send requests, play
     * sounds and read the player's name.
     */
    public PainelRanking(AcoesRl acoes) {
        super(acoes);
    }

    @Override
    public Id id() {
        return Id.RANKING;
    }

    @Override
    public String titulo(Textos textos) {
        return textos.t("realidades.ui.rank.titulo");
    }

    /**
     * Resets all per-view state when the view opens, so a reopened panel never keeps the previous
     * page, scroll or animation timing.
     */
    @Override
    public void abriu(long agoraMs) {
        this.abriuMs = agoraMs;
        // The starting tab is chosen from the last recorded result rather than always being the
        // first tab.
        this.aba = AbaRank.inicial(RealidadesDados.ultimoResultado());
        this.abaAntes = null;
        this.abaEm = agoraMs;
        this.pagina = 0;
        this.dir = 0;
        this.alvoRol = 0;
        this.rolagem = 0;
        this.focarEu = false;
        // Clearing the throttle map lets the forced request below and later unforced ones go out
        // at once.
        pedidos.clear();
        reset(agoraMs);
        // Forced, so the active tab's data is asked for again even if an older copy is already
        // cached.
        pedirAba(agoraMs, true);
    }
    /**
     * Sends a ranking request unless it is redundant. Without forcar it skips pages already cached
     * and repeats within REPEDIR_MS: a request sent at 10000 ms is not repeated at 12500 ms (2500
     * < 3000) but is at 13000 ms. A forced call always sends and restamps the time.
     */
    private void pedir(com.dragonminez.champions.realidades.comum.Quadro quadro, int pagina, long agora, boolean forcar) {
        int chave = quadro.id() * 1000 + pagina;
        Long recente = pedidos.get(chave);
        if (!forcar) {
            if (RealidadesDados.rank(quadro.id(), pagina) != null) {
                return;
            }
            if (recente != null && agora - recente < REPEDIR_MS) {
                return;
            }
        }
        pedidos.put(chave, agora);
        acoes.pedir(Acao.RANKING, "", quadro.id(), pagina);
    }

    /** Pede o que a aba ativa precisa: todas as placas do Hall, ou a página mostrada (e a página 0). */
    private void pedirAba(long agora, boolean forcar) {
        // Only the requested page itself takes forcar; the extra page-0 request for the podium is
        // always unforced, so it is skipped when page 0 is cached.
        if (aba.hall()) {
            for (com.dragonminez.champions.realidades.comum.Quadro h : AbaRank.HALLS) {
                pedir(h, 0, agora, forcar);
            }
        } else {
            pedir(aba.quadro, pagina, agora, forcar);
            if (pagina > 0) {
                // O pódio vem sempre da página 0.
                pedir(aba.quadro, 0, agora, false);
            }
        }
    }

    /**
     * Restarts the animation clock: trocaEm becomes the earliest start for desde, and clearing
     * desdeHall makes every plaque count up again.
     */
    private void reset(long agora) {
        this.trocaEm = agora;
        this.desde = NADA;
        desdeHall.clear();
    }

    /** O payload da página mostrada, ou qualquer página do quadro como reserva. */
    private RealidadesRankS2C algum() {
        // The fallback lets the pager total and the own-placement card work before the shown page
        // itself has arrived; on the hall there is no single board, so null.
        if (aba.hall()) {
            return null;
        }
        RealidadesRankS2C s = RealidadesDados.rank(aba.quadro.id(), pagina);
        return s != null ? s : RealidadesDados.rankQualquer(aba.quadro.id());
    }

    /**
     * Never below 1, so the pager shows "1 / 1" and irPagina clamps to page 0 when nothing is
     * loaded or the payload reports zero pages.
     */
    private int total() {
        RealidadesRankS2C s = algum();
        return s == null ? 1 : Math.max(1, s.totalPaginas);
    }

    /**
     * An unknown key (null) or the tab already active is ignored without sound. Otherwise every
     * page, scroll and focus value restarts and the new tab's data is requested with force.
     */
    private void trocarAba(AbaRank nova, long agora) {
        if (nova == null || nova == aba) {
            return;
        }
        abaAntes = aba;
        aba = nova;
        abaEm = agora;
        pagina = 0;
        dir = 0;
        alvoRol = 0;
        rolagem = 0;
        focarEu = false;
        reset(agora);
        pedirAba(agora, true);
        acoes.som("clique");
    }

    /** Vai à {@code p} (grampeado aos limites) se mudou, e devolve se mudou. */
    private boolean irPagina(int p, long agora) {
        // Clamps into [0, total() - 1]: with 4 pages, 7 becomes 3 and -1 becomes 0. It returns
        // false on the hall or when the clamped page equals the current one, which is how callers
        // decide to play the error sound. Changing page also resets the scroll and the animation
        // clock.
        if (aba.hall()) {
            return false;
        }
        int clamp = Math.max(0, Math.min(total() - 1, p));
        if (clamp == pagina) {
            return false;
        }
        dir = clamp > pagina ? 1 : -1;
        pagina = clamp;
        alvoRol = 0;
        rolagem = 0;
        reset(agora);
        //Forçando o Update
        pedir(aba.quadro, pagina, agora, true);
        acoes.som("clique");
        return true;
    }

    /** Vai até a página que contém você. */
    private void irEu(long agora) {
        // Uses 25 rows per page: position 25 gives page (24)/25 = 0 and position 26 gives page 1.
        // Needs a payload that has the player's own entry, otherwise it does nothing.
        RealidadesRankS2C s = algum();
        if (s == null || !s.temProprio) {
            return;
        }
        int pag = (s.proprioPos - 1) / 25;
        if (s.proprioPos <= 3) {
            pag = 0; // o pódio mostra os três topos, inclusive você
        }
        boolean mudou = irPagina(pag, agora);
        // Set even when the page does not change, so the next tabela frame centres the player's
        // row.
        focarEu = true;
        // irPagina already plays a click when it changes page; this covers the case where it did
        // not.
        if (!mudou) {
            acoes.som("clique");
        }
    }

    // ----- render -----

    @Override
    public List<Alvo> desenhar(PincelRl g, Textos textos, int ox, int oy, int largura, int altura, VistaRl.Quadro q) {
        // Hit boxes are returned in the order they are added: tabs first, then the body.
        List<Alvo> alvos = new ArrayList<>();
        long agora = q.agora;
        boolean sec = g.reduzido();
        // The first frame after construction uses dt = 1000, which makes the scroll lerp factor
        // min(1, 1000/70) = 1 and snaps straight to the target; a clock going backwards gives 0
        // instead of a negative dt.
        float dt = ultimo == NADA ? 1000 : Math.max(0, agora - ultimo);
        ultimo = agora;

        abas(g, textos, ox, oy, largura, q, alvos, agora, sec);

        // The body begins under the tab row and its gap and takes the remaining height.
        int cy = oy + ABA_H + GAP;
        int alt = altura - ABA_H - GAP;
        if (aba.hall()) {
            hall(g, textos, ox, cy, largura, alt, q, alvos, agora, sec);
        } else {
            semanal(g, textos, ox, cy, largura, alt, q, alvos, agora, sec, dt);
        }
        return alvos;
    }

    /**
     * Splits the width evenly among the tabs after the gaps: were n 4 and largura 300, each tab
     * gets (300 - 12) / 4 = 72 pixels. The last tab stretches to the right edge to absorb the
     * integer-division remainder, and the underline is always abaW wide.
     */
    private void abas(PincelRl g, Textos textos, int ox, int oy, int largura, Quadro q, List<Alvo> alvos, long agora,
                      boolean sec) {
        int n = AbaRank.TODAS.length;
        int abaW = (largura - GAP * (n - 1)) / n;
        float pop = TemaRl.cascata(agora, abriuMs, 0, sec);
        int[] ax = new int[n];
        for (int i = 0; i < n; i++) {
            ax[i] = ox + i * (abaW + GAP);
        }
        g.comAlfa(pop, () -> {
            // As abas; a última estica até a borda.
            for (int i = 0; i < n; i++) {
                AbaRank a = AbaRank.TODAS[i];
                int w = i == n - 1 ? ox + largura - ax[i] : abaW;
                String chave = "rk:aba:" + a.chave();
                PecasRank.aba(g, textos, a, ax[i], oy, w, ABA_H, a == aba,
                        chave.equals(q.hover) ? 1 : 0);
            }
            // Trilha de luz sob a ativa, deslizando até ela quando a aba troca.
            float k = abaAntes == null || sec ? 1 : TemaRl.sai((agora - abaEm) / 260f);
            // The underline moves from the previous tab's x toward the active one as k goes from 0
            // to 1 over about 260 ms; its colour is mixed between the two tabs' colours by the
            // same k.
            float lx = abaAntes == null ? ax[aba.ordinal()] : ax[abaAntes.ordinal()];
            lx = lx + (ax[aba.ordinal()] - lx) * k;
            int tinta = abaAntes == null ? aba.cor : TemaRl.mix(abaAntes.cor, aba.cor, k);
            g.halo(lx + abaW / 2f, oy + ABA_H - 1, abaW * 0.45f, 5, tinta, 0.35f);
            g.fill(Math.round(lx) + 3, oy + ABA_H - 2, Math.round(lx) + abaW - 3, oy + ABA_H - 1, tinta);
            g.fill(Math.round(lx) + 3 + abaW / 3, oy + ABA_H - 2, Math.round(lx) + abaW - 3 - abaW / 3,
                    oy + ABA_H - 1, TemaRl.clarear(tinta, 0.5f));
        });
        // Hit boxes are added outside the faded block, so tabs are clickable even while they are
        // still fading in.
        for (int i = 0; i < n; i++) {
            int w = i == n - 1 ? ox + largura - ax[i] : abaW;
            alvos.add(new Alvo("rk:aba:" + AbaRank.TODAS[i].chave(), new int[]{ax[i], oy, w, ABA_H}));
        }
    }

    // ----- as abas de quadro (pódio + tabela) -----

    private void semanal(PincelRl g, Textos textos, int ox, int oy, int largura, int alt, Quadro q,
                         List<Alvo> alvos, long agora, boolean sec, float dt) {
        // Runs an unforced request every frame, so a missing page is asked for again at most once
        // per REPEDIR_MS until it arrives.
        com.dragonminez.champions.realidades.comum.Quadro quadro = aba.quadro;
        pedirAba(agora, false);
        RealidadesRankS2C s = RealidadesDados.rank(quadro.id(), pagina);
        RealidadesRankS2C qualquer = RealidadesDados.rankQualquer(quadro.id());
        // Se a página mostrada passou do total de páginas, volta pra última.
        if (s == null && qualquer != null && pagina > 0 && pagina >= qualquer.totalPaginas) {
            // Applied only when the shown page is missing and a cached payload shows it is past
            // the end: on page 5 of a board that now has 3 pages, pagina becomes 2. This changes
            // pagina directly, without reset() or a forced request.
            pagina = Math.max(0, qualquer.totalPaginas - 1);
            s = RealidadesDados.rank(quadro.id(), pagina);
        }
        // O pódio vem sempre da página 0.
        RealidadesRankS2C pod = pagina == 0 ? s : RealidadesDados.rank(quadro.id(), 0);
        // Marca o início das animações quando o primeiro dado chega.
        if (s != null && desde == NADA) {
            // Animations start when the data was received, but never before the last page or tab
            // change: max(trocaEm, rankEm).
            desde = Math.max(trocaEm, RealidadesDados.rankEm(quadro.id()));
        }
        // The podium takes 42% of the width after the 6 px gap: largura 500 gives podW round(494 *
        // 0.42) = 207, tabX ox + 213 and tabW 287.
        int podW = Math.round((largura - 6) * 0.42f);
        int tabX = ox + podW + 6;
        int tabW = largura - podW - 6;
        podio(g, textos, s != null ? s : qualquer, pod, ox, oy, podW, alt, q, alvos, agora, sec);
        tabela(g, textos, s, pod, tabX, oy, tabW, alt, q, alvos, agora, sec, dt);
    }

    // ----- o pódio (coluna esquerda) -----

    private void podio(PincelRl g, Textos textos, RealidadesRankS2C s, RealidadesRankS2C pod, int ox, int oy, int w, int h,
                       Quadro q, List<Alvo> alvos, long agora, boolean sec) {
        // aba.pontos() decides whether values are formatted as points or as time; degrau receives
        // it as tempo.
        boolean tempo = aba.pontos();
        TemaRl.painel(g, ox, oy, w, h, aba.cor, 1);
        g.halo(ox + w / 2f, oy + 92, w * 0.48f, 46, aba.cor, 0.07f);
        int pad = 10;
        int ix = ox + pad;
        int iw = w - pad * 2;

        // A semana e o tempo até o quadro zerar.
        String lado;
        if (s != null) {
            // zeraEmMs is treated as the time left when the payload was received, so the elapsed
            // time since then is subtracted: 60000 received 15000 ms ago shows 45000, and it never
            // goes below 0.
            long passado = agora - RealidadesDados.rankEm(aba.quadro.id());
            long resta = Math.max(0, s.zeraEmMs - passado);
            lado = textos.t("realidades.ui.rank.semana", PecasRank.semanaN(s.semana))
                    + " · " + textos.t("realidades.ui.rank.zera", TemaRl.contagem(textos, resta));
        } else {
            lado = textos.t("realidades.ui.rank.semana_atual");
        }
        final int ixf = ix;
        final int ywf = oy;
        final String ladof = lado;
        g.comAlfa(TemaRl.cascata(agora, abaEm, 0, sec), () -> {
            Icones.relogio(g, ixf + 3, ywf + 11.5f, 3.6f, 0xFF8C9DAC);
            // The clock icon takes the first 10 px of the width, so the label is cut to fit the
            // rest.
            TemaRl.rotulo(g, g.caber(ladof, Math.round((iw - 10) / 0.75f)), ixf + 10, ywf + 9, 0xFF8C9DAC, 0);
        });

        String titTxt = textos.t("realidades.rank." + aba.chave());
        // Tries the scales 2.0, 1.75 and 1.5; a non-positive result is treated as none fitting,
        // and the title then falls back to 1.25 and is cut below.
        float tS = PecasNexo.escalaBoa(g, titTxt, iw, 2.0f, 1.75f, 1.5f);
        if (tS <= 0) {
            tS = 1.25f;
        }
        // Title height in pixels, taken as the 8 px base line height times the effective scale;
        // the measure line and the route selector are placed from it.
        int tH = Math.round(8 * PecasNexo.efetiva(g, titTxt, tS));

        float titI = TemaRl.cascata(agora, abaEm, 1, sec);
        final float tIf = titI;
        final float tSf = tS;
        // The title drops in from 6 px below while its cascade goes from 0 to 1; with reduced
        // motion it does not move.
        final float tDf = sec ? 0 : (1 - titI) * 6;
        // Sem quebra: o título que não cabe é cortado.
        String titR = g.larguraTitulo(titTxt, tS) > iw ? g.caber(titTxt, Math.round(iw / tS)) : titTxt;
        final String titRf = titR;
        g.comAlfa(tIf, () -> g.desloca(0, tDf, () -> {
            g.titulo(titRf, ixf, ywf + 19, tSf, TemaRl.clarear(aba.cor, 0.35f), 1, TemaRl.escurecer(aba.cor, 0.7f) & 0xFFFFFF);
        }));
        // O seletor da rota da dupla, ao lado do título, quando cabe.
        if (aba == AbaRank.DUPLA && g.larguraTitulo(titTxt, tS) + 51 + 12 <= iw) {
            // The 51 px is the span of the three route gems (3 × DUPLA_PASSO), plus 12 px of
            // clearance; when the title leaves less room, the selector is not drawn at all.
            seletorDupla(g, ixf + iw, ywf + 19 + tH / 2f, q, alvos, tIf, agora, sec);
        }
        // Abaixo do título, o que o quadro mede.
        String medida = textos.t("realidades.ui.rank.medida."
                + ((aba == AbaRank.DUPLA || aba == AbaRank.DIVERGENCIA) ? aba.chave() : "solo"));
        // Only the DUPLA and DIVERGENCIA tabs have their own measure text; every other tab uses
        // the "solo" key.
        final int medy = ywf + 19 + tH + 4;
        final String medidaf = medida;
        g.comAlfa(TemaRl.cascata(agora, abaEm, 2, sec), () -> {
            g.textoEscala(g.caber(medidaf, Math.round(iw / 0.75f)), ixf, medy, 0.75f, 0xFF8C9DAC, false, 0);
        });

        // -- O pódio em três degraus: #1 ao centro e mais alto, #3 à direita e mais baixo. --
        int podY = oy + 146;
        // Step width is a third of the inner width less gaps, capped at 80: iw 187 gives (179)/3 =
        // 59. ordem puts rank 2 in the left slot, rank 1 in the centre and rank 3 on the right,
        // and altG gives the heights by rank.
        int degW = Math.min(80, (iw - 8) / 3);
        float cx = ix + iw / 2f;
        int[] ordem = {1, 0, 2};
        int[] altG = {47, 37, 30};
        RealidadesRankS2C.Linha[] linhas = new RealidadesRankS2C.Linha[3];
        if (pod != null) {
            for (RealidadesRankS2C.Linha l : pod.linhas) {
                // Only positions 1–3 fill slots, and the first line for a position wins if it
                // repeats; a missing rank leaves null and degrau draws an empty step.
                int k = l.pos();
                if (k >= 1 && k <= 3 && linhas[k - 1] == null) {
                    linhas[k - 1] = l;
                }
            }
        }
        String eu = acoes.meuNome();
        long despPodio = desde == NADA ? agora : desde;
        for (int visivel = 0; visivel < 3; visivel++) {
            int k = ordem[visivel];
            // Slots are laid out from cx - 1.5 × degW - 4, one step apart, so the middle slot
            // starts at cx - 0.5 × degW and is centred.
            int degx = Math.round(cx - degW * 1.5f - 4 + visivel * (degW + 4));
            int degy = podY - altG[k];
            if (pod == null) {
                // Carregando: os degraus pulsam.
                float pp = 0.35f + 0.3f * TemaRl.pulso(agora, 0.8f, sec);
                int fantasma = TemaRl.alfa(0xFF1A2733, pp);
                g.plate(degx, degy, degW, altG[k], 3, fantasma);
                Formas.losango(g, degx + degW / 2f, degy - 18, 7, 7, TemaRl.alfa(0xFF1A2733, pp));
                continue;
            }
            RealidadesRankS2C.Linha l = linhas[k];
            // Rank 1 enters at cascade step 1, rank 2 at step 2 and rank 3 at step 3, all timed
            // from when the data arrived.
            float dp = TemaRl.cascata(agora, despPodio, 1 + (k == 0 ? 0 : k), sec);
            // Each value counts up over 800 ms, starting 140 ms after the data arrived plus 90 ms
            // per rank, so rank 3 starts 180 ms after rank 1.
            long cont = l == null ? 0 : TemaRl.contando(l.valor(), agora, despPodio + 140 + k * 90L, 800, sec);
            PecasRank.degrau(g, textos, tempo, l, k, degx, degy, degW, altG[k], dp, eu, agora, cont);
            if (l != null) {
                // The hit box also covers the 36 px above the step, and it is added only for ranks
                // that have a line.
                alvos.add(new Alvo("rk:pod:" + (k + 1), new int[]{degx, degy - 36, degW, altG[k] + 36}));
            }
        }
        // A linha do palco, na cor da aba.
        g.comAlfa(TemaRl.cascata(agora, abaEm, 2, sec), () -> {
            g.gradH(ix, podY, Math.round(cx), podY + 1, TemaRl.alfa(aba.cor, 0), TemaRl.alfa(aba.cor, 0.55f));
            g.gradH(Math.round(cx), podY, ix + iw, podY + 1, TemaRl.alfa(aba.cor, 0.55f), TemaRl.alfa(aba.cor, 0));
        });

        // -- A sua posição, pinada. --
        int euY = podY + 8;
        // Placed 8 px under the stage line; eu() draws loading, placed and unplaced states at this
        // size.
        int euH = 32;
        eu(g, textos, s, ix, euY, iw, euH, q, alvos, agora, sec);

        // -- A recompensa, no rodapé. --
        float prI = TemaRl.cascata(agora, abaEm, 4, sec);
        // The reward plate is fixed 30 px above the podium panel's bottom edge.
        final int ry = oy + h - 30;
        final int rh = 22;
        g.comAlfa(prI, () -> {
            g.plate(ix, ry, iw, rh, 3, 0xE8191A16);
            g.gradH(ix + 1, ry + 1, ix + iw / 2, ry + rh - 1, 0x22EBC568, 0x00EBC568);
            g.fill(ix, ry + 3, ix + 1, ry + rh - 3, TemaRl.alfa(0xFFEBC568, 0.8f));
            Icones.vestigio(g, ix + 10, ry + rh / 2f + 1.5f, 5);
            Icones.coroa(g, ix + 15.5f, ry + 6.5f, 3.2f, 0xFFEBC568);
            List<String> lin = PecasRank.quebrar(g, textos.t("realidades.ui.rank.premio"), iw - 30, 0.75f, 2);
            // Centres however many wrapped lines come back at 8.5 px each: two lines in the 22 px
            // plate start (22 - 17)/2 + 1 = 3.5 px below its top.
            float ly = ry + (rh - lin.size() * 8.5f) / 2f + 1f;
            for (String part : lin) {
                g.textoEscala(part, ix + 24, ly, 0.75f, 0xFFC9D6E0, false, 0);
                ly += 8.5f;
            }
        });
    }

    // ----- você na tabela -----

    private void eu(PincelRl g, Textos textos, RealidadesRankS2C s, int ix, int ey, int iw, int eh, Quadro q,
                    List<Alvo> alvos, long agora, boolean sec) {
        // Draws nothing until its cascade step 3 has started, then slides in from 8 px to the left
        // while fading.
        float fIn = TemaRl.cascata(agora, abaEm, 3, sec);
        if (fIn <= 0.001F) {
            return;
        }
        if (s == null) {
            // Ainda carregando: a placa pulsa.
            float pp = 0.35f + 0.3f * TemaRl.pulso(agora, 0.8f, sec);
            g.plate(ix, ey, iw, eh, 4, TemaRl.alfa(0xFF1A2733, pp));
            return;
        }
        boolean tem = s.temProprio;
        // Hover styling is applied only when the player is on the board, matching the hit box
        // added at the end.
        boolean h = tem && "rk:eu".equals(q.hover);
        final float sx = sec ? 0 : (1 - fIn) * -8;
        g.comAlfa(fIn, () -> {
            g.desloca(sx, 0, () -> {
                if (tem) {
                    g.plate(ix, ey, iw, eh, 4, h ? 0xF2321A44 : 0xF0241430);
                    g.gradH(ix + 1, ey + 1, ix + iw * 2 / 3, ey + eh - 1, 0x34E07CFF, 0x00E07CFF);
                    g.fill(ix, ey + 3, ix + 1, ey + eh - 3, 0xFFE07CFF);
                    if (h) {
                        g.anel(ix, ey, iw, eh, 4, TemaRl.alfa(0xFFE07CFF, 0.6f));
                    }
                    String pos = "#" + s.proprioPos;
                    // The "#N" number is scaled to fit 56 px, with 1.5 as the fallback when no
                    // candidate scale fits.
                    float posS = PecasNexo.escalaBoa(g, pos, 56, 2.0f, 1.75f, 1.5f);
                    if (posS <= 0) {
                        posS = 1.5f;
                    }
                    int posH = Math.round(8 * PecasNexo.efetiva(g, pos, posS));
                    float cx = ix + 9;
                    // Only positions 1–3 index MEDALHAS here; the gem pushes the number 14 px to
                    // the right.
                    if (s.proprioPos <= 3) {
                        // No pódio: a gema da sua medalha antes do número.
                        Icones.gema(g, cx + 4.5f, ey + eh / 2f, 5, PecasRank.MEDALHAS[s.proprioPos - 1], 0.35f);
                        cx += 14;
                    }
                    g.titulo(pos, cx, ey + (eh - posH) / 2f, posS, 0xFFF6DCFF, 1, 0x6E2C86);
                    float xm = cx + g.larguraTitulo(pos, posS) + 9;
                    g.fill(Math.round(xm) - 5, ey + 7, Math.round(xm) - 4, ey + eh - 7, 0x30E07CFF);
                    // The player's value counts up over 800 ms, starting 200 ms after the data
                    // arrived.
                    long valDesp = desde == NADA ? agora : desde;
                    long valAnim = TemaRl.contando(s.proprioValor, agora, valDesp + 200, 800, sec);
                    String vTxt = PecasRank.valor(aba.pontos(), valAnim, textos);
                    g.texto(vTxt, ix + iw - 8, ey + (eh - 8) / 2f, 0xFFE4EDF3, true, 2);
                    // Room left between the divider after the number and the right-aligned value,
                    // less 8 px margins; the label and sub-line are both cut to it.
                    int sobra = Math.round(ix + iw - 8 - g.largura(vTxt) - 8 - xm);
                    String lbl = textos.t("realidades.ui.rank.sua_posicao");
                    if (TemaRl.larguraRotulo(g, lbl) <= sobra) {
                        TemaRl.rotulo(g, lbl, xm, ey + 8, 0xFFF2C2FF, 0);
                    } else {
                        // Sem espaço: o rótulo encolhe e é cortado antes do valor.
                        g.textoEscala(g.caber(lbl, Math.round(sobra / 0.75f)), xm, ey + 8, 0.75f, 0xFFF2C2FF, false, 0);
                    }
                    // Same page rule as irEu, but 1-based for display: position 60 gives (59)/25 +
                    // 1 = 3, and positions 1–3 show page 1.
                    int paginaDaLinha = s.proprioPos <= 3 ? 1
                            : (s.proprioPos - 1) / 25 + 1;
                    String sub = textos.t("realidades.ui.rank.ver_pagina", paginaDaLinha);
                    g.textoEscala(g.caber(sub, Math.round(sobra / 0.75f)), xm, ey + 19, 0.75f, h ? 0xFFF2C2FF : 0xFF8C9DAC, false, 0);
                } else {
                    // Not on this board: a muted card with a tab-specific hint, and no hit box.
                    g.plate(ix, ey, iw, eh, 4, 0xE8141E2A);
                    g.fill(ix, ey + 3, ix + 1, ey + eh - 3, TemaRl.alfa(0xFF8C9DAC, 0.6f));
                    TemaRl.rotulo(g, textos.t("realidades.ui.rank.sua_posicao"), ix + 8, ey + 5, 0xFF8C9DAC, 0);
                    g.texto(g.caber(textos.t("realidades.ui.rank.fora"), iw - 16), ix + 8, ey + 13, 0xFFE4EDF3, false, 0);
                    String sub = textos.t("realidades.ui.rank.fora.sub."
                            + ((aba == AbaRank.DUPLA || aba == AbaRank.DIVERGENCIA) ? aba.chave() : "solo"));
                    g.textoEscala(g.caber(sub, Math.round((iw - 16) / 0.75f)), ix + 8, ey + 22, 0.75f, 0xFF5E6E7C, false, 0);
                }
            });
        });
        // Só clicável quando você está no quadro.
        if (tem) {
            alvos.add(new Alvo("rk:eu", new int[]{ix, ey, iw, eh}));
        }
    }

    /** As rotas do seletor da dupla, ao lado do título; a atual fica acesa. */
    private static final String[] ROTAS_DUPLA = {"maquina", "magia", "poder"};
    /**
     * Horizontal distance in pixels between the centres of neighbouring route gems in the duo
     * selector.
     */
    private static final int DUPLA_PASSO = 17;

    /**
     * Gives an empty string when there is no map or no duo route, so no gem is lit and the tooltip
     * uses the "sem" text.
     */
    private static String rotaDupla() {
        Vistas.Mapa m = RealidadesDados.mapa();
        return m == null || m.rotaDupla == null ? "" : m.rotaDupla;
    }

    /**
     * Places the gems right-aligned at fim: gem i sits at fim - 7 - (2 - i) × 17, so the last is
     * at fim - 7 and the first at fim - 41. Each hit box is 16 × 18 centred on its gem, and
     * hovering an unselected gem draws a faint outline.
     */
    private void seletorDupla(PincelRl g, int fim, float cy, Quadro q, List<Alvo> alvos, float fIn, long agora, boolean sec) {
        String rota = rotaDupla();
        g.comAlfa(fIn, () -> {
            for (int i = 0; i < ROTAS_DUPLA.length; i++) {
                String id = ROTAS_DUPLA[i];
                float bx = fim - 7 - (ROTAS_DUPLA.length - 1 - i) * DUPLA_PASSO;
                boolean sel = id.equals(rota);
                int cor = TemaRl.corRota(id);
                if (sel) {
                    g.halo(bx, cy, 13, 13, cor, 0.22f + 0.1f * TemaRl.pulso(agora, 0.5f, sec));
                    Formas.losangoAro(g, bx, cy, 8.5f, 8.5f, Math.max(g.px(), 0.8f), TemaRl.alfa(cor, 0.85f));
                }
                boolean hov = !sel && q != null && ("rk:drota:" + id).equals(q.hover);
                if (hov) {
                    Formas.losangoAro(g, bx, cy, 7.5f, 7.5f, Math.max(g.px(), 0.8f), TemaRl.alfa(cor, 0.45f));
                }
                Icones.gema(g, bx, cy, sel ? 6 : 5, sel ? cor : 0xFF3A4856, sel ? 0.5f : 0);
            }
        });
        for (int i = 0; i < ROTAS_DUPLA.length; i++) {
            int bx = Math.round(fim - 7 - (ROTAS_DUPLA.length - 1 - i) * DUPLA_PASSO);
            alvos.add(new Alvo("rk:drota:" + ROTAS_DUPLA[i], new int[]{bx - 8, Math.round(cy) - 9, 16, 18}));
        }
    }

    /** A tabela à direita: cabeçalho, linhas (rolagem fluida), rodapé de paginação. */
    private void tabela(PincelRl g, Textos textos, RealidadesRankS2C s, RealidadesRankS2C qualquer, int ox, int oy, int w, int h,
                        Quadro q, List<Alvo> alvos, long agora, boolean sec, float dt) {
        // The header columns share their x positions with the rows drawn by PecasRank.linha; the
        // table body below uses 12 px per row.
        TemaRl.painel(g, ox, oy, w, h, 0xFFE07CFF, 1);
        int pad = 8;
        int ix = ox + pad;
        int iw = w - pad * 2;
        boolean duo = aba == AbaRank.DUPLA;
        boolean tempo = aba.pontos();

        float hI = TemaRl.cascata(agora, abaEm, 1, sec);
        g.comAlfa(hI, () -> {
            TemaRl.rotulo(g, "#", ix + 6, oy + 8, 0xFF5E6E7C, 0);
            TemaRl.rotulo(g, textos.t("realidades.ui.rank.col.jogador"), ix + 32, oy + 8, 0xFF5E6E7C, 0);
            if (duo) {
                // In duo mode the space left after the rank, value and gap columns is split in
                // two, and the partner header starts in the second half: iw 277 gives pw = 85.
                int pw = (iw - 32 - 60 - 14) / 2;
                TemaRl.rotulo(g, textos.t("realidades.ui.rank.col.parceiro"), ix + 32 + pw + 9, oy + 8, 0xFF5E6E7C, 0);
            }
            TemaRl.rotulo(g, textos.t(tempo ? "realidades.ui.rank.col.pontos" : "realidades.ui.rank.col.tempo"),
                    ix + iw - 6, oy + 8, 0xFF5E6E7C, 2);
            TemaRl.divisor(g, ix, ix + iw, oy + 17);
        });
        int bodyY = oy + 20;
        // The body stops 23 px above the panel bottom to leave room for the pager; its rectangle
        // is stored for rolar.
        int bodyH = oy + h - 23 - bodyY;
        lista = new int[]{ox, bodyY, w, bodyH};
        // O rodapé da tabela: a paginação.
        rodape(g, textos, s, ox, oy + h - 19, w, q, alvos, agora, sec);


        // The pager is drawn before this check, so it is visible and usable while the page is
        // still loading.
        if (s == null) {
            // Carregando: linhas-fantasma pulsando e o aviso no centro.
            float pp = 0.35f + 0.3f * TemaRl.pulso(agora, 0.8f, sec);
            // One ghost row per 12 px of body; i × 37 % 50 varies the name bar width between 60
            // and 109 px so the rows look uneven.
            for (int i = 0; i < bodyH / 12; i++) {
                int sy = bodyY + i * 12;
                g.fill(ix + 4, sy + 2, ix + 18, sy + 9, TemaRl.alfa(0xFF1A2733, pp));
                g.fill(ix + 32, sy + 2, ix + 32 + 60 + (i * 37 % 50), sy + 9, TemaRl.alfa(0xFF1A2733, pp));
                g.fill(ix + iw - 50, sy + 2, ix + iw - 6, sy + 9, TemaRl.alfa(0xFF1A2733, pp));
            }
            int cw = 140;
            int tch = 28;
            g.plate(ox + w / 2 - cw / 2, bodyY + bodyH / 2 - tch / 2, cw, tch, 4, 0xF0101B27);
            PecasRank.carregando(g, textos.t("realidades.ui.rank.carregando"), ox + w / 2f, bodyY + bodyH / 2f - 8, agora, 0xFF8C9DAC);
            return;
        }

        // As linhas mostradas (na página 0 o pódio já mostra as três primeiras).
        List<RealidadesRankS2C.Linha> mostr = new ArrayList<>();
        // On page 0 the top three are skipped because the podium already shows them.
        for (RealidadesRankS2C.Linha l : s.linhas) {
            if (pagina <= 0 && l.pos() <= 3) {
                continue;
            }
            mostr.add(l);
        }
        long despTab = desde == NADA ? agora : desde;
        // mundoVazio is true when no cached page of this board has any line; otherwise this page
        // only held podium rows.
        if (mostr.isEmpty()) {
            // Página só de pódio, ou quadro vazio.
            vazio(g, textos, qualquer == null || qualquer.linhas.isEmpty(), ox, bodyY, w, bodyH,
                    TemaRl.cascata(agora, despTab, 1, sec), agora);
            return;
        }

        // A rolagem: encontra a sua linha para a fixar abaixo quando sai de cena.
        String eu = acoes.meuNome();
        // Looks for the player's row among the shown rows by name; -1 means it is on another page
        // or not shown here.
        int idxEu = -1;
        for (int i = 0; i < mostr.size(); i++) {
            if (PecasRank.meu(mostr.get(i), eu)) {
                idxEu = i;
                break;
            }
        }
        // The player counts for pinning only when on the board and not already on the podium of
        // page 0.
        boolean temEu = s.temProprio && !(pagina == 0 && s.proprioPos <= 3);
        // Faixa de rolagem só quando a página é maior que a área visível.
        boolean temFaixa = mostr.size() > (bodyH - (temEu ? (FAIXA + 4) : 0)) / 12;
        // The strip is needed when the rows exceed the capacity left after reserving room for a
        // pinned row: bodyH 200 with temEu gives (200 - 15)/12 = 15, so 16 rows need the strip.
        int fxH = temFaixa ? FAIXA : 0;
        // Rows that fit with the strip but without a pinned row: (200 - 11)/12 = 15.
        int capPag = (bodyH - fxH) / 12;
        int vis;
        boolean fixEu;
        if (!temEu) {
            fixEu = false;
            vis = capPag;
        } else if (idxEu < 0) {
            // Em outra página do ranking: a sua linha fica fixada abaixo.
            fixEu = true;
            // With the player's row pinned, the capacity loses FAIXA + 4 more: (200 - 11 - 15)/12
            // = 14.
            vis = (bodyH - fxH - (FAIXA + 4)) / 12;
        } else if (idxEu >= alvoRol - 0.01f && idxEu + 1 <= alvoRol + capPag + 0.01f) {
            // Você está nesta vista: nada fixado.
            fixEu = false;
            // The player's row is fully inside the target view [alvoRol, alvoRol + capPag] (with
            // 0.01 tolerance): with alvoRol 4 and capPag 15, indices 4 to 18 count as in view.
            vis = capPag;
        } else {
            // Fora desta vista: a sua linha fica fixada abaixo.
            fixEu = true;
            vis = (bodyH - fxH - (FAIXA + 4)) / 12;
        }
        // With 30 rows and vis 14, the scroll can go from 0 to 16.
        maxRol = Math.max(0, mostr.size() - vis);
        // Stored for the scroll chips in clicar; kept at 1 or more so a chip click always moves.
        capVista = Math.max(1, vis);
        // The focus request is consumed only once the player's row is found among the shown rows;
        // otherwise the flag stays set for a later frame.
        if (focarEu && idxEu >= 0) {
            // Centra você na vista.
            alvoRol = idxEu - vis / 2f;
            // Centring example: row 20 with vis 14 gives a target of 13 before clamping.
            focarEu = false;
        }
        // The target is snapped to whole rows and clamped, and the current scroll is clamped too,
        // because maxRol can shrink when the page or layout changes.
        alvoRol = Math.max(0, Math.min(maxRol, Math.round(alvoRol)));
        rolagem = Math.max(0, Math.min(maxRol, rolagem));
        // Suaviza até a alvo (lerp independente do FPS).
        if (sec || Math.abs(alvoRol - rolagem) < 0.01f) {
            rolagem = alvoRol;
        } else {
            // Frame-rate independent easing: at dt 16 the scroll covers min(1, 16/70) ≈ 23% of the
            // remaining gap per frame.
            rolagem += (alvoRol - rolagem) * Math.min(1, dt / 70f);
        }
        // The integer part picks the first row and the fraction shifts all rows up by that part of
        // 12 px.
        int primeira = (int) Math.floor(rolagem);
        float frac = rolagem - primeira;
        // One extra row is drawn so the partly scrolled bottom edge is not left empty.
        int ate = Math.min(mostr.size(), primeira + vis + 1);

        // As linhas, em recorte pra não vazar pro rodapé; entram deslizando no sentido da troca de página.
        int recH = vis * 12;
        // The clip is exactly vis rows tall, so rows never spill over the strip or the pinned row.
        final List<RealidadesRankS2C.Linha> mostrf = mostr;
        final String euf = eu;
        final long despTabf = despTab;
        final int primeiraf = primeira;
        final int atef = ate;
        final float fracf = frac;
        final int bodyYf = bodyY;
        final int ixf = ix;
        final int iwf = iw;
        // A direction of 0 (after a tab switch) slides rows in as a forward page change would.
        final int dirD = dir == 0 ? 1 : dir;
        g.recorte(ix - 2, bodyY, iw + 4, recH, () -> {
            g.desloca(0, -fracf * 12, () -> {
                for (int i = primeiraf; i < atef; i++) {
                    RealidadesRankS2C.Linha l = mostrf.get(i);
                    int li = i - primeiraf;
                    int ly = bodyYf + li * 12;
                    // The cascade is keyed by the row's slot in the view, not its index in the
                    // page, so scrolled-in rows have no extra delay.
                    float dl = TemaRl.cascata(agora, despTabf, 2 + li, sec);
                    float dx = sec ? 0 : (1 - dl) * 10 * dirD;
                    // Hover and tooltip keys use the rank position, which dica looks up again in
                    // the shown page.
                    boolean hv = ("rk:l:" + l.pos()).equals(q.hover);
                    PecasRank.linha(g, textos, tempo, duo, l.pos(), l.nome(), l.parceiro(), l.valor(),
                            PecasRank.meu(l, euf), PecasRank.recorde(l), ixf, ly, iwf, dl, dx, hv, (i % 2) == 1);
                }
            });
        });
        // Alvos de clique nas linhas visíveis (clampados ao recorte).
        for (int i = primeira; i < ate; i++) {
            // Row hit boxes follow the smooth scroll and are cut to the clip: at rolagem 2.5, row
            // 2 starts 6 px above bodyY and its box keeps the bottom 6 px.
            float ry = bodyY + (i - rolagem) * 12;
            int y0 = Math.max(bodyY, Math.round(ry));
            int y1 = Math.min(bodyY + recH, Math.round(ry + 12));
            if (y1 > y0) {
                alvos.add(new Alvo("rk:l:" + mostr.get(i).pos(), new int[]{ix, y0, iw, y1 - y0}));
            }
        }

        // A faixa de rolagem, quando a página não cabe na vista.
        if (temFaixa) {
            // The strip sits just under the clipped rows and fades in at the same step as the last
            // visible row.
            faixaRolagem(g, textos, mostr, vis, ix, bodyY + recH + 1, iw, q, alvos,
                    TemaRl.cascata(agora, despTab, 2 + vis, sec));
        }

        if (fixEu) {
            // A sua linha, fixada abaixo de três losangos.
            int fixY = bodyY + recH + fxH + 3;
            // The pinned row is drawn from the payload's own position and value rather than from a
            // table row, so it also works when the player is on another page.
            float pdI = TemaRl.cascata(agora, despTab, 2 + vis, sec);
            g.comAlfa(pdI, () -> {
                for (int i = 0; i < 3; i++) {
                    Formas.losango(g, ix + iw / 2f - 6 + i * 6, fixY - 1, 1, 1, 0xFF5E6E7C);
                }
            });
            // An empty player name falls back to the localised "you" label.
            String nomeEu = eu.isEmpty() ? textos.t("realidades.ui.rank.voce") : eu;
            float dx = sec ? 0 : (1 - pdI) * 10;
            // Clicking the pinned row leads to irEu, like the podium-side card.
            PecasRank.linha(g, textos, tempo, false, s.proprioPos, nomeEu, "", s.proprioValor,
                    true, false, ix, fixY + 1, iw, pdI, dx, false, false);
            alvos.add(new Alvo("rk:eu", new int[]{ix, fixY + 1, iw, 12}));
        }
    }

    /** A faixa-limite da rolagem: um chip pra cima e um pra baixo, com as posições escondidas. */
    private void faixaRolagem(PincelRl g, Textos textos, List<RealidadesRankS2C.Linha> mostr, int vis, int x, int y,
                              int w, Quadro q, List<Alvo> alvos, float intro) {
        // Uses the scroll target rather than the smooth scroll, so the labels show where the view
        // is going. With target 5, vis 14 and 30 rows, the upper chip covers rows 0–4 and the
        // lower one rows 19–29, both given as rank positions.
        int primeira = Math.max(0, Math.round(alvoRol));
        String acima = primeira > 0
                ? textos.t("realidades.ui.rank.acima", mostr.get(0).pos(), mostr.get(primeira - 1).pos()) : "";
        int ate = Math.min(mostr.size(), primeira + vis);
        String abaixo = ate < mostr.size()
                ? textos.t("realidades.ui.rank.abaixo", mostr.get(ate).pos(), mostr.get(mostr.size() - 1).pos()) : "";
        int h = 9;
        g.comAlfa(intro, () -> {
            g.gradH(x, y + h / 2, x + w / 2, y + h / 2 + 1, TemaRl.alfa(0xFFE07CFF, 0), TemaRl.alfa(0xFFE07CFF, 0.25f));
            g.gradH(x + w / 2, y + h / 2, x + w, y + h / 2 + 1, TemaRl.alfa(0xFFE07CFF, 0.25f), TemaRl.alfa(0xFFE07CFF, 0));
        });
        // When both chips are shown they sit at 30% and 70% of the width; a single chip is
        // centred.
        boolean ambos = !acima.isEmpty() && !abaixo.isEmpty();
        if (!acima.isEmpty()) {
            float cx = ambos ? x + w * 0.30f : x + w / 2f;
            int[] b = chipRolagem(g, acima, cx, y, h, true, "rk:rol:cima".equals(q.hover), intro);
            alvos.add(new Alvo("rk:rol:cima", b));
        }
        if (!abaixo.isEmpty()) {
            float cx = ambos ? x + w * 0.70f : x + w / 2f;
            int[] b = chipRolagem(g, abaixo, cx, y, h, false, "rk:rol:baixo".equals(q.hover), intro);
            alvos.add(new Alvo("rk:rol:baixo", b));
        }
    }

    /** Um chip da faixa de rolagem, centrado em {@code cx}; devolve a sua caixa. */
    private static int[] chipRolagem(PincelRl g, String txt, float cx, int y, int h, boolean cima, boolean hv, float intro) {
        float escala = 0.75f;
        // Chip width is the text width at 0.75 scale plus 18 px: 12 px for the arrow on the left
        // and some padding on the right.
        int cw = Math.round(g.largura(txt) * escala) + 18;
        int x0 = Math.round(cx - cw / 2f);
        g.comAlfa(intro, () -> {
            g.plate(x0, y, cw, h, 2, hv ? 0xF0321A44 : 0xF0182532);
            if (hv) {
                g.anel(x0, y, cw, h, 2, TemaRl.alfa(0xFFE07CFF, 0.6f));
            }
            // The arrow triangle is centred 7 px into the chip and the text starts at 12 px.
            float ax = x0 + 7;
            float ay = y + h / 2f;
            int cor = hv ? 0xFFF2C2FF : 0xFFE07CFF;
            if (cima) {
                Formas.poligono(g, new float[]{ax - 2.6f, ax + 2.6f, ax}, new float[]{ay + 1.4f, ay + 1.4f, ay - 1.8f}, cor);
            } else {
                Formas.poligono(g, new float[]{ax - 2.6f, ax, ax + 2.6f}, new float[]{ay - 1.4f, ay + 1.8f, ay - 1.4f}, cor);
            }
            g.textoEscala(txt, x0 + 12, y + (h - 6) / 2f + 0.5f, escala, hv ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 0);
        });
        return new int[]{x0, y, cw, h};
    }

    /** O estado vazio, na cor da aba. */
    private void vazio(PincelRl g, Textos textos, boolean mundoVazio, int ix, int top, int w, int h, float prog, long agora) {
        // Draws nothing until its cascade step has started.
        if (prog <= 0.001f) {
            return;
        }
        float lx = ix + w / 2f;
        float ly = top + h / 2f - 18;
        boolean sec = g.reduzido();
        final boolean mv = mundoVazio;
        g.comAlfa(prog, () -> {
            g.halo(lx, ly, 60, 40, aba.cor, 0.06f + 0.04f * TemaRl.pulso(agora, 0.4f, sec));
            Formas.rachaduras(g, 49 + aba.ordinal(), lx, ly, 34, 6, 1.0f, TemaRl.alfa(aba.cor, 0.18f));
            Formas.losango(g, lx, ly, 20, 20, 0xF00B131B);
            Formas.losangoAro(g, lx, ly, 20, 20, Math.max(g.px(), 0.9f), TemaRl.alfa(aba.cor, 0.45f));
            Formas.losangoAro(g, lx, ly, 25, 25, Math.max(g.px(), 0.6f), TemaRl.alfa(aba.cor, 0.18f));
            PecasRank.icone(g, aba, lx, ly, 8, 0);
            int tw = w - 24;
            // An empty board gets the tab-specific empty text (DUPLA and DIVERGENCIA have their
            // own, others use "solo"); a page that had only podium rows gets the podium-only text
            // instead.
            String msg = mv
                    ? textos.t("realidades.ui.rank.vazio."
                            + ((aba == AbaRank.DUPLA || aba == AbaRank.DIVERGENCIA) ? aba.chave() : "solo"))
                    : textos.t("realidades.ui.rank.so_podio");
            g.texto(g.caber(msg, tw), lx, ly + 32, 0xFFE4EDF3, true, 1);
            // The sub-lines start 44 px below the diamond centre, 9 px apart.
            int ty = Math.round(ly + 44);
            for (String part : PecasRank.quebrar(g,
                    textos.t(mv ? "realidades.ui.rank.vazio.sub" : "realidades.ui.rank.so_podio.sub"), w - 60, 0.75f, 2)) {
                g.textoEscala(part, lx, ty, 0.75f, 0xFF8C9DAC, false, 1);
                ty += 9;
            }
        });
    }

    /** A paginação do quadro, no rodapé da tabela: « ant · página · seg ». */
    private void rodape(PincelRl g, Textos textos, RealidadesRankS2C s, int x, int y, int w, Quadro q, List<Alvo> alvos,
                        long agora, boolean sec) {
        // The arrows are drawn disabled at the ends, but both hit boxes are always added; clicar
        // plays the error sound when irPagina cannot move.
        int totalPags = total();
        boolean podAnt = pagina > 0;
        boolean podProx = pagina < totalPags - 1;
        String plbl = textos.t("realidades.ui.rank.pagina");
        // The label, a 6 px gap and "page / total" are centred as one block, and each arrow sits 8
        // px outside it.
        String pval = (pagina + 1) + " / " + totalPags;
        int lblw = TemaRl.larguraRotulo(g, plbl);
        int txtw = lblw + 6 + g.largura(pval);
        float mid = x + w / 2f;
        int sbw = 16;
        int sbh = 13;
        // The arrows are placed relative to the centred text block, so they move as the page
        // count's width changes.
        int sax = Math.round(mid - txtw / 2f) - 8 - sbw;
        int sbx = Math.round(mid + txtw / 2f) + 8;
        g.comAlfa(TemaRl.cascata(agora, abaEm, 2, sec), () -> {
            TemaRl.divisor(g, x + 8, x + w - 8, y - 3);
            float tx0 = mid - txtw / 2f;
            TemaRl.rotulo(g, plbl, tx0, y + 4, 0xFF5E6E7C, 0);
            g.texto(pval, tx0 + lblw + 6, y + 3, s == null ? 0xFF8C9DAC : 0xFFE4EDF3, true, 0);
            seta(g, sax, y, sbw, sbh, false, podAnt, "rk:ant".equals(q.hover));
            seta(g, sbx, y, sbw, sbh, true, podProx, "rk:prox".equals(q.hover));
        });
        alvos.add(new Alvo("rk:ant", new int[]{sax, y, sbw, sbh}));
        alvos.add(new Alvo("rk:prox", new int[]{sbx, y, sbw, sbh}));
    }

    /** Uma setinha da paginação: um botão com um triângulo. */
    private static void seta(PincelRl g, int x, int y, int w, int h, boolean dir, boolean on, boolean hv) {
        // Hover is shown only on an enabled arrow; a disabled one is drawn in the muted colour
        // whatever the hover state.
        TemaRl.botao(g, x, y, w, h, "", on && hv ? 1 : 0, false, on, 0xFFE07CFF);
        float cx = x + w / 2f + 0.5f;
        float cy = y + h / 2f;
        // dir picks a right-pointing triangle; otherwise the triangle points left.
        int cor = !on ? 0xFF3A4856 : (hv ? 0xFFF2C2FF : 0xFFE4EDF3);
        float r = 2.6f;
        if (dir) {
            Formas.poligono(g, new float[]{cx - r * 0.6f, cx + r * 0.8f, cx - r * 0.6f}, new float[]{cy - r, cy, cy + r}, cor);
        } else {
            Formas.poligono(g, new float[]{cx + r * 0.6f, cx + r * 0.6f, cx - r * 0.8f}, new float[]{cy - r, cy + r, cy}, cor);
        }
    }

    // ----- o Hall da Fama (cabeçalho + vitrine de placas) -----

    private void hall(PincelRl g, Textos textos, int ox, int oy, int largura, int altura, Quadro q, List<Alvo> alvos, long agora,
                      boolean sec) {
        // Pede as placas que ainda faltam (sem repetir pedidos recentes).
        pedirAba(agora, false);
        // The unforced request at the top of hall() keeps asking for missing plaques each frame,
        // at most once per REPEDIR_MS per plaque.
        TemaRl.painel(g, ox, oy, largura, altura, 0xFFEBC568, 1);
        g.halo(ox + largura / 2f, oy + 90, largura * 0.45f, 70, 0xFFEBC568, 0.05f);
        int pad = 10;
        int ix = ox + pad;
        int iw = largura - pad * 2;

        // -- O cabeçalho: o título, e o placar de quantas placas já têm recordista. --
        String titulo = textos.t("realidades.ui.rank.hall.titulo");
        // The title is fitted to half the inner width, leaving the right half for the counter.
        float tS = PecasNexo.escalaBoa(g, titulo, iw / 2, 2.0f, 1.75f, 1.5f);
        if (tS <= 0) {
            tS = 1.25f;
        }
        final float tSf = tS;
        final String titulof = titulo;
        g.comAlfa(TemaRl.cascata(agora, abaEm, 0, sec), () -> {
            TemaRl.rotulo(g, textos.t("realidades.ui.rank.hall.rotulo"), ix, oy + 7, TemaRl.alfa(0xFFEBC568, 0.75f), 0);
            g.titulo(titulof, ix, oy + 16, tSf, 0xFFFFE7A3, 1, 0x5A3A08);
        });

        // Quantas placas já têm recordista.
        int n = AbaRank.HALLS.length;
        int gap = 7;
        // temAlguma is true once any plaque payload has arrived; a plaque counts as revealed only
        // when its payload has at least one line. The counter stays hidden until the first payload
        // arrives.
        boolean[] temEntrada = new boolean[n];
        boolean temAlguma = false;
        int revelada = 0;
        for (int i = 0; i < n; i++) {
            RealidadesRankS2C s = RealidadesDados.rank(AbaRank.HALLS[i].id(), 0);
            temAlguma |= s != null;
            temEntrada[i] = s != null && !s.linhas.isEmpty();
            if (temEntrada[i]) {
                revelada++;
            }
        }
        float angI = TemaRl.cascata(agora, abaEm, 1, sec);
        if (temAlguma) {
            final int reveladaf = revelada;
            final String contaTxt = textos.t("realidades.ui.rank.hall.contagem", revelada, n);
            g.comAlfa(angI, () -> {
                TemaRl.rotulo(g, contaTxt, ix + iw, oy + 9, TemaRl.alfa(0xFFEBC568, 0.8f), 2);
                for (int i = 0; i < n; i++) {
                    // Counter diamonds are right-aligned 9 px apart, filled in the plaque's colour
                    // when it has a holder and drawn as outlines when it does not.
                    float bx = ix + iw - 3 - (n - 1 - i) * 9;
                    if (temEntrada[i]) {
                        Formas.losango(g, bx, oy + 23, 3, 3, AbaRank.corHall(i));
                    } else {
                        Formas.losangoAro(g, bx, oy + 23, 3, 3, Math.max(g.px(), 0.7f), TemaRl.alfa(0xFFEBC568, 0.35f));
                    }
                }
                // The extra glow is drawn only when every plaque has a holder and reduced motion
                // is off.
                if (reveladaf == n && !sec) {
                    // Todas as placas preenchidas: um brilho no placar.
                    g.halo(ix + iw - 20, oy + 23, 30, 8, 0xFFEBC568, 0.15f);
                }
            });
        }

        // -- A vitrine: as placas lado a lado, e a nota embaixo. --
        int tabu = (iw - gap * (n - 1)) / n;
        // The showcase starts 40 px below the header and leaves 24 px at the bottom for the note.
        int yv = oy + 40;
        // Plate width is an even share after the 7 px gaps, and the last plate takes the rounding
        // remainder, as the tabs do.
        int hv = altura - 40 - 24;
        // The note fades in at step 2 + n, after the last plaque's step; small diamonds flank its
        // measured width.
        g.comAlfa(TemaRl.cascata(agora, abaEm, 2 + n, sec), () -> {
            String nota = textos.t("realidades.ui.rank.hall.nota");
            float mx = ox + largura / 2f;
            String notaCabe = g.caber(nota, Math.round((iw - 20) / 0.75f));
            float notaW = g.largura(notaCabe) * 0.75f;
            g.textoEscala(notaCabe, mx, yv + hv + 9,
                    0.75f, 0xFF8C9DAC, false, 1);
            Formas.losango(g, mx - notaW / 2f - 7, yv + hv + 12, 1.6f, 1.6f,
                    TemaRl.alfa(0xFFEBC568, 0.6f));
            Formas.losango(g, mx + notaW / 2f + 7, yv + hv + 12, 1.6f, 1.6f,
                    TemaRl.alfa(0xFFEBC568, 0.6f));
        });
        String eu = acoes.meuNome();

        for (int i = 0; i < n; i++) {
            com.dragonminez.champions.realidades.comum.Quadro quadroHall = AbaRank.HALLS[i];
            RealidadesRankS2C s = RealidadesDados.rank(quadroHall.id(), 0);
            // Each plaque's count-up start is set once, the first frame its data is present:
            // max(abaEm, rankEm).
            if (s != null && !desdeHall.containsKey(i)) {
                desdeHall.put(i, Math.max(abaEm, RealidadesDados.rankEm(quadroHall.id())));
            }
            // Each hall board's first line is shown as its record holder; no payload or no lines
            // gives null.
            RealidadesRankS2C.Linha l = s == null || s.linhas.isEmpty() ? null : s.linhas.get(0);
            // The plaque is marked as the player's when the holder's name matches or the payload
            // reports the player's own entry.
            boolean euS = l != null && (PecasRank.meu(l, eu) || s.temProprio);
            long resD = desdeHall.getOrDefault(i, agora);
            // Each plaque's value counts up over 900 ms, starting 260 ms after its data arrived
            // plus 70 ms per index.
            long cont = l == null ? 0 : TemaRl.contando(l.valor(), agora, resD + 260 + i * 70L, 900, sec);
            int tx = ix + i * (tabu + gap);
            int tw = i == n - 1 ? ix + iw - tx : tabu;
            float tdI = TemaRl.cascata(agora, abaEm, 2 + i, sec);
            float tdy = sec ? 0 : (1 - tdI) * 14;
            // Pulso de cada placa, defasado: sobe nos primeiros 1,5 s de cada ciclo de 6 s.
            long fase = (agora + i * 1100L) % 6000L;
            // Offsetting by 1100 ms per index staggers the plaques: at agora 5000, plaque 1 has
            // fase 6100 % 6000 = 100, giving a pulse of 100/1500 ≈ 0.07.
            float pulso = fase < 1500 ? fase / 1500f : 0;
            boolean hovPlaca = ("rk:placa:" + i).equals(q.hover);
            final int ii = i;
            final boolean semS = s == null;
            g.comAlfa(tdI, () -> {
                g.desloca(0, tdy, () -> {
                    PecasRank.placa(g, textos, ii, l, semS, euS, tx, yv, tw, hv, cont, pulso, hovPlaca, agora);
                });
            });
            alvos.add(new Alvo("rk:placa:" + i, new int[]{tx, yv, tw, hv}));
        }
    }

    // ----- input -----

    @Override
    public boolean clicar(String alvo, int botao, long agora) {
        // Only the left button and "rk:" targets are handled. Every other "rk:" key, such as
        // plaques or duo route gems, is still consumed with true and has no action here.
        if (alvo == null || botao != 0 || !alvo.startsWith("rk:")) {
            return false;
        }
        // The text after the 7-character "rk:aba:" prefix is the tab key; an unknown key becomes
        // null and trocarAba ignores it.
        if (alvo.startsWith("rk:aba:")) {
            trocarAba(AbaRank.porChave(alvo.substring(7)), agora);
            return true;
        }
        switch (alvo) {
            case "rk:ant" -> {
                if (!irPagina(pagina - 1, agora)) {
                    acoes.som("erro");
                }
            }
            case "rk:prox" -> {
                if (!irPagina(pagina + 1, agora)) {
                    acoes.som("erro");
                }
            }
            case "rk:eu" -> irEu(agora);
            case "rk:rol:cima" -> {
                // The chips page by the capacity of the last view and are clamped to [0, maxRol];
                // tabela rounds the target on the next frame.
                alvoRol = Math.max(0, alvoRol - capVista);
                acoes.som("clique");
            }
            case "rk:rol:baixo" -> {
                alvoRol = Math.min(maxRol, alvoRol + capVista);
                acoes.som("clique");
            }
            default -> {}
        }
        return true;
    }

    @Override
    public boolean rolar(double mx, double my, double delta) {
        // The wheel only scrolls the weekly table; on the hall, or with zero delta, the event is
        // left to others.
        if (aba.hall() || delta == 0) {
            return false;
        }
        // The hit area is the last body rectangle widened 20 px up over the header and 24 px down
        // over the footer.
        if (mx < lista[0] || mx >= lista[0] + lista[2] || my < lista[1] - 20 || my >= lista[1] + lista[3] + 24) {
            return false;
        }
        // A negative delta scrolls down, a positive one up, three rows per notch, clamped to [0,
        // maxRol].
        alvoRol = delta < 0 ? Math.min(maxRol, alvoRol + 3) : Math.max(0, alvoRol - 3);
        return true;
    }

    @Override
    public boolean tecla(int cod, long agora) {
        // Tab cycles through the tabs and wraps from the last back to the first.
        if (cod == GLFW.GLFW_KEY_TAB) {
            trocarAba(AbaRank.TODAS[(aba.ordinal() + 1) % AbaRank.TODAS.length], agora);
            return true;
        }
        // Number keys from 1 select the tab with that index, for as many keys as there are tabs;
        // on the hall only these and Tab are handled.
        if (cod >= GLFW.GLFW_KEY_1 && cod < GLFW.GLFW_KEY_1 + AbaRank.TODAS.length) {
            trocarAba(AbaRank.TODAS[cod - GLFW.GLFW_KEY_1], agora);
            return true;
        }
        if (aba.hall()) {
            return false;
        }
        switch (cod) {
            // Page keys report the key as handled even when irPagina cannot move; unlike the arrow
            // buttons they play no error sound.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> {
                irPagina(pagina - 1, agora);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> {
                irPagina(pagina + 1, agora);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                irPagina(0, agora);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                alvoRol = Math.min(maxRol, alvoRol + 1);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                alvoRol = Math.max(0, alvoRol - 1);
                return true;
            }
            default -> {}
        }
        return false;
    }

    @Override
    public String dica(String alvo, Textos textos) {
        // Tooltips are built from the same "rk:" keys the hit boxes use; anything else gets null.
        if (alvo == null || !alvo.startsWith("rk:")) {
            return null;
        }
        // A tab tooltip shows the tab name with the hall note or the tab's measure text, using the
        // same DUPLA/DIVERGENCIA/"solo" key choice as the podium.
        if (alvo.startsWith("rk:aba:")) {
            AbaRank a = AbaRank.porChave(alvo.substring(7));
            if (a == null) {
                return null;
            }
            String tip = a.hall() ? textos.t("realidades.ui.rank.hall.nota")
                    : textos.t("realidades.ui.rank.medida."
                            + ((a == AbaRank.DUPLA || a == AbaRank.DIVERGENCIA) ? a.chave() : "solo"));
            return textos.t("realidades.rank." + a.chave()) + "\n" + tip;
        }
        if (alvo.startsWith("rk:placa:")) {
            // The plaque index follows the 9-character "rk:placa:" prefix and is range-checked
            // before indexing HALLS and HALL_ROTAS.
            int i = Integer.parseInt(alvo.substring(9));
            if (i < 0 || i >= AbaRank.HALLS.length) {
                return null;
            }
            RealidadesRankS2C s = RealidadesDados.rank(AbaRank.HALLS[i].id(), 0);
            // Hall values are always formatted with pontos false, matching the count-up values the
            // plaques show.
            String rota = textos.t("realidades.rota." + AbaRank.HALL_ROTAS[i]);
            if (s == null || s.linhas.isEmpty()) {
                return rota + "\n" + textos.t("realidades.ui.rank.hall.sem");
            }
            RealidadesRankS2C.Linha r = s.linhas.get(0);
            return rota + "\n" + textos.t("realidades.ui.rank.hall.recordista") + ": "
                    + r.nome() + "\n" + PecasRank.valor(false, r.valor(), textos);
        }
        if (alvo.startsWith("rk:drota:")) {
            String rota = alvo.substring(9);
            String atual = rotaDupla();
            String tip = textos.t("realidades.rota." + rota);
            if (atual.isEmpty()) {
                return tip + "\n" + textos.t("realidades.ui.rank.dupla_rota.sem");
            }
            return tip + "\n" + (rota.equals(atual) ? textos.t("realidades.ui.rank.dupla_rota.atual")
                    : textos.t("realidades.ui.rank.dupla_rota.outra", textos.t("realidades.rota." + atual)));
        }
        if (aba.hall()) {
            return null;
        }
        if (alvo.startsWith("rk:l:") || alvo.startsWith("rk:pod:")) {
            // The rank position is the number after the last colon. Podium keys look it up in page
            // 0 and table rows in the current page, matching where each was drawn.
            int pos = Integer.parseInt(alvo.substring(alvo.lastIndexOf(':') + 1));
            RealidadesRankS2C s = RealidadesDados.rank(aba.quadro.id(), alvo.startsWith("rk:pod:") ? 0 : pagina);
            if (s == null) {
                return null;
            }
            for (RealidadesRankS2C.Linha l : s.linhas) {
                if (l.pos() == pos) {
                    // A duo line joins the two names with " + "; a line with an empty partner
                    // shows just its name.
                    String nome = l.parceiro().isEmpty() ? l.nome() : l.nome() + " + " + l.parceiro();
                    return "#" + pos + "  " + nome + "\n" + PecasRank.valor(aba.pontos(), l.valor(), textos);
                }
            }
            return null;
        }
        // The remaining keys are the player's card or pinned row and the two pager arrows;
        // anything else has no tooltip.
        return switch (alvo) {
            case "rk:eu" -> textos.t("realidades.ui.rank.dica.eu");
            case "rk:ant", "rk:prox" -> textos.t("realidades.ui.rank.dica.paginas");
            default -> null;
        };
    }
}
