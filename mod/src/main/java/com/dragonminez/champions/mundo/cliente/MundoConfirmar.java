package com.dragonminez.champions.mundo.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Estado de uma confirmacao do menu do mundo. Quando {@code segurar > 0}, o jogador precisa
 * segurar o botao final ate a barra encher; depois do envio, a tela verifica se a resposta do
 * servidor chegou. Quando chega o ok, chama aoDar; quando da erro, mostra o texto traduzido
 * com opcao de voltar e, se a oferta mudou, de ver as vagas.
 */
@OnlyIn(Dist.CLIENT)
final class MundoConfirmar {

    /** Estado interno da janela: pergunta, em envio ou mostrando erro. */
    enum Estado {PERGUNTA, ENVIANDO, ERRO}

    /** Uma linha do resumo, com icone de ok ou de alerta. */
    record Linha(boolean alerta, Component texto) {}
    final List<Linha> linhas = new ArrayList<>();

    /** Identificador do que esta sendo confirmado. */
    final String id;
    /** Titulo do cabecalho. */
    final Component titulo;
    /** Linha menor abaixo do titulo. */
    final Component sub;
    /** Cor acento da janela. */
    final int cor;
    /** Segundos que o botao final precisa ser segurado; 0 dispensa a barra. */
    final float segurar;
    /** Texto do botao final. */
    final Component botao;
    /** Icone lateral (se nao tiver universo). */
    final ResourceLocation icone;
    /** Universo mostrado no cabecalho; 0 quando nao se aplica. */
    final int universo;
    /** Estado atual da janela. */
    Estado estado = Estado.PERGUNTA;

    /** Quando a barra de segurar comecou a encher — 0 quando nao esta segurando. */
    long segurandoDesde;
    /** Quando o comando foi enviado, pra detectar timeout (sem_resposta). */
    long enviadoEm;
    /** Texto do erro que vai aparecer no card quando estado == ERRO. */
    Component erro;
    /** Acao secundaria do card de erro: "vagas" ou "". */
    String erroAcao = "";

    /** Manda o comando pro servidor — chamado uma vez ao confirmar. */
    final Runnable enviar;
    /** Olha a resposta do servidor; devolve null se a resposta ainda nao chegou. */
    final Supplier<String> verificar;
    /** Roda quando a resposta chega com ok. */
    final Runnable aoDar;

    /** Desenho opcional entre o cabecalho e o resumo. */
    BiConsumer<GuiGraphics, int[]> palco;
    static final int PALCO_H = 84;
    /** Caixa reutilizada pra chamada do palco (sem aloca por frame). */
    private final int[] palcoCaixa = new int[4];

    MundoConfirmar(String id, int cor, Component titulo, Component sub, ResourceLocation icone, int universo,
                   float segurar, Component botao, Runnable enviar, Supplier<String> verificar, Runnable aoDar) {
        this.id = id;
        this.cor = cor;
        this.titulo = titulo;
        this.sub = sub;
        this.icone = icone;
        this.universo = universo;
        this.segurar = segurar;
        this.botao = botao;
        this.enviar = enviar;
        this.verificar = verificar;
        this.aoDar = aoDar;
    }

    /** Adiciona uma linha de resumo com check. */
    MundoConfirmar ok(Component component) { linhas.add(new Linha(false, component)); return this; }

    /** Adiciona uma linha de resumo com alerta. */
    MundoConfirmar pesa(Component component) { linhas.add(new Linha(true, component)); return this; }

    /** Progresso da barra de segurar em 0..1 — vale 0 se o botao nao exige segurar. */
    float progresso() {
        // Zero segurandoDesde means the button is not being held. A non-positive segurar also
        // gives 0, which avoids dividing by zero. Example: with segurar 1.5 the bar needs 1500 ms,
        // so 750 ms held gives 0.5, and anything past 1500 ms is clamped to 1.
        if (segurandoDesde == 0L || segurar <= 0) return 0f;
        return Math.min(1f, (System.currentTimeMillis() - segurandoDesde) / (segurar * 1000f));
    }

