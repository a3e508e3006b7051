/*
 * Draws and drives the workshop panel, a VistaRl with five tabs whose content comes from the
 * RealidadesDados snapshots and from PecasOficina.melhoria(). Each frame, desenhar passes new
 * snapshots through conferir to start purchase flashes, draws the header and tab bar, then renders
 * the active tab inside a clipped, scrollable body, collecting Alvo hit boxes that clicar, dica
 * and rolar later read back by id prefix (of:aba:, of:item:, of:comprar:, of:nivel:, of:mk:).
 * Purchases and MK upgrades take two clicks: the first stores the id in armado and the second
 * sends an Acao through acoes, and an arm expires after four seconds. The level picked for each
 * item is kept in nivelSel and merged over the parent item by ver and comoNivel, so the card, the
 * click and the tooltip all show the same level. Scroll, flashes and last-seen purchase counts
 * belong to the panel instance, while abaPedida is static so other code can choose the tab before
 * the panel opens.
 */
package com.dragonminez.champions.realidades.cliente.tela.oficina;

import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.TiposPassiva;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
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
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** O painel da oficina: progressao, laboratorio, conjunto, visual e vitrine. */
public final class PainelOficina extends VistaRl {

    /** Ids das abas, na ordem da barra. */
    static final String[] ABAS = {"progressao", "laboratorio", "conjunto", "visual", "vitrine"};
    /** Aba pedida antes de abrir o painel; consumida em abriu(). */
    private static volatile String abaPedida;
    /**
     * Stores the requested tab id in a static field. abriu reads it once and clears it, and
     * ignores ids that indice does not find in ABAS, so an unknown id leaves the current tab in
     * place.
     */
    public static void abrirNaAba(String id) { abaPedida = id; }

    /**
     * Pixel gap between grid cards, between big cards, and between the conjunto card and its side
     * column.
     */
    private static final int GAP = 5;
    /**
     * Header height. The tab bar is drawn 20 px above its bottom edge, and the body area starts at
     * y + CAB.
     */
    private static final int CAB = 47;
    /**
     * Length of a purchase flash. lampejo maps the elapsed time to 0..1 over this span and drops
     * the entry once it reaches 1.
     */
    private static final long LAMPEJO_MS = 900L;

    /**
     * Id of the open tab. It is set from ABAS entries by the tab bar and the arrow keys, and abriu
     * checks pending requests with indice before using them.
     */
    private String aba = "progressao";
    /**
     * Time the panel opened. The header and tab cascade are timed from it.
     */
    private long abriuMs;
    /**
     * Time the current tab was entered. The body cascade starts from the later of this and
     * abriuMs.
     */
    private long abaMs;
    /**
     * Hit-box id (of:comprar:… or of:mk:…) armed by a first click; a second click on the same id
     * confirms. It is cleared on tab change, when that item's level changes, on an error click,
     * after a confirm, and by desenhar after 4000 ms.
     */
    private String armado;
    private long armadoEm;
    /**
     * Hover id from the previous frame, so the hover sound plays only when the hovered id changes
     * and not on every frame.
     */
    private String hoverAntes;
    /**
     * Scroll offset in pixels. It is clamped to 0..rolagemMax after each draw and changed by
     * rolar.
     */
    private float rolagem;
    /**
     * Content height minus visible height, taken from the last draw. Zero hides the scrollbar and
     * makes rolar decline the wheel.
     */
    private int rolagemMax;
    /** Area visivel do corpo (x, y, w, h) - usada pro clip e pra rolagem. */
    private int[] area = {0, 0, 0, 0};
    /**
     * Last Oficina snapshot handled by conferir. It is compared by reference, so any new object
     * counts as a new snapshot.
     */
    private Vistas.Oficina vista;
    /**
     * Last Melhoria snapshot handled by conferir, also compared by reference.
     */
    private Vistas.Melhoria melVista;
    /** Comprados vistos por id (e id_n<nivel>), pra detectar compras entre snapshots. */
    private final Map<String, Integer> comprados = new HashMap<>();
    /**
     * Last seen MK level per prototype key, used to flash a laboratory row when its level rises.
     */
    private final Map<String, Integer> mks = new HashMap<>();
    /**
     * Flash start time per key: the item id for cards, and mk:<key> for laboratory rows.
     */
    private final Map<String, Long> lampejos = new HashMap<>();
    /** Nivel escolhido na pilula por id de item (ausente = o nivel padrao). */
    private final Map<String, Integer> nivelSel = new HashMap<>();
    /** Salto do saldo de vestigios: de, para e desde quando. */
    private long vestDe = -1L;
    /**
     * Both ends start at -1, so the first known balance gives vestDe = -1, and cabecalho skips the
     * jump halo for it because it requires vestDe >= 0.
     */
    private long vestPara = -1L;
    private long vestDesde;

    /** Altura da faixa de nivel no cartao. */
    static final int SEL_H = 11;
    /** Maximo de linhas por aviso na coluna do conjunto. */
    static final int LINHAS_COMO = 5;

    public PainelOficina(AcoesRl acoes) {
        super(acoes);
    }

    @Override
    public Id id() {
        return Id.OFICINA;
    }

    @Override
    public String titulo(Textos t) {
        return t.t("realidades.ui.oficina.titulo");
    }

    @Override
    public void abriu(long agoraMs) {
        // Resets the timers, the arm and the scroll, applies a pending tab request once, then
        // sends Acao.ABRIR for the workshop tab so a fresh snapshot is requested each time the
        // panel opens.
        abriuMs = agoraMs;
        abaMs = agoraMs;
        armado = null;
        rolagem = 0.0F;
        String pedida = abaPedida;
        abaPedida = null;
        if (pedida != null && indice(pedida) >= 0) aba = pedida;
        acoes.pedir(Acao.ABRIR, "", Aba.OFICINA.id(), 0);
    }

    /**
     * Linear search over ABAS that returns the position of the id, or -1 when it is absent. abriu
     * uses the -1 to reject unknown requests, and tecla uses the position to step between
     * neighbouring tabs.
     */
    static int indice(String id) {
        for (int i = 0; i < ABAS.length; i++) if (ABAS[i].equals(id)) return i;
        return -1;
    }

    /** Aba aberta agora. */
    String aba() {
        return aba;
    }

    /**
     * Choosing the tab that is already open does nothing: no sound and no reset. Otherwise the
     * body cascade restarts, the scroll returns to the top, and any armed purchase is dropped so a
     * confirm cannot carry over into another tab.
     */
    private void irAba(String id, long agoraMs) {
        if (id.equals(aba)) return;
        aba = id;
        abaMs = agoraMs;
        armado = null;
        rolagem = 0.0F;
        acoes.som("clique");
    }

    // ---- modelo ----

    /** Itens de uma aba. */
    static List<Vistas.ItemOficina> itens(Vistas.Oficina v, String aba) {
        // Splits the snapshot by tab. progressao gets every regular item not tagged conjunto, and
        // conjunto gets only the tagged ones. visual gets cosmetic items that are neither flagged
        // vitrine nor listed in v.vitrine. laboratorio and unknown tab ids get an empty list, and
        // so does a null snapshot.
        List<Vistas.ItemOficina> out = new ArrayList<>();
        if (v == null) return out;
        switch (aba) {
            case "progressao": {
                for (Vistas.ItemOficina item : v.itens) if (!"conjunto".equals(item.aba)) out.add(item);
                break;
            }
            case "conjunto": {
                for (Vistas.ItemOficina item : v.itens) if ("conjunto".equals(item.aba)) out.add(item);
                break;
            }
            case "visual": {
                for (Vistas.ItemOficina item : v.visual) {
                    if (!item.vitrine && !v.vitrine.contains(item.id)) out.add(item);
                }
                break;
            }
            case "vitrine": {
                for (String id : v.vitrine) {
                    // Listed ids keep the order of v.vitrine. The next loop appends the flagged
                    // items, and contains keeps it from adding an item twice when it is both
                    // listed and flagged.
                    for (Vistas.ItemOficina item : v.visual) if (item.id.equals(id)) out.add(item);
                }
                for (Vistas.ItemOficina item : v.visual) {
                    if (item.vitrine && !out.contains(item)) out.add(item);
                }
                break;
            }
            default:
                break;
        }
        return out;
    }

    /** Busca item por id em itens e visual. */
    static Vistas.ItemOficina achar(Vistas.Oficina v, String id) {
        // Regular items are searched before visual ones, so an id present in both resolves to the
        // regular item. Returns null for a null snapshot or an unknown id.
        if (v == null) return null;
        for (Vistas.ItemOficina item : v.itens) if (item.id.equals(id)) return item;
        for (Vistas.ItemOficina item : v.visual) if (item.id.equals(id)) return item;
        return null;
    }

    /** true se o teto do item ja foi batido. */
    static boolean tetoCheio(Vistas.ItemOficina item) {
        // A teto of 0 or less means no cap, so such items never count as full. Example: teto 3
        // with comprados 3 gives true, and comprados 2 gives false.
        return item.teto > 0 && item.comprados >= item.teto;
    }

    /** A aba de progressao tem item com teto por semana. */
    static boolean temSemanal(Vistas.Oficina v, String aba) {
        // Decides whether the header shows the weekly reset countdown. Only progressao qualifies,
        // and a weekly cap on a single level of one item is enough to return true.
        if (v == null || !"progressao".equals(aba)) return false;
        for (Vistas.ItemOficina item : itens(v, aba)) {
            if (item.teto > 0 && "semana".equals(item.periodo)) return true;
            for (Vistas.ItemOficina niv : item.niveis) {
                if (niv.teto > 0 && "semana".equals(niv.periodo)) return true;
            }
        }
        return false;
    }

    /** Nivel padrao: o ultimo disponivel; sem nenhum, o primeiro. */
    static int nivelPadrao(Vistas.ItemOficina pai) {
        // Starts from the first level's number and moves to each available level in list order, so
        // the last available level wins. Example: levels 1 and 2 available and 3 unavailable give
        // 2. No level available gives the first level's number, and an empty list gives 0.
        int atual = pai.niveis.isEmpty() ? 0 : pai.niveis.get(0).nivel;
        for (Vistas.ItemOficina niv : pai.niveis) if (niv.disponivel) atual = niv.nivel;
        return atual;
    }

    static Vistas.ItemOficina nivel(Vistas.ItemOficina pai, int nivel) {
        // Matches by level number, not by list position. Returns null when no level has that
        // number.
        for (Vistas.ItemOficina niv : pai.niveis) if (niv.nivel == nivel) return niv;
        return null;
    }

    /** Vista do item no nivel escolhido (cartao, clique e dica batem). */
    Vistas.ItemOficina ver(Vistas.ItemOficina pai) {
        // Items without levels pass through unchanged. Otherwise the stored choice (-1 when none)
        // is looked up, and a missing or stale choice falls back to nivelPadrao. The resulting
        // level is then merged over the parent, so clicks and tooltips act on exactly what the
        // card shows.
        if (pai == null || pai.niveis.isEmpty()) return pai;
        Vistas.ItemOficina niv = nivel(pai, nivelSel.getOrDefault(pai.id, -1));
        if (niv == null) niv = nivel(pai, nivelPadrao(pai));
        return niv == null ? pai : comoNivel(pai, niv);
    }

    /** Item com os campos do nivel por cima do pai. */
    static Vistas.ItemOficina comoNivel(Vistas.ItemOficina pai, Vistas.ItemOficina niv) {
        // Builds a new item and changes neither input. Identity (id, aba) comes from the parent.
        // Price, cap, counts, availability, error, period, quantity and lock come from the level.
        // Fields not set here keep the values a new ItemOficina starts with.
        Vistas.ItemOficina o = new Vistas.ItemOficina();
        o.id = pai.id;
        o.aba = pai.aba;
        o.sistema = niv.sistema.isEmpty() ? pai.sistema : niv.sistema;
        o.erro = niv.erro;
        o.preco = niv.preco;
        o.teto = niv.teto;
        o.comprados = niv.comprados;
        o.disponivel = niv.disponivel;
        o.periodo = niv.periodo;
        // sistema and entrega fall back to the parent when the level leaves them empty. isEmpty is
        // called on them, so the level must carry non-null strings.
        o.entrega = niv.entrega.isEmpty() ? pai.entrega : niv.entrega;
        o.qtd = niv.qtd;
        o.travado = niv.travado;
        o.erroArgs.addAll(niv.erroArgs);
        // The parent's full level list is copied so the merged item can still draw every pill, and
        // nivel records which pill is lit.
        o.niveis.addAll(pai.niveis);
        o.nivel = niv.nivel;
        return o;
    }

