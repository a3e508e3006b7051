/*
 * Parses the "corpo_hd" JSON section into immutable lists of energy groups, strokes, cores and
 * spots, plus an optional face eye, for the HD body layer. The constructor reads groups first
 * because strokes, cores and spots look up their group by id. Parse problems are not thrown; they
 * are collected in a private list while reading. validar later reports them, prefixed with the
 * scope, together with range, face and colour checks that use MarcaMapa and Cor. ler returns the
 * shared empty instance for a missing or empty object, and vale and desenha then report false.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** O "corpo_hd" do JSON: grupos de energia, traços, núcleos, manchas e o olho do rosto da camada HD. */
public final class CorpoHdDef {
    public static final String SECAO = "corpo_hd";

    public static final int GRUPOS_MAX = 4;
    public static final int NUCLEOS_MAX = 2;
    public static final int RESOLUCAO_PADRAO = 1024;
    public static final double NO_RAZAO = 1.1;

    /** Um canal de energia: o ESTADO que o carrega, a COR e, opcionalmente, tons trocados por um estado. */
    public record Grupo(String id, int estado, int cor, int sobrecarga,
            int segmentos, double pulso, int[] tons, int estadoTom, double[] pulsos) {
        /** O ÍNDICE do tom agora, dado o estado. Devolve 0 quando não há tom. */
        public int tom(int[] estados) {
            if (tons == null || estadoTom < 0 || estadoTom >= estados.length) return 0;
            return Math.max(0, Math.min(tons.length - 1, estados[estadoTom]));
        }
    }

    /** Um traço: o caminho da energia sobre uma face. */
    public record Traco(int grupo, String parte, String face, double[][] pontos,
            double de, double ate, double largura, double brilho, double noIni, double noFim,
            double halo) {}

    /** Uma MANCHA: um disco de energia numa face.
     * @param raio raio do disco, nas unidades da face. */
    public record Mancha(int grupo, String parte, String face,
            double cx, double cy, double raio, double progresso, double brilho) {}

    /** O OLHO do rosto, medido na grade 8x8 do rosto. */
    public record Olho(double cx, double cy, double largura, double altura,
            int corIris, int corMiolo, int corPupila, int corAro, int corBrilho,
            double[][][] tracos, double largTraco, int corTraco,
            int estado, int abreCom, boolean ponto) {}

    /** Um núcleo: um disco com pás que giram. */
    public record Nucleo(int grupo, String parte, String face, double cx, double cy, double raio,
            int pas, double giro) {}

    /**
     * Built from an empty object, so temArquivo is false and vale() and desenha() are false for
     * this shared instance.
     */
    public static final CorpoHdDef VAZIA = new CorpoHdDef(new JsonObject());

    public final boolean ativo;
    public final int resolucao;
    public final SinalEstados estados;
    /**
     * Eight state values used when olhoAberto is called with null. Negative entries are raised to
     * 0, entries past the eighth are ignored, and an unreadable entry stays 0 and is recorded.
     */
    public final int[] neutro;

    public final int apagada;
    /** Alfa da rede apagada. */
    public final double apagadaAlfa;
    public final int clara;
    public final int falha;
    public final int corFalha;
    public final int pico;
    public final int picoMs;
    public final List<Grupo> grupos;
    public final List<Traco> tracos;
    public final List<Nucleo> nucleos;
    public final List<Mancha> manchas;
    public final Olho olho;
    /**
     * Messages gathered during parsing. This is initialized before the constructor body runs, so
     * cor, estado, grupo, pontos and lerOlho can all add to it. It is emptied only by never being
     * created again, so validar reports each message on every call.
     */
    private final List<String> invalidos = new ArrayList<>();
    /**
     * True only when the parsed object had at least one member. It separates a real section from
     * VAZIA even when "ativo" defaults to true.
     */
    private final boolean temArquivo;

