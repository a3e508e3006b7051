package com.dragonminez.champions.ranqueada.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.missoes.cliente.MissoesTeclas;
import com.dragonminez.champions.ranqueada.cliente.desenho.RanqAoVivoPintor;
import com.dragonminez.champions.ranqueada.cliente.desenho.RanqArte;
import com.dragonminez.champions.ranqueada.cliente.desenho.RanqHudPintor;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.cliente.hud.PlacarHud;
import com.dragonminez.champions.torneio.cliente.hud.PlacarLayout;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * A HUD da ranqueada:
 *
 * <ul>
 *   <li><b>O cartão da luta encontrada</b>, com a tecla de aceite.</li>
 *   <li><b>A sala de espera</b>, enquanto o jogador está na fila.</li>
 *   <li><b>A plateia</b>: cartão do espectador ou selo do lutador vigiado.</li>
 *   <li><b>Os momentos</b>: resultados, subida de elo e avisos, um de cada vez.</li>
 * </ul>
 *
 * <p>Nada aqui mede o mundo: tudo veio pronto do servidor.
 */
@OnlyIn(Dist.CLIENT)
public final class RanqHud {

    private RanqHud() {
    }

    /** O relatório em exibição (um por vez). */
    private static JsonObject resultado;

    /** Quando o relatório em exibição entrou na tela (relógio local). */
    private static long resultadoDesde;

    /** O momento especial em exibição — entra na mesma vaga, depois do relatório. */
    private static JsonObject momento;
    private static long momentoDesde;

    /** Quando o cartão da luta encontrada apareceu pela primeira vez (relógio local) — base da animação de entrada. */
    private static long encontradaVista;
    private static final RanqHudRelogio RELOGIO = new RanqHudRelogio();

    // marcos já disparados (rearmados a cada relatório novo)
    private static int parcelasTocadas;
    private static boolean vitoriaTocada;
    private static boolean eloTocado;
    private static int[] eloPendente;

    /** Id da última luta encontrada vista — a animação só recomeça quando ele muda. */
    private static long encontradaId;

    /** Último quadro (ms) em que o cartão da luta foi desenhado. */
    private static long cartaoVistoEm;

    /**
     * O aceite só vale com o cartão de fato na tela: ele precisa ter sido desenhado há menos de
     * {@link RanqHudRelogio#CARTAO_MS} ms de relógio de parede.
     */
    public static boolean querAceitar() {
        // Acceptance requires four things: a pending fight not yet accepted, no open screen, a
        // free HUD, and the card drawn in the last CARTAO_MS.
        JsonObject encontrada = RanqCliente.encontrada();
        return encontrada != null && !RanqCliente.bool(encontrada, "euAceitei")
                && Minecraft.m_91087_().f_91080_ == null && livre()
                && RanqHudRelogio.cartaoNaTela(
                        cartaoVistoEm, System.currentTimeMillis());
    }

    /** Aceita a luta pendente. */
    public static void aceitar() {
        // Action 3 accepts. The card stays until the server's copy marks euAceitei.
        RanqCliente.enviar((byte) 3, "");
        RanqSons.tocar("torneio_inscricao", 0.8F, 1.0F);
    }

