package com.dragonminez.champions.divino.visual.dragao;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A se&ccedil;&atilde;o {@code "dragao"} do sprite: forma, cores, tempos, LOD e a
 * passiva do drag&atilde;o 3D, e as camadas 2D que ele substitui.
 *
 * <p>A leitura &eacute; frouxa: um campo errado cai no padr&atilde;o e vira um
 * aviso em {@link #validar(String, List)}, nunca uma exce&ccedil;&atilde;o.
 */
public final class DragaoDeusDef {

    /** Chave da section {@code "dragao"} dentro do sprite do drag&atilde;o. */
    public static final String SECAO = "dragao";

    /** Textura base do corpo. */
    public static final String TEXTURA_PADRAO = "dragonminez:textures/divino/sinal/namekian_dragao.png";
    /** Textura de luz padr&atilde;o. */
    public static final String TEXTURA_LUZ_PADRAO = "dragonminez:textures/divino/sinal/namekian_dragao_luz.png";

    /** Camadas do sprite que o drag&atilde;o 3D SUBSTITUI. */
    public static final List<String> SUBSTITUI_PADRAO =
            List.of("dragao", "desejo", "poder", "guarda");

    /** Paletas padr&atilde;o da passiva, mais baixa primeiro. */
    public static final List<String> PALETAS_PADRAO = List.of(
            "dragonminez:textures/divino/sinal/namekian_dragao_ouro1.png",
            "dragonminez:textures/divino/sinal/namekian_dragao_ouro2.png");

    // -- liga/desliga ---------------------------------------------------
    public final boolean ativo;
    /** Corpo base. */
    public final String textura;
    /** Textura de luz. */
    public final String texturaLuz;
    /** Camadas 2D que ele toma conta (ver {@link #substitui(String)}). */
    public final List<String> substitui;

    // -- o desenho -------------------------------------------------------
    /** {@code -1} = lado esquerdo, {@code 1} = lado direito. */
    public final int lado;
    public final double raio;       // raio das voltas
    public final double voltas;     // quantas voltas
    /** Raio da Guarda; n&atilde;o pode passar de {@link #raio}. */
    public final double raioGuarda;
    public final double grossura;   // grossura do corpo
    public final double cabeca;     // escala da cabe&ccedil;a
    public final double alturaCabeca;
    public final double topo;       // topo das voltas
    public final double base;

    // -- as quatro cores do corpo ----------------------------------------
    public final int dorso;
    public final int flanco;
    public final int ventre;
    public final int borda;

    // -- as quatro cores de ENERGIA (nunca azul-ciano: isso &eacute; a 2&ordf; forma) --
    public final int brilho;
    public final int ouro;
    public final int ouroClaro;
    public final int brasa;

    // -- olhos, boca e chifre ---------------------------------------------
    public final int olhos;
    public final int boca;
    public final int chifre;

    // -- o tempo, em milissegundos ---------------------------------------
    public final int entradaMs;
    public final int materializaMs;
    public final int saidaMs;
    /** Dura&ccedil;&atilde;o do rugido. */
    public final int rugidoMs;
    public final int rugidoMin;
    public final int rugidoMax;

    // -- o LOD -----------------------------------------------------------
    public final double lodPerto;
    public final double lodMeio;

    // -- dono visto ------------------------------------------------------
    /** Valor para o pr&oacute;prio dono. */
    public final double donoProprio;
    /** Valor para os outros jogadores. */
    public final double donoOutros;

    // -- a passiva -------------------------------------------------------
    public final boolean passivaAtiva;
    /** Paletas do corpo, mais baixa primeiro (escamas de ouro → drag&atilde;o de ouro). */
    public final List<String> paletas;
    /** Tamanhos que trocam a paleta, um degrau por paleta, em ordem crescente. */
    public final int[] degraus;
    public final int ondaPaletaMs;
    /** Raios por orbe (oito orbes); n&atilde;o podem decrescer. */
    public final int[] raiosPorOrbe;
    public final int raiosPico;
    public final int raiosCeu;
    public final int raioVidaMin, raioVidaMax, raioPausa;
    public final double raioNucleo, raioBrilho;
    /** Cor do raio. Azul-ciano ESTA PROIBIDO. */
    public final int corRaio;
    /** Intensidade do ouro da passiva, de 0 a 1. */
    public final double ouroVeu;

    /** Problemas achados na leitura. */
    private final List<String> invalidos = new ArrayList<>();

    /** Padr&atilde;o, lido de um objeto vazio. */
    public static final DragaoDeusDef PADRAO = new DragaoDeusDef(new JsonObject());

    /**
     * Runs once during class initialization to build PADRAO, so SUBSTITUI_PADRAO and
     * PALETAS_PADRAO must stay declared above PADRAO or addAll would get null. The invalidos list
     * is already set before this body runs, which cor and inteiros rely on.
     */
    private DragaoDeusDef(JsonObject d) {
        ativo = VisualArquivos.bool(d, "ativo", true);
        textura = VisualArquivos.texto(d, "textura", TEXTURA_PADRAO);
        texturaLuz = VisualArquivos.texto(d, "texturaLuz", TEXTURA_LUZ_PADRAO);

        List<String> sub = new ArrayList<>();
        // A given array fully replaces the defaults. An empty array therefore replaces no layer,
        // and validar then warns about the missing 'dragao'.
        if (d.has("substitui") && d.get("substitui").isJsonArray()) {
            com.google.gson.JsonArray arr = d.getAsJsonArray("substitui");
            for (com.google.gson.JsonElement el : arr) {
                try {
                    // Non-primitive elements are skipped silently, and names are trimmed before
                    // matching.
                    if (el.isJsonPrimitive()) sub.add(el.getAsString().trim());
                } catch (RuntimeException ignored) {
                }
            }
        } else {
            sub.addAll(SUBSTITUI_PADRAO);
        }
        substitui = Collections.unmodifiableList(sub);

        String ladoTxt = VisualArquivos.texto(d, "lado", "esquerdo").trim().toLowerCase(Locale.ROOT);
        if (!ladoTxt.equals("esquerdo") && !ladoTxt.equals("direito")) {
            invalidos.add("lado desconhecido '" + ladoTxt + "' (esquerdo, direito)");
        }
        // An unknown side is warned above but still falls back to -1, the left side.
        lado = ladoTxt.equals("direito") ? 1 : -1;

        JsonObject f = VisualArquivos.obj(d, "forma");
        raio = VisualArquivos.num(f, "raio", 1.0, 0.6, 1.4);
        voltas = VisualArquivos.num(f, "voltas", 1.45, 0.75, 2.5);
        raioGuarda = VisualArquivos.num(f, "raioGuarda", 0.78, 0.55, 1.4);
        grossura = VisualArquivos.num(f, "grossura", 0.15, 0.08, 0.24);
        cabeca = VisualArquivos.num(f, "cabeca", 0.80, 0.45, 1.2);
        alturaCabeca = VisualArquivos.num(f, "alturaCabeca", 2.30, 1.8, 3.2);
        topo = VisualArquivos.num(f, "topo", 1.05, 0.6, 2.0);
        base = VisualArquivos.num(f, "base", 0.12, 0.05, 0.6);

        JsonObject c = VisualArquivos.obj(d, "cores");
        dorso = cor(c, "dorso", 0x1E9A58);
        // The key "lado" inside "cores" feeds flanco. It is unrelated to the top-level "lado"
        // side.
        flanco = cor(c, "lado", 0x2FBF71);
        ventre = cor(c, "ventre", 0xD2F7DE);
        borda = cor(c, "borda", 0xB8FFD6);
        brilho = cor(c, "brilho", 0x8CFFBE);
        ouro = cor(c, "ouro", 0xFFC857);
        ouroClaro = cor(c, "ouroClaro", 0xFFE39A);
        brasa = cor(c, "brasa", 0xFF7C34);
        olhos = cor(c, "olhos", 0xFFB52E);
        boca = cor(c, "boca", 0x5E0E1E);
        chifre = cor(c, "chifre", 0xFFF0CC);

        JsonObject t = VisualArquivos.obj(d, "tempos");
        // num returns a double, and the cast truncates it to whole milliseconds.
        entradaMs = (int) VisualArquivos.num(t, "entrada", 1800, 600, 6000);
        materializaMs = (int) VisualArquivos.num(t, "materializa", 650, 150, 3000);
        saidaMs = (int) VisualArquivos.num(t, "saida", 1100, 300, 4000);
        rugidoMs = (int) VisualArquivos.num(t, "rugido", 2200, 1200, 5000);
        rugidoMin = (int) VisualArquivos.num(t, "rugidoMin", 9000, 3000, 120000);
        // rugidoMax is silently raised to rugidoMin, with no warning. For example, rugidoMin 20000
        // with rugidoMax 15000 gives 20000 for both.
        rugidoMax = Math.max(rugidoMin, (int) VisualArquivos.num(t, "rugidoMax", 15000, 3000, 180000));

        JsonObject l = VisualArquivos.obj(d, "lod");
        lodPerto = VisualArquivos.num(l, "perto", 14, 4, 64);
        // lodMeio is silently raised to lodPerto, so it is never below it.
        lodMeio = Math.max(lodPerto, VisualArquivos.num(l, "meio", 28, 6, 160));

        JsonObject v = VisualArquivos.obj(d, "donoVisivel");
        donoProprio = VisualArquivos.num(v, "proprio", 0.62, 0.0, 0.95);
        donoOutros = VisualArquivos.num(v, "outros", 0.35, 0.0, 0.95);

        JsonObject p = VisualArquivos.obj(d, "passiva");
        passivaAtiva = VisualArquivos.bool(p, "ativo", true);
        List<String> pals = new ArrayList<>();
        if (p.has("paletas") && p.get("paletas").isJsonArray()) {
            com.google.gson.JsonArray arr = p.getAsJsonArray("paletas");
            for (com.google.gson.JsonElement el : arr) {
                try {
                    if (el.isJsonPrimitive()) pals.add(el.getAsString().trim());
                } catch (RuntimeException ignored) {
                }
            }
        } else {
            pals.addAll(PALETAS_PADRAO);
        }
        paletas = Collections.unmodifiableList(pals);
        degraus = inteiros(p, "degraus", new int[]{3, 6}, 1, 7);
        ondaPaletaMs = (int) VisualArquivos.num(p, "ondaMs", 900, 200, 4000);
        JsonObject r = VisualArquivos.obj(p, "raios");
        int[] perOrbe = inteiros(r, "porOrbe", new int[]{0, 0, 1, 1, 2, 2, 3, 5}, 0, 12);
        raiosPorOrbe = new int[8];
        for (int i = 0; i < raiosPorOrbe.length; i++) {
            // Pads or cuts the array to exactly eight orbs by repeating the last given value. For
            // example, porOrbe [1, 4] becomes [1, 4, 4, 4, 4, 4, 4, 4], and extra entries past the
            // eighth are dropped.
            raiosPorOrbe[i] = perOrbe[Math.min(i, perOrbe.length - 1)];
        }
        raiosPico = (int) VisualArquivos.num(r, "pico", 7, 0, 16);
        raiosCeu = (int) VisualArquivos.num(r, "ceu", 3, 0, 8);
        int[] vida = inteiros(r, "vida", new int[]{140, 300}, 40, 2000);
        raioVidaMin = vida[0];
        // A single-element vida gives equal min and max. Elements after the second are ignored,
        // and a max below the min is raised to it.
        raioVidaMax = Math.max(vida[0], vida.length > 1 ? vida[1] : vida[0]);
        raioPausa = (int) VisualArquivos.num(r, "pausa", 260, 0, 5000);
        float[] largura = VisualArquivos.vetor(r, "largura", 2, new float[]{0.034f, 0.15f});
        // The core width is kept in 0.006 to 0.1, and the glow width is kept in that core width to
        // 0.3. For example, [0.2, 0.05] gives a core of 0.1 and a glow of 0.1.
        raioNucleo = Math.max(0.006, Math.min(0.1, largura[0]));
        raioBrilho = Math.max(raioNucleo, Math.min(0.3, largura[1]));
        corRaio = cor(r, "cor", 0xFFF6D8);
        // Reads "ouro" from passiva, not the colour of the same name under "cores".
        ouroVeu = VisualArquivos.num(p, "ouro", 1.0, 0.0, 1.0);
    }

    private int[] inteiros(JsonObject o, String chave, int[] padrao, int min, int max) {
        // A missing key or a non-array value takes the default with no warning, but an empty array
        // is warned. The clone keeps the returned array separate from padrao.
        if (o == null || !o.has(chave) || !o.get(chave).isJsonArray()) return padrao.clone();
        com.google.gson.JsonArray a = o.getAsJsonArray(chave);
        if (a.size() == 0) {
            invalidos.add("'" + chave + "' vazio");
            return padrao.clone();
        }
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) {
            try {
                // Each element is clamped to [min, max]. A non-numeric element is warned and takes
                // the default at the same index, or the default's last element if the array is
                // longer.
                out[i] = Math.max(min, Math.min(max, a.get(i).getAsInt()));
            } catch (RuntimeException e) {
                invalidos.add("'" + chave + "'[" + i + "] inv\u00e1lido");
                out[i] = padrao[Math.min(i, padrao.length - 1)];
            }
        }
        return out;
    }

    /** Degrau que o tamanho j&aacute; ocupa: baixo demais fica na pele crua (0). */
    public int paletaDe(int tamanho) {
        int a = 0;
        // Only the first min(degraus, paletas) steps count, so the result is 0 to that count. With
        // degraus {3, 6} and two paletas, size 2 gives 0, size 3 gives 1, and size 7 gives 2.
        for (int i = 0; i < Math.min(degraus.length, paletas.size()); i++) {
            if (tamanho >= degraus[i]) a = i + 1;
        }
        return a;
    }

    private int cor(JsonObject c, String chave, int padrao) {
        // A missing colour takes the default without a warning. Only a value that Cor.hex rejects
        // is recorded.
        String valor = VisualArquivos.texto(c, chave, null);
        if (valor == null) return padrao;
        try {
            return Cor.hex(valor);
        } catch (IllegalArgumentException e) {
            invalidos.add("cor '" + chave + "' inv\u00e1lida: " + valor);
            return padrao;
        }
    }

    public static DragaoDeusDef ler(JsonObject objeto) {
        // Null or empty input returns the shared PADRAO instance, whose warning list is empty.
        if (objeto == null || objeto.size() == 0) return PADRAO;
        return new DragaoDeusDef(objeto);
    }

    /** Se h&aacute; o que desenhar (ligado e as duas texturas certas). */
    public boolean desenhavel() {
        // A texture counts as usable whenever it contains ':'. The path itself is not checked.
        return ativo
                && textura != null && textura.contains(":")
                && texturaLuz != null && texturaLuz.contains(":");
    }

    /** A camada do sprite que o drag&atilde;o 3D CALA de vez? */
    public boolean substitui(String camada) {
        return camada != null && substitui.contains(camada);
    }

    /**
     * Lista os problemas desta se&ccedil;&atilde;o, cada um prefixado por
     * {@code idSinal/dragao}.
     */
    public List<String> validar(String idSinal, List<String> camadasDoSprite) {
        List<String> erros = new ArrayList<>();
        String onde = idSinal + "/" + SECAO;
        // Problems recorded while reading come first, under the same idSinal/dragao prefix.
        for (String desconhecido : invalidos) erros.add(onde + ": " + desconhecido);

        if (textura == null || !textura.contains(":")) {
            erros.add(onde + ": sem 'textura' (namespace:caminho.png)");
        }
        if (texturaLuz == null || !texturaLuz.contains(":")) {
            erros.add(onde + ": sem 'texturaLuz' (namespace:caminho.png)");
        }
        // Toda camada citada em 'substitui' tem de existir no sprite.
        if (camadasDoSprite != null) {
            for (String camada : substitui) {
                if (!camadasDoSprite.contains(camada)) {
                    erros.add(onde + ": 'substitui' cita a camada '" + camada
                            + "', que o sinal.json n\u00e3o tem");
                }
            }
        }
        // Sem a camada 'dragao', o sprite antigo continua desenhado junto.
        if (!substitui.contains("dragao")) {
            erros.add(onde + ": 'substitui' precisa ter a camada 'dragao' (sen\u00e3o o "
                    + "sprite antigo sai junto)");
        }

        // A Guarda n&atilde;o pode ter raio maior que o das voltas.
        if (raioGuarda > raio) {
            erros.add(onde + ": raioGuarda (" + raioGuarda + ") maior que o raio (" + raio
                    + "): a Guarda APERTA o drag\u00e3o em volta do corpo");
        }

        // A cabe&ccedil;a tem de ficar acima do topo das voltas, com folga.
        if (alturaCabeca <= topo + 0.3) {
            erros.add(onde + ": a cabeça (" + alturaCabeca + ") tem de ficar acima do topo das voltas ("
                    + topo + ") com folga");
        }

        // Azul-ciano &eacute; reservado &agrave; 2&ordf; forma divina.
        for (int cor : new int[]{dorso, flanco, ventre, borda, brilho, ouro, ouroClaro, brasa, olhos, boca, chifre}) {
            if (Cor.azulCiano(cor)) {
                erros.add(onde + ": " + Cor.hex(cor) + " \u00e9 AZUL-CIANO (reservado \u00e0 2\u00aa forma divina)");
            }
        }
        if (lodMeio < lodPerto) {
            erros.add(onde + ": lod.meio menor que lod.perto");
        }
        if (paletas.size() > 2) {
            // Reading accepts any count, and only this check flags more than two.
            erros.add(onde + ": passiva.paletas: no m\u00e1ximo 2 (escamas de ouro, drag\u00e3o de ouro)");
        }
        for (String textura : paletas) {
            if (textura == null || !textura.contains(":")) {
                erros.add(onde + ": passiva.paletas: textura inv\u00e1lida '" + textura
                        + "' (namespace:caminho.png)");
            }
        }
        for (int i = 1; i < degraus.length; i++) {
            if (degraus[i] <= degraus[i - 1]) {
                // Each out-of-order pair adds its own line, so one list can report the same
                // message more than once.
                erros.add(onde + ": passiva.degraus fora de ordem");
            }
        }
        // With fewer steps than palettes, paletaDe never reaches the extra palettes.
        if (degraus.length < paletas.size()) {
            erros.add(onde + ": passiva.degraus tem de ter um degrau por paleta");
        }
        for (int i = 1; i < raiosPorOrbe.length; i++) {
            if (raiosPorOrbe[i] < raiosPorOrbe[i - 1]) {
                // This reports one line per decreasing pair, as with degraus.
                erros.add(onde + ": passiva.raios.porOrbe tem de crescer com as orbes");
            }
        }
        if (raiosCeu > raiosPico) {
            erros.add(onde + ": passiva.raios.ceu maior que o pico");
        }
        if (Cor.azulCiano(corRaio)) {
            erros.add(onde + ": a cor do raio \u00e9 AZUL-CIANO (reservado \u00e0 2\u00aa forma divina)");
        }
        return erros;
    }
}