    private CorpoHdDef(JsonObject arquivo) {
        this.temArquivo = arquivo.size() > 0;
        this.ativo = VisualArquivos.bool(arquivo, "ativo", true);
        // Potência de 2
        this.resolucao = Integer.highestOneBit((int) VisualArquivos.num(arquivo, "resolucao", RESOLUCAO_PADRAO, 256, 2048));
        this.estados = SinalEstados.ler(arquivo);

        int[] n = new int[8];
        if (arquivo.has("neutro") && arquivo.get("neutro").isJsonArray()) {
            JsonArray a = arquivo.getAsJsonArray("neutro");
            for (int i = 0; i < Math.min(n.length, a.size()); i++) {
                try { n[i] = Math.max(0, a.get(i).getAsInt()); }
                catch (RuntimeException e) { invalidos.add("neutro[" + i + "] inválido"); }
            }
        }
        this.neutro = n;

        this.apagada = cor(arquivo, "apagada", 0x463726);
        this.apagadaAlfa = VisualArquivos.num(arquivo, "apagadaAlfa", 0.40, 0, 1);
        this.clara = cor(arquivo, "clara", 0xFFF3D6);

        JsonObject f = VisualArquivos.obj(arquivo, "falha");
        // When the "falha" object or its "estado" field is absent, estado() returns -1 without
        // recording anything. Later checks treat -1 as "no failure state".
        this.falha = estado(VisualArquivos.texto(f, "estado", null), "falha");
        this.corFalha = cor(f, "cor", 0xFF5A2A);

        JsonObject p = VisualArquivos.obj(arquivo, "pico");
        this.pico = estado(VisualArquivos.texto(p, "estado", null), "pico");
        // The pulse duration in milliseconds is read with a default of 550 and bounds of 150 and
        // 3000, then truncated to int.
        this.picoMs = (int) VisualArquivos.num(p, "ms", 550, 150, 3000);

        // Groups must be parsed and assigned before strokes, cores and spots. grupo() reads
        // this.grupos, which would still be null if these blocks were reordered.
        List<Grupo> gr = new ArrayList<>();
        if (arquivo.has("grupos") && arquivo.get("grupos").isJsonArray()) {
            for (JsonElement el : arquivo.getAsJsonArray("grupos")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // A group without "id" gets "g" plus its position among the groups accepted so
                // far. For example, the third accepted group becomes "g2".
                String id = VisualArquivos.texto(o, "id", "g" + gr.size());
                String est = VisualArquivos.texto(o, "estado", null);
                // A blank or missing state name gives -1, meaning the group is not tied to any
                // state.
                int e = est == null || est.isBlank() ? -1 : estado(est, "grupo " + id);

                int[] tons = null;
                if (o.has("tons") && o.get("tons").isJsonArray()) {
                    JsonArray ta = o.getAsJsonArray("tons");
                    tons = new int[ta.size()];
                    for (int i = 0; i < tons.length; i++) {
                        // A tone that fails to parse is recorded and left as 0 in its slot, so the
                        // array keeps one entry per JSON element.
                        try { tons[i] = Cor.hex(ta.get(i).getAsString()); }
                        catch (RuntimeException ex) { invalidos.add("grupo " + id + ": tom " + i + " inválido"); }
                    }
                }
                String tomPor = VisualArquivos.texto(o, "tomPor", null);
                // Without "tomPor", the tones follow the group's own state. If both are absent,
                // eTom is -1, and tom() always returns 0.
                int eTom = tomPor == null || tomPor.isBlank() ? e : estado(tomPor, "grupo " + id + " (tomPor)");
                double[] pulsos = null;
                if (o.has("pulsos") && o.get("pulsos").isJsonArray()) {
                    JsonArray pa = o.getAsJsonArray("pulsos");
                    pulsos = new double[pa.size()];
                    for (int i = 0; i < pulsos.length; i++) {
                        // Each pulse is clamped to the range 0 to 4; unreadable pulses stay 0 and
                        // are recorded.
                        try { pulsos[i] = Math.max(0, Math.min(4, pa.get(i).getAsDouble())); }
                        catch (RuntimeException ex) { invalidos.add("grupo " + id + ": pulso " + i + " inválido"); }
                    }
                }

                // When "cor" is missing, the first tone becomes the group colour, and 0xFFB347 is
                // used only when there are no tones.
                int corG = cor(o, "cor", tons != null && tons.length > 0 ? tons[0] : 0xFFB347);
                gr.add(new Grupo(id, e, corG,
                        (int) VisualArquivos.num(o, "sobrecarga", 0, 0, 16),
                        (int) VisualArquivos.num(o, "segmentos", 0, 0, 8),
                        VisualArquivos.num(o, "pulso", 0.8, 0, 4), tons, eTom, pulsos));
            }
        }
        this.grupos = Collections.unmodifiableList(gr);

        List<Traco> tr = new ArrayList<>();
        if (arquivo.has("tracos") && arquivo.get("tracos").isJsonArray()) {
            for (JsonElement el : arquivo.getAsJsonArray("tracos")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                double[][] pontos = pontos(o);
                double largura = VisualArquivos.num(o, "largura", 0.16, 0.04, 1.5);
                // "no" põe um nó no início, no fim ou em ambos os extremos do traço.
                String no = VisualArquivos.texto(o, "no", "").trim();
                // "ambos" sets both flags. Any other non-empty value is recorded below and then
                // behaves like no node.
                boolean iniNo = "inicio".equals(no) || "ambos".equals(no);
                boolean fimNo = "fim".equals(no) || "ambos".equals(no);
                if (!no.isEmpty() && !iniNo && !fimNo) {
                    invalidos.add("nó '" + no + "' inválido (inicio, fim ou ambos)");
                }
                // The default node radius scales with the stroke width. For example, a width of
                // 0.16 gives 0.176 before the bounds of 0.06 to 0.6 are applied.
                double noRaio = VisualArquivos.num(o, "noRaio", largura * NO_RAZAO, 0.06, 0.6);
                tr.add(new Traco(grupo(VisualArquivos.texto(o, "grupo", null)),
                        VisualArquivos.texto(o, "parte", ""), VisualArquivos.texto(o, "face", "frente"),
                        pontos, VisualArquivos.num(o, "de", 0, 0, 1), VisualArquivos.num(o, "ate", 1, 0, 1),
                        largura, VisualArquivos.num(o, "brilho", 0.7, 0, 3),
                        iniNo ? noRaio : 0, fimNo ? noRaio : 0,
                        // Sem o campo "halo", o traço fica sem halo.
                        o.has("halo") ? VisualArquivos.num(o, "halo", 0.3, 0.1, 3) : 0));
            }
        }
        this.tracos = Collections.unmodifiableList(tr);

        List<Nucleo> nu = new ArrayList<>();
        if (arquivo.has("nucleos") && arquivo.get("nucleos").isJsonArray()) {
            for (JsonElement el : arquivo.getAsJsonArray("nucleos")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // Without "centro", the core sits at the face origin (0, 0).
                float[] c = VisualArquivos.vetor(o, "centro", 2, new float[]{0, 0});
                nu.add(new Nucleo(grupo(VisualArquivos.texto(o, "grupo", null)),
                        VisualArquivos.texto(o, "parte", ""), VisualArquivos.texto(o, "face", "frente"),
                        c[0], c[1], VisualArquivos.num(o, "raio", 1.2, 0.3, 4),
                        (int) VisualArquivos.num(o, "pas", 3, 0, 8),
                        VisualArquivos.num(o, "giro", 2.0, -12, 12)));
            }
        }
        this.nucleos = Collections.unmodifiableList(nu);

        List<Mancha> mn = new ArrayList<>();
        if (arquivo.has("manchas") && arquivo.get("manchas").isJsonArray()) {
            for (JsonElement el : arquivo.getAsJsonArray("manchas")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                float[] c = VisualArquivos.vetor(o, "centro", 2, new float[]{0, 0});
                mn.add(new Mancha(grupo(VisualArquivos.texto(o, "grupo", null)),
                        VisualArquivos.texto(o, "parte", ""), VisualArquivos.texto(o, "face", "frente"),
                        c[0], c[1], VisualArquivos.num(o, "raio", 0.40, 0.06, 2),
                        VisualArquivos.num(o, "de", 0, 0, 1),
                        VisualArquivos.num(o, "brilho", 0.8, 0, 3)));
            }
        }
        this.manchas = Collections.unmodifiableList(mn);
        // The eye is read last; its errors go to the same message list as the rest.
        this.olho = lerOlho(arquivo);
    }

