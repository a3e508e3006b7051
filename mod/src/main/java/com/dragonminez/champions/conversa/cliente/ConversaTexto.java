package com.dragonminez.champions.conversa.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Maquinario PURO de conversa: medir texto visivel (ignorando codigos
 * §x), quebrar em linhas pela largura da caixa (mantendo a cor da linha
 * anterior ao continuar), paginar e calcular QUANDO cada caractere aparece.
 *
 * Sem estado e sem Minecraft — o Font entra como funcao de medida.
 */
public final class ConversaTexto {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ConversaTexto() {}

    /** Tamanho VISIVEL (codigos §x nao contam, surrogates contam 1). */
    public static int visiveis(String texto) {
        if (texto == null) return 0;
        int n = 0;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            // A '§' plus the next char is a format code and counts as nothing. A '§' as the last
            // char has no code after it, so it counts as one visible. Example: "§aOi" gives 2.
            if (c == '§' && i + 1 < texto.length()) { i++; continue; }
            // A surrogate pair is one glyph, so its low half is skipped. indiceDe and tempos
            // repeat these same skip rules and must stay in step with this count.
            if (Character.isHighSurrogate(c) && i + 1 < texto.length()
                    && Character.isLowSurrogate(texto.charAt(i + 1))) i++;
            n++;
        }
        return n;
    }

    /**
     * Indice (em chars) logo apos o n-esimo caractere visivel —
     * i.e. quantas posicoes do texto cabem em {@code n} visiveis, com
     * os codigos §x anexados ENTRE eles. E o corte do efeito blip.
     */
    public static int indiceDe(String texto, int n) {
        // n of zero or less cuts before everything, leading codes included.
        if (texto == null || n <= 0) return 0;
        int contados = 0;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c == '§' && i + 1 < texto.length()) { i++; continue; }
            if (Character.isHighSurrogate(c) && i + 1 < texto.length()
                    && Character.isLowSurrogate(texto.charAt(i + 1))) i++;
            contados++;
            // Cuts right after the n-th glyph, so codes before it are kept and codes after it are
            // not. "§aO§bi" with n = 1 gives 3. An n above the visible count returns the whole
            // length, trailing codes included.
            if (contados >= n) return i + 1;
        }
        return texto.length();
    }

    /** Codigos de formato ATIVOS ao fim da string (cor + estilos). */
    static String formatoAtivo(String linha) {
        StringBuilder cor = new StringBuilder();
        StringBuilder estilos = new StringBuilder();
        for (int i = 0; i + 1 < linha.length(); i++) {
            if (linha.charAt(i) != '§') continue;
            // Letters are compared lower-case, so "§C" comes back as "§c". Letters outside color,
            // style and r are skipped with no effect.
            char c = Character.toLowerCase(linha.charAt(i + 1));
            if (c == 'r') { cor.setLength(0); estilos.setLength(0); }
            else if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
                // A color drops earlier styles, as §r does, so styles only build up after the last
                // color. "§lA§cB§o" gives "§c§o".
                cor.setLength(0);
                cor.append('§').append(c);
                estilos.setLength(0);
            } else if (c >= 'k' && c <= 'o') {
                estilos.append('§').append(c);
            }
            i++;
        }
        return cor.toString() + estilos;
    }

    /** Quebra o texto em linhas que cabem em {@code maxPixels} (o
     *  {@code medir} devolve a largura em pixels de uma string). Quebra
     *  por palavra; palavra maior que a caixa quebra por caractere. */
    public static List<String> quebrar(String texto, float maxPixels, ToDoubleFunction<String> medir) {
        List<String> linhas = new ArrayList<>();
        if (texto == null) return linhas;
        String carregar = ""; // formato ativo herdado do paragrafo anterior
        // The -1 keeps trailing empty strings, so "a\n" yields a blank paragraph. Blank lines at
        // the very end are trimmed below.
        for (String paragrafo : texto.replace("\r", "").split("\n", -1)) {
            String inicio = carregar + paragrafo;
            // A blank paragraph adds an empty line and leaves carregar unchanged, so the format
            // carries across it.
            if (paragrafo.isEmpty()) { linhas.add(""); continue; }
            StringBuilder linha = new StringBuilder();
            int i = 0;
            while (i < inicio.length()) {
                int esp = inicio.indexOf(' ', i);
                String palavra = esp < 0 ? inicio.substring(i) : inicio.substring(i, esp);
                i = esp < 0 ? inicio.length() : esp + 1;
                // Counted in visible chars, so a line holding only carried codes takes the word
                // without a leading space.
                boolean vazia = visiveis(linha.toString()) == 0;
                String tentativa = vazia ? (linha + palavra) : (linha + " " + palavra);
                if (medir.applyAsDouble(tentativa) <= maxPixels) {
                    linha.setLength(0);
                    linha.append(tentativa);
                } else if (!vazia) {
                    // fecha a linha e PROPAGA a cor para a proxima
                    String fechada = linha.toString();
                    linhas.add(fechada);
                    linha.setLength(0);
                    // The new line opens with the codes active at the end of the closed one, so
                    // the color survives the wrap.
                    linha.append(formatoAtivo(fechada));
                    if (medir.applyAsDouble(linha + palavra) <= maxPixels) {
                        linha.append(palavra);
                    } else {
                        // palavra maior que a caixa: quebra por caractere
                        String resto = linha + palavra;
                        linha.setLength(0);
                        StringBuilder parte = new StringBuilder();
                        for (int k = 0; k < resto.length(); k++) {
                            char c = resto.charAt(k);
                            if (c == '§' && k + 1 < resto.length()) {
                                parte.append(c).append(resto.charAt(k + 1));
                                k++;
                                continue;
                            }
                            // A line closes only once it has a visible char. A single glyph wider
                            // than the box still gets its own line instead of producing empty
                            // ones. Codes are copied without being measured.
                            if (medir.applyAsDouble(parte.toString() + c) > maxPixels && visiveis(parte.toString()) > 0) {
                                String pronta = parte.toString();
                                linhas.add(pronta);
                                parte.setLength(0);
                                parte.append(formatoAtivo(pronta));
                            }
                            parte.append(c);
                        }
                        linha.append(parte);
                    }
                } else {
                    // primeira palavra da linha estoura: corta por caractere
                    String resto = linha + palavra; // linha sem visiveis aqui
                    linha.setLength(0);
                    StringBuilder parte = new StringBuilder();
                    for (int k = 0; k < resto.length(); k++) {
                        char c = resto.charAt(k);
                        if (c == '§' && k + 1 < resto.length()) {
                            parte.append(c).append(resto.charAt(k + 1));
                            k++;
                            continue;
                        }
                        if (medir.applyAsDouble(parte.toString() + c) > maxPixels && visiveis(parte.toString()) > 0) {
                            String pronta = parte.toString();
                            linhas.add(pronta);
                            parte.setLength(0);
                            parte.append(formatoAtivo(pronta));
                        }
                        parte.append(c);
                    }
                    linha.append(parte);
                }
            }
            linhas.add(linha.toString());
            // Taken over inicio, so a format inherited and never changed in this paragraph keeps
            // flowing to the next one.
            carregar = formatoAtivo(inicio);
        }
        // Remove linhas sem texto visivel no fim, mantendo ao menos uma.
        while (linhas.size() > 1 && visiveis(linhas.get(linhas.size() - 1)) == 0) {
            linhas.remove(linhas.size() - 1);
        }
        return linhas;
    }

    /** Quebra as linhas em paginas de {@code porPagina} linhas. */
    public static List<List<String>> paginas(List<String> linhas, int porPagina) {
        List<List<String>> saida = new ArrayList<>();
        // porPagina of zero or less is treated as 1.
        int por = Math.max(1, porPagina);
        for (int i = 0; i < linhas.size(); i += por) {
            // Copied, so the pages do not view the lines list.
            saida.add(new ArrayList<>(linhas.subList(i, Math.min(linhas.size(), i + por))));
        }
        // No lines still gives one page holding one empty line.
        if (saida.isEmpty()) saida.add(new ArrayList<>(List.of("")));
        return saida;
    }

    /**
     * Tempos (em segundos, desde o inicio da PAGINA) em que cada caractere
     * visivel aparece, mais o tempo TOTAL da pagina na ultima posicao.
     * {@code velocidade} = caracteres por segundo no ritmo normal; pausas
     * longas apos ".", "!", "?" e "…" e curtas apos ",", ";" e ":". Cada
     * linha termina com um respiro. Indice {@code k} = k-esimo caractere.
     */
    public static float[] tempos(List<String> linhas, float velocidade) {
        int total = 0;
        for (String linha : linhas) total += visiveis(linha);
        // One slot per visible char, plus the page total in the last slot. The loop below must
        // skip exactly what visiveis skips, or idx runs past the array.
        float[] t = new float[total + 1];
        // Speeds under 1 count as 1, so a char never waits more than one second. At 20 chars/s
        // each step is 0.05 s.
        float passo = 1f / Math.max(1f, velocidade);
        float agora = 0;
        int idx = 0;
        for (String linha : linhas) {
            for (int i = 0; i < linha.length(); i++) {
                char c = linha.charAt(i);
                if (c == '§' && i + 1 < linha.length()) { i++; continue; }
                if (Character.isHighSurrogate(c) && i + 1 < linha.length()
                        && Character.isLowSurrogate(linha.charAt(i + 1))) i++;
                t[idx++] = agora;
                agora += passo;
                // The pause is added after the punctuation, so it delays the next char. At speed
                // 20, "Oi." appears at 0, 0.05 and 0.10, and the total is 0.41.
                if (c == '.' || c == '!' || c == '?' || c == '…') agora += 0.16f;
                else if (c == ',' || c == ';' || c == ':') agora += 0.07f;
            }
            // Also added after the last line, so the total includes it.
            agora += passo * 2f; // respiro entre linhas
        }
        t[total] = agora;
        return t;
    }

    /**
     * Quantos caracteres estao na tela em {@code t} segundos: a quantidade
     * de {@code tempos[n] <= t} (o ultimo indice = pagina completa).
     */
    public static int mostradas(float[] tempos, float t) {
        // Expects an array from tempos: at least one entry, non-decreasing.
        int ultimo = tempos.length - 1;
        if (t >= tempos[ultimo]) return ultimo;
        int lo = 0, hi = ultimo; // busca binaria do primeiro tempos[n] > t
        while (lo < hi) {
            int meio = (lo + hi) >>> 1;
            if (tempos[meio] <= t) lo = meio + 1; else hi = meio;
        }
        // tempos[0] is 0, so at t = 0 one char already shows. With the times above, t = 0.07 gives
        // 2.
        return lo;
    }
}