    /** Id enviado na compra: com nivel, leva o sufixo _n<nivel>. */
    static String idCompra(Vistas.ItemOficina o) {
        // Example: id essencias shown at level 2 is sent as essencias_n2. An item with no levels,
        // or a level number of 0 or less, sends the bare id. conferir keys per-level counts with
        // the same _n suffix.
        return o.niveis.isEmpty() || o.nivel <= 0 ? o.id : o.id + "_n" + o.nivel;
    }

    /** Numeral romano de 0 a 10; fora disso, o numero. */
    static String romano(int nivel) {
        // Index 0 maps to an empty string, so level 0 shows no numeral. Values from 11 up, or
        // negative values, fall back to decimal; for example 12 gives "12".
        final String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return nivel >= 0 && nivel < r.length ? r[nivel] : String.valueOf(nivel);
    }

    // ---- snapshots: detectam compras/saltos chegando do servidor ----

    private void conferir(Vistas.Oficina v, long agoraMs) {
        // Runs every frame but scans only when the snapshot object has changed. For each regular
        // item it records the count and one entry per level under id_n<level>, and it starts a
        // flash when a count grew against an earlier snapshot. The first snapshot only seeds the
        // map, so opening the panel flashes nothing.
        if (v != vista) {
            // na primeira vista nada vira lampejo; so o salto de um item ja visto.
            boolean primeira = vista == null;
            for (Vistas.ItemOficina item : v.itens) {
                Integer antes = comprados.put(item.id, item.comprados);
                if (!primeira && antes != null && item.comprados > antes) lampejos.put(item.id, agoraMs);
                for (Vistas.ItemOficina niv : item.niveis) {
                    Integer antesNiv = comprados.put(item.id + "_n" + niv.nivel, niv.comprados);
                    // A purchase at one level flashes the parent id, because cards are drawn and
                    // looked up by the parent id.
                    if (!primeira && antesNiv != null && niv.comprados > antesNiv) lampejos.put(item.id, agoraMs);
                }
            }
            for (Vistas.ItemOficina item : v.visual) {
                // Visual items store 1 or 0 for comprado in the same map and flash only on a 0 to
                // 1 change. They share the key space with regular ids.
                Integer antes = comprados.put(item.id, item.comprado ? 1 : 0);
                if (!primeira && antes != null && item.comprado && antes == 0) lampejos.put(item.id, agoraMs);
            }
            vista = v;
        }
        // MK levels are tracked the same way from the separate Melhoria snapshot. Flash keys are
        // prefixed with mk:, which linhaMk reads back.
        Vistas.Melhoria mel = PecasOficina.melhoria();
        if (mel != null && mel != melVista) {
            boolean primeira = melVista == null;
            for (Map.Entry<String, Integer> e : mel.mk.entrySet()) {
                Integer antes = mks.put(e.getKey(), e.getValue());
                if (!primeira && antes != null && e.getValue() > antes) lampejos.put("mk:" + e.getKey(), agoraMs);
            }
            melVista = mel;
        }
    }

    /** Vestigios do saldo: o snapshot mais recente entre mapa e oficina. */
    static long saldo() {
        // Uses the workshop snapshot's balance when it is known (not negative) and at least as
        // recent as the map snapshot, and the map's balance otherwise. Returns -1 when neither
        // snapshot is available, which callers treat as unknown. Example: oficina arriving at 500
        // with 120 and mapa at 700 with 90 gives 90.
        Vistas.Oficina v = RealidadesDados.oficina();
        Vistas.Mapa m = RealidadesDados.mapa();
        if (v != null && v.vestigios >= 0 && (m == null || v.chegouMs >= m.chegouMs)) return v.vestigios;
        return m == null ? -1L : m.vestigios;
    }

    /** Saldo mostrado, marcando o salto quando o valor muda. */
    private long vestMostrado(long agoraMs) {
        // Returns the balance unchanged, but on a change it remembers the previous value and the
        // moment of the change, so cabecalho can fade a halo over the next 900 ms.
        long s = saldo();
        if (s != vestPara) {
            vestDe = vestPara;
            vestPara = s;
            vestDesde = agoraMs;
        }
        return s;
    }

    /**
     * Returns flash progress in 0..1 since the start, or -1 when there is no flash. An entry is
     * removed on the first read after it expires. Example: a flash started 450 ms ago returns 0.5.
     */
    private float lampejo(String id, long agoraMs) {
        Long b = lampejos.get(id);
        if (b == null) return -1.0F;
        float t = (agoraMs - b) / (float) LAMPEJO_MS;
        if (t >= 1.0F) lampejos.remove(id);
        return t >= 1.0F ? -1.0F : t;
    }

    // ---- desenho ----

    @Override
    public List<Alvo> desenhar(PincelRl p, Textos t, int x, int y, int w, int h, Quadro q) {
        // Per frame, in order: expire a stale arm, sound the hover, draw the frame and header,
        // then the tab bar. The body is then drawn inside a clip, shifted up by the scroll offset.
        // Each tab returns its content height, from which rolagemMax is rebuilt and the offset
        // re-clamped.
        List<Alvo> alvos = new ArrayList<>();
        Vistas.Oficina v = RealidadesDados.oficina();
        long agoraMs = q.agora;
        boolean poupa = p.reduzido();
        // An arm older than 4 s is dropped, so a late second click arms again instead of buying.
        if (armado != null && agoraMs - armadoEm > 4000L) armado = null;
        // Only tabs, cards, MK rows and level pills make the hover sound. Buy buttons
        // (of:comprar:) are not in this list.
        if (q.hover != null && !q.hover.equals(hoverAntes)
                && (q.hover.startsWith("of:item:") || q.hover.startsWith("of:mk:")
                || q.hover.startsWith("of:aba:") || q.hover.startsWith("of:nivel:")))
            acoes.som("hover");
        hoverAntes = q.hover;

        TemaRl.painel(p, x, y, w, h, -1325720, 1.0F);
        fundo(p, x, y, w, h);

        // conferir needs a snapshot. Without one the header shows -- for the balance.
        if (v != null) conferir(v, agoraMs);
        cabecalho(p, t, v, x, y, w, agoraMs, poupa);

        // The tab bar sits in the last 20 px of the header. The body starts at the header bottom,
        // is inset 8 px on each side and leaves 7 px at the bottom. area is stored before any tab
        // draws because cards use it for culling and hit boxes.
        int ay = y + CAB;
        abas(p, t, x + 8, ay - 20, w - 16, q, alvos, agoraMs, poupa);
        area = new int[] {x + 8, ay, w - 16, h - CAB - 7};

        if (v == null) {
            float alfa = 0.45F + 0.35F * TemaRl.pulso(agoraMs, 0.8F, poupa);
            TemaRl.rotulo(p, t.t("realidades.ui.carregando"), x + w / 2.0F,
                area[1] + area[3] / 2.0F - 3.0F, TemaRl.alfa(-7561812, alfa), 1);
            return alvos;
        }

        // The body cascade counts from whichever is later, the opening or the last tab switch, so
        // switching tabs replays the entrance.
        long desde = Math.max(abriuMs, abaMs);
        // alto is a one-element array so the lambda can hand the content height back out. The
        // other locals fix this frame's area and scroll for the lambda.
        int[] areaRodada = area;
        int[] alto = {0};
        float rola = rolagem;
        p.recorte(areaRodada[0] - 3, areaRodada[1] - 2, areaRodada[2] + 6, areaRodada[3] + 4, () -> {
            alto[0] = switch (aba) {
                case "laboratorio" -> laboratorio(p, t, v, areaRodada[0],
                    Math.round(areaRodada[1] - rola), areaRodada[2], areaRodada[3], q, alvos, desde,
                    agoraMs, poupa);
                case "conjunto" -> conjunto(p, t, v, areaRodada[0],
                    Math.round(areaRodada[1] - rola), areaRodada[2], areaRodada[3], q, alvos, desde,
                    agoraMs, poupa);
                case "vitrine" -> vitrine(p, t, v, areaRodada[0],
                    Math.round(areaRodada[1] - rola), areaRodada[2], areaRodada[3], q, alvos, desde,
                    agoraMs, poupa);
                // progressao and visual go through the generic grid, with each item replaced by
                // its chosen-level view through ver.
                default -> grade(p, t, v, itens(v, aba).stream().map(this::ver).toList(),
                    areaRodada[0], Math.round(areaRodada[1] - rola), areaRodada[2], areaRodada[3],
                    q, alvos, desde, agoraMs, poupa);
            };
        });
        // Example: content 300 high in an area 200 high gives rolagemMax 100. A tab whose content
        // fits gives 0, which hides the scrollbar and makes rolar decline.
        rolagemMax = Math.max(0, alto[0] - area[3]);
        rolagem = Math.max(0.0F, Math.min(rolagemMax, rolagem));
        if (rolagemMax > 0) barraRolagem(p, area);
        return alvos;
    }

    /**
     * The thumb length is the visible share of the content, at least 12 px, and its position is
     * the scroll fraction of the free track. Example: alt 200 and rolagemMax 100 give a 133 px
     * thumb, and at rolagem 50 it sits 34 px down.
     */
    private void barraRolagem(PincelRl p, int[] a) {
        int bx = a[0] + a[2] + 1;
        int alt = a[3];
        p.fill(bx, a[1], bx + 1, a[1] + alt, TemaRl.alfa(-14536129, 0.8F));
        int bar = Math.max(12, Math.round(alt * (alt / (float) (alt + rolagemMax))));
        int barY = a[1] + Math.round((alt - bar) * (rolagem / Math.max(1.0F, rolagemMax)));
        p.fill(bx - 1, barY, bx + 2, barY + bar, TemaRl.alfa(-1325720, 0.7F));
    }

    /** Fundo do cabecalho: a foto lab_nexo, se existir, e um halo. */
    private static void fundo(PincelRl p, int x, int y, int w, int h) {
        // The photo is drawn only when the painter reports it exists, clipped to the header strip
        // with a vertical gradient over it. The halo is drawn in both cases.
        String foto = ConteudoCliente.foto("lab_nexo");
        if (p.existe(foto)) {
            p.recorte(x + 1, y + 1, w - 2, CAB - 1, () -> {
                p.foto(foto, x + 1, y + 1, w - 2, CAB - 1, 0.5F, 0.35F, 1.05F, 654311423);
                p.gradV(x + 1, y + 1, x + w - 1, y + CAB, 806361895, -267379929);
            });
        }
        p.halo(x + 70, y + 16, 90.0F, 18.0F, -1325720, 0.07F);
    }

    private void cabecalho(PincelRl p, Textos t, Vistas.Oficina v, int x, int y, int w, long agoraMs,
            boolean poupa) {
        // Puts the balance plate at the right edge, then an optional weekly reset countdown to its
        // left, and fits the title into the width that remains, scaling it down or cutting it.
        float casc = TemaRl.cascata(agoraMs, abriuMs, 0, poupa);
        // vestMostrado is called only when a snapshot exists, so jump tracking pauses while none
        // is loaded.
        long vest = v == null ? -1L : vestMostrado(agoraMs);
        String num = vest < 0 ? "--" : TemaRl.numero(vest, t.idioma());
        String label = PecasOficina.sp(t.t("realidades.ui.oficina.vestigios", num))
            .toUpperCase(Locale.ROOT);
        int tw = p.largura(label) + 26;
        int bh = 16;
        int bx = x + w - 8 - tw;
        int by = y + 7;
        // The jump shows for 900 ms after the balance changes, only when both the old and new
        // values are known and motion is not reduced. A drop and a rise get different halo
        // colours, and the alpha falls linearly to 0 at 900 ms.
        boolean salto = !poupa && vestDe >= 0 && vestPara >= 0 && vestDe != vestPara
            && agoraMs - vestDesde < 900L;
        p.comAlfa(casc, () -> {
            p.plate(bx, by, tw, bh, 3, -265677256);
            p.gradH(bx + 1, by + 1, bx + tw / 2, by + bh - 1, 820018431, 14712063);
            p.fill(bx, by + 2, bx + 2, by + bh - 2, -2065153);
            if (salto) {
                p.halo(bx + tw / 2.0F, by + bh / 2.0F, tw * 0.7F, 14.0F,
                    vestPara < vestDe ? -2065153 : -1325720,
                    0.25F * (1.0F - (agoraMs - vestDesde) / 900.0F));
            }
            Icones.vestigio(p, bx + 11, by + bh / 2.0F, 4.6F);
            p.texto(label, bx + 18, by + 4, -867585, true, 0);
        });

        // The countdown appears only on progressao, when some item or level has a weekly cap and
        // the map snapshot carries a reset time.
        boolean relogio = temSemanal(v, aba);
        Vistas.Mapa m = relogio ? RealidadesDados.mapa() : null;
        int lx = x + 10;
        String titulo = t.t("realidades.ui.oficina.titulo");
        int avail = bx - 10 - lx;
        if (m != null && m.zeraEmMs > 0L) {
            // zeraEmMs is the time left as of chegouMs, so the time elapsed since arrival is
            // subtracted, floored at 0.
            long resta = Math.max(0L, m.zeraEmMs - (agoraMs - m.chegouMs));
            String sub = t.t("realidades.ui.oficina.renovam", TemaRl.contagem(t, resta));
            int sw = TemaRl.larguraRotulo(p, sub);
            // so usa a sub se sobra largura decente pro titulo.
            if (sw + 12 + 120 <= avail) {
                p.comAlfa(casc, () -> {
                    Icones.relogio(p, bx - 10 - sw - 7, by + bh / 2.0F, 3.6F, -7561812);
                    TemaRl.rotulo(p, sub, bx - 8, by + 5, -7561812, 2);
                });
                // Reserves the subtitle width plus spacing. Example: avail 300 and sw 150 pass the
                // check (282 <= 300) and leave 134 px for the title.
                avail -= sw + 16;
            }
        }
        // Tries scales from 2.0 down to 1.0. A non-positive result means none fits, so 1.0 is used
        // and the title is cut with caber at avail / esc unscaled pixels.
        float esc = PecasNexo.escalaBoa(p, titulo, avail, 2.0F, 1.75F, 1.5F, 1.25F, 1.0F);
        if (esc <= 0.0F) esc = 1.0F;
        String fit = p.larguraTitulo(titulo, esc) > avail
            ? p.caber(titulo, Math.round(avail / esc)) : titulo;

        float ctc = TemaRl.cascata(agoraMs, abriuMs, 0, poupa);
        // The title slides down 4 px while it fades in, unless motion is reduced.
        float dy = poupa ? 0.0F : (1.0F - ctc) * 4.0F;
        // Centres the title vertically in the 16 px plate, using the effective glyph height at
        // this scale, and never places it above the plate top.
        int ty = y + 7 + Math.max(0, Math.round((bh - 8.0F * PecasNexo.efetiva(p, fit, esc)) / 2.0F));
        float s = esc;
        p.comAlfa(ctc, () -> p.desloca(0.0F, dy, () ->
            p.titulo(fit, lx, ty, s, -1325720, 1.0F, 8014352)));
    }