    /** O olho: no objeto "rosto", em "olho". Sem "rosto", não há olho (null). */
    private Olho lerOlho(JsonObject arquivo) {
        // A "rosto" object without "olho" still produces an eye, built from the defaults of an
        // empty object.
        if (!arquivo.has("rosto") || !arquivo.get("rosto").isJsonObject()) return null;
        JsonObject r = arquivo.getAsJsonObject("rosto");
        JsonObject o = VisualArquivos.obj(r, "olho");

        // Default eye centre (4, 1.55) on the 8x8 face grid.
        float[] c = VisualArquivos.vetor(o, "centro", 2, new float[]{4, 1.55f});
        // Traços do rosto: listas de pontos [x, y]; os de menos de 2 pontos ficam de fora.
        List<double[][]> lt = new ArrayList<>();
        if (r.has("tracos") && r.get("tracos").isJsonArray()) {
            for (JsonElement te : r.getAsJsonArray("tracos")) {
                // Any malformed point, including one with fewer than two numbers, drops the whole
                // face stroke and records one message.
                try {
                    JsonArray pa = te.getAsJsonArray();
                    double[][] pts = new double[pa.size()][];
                    for (int i = 0; i < pts.length; i++) {
                        JsonArray pt = pa.get(i).getAsJsonArray();
                        pts[i] = new double[]{pt.get(0).getAsDouble(), pt.get(1).getAsDouble()};
                    }
                    // Strokes with fewer than two points are dropped without any message.
                    if (pts.length >= 2) lt.add(pts);
                } catch (RuntimeException e) { invalidos.add("rosto: traço inválido"); }
            }
        }
        String est = VisualArquivos.texto(o, "estado", null);
        String onde = VisualArquivos.texto(o, "abreCom", null);
        String forma = VisualArquivos.texto(o, "forma", "amendoa").trim();
        // An unknown shape is recorded and then drawn as an almond, because only "ponto" sets the
        // flag.
        if (!forma.equals("amendoa") && !forma.equals("ponto")) {
            invalidos.add("rosto.olho: forma '" + forma + "' inválida (amendoa ou ponto)");
        }
        return new Olho(c[0], c[1],
                VisualArquivos.num(o, "largura", 1.7, 0.3, 6), VisualArquivos.num(o, "altura", 0.8, 0.1, 4),
                cor(o, "iris", 0xFF7C34), cor(o, "miolo", 0xFFF0B0),
                cor(o, "pupila", 0x1A0606), cor(o, "aro", 0x3A1A26), cor(o, "brilho", 0xFF9A40),
                lt.toArray(new double[0][][]),
                VisualArquivos.num(r, "largura", 0.14, 0.03, 1), cor(r, "cor", 0xD9D43A),
                est == null || est.isBlank() ? -1 : estado(est, "rosto.olho"),
                onde == null || onde.isBlank() ? -1 : estado(onde, "rosto.olho (abreCom)"),
                forma.equals("ponto"));
    }