    /** Passa para ENVIANDO, limpa as respostas e manda o comando pro servidor. */
    void disparar() {
        // Only a PERGUNTA state may send, so a repeated call from a click or from conferir on a
        // later frame never runs enviar twice.
        if (estado != Estado.PERGUNTA) return;
        estado = Estado.ENVIANDO;
        enviadoEm = System.currentTimeMillis();
        // Clearing the hold keeps progresso at 0, so the bar does not fire again if the state goes
        // back to PERGUNTA.
        segurandoDesde = 0L;
        // This runs before enviar, so whatever it clears cannot hold the reply to this send.
        MundoCliente.limparRespostas();
        MundoTela.somProprio("confirm_menu", 0.7f, 1f);
        enviar.run();
    }

    /** Dispara quando a barra enche e trata a resposta do servidor quando ela chega. */
    void conferir() {
        // desenhar calls this on every frame, so the command goes out on the frame the bar fills,
        // not when the button is released.
        if (estado == Estado.PERGUNTA && segurar > 0 && progresso() >= 1f) disparar();
        if (estado != Estado.ENVIANDO) return;
        String r = verificar.get();
        // The 8000 ms timeout counts from enviadoEm. After it, a missing reply is turned into the
        // sem_resposta error.
        if (r == null && System.currentTimeMillis() - enviadoEm > 8000L) r = "sem_resposta";
        if (r == null) return;
        // On ok the state is left as ENVIANDO and no error text is set.
        if ("ok".equals(r)) {
            aoDar.run();
            return;
        }
        estado = Estado.ERRO;
        // Only known codes get their own lang key, and every other code shares the generic one.
        // Example: "zeni" gives mundo.erro.zeni, while an unknown code gives mundo.erro.erro.
        String chave = switch (r) {
            case "saga", "oferta_mudou", "janela", "mesmo", "cooldown", "fechamento", "zeni",
                    "herdeiro", "sem_universo", "recarga", "sem_resposta" -> r;
            default -> "erro";
        };
        erro = MundoPincel.t("mundo.erro." + chave);
        // The vagas button is offered only for oferta_mudou.
        erroAcao = "oferta_mudou".equals(r) ? "vagas" : "";
    }

