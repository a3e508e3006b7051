package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * As MARCAS da pele de uma raça: desenhos em letras colados numa FACE de uma parte da
 * skin, com uma legenda de cores ({@code cores}) e os estados ({@link SinalEstados}) em que
 * cada marca vale. Marcas na frente da cabeça formam o ROSTO; as demais, o CORPO.
 *
 * <p>A validação confere legenda, partes, faces e limites do desenho, e a MONOTONIA: subir um
 * estado nunca pode apagar um texel já aceso, salvo nos estados marcados {@code "troca": true}.</p>
 */
public final class MarcaDef {
    /** Uma marca: o desenho em letras, a face onde cola a partir de (u,v) e quando vale. */
    public record Marca(String id, String parte, String face, int u, int v, String[] desenho,
                        SinalEstados.Quando quando) {
    }

    /**
     * This shared instance has no colours and no marks. ler hands it out for a null or empty root.
     */
    public static final MarcaDef VAZIA = new MarcaDef(new JsonObject());

    /** A legenda resolvida: letra → 0xRRGGBB. Letra sem cor resolvível fica de FORA
     *  (a validação aponta o erro). */
    public final Map<Character, Integer> cores;
    /** A legenda como o arquivo escreveu. */
    private final Map<Character, String> coresTexto;
    /** As chaves da legenda que não são uma letra só, ou cujo valor não é texto. */
    private final List<String> coresRuins;
    /** Os sinais de estado que decidem quando cada marca vale. */
    public final SinalEstados estados;
    public final List<Marca> marcas;

    private MarcaDef(JsonObject raiz) {
        Map<Character, Integer> cores = new LinkedHashMap<>();
        Map<Character, String> texto = new LinkedHashMap<>();
        List<String> ruins = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : VisualArquivos.obj(raiz, "cores").entrySet()) {
            // Bad keys and non-text values land in coresRuins, never in coresTexto or cores.
            // validar then reports them as invalid.
            if (e.getKey().length() != 1 || !e.getValue().isJsonPrimitive()) {
                ruins.add(e.getKey());
                continue;
            }
            String txt = e.getValue().getAsString();
            texto.put(e.getKey().charAt(0), txt);
            Integer rgb = cor(txt);
            // A letter whose colour does not parse stays out of cores. Drawing skips it, and
            // validar reports it once.
            if (rgb != null) cores.put(e.getKey().charAt(0), rgb);
        }
        this.cores = Collections.unmodifiableMap(cores);
        this.coresTexto = texto;
        this.coresRuins = ruins;
        this.estados = SinalEstados.ler(raiz);