    /** Se o olho está aberto nestes estados (sem estados, os do {@code neutro}). Sem o olho no arquivo: sempre não. */
    public boolean olhoAberto(int[] estadosAtuais) {
        // The raw values, or neutro when null, pass through estados.deCrus before indexing. The
        // eye is open when either its own state or its "abreCom" state is above 0 there.
        if (olho == null) return false;
        int[] e = estados.deCrus(estadosAtuais != null ? estadosAtuais : neutro, null);
        return (olho.estado >= 0 && e[olho.estado] > 0)
                || (olho.abreCom >= 0 && e[olho.abreCom] > 0);
    }

    public static CorpoHdDef ler(JsonObject arquivo) {
        // Null and empty objects share VAZIA, so they never produce messages.
        if (arquivo == null || arquivo.size() == 0) return VAZIA;
        return new CorpoHdDef(arquivo);
    }

    public boolean vale() { return temArquivo && ativo; }
    /**
     * Drawing also needs at least one stroke, core, spot or eye; groups alone draw nothing.
     */
    public boolean desenha() {
        return vale() && (!tracos.isEmpty() || !nucleos.isEmpty() || !manchas.isEmpty() || olho != null);
    }

    // Cor em hex; ausente ou inválida, fica o padrão.
    private int cor(JsonObject o, String chave, int dflt) {
        String s = VisualArquivos.texto(o, chave, null);
        if (s == null) return dflt;
        try { return Cor.hex(s); }
        catch (IllegalArgumentException e) { invalidos.add("cor '" + chave + "' inválida: " + s); return dflt; }
    }