    private static boolean livre() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !RanqCliente.ativa()) return false;
        // If either helper class fails or cannot load, the HUD stays visible instead of
        // disappearing.
        try {
            return !TabListGate.hidesHud() && !ChampionsCinematicClientState.isLocalHudHidden();
        } catch (final RuntimeException | LinkageError ex) {
            return true;
        }
    }

    /** Você está dentro de uma partida de torneio agora? */
    private static boolean emPartida() {
        try {
            return TorneioClienteEstado.partida() != null;
        } catch (final RuntimeException | LinkageError ex) {
            return false;
        }
    }

    // ---- camada 1: a pendência e a fila ----

    /** Com uma luta pendente, desenha o cartão no topo; senão, a placa da fila na lateral (fora de partida). */
    public static void fila(final ForgeGui gui, final GuiGraphics g, final float partial,
                            final int sw, final int sh) {
        if (!livre() || !ChampionsOverlayFrame.visible()) return;
        long agora = System.currentTimeMillis();
        TextosMc t = TextosMc.INSTANCIA;

        JsonObject pendente = RanqCliente.encontrada();
        if (pendente != null) {
            long pid = RanqCliente.num(pendente, "id");
            // The entrance animation restarts only when the id changes, not on every refresh of
            // the same fight.
            if (pid != encontradaId) {
                // luta nova: a animação de entrada recomeça
                encontradaId = pid;
                encontradaVista = agora;
            }
            OverlayPacking.Box caixa = ChampionsOverlayFrame.placeTopo("ranqueada_encontrada",
                    260, RanqHudPintor.cartaoAltura(pendente));
            // With no room at the top, nothing is drawn and cartaoVistoEm is not refreshed, so
            // querAceitar turns false after 250 ms.
            if (caixa == null) {
                return;
            }
            PincelGui p = new PincelGui(g, 1.0F, agora);
            final JsonObject card = pendente;
            // o nome da tecla de ação, como está mapeada agora (vazio se não houver)
            String tecla = "";
            try {
                KeyMapping aceitar = MissoesTeclas.ACAO;
                tecla = aceitar.m_90862_() ? "" : aceitar.m_90863_().getString();
            } catch (final RuntimeException | LinkageError ex) {
                tecla = "";
            }
            final String teclaAceitar = tecla;
            p.desloca(caixa.x(), caixa.y(), () -> RanqHudPintor.cartao(p, t, card,
                    RanqCliente.agora(), agora, teclaAceitar, Math.min(1.0F, (agora - encontradaVista) / 320.0F)));
            // Set only after a successful placement and draw. This timestamp is what allows
            // acceptance.
            cartaoVistoEm = agora;
            return;
        }

        JsonObject fila = RanqCliente.fila();
        if (RanqCliente.bool(fila, "em") && !emPartida()) {
            // Box of 158×26, preferred 8 px from the right edge at y = 64.
            OverlayPacking.Box caixa = ChampionsOverlayFrame.placeLate("ranqueada_fila", 158, 26,
                    sw - 158 - 8, 64);
            if (caixa == null) {
                return;
            }
            PincelGui p = new PincelGui(g, 1.0F, agora);
            p.desloca(caixa.x(), caixa.y(), () -> RanqHudPintor.placaFila(p, t, fila,
                    RanqCliente.agora(), agora));
        }
    }

    // ---- camada 1B: faixa de plateia (quem vê / quem está sendo vigiado) ----

    /**
     * O cartão da plateia: o espectador vê o cartão da luta; o lutador vigiado recebe um selo
     * discreto com o número de espectadores.
     */
    public static void plateia(final ForgeGui gui, final GuiGraphics g, final float partial,
                           final int sw, final int sh) {
        if (!livre() || !ChampionsOverlayFrame.visible()) return;
        PartidaVista partida;
        try {
            partida = TorneioClienteEstado.partida();
        } catch (final RuntimeException | LinkageError ex) {
            return;
        }
        // This layer shows only for a match with tournament id -77 whose match id equals the
        // notice's "pid".
        if (partida == null || partida.torneioId() != -77) {
            return;
        }
        JsonObject aw = RanqCliente.assistir();
        if (!partida.partidaId().toString().equals(RanqCliente.str(aw, "pid"))) {
            return;
        }
        int base = PlacarHud.fundo(sw);
        // Without a scoreboard base there is no anchor, so nothing is drawn.
        if (base <= 0) {
            return;
        }
        PlacarLayout.Resultado arena = PlacarHud.auditPlano();
        // Centered on the arena box when there is one, otherwise on the screen center.
        int centro = arena == null ? sw / 2 : arena.caixa[0] + arena.caixa[2] / 2;
        int larguraArena = arena == null ? 0 : arena.caixa[2];
        long agora = System.currentTimeMillis();
        PincelGui p = new PincelGui(g, 1.0F, agora);
        TextosMc t = TextosMc.INSTANCIA;

        // Side 0 is the spectator, who gets the card. A fighter gets the badge only with at least
        // one spectator.
        if (RanqCliente.bool(aw, "vendo") && partida.meuLado() == 0) {
            int largura = RanqAoVivoPintor.larguraCartaoEspectador(p, t, aw, larguraArena);
            OverlayPacking.Box caixa = ChampionsOverlayFrame.placeLate("ranqueada_plateia",
                    largura, RanqAoVivoPintor.alturaCartaoEspectador(aw), Math.max(0, centro - (largura / 2)), base + 3);
            if (caixa == null) {
                return;
            }
            p.desloca(caixa.x(), caixa.y(), () -> RanqAoVivoPintor.cartaoEspectador(p, t, aw, largura, agora));
        } else if (RanqCliente.bool(aw, "lutando") && partida.meuLado() != 0
                && RanqCliente.num(aw, "esp") > 0) {
            long espectadores = RanqCliente.num(aw, "esp");
            int largura = RanqAoVivoPintor.larguraSelo(p, t, espectadores);
            OverlayPacking.Box caixa = ChampionsOverlayFrame.placeLate("ranqueada_plateia",
                    largura, 12, Math.max(0, centro - (largura / 2)), base + 3);
            if (caixa == null) {
                return;
            }
            p.desloca(caixa.x(), caixa.y(), () -> RanqAoVivoPintor.seloLutador(p, t, espectadores, agora));
        }
    }

    // ---- camada 2: resultados e momentos, um de cada vez ----

    /** Puxa o próximo relatório (ou momento) só quando a vaga está livre e desenha o que está em cena. */
    public static void momentos(final ForgeGui gui, final GuiGraphics g, final float partial,
                            final int sw, final int sh) {
        long agora = System.currentTimeMillis();
        if (!livre()) {
            return;
        }
        // se a camada ficou sem desenhar por um tempo (HUD escondida), a animação não conta esse intervalo
        if (resultado != null || eloPendente != null || momento != null) {
            long pausado = RELOGIO.deslocamento(agora);
            if (pausado > 0) {
                resultadoDesde += pausado;
                momentoDesde += pausado;
            }
        } else {
            // Reports take priority. A moment is pulled only when no report is waiting.
            JsonObject r = RanqCliente.proximoResultado();
            if (r != null) {
                comecarResultado(r, agora);
            } else {
                JsonObject m = RanqCliente.proximoMomento();
                if (m != null) comecarMomento(m, agora);
            }
            // The clock starts only if something was actually pulled. Otherwise the next frame
            // would see a long false pause.
            if (resultado != null || eloPendente != null || momento != null) {
                RELOGIO.comecou(agora);
            }
        }
        Textos t = TextosMc.INSTANCIA;
        PincelGui p = new PincelGui(g, 1.0F, agora);
        if (resultado != null) {
            float idade = (agora - resultadoDesde) / 1000f;
            sonsDoResultado(idade);
            RanqHudPintor.resultado(p, t, resultado, idade, sw, sh);
            // The end is checked after drawing, so the last frame is still shown before clearing.
            if (idade > RanqHudPintor.duracao(resultado)) {
                resultado = null;
                // The rank-up animation counts from the moment the report leaves, not from when it
                // arrived.
                if (eloPendente != null) momentoDesde = agora; // a subida começa quando o relatório sai
            }
        } else if (eloPendente != null) {
            float idade = (agora - momentoDesde) / 1000f;
            // The fanfare plays once at 2.1 s, and the animation clears after 6.4 s.
            if (!eloTocado && idade >= 2.1F) {
                eloTocado = true;
                RanqSons.tocar("torneio_campeao", 1.0F, 1.0F);
            }
            RanqHudPintor.subiuElo(p, t, eloPendente[0], eloPendente[1], eloPendente[2] == 1,
                    eloPendente[3], eloPendente[4], eloPendente[5], eloPendente[6], idade, sw, sh);
            if (idade > 6.4F) eloPendente = null;
        } else if (momento != null) {
            float idade = (agora - momentoDesde) / 1000f;
            switch (RanqCliente.str(momento, "tipo")) {
                case "fuga" -> {
                    RanqHudPintor.aviso(p, t, t.t("ranqueada.hud.fuga",
                            -RanqCliente.num(momento, "pdl"),
                            RanqCliente.num(momento, "ate") > 0
                                    ? RanqArte.relogio(RanqCliente.num(momento, "ate")
                                            - RanqCliente.num(momento, "agora")) : ""),
                            0xFFE5806F, idade, 5.0F, sw, sh);
                    if (idade > 5.0F) momento = null;
                }
                case "decaiu" -> {
                    RanqHudPintor.aviso(p, t, t.t("ranqueada.hud.decaiu",
                            RanqCliente.num(momento, "antes") - RanqCliente.num(momento, "depois")),
                            0xFFE9B35C, idade, 5.0F, sw, sh);
                    if (idade > 5.0F) momento = null;
                }
                case "temporada" -> {
                    RanqHudPintor.aviso(p, t, t.t("ranqueada.hud.temporada",
                            RanqCliente.num(momento, "temporada"),
                            t.t("ranqueada.elo." + RanqCliente.str(momento, "elo")),
                            RanqCliente.num(momento, "louros")),
                            RanqCliente.ACENTO, idade, 7.0F, sw, sh);
                    if (idade > 7.0F) momento = null;
                }
                // An unknown type is discarded right away so it does not block the slot.
                default -> momento = null;
            }
        }
    }

    private static void comecarResultado(final JsonObject r, final long agora) {
        resultado = r;
        resultadoDesde = agora;
        parcelasTocadas = 0;
        vitoriaTocada = false;
        eloTocado = false;
        eloPendente = null;
        // A rank-up from the report waits in eloPendente and shows only after the report.
        if (eventos(r, "subiu_elo")) {
            int degrauAntes = (int) RanqCliente.num(r, "degrauAntes"),
                    degrauDepois = (int) RanqCliente.num(r, "degrauDepois");
            // [0]degrau antes [1]degrau depois [2]celestial? [3]pdl depois
            // [4]proteção [5]posição na tabela [6]vagas — os dois últimos só no celestial
            eloPendente = new int[] { degrauAntes, degrauDepois, 0,
                    (int) RanqCliente.num(r, "pdlDepois"),
                    (int) RanqCliente.num(r, "protecao"), 0, 0 };
        }
        if (eventos(r, "prova_inicio")) {
            RanqSons.tocar("torneio_vs", 0.8F, 1.0F);
        }
    }

    private static void comecarMomento(final JsonObject m, final long agora) {
        if ("celestial".equals(RanqCliente.str(m, "tipo"))) {
            // o celestial reaproveita a animação de subida de elo, com posição e vagas
            eloPendente = new int[] { 29, 29, 1, (int) RanqCliente.num(m, "pdl"), 0,
                    (int) RanqCliente.num(m, "pos"), (int) RanqCliente.num(m, "vagas") };
            eloTocado = false;
            momentoDesde = agora;
            return;
        }
        momento = m;
        momentoDesde = agora;
    }

    private static void sonsDoResultado(final float idade) {
        // Annulled results play no sounds.
        if (resultado == null || RanqCliente.bool(resultado, "anulada")) return;
        if (!vitoriaTocada && idade >= 0.15F) {
            vitoriaTocada = true;
            if (RanqCliente.bool(resultado, "venceu")) {
                RanqSons.tocar("torneio_round_vencido", 0.9F, 1.0F);
            }
        }
        // um tique por parcela, no tempo da animação de cada uma, cada vez mais agudo
        JsonArray parcelas = resultado.has("parcelas")
                ? resultado.getAsJsonArray("parcelas") : new JsonArray();
        // If several parts come due in one frame, one tick plays and the count jumps. The pitch is
        // 1.0 + (n − 1) × 0.08, for example 1.16 on the third.
        int devidas = RanqHudRelogio.parcelasDevidas(parcelasTocadas, parcelas.size(), idade,
                RanqHudPintor::tempoParcela);
        if (devidas > parcelasTocadas) {
            RanqSons.tocar("missoes_tp_tique", 0.55F, 1.0F + ((devidas - 1) * 0.08F));
            parcelasTocadas = devidas;
            // a subida de divisão toca junto com a última parcela
            if (parcelasTocadas == parcelas.size() && eventos(resultado, "subiu_divisao")) {
                RanqSons.tocar("torneio_chave_avanco", 0.9F, 1.0F);
            }
        }
    }

    private static boolean eventos(final JsonObject obj, final String evento) {
        if (obj == null || !obj.has("eventos")) return false;
        for (JsonElement e : obj.getAsJsonArray("eventos")) {
            if (evento.equals(e.getAsString())) return true;
        }
        return false;
    }

    static void esquecer() {
        // The start timestamps are not reset. comecarResultado and comecarMomento overwrite them.
        resultado = null;
        momento = null;
        eloPendente = null;
        encontradaId = 0L;
        RELOGIO.esquecer();
        cartaoVistoEm = 0L;
    }
}