        List<Marca> marcas = new ArrayList<>();
        if (raiz.has("marcas") && raiz.get("marcas").isJsonArray()) {
            for (JsonElement meio : raiz.getAsJsonArray("marcas")) {
                if (!meio.isJsonObject()) continue;
                JsonObject o = meio.getAsJsonObject();
                // "em" defaults to (0,0). Fractional values are rounded.
                float[] em = VisualArquivos.vetor(o, "em", 2, new float[]{0, 0});
                List<String> desenho = new ArrayList<>();
                // "desenho" wins over "pontos". Non-text lines become empty strings. With neither
                // key the drawing is empty, and validar reports it.
                if (o.has("desenho") && o.get("desenho").isJsonArray()) {
                    for (JsonElement linha : o.getAsJsonArray("desenho"))
                        desenho.add(linha.isJsonPrimitive() ? linha.getAsString() : "");
                } else if (o.has("pontos")) {
                    desenho = dePontos(VisualArquivos.texto(o, "pontos", ""),
                            VisualArquivos.texto(o, "cor", "?"));
                }
                // The default id uses the count of marks kept so far, so skipped non-object
                // entries do not advance it.
                marcas.add(new Marca(VisualArquivos.texto(o, "id", "marca" + marcas.size()),
                        VisualArquivos.texto(o, "parte", ""), VisualArquivos.texto(o, "face", "frente"),
                        Math.round(em[0]), Math.round(em[1]), desenho.toArray(String[]::new),
                        SinalEstados.quando(o)));
            }
        }
        this.marcas = Collections.unmodifiableList(marcas);
    }

    public static MarcaDef ler(JsonObject raiz) {
        return raiz == null || raiz.size() == 0 ? VAZIA : new MarcaDef(raiz);
    }

    /** Cor da legenda: um nome fixo da paleta ({@code @...}) ou {@code #RRGGBB}; {@code null} se inválida. */
    static Integer cor(String txt) {
        if (txt == null) return null;
        // Palette names match after trimming and lowercasing. Anything else goes to Cor.hex with
        // the original text, and an IllegalArgumentException becomes null.
        String s = txt.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "@nucleo" -> 0xFFF0B0;
            case "@brasa" -> 0xFF7C34;
            case "@brasa_borda" -> 0xD8341A;
            case "@sombra" -> 0x5A1A10;
            default -> {
                try {
                    yield Cor.hex(txt);
                } catch (IllegalArgumentException e) {
                    yield null;
                }
            }
        };
    }

    /**
     * A GRADE de uma marca a partir de {@code pontos} ("x,y" separados por espaço, origem no
     * canto superior esquerdo), cada ponto pintado com a letra única {@code letra} — o resto da
     * grade é vazio ("."). Lista vazia se algum token não é "x,y" em 0..63.
     */
    static List<String> dePontos(String pontos, String letra) {
        List<String> linhas = new ArrayList<>();
        // letra must be exactly one character. Blank pontos yields one empty token, which is not
        // "x,y", so the result is an empty list.
        if (pontos == null || letra == null || letra.length() != 1) return linhas;
        List<int[]> coords = new ArrayList<>();
        int largura = 0, altura = 0;
        for (String token : pontos.trim().split("\\s+")) {
            String[] xy = token.split(",");
            if (xy.length != 2) return new ArrayList<>();
            try {
                int x = Integer.parseInt(xy[0].trim());
                int y = Integer.parseInt(xy[1].trim());
                // Example: "0,0 2,1" with letter a gives width 3 and height 2, so the lines are
                // "a.." and "..a". A repeated point just repaints the same cell.
                if (x < 0 || y < 0 || x > 63 || y > 63) return new ArrayList<>();
                coords.add(new int[]{x, y});
                largura = Math.max(largura, x + 1);
                altura = Math.max(altura, y + 1);
            } catch (NumberFormatException e) {
                return new ArrayList<>();
            }
        }
        char[][] grade = new char[altura][largura];
        for (char[] l : grade) Arrays.fill(l, '.');
        for (int[] c : coords) grade[c[1]][c[0]] = letra.charAt(0);
        for (char[] l : grade) linhas.add(new String(l));
        return linhas;
    }

    /**
     * Only '.' and space count as empty. If the legend defines either one, drawing still paints
     * it, and validar flags that letter.
     */
    private static boolean vazio(char ch) {
        return ch == '.' || ch == ' ';
    }

    public boolean temMarcas() {
        return !marcas.isEmpty();
    }

    /** Se alguma marca fica no ROSTO (a frente da cabeça). */
    public boolean temRosto() {
        return marcas.stream().anyMatch(m -> MarcaMapa.noRosto(m.parte, m.face));
    }

    /**
     * A composição do CORPO (nunca o rosto) nos {@code valores} de estado dados: cada marca que
     * vale cola na sua face, e nos pares (bracos/pernas) o segundo membro recebe o desenho
     * espelhado. ARGB numa grade 64x64 (alfa alto = marca acesa); zero onde não há marca.
     */
    public int[] corpo(int[] valores) {
        // Always a full grid, even when nothing paints. rosto, by contrast, can return null.
        int[] pintado = new int[MarcaMapa.GRADE * MarcaMapa.GRADE];
        for (Marca marca : marcas) {
            // Face marks are left to rosto, so the head front never appears here.
            if (MarcaMapa.noRosto(marca.parte, marca.face) || !estados.vale(marca.quando, valores))
                continue;
            String[] membros = MarcaMapa.membros(marca.parte);
            for (int k = 0; k < membros.length; k++) {
                int[] chapa = MarcaMapa.face(membros[k], marca.face);
                // A missing face is skipped silently here. validar reports it.
                if (chapa == null) continue;
                boolean espelhar = MarcaMapa.par(marca.parte) && k == 1; // o segundo membro do par espelha
                for (int y = 0; y < marca.desenho.length; y++) {
                    String linha = marca.desenho[y];
                    for (int x = 0; x < linha.length(); x++) {
                        Integer cor = cores.get(linha.charAt(x));
                        if (cor == null) continue;
                        int localX = marca.u + x, localY = marca.v + y;
                        // Clipping happens before mirroring, so a mirrored texel stays inside the
                        // face. On a width-4 face, x 0 becomes 3.
                        if (localX < 0 || localY < 0 || localX >= chapa[2] || localY >= chapa[3])
                            continue;
                        if (espelhar) localX = chapa[2] - 1 - localX;
                        // Later marks overwrite earlier ones at the same pixel.
                        pintado[(chapa[1] + localY) * MarcaMapa.GRADE + chapa[0] + localX] =
                                0xFF000000 | cor;
                    }
                }
            }
        }
        return pintado;
    }

    /**
     * O ROSTO (a face 8x8 da frente da cabeça) nos {@code valores} de estado dados, numa grade
     * 64x64 em que cada texel aceso cobre um bloco de {@link MarcaMapa#ROSTO_PIXEL} pixels de lado.
     * ARGB com alfa alto = marca acesa; {@code null} se nenhuma marca do rosto pinta nada.
     */
    public int[] rosto(int[] valores) {
        // The grid is allocated only when the first texel lands, so null means the face is bare.
        int[] pintado = null;
        for (Marca marca : marcas) {
            if (!MarcaMapa.noRosto(marca.parte, marca.face) || !estados.vale(marca.quando, valores))
                continue;
            for (int y = 0; y < marca.desenho.length; y++) {
                String linha = marca.desenho[y];
                for (int x = 0; x < linha.length(); x++) {
                    Integer cor = cores.get(linha.charAt(x));
                    if (cor == null) continue;
                    int localX = marca.u + x, localY = marca.v + y;
                    if (localX < 0 || localY < 0 || localX >= MarcaMapa.ROSTO || localY >= MarcaMapa.ROSTO)
                        continue;
                    if (pintado == null) pintado = new int[MarcaMapa.GRADE * MarcaMapa.GRADE];
                    // Each texel becomes an 8x8 block. Texel (2,1) covers pixels x 16..23 and y
                    // 8..15, and ROSTO × ROSTO_PIXEL fills the 64-wide grid exactly.
                    for (int sy = 0; sy < MarcaMapa.ROSTO_PIXEL; sy++)
                        for (int sx = 0; sx < MarcaMapa.ROSTO_PIXEL; sx++)
                            pintado[(localY * MarcaMapa.ROSTO_PIXEL + sy) * MarcaMapa.GRADE
                                    + localX * MarcaMapa.ROSTO_PIXEL + sx] = 0xFF000000 | cor;
                }
            }
        }
        return pintado;
    }

    /** Quantos pixels acesos (alfa diferente de zero) há numa grade; {@code 0} se nula. */
    public static int acesos(int[] pintado) {
        if (pintado == null) return 0;
        int n = 0;
        // The unsigned shift matters here. With a signed shift, alpha 0xFF would give a negative
        // value, although it still counts as nonzero.
        for (int cor : pintado) if (cor >>> 24 != 0) n++;
        return n;
    }

    /**
     * Os erros das marcas da raça {@code rotulo}: estados, cores da legenda inválidas ou
     * reservadas, marcas repetidas, partes/faces que não existem, desenhos vazios, letras fora
     * da legenda, texels fora da face e a MONOTONIA dos estados.
     */
    public List<String> validar(String rotulo) {
        List<String> erros = new ArrayList<>();
        String a = rotulo + "/marcas";
        erros.addAll(estados.validar(a));
        estados.validarVariantes(a, erros);
        for (String chave : coresRuins)
            erros.add(a + ": cor '" + chave + "' inválida"
                    + " (uma letra = \"#RRGGBB\" ou @nucleo/@brasa/@brasa_borda/@sombra)");
        for (Map.Entry<Character, String> e : coresTexto.entrySet()) {
            // A letter with an invalid colour gets only that error, and the empty, cyan and gold
            // checks are skipped for it.
            Integer rgb = cores.get(e.getKey());
            if (rgb == null) {
                erros.add(a + ": cor '" + e.getKey() + "' inválida: " + e.getValue()
                        + " (uma letra = \"#RRGGBB\" ou @nucleo/@brasa/@brasa_borda/@sombra)");
                continue;
            }
            if (vazio(e.getKey()))
                erros.add(a + ": a letra '" + e.getKey() + "' é o vazio: escolha outra");
            if (Cor.azulCiano(rgb))
                erros.add(a + ": cor '" + e.getKey() + "' " + Cor.hex(rgb)
                        + " é AZUL-CIANO (reservado à 2ª forma divina)");
            // The gold rule applies only to the label "frostdemon".
            if ("frostdemon".equals(rotulo) && Cor.dourado(rgb))
                erros.add(a + ": cor '" + e.getKey() + "' " + Cor.hex(rgb)
                        + " é DOURADO (reservado: o Clã Freeza não usa ouro)");
        }
        for (int i = 0; i < marcas.size(); i++) {
            Marca marca = marcas.get(i);
            String b = a + ": marca '" + marca.id + "'";
            // Every earlier copy adds one message, so three marks with the same id give three
            // messages.
            for (int j = 0; j < i; j++)
                if (marcas.get(j).id.equals(marca.id)) erros.add(b + " repetida");
            if (!MarcaMapa.PARTES.contains(marca.parte)) {
                erros.add(b + ": parte desconhecida '" + marca.parte + "' " + MarcaMapa.PARTES);
                // An unknown part stops the checks for this mark, since there is no face to
                // measure against.
                continue;
            }
            // For pairs only the first member's face is looked up. Every limb face is 4x12, so the
            // bounds hold for both sides.
            int[] chapa = MarcaMapa.face(MarcaMapa.membros(marca.parte)[0], marca.face);
            if (chapa == null) {
                erros.add(b + ": a parte '" + marca.parte + "' não tem a face '" + marca.face + "'");
                continue;
            }
            // Nas raças de cabeça de um texel só, só a face da frente da cabeça é aceita.
            if ("cabeca".equals(marca.parte) && !"frente".equals(marca.face)
                    && MarcaMapa.CABECA_DE_UM_TEXEL.contains(rotulo))
                erros.add(b + ": a cabeça desta raça amostra um texel só: só a face 'frente' (o plano do rosto) existe");
            estados.validarQuando(marca.quando, b, erros);
            int visto = 0;
            if (marca.desenho.length == 0) erros.add(b + ": sem 'desenho'");
            for (int y = 0; y < marca.desenho.length; y++) {
                String linha = marca.desenho[y];
                for (int x = 0; x < linha.length(); x++) {
                    char ch = linha.charAt(x);
                    if (vazio(ch)) continue;
                    // Membership is tested against the written legend. A letter with a bad colour
                    // therefore counts as seen and is not reported again for each texel.
                    if (!coresTexto.containsKey(ch)) {
                        erros.add(b + ": a letra '" + ch + "' não está em 'cores'");
                        continue;
                    }
                    visto++;
                    int localX = marca.u + x, localY = marca.v + y;
                    if (localX < 0 || localY < 0 || localX >= chapa[2] || localY >= chapa[3])
                        erros.add(b + ": o texel (" + localX + "," + localY + ") sai da face "
                                + marca.parte + "/" + marca.face + " (" + chapa[2] + "x" + chapa[3] + ")");
                }
            }
            if (visto == 0) erros.add(b + ": desenho vazio (nenhum texel aceso)");
        }
        // Nas raças de cabeça de um texel só, o texel (24,8) do corpo pinta a cabeça inteira.
        if (!marcas.isEmpty()) {
            // Index 24 + 8 * 64 = 536 is pixel (24,8), the corner of the head's back face in the
            // 64-wide grid.
            int[] padrao = estados.valores(null, null);
            if (MarcaMapa.CABECA_DE_UM_TEXEL.contains(rotulo) && corpo(padrao)[24 + 8 * 64] != 0)
                erros.add(a + ": o texel (24,8) pintaria a cabeça inteira desta raça");
            erros.addAll(monotonia(a));
        }
        return erros;
    }

    /**
     * A monotonia dos estados: para cada sinal, com os outros todos no mínimo e depois todos no
     * máximo, subir o sinal um passo não pode APAGAR um texel já aceso do corpo ou do rosto.
     * O sinal marcado {@code "troca": true} pula o teste.
     */
    private List<String> monotonia(String a) {
        List<String> erros = new ArrayList<>();
        List<SinalEstados.Def> livres = estados.defs();
        for (int i = 0; i < livres.size(); i++) {
            if (livres.get(i).troca()) continue;
            // Each signal is swept twice: once with all other signals at 0, and once with all of
            // them at their maximum.
            for (int ancora = 0; ancora < 2; ancora++) {
                int[] atual = new int[livres.size()];
                for (int j = 0; j < atual.length; j++)
                    atual[j] = ancora == 0 ? 0 : livres.get(j).max();
                int[][] antes = null;
                // Every step from 0 to max renders both body and face, and each step is compared
                // with the one before.
                for (int v = 0; v <= livres.get(i).max(); v++) {
                    atual[i] = v;
                    int[][] agora = new int[][]{corpo(atual), rosto(atual)};
                    if (antes != null) {
                        for (int k = 0; k < 2; k++) {
                            // A face grid that was null before has nothing that can be turned off.
                            if (antes[k] == null) continue;
                            for (int t = 0; t < antes[k].length; t++)
                                if (antes[k][t] != 0 && (agora[k] == null || agora[k][t] == 0)) {
                                    erros.add(a + ": o estado '" + livres.get(i).id() + "' ao subir de "
                                            + (v - 1) + " para " + v + " APAGA o texel ("
                                            + t % MarcaMapa.GRADE + "," + t / MarcaMapa.GRADE + ") do "
                                            + (k == 0 ? "corpo" : "rosto")
                                            + " (estágio não monotônico: marque \"troca\": true se for de propósito)");
                                    // Setting t past the end ends the scan, so each grid and step
                                    // yields at most one message.
                                    t = antes[k].length; // um aviso basta por grade e passo
                                }
                        }
                    }
                    antes = agora;
                }
            }
        }
        return erros;
    }

}