    /**
     * Looks up a trimmed state name in the declared states. A missing name is recorded with its
     * location ("onde"), and the negative index is still returned to the caller.
     */
    private int estado(String nome, String onde) {
        if (nome == null || nome.isBlank()) return -1;
        int i = estados.indice(nome.trim());
        if (i < 0) invalidos.add(onde + ": estado '" + nome + "' não está em 'estados'");
        return i;
    }

    /** O índice do grupo pelo id; 0 quando falta ou não existe. */
    private int grupo(String id) {
        if (id == null) { invalidos.add("traço/núcleo sem 'grupo'"); return 0; }
        for (int i = 0; i < grupos.size(); i++) {
            if (grupos.get(i).id.equals(id.trim())) return i;
        }
        invalidos.add("grupo '" + id + "' não está em 'grupos'");
        return 0;
    }

    private double[][] pontos(JsonObject o) {
        if (!o.has("pontos") || !o.get("pontos").isJsonArray()) return new double[0][];
        JsonArray a = o.getAsJsonArray("pontos");
        double[][] p = new double[a.size()][];
        for (int i = 0; i < p.length; i++) {
            try {
                JsonArray pt = a.get(i).getAsJsonArray();
                p[i] = new double[]{pt.get(0).getAsDouble(), pt.get(1).getAsDouble()};
                // NaN or infinite coordinates are turned into an exception so that they take the
                // same recording path as malformed points.
                if (!Double.isFinite(p[i][0]) || !Double.isFinite(p[i][1])) throw new IllegalArgumentException();
            } catch (RuntimeException e) {
                invalidos.add("ponto " + i + " inválido num traço");
                // A bad point becomes (0, 0) instead of being removed, so the array keeps the same
                // length and indices as the JSON.
                p[i] = new double[]{0, 0};
            }
        }
        return p;
    }