    /** Desenha o card central com tudo: cabecalho, passo opcional, resumo e botao final. */
    void desenhar(MundoTela tela, GuiGraphics g, Font f, int pw, int ph, int mx, int my) {
        conferir();
        g.m_280509_(110, 54, pw - 16, ph - 40, MundoPincel.a(0xFF05080C, 0.8f));

        // The card is capped at 340 wide and centred between x 116 and pw - 22. Example: pw 600
        // gives cw 340 and cx 116 + (600 - 22 - 116 - 340) / 2 = 177.
        int cw = Math.min(340, pw - 140);
        int cx = 116 + (pw - 22 - 116 - cw) / 2;
        int resumo = 0;
        // This must match the drawing loop below: 4 px plus 10 per wrapped line at width cw - 42.
        for (Linha l : linhas) resumo += 4 + 10 * MundoPincel.linhas(f, l.texto(), cw - 42);
        int passo = palco != null ? PALCO_H + 8 : 0;
        // The layout uses a 66 px header and a 54 px button area, with 150 as the floor. Example:
        // two one-line rows give resumo 28, so the result is max(150, 148) = 150.
        int ch = Math.max(150, 66 + resumo + 54) + passo;
        int cy = Math.max(60, 58 + (ph - 44 - 58 - ch) / 2);

        MundoPincel.card(g, f, cx, cy, cw, ch, cor, null);
        g.m_280509_(cx + 1, cy, cx + cw - 1, cy + 2, MundoPincel.a(cor, 0.85f));
        MundoPincel.halo(g, cx + 32, cy + 32, 28f, cor, 0.5f);
        if (universo > 0) MundoPincel.noUniverso(g, f, cx + 32, cy + 32, universo, 1, false, 0.6f, false);
        else if (icone != null) MundoPincel.icone(g, icone, cx + 14, cy + 14, 36);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, titulo, cw - 70), cx + 58, cy + 16, 0xFFE4EDF3, true);
        if (sub != null) MundoPincel.escreve(g, f, MundoPincel.caber(f, sub, cw - 70), cx + 58, cy + 28, 0xFF8C9DAC, false);

        int sy = cy + 58;
        if (palco != null) {
            MundoPincel.plate(g, cx + 13, sy - 7, cw - 26, PALCO_H + 2, 4, MundoPincel.a(cor, 0.35f));
            // The same array is overwritten each frame as x, y, width and height, so the callback
            // should not keep it.
            palcoCaixa[0] = cx + 14; palcoCaixa[1] = sy - 6; palcoCaixa[2] = cw - 28; palcoCaixa[3] = PALCO_H;
            // A palco that throws is dropped for good instead of failing on every frame. Its plate
            // and the space for it stay only for this frame.
            try { palco.accept(g, palcoCaixa); } catch (RuntimeException | LinkageError e) { palco = null; }
            sy += PALCO_H + 4;
        }
        for (Linha l : linhas) {
            if (l.alerta()) MundoPincel.alerta(g, cx + 14, sy - 1);
            else MundoPincel.check(g, cx + 14, sy - 1, true);
            sy += 4 + 10 * MundoPincel.paragrafo(g, f, l.texto(), cx + 27, sy, cw - 42,
                    l.alerta() ? MundoPincel.mix(0xFFEBC568, 0xFFE4EDF3, 0.35f) : 0xFFE4EDF3, 10, 3);
        }

        int by = cy + ch - 42;
        if (estado == Estado.ERRO) {
            g.m_280509_(cx + 10, by - 18, cx + cw - 10, by - 17, MundoPincel.a(0xFFEB9B7D, 0.3f));
            MundoPincel.paragrafo(g, f, erro, cx + 14, by - 14, cw - 28, 0xFFEB9B7D, 10, 1);
            tela.botaoVoltar(g, "cf:voltar", cx + 14, by + 2, 80, mx, my);
            if ("vagas".equals(erroAcao)) tela.botao(g, "cf:vagas", cx + 104, by + 2, cw - 118, 20,
                    MundoPincel.t("mundo.cf.verVagas"), cor, true, 0.6f, mx, my);
            // In the error state only the back button and the optional vagas button are drawn,
            // with no hold or ok.
            return;
        }
        tela.botaoVoltar(g, "cf:voltar", cx + 14, by + 2, 80, mx, my);
        int bx = cx + 104, bw = cw - 118;
        if (estado == Estado.ENVIANDO) {
            MundoPincel.plate(g, bx, by, bw, 22, 5, 0xED253A49);
            // The dot count cycles 0 to 3 and steps every 120 ms.
            long n = (System.currentTimeMillis() / 120) % 4;
            MundoPincel.escreveC(g, f, MundoPincel.t("mundo.cf.enviando").m_6881_().m_130946_(".".repeat((int) n)),
                    bx + bw / 2, by + 7, 0xFFE4EDF3, true);
            return;
        }
        if (segurar > 0) {
            float p = progresso();
            // The 0.15 floor keeps the halo inside the bar when nothing is held yet.
            MundoPincel.halo(g, bx + bw * Math.max(0.15f, p), by + 11, 18 + 10 * p, cor, 0.4f + 0.5f * p);
            MundoPincel.plate(g, bx, by, bw, 22, 5, 0xED253A49);
            int fill = Math.round((bw - 2) * p);
            if (fill > 0) {
                MundoPincel.plate(g, bx + 1, by + 1, fill, 20, 4, MundoPincel.a(cor, 0.75f));
                g.m_280509_(bx + 3, by + 1, bx + 1 + fill, by + 2, MundoPincel.a(0xFFFFFF, 0.35f));
            }
            g.m_280509_(bx + 2, by + 20, bx + bw - 2, by + 21, MundoPincel.a(cor, 0.6f));
            MundoPincel.escreveC(g, f, MundoPincel.caber(f, botao, bw - 8), bx + bw / 2, by + 7, 0xFFE4EDF3, true);
            // The seconds are shown with a comma. Example: 1.5f gives "1,5" and 2.0f gives "2".
            String seg = String.valueOf(segurar).replace('.', ',').replace(",0", "");
            MundoPincel.escreveC(g, f, p > 0 ? MundoPincel.t("mundo.cf.solte", seg) : MundoPincel.t("mundo.cf.segure", seg),
                    bx + bw / 2, by + 26, MundoPincel.a(0xFF8C9DAC, 0.9f), false);
            // The hold area is registered as a bare target, because here the button is drawn by
            // hand instead of through tela.botao.
            tela.alvos.add(new MundoTela.Alvo("cf:segurar", bx, by, bw, 22));
        } else {
            tela.botao(g, "cf:ok", bx, by, bw, 22, botao, cor, true, 1f, mx, my);
        }
    }
}