    /**
     * Lays the tabs out left to right. Each tab is its label width plus a shared padding, and a
     * tab that would overflow is narrowed to the remaining width, with a minimum of 16. Tab hit
     * boxes are not clipped to the body area, since the tabs sit above it.
     */
    private void abas(PincelRl p, Textos t, int x, int y, int w, Quadro q, List<Alvo> alvos,
            long agoraMs, boolean poupa) {
        int n = ABAS.length;
        final int aw = 15;
        final int gap = 3;
        String[] rot = new String[n];
        int[] tw = new int[n];
        int soma = 0;
        for (int i = 0; i < n; i++) {
            rot[i] = t.t("realidades.oficina.aba." + ABAS[i]);
            tw[i] = TemaRl.larguraRotulo(p, rot[i]);
            soma += tw[i];
        }
        // inner is the free width left after the labels and gaps. Example: w 400, labels totalling
        // 250 and four 3 px gaps leave 138, so 138 / 5 = 27 is capped to an inset of 22. A
        // negative inner gives the minimum of 8.
        int inner = w - soma - gap * (n - 1);
        // respiro de cada aba: de 8 a 22 px, encolhe quando falta largura.
        int inset = Math.max(8, Math.min(22, inner / n));

        int cx = x;
        for (int i = 0; i < n; i++) {
            String id = "of:aba:" + ABAS[i];
            boolean on = ABAS[i].equals(aba);
            boolean hover = id.equals(q.hover);
            int ww = tw[i] + inset;
            if (cx + ww > x + w) ww = Math.max(16, x + w - cx);
            float casc = TemaRl.cascata(agoraMs, abriuMs, 1 + i, poupa);
            final int cxA = cx;
            final int wwA = ww;
            final String rotA = rot[i];
            p.comAlfa(casc, () -> {
                p.plate(cxA, y, wwA, aw, 3, on ? -265278948 : (hover ? -399818157 : -669439689));
                if (on) {
                    p.gradV(cxA + 1, y + 1, cxA + wwA - 1, y + aw, 15451496, 720094568);
                    p.fill(cxA + 3, y + aw - 2, cxA + wwA - 3, y + aw - 1, -1325720);
                } else if (hover) {
                    p.fill(cxA + 3, y + aw - 2, cxA + wwA - 3, y + aw - 1, TemaRl.alfa(-1325720, 0.4F));
                }
                int cor = on ? -6237 : (hover ? -1774093 : -7561812);
                int rw = TemaRl.larguraRotulo(p, rotA);
                // A label wider than the tab minus 6 px is cut. The limit passed to caber is that
                // width divided by 0.75, minus 6.
                String rotE = rw > wwA - 6 ? p.caber(rotA, Math.round((wwA - 6) / 0.75F) - 6) : rotA;
                TemaRl.rotulo(p, rotE, cxA + wwA / 2.0F, y + 4.5F, cor, 1);
            });
            // The hit box uses the possibly narrowed width, so clicks match the drawn plate.
            alvos.add(new Alvo(id, new int[] {cx, y, ww, aw}));
            cx += ww + gap;
        }
    }

    /**
     * Grade dos itens: ate 3 em cartoes grandes lado a lado; mais que isso, em 4 colunas
     * com alturas iguais por linha.
     * @return altura total do conteudo (pra rolagem).
     */
    private int grade(PincelRl p, Textos t, Vistas.Oficina v, List<Vistas.ItemOficina> lista,
            int x, int y, int w, int h, Quadro q, List<Alvo> alvos, long desde, long agoraMs, boolean poupa) {
        // An empty list shows the empty message and reports height 0, so nothing scrolls.
        if (lista.isEmpty()) {
            vazio(p, t, x, y, w, h, agoraMs, desde, poupa);
            return 0;
        }
        // poucos itens: cartoes grandes centralizados.
        if (lista.size() <= 3) {
            int qtd = lista.size();
            // Big cards are at most 300 wide and centred as a group, and they take the full
            // height, so this case returns h and never scrolls. Example: w 700 and 2 items give cw
            // min(300, 347) = 300 and a start 47 px from x.
            int cw = Math.min(300, (w - (qtd - 1) * GAP) / qtd);
            int bx = x + (w - (qtd * cw + (qtd - 1) * GAP)) / 2;
            // One shared name scale keeps the big card titles the same size. A result of -1 makes
            // cartaoGrande wrap names as text instead.
            float esc = escNomes(p, t, lista, cw);
            for (int i = 0; i < qtd; i++) {
                float casc = TemaRl.cascata(agoraMs, desde, i, poupa);
                cartaoGrande(p, t, v, lista.get(i), bx + i * (cw + GAP), y, cw, h,
                    q, alvos, casc, agoraMs, -4653070, esc);
            }
            return h;
        }
        // More than three items use four fixed columns. Every card in a row gets that row's
        // height.
        int cols = 4;
        int cw = (w - (cols - 1) * GAP) / cols;
        int linhas = (lista.size() + cols - 1) / cols;
        // altura de cada linha: o maior cartao dela, no minimo metade da area.
        int[] alt = new int[linhas];
        int[] alturaLinha = new int[linhas];
        for (int i = 0; i < lista.size(); i++) {
            int l = i / cols;
            alt[l] = Math.max(alt[l], alturaCartao(p, t, lista.get(i), cw));
        }
        // Example: h 250 gives altMin 122, so two rows fill the area (122 * 2 + 5 = 249). Three
        // rows would total 376 and switch to the tighter rule below.
        int altMin = Math.max(90, (h - GAP) / 2);
        int total = (linhas - 1) * GAP;
        for (int l = 0; l < linhas; l++) {
            alturaLinha[l] = Math.max(altMin, alt[l]);
            total += alturaLinha[l];
        }
        // When the rows overflow, the minimum drops to 80 and any height left over is spread
        // evenly across the rows.
        if (total > h) {
            // nao cabe: minimo menor e o que sobrar da area e dividido entre as linhas.
            int apertado = (linhas - 1) * GAP;
            for (int l = 0; l < linhas; l++) {
                alturaLinha[l] = Math.max(80, alt[l]);
                apertado += alturaLinha[l];
            }
            // Example: h 250 with three 80 px rows and two gaps is exactly 250, so extra is 0.
            // With more content extra stays 0 and the grid scrolls.
            int extra = Math.max(0, h - apertado) / linhas;
            for (int l = 0; l < linhas; l++) alturaLinha[l] += extra;
            total = apertado + extra * linhas;
        }
        int[] py = new int[linhas];
        // Row tops are cumulative: each row starts after the previous row's height and one gap.
        for (int l = 1; l < linhas; l++) py[l] = py[l - 1] + alturaLinha[l - 1] + GAP;
        for (int i = 0; i < lista.size(); i++) {
            int l = i / cols;
            int ch = alturaLinha[l];
            int px = x + (i % cols) * (cw + GAP);
            int py_ = y + py[l];
            // Culling compares against area, which desenhar set this frame, and y already includes
            // the scroll shift.
            if (py_ > area[1] + area[3] || py_ + ch < area[1]) continue; // soh desenha o visivel
            float casc = TemaRl.cascata(agoraMs, desde, i, poupa);
            cartao(p, t, v, lista.get(i), px, py_, cw, ch, q, alvos, casc, agoraMs);
        }
        // total is the unscrolled content height, which desenhar turns into rolagemMax.
        return total;
    }

    private void vazio(PincelRl p, Textos t, int x, int y, int w, int h, long agoraMs, long desde,
            boolean poupa) {
        float casc = TemaRl.cascata(agoraMs, desde, 0, poupa);
        p.comAlfa(casc, () -> {
            Formas.losangoAro(p, x + w / 2.0F, y + h / 2.0F - 12.0F, 9.0F, 9.0F, 1.0F, TemaRl.alfa(-10588548, 0.8F));
            p.texto(t.t("realidades.ui.oficina.vazio"), x + w / 2.0F, y + h / 2.0F + 2.0F,
                -7561812, false, 1);
        });
    }

    private void alvo(List<Alvo> alvos, String id, int x, int y, int w, int h) {
        // so vale o que esta dentro da area visivel (rolagem).
        int topo = Math.max(y, area[1]);
        // Boxes are clipped vertically to the visible body so a card scrolled partly out of view
        // is clickable only on its visible part.
        int base = Math.min(y + h, area[1] + area[3]);
        // When less than 2 px would remain visible the box is skipped. Otherwise only its top and
        // height are trimmed, and x and width stay as given.
        if (base - topo < 2) return;
        alvos.add(new Alvo(id, new int[] {x, topo, w, base - topo}));
    }

    /** Rotulo do sistema do item. */
    private static String sistema(Textos t, Vistas.ItemOficina a) {
        // Visual items use a label for their tipo, with the generic visual label as fallback.
        // caixa_divergente gets the exclusive label. All other items translate their sistema,
        // falling back to the raw string.
        if ("visual".equals(a.aba)) {
            return t.ou("realidades.ui.oficina.tipo." + a.tipo,
                t.t("realidades.oficina.sistema.visual"));
        }
        if ("caixa_divergente".equals(a.id)) return t.t("realidades.ui.oficina.exclusivo");
        return t.ou("realidades.oficina.sistema." + a.sistema, a.sistema);
    }

    private static String nome(Textos t, Vistas.ItemOficina a) {
        // o estabilizador usa o nome das traducoes de artefatos, quando existe.
        if ("estabilizador".equals(a.id) && t.tem("realidades.artefatos.estabilizador.nome"))
            return t.t("realidades.artefatos.estabilizador.nome");
        // Without a translated name, zeni items use the zeni name and the rest show their raw id.
        String base = t.ou("realidades.oficina." + a.id + ".nome",
            zeni(a) ? t.t("realidades.ui.oficina.zeni.nome") : a.id);
        // o cartao ja mostra o sistema: nos visuais sai o prefixo repetido do nome.
        return "visual".equals(a.aba) ? semPrefixo(base, sistema(t, a)) : base;
    }

    /**
     * Tira do nome o prefixo do sistema seguido de ':' (sem diferenciar caixa). Mantem o
     * nome cheio quando o prefixo nao casa ou a remocao deixaria o nome vazio.
     */
    static String semPrefixo(String nome, String sistema) {
        // Example: nome "Aura: Chama" with sistema "aura" gives "Chama", since the prefix match
        // ignores case. A name no longer than the prefix is returned before any matching.
        if (nome == null || sistema == null || sistema.isBlank() || nome.length() <= sistema.length()) {
            return nome;
        }
        if (!nome.regionMatches(true, 0, sistema, 0, sistema.length())) return nome;
        String resto = nome.substring(sistema.length());
        // Strips optional spaces or no-break spaces, one colon, then more spaces. If nothing was
        // stripped there was no colon, so the match was only a shared start and the full name
        // stays; "Aura Chama" is kept whole.
        String limpo = resto.replaceFirst("^[\\s\\u00A0]*:[\\s\\u00A0]*", "");
        return limpo.equals(resto) || limpo.isBlank() ? nome : limpo;
    }

