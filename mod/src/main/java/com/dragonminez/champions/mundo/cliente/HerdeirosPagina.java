package com.dragonminez.champions.mundo.cliente;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Adaptador do quadro de Herdeiros na interface principal (abas, botões e placa). */
@OnlyIn(Dist.CLIENT)
final class HerdeirosPagina {
    private HerdeirosPagina() { }

    static String sub = "caminhos";
    /** Último pedido enviado e quando foi feito, para mostrar a resposta no quadro. */
    private static String pedido = "";
    private static long pedidoEm;

    static JsonObject herdeiro() { return HerdeirosDesenho.obj(MundoCliente.universos(), "herdeiro"); }
    static boolean ativo() { return HerdeirosDesenho.ativo(herdeiro()); }

    /** Pincel adaptador para o núcleo compartilhado, sobre o gui da interface. */
    static final class Gui implements HerdeirosDesenho.Pincel {
        final MundoTela tela; final GuiGraphics graphics; final Font font; final int mx, my;
        Gui(MundoTela tela, GuiGraphics graphics, Font font, int mx, int my) {
            this.tela = tela; this.graphics = graphics; this.font = font; this.mx = mx; this.my = my;
        }
        public void fill(int x1, int y1, int x2, int y2, int cor) { graphics.m_280509_(x1, y1, x2, y2, cor); }
        public int largura(String texto) { return font.m_92852_(MundoPincel.c(texto)); }
        public void texto(String texto, int x, int y, int cor, boolean sombra) {
            graphics.m_280614_(font, MundoPincel.c(texto), x, y, cor, sombra);
        }
        public void icone(String caminho, int x, int y, int tamanho, float alpha) {
            MundoPincel.icone(graphics, new ResourceLocation("dragonminez", caminho), x, y, tamanho, alpha);
        }
        public void halo(float cx, float cy, float raio, int cor, float intensidade) {
            MundoPincel.halo(graphics, cx, cy, raio, cor, intensidade);
        }
        public void botao(String id, int x, int y, int w, int h, String rotulo, int cor, boolean ativo, float hover) {
            tela.botao(graphics, id, x, y, w, h, MundoPincel.c(rotulo), cor, ativo, hover, mx, my);
        }
        public void alvo(String tooltip, int x, int y, int w, int h) { tela.alvos.add(new MundoTela.Alvo(tooltip, x, y, w, h)); }
        /**
         * Left and top edges are inclusive and right and bottom edges exclusive, matching fill's
         * rectangle.
         */
        public boolean sobre(int x, int y, int w, int h) { return mx >= x && my >= y && mx < x + w && my < y + h; }
        public void dica(String... linhas) {
            Component[] comps = new Component[linhas.length];
            for (int i = 0; i < linhas.length; i++) comps[i] = MundoPincel.c(linhas[i]);
            tela.dica(comps);
        }
        public String tr(String chave, Object... args) { return Component.m_237110_(chave, args).getString(); }
        public long agora() { return MundoCliente.agora(); }
        public String data(long quando) { return MundoPincel.data(quando); }
        public String hora(long quando) { return MundoPincel.hora(quando); }
    }

    /** Abas do quadro. Devolve a altura desenhada (0 se o quadro não está ativo). */
    static int abas(MundoTela tela, GuiGraphics g, Font f, int px, int py, int T, int mx, int my) {
        if (!ativo()) { sub = "caminhos"; return 0; } // sem o quadro não há abas
        JsonObject h = herdeiro();
        // A stale or reset tab such as "caminhos" falls back to "herdeiros" when the board does
        // not offer it.
        if (!List.of(HerdeirosDesenho.abasDe(h)).contains(sub)) sub = "herdeiros";
        HerdeirosDesenho.abas(new Gui(tela, g, f, mx, my), h, px, py, T, sub);
        // Fixed height of the tab strip, which the caller uses to offset the content below.
        return 16;
    }

    /** Avança dir abas, em ciclo; só com o quadro ativo e um universo próprio. */
    static boolean proximaAba(int dir) {
        // Cycling needs the board active and a positive "u" in "meu"; otherwise nothing changes
        // and false is returned.
        if (!ativo() || MundoTela.num(MundoTela.obj(MundoCliente.universos(), "meu"), "u") <= 0) return false;
        java.util.List<String> abas = java.util.List.of(HerdeirosDesenho.abasDe(herdeiro()));
        // indexOf gives -1 when the current tab is not in the list, so this counts it as the first
        // tab before stepping.
        int i = Math.max(0, abas.indexOf(sub));
        // floorMod keeps backward steps in range; with 3 tabs, index 0 and dir -1 land on index 2.
        sub = abas.get(Math.floorMod(i + dir, abas.size()));
        return true;
    }