    /**
     * Builds every message with the prefix "scope/corpo_hd". Parse messages come first, then the
     * state definitions' own checks, then counts, spots, groups, strokes, cores, failure state and
     * eye.
     */
    public List<String> validar(String escopo) {
        List<String> r = new ArrayList<>();
        String base = escopo + "/" + SECAO;
        for (String a : invalidos) r.add(base + ": " + a);
        r.addAll(estados.validar(base));

        if (grupos.size() > GRUPOS_MAX) r.add(base + ": " + grupos.size()
                + " grupos (o programa tem 4 canais)");
        if (nucleos.size() > NUCLEOS_MAX) r.add(base + ": " + nucleos.size()
                + " núcleos (no máximo 2)");
        // Drawable elements with no groups at all would all fall back to group 0, which would not
        // exist.
        if ((!tracos.isEmpty() || !nucleos.isEmpty() || !manchas.isEmpty()) && grupos.isEmpty()) {
            r.add(base + ": traços sem 'grupos'");
        }

        for (int mi = 0; mi < manchas.size(); mi++) {
            Mancha m = manchas.get(mi);
            String at = base + ": mancha " + mi;
            if (!MarcaMapa.PARTES.contains(m.parte)) {
                r.add(at + ": parte desconhecida '" + m.parte + "'"); continue;
            }
            // Face dimensions come from the first member of the part; f[2] and f[3] are the face
            // width and height.
            int[] f = MarcaMapa.face(MarcaMapa.membros(m.parte)[0], m.face);
            if (f == null) {
                r.add(at + ": a parte '" + m.parte + "' não tem a face '" + m.face + "'"); continue;
            }
            // This case adds a message but does not skip the remaining bounds check.
            if (MarcaMapa.noRosto(m.parte, m.face)) {
                r.add(at + ": a frente da cabeça é o plano do rosto (a camada HD não desenha lá)");
            }
            if (foraDaFace(new double[]{m.cx, m.cy}, m.raio, f)) {
                r.add(at + ": o disco sai da face " + m.parte + "/" + m.face);
            }
        }

        for (int gi = 0; gi < grupos.size(); gi++) {
            Grupo g = grupos.get(gi);
            // Compares only with earlier groups, so an id used three times reports once for the
            // second copy and twice for the third.
            for (int i = 0; i < gi; i++) {
                if (grupos.get(i).id.equals(g.id)) r.add(base + ": grupo '" + g.id + "' repetido");
            }
            if (Cor.azulCiano(g.cor)) r.add(base + ": grupo '" + g.id + "' " + Cor.hex(g.cor)
                    + " é AZUL-CIANO (reservado à 2ª forma divina)");
            // Para "frostdemon", o dourado não é aceito.
            if ("frostdemon".equals(escopo) && Cor.dourado(g.cor)) {
                r.add(base + ": grupo '" + g.id + "' é DOURADO (o Clã Freeza não usa ouro)");
            }
            // Os tons do grupo passam pelas mesmas regras de cor do grupo.
            if (g.tons != null) {
                // Tone count must be 1 to 4; an empty "tons" array is reported here.
                if (g.tons.length == 0 || g.tons.length > 4) {
                    r.add(base + ": grupo '" + g.id + "' com " + g.tons.length + " tons (1 a 4)");
                }
                if (g.estadoTom < 0) r.add(base + ": grupo '" + g.id + "' com tons sem estado (o do grupo ou tomPor)");
                for (int tno : g.tons) {
                    if (Cor.azulCiano(tno)) r.add(base + ": grupo '" + g.id + "' tom " + Cor.hex(tno) + " é AZUL-CIANO");
                    if ("frostdemon".equals(escopo) && Cor.dourado(tno)) {
                        r.add(base + ": grupo '" + g.id + "' tom " + Cor.hex(tno) + " é DOURADO (o Clã Freeza não usa ouro)");
                    }
                }
            }
            // Pulses are paired with tones by position, so the lengths must match, and pulses
            // without tones are always reported.
            if (g.pulsos != null && (g.tons == null || g.pulsos.length != g.tons.length)) {
                r.add(base + ": grupo '" + g.id + "': um pulso por tom");
            }
            // Overload is compared only when the group has a state; the limit is that state
            // definition's max().
            if (g.sobrecarga > 0 && g.estado >= 0
                    && g.sobrecarga > estados.defs().get(g.estado).max()) {
                r.add(base + ": grupo '" + g.id + "' com sobrecarga " + g.sobrecarga
                        + " além do máximo do estado");
            }
        }
        for (int ti = 0; ti < tracos.size(); ti++) {
            Traco t = tracos.get(ti);
            String at = base + ": traço " + ti;
            if (!MarcaMapa.PARTES.contains(t.parte)) {
                r.add(at + ": parte desconhecida '" + t.parte + "'"); continue;
            }
            int[] f = MarcaMapa.face(MarcaMapa.membros(t.parte)[0], t.face);
            if (f == null) {
                r.add(at + ": a parte '" + t.parte + "' não tem a face '" + t.face + "'"); continue;
            }
            if (MarcaMapa.noRosto(t.parte, t.face)) {
                r.add(at + ": a frente da cabeça é o plano do rosto (a camada HD não desenha lá)");
            }
            if (t.pontos.length < 2) r.add(at + ": precisa de 2 pontos ou mais");
            // Only the first out-of-range point is reported, and coordinates may exceed the face
            // by up to 0.01.
            for (double[] pt : t.pontos) {
                if (pt[0] < -0.01 || pt[1] < -0.01
                        || pt[0] > f[2] + 0.01 || pt[1] > f[3] + 0.01) {
                    r.add(at + ": ponto (" + pt[0] + "," + pt[1] + ") fora da face "
                            + t.parte + "/" + t.face + " (" + f[2] + "x" + f[3] + ")");
                    break;
                }
            }
            // Node checks need a first and last point, so strokes with fewer than two points skip
            // them.
            if (t.pontos.length >= 2) {
                if (t.noIni > 0 && foraDaFace(t.pontos[0], t.noIni, f)) {
                    r.add(at + ": o nó do começo sai da face " + t.parte + "/" + t.face);
                }
                if (t.noFim > 0 && foraDaFace(t.pontos[t.pontos.length - 1], t.noFim, f)) {
                    r.add(at + ": o nó do fim sai da face " + t.parte + "/" + t.face);
                }
            }
        }
        for (int i = 0; i < nucleos.size(); i++) {
            Nucleo n = nucleos.get(i);
            int[] f = MarcaMapa.face(MarcaMapa.membros(n.parte)[0], n.face);
            // O núcleo só vale numa face existente de uma parte sem par.
            if (f == null || MarcaMapa.par(n.parte)) {
                r.add(base + ": núcleo " + i + ": a face " + n.parte + "/" + n.face
                        + " não serve (uma face só, sem par)"); continue;
            }
            // The whole disc, centre plus or minus radius, must fit the face. For example, centre
            // (1, 1) with radius 1.2 fails, since 1 - 1.2 = -0.2 is below -0.01.
            if (n.cx - n.raio < -0.01 || n.cy - n.raio < -0.01
                    || n.cx + n.raio > f[2] + 0.01 || n.cy + n.raio > f[3] + 0.01) {
                r.add(base + ": núcleo " + i + " sai da face " + n.parte + "/" + n.face);
            }
        }
        // falha is an index from estado(), so a non-negative value is a valid position in
        // estados.defs().
        if (falha >= 0 && !estados.defs().get(falha).troca()) {
            r.add(base + ": a falha precisa de um estado de troca (bit)");
        }

        if (olho != null) {
            // Horizontally the eye spans half its width on each side, and vertically a full height
            // on each side. For the defaults, x runs from 3.15 to 4.85 and y from 0.75 to 2.35.
            if (olho.cx - olho.largura / 2 < 0 || olho.cx + olho.largura / 2 > 8.0
                    || olho.cy - olho.altura < 0 || olho.cy + olho.altura > 8.0) {
                r.add(base + ": o olho do rosto sai da grade do rosto (8x8)");
            }
            for (double[][] tr : olho.tracos) {
                for (double[] pt : tr) {
                    // One message per face stroke at most, because the scan stops at its first
                    // point outside 0 to 8.
                    if (pt[0] < 0 || pt[1] < 0 || pt[0] > 8.0 || pt[1] > 8.0) {
                        r.add(base + ": traço do rosto fora da grade"); break;
                    }
                }
            }
            // Only the iris, core, highlight and face-stroke colours are checked for the reserved
            // cyan.
            for (int c : new int[]{olho.corIris, olho.corMiolo, olho.corBrilho, olho.corTraco}) {
                if (Cor.azulCiano(c)) r.add(base + ": o rosto com " + Cor.hex(c) + " AZUL-CIANO");
            }
        }
        return r;
    }

    /** Se o disco de centro c e raio dado sai da face (com folga de 0.01). */
    private static boolean foraDaFace(double[] c, double raio, int[] f) {
        // Uses the same 0.01 tolerance as the other face checks. For example, centre (0.3, 1) with
        // radius 0.4 gives 0.3 - 0.4 = -0.1, so the disc is outside.
        return c[0] - raio < -0.01 || c[1] - raio < -0.01
                || c[0] + raio > f[2] + 0.01 || c[1] + raio > f[3] + 0.01;
    }
}