    /** Descricao do cartao; a caixa divergente tem texto proprio na aba de conjunto. */
    private static String descCartao(Textos t, Vistas.ItemOficina a, String aba) {
        if ("caixa_divergente".equals(a.id) && "conjunto".equals(aba)) return t.t("realidades.ui.oficina.conjunto.desc");
        return desc(t, a);
    }

    /**
     * An item counts as zeni when either its delivery or its tab is zeni. nome and desc then
     * switch to the zeni texts.
     */
    static boolean zeni(Vistas.ItemOficina a) {
        return "zeni".equals(a.entrega) || "zeni".equals(a.aba);
    }

    /**
     * The checks run in order: the estabilizador override, zeni with its quantity, essencias with
     * a quantity above 1, then the per-id text. An untranslated id gives an empty description,
     * which leaves no lines on the cards and is left out of the tooltip.
     */
    private static String desc(Textos t, Vistas.ItemOficina a) {
        if ("estabilizador".equals(a.id) && t.tem("realidades.artefatos.estabilizador.desc"))
            return t.t("realidades.artefatos.estabilizador.desc");
        if (zeni(a)) return PecasOficina.sp(t.t("realidades.ui.oficina.zeni.desc", TemaRl.numero(a.qtd, t.idioma())));
        // essencias em quantidade: descricao com o numero.
        if ("essencias".equals(a.id) && a.qtd > 1 && t.tem("realidades.ui.oficina.essencias.desc"))
            return PecasOficina.sp(t.t("realidades.ui.oficina.essencias.desc", TemaRl.numero(a.qtd, t.idioma())));
        return t.ou("realidades.oficina." + a.id + ".desc", "");
    }

    /** Motivo do bloqueio: a chave de erro do item, ou "indisponivel". */
    static String motivo(Textos t, Vistas.ItemOficina a) {
        // A missing error key gives the generic unavailable text. Otherwise argument strings
        // starting with realidades. are translated, or kept raw when untranslated, and passed into
        // the error text, which itself falls back to the generic text.
        if (a.erro == null || a.erro.isEmpty()) return t.t("realidades.ui.oficina.indisponivel");
        // argumentos que sao chaves de traducao sao traduzidos antes.
        Object[] args = new Object[a.erroArgs.size()];
        for (int i = 0; i < args.length; i++) {
            String arg = a.erroArgs.get(i);
            args[i] = arg != null && arg.startsWith("realidades.") ? t.ou(arg, arg) : arg;
        }
        return PecasOficina.sp(t.ou(a.erro, t.t("realidades.ui.oficina.indisponivel"), args));
    }

    /** Linhas do motivo na largura do cartao (ate 3). */
    static List<String> motivoTravado(Pincel p, Textos t, Vistas.ItemOficina a, int largura) {
        // Wraps at the width minus 10, at most 3 lines, at scale 0.75. cartao and alturaCartao
        // both call it with w - 14, so the drawn footer and the measured one agree.
        return PecasOficina.linhas(p, motivo(t, a), largura - 10, 3, 0.75F);
    }

    /** Rotulo do botao quando nao da pra comprar. */
    private static String rotuloFechado(Textos t, Vistas.ItemOficina a) {
        // Checked in order: comprado, travado, full cap, then the generic label. An owned item
        // therefore reads as owned even when it is also capped or locked.
        if (a.comprado) return t.t("realidades.ui.oficina.ja_tem");
        if (a.travado) return t.t("realidades.ui.oficina.travado");
        if (tetoCheio(a)) return t.t("realidades.ui.oficina.esgotado");
        return t.t("realidades.ui.oficina.indisponivel");
    }

    /**
     * Visual items return an empty string, which hides the cap text. No cap gives the no-cap text,
     * day periods use the daily format, and any other period uses the plain comprados/teto format.
     */
    private static String teto(Textos t, Vistas.ItemOficina a) {
        // itens visuais nao mostram teto.
        if ("visual".equals(a.aba)) return "";
        if (a.teto <= 0) return t.t("realidades.ui.oficina.sem_teto");
        if ("dia".equals(a.periodo)) {
            return PecasOficina.sp(t.t("realidades.ui.oficina.teto_dia", a.comprados, a.teto));
        }
        return PecasOficina.sp(t.t("realidades.ui.oficina.teto", a.comprados, a.teto));
    }

    /** Saldo conhecido e menor que o preco. */
    private static boolean caro(Vistas.Oficina v, int preco) {
        // An unknown balance (-1) or a missing snapshot never counts as too expensive, so prices
        // are not marked unaffordable before data arrives. Example: saldo 40 and preco 50 give
        // true.
        long saldo = saldo();
        return v != null && saldo >= 0 && preco > saldo;
    }

    /** Cartao compacto da grade. */
    private void cartao(PincelRl p, Textos t, Vistas.Oficina v, Vistas.ItemOficina a, int x, int y,
            int w, int h, Quadro q, List<Alvo> alvos, float casc, long agoraMs) {
        // Nearly invisible cards skip both drawing and hit boxes. The layout runs top down: icon
        // and system label, owned tag or cap text with pips, wrapped name, level pills,
        // description, footer, then price and button in the last 17 px. alturaCartao must follow
        // the same heights, or the row heights clip text.
        if (casc <= 0.001F) return;
        boolean poupa = p.reduzido();
        String idAlvo = "of:item:" + a.id;
        String idCompra = "of:comprar:" + a.id;
        boolean hover = idAlvo.equals(q.hover) || idCompra.equals(q.hover);
        // fallback marks an item that can't be bought and isn't owned. It dims the accent bar, the
        // icon and the name.
        boolean fallback = !a.disponivel && !a.comprado;
        boolean arm = idCompra.equals(armado);
        int acento = PecasOficina.cor(a.id);
        // prestigio gets a mark on the top edge, its own name colour and a fixed button accent.
        boolean pisoValor = "prestigio".equals(a.id);
        float off = poupa ? 0.0F : (1.0F - casc) * 8.0F;
        float lampejo = lampejo(a.id, agoraMs);

        p.comAlfa(casc, () -> p.desloca(0.0F, off, () -> {
            p.plate(x, y, w, h, 4, hover ? -266589640 : -401334742);
            p.gradV(x + 1, y + 1, x + w - 1, y + h * 2 / 3, TemaRl.alfa(acento, hover ? 0.13F : 0.08F), 0);

            if (pisoValor) p.fill(x + 5, y, x + Math.min(w - 5, 34), y + 1, TemaRl.alfa(-6237, 0.8F));
            p.fill(x, y + 3, x + 1, y + h - 3, TemaRl.alfa(acento, fallback ? 0.45F : 0.95F));
            if (hover || arm) p.anel(x, y, w, h, 4, TemaRl.alfa(arm ? -1325720 : acento, arm ? 0.8F : 0.5F));

            float icx = x + 18;
            float icy = y + 19;
            // A phase taken from the id hash makes idle icons bob out of step. The remainder keeps
            // the offset within ±996 ms, since the hash can be negative.
            float osc = poupa ? 0.0F : (float) Math.sin((agoraMs + a.id.hashCode() % 997) / 700.0) * 0.8F;
            float ir = hover && !poupa ? 12.5F : 11.5F;
            p.comAlfa(fallback ? 0.55F : 1.0F, () ->
                PecasOficina.icone(p, a.id, icx, icy + osc, ir, fallback ? 0.0F : (pisoValor || "caixa_divergente".equals(a.id)) ? 0.7F : hover ? 0.5F : 0.22F));
            if (a.comprado) Icones.tique(p, icx + 9.0F, icy + 8.0F, 3.6F, -1325720);

            int dir = x + w - 7;
            // The system label is cut to fit beside the icon. The width limit is the card width
            // minus 44, divided by 0.75, minus 12.
            TemaRl.rotulo(p, p.caber(sistema(t, a).toUpperCase(Locale.ROOT), Math.round((w - 44) / 0.75F) - 12),
                dir, y + 7, TemaRl.alfa(TemaRl.clarear(acento, 0.2F), 0.85F), 2);

            String teto = teto(t, a);
            if (a.comprado) {
                // etiqueta do item ja comprado.
                String ja = t.t("realidades.ui.oficina.ja_tem");
                int tw = TemaRl.larguraRotulo(p, ja) + 15;
                p.plate(dir - tw, y + 15, tw, 10, 2, -534109168);
                Icones.tique(p, dir - tw + 6, y + 20, 2.6F, -1325720);
                TemaRl.rotulo(p, ja, dir - 3, y + 17.5F, -6237, 2);
            } else if (!teto.isEmpty()) {
                boolean cheio = tetoCheio(a);
                p.textoEscala(teto, dir, y + 16, 0.75F, cheio ? -30082 : (a.teto <= 0 ? -7561812 : -7024670), false, 2);
                // Pips are drawn only for caps of 1 to 12, and each pip narrows as the count
                // grows, up to 7 px. Example: w 120 and teto 10 give 70 / 10 - 1.5 = 5.5 px pips.
                if (a.teto > 0 && a.teto <= 12) {
                    // um bloco por unidade do teto, aceso nos ja comprados.
                    float tw2 = Math.min(7.0F, (w - 50) / (float) a.teto - 1.5F);
                    for (int i = 0; i < a.teto; i++) {
                        // Pips are right-aligned to dir with the first unit leftmost. Bought units
                        // take the accent, or the full-cap colour once all are bought, and the
                        // rest stay unlit.
                        float bx = dir - (a.teto - i) * (tw2 + 1.5F) + 1.5F;
                        int cor = i < a.comprados ? (cheio ? -30082 : acento) : -14536129;
                        p.fill(Math.round(bx), y + 24, Math.round(bx + tw2), y + 26, cor);
                    }
                }
            }

            int tx = x + 7;
            int tw2 = w - 14;
            int acN = pisoValor ? -6237 : ("caixa_divergente".equals(a.id) ? -867585 : -1774093);
            // nome com quebra de linha (ate 3).
            List<String> nl = nomeLinhas(p, nome(t, a), tw2);
            int ny = y + 35;
            for (String ln : nl) {
                p.texto(ln, tx, ny, fallback ? TemaRl.mix(acN, -7561812, 0.4F) : acN, true, 0);
                ny += 9;
            }
            // pilulas de nivel logo abaixo do nome.
            if (!a.niveis.isEmpty()) {
                seletor(p, t, a, tx, ny + 1, tw2, q, acento);
                // Moves past the pill strip so the description starts below it; alturaCartao adds
                // the same SEL_H + 3.
                ny += SEL_H + 3;
            }
            // A travado unavailable item shows its full lock reason. Other unavailable items get
            // the one-line warning only when it fits, and nothing otherwise.
            boolean trav = fallback && a.travado;
            // motivo em uma linha so quando cabe.
            boolean aviso = fallback && !trav
                && motivoCabe(p, t, a, tw2);
            // The floor seal appears only on items that are available or owned, and only when no
            // lock reason or warning uses the footer.
            boolean piso = a.pisoLendaria && !fallback;
            int bdy = ny + 2;
            // The description is wrapped with no line limit, and alturaCartao counts every line,
            // so grid rows grow to hold it.
            for (String ln : PecasOficina.linhas(p, descCartao(t, a, aba), tw2, 99, 0.75F)) {
                p.textoEscala(ln, tx, bdy, 0.75F, -7561812, false, 0);
                bdy += 8;
            }
            int by = y + h - 17;
            if (trav) {
                List<String> lt = motivoTravado(p, t, a, tw2);
                // a lista cresce pra cima a partir do botao.
                int mref = by - 4 - 8 * lt.size();
                Icones.cadeado(p, tx + 3, mref + 3.5F, 3.2F, -30082);
                for (String ln : lt) {
                    p.textoEscala(ln, tx + 10, mref, 0.75F, -30082, false, 0);
                    mref += 8;
                }
            } else if (aviso) {
                Formas.losangoAro(p, tx + 2.5F, by - 9.5F, 2.4F, 2.4F, Math.max(p.px(), 0.6F), -30082);
                p.textoEscala(motivo(t, a), tx + 8, by - 12, 0.75F, -30082, false, 0);
            } else if (piso) {
                selo(p, t, tx, by - 15, tw2, agoraMs);
            }

            String preco = TemaRl.numero(a.preco, t.idioma());
            boolean pobre = caro(v, a.preco);
            // Buyable items get the buy label and all others the closed label. The hit-box width
            // below picks its label with the same rule, so the drawn button and its box match.
            String rotulo = fallback
                ? rotuloFechado(t, a)
                : (a.comprado ? rotuloFechado(t, a) : t.t("realidades.ui.oficina.comprar"));
            // The button is the label width plus 16, at least 52, and leaves 34 px for the price.
            // When armed it spans the whole text width.
            int bw = arm ? tw2 : Math.min(tw2 - 34, Math.max(52, p.largura(rotulo) + 16));
            int bx = x + w - 7 - bw;
            if (arm) {
                // armado: o botao de confirmacao ocupa a largura do cartao, sem preco ao lado.
                PecasOficina.botao(p, t, bx, by, bw, 13, rotulo, a.preco, true,
                    a.disponivel, q.hover != null && idCompra.equals(q.hover) ? 1.0F
                    : (hover ? 0.35F : 0.0F), agoraMs, pisoValor ? -1325720 : acento);
            } else {
                PecasOficina.preco(p, preco, tx, by + 3, 1.0F,
                    a.comprado ? -10588548 : (pobre ? -30082 : -867585), 0);
                PecasOficina.botao(p, t, bx, by, bw, 13, rotulo, a.preco, false, a.disponivel,
                    q.hover != null && idCompra.equals(q.hover) ? 1.0F : (hover ? 0.35F : 0.0F),
                    agoraMs, pisoValor ? -1325720 : acento);
            }

            // A flash is drawn while lampejo is in 0..1. Owned visuals flash without the +1 text.
            if (lampejo >= 0.0F) {
                // visual comprado pisca sem o "+1".
                PecasOficina.lampejo(p, x, y, w, h, icx, icy, lampejo,
                    a.comprado && "visual".equals(a.aba) ? "" : "+1");
            }
        }));

        // The whole card gets a box first, then the button gets its own box over the bottom strip.
        alvo(alvos, idAlvo, x, y, w, h);
        // alvo do botao; armado, ele cobre a largura do cartao.
        int abw = arm ? w - 14 : Math.min(w - 48, Math.max(52, p.largura(
            !fallback && !a.comprado ? t.t("realidades.ui.oficina.comprar") : rotuloFechado(t, a)) + 16));
        alvo(alvos, idCompra, x + w - 7 - abw, y + h - 17, abw, 13);
        // faixa de nivel: cada pilula e o proprio clicavel (alvo logo abaixo do nome).
        if (!a.niveis.isEmpty()) {
            // The pill row's y is recomputed from the name line count so the boxes sit where
            // seletor drew the pills. Both use nomeLinhas at w - 14 and the same x and width for
            // pilulas.
            int sy = y + 35 + 9 * nomeLinhas(p, nome(t, a), w - 14).size() + 1;
            int[][] pl = pilulas(a, x + 7, w - 14);
            for (int i = 0; i < pl.length; i++)
                alvo(alvos, "of:nivel:" + a.id + ':' + a.niveis.get(i).nivel, pl[i][0], sy, pl[i][1], SEL_H);
        }
    }

