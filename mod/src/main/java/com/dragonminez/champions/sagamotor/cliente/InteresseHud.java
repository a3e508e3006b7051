package com.dragonminez.champions.sagamotor.cliente;

import com.dragonminez.champions.client.PlanetBossBar;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A tarja de Interesse da bossfight. O servidor manda o estado e a boss bar vanilla com a
 * chave {@link #CHAVE_BARRA} é cancelada e trocada por esta tarja, desenhada no mesmo lugar.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InteresseHud {
    /** A chave de tradução que identifica a barra a ser trocada. */
    public static final String CHAVE_BARRA = "gui.dragonminez.saga_motor.barra";

    private InteresseHud() {}

    private static final int LARGURA = 200;
    // Um motivo de ganho ou perda, que flutua brevemente abaixo da tarja.
    private record Motivo(String chave, double impacto, long em) {}
    private static int encontro = -1;
    private static float valor;
    private static float mostrado = -1f;
    private static float chip;
    private static String tier = "entediado";
    private static String modo = "interesse";
    private static String defId = "";
    private static int toques, alvo = 3;
    private static boolean tedio;
    private static long ganhoEm, perdaEm, recebidoEm, sinalEm;
    private static String sinal = "";
    private static final Deque<Motivo> MOTIVOS = new ArrayDeque<>();
    private static final PressaoVisual PRESSAO = new PressaoVisual();

    /** O estado chegou do servidor: atualiza os alvos e enfileira os motivos. */
    static void estado(JsonObject j, long agora) {
        encontro = j.has("enc") ? j.get("enc").getAsInt() : -1;
        defId = j.has("def") && j.get("def").isJsonPrimitive() ? j.get("def").getAsString() : "";
        float novo = j.has("valor") ? j.get("valor").getAsFloat() : 0f;
        // The new value is compared before clamping against the old clamped value. The 0.0001
        // tolerance keeps float noise from firing the gain and loss flashes.
        if (novo > valor + 0.0001) ganhoEm = agora;
        if (novo < valor - 0.0001) perdaEm = agora;
        valor = Math.max(0f, Math.min(1f, novo));
        tier = j.has("tier") ? j.get("tier").getAsString() : tier;
        modo = j.has("modo") ? j.get("modo").getAsString() : modo;
        // Tier and modo keep their previous values when absent. Toques falls back to 0 and alvo to
        // 3, and alvo is never below 1.
        toques = j.has("toques") ? j.get("toques").getAsInt() : 0;
        alvo = j.has("alvo") ? Math.max(1, j.get("alvo").getAsInt()) : 3;
        tedio = j.has("tedio") && j.get("tedio").getAsBoolean();
        if (j.has("pressao") && j.has("pressaoAlvo")) {
            PRESSAO.receber(j.get("pressao").getAsInt(), j.get("pressaoAlvo").getAsInt(), agora);
        } else {
            PRESSAO.desligar();
        }
        recebidoEm = agora;
        if (j.has("eventos") && j.get("eventos").isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray("eventos")) {
                if (!e.isJsonObject()) continue;
                // Every event object must carry "m" and "d".
                String m = e.getAsJsonObject().get("m").getAsString();
                // Estes eventos não viram motivo na tarja.
                if (m.startsWith("subiu.") || m.equals("teto") || m.equals("adiantou")
                        || m.equals("dev") || m.equals("guarda_aberta")) continue;
                MOTIVOS.addLast(new Motivo(m, e.getAsJsonObject().get("d").getAsDouble(), agora));
                // Guarda só os quatro motivos mais recentes.
                while (MOTIVOS.size() > 4) MOTIVOS.pollFirst();
            }
        }
    }

    /** O encontro acabou (ou todos, com encontro negativo): limpa a tarja. */
    static void fim(int encontro) {
        // A negative encontro clears the tarja whatever is showing. Setting mostrado to -1 makes
        // the next draw snap to the value instead of sliding.
        if (encontro == InteresseHud.encontro || encontro < 0) {
            InteresseHud.encontro = -1;
            defId = "";
            MOTIVOS.clear();
            mostrado = -1f;
            PRESSAO.desligar();
        }
    }

    /** Um aviso curto que pisca acima da tarja. */
    static void sinal(String chave, long agora) { sinal = chave; sinalEm = agora; }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void barra(CustomizeGuiOverlayEvent.BossEventProgress e) {
        LerpingBossEvent evento = e.getBossEvent();
        // Só a barra com a nossa chave é trocada.
        if (!(evento.m_18861_().m_214077_() instanceof TranslatableContents tc)
                || !CHAVE_BARRA.equals(tc.m_237508_())) return;
        e.setCanceled(true);
        if (TabListGate.hidesHud()) {
            // Com a tab aberta nada é desenhado e a barra não ocupa espaço.
            e.setIncrement(0);
            return;
        }
        Object[] args = tc.m_237523_();
        Component titulo = args.length > 0 && args[0] instanceof Component c ? c
                : Component.m_237113_(args.length > 0 ? String.valueOf(args[0]) : "");
        // Argument 2 of the bar title overrides the tier from the state on every frame it is
        // present.
        if (args.length > 2) tier = String.valueOf(args[2] instanceof Component c ? c.getString() : args[2]);

        long agora = System.currentTimeMillis();
        // Sem estado recente do servidor, usa o progresso da própria boss bar.
        if (agora - recebidoEm > 3000L) valor = Math.max(0f, Math.min(1f, evento.m_142717_()));
        GuiGraphics g = e.getGuiGraphics();
        int x = (e.getWindow().m_85445_() - LARGURA) / 2;
        int y = e.getY() - 9;
        int altura = desenhar(g, Minecraft.m_91087_().f_91062_, x, y, titulo, agora);
        // Reserva a área da tarja sem contar a linha de motivos.
        PlanetBossBar.reservar(y, (altura - (MOTIVOS.isEmpty() ? 0 : 11)));
        // The next boss bar starts 4 px below everything drawn here, motivos line included.
        e.setIncrement(altura + 4);
    }

    private static int desenhar(GuiGraphics g, Font fonte, int x, int y, Component titulo, long agora) {
        Style org = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        boolean pressao = "toques".equals(modo) && PRESSAO.ativa();
        // 35 px with the pressure row, otherwise 24.
        int altura = pressao ? 35 : 24;
        boolean porTempo = "tempo".equals(modo);
        int acento = porTempo
                ? ChampionsMenuTheme.mix(0xFFE0524A, 0xFFFFB347, Math.max(0f, Math.min(1f, valor)))
                : corTier(tier);
        // The gain flash decays over 450 ms, so at 225 ms it is 0.5. The card tint then runs from
        // 0.25 to 0.6.
        float flash = Math.max(0f, 1f - (agora - ganhoEm) / 450f);
        float flashLoss = Math.max(0f, 1f - (agora - perdaEm) / 600f);
        int cardFill = ChampionsMenuTheme.mix(0xFF2A2F3A, acento, 0.25f + 0.35f * flash);
        ChampionsMenuTheme.panel(g, x, y, LARGURA, altura, cardFill, 1f);

        // Rótulo do tier: a chave específica do boss, se existir na tradução, vence a genérica.
        String chaveMedidor = !porTempo && !defId.isEmpty()
                ? "bossfight." + defId + ".medidor." + tier : "";
        boolean temChave = !chaveMedidor.isEmpty() && I18n.m_118936_(chaveMedidor);
        MutableComponent tierTxt = Component.m_237115_(temChave ? chaveMedidor
                : "gui.dragonminez.saga_motor.tier." + (porTempo ? "chama" : tier)).m_130948_(org);
        // The "z z" prefix goes only on the generic label.
        if (tedio && !temChave) tierTxt = Component.m_237113_("z z  ").m_130948_(org).m_7220_(tierTxt);
        int wTier = fonte.m_92852_(tierTxt);
        g.m_280614_(fonte, ChampionsMenuTheme.fit(fonte, titulo.m_6881_().m_130948_(org), LARGURA - 24 - wTier),
                x + 8, y + 5, FadeAlpha.text(0xFFE9DCC4, 1f), false);
        g.m_280614_(fonte, tierTxt, x + LARGURA - 8 - wTier, y + 5, FadeAlpha.text(acento, 1f), false);

        // O medidor: losangos por toque no modo "toques", barra contínua nos outros modos.
        int bx = x + 8, by = y + 15, bw = LARGURA - 16;
        if ("toques".equals(modo)) {
            int a = Math.max(1, alvo), size = 6;
            int gap = Math.min(22, bw / a);
            // The diamonds are centred with a gap of at most 22 px. With bw 184 and a 3 the gap is
            // 22 and start is bx+70. With a 10 the gap is 18 and start is bx+11.
            int start = bx + (bw - gap * (a - 1)) / 2;
            PincelGui pg = pressao ? new PincelGui(g, 1f, agora) : null;
            if (pressao) {
                PRESSAO.passo(agora);
                // Brilho no próximo losango ainda apagado.
                if (toques < a) PressaoPintor.brilhoLosango(pg, start + toques * gap, by + 2,
                        PRESSAO, agora);
                PressaoPintor.desenhar(pg, bx, y + 25, bw, PRESSAO, agora,
                        I18n.m_118938_("gui.dragonminez.saga_motor.pressao.rotulo"),
                        I18n.m_118938_("gui.dragonminez.saga_motor.pressao.aberta"));
            }
            for (int i = 0; i < a; i++) {
                losango(g, start + i * gap, by + 2, size,
                        i < toques ? ChampionsMenuTheme.alpha(0xFFEBC568, 1f)
                                : ChampionsMenuTheme.alpha(0x3A4452, 1f));
            }
        } else {
            if (mostrado < 0f) mostrado = chip = valor;
            // O valor mostrado se aproxima do alvo aos poucos; o chip cai mais devagar nas perdas.
            mostrado += (valor - mostrado) * 0.25f;
            chip = valor < chip ? chip + (valor - chip) * 0.06f : valor;
            ChampionsMenuTheme.plate(g, bx, by, bw, 5, 1, ChampionsMenuTheme.alpha(0x22323F, 1f));
            // With bw 184 and mostrado 0.5, 92 px are filled.
            int filled = Math.round(bw * Math.max(0f, Math.min(1f, mostrado)));
            int chipW = Math.round(bw * Math.max(0f, Math.min(1f, chip)));
            // The red chip shows only where it runs past the fill, which is the recent loss.
            if (chipW > filled) ChampionsMenuTheme.plate(g, bx, by, chipW, 5, 1,
                    ChampionsMenuTheme.alpha(0xFFC4473B, 0.6f + 0.4f * flashLoss)); // o chip vermelho
            // No tédio a cor do preenchimento escurece.
            int fillColor = porTempo
                    ? ChampionsMenuTheme.mix(0xFFE0524A, 0xFFFFB347, mostrado)
                    : acento;
            if (tedio) fillColor = ChampionsMenuTheme.mix(fillColor, 0xFF3A4452, 0.5f);
            if (filled > 0) {
                ChampionsMenuTheme.plate(g, bx, by, filled, 5, 1, ChampionsMenuTheme.alpha(fillColor, 1f));
                g.m_280509_(bx, by, bx + filled, by + 1, ChampionsMenuTheme.alpha(0xFFFFFF, 0.25f + 0.5f * flash)); // o flash de ganho no gume
            }
            // Marcas dos tiers em 25%, 50% e 75%, exceto no modo por tempo.
            if (!porTempo) for (float f : new float[]{0.25f, 0.5f, 0.75f}) {
                int lx = bx + Math.round(bw * f);
                g.m_280509_(lx, by - 1, lx + 1, by + 6,
                        ChampionsMenuTheme.alpha(0xFFE4EDF3, mostrado >= f ? 0.55f : 0.25f));
            }
        }

        // Os motivos, em linha abaixo da tarja: "+" para ganhos, "−" para perdas.
        int yMotivos = y + altura + 3;
        int xMotivos = x + 4;
        Iterator<Motivo> mit = MOTIVOS.iterator();
        while (mit.hasNext()) {
            Motivo m = mit.next();
            float t = (agora - m.em()) / 1600f;
            // Expired motivos are removed only while drawing, so the height returned below depends
            // on what survived this pass.
            if (t >= 1f) { mit.remove(); continue; }
            // Entra rápido, some devagar e sobe 6px enquanto vive.
            float alpha = t < 0.15f ? t / 0.15f : 1f - (t - 0.15f) / 0.85f;
            if (alpha < 0.02f) continue;
            // The gain test wins when both apply. A motivo that is neither gain nor loss gets no
            // sign and the yellow colour.
            boolean ganho = m.impacto() > 0 || m.chave().equals("toque") || m.chave().equals("cheio");
            boolean perde = m.impacto() < 0 || m.chave().equals("bocejo") || m.chave().equals("contra_ataque")
                    || m.chave().equals("repetiu") || m.chave().equals("guarda_fechou");
            MutableComponent pontada = Component.m_237113_(ganho ? "+ " : perde ? "\u2212 " : "")
                    .m_7220_(Component.m_237115_("gui.dragonminez.saga_motor.motivo." + m.chave())).m_130948_(org);
            int lw = fonte.m_92852_(pontada);
            int cor = ganho ? 0xFF9BE08A : perde ? 0xFFE27A6B : 0xFFF0C674;
            g.m_280614_(fonte, pontada, xMotivos, yMotivos - Math.round(t * 6f),
                    FadeAlpha.text(cor, alpha), false);
            xMotivos += lw + 8;
            // The motivo that crosses the right edge is still drawn. The ones after it are skipped
            // this frame but stay queued.
            if (xMotivos > x + LARGURA) break;
        }

        // O sinal pisca centrado acima da tarja e some em 1.4s.
        float fadeS = 1f - (agora - sinalEm) / 1400f;
        if (fadeS > 0.02f && !sinal.isEmpty()) {
            MutableComponent flashComp = Component.m_237115_("gui.dragonminez.saga_motor.sinal." + sinal).m_130948_(org);
            g.m_280614_(fonte, flashComp, x + (LARGURA - fonte.m_92852_(flashComp)) / 2, y - 10,
                    FadeAlpha.text(0xFFD7C8FF, fadeS), false);
        }
        // A altura ocupada: o cartão mais a linha de motivos, se houver.
        return altura + (MOTIVOS.isEmpty() ? 0 : 11);
    }

    /** Cor da tarja por tier. */
    private static int corTier(String t) {
        return switch (t) {
            case "curioso" -> 0xFF7FB6D9;
            case "animado" -> 0xFFF0A645;
            case "encantado" -> 0xFFEBC568;
            // Any unknown tier also gets this colour.
            default -> 0xFF8C9DAC; // entediado
        };
    }

    // Losango cheio desenhado linha a linha, centrado em (cx, cy).
    private static void losango(GuiGraphics g, int cx, int cy, int tamanho, int cor) {
        // The diamond has 2·tamanho+1 rows. Size 6 gives 13 rows, the middle one 13 px wide.
        for (int dy = -tamanho; dy <= tamanho; dy++) {
            int half = tamanho - Math.abs(dy);
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, cor);
        }
    }
}
