package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Projeto de cabelo: uma base de camadas compartilhada pelos enquadramentos,
 * com regra opcional por enquadramento ({@link FormaRegra}).
 *
 * <p>Compatibilidade: {@link Nbt} guarda as chaves que este build não conhece,
 * e os recursos usados ficam listados em {@link #exigidos}.
 */
public final class CabeloProjeto {

    /**
     * Load caps each list to these limits and drops the extra entries. For example, a palette list
     * of 20 keeps only its first 16 colours.
     */
    public static final int MAX_PALETA = 16;
    public static final int MAX_CAMADAS = 8;
    public static final int MAX_GRUPOS = 32;
    public static final int MAX_FIOS = 160;
    public static final int MAX_ACESSORIOS = 24;
    public static final int MAX_NOME = 32;

    /** Offset somado ao id do fio para o id do seu gêmeo espelhado. */
    public static final int ESPELHO = 1_048_576;

    /** Capacidades que este build gera/entende. */
    public static final Set<String> RECURSOS =
            Set.of("raizLivre", "gradiente", "acessorios", "brilho", "fisicaFio", "formasLivres");

    /**
     * These are the top-level keys that save writes. Load sets aside any other key as unknown, so
     * a new key added to save must also be listed here.
     */
    static final Set<String> CHAVES = Set.of("f", "n", "pl", "cg", "cm", "ac", "fm", "rq", "e");

    public String nome = "Meu cabelo";

    /** Paleta de cor do cabelo. */
    public final List<Integer> paleta = new ArrayList<>();
    /** Cor-base global do cabelo. */
    public int corGlobal = 0x1A1A1A;
    /** Base compartilhada pelos enquadramentos. */
    public final List<Camada> camadas = new ArrayList<>();
    public final List<Acessorio> acessorios = new ArrayList<>();
    /** Regra por slot: chave do slot -> regra. Ausente = AUTO. */
    public final Map<String, FormaRegra> formas = new LinkedHashMap<>();
    /** Capacidades exigidas: declaradas (vindas do import) + as que o projeto usa. */
    public final Set<String> exigidos = new LinkedHashSet<>();
    public boolean careca;

    /**
     * Holds the unknown top-level keys from the loaded tag. Save starts from this tag, so those
     * keys are written back out.
     */
    CompoundTag resto = new CompoundTag();

    public static final class Camada {
        public int id;
        public String nome = "Camada";
        public boolean oculta;
        public boolean travada;
        /** Índice na paleta do projeto, -1 = nenhum. */
        public int corPaleta = -1;
        public final List<Grupo> grupos = new ArrayList<>();

        CompoundTag resto = new CompoundTag();
        /**
         * Same rule as the project keys: every key written by save must appear here.
         */
        static final Set<String> CHAVES = Set.of("i", "n", "h", "l", "pc", "g");

        public Camada(int id, String nome) {
            this.id = id;
            this.nome = nome;
        }

        CompoundTag save() {
            var t = Nbt.base(resto);
            t.m_128405_("i", id);
            t.m_128359_("n", nome);
            if (oculta) t.m_128379_("h", true);
            if (travada) t.m_128379_("l", true);
            // Written only when a palette index is set. Load reads it back with bounds 0 to 15,
            // which matches MAX_PALETA.
            if (corPaleta >= 0) t.m_128344_("pc", (byte) corPaleta);
            var l = new ListTag();
            for (Grupo g : grupos) {
                l.add(g.save());
            }
            t.m_128365_("g", l);
            return t;
        }

        static Camada load(CompoundTag t) {
            var c = new Camada(t.m_128451_("i"), Nbt.s(t, "n", "Camada", MAX_NOME));
            c.resto = Nbt.resto(t, CHAVES);
            c.oculta = t.m_128471_("h");
            c.travada = t.m_128471_("l");
            c.corPaleta = t.m_128441_("pc") ? Nbt.i(t, "pc", -1, 0, 15) : -1;
            // 10 = tipo compound
            var l = t.m_128437_("g", 10);
            // Groups past MAX_GRUPOS are dropped on load.
            for (int i = 0; i < l.size() && i < MAX_GRUPOS; i++) {
                c.grupos.add(Grupo.load(l.m_128728_(i)));
            }
            return c;
        }
    }

    /** Agrupamento de fios da mesma camada. */
    public static final class Grupo {
        public int id;
        public String nome = "Grupo";
        /** Gera o gêmeo espelhado em X de cada fio fora do centro. */
        public boolean simetrico;
        public boolean oculto;
        public final List<Fio> fios = new ArrayList<>();

        CompoundTag resto = new CompoundTag();
        /**
         * Every key written by save must appear here.
         */
        static final Set<String> CHAVES = Set.of("i", "n", "s", "h", "fs");

        public Grupo(int id, String nome) {
            this.id = id;
            this.nome = nome;
        }

        CompoundTag save() {
            var t = Nbt.base(resto);
            t.m_128405_("i", id);
            t.m_128359_("n", nome);
            if (simetrico) t.m_128379_("s", true);
            if (oculto) t.m_128379_("h", true);
            var l = new ListTag();
            for (Fio f : fios) {
                l.add(f.save());
            }
            t.m_128365_("fs", l);
            return t;
        }

        static Grupo load(CompoundTag t) {
            var g = new Grupo(t.m_128451_("i"), Nbt.s(t, "n", "Grupo", MAX_NOME));
            g.resto = Nbt.resto(t, CHAVES);
            g.simetrico = t.m_128471_("s");
            g.oculto = t.m_128471_("h");
            var l = t.m_128437_("fs", 10);
            for (int i = 0; i < l.size() && i < MAX_FIOS; i++) {
                g.fios.add(Fio.load(l.m_128728_(i)));
            }
            return g;
        }
    }

    static ListTag saveCamadas(List<Camada> cs) {
        var l = new ListTag();
        for (Camada c : cs) {
            l.add(c.save());
        }
        return l;
    }

    static List<Camada> loadCamadas(ListTag l) {
        var out = new ArrayList<Camada>();
        // Layers past MAX_CAMADAS are dropped on load.
        for (int i = 0; i < l.size() && i < MAX_CAMADAS; i++) {
            out.add(Camada.load(l.m_128728_(i)));
        }
        return out;
    }

    // ---- resolução ----------------------------------------------------------

    /** A forma do slot, ou {@code null} quando é a base (BASE não tem override). */
    public FormaRegra forma(HairStyleSlot slot) {
        // BASE never consults formas, so any rule stored under its key has no effect.
        return slot == HairStyleSlot.BASE ? null : formas.get(slot.getCodeKey());
    }

    public FormaRegra formaOuPadrao(HairStyleSlot slot) {
        FormaRegra f = forma(slot);
        if (f != null) return f;
        // A new AUTO rule is built on each call and is not put in formas, so changes made to it
        // are not kept.
        var auto = new FormaRegra();
        auto.modo = FormaRegra.Modo.AUTO;
        return auto;
    }

    /** As camadas que o slot mostra: a base, ou as devolvidas pela forma manual. */
    public List<Camada> camadasDe(HairStyleSlot slot) {
        FormaRegra f = forma(slot);
        // MANUAL returns the rule's own list, so edits to it touch only that slot. Any other mode,
        // or no rule at all, yields the shared base list.
        return f != null && f.modo == FormaRegra.Modo.MANUAL ? f.camadas : camadas;
    }

    /** Fio renderizável com a camada e o grupo de origem; {@code gemeo} marca a cópia espelhada. */
    public record FioNaCamada(Fio fio, Camada camada, Grupo grupo, boolean gemeo) {}

    /**
     * Todos os fios visíveis de um slot, já com os gêmeos do grupo simétrico
     * (ids somados a {@link #ESPELHO}).
     */
    public List<FioNaCamada> fiosVisiveis(HairStyleSlot slot) {
        var out = new ArrayList<FioNaCamada>();
        for (Camada c : camadasDe(slot)) {
            if (c.oculta) continue;
            for (Grupo g : c.grupos) {
                if (g.oculto) continue;
                for (Fio f : g.fios) {
                    if (!f.geo.isVisible()) continue;
                    out.add(new FioNaCamada(f, c, g, false));
                    // Fios within 0.05 of X = 0 get no twin, the same band tornarSimetrico
                    // ignores. Twins are rebuilt on every call and never stored. For example, id
                    // 1000 gets twin id 1,049,576.
                    if (g.simetrico && Math.abs(f.rx) > 0.05f) {
                        out.add(new FioNaCamada(f.espelhado(f.id + ESPELHO), c, g, true));
                    }
                }
            }
        }
        return out;
    }

    /** Próximo id livre de fio (conta a base e as camadas das formas — ids saem únicos). */
    public int novoIdFio() {
        // Starting at 999 makes the first id 1000, even in an empty project.
        int max = 999;
        for (List<Camada> lista : List.of(camadas)) {
            for (Camada c : lista) {
                for (Grupo g : c.grupos) {
                    for (Fio f : g.fios) max = Math.max(max, f.id);
                }
            }
        }
        // Form layers are counted too, so a new id never repeats one used by a MANUAL override.
        for (FormaRegra fr : formas.values()) {
            for (Camada c : fr.camadas) {
                for (Grupo g : c.grupos) {
                    for (Fio f : g.fios) max = Math.max(max, f.id);
                }
            }
        }
        return max + 1;
    }

    /** Acha um fio pelo id na base. */
    public Fio acharFio(int id) {
        // Only base layers are searched; a fio that exists only in a form layer gives null.
        for (Camada c : camadas) {
            for (Grupo g : c.grupos) {
                for (Fio f : g.fios) {
                    if (f.id == id) return f;
                }
            }
        }
        return null;
    }

    /** Cor resolvida de um campo de cor (paleta vence o literal; negativo = padrão). */
    public int resolveCor(int paletaIdx, int literal, int padrao) {
        // An index outside the palette falls through to the literal. For example, index 5 with a
        // 3-entry palette uses the literal. The top byte is always cleared.
        if (paletaIdx >= 0 && paletaIdx < paleta.size()) return paleta.get(paletaIdx) & 0xFFFFFF;
        if (literal >= 0) return literal & 0xFFFFFF;
        return padrao & 0xFFFFFF;
    }

    /** Capacidades que o projeto exige e este build não entende. */
    public List<String> recursosDesconhecidos() {
        var out = new ArrayList<String>();
        for (String r : exigidos) {
            if (!RECURSOS.contains(r)) out.add(r);
        }
        return out;
    }

    /** Recomputa {@link #exigidos} a partir do que o projeto de fato usa. */
    public void marcarRecursos() {
        // Only the capabilities this build covers are cleared, so unknown ones declared by an
        // import stay listed and are saved again.
        exigidos.removeIf(RECURSOS::contains); // tira os que este build cobre
        boolean livre = false;
        boolean grad = false;
        boolean brilho = false;
        boolean fis = false;
        // Base layers and the layers of MANUAL form overrides are scanned here.
        for (Camada c : camadasComFormasManuais()) {
            for (Grupo g : c.grupos) {
                for (Fio f : g.fios) {
                    grad |= !f.gradiente.isEmpty();
                    brilho |= f.brilho > 0;
                    fis |= !f.fisica.padrao();
                    // Any fio at all in the scanned layers marks raizLivre.
                    livre = true;
                }
            }
        }
        if (livre) exigidos.add("raizLivre");
        if (grad) exigidos.add("gradiente");
        if (brilho) exigidos.add("brilho");
        if (fis) exigidos.add("fisicaFio");
        if (!acessorios.isEmpty()) exigidos.add("acessorios");
        for (String k : formas.keySet()) {
            // A form key that matches no HairStyleSlot code key requires formasLivres.
            if (HairStyleSlotPorChave.de(k) == null) { exigidos.add("formasLivres"); break; }
        }
    }

    /** A base seguida das camadas de cada forma MANUAL. */
    private List<Camada> camadasComFormasManuais() {
        var out = new ArrayList<Camada>(camadas);
        for (FormaRegra fr : formas.values()) {
            if (fr.modo == FormaRegra.Modo.MANUAL) out.addAll(fr.camadas);
        }
        return out;
    }

    // ---- I/O ----------------------------------------------------------------

    public CompoundTag save() {
        var t = Nbt.base(resto);
        t.m_128359_("f", "dmzp");
        t.m_128359_("n", nome);
        if (!paleta.isEmpty()) {
            var l = new ListTag();
            // Colours are stored as 24-bit RGB with the top byte cleared.
            for (int c : paleta) l.add(IntTag.m_128679_(c & 0xFFFFFF));
            t.m_128365_("pl", l);
        }
        t.m_128405_("cg", corGlobal & 0xFFFFFF);
        if (careca) t.m_128379_("e", true);
        t.m_128365_("cm", saveCamadas(camadas));
        if (!acessorios.isEmpty()) {
            var l = new ListTag();
            for (Acessorio a : acessorios) l.add(a.save());
            t.m_128365_("ac", l);
        }
        if (!formas.isEmpty()) {
            var fm = new CompoundTag();
            for (var e : formas.entrySet()) {
                fm.m_128365_(e.getKey(), e.getValue().save());
            }
            t.m_128365_("fm", fm);
        }
        if (!exigidos.isEmpty()) {
            var l = new ListTag();
            for (String r : exigidos) l.add(StringTag.m_129297_(r));
            t.m_128365_("rq", l);
        }
        return t;
    }

    public static CabeloProjeto load(CompoundTag t) {
        var p = new CabeloProjeto();
        // Keys outside CHAVES are kept so the next save writes them back.
        p.resto = Nbt.resto(t, CHAVES);
        p.nome = Nbt.s(t, "n", "Meu cabelo", MAX_NOME);
        // tipos de tag: 3 = int, 8 = string, 10 = compound
        var pl = t.m_128437_("pl", 3);
        for (int i = 0; i < pl.size() && i < MAX_PALETA; i++) {
            p.paleta.add(pl.m_128763_(i) & 0xFFFFFF);
        }
        // A negative result falls back to 0x1A1A1A, the same value as the field default.
        int cg = Nbt.cor(t, "cg");
        p.corGlobal = cg >= 0 ? cg : 0x1A1A1A;
        p.careca = t.m_128471_("e");
        p.camadas.addAll(loadCamadas(t.m_128437_("cm", 10)));
        var ac = t.m_128437_("ac", 10);
        for (int i = 0; i < ac.size() && i < MAX_ACESSORIOS; i++) {
            p.acessorios.add(Acessorio.load(ac.m_128728_(i)));
        }
        var fm = t.m_128469_("fm");
        int n = 0;
        for (String k : fm.m_128431_()) {
            // At most 16 keys are examined. Non-compound entries still count toward that limit and
            // are then skipped. Keys are cut by Nbt.limpa to 24.
            if (n++ >= 16) break;
            if (fm.m_128425_(k, 10)) {
                p.formas.put(Nbt.limpa(k, 24), FormaRegra.load(fm.m_128469_(k)));
            }
        }
        ListTag rq = t.m_128437_("rq", 8);
        // At most 32 requirement strings are read, each cut to 32.
        for (int i = 0; i < rq.size() && i < 32; i++) {
            p.exigidos.add(Nbt.limpa(rq.m_128778_(i), 32));
        }
        return p;
    }

    /** Busca do slot pela chave de código. */
    static final class HairStyleSlotPorChave {
        static HairStyleSlot de(String k) {
            // Returns null when no slot has the key, which is what marcarRecursos tests for.
            for (HairStyleSlot s : HairStyleSlot.values()) {
                if (s.getCodeKey().equals(k)) return s;
            }
            return null;
        }
    }
}
