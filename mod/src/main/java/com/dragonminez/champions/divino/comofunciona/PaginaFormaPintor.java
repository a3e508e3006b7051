package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pinta uma página "como funciona": cabeçalho com a raça (e as setas para as vizinhas), abas das
 * formas, o lado PvE/PvP, as pílulas que rolam até cada bloco, e o conteúdo rolável com o
 * medidor vivo e os blocos recurso, dom, graça e preço. Devolve as zonas clicáveis e as medidas
 * da rolagem.
 */
public final class PaginaFormaPintor {

    static final int MARGEM = 20;
    static final int TOPO_CONTEUDO = 84;
    static final int ALTURA_MEDIDOR = 140;
    static final int LINHA = 10;

    private PaginaFormaPintor() {}

    /** O que a página mostra. */
    public record Vista(ComoFunciona.Forma forma, ComoFuncionaNumeros n, ComoFuncionaTextos t, List<String> formas,
                        List<String> racas, ComoFuncionaNumeros.Lado lado, String idioma, ComoFuncionaKi.Dados ki,
                        ComoFuncionaPagina.Jogador jogador, String nomeTecla) {}

    /** O quadro: quando abriu, agora, a rolagem, o ponteiro (-1 = nenhum) e o movimento reduzido. */
    public record Estado(long aberto, long agora, float rolagem, int mx, int my, boolean reduzido) {}

