package com.dragonminez.champions.rostos.camadas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class CamadasConjunto {

    /**
     * The position in this array is the slot index stored in a cell. Index 0 is never mapped to a
     * colour, because the parsers start at 1, so 0 can keep meaning an empty pixel.
     */
    public static final String[] SLOTS = {
            "transparente", "tinta", "esclera", "esclera_sombra", "iris", "iris_sombra", "iris_luz",
            "pupila", "brilho", "sobrancelha", "sobrancelha_sombra", "aro", "pele_linha",
            "boca_dentro", "dente", "lingua", "veia", "suor", "pele", "dente_sombra",
            "lingua_sombra", "boca_fundo", "pele_sombra", "corpo2", "corpo3"};

    /**
     * These are indices into SLOTS, not cell columns. TINTA and IRIS are both 1 but mean different
     * things.
     */
    public static final int TINTA = 1, PUPILA = 7, ARO = 11, PELE = 18;
    /** índices das camadas (colunas) de um quadro */
    public static final int ESCLERA = 0, IRIS = 1, LINHAS = 2, SOBRANCELHA = 3, EXTRAS = 4, CELULAS = 5;

    /**
     * The sparse pixels of one cell. idx holds y*cel+x positions in ascending order and val holds,
     * at the same position, either a slot index or an ARGB value that is never 0.
     */
    public static final class Celula {
        private static int contador;
        public final int id;
        public final int[] idx, val;

        Celula(int[] idx, int[] val) {
            this.idx = idx;
            this.val = val;
            // The counter is shared by every set and guarded by the class lock, so ids stay unique
            // when sets load on several threads.
            synchronized (Celula.class) {
                id = ++contador;
            }
        }

        public boolean vazia() {
            return idx.length == 0;
        }
    }

    public static final class Quadro {
        public final int id;
        public final Celula[] cel = new Celula[CELULAS];
        public Celula iris;

        Quadro(int id) {
            this.id = id;
        }
    }

    public static final class Expressao {
        public final String id;
        public final Quadro[] linhas = new Quadro[3];

        Expressao(String id) {
            this.id = id;
        }
    }

    public static final class Transicao {
        public final String de, para;
        public final Quadro[] quadros;

        Transicao(String de, String para, Quadro[] q) {
            this.de = de;
            this.para = para;
            quadros = q;
        }
    }

    public final String id;
    public final int cel;
    public int cursoX = 4, cursoY = 2;
    public double quadro = 0.07;
    public final Map<String, Expressao> expressoes = new LinkedHashMap<>();
    public final List<Transicao> transicoes = new ArrayList<>();
    /** a BOCA — cada estilo traz as bocas paradas e (opcional) os quadros de
     * transição entre pares de bocas */
    public static final class EstiloBoca {
        public final String id;
        public final Map<String, Celula> bocas = new LinkedHashMap<>();
        final Map<String, Celula[]> transicoes = new HashMap<>();

        EstiloBoca(String id) {
            this.id = id;
        }

        /**
         * @return os quadros de {a → b} na ordem (null se não há/são a mesma boca) — o par
         *     (b → a) sai na ordem reversa
         */
        public Celula[] transicao(String a, String b) {
            // The forward key "a__b" is tried before the reversed one.
            if (a == null || b == null || a.equals(b)) return null;
            Celula[] q = transicoes.get(a + "__" + b);
            if (q != null) return q;
            q = transicoes.get(b + "__" + a);
            if (q == null) return null;
            Celula[] r = new Celula[q.length];
            for (int i = 0; i < r.length; i++) r[i] = q[r.length - 1 - i];
            return r;
        }
    }

    public final Map<String, EstiloBoca> bocaEstilos = new LinkedHashMap<>();
    public String bocaOsso;
    public final List<String> bocasAbertas = new ArrayList<>();
    public String bocaMeio;
    public final Map<String, String> bocaPadrao = new HashMap<>();
    public final Map<Integer, Integer> slotDaCor = new HashMap<>();
    private int proximoId;

    /**
     * a FORMA DE NARIZ: cada tipo tem seus quadros e a linha do FUNDO do desenho por coluna
     * (-1 onde a coluna está vazia)
     */
    public static final class Nariz {
        public final String tipo;
        public final Map<String, Celula> quadros = new LinkedHashMap<>();
        final int[] fundo;

        Nariz(String tipo, int cel) {
            this.tipo = tipo;
            fundo = new int[cel];
            Arrays.fill(fundo, -1);
        }
    }

    public final Map<String, Nariz> narizes = new LinkedHashMap<>();
    public final Map<String, String> narizPadrao = new HashMap<>(); // expressão → quadro
    /** se o nariz sobe para não ser coberto pela boca */
    boolean narizSobe;
    int narizFolga = 2; // pixels de folga entre o fundo do nariz e o topo da boca
    final Set<String> narizIgnora = new HashSet<>(); // bocas que nunca levantam o nariz
    private final Map<String, Integer> subidas = new ConcurrentHashMap<>();

    /** cada tipo de nariz a sua forma */
    public Nariz nariz(int noseType) {
        // Types are keyed by the decimal string of noseType.
        return narizes.isEmpty() ? null : narizes.get(String.valueOf(noseType));
    }

    /**
     * a forma da expressão (pelo padrão), senão o primeiro quadro — null se
     * não há formas
     */
    public Celula narizQuadro(Nariz n, String expressao) {
        if (n == null || n.quadros.isEmpty()) return null;
        String q = expressao == null ? null : narizPadrao.get(expressao);
        Celula c = q == null ? null : n.quadros.get(q);
        // The fallback is the first frame in insertion order.
        return c != null ? c : n.quadros.values().iterator().next();
    }

    /**
     * a SUBIDA do nariz por este estilo: o quanto o nariz tem que subir para não
     * encostar na boca mais alta do estilo (paradas + quadros de transição)
     */
    public int subirNariz(Nariz n, EstiloBoca eb) {
        if (n == null || eb == null || !narizSobe) return 0;
        // Cached per nose type and style in this set. The values depend on narizFolga and
        // narizIgnora, which are only set while loading.
        return subidas.computeIfAbsent(n.tipo + "|" + eb.id, k -> {
            int s = 0;
            for (Map.Entry<String, Celula> e : eb.bocas.entrySet())
                if (!narizIgnora.contains(e.getKey())) s = Math.max(s, subida(n, e.getValue()));
            for (Map.Entry<String, Celula[]> e : eb.transicoes.entrySet()) {
                // A name containing "__" splits into more than two parts, and then the ignore list
                // is not applied to that pair.
                String[] par = e.getKey().split("__");
                // as bocas ignoradas valem nos dois sentidos do par
                if (par.length == 2 && (narizIgnora.contains(par[0]) || narizIgnora.contains(par[1])))
                    continue;
                for (Celula q : e.getValue()) s = Math.max(s, subida(n, q));
            }
            return s;
        });
    }

    /**
     * topo[x] is the highest row of the mouth in column x. The result is how far the nose must
     * rise to leave narizFolga empty rows. Example: fundo 70, folga 2, topo 72 gives 70+2+1-72 =
     * 1. After rising by 1 the nose ends on row 69, leaving rows 70 and 71 free. The result is
     * never negative.
     */
    private int subida(Nariz n, Celula boca) {
        int[] topo = new int[cel];
        Arrays.fill(topo, Integer.MAX_VALUE);
        // só a metade de baixo da célula conta, e a PELE da boca não
        for (int k = 0; k < boca.idx.length; k++) {
            int i = boca.idx[k], x = i % cel, y = i / cel;
            // Mouth pixels in the upper half of the cell never count.
            if (y >= cel / 2 && boca.val[k] != PELE && y < topo[x]) topo[x] = y;
        }
        int s = 0;
        for (int x = 0; x < cel; x++) {
            if (topo[x] == Integer.MAX_VALUE) continue;
            for (int d = -1; d <= 1; d++) { // compara também as colunas vizinhas
                int xx = x + d;
                if (xx < 0 || xx >= cel || n.fundo[xx] < 0) continue;
                s = Math.max(s, n.fundo[xx] + narizFolga + 1 - topo[x]);
            }
        }
        return s;
    }

    private CamadasConjunto(String id, int cel) {
        this.id = id;
        this.cel = cel;
    }

    public Expressao expressao(String id) {
        return expressoes.get(id);
    }

    /**
     * a transição já no sentido pedido — a reversa são os mesmos quadros em ordem inversa
     */
    public Quadro[] transicao(String a, String b) {
        // The first matching entry in list order wins, checking both directions. An earlier
        // reversed entry therefore beats a later forward one. The forward case returns the stored
        // array itself, while the reversed case returns a new array.
        for (Transicao t : transicoes) {
            if (t.de.equals(a) && t.para.equals(b)) return t.quadros;
            if (t.de.equals(b) && t.para.equals(a)) {
                Quadro[] r = new Quadro[t.quadros.length];
                for (int i = 0; i < r.length; i++) r[i] = t.quadros[r.length - 1 - i];
                return r;
            }
        }
        return null;
    }

    public boolean bocaAberta(String b) {
        return b != null && bocasAbertas.contains(b);
    }

    public static CamadasConjunto ler(String id, JsonObject j, Leitor leitor) throws Exception {
        // cel must be a power of two from 16 to 512. For example 96 is rejected because it has two
        // set bits.
        int cel = j.has("celula") ? j.get("celula").getAsInt() : 128;
        if (cel < 16 || cel > 512 || Integer.bitCount(cel) != 1)
            throw new IllegalArgumentException("celula deve ser potência de 2 (16..512): " + cel);
        CamadasConjunto c = new CamadasConjunto(id, cel);
        String pasta = j.get("textura").getAsString();
        if (j.has("curso")) {
            JsonArray a = j.getAsJsonArray("curso");
            c.cursoX = a.get(0).getAsInt();
            c.cursoY = a.get(1).getAsInt();
        }
        // The frame duration is clamped to at least 0.02.
        if (j.has("quadro")) c.quadro = Math.max(0.02, j.get("quadro").getAsDouble());

        JsonObject slots = j.getAsJsonObject("slots");
        for (int s = 1; s < SLOTS.length; s++) {
            if (slots.has(SLOTS[s]))
                c.slotDaCor.put(Integer.parseInt(slots.get(SLOTS[s]).getAsString().substring(1), 16) & 0xFFFFFF, s);
        }

        for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("expressoes").entrySet()) {
            Imagem im = leitor.ler(pasta + e.getValue().getAsString());
            // Keys are lowercased, so the "neutro" check below also accepts "Neutro" in the json.
            Expressao x = new Expressao(e.getKey().toLowerCase(Locale.ROOT));
            for (int r = 0; r < 3; r++) {
                x.linhas[r] = c.quadro(im, r);
                // iris vazia HERDA a iris da primeira linha
                x.linhas[r].iris = x.linhas[r].cel[IRIS].vazia() && r > 0
                        ? x.linhas[0].cel[IRIS] : x.linhas[r].cel[IRIS];
            }
            c.expressoes.put(x.id, x);
        }
        if (!c.expressoes.containsKey("neutro"))
            throw new IllegalArgumentException("o conjunto " + id + " não tem a expressão neutro");

        if (j.has("transicoes")) for (JsonElement el : j.getAsJsonArray("transicoes")) {
            JsonObject o = el.getAsJsonObject();
            Imagem im = leitor.ler(pasta + o.get("arquivo").getAsString());
            // Each row of the sheet is one frame. Leftover pixel rows below the last full cell are
            // ignored, and a sheet shorter than cel gives zero frames.
            int n = im.h() / cel;
            Quadro[] q = new Quadro[n];
            for (int r = 0; r < n; r++) {
                q[r] = c.quadro(im, r);
                q[r].iris = q[r].cel[IRIS];
            }
            c.transicoes.add(new Transicao(o.get("de").getAsString(), o.get("para").getAsString(), q));
        }

        // a BOCA: compartilhada (e em cache) quando o conjunto a aponta por json; senão
        // lida do próprio conjunto
        if (j.has("bocas") && j.getAsJsonObject("bocas").has("json")) {
            String jp = j.getAsJsonObject("bocas").get("json").getAsString();
            CamadasConjunto bc;
            // The cut cells depend on the cell size and the slot colours, so both are in the key.
            String chave = jp + "|" + cel + "|" + new TreeMap<>(c.slotDaCor);
            // Lookup and insertion are each done under the class lock, the same lock limparCache
            // uses.
            synchronized (CamadasConjunto.class) { bc = BOCAS_CACHE.get(chave); }
            if (bc == null) {
                JsonObject bj = leitor.json(jp);
                bc = new CamadasConjunto(jp, cel);
                bc.slotDaCor.putAll(c.slotDaCor);
                lerBocas(bc, bj.getAsJsonObject("bocas"), bj.get("textura").getAsString(), leitor);
                if (bj.has("osso")) bc.bocaOsso = bj.get("osso").getAsString();
                synchronized (CamadasConjunto.class) { BOCAS_CACHE.put(chave, bc); }
            }
            c.bocaEstilos.putAll(bc.bocaEstilos);
            c.bocasAbertas.addAll(bc.bocasAbertas);
            c.bocaPadrao.putAll(bc.bocaPadrao);
            c.bocaMeio = bc.bocaMeio;
            c.bocaOsso = bc.bocaOsso;
        } else if (j.has("bocas")) lerBocas(c, j.getAsJsonObject("bocas"), pasta, leitor);

        if (j.has("narizes") && j.getAsJsonObject("narizes").has("json")) {
            String np = j.getAsJsonObject("narizes").get("json").getAsString();
            CamadasConjunto nc;
            // Nose and mouth sets share one cache. As with the mouths, the cell size and the slot
            // colours are in the key.
            String chave = np + "|" + cel + "|" + new TreeMap<>(c.slotDaCor);
            synchronized (CamadasConjunto.class) { nc = BOCAS_CACHE.get(chave); }
            if (nc == null) {
                nc = new CamadasConjunto(np, cel);
                nc.slotDaCor.putAll(c.slotDaCor);
                lerNarizes(nc, leitor.json(np), leitor);
                synchronized (CamadasConjunto.class) { BOCAS_CACHE.put(chave, nc); }
            }
            c.narizes.putAll(nc.narizes);
            c.narizPadrao.putAll(nc.narizPadrao);
            c.narizSobe = nc.narizSobe;
            c.narizFolga = nc.narizFolga;
            c.narizIgnora.addAll(nc.narizIgnora);
        }
        return c;
    }

    // cache por json apontado (vários conjuntos podem usar o mesmo jogo de bocas ou narizes)
    private static final Map<String, CamadasConjunto> BOCAS_CACHE = new HashMap<>();

    private static void lerNarizes(CamadasConjunto c, JsonObject j, Leitor leitor) throws Exception {
        if (j.has("slots")) {
            JsonObject slots = j.getAsJsonObject("slots");
            for (int s = 1; s < SLOTS.length; s++)
                if (slots.has(SLOTS[s]))
                    c.slotDaCor.put(Integer.parseInt(slots.get(SLOTS[s]).getAsString().substring(1), 16) & 0xFFFFFF, s);
        }
        JsonArray quadros = j.getAsJsonArray("quadros"), tipos = j.getAsJsonArray("tipos");
        // "nativo": uma imagem por tipo, convertida em célula
        if (j.has("nativo")) { lerNarizesNativos(c, j, leitor); return; }
        Imagem im = leitor.ler(j.get("textura").getAsString() + j.get("arquivo").getAsString());
        // In the nose sheet, row r is a type and column k is a frame.
        for (int r = 0; r < tipos.size(); r++) {
            Nariz n = new Nariz(tipos.get(r).getAsString(), c.cel);
            for (int k = 0; k < quadros.size(); k++) {
                Celula cl = c.celula(im, k, r);
                n.quadros.put(quadros.get(k).getAsString(), cl);
                // a linha mais baixa do desenho em cada coluna
                for (int i : cl.idx)
                    n.fundo[i % c.cel] = Math.max(n.fundo[i % c.cel], i / c.cel);
            }
            c.narizes.put(n.tipo, n);
        }
        lerPadraoPosicao(c, j);
    }

    private static void lerNarizesNativos(CamadasConjunto c, JsonObject j, Leitor leitor) throws Exception {
        String pasta = j.get("textura").getAsString(), nome = j.get("nativo").getAsString();
        boolean centro = j.has("centralizar") && j.get("centralizar").getAsBoolean();
        // Slot 12 is pele_linha and slot 22 is pele_sombra. A slot missing from slotDaCor leaves
        // its key at 0, and pixels of that band are then dropped.
        int cel = c.cel, tinta = 0, linha = 0, sombra = 0;
        // as cores dos slots tinta, pele_linha e pele_sombra
        for (Map.Entry<Integer, Integer> e : c.slotDaCor.entrySet()) {
            if (e.getValue() == TINTA) tinta = e.getKey();
            if (e.getValue() == 12) linha = e.getKey();
            if (e.getValue() == 22) sombra = e.getKey();
        }
        JsonArray tipos = j.getAsJsonArray("tipos");
        for (int r = 0; r < tipos.size(); r++) {
            String tipo = tipos.get(r).getAsString();
            Imagem im;
            try { im = leitor.ler(pasta + nome.replace("%s", tipo)); }
            // sem imagem, o tipo fica sem nariz
            catch (Exception falta) { continue; }
            // Example: an image 128 wide gives k=2, with cel=128. sx then runs from 16 to
            // 16+127*16/128 = 31, so the 16×16 square at (16,16) is stretched onto the cell.
            int k = Math.max(1, im.w() / 64);
            int[] argb = new int[cel * cel];
            int x0 = cel, x1 = -1;
            // amostra o quadrado de 8k×8k a partir de (8k, 8k) e classifica cada pixel
            // opaco pela luminância: escuro → tinta, médio → linha, claro → sombra
            for (int y = 0; y < cel; y++) for (int x = 0; x < cel; x++) {
                int sx = 8 * k + x * 8 * k / cel, sy = 8 * k + y * 8 * k / cel;
                if (sx >= im.w() || sy >= im.h()) continue;
                int p = im.argb()[sy * im.w() + sx];
                if (p >>> 24 < 128) continue;
                int l = ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) / 3;
                int chave = l < 100 ? tinta : l < 176 ? linha : l < 230 ? sombra : 0;
                if (chave == 0) continue;
                // Written as opaque RGB so that celula maps it back to the slot through slotDaCor.
                argb[y * cel + x] = 0xFF000000 | chave;
                x0 = Math.min(x0, x); x1 = Math.max(x1, x);
            }
            // A type with no classified pixel gets no nose.
            if (x1 < 0) continue;
            // Only horizontal centring. Example: cel=128, x0=50, x1=69 gives round(64-60) = 4
            // columns to the right. Pixels pushed past the edges are dropped.
            int dx = centro ? (int) Math.round(cel / 2.0 - (x0 + x1 + 1) / 2.0) : 0;
            if (dx != 0) {
                int[] m = new int[cel * cel];
                for (int i = 0; i < m.length; i++) {
                    int xx = i % cel + dx;
                    if (argb[i] != 0 && xx >= 0 && xx < cel) m[i - i % cel + xx] = argb[i];
                }
                argb = m;
            }
            Nariz n = new Nariz(tipo, cel);
            Celula cl = c.celula(new Imagem(cel, cel, argb), 0, 0);
            n.quadros.put("neutro", cl);
            for (int i : cl.idx) n.fundo[i % cel] = Math.max(n.fundo[i % cel], i / cel);
            c.narizes.put(tipo, n);
        }
        lerPadraoPosicao(c, j);
    }

    private static void lerPadraoPosicao(CamadasConjunto c, JsonObject j) {
        if (j.has("padrao"))
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("padrao").entrySet())
                c.narizPadrao.put(e.getKey(), e.getValue().getAsString());
        if (j.has("posicao")) {
            JsonObject p = j.getAsJsonObject("posicao");
            c.narizSobe = p.has("subir") && p.get("subir").getAsBoolean();
            // The gap is clamped to at least 0. narizSobe is false unless "subir" is present and
            // true.
            if (p.has("folga")) c.narizFolga = Math.max(0, p.get("folga").getAsInt());
            if (p.has("ignorar")) for (JsonElement el : p.getAsJsonArray("ignorar"))
                c.narizIgnora.add(el.getAsString());
        }
    }

    private static void lerBocas(CamadasConjunto c, JsonObject b, String pasta, Leitor leitor) throws Exception {
        JsonArray ordem = b.getAsJsonArray("ordem");
        if (b.has("abertas")) for (JsonElement el : b.getAsJsonArray("abertas"))
            c.bocasAbertas.add(el.getAsString());
        if (b.has("meio")) c.bocaMeio = b.get("meio").getAsString();
        if (b.has("padrao"))
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("padrao").entrySet())
                c.bocaPadrao.put(e.getKey(), e.getValue().getAsString());
        // Without "quadros", the transition sheets are not read at all.
        int n = b.has("quadros") ? b.get("quadros").getAsInt() : 0;
        // quantas transições cabem em cada linha da folha de transições
        int porLinha = b.has("porLinha") ? Math.max(1, b.get("porLinha").getAsInt()) : 1;
        JsonArray pares = b.has("pares") ? b.getAsJsonArray("pares") : new JsonArray();
        for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("estilos").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            EstiloBoca eb = new EstiloBoca(e.getKey());
            Imagem im = leitor.ler(pasta + o.get("arquivo").getAsString());
            for (int i = 0; i < ordem.size(); i++)
                eb.bocas.put(ordem.get(i).getAsString(), c.celula(im, i, 0));
            // cada par ocupa n células seguidas, na ordem de "pares"
            if (o.has("transicoes") && n > 0) {
                Imagem it = leitor.ler(pasta + o.get("transicoes").getAsString());
                for (int r = 0; r < pares.size(); r++) {
                    JsonArray par = pares.get(r).getAsJsonArray();
                    Celula[] q = new Celula[n];
                    for (int k = 0; k < n; k++)
                        q[k] = c.celula(it, (r % porLinha) * n + k, r / porLinha);
                    // A repeated pair overwrites the earlier one.
                    eb.transicoes.put(par.get(0).getAsString() + "__" + par.get(1).getAsString(), q);
                }
            }
            c.bocaEstilos.put(eb.id, eb);
        }
    }

    private Quadro quadro(Imagem im, int linha) {
        // proximoId is per set and unsynchronized, unlike the Celula ids.
        Quadro q = new Quadro(proximoId++);
        for (int k = 0; k < CELULAS; k++) q.cel[k] = celula(im, k, linha);
        return q;
    }

    /** recorta a célula (col, linha): cor de slot → índice do slot, o resto mantém o ARGB */
    Celula celula(Imagem im, int col, int linha) {
        int[] r = new int[cel * cel];
        int n = 0;
        int x0 = col * cel, y0 = linha * cel;
        if (x0 + cel > im.w() || y0 + cel > im.h())
            throw new IllegalArgumentException("folha pequena para a célula " + col + "," + linha);
        for (int y = 0; y < cel; y++) for (int x = 0; x < cel; x++) {
            int p = im.argb()[(y0 + y) * im.w() + x0 + x];
            if (p >>> 24 == 0) continue;
            // só pixels totalmente opacos viram slot pela cor
            Integer s = p >>> 24 == 255 ? slotDaCor.get(p & 0xFFFFFF) : null;
            r[y * cel + x] = s != null ? s : p;
            n++;
        }
        int[] idx = new int[n], val = new int[n];
        int k = 0;
        // 0 marks an empty pixel. Every stored value is nonzero, so this pass finds exactly the n
        // counted pixels.
        for (int i = 0; i < r.length; i++) if (r[i] != 0) {
            idx[k] = i;
            val[k] = r[i];
            k++;
        }
        return new Celula(idx, val);
    }

    /** um valor sem bits de alpha é índice de slot */
    public static boolean ehSlot(int v) {
        return v != 0 && (v & 0xFF000000) == 0;
    }

    public interface Leitor {
        Imagem ler(String caminho) throws Exception;

        /** lê o json apontado por um conjunto (bocas ou narizes compartilhados) */
        default JsonObject json(String caminho) throws Exception {
            throw new UnsupportedOperationException(caminho);
        }
    }

    /** esvazia o cache de bocas e narizes compartilhados */
    public static synchronized void limparCache() {
        BOCAS_CACHE.clear();
    }

    public record Imagem(int w, int h, int[] argb) {
    }
}