    /** Desenha o quadro dos Herdeiros. */
    static void desenhar(MundoTela tela, GuiGraphics g, Font f, int x, int y, int larg, int alt, int mx, int my) {
        JsonObject h = comExtras(herdeiro());
        Gui pincel = new Gui(tela, g, f, mx, my);
        if ("galeria".equals(sub)) HerdeirosDesenho.galeria(pincel, h, x, y, larg, alt);
        else if ("universos".equals(sub)) HerdeirosDesenho.universos(pincel, h, x, y, larg, alt);
        else HerdeirosDesenho.herdeiros(pincel, h, x, y, larg, alt);
    }

    /** Enriquece o snapshot do herdeiro com sinais vindos do resto do cliente. */
    static JsonObject comExtras(JsonObject h) {
        // Work on a deep copy so the added keys never leak into the snapshot held by MundoCliente.
        JsonObject c = h.deepCopy();
        c.addProperty("ensinamentos", temComando("ensinamentos"));
        // A response is shown only within 5000 ms of the request and only when its "acao" matches
        // the last request.
        if (!pedido.isEmpty() && System.currentTimeMillis() - pedidoEm <= 5000L) {
            JsonObject resp = MundoCliente.respostaUniverso();
            if (resp != null && pedido.equals(HerdeirosDesenho.str(resp, "acao"))) {
                String codigo = HerdeirosDesenho.str(resp, "codigo");
                // An empty code is still shown, as "erro", so a matched reply always produces
                // feedback.
                c.addProperty("resposta", codigo.isEmpty() ? "erro" : codigo);
            }
        }
        return c;
    }

    /** O comando existe na árvore de comandos deste cliente? */
    static boolean temComando(String id) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            return mc.f_91074_ != null && mc.f_91074_.f_108617_ != null
                    && mc.f_91074_.f_108617_.m_105146_().getRoot().getChild(id) != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Placa de Herdeiro sob o posto do jogador. */
    static boolean placaPosto(MundoTela tela, GuiGraphics g, Font f, String jogador, int px, int py, int w, int mx, int my) {
        if (!ativo()) return false; // sem o quadro não há placa
        HerdeirosDesenho.placaPosto(new Gui(tela, g, f, mx, my), herdeiro(), jogador, px, py, w);
        return true;
    }

    /** Trata botões/abas do quadro. */
    static boolean clique(MundoTela tela, String id) {
        // Ids without the "her:" prefix return false so other handlers can take them.
        if (!id.startsWith("her:")) return false;
        String op = id.substring(4);
        if (op.startsWith("aba:")) {
            sub = op.substring(4);
            MundoTela.som(1.1f, 0.5f);
            return true;
        }
        if (op.startsWith("gal:")) {
            HerdeirosDesenho.galeriaTodos = "todos".equals(op.substring(4));
            MundoTela.som(1.1f, 0.5f);
            return true;
        }
        switch (op) {
            case "apresentar" -> pedir("her_apresentar");
            case "ordem" -> pedir("her_ordem");
            case "embate" -> pedir("her_embate");
            case "aceitar" -> pedir("her_aceitar");
            case "assistir" -> pedir("her_assistir");
            case "ensinamentos" -> { // executa /ensinamentos como comando do jogador
                try {
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_("ensinamentos");
                } catch (RuntimeException | LinkageError ignored) { }
            }
            default -> { }
        }
        // Every "her:" id is consumed here, even an unknown one, so no other handler sees it.
        return true;
    }

    /** Envia a ação ao servidor e lembra o pedido para exibir a resposta na aba. */
    private static void pedir(String acao) {
        // Each new request replaces the previous one, so only the latest request's reply can be
        // shown.
        pedido = acao;
        pedidoEm = System.currentTimeMillis();
        MundoCliente.enviar("universos", acao, "");
        MundoTela.som(1.2f, 0.6f);
    }

    /** O jogador tem o cargo de Herdeiro e o quadro está ativo? */
    static boolean herdeiroAgora() {
        // The role only counts while the board is also active.
        return HerdeirosDesenho.bool(HerdeirosDesenho.obj(herdeiro(), "eu"), "herdeiro") && ativo();
    }
}