    /** Uma zona clicável, com a ação e o argumento. */
    public record Zona(int x, int y, int w, int h, String acao, String arg) {
        public boolean em(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** O resultado do quadro: zonas, altura do conteúdo e da janela, e onde começa cada bloco. */
    public record Saida(List<Zona> zonas, int conteudoH, int janelaH, Map<String, Integer> ancoras) {}

    /** Pinta a página inteira na largura {@code tela} e altura {@code telaH}. */
    public static Saida desenhar(Pincel p, Vista v, int tela, int telaH, Estado e) {
        List<Zona> zonas = new ArrayList<>();
        Map<String, Integer> ancoras = new LinkedHashMap<>();
        ComoFuncionaTextos t = v.t();
        ComoFunciona.Forma forma = v.forma();
        int cor = forma.cor() == 0 ? 0xFFE0A24A : forma.cor();
        int legivel = legivel(cor);
        int largura = Math.max(200, tela - MARGEM * 2);
        // Entrada: a página desliza e aparece nos primeiros 250 ms.
        float entrada = e.reduzido() ? 1F : Math.max(0F, Math.min(1F, (e.agora() - e.aberto()) / 250F));

        // Cabeçalho: voltar, setas da raça e o título.
        botao(p, zonas, e, MARGEM, 16, 60, 16, t.t("comofunciona.ui.voltar"), "voltar", "", cor);
        String titulo = t.t(forma.nome());
        int tw = p.larguraTitulo(titulo, 1.4F);
        int cx = tela / 2;
        p.titulo(titulo, cx, 16 + (1F - entrada) * 6F, 1.4F, legivel, 1F, 1);
        if (v.racas().size() > 1) {
            botao(p, zonas, e, cx - tw / 2 - 28, 16, 18, 16, "<", "raca_ant", "", cor);
            botao(p, zonas, e, cx + tw / 2 + 10, 16, 18, 16, ">", "raca_prox", "", cor);
        }

        // Abas das formas e o lado.
        int x = MARGEM;
        for (String f : v.formas()) {
            String rotulo = t.t("comofunciona.ui.forma", f);
            int w = p.largura(rotulo) + 16;
            boolean ativa = f.equals(forma.forma());
            cartao(p, x, 40, w, 16, ativa ? cor : 0xFF2A3E50, ativa || dentro(e, x, 40, w, 16));
            p.texto(rotulo, x + 8, 44, ativa ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 0);
            zonas.add(new Zona(x, 40, w, 16, "forma", f));
            x += w + 4;
        }
        int xl = MARGEM + largura;
        for (ComoFuncionaNumeros.Lado l : new ComoFuncionaNumeros.Lado[] {ComoFuncionaNumeros.Lado.PVP, ComoFuncionaNumeros.Lado.PVE}) {
            String rotulo = t.t(l == ComoFuncionaNumeros.Lado.PVP ? "comofunciona.ui.pvp" : "comofunciona.ui.pve");
            int w = p.largura(rotulo) + 16;
            xl -= w;
            boolean ativo = l == v.lado();
            cartao(p, xl, 40, w, 16, ativo ? cor : 0xFF2A3E50, ativo || dentro(e, xl, 40, w, 16));
            p.texto(rotulo, xl + 8, 44, ativo ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 0);
            zonas.add(new Zona(xl, 40, w, 16, "lado", l == ComoFuncionaNumeros.Lado.PVP ? "pvp" : "pve"));
            xl -= 4;
        }

        // Conteúdo: medidor e blocos, medidos primeiro para as âncoras.
        String[] ids = {"recurso", "dom", "graca", "preco"};
        ComoFunciona.Bloco[] blocos = {forma.recurso(), forma.dom(), forma.graca(), forma.preco()};
        List<List<String>> linhas = new ArrayList<>();
        int yRel = ALTURA_MEDIDOR + 8;
        int[] alturas = new int[blocos.length];
        for (int i = 0; i < blocos.length; i++) {
            List<String> ls = new ArrayList<>();
            for (ComoFunciona.Linha l : blocos[i].linhas()) ls.addAll(quebrarRico(p, texto(t, v.n(), l), largura - 24));
            linhas.add(ls);
            if (ls.isEmpty()) continue;
            ancoras.put(ids[i], yRel);
            alturas[i] = 26 + ls.size() * LINHA;
            yRel += alturas[i] + 8;
        }
        String kiTexto = kiTexto(v);
        if (!kiTexto.isEmpty()) yRel += LINHA + 8;
        int conteudoH = yRel;
        int janelaH = Math.max(40, telaH - TOPO_CONTEUDO - 12);

        // Pílulas dos blocos.
        int xp = MARGEM;
        for (int i = 0; i < blocos.length; i++) {
            if (!ancoras.containsKey(ids[i])) continue;
            String rotulo = blocos[i].nome().isEmpty() ? t.t("comofunciona.ui." + ids[i]) : t.t(blocos[i].nome());
            int w = p.largura(rotulo) + 12;
            cartao(p, xp, 62, w, 14, 0xFF2A3E50, dentro(e, xp, 62, w, 14));
            p.texto(rotulo, xp + 6, 65, 0xFFE4EDF3, false, 0);
            zonas.add(new Zona(xp, 62, w, 14, "pilula", ids[i]));
            xp += w + 4;
        }

        int rol = Math.round(e.rolagem());
        int y0 = TOPO_CONTEUDO;
        p.recorte(MARGEM, y0, largura, janelaH, () -> {
            int y = y0 - rol;
            MedidorFormaPintor.desenhar(p, v, MARGEM, y, largura, ALTURA_MEDIDOR, legivel, cor, e);
            for (int i = 0; i < blocos.length; i++) {
                Integer a = ancoras.get(ids[i]);
                if (a == null) continue;
                int by = y0 - rol + a;
                if (by > y0 + janelaH || by + alturas[i] < y0) continue;
                cartao(p, MARGEM, by, largura, alturas[i], cor, false);
                String nome = blocos[i].nome().isEmpty() ? t.t("comofunciona.ui." + ids[i]) : t.t(blocos[i].nome());
                p.texto(nome, MARGEM + 10, by + 8, legivel, false, 0);
                boolean destaque = false;
                int yy = by + 22;
                for (String l : linhas.get(i)) {
                    destaque = rico(p, l, MARGEM + 12, yy, 0xFF8C9DAC, 0xFFEBC568, destaque);
                    yy += LINHA;
                }
            }
            if (!kiTexto.isEmpty()) {
                p.texto(kiTexto, MARGEM + 4, y0 - rol + conteudoH - LINHA - 4, 0xFF8C9DAC, false, 0);
            }
        });

        // Barra de rolagem.
        if (conteudoH > janelaH) {
            int bx = MARGEM + largura + 4;
            p.plate(bx, y0, 4, janelaH, 2, 0xC0101820);
            int alca = Math.max(12, janelaH * janelaH / conteudoH);
            int ay = y0 + Math.round((janelaH - alca) * Math.max(0F, Math.min(1F, e.rolagem() / (conteudoH - janelaH))));
            p.plate(bx, ay, 4, alca, 2, legivel);
            zonas.add(new Zona(bx, y0, 4, janelaH, "rolar", ""));
        }
        return new Saida(List.copyOf(zonas), conteudoH, janelaH, Map.copyOf(ancoras));
    }

    /** A linha do KI: gasto percentual e, quando há, o recorde na forma. */
    private static String kiTexto(Vista v) {
        ComoFuncionaKi.Dados ki = v.ki();
        if (ki == null) return "";
        ComoFuncionaNumeros n = v.n();
        String s = v.t().t("comofunciona.ui.ki", n.num(ki.percentual(), 2));
        if (ki.recordeMs() >= 0) s += "  " + v.t().t("comofunciona.ui.recorde", n.segundos(ki.recordeMs() / 1000.0));
        return s;
    }

    private static void botao(Pincel p, List<Zona> zonas, Estado e, int x, int y, int w, int h, String rotulo,
                              String acao, String arg, int cor) {
        cartao(p, x, y, w, h, cor, dentro(e, x, y, w, h));
        p.texto(rotulo, x + w / 2.0F, y + (h - 8) / 2.0F, 0xFFE4EDF3, false, 1);
        zonas.add(new Zona(x, y, w, h, acao, arg));
    }

    /** Cartão: placa escura com borda na cor base (mais clara sob o ponteiro). */
    public static void cartao(Pincel p, int x, int y, int w, int h, int corBase, boolean sob) {
        p.plate(x, y, w, h, 3, sob ? 0xE0162434 : 0xE0101820);
        p.anel(x, y, w, h, 3, SintoniaCores.alfa(corBase, sob ? 0.9F : 0.55F));
    }

    /** O ponteiro do quadro está no retângulo? */
    public static boolean dentro(Estado e, int x, int y, int w, int h) {
        return e != null && e.mx() >= x && e.mx() < x + w && e.my() >= y && e.my() < y + h;
    }

    /** O texto de uma linha, com os números formatados. */
    public static String texto(ComoFuncionaTextos t, ComoFuncionaNumeros n, ComoFunciona.Linha linha) {
        if (t == null || linha == null) return "";
        return t.t(linha.chave(), n == null ? new Object[0] : n.args(linha.args()));
    }

    /** Quebra o texto rico em linhas da largura dada, medindo sem as marcas. */
    public static List<String> quebrarRico(Pincel p, String texto, int largura) {
        List<String> out = new ArrayList<>();
        if (texto == null || texto.isEmpty()) return out;
        StringBuilder linha = new StringBuilder();
        for (String palavra : texto.split(" ")) {
            String tentativa = linha.length() == 0 ? palavra : linha + " " + palavra;
            if (linha.length() > 0 && p.largura(ComoFuncionaNumeros.limpo(tentativa)) > largura) {
                out.add(linha.toString());
                linha.setLength(0);
                linha.append(palavra);
            } else {
                linha.setLength(0);
                linha.append(tentativa);
            }
        }
        if (linha.length() > 0) out.add(linha.toString());
        return out;
    }

    /**
     * Pinta uma linha rica: cada {@link ComoFuncionaNumeros#MARCA} troca entre a cor base e a de
     * destaque. Devolve se a linha termina em destaque (para a próxima começar igual).
     */
    public static boolean rico(Pincel p, String linha, int x, int y, int cor, int corDestaque, boolean destaque) {
        if (linha == null) return destaque;
        float xx = x;
        StringBuilder trecho = new StringBuilder();
        for (int i = 0; i <= linha.length(); i++) {
            char c = i < linha.length() ? linha.charAt(i) : ComoFuncionaNumeros.MARCA;
            if (c != ComoFuncionaNumeros.MARCA) {
                trecho.append(c);
                continue;
            }
            if (trecho.length() > 0) {
                String s = trecho.toString();
                p.texto(s, xx, y, destaque ? corDestaque : cor, false, 0);
                xx += p.largura(s);
                trecho.setLength(0);
            }
            if (i < linha.length()) destaque = !destaque;
        }
        return destaque;
    }

    /** Losango cheio de raio {@code r}. */
    public static void losangoGrande(Pincel p, float cx, float cy, float r, int cor) {
        p.quad(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy, cor);
    }

    /** A cor clareada até ler bem sobre o fundo escuro. */
    public static int legivel(int cor) {
        int c = cor | 0xFF000000;
        double l = SintoniaCores.luminancia(c);
        return l >= 0.45 ? c : SintoniaCores.clarear(c, (float) Math.min(0.8, 0.45 - l + 0.2));
    }
}