    /** Layout das pilulas do seletor (x, largura), reusado no desenho e nos alvos. */
    private static int[][] pilulas(Vistas.ItemOficina a, int x, int w) {
        // Pills share the width evenly, clamped to 10..26 px with 2 px gaps. Example: width 100
        // and 4 levels give (100 - 6) / 4 = 23 px pills at x, x + 25, x + 50 and x + 75.
        int n = a.niveis.size();
        final int gp = 2;
        final int pmax = 26;
        final int pmin = 10;
        int pw = Math.max(pmin, Math.min(pmax, (w - (n - 1) * gp) / n));
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) out[i] = new int[] {x + i * (pw + gp), pw};
        return out;
    }

    /**
     * Faixa de niveis: uma pilula por nivel (romano), a escolhida acesa, a travada
     * apagada com cadeado. Ela NAO compra - so escolhe o nivel mostrado.
     */
    private void seletor(PincelRl p, Textos t, Vistas.ItemOficina a, int x, int y, int w,
            Quadro q, int acento) {
        // The lit pill is the level in a.nivel, which ver set from nivelSel or the default. A pill
        // is locked when its level is unavailable and travado. The lock icon appears only on pills
        // at least 22 px wide and pushes the numeral 3 px right.
        int[][] pl = pilulas(a, x, w);
        for (int i = 0; i < pl.length; i++) {
            Vistas.ItemOficina niv = a.niveis.get(i);
            boolean on = niv.nivel == a.nivel;
            boolean hv = ("of:nivel:" + a.id + ':' + niv.nivel).equals(q.hover);
            boolean trancado = !niv.disponivel && niv.travado;
            int px = pl[i][0];
            int pw = pl[i][1];
            p.plate(px, y, pw, SEL_H, 2, on ? -265278948 : (hv ? -399818157 : -669439689));
            if (on) {
                p.anel(px, y, pw, SEL_H, 2, TemaRl.alfa(-1325720, 0.85F));
                p.fill(px + 2, y + SEL_H - 2, px + pw - 2, y + SEL_H - 1, -1325720);
            }
            int cor = on ? -6237
                : (trancado ? -10588548 : (hv ? -1774093 : TemaRl.clarear(acento, 0.25F)));
            String rot = romano(niv.nivel);
            if (trancado && pw >= 22) {
                Icones.cadeado(p, px + 5, y + SEL_H / 2.0F, 2.2F, on ? -30082 : -10588548);
                TemaRl.rotulo(p, rot, px + pw / 2.0F + 3.0F, y + 3, cor, 1);
            } else {
                TemaRl.rotulo(p, rot, px + pw / 2.0F, y + 3, cor, 1);
            }
        }
    }

    /** Nome em uma linha quando cabe; senao quebrado em ate 3 linhas. */
    private static List<String> nomeLinhas(Pincel p, String texto, int maxPx) {
        // A name that fits at full scale stays on one line. Otherwise PecasOficina.linhas wraps it
        // into at most 3 lines.
        if (p.largura(texto) <= maxPx) return List.of(texto);
        return PecasOficina.linhas(p, texto, maxPx, 3, 1.0F);
    }

    /** O motivo cabe numa linha em escala 0.75. */
    private static boolean motivoCabe(Pincel p, Textos t, Vistas.ItemOficina a, int largura) {
        // The width at scale 0.75 must fit the text width minus 8 px, which leaves room for the
        // diamond mark drawn before the warning.
        return p.largura(motivo(t, a)) * 0.75F <= largura - 8;
    }

    /** Altura que o cartao precisa: nome, pilulas, descricao inteira, rodape e botao. */
    private int alturaCartao(Pincel p, Textos t, Vistas.ItemOficina a, int w) {
        // Follows cartao's vertical layout: 35 px top, 9 per name line, the pill strip, 2 px, the
        // description (6 for the first line, 8 for each further line), the footer, and 17 for the
        // button. Example: one name line, no levels, two description lines and a plain footer give
        // 35 + 9 + 2 + 14 + 3 + 17 = 80.
        int tw = w - 14;
        boolean fallback = !a.disponivel && !a.comprado;
        int nomL = nomeLinhas(p, nome(t, a), tw).size();
        int descL = PecasOficina.linhas(p, descCartao(t, a, aba), tw, 99, 0.75F).size();
        // altura do rodape: motivo do travado, aviso de uma linha ou selo de piso.
        int rodape;
        // The footer cases follow cartao's order: lock reason lines, one-line warning, floor seal,
        // or a 3 px margin.
        if (fallback && a.travado) {
            rodape = 6 + 8 * motivoTravado(p, t, a, tw).size();
        } else if (fallback && motivoCabe(p, t, a, tw)) {
            rodape = 14;
        } else if (a.pisoLendaria && !fallback) {
            rodape = 17;
        } else {
            rodape = 3;
        }
        return 35 + 9 * nomL + (a.niveis.isEmpty() ? 0 : SEL_H + 3) + 2
            + (descL > 0 ? 8 * (descL - 1) + 6 : 0) + rodape + 17;
    }

    /**
     * The seal hugs its text plus 18 px for the crown and is never wider than largura. The moving
     * highlight loops every 2600 ms, and its alpha rises and falls with sin(pi * frac).
     */
    private static void selo(PincelRl p, Textos t, int x, int y, int largura, long agoraMs) {
        final int alt = 11;
        String texto = PecasOficina.caber75(p, t.t("realidades.ui.oficina.piso").toUpperCase(Locale.ROOT),
            largura - 18);
        int w = Math.min(largura, Math.round(TemaRl.larguraRotulo(p, texto)) + 18);
        p.plate(x, y, w, alt, 2, -265280496);
        p.gradH(x + 1, y + 1, x + w / 2, y + alt - 1, 904643944, 15451496);
        if (!p.reduzido()) {
            float frac = (agoraMs % 2600L) / 2600.0F;
            p.halo(x + 4 + (w - 12) * frac, y + alt / 2.0F, 9.0F, 5.0F, -6237,
                0.22F * (float) Math.sin(Math.PI * frac));
        }
        Icones.coroa(p, x + 7, y + 5.2F, 3.2F, -1325720);
        TemaRl.rotulo(p, texto, x + 13, y + 3, -6237, 0);
    }

    /** Maior escala em que todos os nomes cabem no cartao grande, ou -1 se nem a menor cabe. */
    private static float escNomes(PincelRl p, Textos t, List<Vistas.ItemOficina> itens, int w) {
        // Tries 1.5 and then 1.25 for each name and keeps the smallest scale that fits across all
        // names. Any name that fits neither makes the result -1. Example: one name fits 1.5 and
        // another only 1.25, so the result is 1.25.
        final float[] escalas = {1.5F, 1.25F};
        float melhor = escalas[0];
        for (Vistas.ItemOficina a : itens) {
            float esc = PecasNexo.escalaBoa(p, nome(t, a), w - 24, escalas);
            if (esc <= 0.0F) return -1.0F;
            melhor = Math.min(melhor, esc);
        }
        return melhor;
    }

    /** Cartao grande: icone em destaque no centro, nome, descricao, preco e botao. */
    private void cartaoGrande(PincelRl p, Textos t, Vistas.Oficina v, Vistas.ItemOficina a, int x, int y,
            int w, int h, Quadro q, List<Alvo> alvos, float casc, long agoraMs, int subAcento,
            float escalaNome) {
        // Big card: system label and owned or cap text on top, a centred icon with halo and rings,
        // then name, description and footer stacked beneath it, with price and button pinned to
        // the bottom. The icon radius shrinks so the whole stack fits the space between the top
        // and the button.
        if (casc <= 0.001F) return;
        boolean poupa = p.reduzido();
        String idAlvo = "of:item:" + a.id;
        String idCompra = "of:comprar:" + a.id;
        boolean hover = idAlvo.equals(q.hover) || idCompra.equals(q.hover);
        boolean fallback = !a.disponivel && !a.comprado;
        boolean arm = idCompra.equals(armado);
        int acento = PecasOficina.cor(a.id);
        float off = poupa ? 0.0F : (1.0F - casc) * 10.0F;
        float lampejo = lampejo(a.id, agoraMs);

        // botao rente a base (mais largo quando armado).
        final int bh = 17;
        // The button is 45% of the card width, at least 120 and at most w - 24. When armed it
        // takes the full w - 24.
        int bw = Math.min(w - 24, arm ? w - 24 : Math.max(120, w * 45 / 100));
        int by = y + h - bh - 9;
        int bx = x + w - 12 - bw;

        p.comAlfa(casc, () -> p.desloca(0.0F, off, () -> {
            p.plate(x, y, w, h, 5, hover ? -266589640 : -334225878);
            p.gradV(x + 1, y + 1, x + w - 1, y + h * 3 / 5, TemaRl.alfa(acento, 0.16F), 0);
            p.fill(x, y + 4, x + 1, y + h - 4, TemaRl.alfa(acento, 0.95F));
            // friso superior na mistura do acento da aba com o do item.
            p.fill(x + 6, y, x + Math.min(w - 6, 44), y + 1, TemaRl.alfa(TemaRl.mix(subAcento, acento, 0.5F), 0.85F));
            if (hover || arm) p.anel(x, y, w, h, 5, TemaRl.alfa(arm ? -1325720 : acento, 0.6F));

            // topo: sistema a esquerda; "ja tem" ou teto a direita.
            int dir = x + w - 10;
            TemaRl.rotulo(p, sistema(t, a), x + 10, y + 8,
                TemaRl.clarear(acento, 0.2F), 0);
            String tetoTxt = teto(t, a);
            if (a.comprado) {
                String ja = t.t("realidades.ui.oficina.ja_tem");
                Icones.tique(p, dir - 4 - TemaRl.larguraRotulo(p, ja), y + 10.5F, 3.0F, -1325720);
                TemaRl.rotulo(p, ja, dir, y + 8, -6237, 2);
            } else if (!tetoTxt.isEmpty() && a.teto > 0) {
                p.textoEscala(tetoTxt, dir, y + 8, 0.75F,
                    tetoCheio(a) ? -30082 : -7024670, false, 2);
            }

            String nomeAll = nome(t, a);
            // com escala dada, o nome vai numa linha so de titulo; sem ela, ate 2 linhas de texto.
            float esc = escalaNome > 0.0F ? escalaNome : 1.25F;
            List<String> nomeLin = escalaNome > 0.0F ? List.of(nomeAll)
                : PecasOficina.linhas(p, nomeAll, w - 24, 2, 1.0F);
            String nomeSolo = nomeLin.get(0);
            // fhN is the height of the name block: the effective title height when a scale is
            // given, else 9 px per wrapped line minus 1.
            int fhN = escalaNome > 0.0F
                ? Math.round(8.0F * PecasNexo.efetiva(p, nomeSolo, esc)) : nomeLin.size() * 9 - 1;
            // Here every unavailable item shows its reason, whether travado or not, unlike the
            // compact card.
            boolean trav = fallback;
            boolean piso = a.pisoLendaria && !fallback;
            List<String> dlin = PecasOficina.linhas(p, descCartao(t, a, aba), w - 28, 99, 1.0F);
            List<String> mlin = trav ? PecasOficina.linhas(p, motivo(t, a), w - 40, 99, 0.75F) : List.of();
            int usoTopo = 20;
            int livre = by - 8 - (y + usoTopo);
            // travado = bloco do tamanho do motivo; piso = selo fixo.
            int rodape = trav ? 4 + mlin.size() * 8 : (piso ? 15 : 0);
            int caixaH = fhN + 6 + dlin.size() * 9 + rodape;
            // The radius is clamped to 10..30 and also limited by 15% of the height, 10% of the
            // width, and half of the free space left after the texts and 24 px. Example: h 200, w
            // 300, livre 150 and caixaH 60 give min(30, 30, 33) = 30.
            float raio = Math.max(10.0F, Math.min(30.0F,
                Math.min(Math.min(h * 0.15F, w * 0.1F), (livre - caixaH - 24) / 2.0F)));
            // The block is the icon diameter plus 22 px of rings and spacing, followed by the text
            // box. It is centred in livre, or top-aligned when it doesn't fit.
            int blocoH = Math.round(raio * 2.0F + 22.0F) + caixaH;
            // icone + textos centrados no espaco livre.
            int topoBloco = y + usoTopo + Math.max(0, (livre - blocoH) / 2);
            float pcx = x + w / 2.0F;
            float bob = poupa ? 0.0F : (float) Math.sin(agoraMs / 800.0) * 1.2F;
            float pcy = topoBloco + 11 + raio + bob;

            float pulso = TemaRl.pulso(agoraMs, 0.5F, poupa);
            p.halo(pcx, pcy, raio * 3.2F, raio * 2.6F, acento, trav ? 0.12F : 0.3F + 0.12F * pulso);
            Formas.losangoAro(p, pcx, pcy, raio + 6.0F, raio + 6.0F, Math.max(p.px(), 0.6F), TemaRl.alfa(acento, 0.35F));
            Formas.losangoAro(p, pcx, pcy, raio + 11.0F, raio + 11.0F, Math.max(p.px(), 0.5F), TemaRl.alfa(acento, 0.15F));
            p.comAlfa(trav ? 0.55F : 1.0F, () ->
                PecasOficina.icone(p, a.id, pcx, pcy, raio, trav ? 0.0F : 0.8F));
            if (!poupa && !trav) {
                Formas.lampejo(p, pcx + raio * 0.45F, pcy - raio * 0.55F, 2.5F + 2.5F * pulso, TemaRl.alfa(0xFFFFFFFF, 0.8F));
            }
            if (a.comprado) {
                Icones.tique(p, pcx + raio * 0.8F, pcy + raio * 0.7F, 5.0F, -1325720);
            }

            // nome abaixo do icone, na cor do acento.
            int nomY = topoBloco + Math.round(raio * 2.0F + 22.0F);
            // nomY uses the same icon-area offset as blocoH, so the name starts just below the
            // rings.
            if (escalaNome > 0.0F) {
                p.titulo(nomeSolo, pcx - p.larguraTitulo(nomeSolo, esc) / 2.0F, nomY, esc,
                    TemaRl.clarear(acento, 0.35F), 1.0F, TemaRl.escurecer(acento, 0.6F) & 0xFFFFFF);
            } else {
                for (int i = 0; i < nomeLin.size(); i++)
                    p.texto(nomeLin.get(i), pcx, nomY + i * 9,
                        TemaRl.clarear(acento, 0.45F), true, 1);
            }
            // descricao centralizada.
            int yc = nomY + (fhN + 6);
            // The description starts 6 px below the name block, matching the 6 counted in caixaH.
            for (String linha : dlin) {
                p.texto(linha, pcx, yc, -7561812, false, 1);
                yc += 9;
            }
            if (trav) {
                // motivo centralizado; a primeira linha leva o losango.
                for (int i = 0; i < mlin.size(); i++) {
                    String seg = mlin.get(i);
                    // The diamond sits just left of the centred first reason line, whose text is
                    // shifted right 3 px to make room.
                    float w075 = p.largura(seg) * 0.75F;
                    if (i == 0) Formas.losangoAro(p, pcx - w075 / 2.0F - 2.0F, yc + 6.5F, 2.4F, 2.4F, Math.max(p.px(), 0.6F), -30082);
                    p.textoEscala(seg, pcx + (i == 0 ? 3 : 0), yc + 4 + 8 * i, 0.75F, -30082, false, 1);
                }
            } else if (piso) {
                // The seal width is computed the way selo computes it, so the seal can be centred
                // under the description.
                int pw = TemaRl.larguraRotulo(p, PecasOficina.caber75(p,
                    t.t("realidades.ui.oficina.piso").toUpperCase(Locale.ROOT), w - 40)) + 18;
                selo(p, t, Math.round(pcx - pw / 2.0F), yc + 3, pw, agoraMs);
            }

            // preco a esquerda do botao (some quando armado).
            String preco = TemaRl.numero(a.preco, t.idioma());
            if (!arm) {
                PecasOficina.preco(p, preco, x + 14, by + 3.5F, 1.25F,
                    a.comprado ? -10588548 : (caro(v, a.preco) ? -30082 : -867585), 0);
            }
            PecasOficina.botao(p, t, bx, by, bw, bh,
                fallback ? rotuloFechado(t, a)
                    : (a.comprado ? rotuloFechado(t, a) : t.t("realidades.ui.oficina.comprar")),
                a.preco, arm, a.disponivel, q.hover != null && idCompra.equals(q.hover) ? 1.0F
                : (hover ? 0.35F : 0.0F), agoraMs, -1325720);

            if (lampejo >= 0.0F) {
                PecasOficina.lampejo(p, x, y, w, h, pcx, pcy, lampejo, "+1");
            }
        }));

        // Hit boxes use the resting position, since the slide-in offset applies only to drawing.
        alvo(alvos, idAlvo, x, y, w, h);
        alvo(alvos, idCompra, bx, by, bw, bh);
    }

    /** Argumentos da passiva do conjunto divergente: do catalogo, ou do tipo de passiva. */
    static Object[] argsPassivaDivergente(Textos t) {
        // Collects (formato, pve, pvp) triples from the divergente set in the artefact catalog,
        // or, if that yields none, from the duas_realidades passive type. A RuntimeException or
        // LinkageError while reading the catalog empties the list so the fallback runs. The values
        // are carried as strings and parsed back into doubles before formatting.
        List<String[]> params = new ArrayList<>();
        try {
            ArtefatosClienteEstado.Catalogo cat = ArtefatosClienteEstado.catalogo();
            if (cat != null && cat.conjuntos() != null) {
                for (ArtefatosClienteEstado.ConjuntoDef def : cat.conjuntos()) {
                    if ("divergente".equals(def.id()) && def.passiva() != null && def.passiva().exibir() != null) {
                        for (ArtefatosClienteEstado.ParamDef par : def.passiva().exibir()) {
                            params.add(new String[] {par.formato(), Double.toString(par.pve()),
                                Double.toString(par.pvp())});
                        }
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            params.clear();
        }
        if (params.isEmpty()) {
            TiposPassiva.Tipo tipo = TiposPassiva.tipo("duas_realidades");
            if (tipo != null) {
                for (TiposPassiva.Param par : tipo.exibidos()) {
                    params.add(new String[] {par.formato(), Double.toString(par.pve()), Double.toString(par.pvp())});
                }
            }
        }
        Object[] args = new Object[params.size()];
        for (int i = 0; i < params.size(); i++) {
            String[] par = params.get(i);
            double pve = Double.parseDouble(par[1]);
            double pvp = Double.parseDouble(par[2]);
            // Each argument is the PvE value formatted by ArtefatosTexto.param. When PvP differs
            // by more than 1e-9 and the pve_pvp text exists, both values are combined into it.
            String txt = ArtefatosTexto.param(par[0], pve);
            // valores diferentes em PvE e PvP mostram os dois.
            if (Math.abs(pve - pvp) > 1e-9 && t.tem("artefatos.ui.pve_pvp")) {
                txt = t.t("artefatos.ui.pve_pvp", txt, ArtefatosTexto.param(par[0], pvp));
            }
            args[i] = txt;
        }
        return args;
    }

    /** Aba de conjunto: o cartao grande a esquerda e, a direita, como o conjunto funciona. */
    private int conjunto(PincelRl p, Textos t, Vistas.Oficina v, int x, int y, int w, int h, Quadro q,
            List<Alvo> alvos, long desde, long agoraMs, boolean poupa) {
        // Shows only the first conjunto item, on a big card at most 300 wide or half the width.
        // The rest of the width becomes a column of notes on how the set works.
        List<Vistas.ItemOficina> lista = itens(v, "conjunto");
        if (lista.isEmpty()) {
            vazio(p, t, x, y, w, h, agoraMs, desde, poupa);
            return 0;
        }
        int cw = Math.min(300, (w - GAP) / 2);
        Vistas.ItemOficina a = lista.get(0);
        cartaoGrande(p, t, v, a, x, y, cw, h, q, alvos, TemaRl.cascata(agoraMs, desde, 0, poupa), agoraMs,
            -2065153, escNomes(p, t, List.of(a), cw));
        int cx = x + cw + GAP + 4;
        int colW = w - cw - GAP - 4;
        p.comAlfa(TemaRl.cascata(agoraMs, desde, 1, poupa), () ->
            TemaRl.rotulo(p, t.t("realidades.ui.oficina.conjunto.como"), cx + 2, y + 6, -2065153, 0));
        // cada aviso: {icone, texto, ativo}
        List<Object[]> avisos = new ArrayList<>();
        // The used-floor note appears only when the item no longer has the floor, and it is drawn
        // in its inactive colour.
        if (!a.pisoLendaria) {
            avisos.add(new Object[] {"coroa", t.t("realidades.ui.oficina.conjunto.piso_usado"), false});
        }
        avisos.add(new Object[] {"sem_teto",
            a.teto <= 0 ? t.t("realidades.ui.oficina.conjunto.sem_teto")
                : t.t("realidades.ui.oficina.conjunto.com_teto", a.teto),
            true});
        Vistas.Mapa m = RealidadesDados.mapa();
        // The renewal countdown appears only while the floor is used and the map gives a reset
        // time.
        if (!a.pisoLendaria && m != null && m.zeraEmMs > 0L) {
            long resta = Math.max(0L, m.zeraEmMs - (agoraMs - m.chegouMs));
            avisos.add(new Object[] {"relogio",
                t.t("realidades.ui.oficina.conjunto.renova", TemaRl.contagem(t, resta)), true});
        }
        avisos.add(new Object[] {"nexo", t.t("realidades.ui.oficina.conjunto.onde"), true});
        // The passive note is added only when its translation exists, so argsPassivaDivergente is
        // not called otherwise.
        if (t.tem("artefatos.conjunto.divergente.passiva.desc")) {
            avisos.add(new Object[] {"nexo",
                t.t("artefatos.conjunto.divergente.passiva.desc", argsPassivaDivergente(t)), true});
        }
        // Heights are measured with the same wrap rules used for drawing, so the leftover space
        // can be shared between the notes.
        int somaH = 0;
        for (Object[] av : avisos) {
            somaH += 10 + PecasOficina.linhas(p, (String) av[1], colW - 34, LINHAS_COMO, 1.0F).size() * 9;
        }
        // respiro entre avisos: o que sobra da altura, de 4 a 12 px.
        int respiro = Math.max(4, Math.min(12, (h - 18 - somaH) / Math.max(1, avisos.size())));
        // Example for respiro: h 250 and four notes totalling 160 give (250 - 18 - 160) / 4 = 18,
        // capped to 12.
        int ly = y + 18;
        for (int i = 0; i < avisos.size(); i++) {
            Object[] av = avisos.get(i);
            String icone = (String) av[0];
            String texto = (String) av[1];
            boolean ativo = (Boolean) av[2];
            List<String> tl = PecasOficina.linhas(p, texto, colW - 34, LINHAS_COMO, 1.0F);
            int lh = 10 + tl.size() * 9;
            float casc = TemaRl.cascata(agoraMs, desde, 2 + i, poupa);
            float off = poupa ? 0.0F : (1.0F - casc) * 8.0F;
            final int lyA = ly;
            // Notes slide in sideways, each one cascade step after the one before.
            p.comAlfa(casc, () -> p.desloca(off, 0.0F, () -> {
                int cor = "coroa".equals(icone) ? (ativo ? -1325720 : -10588548)
                    : ("relogio".equals(icone) ? -7024670 : -2065153);
                p.plate(cx, lyA, colW, lh, 3, -535552470);
                p.gradH(cx + 1, lyA + 1, cx + colW / 2, lyA + lh - 1, TemaRl.alfa(cor, 0.1F), 0);
                p.fill(cx, lyA + 2, cx + 1, lyA + lh - 2, cor);
                float icx = cx + 14;
                float icy = lyA + lh / 2.0F;
                Formas.disco(p, icx, icy, 8.0F, -536209888);
                Formas.anel(p, icx, icy, 8.0F, Math.max(p.px(), 0.8F), TemaRl.alfa(cor, 0.6F));
                switch (icone) {
                    case "coroa" -> Icones.coroa(p, icx, icy, 4.2F, cor);
                    case "relogio" -> Icones.relogio(p, icx, icy, 4.6F, cor);
                    case "sem_teto" -> {
                        Formas.anel(p, icx - 2.2F, icy, 2.4F, Math.max(p.px(), 0.9F), cor);
                        Formas.anel(p, icx + 2.2F, icy, 2.4F, Math.max(p.px(), 0.9F), cor);
                    }
                    default -> Icones.gema(p, icx, icy, 4.6F, -2065153, 0.0F);
                }
                int ty = lyA + 5;
                for (String ln : tl) {
                    p.texto(ln, cx + 28, ty, "coroa".equals(icone) && ativo ? -6237 : -1774093, false, 0);
                    ty += 9;
                }
            }));
            ly += lh + respiro;
        }
        // Returns the full area height, so this tab reports no overflow and does not scroll.
        return h;
    }

    /** Aba da vitrine: cabecalho da semana com aviso e, abaixo, os itens da vitrine. */
    private int vitrine(PincelRl p, Textos t, Vistas.Oficina v, int x, int y, int w, int h, Quadro q,
            List<Alvo> alvos, long desde, long agoraMs, boolean poupa) {
        // Draws a week header with the rotation countdown and a warning, then the showcase items
        // below it: up to three as big cards, and more through grade.
        List<Vistas.ItemOficina> lista = itens(v, "vitrine");
        // cabecalho: a semana atual, quando a vitrine gira e o aviso.
        float ct = TemaRl.cascata(agoraMs, desde, 0, poupa);
        // Keeps the part after the first W of the week code, so "ab-W12" shows "12". A code
        // without W is shown whole.
        String codigo = v.semana.contains("W") ? v.semana.substring(v.semana.indexOf('W') + 1) : v.semana;
        String titulo = t.t("realidades.ui.oficina.vitrine.semana", codigo);
        Vistas.Mapa mapa = RealidadesDados.mapa();
        String gira = mapa == null || mapa.zeraEmMs <= 0L ? ""
            : t.t("realidades.ui.oficina.vitrine.gira",
                TemaRl.contagem(t, Math.max(0L, mapa.zeraEmMs - (agoraMs - mapa.chegouMs))));
        List<String> aviso = PecasOficina.linhas(p, t.t("realidades.ui.oficina.vitrine.aviso"),
            w - 22, 3, 0.75F);
        // The header grows with the warning: 11 px, plus 7 per line, plus 1, counting at least one
        // line. Example: two lines give 26.
        final int CAB = 11 + Math.max(1, aviso.size()) * 7 + 1;
        p.comAlfa(ct, () -> {
            p.plate(x, y, w, CAB, 3, -535813583);
            p.gradH(x + 1, y + 1, x + w / 2, y + CAB - 1, 649658354, 12124146);
            p.fill(x, y + 3, x + 1, y + CAB - 3, -4653070);
            Formas.losango(p, x + 9, y + 6.5F, 2.6F, 2.6F, -4653070);
            TemaRl.rotulo(p, titulo, x + 16, y + 4, -4653070, 0);
            if (!gira.isEmpty()) {
                int tw2 = TemaRl.larguraRotulo(p, gira);
                Icones.relogio(p, x + w - (tw2 + 14) + 2, y + 6.5F, 3.4F, -7561812);
                TemaRl.rotulo(p, gira, x + w - 6, y + 4, -7561812, 2);
            }
            float ay = y + 11.5F;
            for (String linha : aviso) {
                p.textoEscala(linha, x + 16, ay, 0.75F, -7561812, false, 0);
                ay += 7.0F;
            }
        });
        int yc = y + CAB + 5;
        int hc = h - CAB - 5;
        if (lista.isEmpty()) {
            vazioVitrine(p, t, x, yc, w, hc, agoraMs, desde, poupa);
            // Returns h so the empty state does not scroll.
            return h;
        }
        // ate 3 itens: cartoes grandes; acima disso, a grade.
        if (lista.size() <= 3) {
            int qtd = lista.size();
            int cw = Math.min(300, (w - (qtd - 1) * GAP) / qtd);
            int bx = x + (w - (qtd * cw + (qtd - 1) * GAP)) / 2;
            float escN = escNomes(p, t, lista, cw);
            for (int i = 0; i < qtd; i++) {
                float casc = TemaRl.cascata(agoraMs, desde, 1 + i, poupa);
                cartaoGrande(p, t, v, lista.get(i), bx + i * (cw + GAP), yc, cw, hc,
                    q, alvos, casc, agoraMs, -4653070, escN);
            }
            return h;
        }
        // For the grid, the header and its gap are added to the grid height, so the scroll covers
        // both.
        return CAB + 5 + grade(p, t, v, lista, x, yc, w, hc, q, alvos, desde, agoraMs, poupa);
    }

    /** Vitrine vazia. */
    private void vazioVitrine(PincelRl p, Textos t, int x, int y, int w, int h, long agoraMs,
            long desde, boolean poupa) {
        float casc = TemaRl.cascata(agoraMs, desde, 1, poupa);
        p.comAlfa(casc, () -> {
            Formas.losangoAro(p, x + w / 2.0F, y + h / 2.0F - 12.0F, 9.0F, 9.0F,
                1.0F, TemaRl.alfa(-4653070, 0.5F));
            p.texto(t.t("realidades.ui.oficina.vitrine.vazia"), x + w / 2.0F, y + h / 2.0F + 2.0F,
                -7561812, false, 1);
        });
    }

    /** Aba do laboratorio: faixa com os precos de MK e uma linha por prototipo, em 2 colunas. */
    private int laboratorio(PincelRl p, Textos t, Vistas.Oficina v, int x, int y, int w, int h, Quadro q,
            List<Alvo> alvos, long desde, long agoraMs, boolean poupa) {
        // Needs the Melhoria snapshot; with none, or with no MK entries, the empty message is
        // drawn. Otherwise it draws an 18 px strip with the MK II and III prices, then the
        // prototype rows in two columns, filling the left column top to bottom before the right
        // one.
        final int gap = 5;
        Vistas.Melhoria mel = PecasOficina.melhoria();
        if (mel == null || mel.mk.isEmpty()) {
            vazio(p, t, x, y, w, h, agoraMs, desde, poupa);
            return 0;
        }
        // faixa-cabecalho: MK permanente + os precos de MK II e MK III.
        float casc = TemaRl.cascata(agoraMs, desde, 0, poupa);
        p.comAlfa(casc, () -> {
            final int CAB = 18;
            p.plate(x, y, w, CAB, 3, -535162330);
            p.gradH(x + 1, y + 1, x + w / 2, y + CAB - 1, 585137407, 14712063);
            p.fill(x, y + 3, x + 1, y + CAB - 3, -2065153);
            Icones.gema(p, x + 10, y + 9, 4.5F, -2065153, 0.3F);
            TemaRl.rotulo(p, t.t("realidades.oficina.mk.nome"), x + 19, y + 3, -2065153, 0);
            // precos da direita pra esquerda: MK III, depois MK II.
            float rx = x + w - 6;
            String p3 = TemaRl.numero(mel.mk3, t.idioma());
            String p2 = TemaRl.numero(mel.mk2, t.idioma());
            String r3 = t.t("realidades.ui.oficina.mk.n", "III");
            String r2 = t.t("realidades.ui.oficina.mk.n", "II");
            // Each step moves fim left by the width just drawn plus spacing, using the width that
            // PecasOficina.preco returns.
            float fim = rx - (PecasOficina.preco(p, p3, rx, y + 5, 1.0F, -867585, 2) + 4);
            TemaRl.rotulo(p, r3, fim, y + 6, -1325720, 2);
            fim = fim - (TemaRl.larguraRotulo(p, r3) + 12);
            fim = fim - (PecasOficina.preco(p, p2, fim, y + 5, 1.0F, -867585, 2) + 4);
            TemaRl.rotulo(p, r2, fim, y + 6, Icones.corNivel(2), 2);
            // The width left between the left label and the prices goes to the permanence note,
            // which is cut to fit at scale 0.75.
            int avail = Math.round(fim - (TemaRl.larguraRotulo(p, r2) + 10) - (x + 19) - 6);
            p.textoEscala(PecasOficina.caber75(p, t.t("realidades.ui.oficina.mk.permanente"), avail),
                x + 19, y + 10.5F, 0.75F, -7561812, false, 0);
        });

        // Row order follows the key order of mel.mk.
        List<String> ks = new ArrayList<>(mel.mk.keySet());
        final int COL = 2;
        int linhas = (ks.size() + COL - 1) / COL;
        int yc = y + 18 + 4;
        int colW = (w - gap) / COL;
        // altura igual pra todas as linhas: a do maior texto de proximo nivel.
        int maxSubLin = 1;
        for (String chave : ks) {
            maxSubLin = Math.max(maxSubLin, subMk(p, t, mel, chave, colW).size());
        }
        // Example: if the tallest next-step text takes 3 lines, every row is 36 px high.
        final int RH = 22 + 7 * (maxSubLin - 1);
        for (int i = 0; i < ks.size(); i++) {
            // Column-major placement: with 5 keys linhas is 3, so keys 0 to 2 go in the left
            // column and 3 to 4 in the right.
            int coluna = i / linhas;
            int linha = i % linhas;
            int cx = x + coluna * (colW + gap);
            int ly = yc + linha * (RH + 3);
            // Rows outside the visible body are skipped. y already includes the scroll shift.
            if (ly > area[1] + area[3] || ly + RH < area[1]) continue;
            float c = TemaRl.cascata(agoraMs, desde, 1 + linha + coluna * 2, poupa);
            linhaMk(p, t, v, mel, ks.get(i), cx, ly, colW, RH, q, alvos, c, agoraMs);
        }
        // 22 px for the strip and its gap, plus each row with 3 px spacing, minus the trailing
        // gap.
        return 22 + linhas * (RH + 3) - 3;
    }

    /** Linhas do texto do proximo MK (ou do maximo) na largura da coluna. */
    private static List<String> subMk(Pincel p, Textos t, Vistas.Melhoria mel, String chave, int colW) {
        // The level is clamped to 1..3. At 3 the maximum text is used; otherwise the next numeral
        // and that step's description, empty when untranslated. The wrap width subtracts fixed
        // margins from the column, and linhaMk uses the same lines for drawing.
        int mk = Math.max(1, Math.min(3, mel.mkDe(chave)));
        String prox = mk >= 3 ? t.t("realidades.ui.oficina.mk.maximo")
            : t.t("realidades.ui.oficina.mk.proximo", PecasNexo.romano(mk + 1),
                t.ou("realidades.prototipo." + chave + ".mk" + (mk + 1), ""));
        return PecasOficina.linhas(p, prox, colW - 26 - 5 - 26 - 6, 3, 0.75F);
    }

    private void linhaMk(PincelRl p, Textos t, Vistas.Oficina v, Vistas.Melhoria mel,
            String chave, int x, int y, int w, int h, Quadro q, List<Alvo> alvos, float casc,
            long agoraMs) {
        if (casc <= 0.001F) return;
        // One row per prototype: icon, name and next-step text, with either the upgrade button and
        // its price or a MK III tag at the right. The cost comes from PecasOficina.precoMk for the
        // current level. A short balance disables the button, but the row stays hoverable and
        // clickable.
        int mk = Math.max(1, Math.min(3, mel.mkDe(chave)));
        boolean max = mk >= 3;
        int preco = PecasOficina.precoMk(mel, mk);
        String idAlvo = "of:mk:" + chave;
        boolean hover = idAlvo.equals(q.hover);
        boolean arm = idAlvo.equals(armado);
        int acento = Icones.corNivel(mk);
        boolean pobre = !max && caro(v, preco);
        // While fading in, the row is shifted by up to -8 px in x, unless motion is reduced.
        float off = p.reduzido() ? 0.0F : (1.0F - casc) * -8.0F;
        float lampejo = lampejo("mk:" + chave, agoraMs);
        // botao "Melhorar"; armado, vira "Confirmar" com o preco dentro.
        String rotulo = max ? "" : t.t("realidades.ui.oficina.mk.melhorar");
        String rotArm = t.t("realidades.ui.oficina.confirmar");
        String precoTxt = TemaRl.numero(preco, t.idioma());
        // When armed, the button grows to hold the confirm text and the price. Otherwise it fits
        // the upgrade label, at least 54 px.
        int bw = arm
            ? Math.round(p.largura(rotArm) + PecasOficina.larguraPreco(p, precoTxt, 1.0F) + 24)
            : Math.max(54, p.largura(rotulo) + 14);
        final int BH = 12;
        int bx = x + w - 5 - bw;
        int by = y + 1;

        List<String> sub = subMk(p, t, mel, chave, w);
        p.comAlfa(casc, () -> p.desloca(off, 0.0F, () -> {
            p.plate(x, y, w, h, 3, hover ? -266589640 : (max ? -534897642 : -535552470));
            p.gradH(x + 1, y + 1, x + w / 2, y + h - 1, TemaRl.alfa(acento, max ? 0.12F : 0.07F), 0);
            p.fill(x, y + 2, x + 1, y + h - 2, acento);
            if (hover || arm) p.anel(x, y, w, h, 3, TemaRl.alfa(arm ? -1325720 : acento, 0.55F));
            float icx = x + 13;
            float icy = y + h / 2.0F;
            Icones.prototipo(p, chave, mk, icx, icy, Math.min(8.0F, h * 0.34F), max ? 0.5F : (hover ? 0.35F : 0.1F));

            // a direita: botao com preco, ou etiqueta de MK III no maximo.
            float ex;
            if (max) {
                String maxRot = t.t("realidades.ui.oficina.mk.n", PecasNexo.romano(3));
                int kw = TemaRl.larguraRotulo(p, maxRot) + 16;
                int kx = x + w - 5 - kw;
                p.plate(kx, by, kw, BH, 3, -534109168);
                Icones.tique(p, kx + 6, by + BH / 2.0F, 2.8F, -1325720);
                TemaRl.rotulo(p, maxRot, kx + kw - 4, by + 3.5F, -6237, 2);
                ex = kx - 6;
            } else {
                PecasOficina.botao(p, t, bx, by, bw, BH, rotulo, preco, arm,
                    !pobre, hover ? 1.0F : 0.0F, agoraMs, -2065153);
                ex = bx - 6;
                if (!arm) {
                    float pw = PecasOficina.preco(p, TemaRl.numero(preco, t.idioma()),
                        ex, by + 2.5F, 1.0F, pobre ? -30082 : -867585, 2);
                    ex -= pw + 8;
                }
            }
            // nome cortado no espaco que sobra ate o botao.
            int tx = x + 26;
            p.texto(p.caber(t.ou("realidades.prototipo." + chave + ".nome", chave), Math.round(ex - tx)), tx, y + 3, -1774093, true, 0);
            float ty = y + 14;
            for (String ln : sub) {
                p.textoEscala(ln, tx, ty, 0.75F,
                    max ? -1325720 : -7561812, false, 0);
                ty += 7.0F;
            }
            // Level pips sit at the right edge below the button.
            PecasOficina.pips(p, x + w - 6, y + 17, mk, 2.4F);
            if (lampejo >= 0.0F) PecasOficina.lampejo(p, x, y, w, h, icx, icy, lampejo, "");
        }));

        alvo(alvos, idAlvo, x, y, w, h);
    }

    // ---- interacao ----

    @Override
    public boolean clicar(String alvo, int botao, long agoraMs) {
        // Only button 0 is handled. Ids are dispatched by prefix, and returning true consumes the
        // click.
        if (alvo == null || botao != 0) return false;
        Vistas.Oficina v = RealidadesDados.oficina();
        if (alvo.startsWith("of:aba:")) {
            // 7 is the length of of:aba:, so the rest is the tab id.
            irAba(alvo.substring(7), agoraMs);
            return true;
        }
        if (alvo.startsWith("of:nivel:")) {
            // The level number follows the last colon, so item ids that contain colons still
            // parse. 9 is the length of of:nivel:. A non-numeric level returns false and changes
            // nothing.
            int cut = alvo.lastIndexOf(':');
            String id = alvo.substring(9, cut);
            try {
                // escolher o nivel nao compra nada.
                nivelSel.put(id, Integer.parseInt(alvo.substring(cut + 1)));
            } catch (RuntimeException e) {
                return false;
            }
            // trocar o nivel desarma a compra armada desse item.
            if (armado != null && armado.equals("of:comprar:" + id)) armado = null;
            acoes.som("clique");
            return true;
        }
        if (alvo.startsWith("of:comprar:")) {
            // The id after of:comprar: (11 characters) resolves to the chosen level, so the
            // confirmed purchase is the level shown on the card.
            Vistas.ItemOficina a = ver(achar(v, alvo.substring(11)));
            if (a == null) return false;
            // indisponivel nao arma: so o som de erro.
            if (!a.disponivel) {
                armado = null;
                acoes.som("erro");
                return true;
            }
            // primeiro clique arma, o segundo compra.
            if (!alvo.equals(armado)) {
                armado = alvo;
                armadoEm = agoraMs;
                acoes.som("armar");
                return true;
            }
            armado = null;
            // Sends idCompra of the shown level, so a levelled item goes out as id_n<level>.
            acoes.pedir(Acao.COMPRAR, idCompra(a), 1, 0);
            acoes.som("compra");
            return true;
        }
        if (alvo.startsWith("of:mk:")) {
            String chave = alvo.substring(6);
            Vistas.Melhoria mel = PecasOficina.melhoria();
            if (mel == null) return false;
            // mkDe gives the current level. The price checked is precoMk at that level, the same
            // value linhaMk shows.
            int mk = mel.mkDe(chave);
            // maximo ou saldo curto: nao arma. Primeiro clique arma, o segundo melhora e
            // pede a oficina de novo.
            if (mk >= 3 || (v != null && caro(v, PecasOficina.precoMk(mel, mk)))) {
                armado = null;
                acoes.som("erro");
                return true;
            }
            if (!alvo.equals(armado)) {
                armado = alvo;
                armadoEm = agoraMs;
                acoes.som("armar");
                return true;
            }
            armado = null;
            // After MELHORAR the workshop is requested again so the new level and balance arrive
            // in a later snapshot.
            acoes.pedir(Acao.MELHORAR, chave, 0, 0);
            acoes.pedir(Acao.ABRIR, "", Aba.OFICINA.id(), 0);
            acoes.som("compra");
            return true;
        }
        // of:item:* so informa.
        return alvo.startsWith("of:item:");
    }

    @Override
    public boolean rolar(double mx, double my, double delta) {
        // Declines the wheel when nothing overflows or the pointer is outside the body. Each wheel
        // unit moves 24 px. Example: rolagem 30 and delta 2 give max(0, -18) = 0.
        if (rolagemMax <= 0) return false;
        if (mx < area[0] || mx > area[0] + area[2] || my < area[1] || my > area[1] + area[3])
            return false;
        // delta > 0 = roda pra cima = volta o conteudo.
        rolagem = (float) Math.max(0.0, Math.min(rolagemMax, rolagem - delta * 24.0));
        return true;
    }

    @Override
    public boolean tecla(int tecla, long agoraMs) {
        // The left and right arrows cycle through ABAS and wrap at both ends; adding ABAS.length
        // before subtracting keeps the index non-negative. Other keys are not consumed.
        int i = indice(aba);
        switch (tecla) {
            // setas trocam de aba.
            case GLFW.GLFW_KEY_RIGHT -> {
                irAba(ABAS[(i + 1) % ABAS.length], agoraMs);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                irAba(ABAS[(i + ABAS.length - 1) % ABAS.length], agoraMs);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public String dica(String alvo, Textos t) {
        // Builds tooltip text for the hovered id. A level pill shows the item at that level, a
        // card or buy button shows its chosen level, and an MK row gets its own summary. Any other
        // id gives no tooltip.
        if (alvo == null) return null;
        Vistas.Oficina v = RealidadesDados.oficina();
        Vistas.ItemOficina a = null;
        // pilula de nivel: a dica mostra o item naquele nivel.
        if (alvo.startsWith("of:nivel:")) {
            int cut = alvo.lastIndexOf(':');
            // An unknown item, or a level that is missing or not a number, gives no tooltip.
            Vistas.ItemOficina pai = achar(v, alvo.substring(9, cut));
            Vistas.ItemOficina niv = null;
            try {
                niv = pai == null ? null : nivel(pai, Integer.parseInt(alvo.substring(cut + 1)));
            } catch (RuntimeException ignorado) {
            }
            if (niv == null) return null;
            a = comoNivel(pai, niv);
        }
        if (a == null && (alvo.startsWith("of:item:") || alvo.startsWith("of:comprar:"))) {
            // indexOf(':', 3) finds the colon that ends of:item or of:comprar, so the rest is the
            // item id.
            a = ver(achar(v, alvo.substring(alvo.indexOf(':', 3) + 1)));
        }
        if (a == null) {
            // dica do MK: nome, nivel atual e os passos II e III.
            if (alvo.startsWith("of:mk:")) {
                String chave = alvo.substring(6);
                Vistas.Melhoria mel = PecasOficina.melhoria();
                // Without a Melhoria snapshot the level is shown as I.
                int mk = mel == null ? 1 : mel.mkDe(chave);
                StringBuilder sb = new StringBuilder(t.ou("realidades.prototipo." + chave + ".nome", chave));
                sb.append(" \u00b7 ").append(t.t("realidades.ui.oficina.mk.n", PecasNexo.romano(mk)));
                // Lists steps II and III that have a description, and marks those already reached
                // as owned.
                for (int n = 2; n <= 3; n++) {
                    String desc = t.ou("realidades.prototipo." + chave + ".mk" + n, "");
                    if (!desc.isEmpty()) {
                        sb.append('\n').append(t.t("realidades.ui.oficina.mk.n", PecasNexo.romano(n)))
                            .append(": ").append(desc).append(mk >= n ? " (" + t.t("realidades.ui.oficina.ja_tem") + ")" : "");
                    }
                }
                if (mk < 3) sb.append('\n').append(t.t("realidades.ui.oficina.dica.confirmar"));
                return sb.toString();
            }
            return null;
        }

        StringBuilder sb = new StringBuilder(nome(t, a));
        // Levelled items show the shown level and the number of levels, both as numerals.
        if (!a.niveis.isEmpty()) {
            sb.append(" \u00b7 ").append(PecasOficina.sp(t.t("realidades.ui.oficina.nivel",
                romano(a.nivel), romano(a.niveis.size()))));
        }
        String desc = desc(t, a);
        if (!desc.isEmpty()) sb.append('\n').append(desc);
        sb.append('\n').append(sistema(t, a));
        String tetoTxt = teto(t, a);
        if (!tetoTxt.isEmpty()) sb.append(" \u00b7 ").append(tetoTxt);

        if (a.pisoLendaria) sb.append('\n').append(t.t("realidades.ui.oficina.piso"));
        // Owned takes priority over unavailable. The confirm hint appears only over the buy button
        // of an available, unowned item.
        if (a.comprado) sb.append('\n').append(t.t("realidades.ui.oficina.ja_tem"));
        else if (!a.disponivel) sb.append('\n').append(motivo(t, a));
        else if (alvo.startsWith("of:comprar:")) {
            sb.append('\n').append(t.t("realidades.ui.oficina.dica.confirmar"));
        }
        // pilula de nivel: mostra o preco daquele nivel.
        if (alvo != null && alvo.startsWith("of:nivel:"))
            sb.append('\n').append(PecasOficina.sp(t.t("realidades.ui.oficina.preco_nivel",
                TemaRl.numero(a.preco, t.idioma()))));
        return sb.toString();
    }
}
