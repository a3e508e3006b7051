package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmCorridaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaDados;
import com.dragonminez.champions.colheita.amanhecer.AmMusicaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * v4 — a Corrida da Aurora: o mini jogo de timing sobre a partitura dos blocos
 * {@code aurora} e {@code amanhecer}. Julga os apertos da tecla de carga contra
 * o gabarito, mantém calibragem automática, medidor de carga e faróis, e manda
 * o relatório ao servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmCorrida {

    private AmCorrida() {}

    /** Kill switch da corrida (property do sistema). */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.v4.corrida", "true"));

    // ── properties de diagnóstico: sobrepõem localmente a latência e a dificuldade ──
    static final double LAT_LOCAL_MS = numero(
            System.getProperty("dragonminez.champions.amanhecer.v4.corrida.latenciaMs", "0"), 0);
    static final String DIF_LOCAL = System.getProperty("dragonminez.champions.amanhecer.v4.corrida.dificuldade", "");

    static double numero(String s, double padrao) {
        try {
            // A null or non-numeric property falls back to padrao, so a bad latency property reads
            // as 0.
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    // ── config: vem do estado v4 do servidor; a property sobrepõe a dificuldade ──

    record Cfg(boolean ativo, String dif, double perf, double bom, double xq,
               boolean corre, boolean calAuto, double calPasso, double calTeto, boolean calGuarda,
               double lat, boolean carga, double cargaC, long rel, double[] lim, double anima,
               boolean feixes, boolean reduzido, double somaMacia,
               boolean luzes, double luzGanho, double luzTeto, int feixesMinimo, boolean hdr) {
        AmCorridaCalc.Janela janela() {
            return new AmCorridaCalc.Janela(perf / 1000.0, bom / 1000.0, xq)
                    .comDificuldade(dificuldade());
        }

        String dificuldade() {
            // A blank property leaves the server's difficulty in force.
            return DIF_LOCAL.isBlank() ? dif : DIF_LOCAL;
        }

        /** A parte "corre" só vale com o toggle ligado e numa dificuldade que a admite. */
        boolean correLiberada() {
            return corre && AmCorridaCalc.correNaDificuldade(dificuldade());
        }
    }

    /**
     * Apart from ativo, these defaults match the ones cfg() uses for absent keys.
     */
    static final Cfg DESLIGADO = new Cfg(false, "normal", 60, 130, 1.0,
            true, true, 0.08, 120, true, 0, true, 2.0, 500,
            new double[]{0.33, 0.66, 1.0}, 0.9, true, false, 1.0,
            true, 1.0, 3.0, 100, true);

    private static JsonObject cfgDe;
    private static Cfg cfgCache = DESLIGADO;

    static Cfg cfg() {
        JsonObject e = AmanhecerCliente.estado();
        // The cache is keyed by object identity. A new state object forces a reparse, but changes
        // made inside the same object are not seen.
        if (e == cfgDe) return cfgCache;
        cfgDe = e;
        Cfg c = DESLIGADO;
        try {
            JsonObject v4 = e != null && e.has("v4") && e.get("v4").isJsonObject()
                    ? e.getAsJsonObject("v4") : null;
            JsonObject o = v4 != null && v4.has("corrida") && v4.get("corrida").isJsonObject()
                    ? v4.getAsJsonObject("corrida") : null;
            if (o != null && bool(o, "ativo", false)) {
                c = new Cfg(true, str(o, "dif", "normal"),
                        num(o, "perf", 60), num(o, "bom", 130), num(o, "xq", 1.0),
                        bool(o, "corre", true), bool(o, "calAuto", true), num(o, "calPasso", 0.08),
                        num(o, "calTeto", 120), bool(o, "calGuarda", true), num(o, "lat", 0),
                        bool(o, "carga", true), num(o, "cargaC", 2.0), (long) num(o, "rel", 500),
                        new double[]{num(o, "f1", 0.33), num(o, "f2", 0.66), num(o, "f3", 1.0)},
                        num(o, "fa", 0.9), bool(o, "fx", true), bool(o, "red", false),
                        num(o, "sm", 1.0),
                        bool(o, "lz", true), num(o, "lzg", 1.0), num(o, "lzt", 3.0),
                        (int) num(o, "fm", 100), bool(o, "hdr", true));
            }
        } catch (RuntimeException ex) {
            // Any malformed value turns the whole race off. Because cfgDe is already set, the
            // parse is not retried until the state object changes.
            c = DESLIGADO;
        }
        cfgCache = c;
        return c;
    }

    // ── estado por instância de bloco (a calibragem pode sobreviver, ver calGuarda) ──

    static String instancia = "";                // "bloco@epoca" do bloco vigente
    static final AmCorridaCalc.Carga CARGA = new AmCorridaCalc.Carga();
    static final HashSet<Long> USADAS = new HashSet<>();
    static double cal;                           // calibragem acumulada (segundos)
    static int notasPassadas;
    static double tAnterior = Double.NaN;
    static double tAcerto = -1e9;                // tMusica do último acerto
    static double deltaAcerto;
    static boolean perfeitoAcerto;
    static int acertosSessao;
    static long apertoNs;                        // último aperto julgado
    static String relatorio = "";                // último relatório enviado
    static long relatorioNs;
    static long apertosBloco;
    static long apertosRelatados;

    static double dq = 1 / 60.0;                 // Δt do quadro (clamp 0..0.1)
    static long quadroNs;
    static boolean abaixada;                     // a tecla ainda está segurada
    static boolean pelaTecla;                    // o aperto já veio pelo evento da tecla
    static double forca = 0.5;
    static double forcaSuave = 0.5;
    static final int[] HIST = new int[5];
    static long forcaNs;
    static final long[] FAROL_NS = new long[3];  // quando cada farol acendeu (0 = não acendeu)
    /** Onde a Aurora começa no relógio deste bloco. NaN = ainda não se sabe. */
    static double inicioAurora = Double.NaN;
    /** Onde a parte "corre" começa no relógio deste bloco. NaN = ainda não se sabe. */
    static double inicioCorre = Double.NaN;
    /** Contadores de diagnóstico — não entram em cálculo nenhum. */
    static long apertos, acertos, perfeitos, relatorios;

    /** Zera o estado da instância de bloco; a calibragem só se calGuarda estiver desligado. */
    static void zerarBloco(String inst) {
        instancia = inst;
        CARGA.zerar();
        USADAS.clear();
        notasPassadas = 0;
        tAnterior = Double.NaN;
        tAcerto = -1e9;
        relatorio = "";
        apertoNs = 0;
        apertosRelatados = apertosBloco = 0;
        FAROL_NS[0] = FAROL_NS[1] = FAROL_NS[2] = 0;
        VIU_ABAIXO[0] = VIU_ABAIXO[1] = VIU_ABAIXO[2] = false;
        inicioCorre = inicioAurora = Double.NaN;
        // With calGuarda on, the calibration carries over to the next block, and only logging out
        // clears it.
        if (!cfg().calGuarda()) cal = 0;
        MANDADAS.clear();
        CONTAS.clear();
        quebraMeuNs = 0;
        AmCorridaHud.zerar();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        instancia = "";
        // Logging out drops the calibration that calGuarda keeps between blocks.
        cal = 0;
        acertosSessao = 0;
        CARGA.zerar();
        USADAS.clear();
        forcaSuave = forca = 0.5;
        Arrays.fill(HIST, 0);
        cfgDe = null;        // o próximo mundo relê o cfg
        cfgCache = DESLIGADO;
    }

    static AmCorridaDados dados() {
        return AmCorridaDados.de(AmShow.get());
    }

    // ── portões do quadro ──

    /** Há partitura da corrida no bloco vigente (aurora ou amanhecer). */
    public static boolean ativa() {
        if (!LIGADO || !AmCliente.ativo() || !cfg().ativo()) return false;
        AmCorridaDados d = dados();
        if (d == null) return false;
        String b = AmCliente.bloco();
        return "aurora".equals(b) ? (d.temAurora && d.voltaBase.length > 0)
                : ("amanhecer".equals(b) && d.temAmanhecer && d.amNotas.length > 0);
    }

    static boolean naAurora() {
        return "aurora".equals(AmCliente.bloco());
    }

    /** A Aurora é fixa: os dados dizem fixa e o bloco não é elástico. */
    static boolean auroraFixa() {
        if (!naAurora()) return false;
        AmCorridaDados d = dados();
        AmShow S = AmShow.get();
        AmShow.Bloco B = S == null ? null : S.bloco("aurora");
        return d != null && d.fixa && B != null && !B.elastico();
    }

    /** Onde a Aurora começa no relógio deste bloco: pelo {@code maos.fim} do
     *  estado v4 (se a época dele não for de antes do bloco), senão pelo
     *  sobreposto {@code aurora_25} mais a duração dele; sem nenhum dos dois,
     *  0 se a aurora já passou de 0.3, senão NaN. */
    static double inicioDaAurora() {
        long b0 = AmCliente.blocoMs();
        long fim = 0;
        try {
            JsonObject e = AmanhecerCliente.estado();
            // A null state throws here and is caught, leaving fim at 0.
            JsonObject v4 = e.has("v4") && e.get("v4").isJsonObject()
                    ? e.getAsJsonObject("v4") : null;
            JsonObject m = v4 != null && v4.has("maos") && v4.get("maos").isJsonObject()
                    ? v4.getAsJsonObject("maos") : null;
            if (m != null && m.has("fim")) fim = m.get("fim").getAsLong();
            // An epoch more than 1 s before the block start belongs to an earlier block. The same
            // 1 s tolerance applies to the overlays below.
            if (m != null && m.has("ep") && m.get("ep").getAsLong() < b0 - 1000) {
                fim = 0; // época de antes deste bloco: o fim não vale
            }
        } catch (RuntimeException ignorado) {
            fim = 0;
        }
        if (fim <= 0) {
            Long ep = AmCliente.SOBREPOSTOS.get("aurora_25");
            AmShow S = AmShow.get();
            AmShow.Bloco O = S == null ? null : S.bloco("aurora_25");
            if (ep != null && ep >= b0 - 1000 && O != null && !O.elastico()) {
                fim = ep + Math.round(O.dur * 1000);
            }
        }
        if (fim > 0) {
            // This turns ms since block start into seconds. A fim 12 000 ms after b0 passes 11.95
            // on.
            return AmCorridaCalc.proximaCabeca((fim - b0) / 1000.0 - 0.05);
        }
        // Without either source, an Aurora at 0.3 or more opens from time 0. Below that the start
        // stays unknown and the window stays closed.
        return AmCliente.aurora() >= 0.3 ? 0 : Double.NaN;
    }

    /** Onde a parte "corre" começa: pelo sobreposto {@code aurora_75} mais a
     *  duração dele (10s se o bloco faltar ou for elástico). NaN sem o sobreposto. */
    static double inicioDaCorre() {
        long b0 = AmCliente.blocoMs();
        Long ep = AmCliente.SOBREPOSTOS.get("aurora_75");
        AmShow S = AmShow.get();
        AmShow.Bloco O = S == null ? null : S.bloco("aurora_75");
        if (ep != null && ep >= b0 - 1000) {
            double d = (O != null && !O.elastico()) ? O.dur : 10.0;
            // For example, ep 5 000 ms after b0 with a 10 s overlay gives 5 + 10 − 0.05 = 14.95.
            return AmCorridaCalc.proximaCabeca(
                    (ep - b0) / 1000.0 + d - 0.05);
        }
        return Double.NaN;
    }

    /** O trilho deve aparecer e julgar agora. */
    public static boolean trilho() {
        return ativa() && janelaAberta(AmCliente.tBloco());
    }

    static boolean janelaAberta(double t) {
        if (naAurora()) {
            // Com bloco fixo que declara a curva hud.trilho, ela manda;
            // senão vale o início calculado da Aurora.
            AmShow S = AmShow.get();
            AmShow.Bloco B = S == null ? null : S.bloco("aurora");
            if (B != null && !B.elastico()
                    && AmCliente.temCurva("hud.trilho")) {
                // With the curve declared, the window is open while it reads 0.5 or more.
                return AmCliente.curva("hud.trilho", 0) >= 0.5;
            }
            double a = inicioAurora;
            return !Double.isNaN(a) && t >= a;
        }
        return AmCliente.curva("hud.trilho", 0) >= 0.5;
    }

    static boolean corre(double t) {
        return naAurora() && cfg().correLiberada()
                && !Double.isNaN(inicioCorre) && t >= inicioCorre;
    }

    /** Gabarito vivo: a volta da Aurora (base ou corre), ou as notas do
     *  amanhecer — inteiras com "corre" liberado, senão sem as de tipo 0xC. */
    static double[] gabarito(double t) {
        AmCorridaDados d = dados();
        if (d == null) return new double[0];
        if (naAurora()) return d.volta(corre(t));
        if (cfg().correLiberada()) return d.amNotas;
        return semTempo4(d);
    }

    private static double[] semT4Cache;
    private static AmCorridaDados semT4De;

    /** As notas do amanhecer sem as de tipo 0xC, em cache por dados. */
    static double[] semTempo4(AmCorridaDados d) {
        // The cache is keyed by the identity of the data object, so a new data object rebuilds the
        // list.
        if (semT4De == d && semT4Cache != null) return semT4Cache;
        int n = 0;
        // amS and amNotas are parallel arrays. The count taken over amS must match the entries
        // copied from amNotas.
        for (int s : d.amS) if (s != 0xC) n++;
        double[] o = new double[n];
        int k = 0;
        for (int i = 0; i < d.amNotas.length; i++) {
            if (d.amS[i] != 0xC) o[k++] = d.amNotas[i];
        }
        semT4De = d;
        semT4Cache = o;
        return o;
    }

    /** Laço do gabarito: só na Aurora; fora dela, sem laço. */
    static double laco() {
        AmCorridaDados d = dados();
        return naAurora() && d != null ? d.laco : 0;
    }

    /** Id do relatório: "corrida" na Aurora; no amanhecer, "choque" antes e "abobora" depois. */
    static String idRelatorio(double t) {
        return naAurora() ? "corrida"
                : (t >= 20.57142857142857 ? "abobora" : "choque");
    }

    /** Tempo da música: o do relógio mais a deriva do áudio local. */
    static double tMusica() {
        double t = AmCliente.tBloco();
        return t + deriva(t);
    }

    /** Segundos que o áudio local anda defasado do relógio, pela primeira
     *  faixa tocando desta instância que não seja de toque; limitado a ±0.4s. */
    static double deriva(double t) {
        try {
            for (AmMusica.Faixa f : AmMusica.TOCANDO) {
                // Tracks that are leaving, belong to another instance, or have a role starting
                // with "toque" are skipped. Only the first remaining track is used.
                if (f.saindo() || !f.inst.equals(AmMusica.instancia) || f.papel.startsWith("toque")) continue;
                // Em faixa com laço, a diferença é dobrada para o intervalo (-L/2, L/2].
                double quer = AmMusicaCalc.noArquivo(t - f.desloc, f.lacoDe, f.lacoAte);
                double d = f.posicao() - quer;
                if (!Double.isNaN(f.lacoDe) && !Double.isNaN(f.lacoAte) && f.lacoAte > f.lacoDe) {
                    double L = f.lacoAte - f.lacoDe;
                    // Java's % keeps the sign of the dividend, so adding 1.5·L keeps the operand
                    // positive before the second %. With L = 8, d = 5 gives (5 + 12) % 8 − 4 = −3,
                    // and d = −5 gives (−5 + 12) % 8 − 4 = 3.
                    d = (d % L + L * 1.5) % L - L / 2.0;
                }
                // The drift is capped at ±0.4 s whatever the audio position.
                return Math.max(-0.4, Math.min(0.4, d));
            }
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ── entrada: a tecla de carga de ki ──

    @SubscribeEvent
    public static void tecla(InputEvent.Key e) {
        if (e.getAction() != GLFW.GLFW_PRESS) {
            // Only the release of the charge key clears the held flag.
            if (e.getAction() == GLFW.GLFW_RELEASE
                    && casa(InputConstants.m_84827_(e.getKey(), e.getScanCode()))) abaixada = false;
            return;
        }
        InputConstants.Key k = InputConstants.m_84827_(e.getKey(), e.getScanCode());
        if (casa(k)) {
            abaixada = true;
            pelaTecla = true;
            apertar("tecla");
        }
        // This is called for every key press, not just the charge key, so the attack and jump
        // bindings reach the windows.
        janelaAperto(k);
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre e) {
        InputConstants.Key k = InputConstants.Type.MOUSE.m_84895_(e.getButton());
        if (!casa(k)) return;
        if (e.getAction() == GLFW.GLFW_PRESS) {
            abaixada = true;
            pelaTecla = true;
            apertar("mouse");
        } else if (e.getAction() == GLFW.GLFW_RELEASE) abaixada = false;
    }

    // ── janelas de ataque/pulo ──

    /** HIGHEST e receiveCanceled: o clique conta para a janela mesmo se outro
     *  ouvinte cancelar o evento. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouseJanela(InputEvent.MouseButton.Pre e) {
        if (e.getAction() == GLFW.GLFW_PRESS) {
            janelaAperto(InputConstants.Type.MOUSE.m_84895_(e.getButton()));
        }
    }

    /** Janelas já mandadas ("id@época"): cada uma só é enviada uma vez. */
    static final HashSet<String> MANDADAS = new HashSet<>();

    /** Contagem por janela vinda do servidor: [0] n, [1] plateia, [2] 1 se a fase "fim" chegou. */
    static final HashMap<String, int[]> CONTAS = new HashMap<>();

    static long quebraMeuNs;

    /** Aperto de ataque ou pulo numa janela {@code cr_*} ativa: manda ao
     *  servidor uma vez por janela e, no ataque, toca o impacto. */
    static void janelaAperto(InputConstants.Key k) {
        Minecraft mc = Minecraft.m_91087_();
        // Options may still be null early on, and the bindings below are read from them.
        if (mc.f_91066_ == null || !LIGADO || !podeApertar() || !ativa()) return;
        boolean ataque, pulo;
        try {
            ataque = mc.f_91066_.f_92096_.isActiveAndMatches(k);
            pulo = mc.f_91066_.f_92089_.isActiveAndMatches(k);
        } catch (RuntimeException | LinkageError ex) {
            return;
        }
        if (!ataque && !pulo) return;
        double agora = AmCliente.agoraMsD();
        for (AmCliente.EvAtivo ev : AmCliente.eventos("janela", 0.15)) {
            String id = ev.e().str("id", "");
            String verbo = ev.e().str("verbo", "");
            if (!id.startsWith("cr_")
                    || !((ataque && "ataque".equals(verbo)) || (pulo && "pulo".equals(verbo)))) continue;
            // Events from the block itself are keyed by blocoMs and overlay events by their own
            // epoch, so entrei only recognises the first kind.
            String ch = id + "@" + (ev.fonte().sobreposto() == null
                    ? AmCliente.blocoMs() : ev.fonte().epoca());
            // add returns false when the key is already present, so repeat presses in the same
            // window send nothing.
            if (!MANDADAS.add(ch)) continue;      // esta janela já foi enviada
            try {
                NetworkHandler.sendToServer(new AmanhecerC2S(
                        ataque ? 3 : 4,
                        id, Math.round(agora)));
            } catch (RuntimeException | LinkageError ex) {
                AmCliente.LOG.debug("[Amanhecer/corrida] window press not sent: {}", ex.toString());
            }
            if (ataque) {
                // Only attack presses stamp this time, once per newly sent window.
                quebraMeuNs = System.nanoTime();
                AmSom.agora("dragonminez:amanhecer_impacto_quadro", 0.3f, 1f);
            }
        }
    }

    /** Já entrou na janela {@code id} nesta época de bloco. */
    static boolean entrei(String id) {
        return MANDADAS.contains(id + "@" + AmCliente.blocoMs());
    }

    static boolean casa(InputConstants.Key k) {
        try {
            return KeyBinds.KI_CHARGE.isActiveAndMatches(k);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /** O nome da tecla de carga para o HUD ("C" como padrão). */
    public static String nomeTecla() {
        try {
            String s = KeyBinds.KI_CHARGE.m_90863_().getString();
            return s == null || s.isBlank() ? "C" : s.toUpperCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError e) {
            return "C";
        }
    }

    /** Sem apertar com tela aberta ou fora do jogo. */
    static boolean podeApertar() {
        Minecraft mc = Minecraft.m_91087_();
        // No presses are taken without a player or while a screen is open.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return false;
        try {
            return ChampionsGameplayInputGuard.isGameplayInputAllowed(mc);
        } catch (RuntimeException | LinkageError ex) {
            // If the guard itself fails, input is allowed.
            return true;
        }
    }

    static void apertar(String fonte) {
        // The gates are checked again because the input events fire whether or not the rail is
        // open.
        if (!trilho() || !podeApertar()) return;
        Cfg c = cfg();
        apertos++;
        apertosBloco++;
        apertoNs = System.nanoTime();
        double t = AmCliente.tBloco();
        double tm = t + deriva(t);
        // Server and local latency are both in ms. For example, 30 + 20 adds 0.05 s to the
        // calibration offset.
        double latS = (c.lat() + LAT_LOCAL_MS) / 1000.0;
        AmCorridaCalc.JulgamentoLaco j = AmCorridaCalc.julgarLaco(gabarito(t), laco(), tm,
                cal + latS, dq, USADAS::contains, c.janela());
        // With no matching note the press still counts in apertos and apertosBloco, so the next
        // report is still sent.
        if (j == null) return;
        USADAS.add(j.chave());
        // Pruning only runs past 512 keys. The comparison treats keys as thousandths of a second
        // of music time, so with tm = 30 every key below 26 000 is dropped.
        if (USADAS.size() > 512) {              // poda o que já não pode bater
            double lim = tm - 4.0;
            USADAS.removeIf(k -> k / 1000.0 < lim);
        }
        CARGA.aperto(tm, j.perfeito());
        if (c.calAuto()) {
            // calTeto is in ms and is converted to seconds here, the same way the latency is.
            cal = AmCorridaCalc.calibrar(cal, j.delta(), c.calPasso(), c.calTeto() / 1000.0);
        }
        tAcerto = tm;
        deltaAcerto = j.delta();
        perfeitoAcerto = j.perfeito();
        acertos++;
        acertosSessao++;
        if (j.perfeito()) perfeitos++;
        int nv = CARGA.nivel();
        AmSom.agora("dragonminez:halloween_zapping_clique", 0.32f, 1.0f);
        // o tom sobe com o nível da carga
        AmSom.agora("dragonminez:halloween_anel_ponto", j.perfeito() ? 0.20f : 0.10f,
                1.0f + 0.05f * nv);
        AmCorridaHud.acerto(j.perfeito(), nv);
    }

    /** Reserva por quadro: se a tecla está fisicamente abaixada sem que um
     *  evento de tecla tenha chegado, conta o aperto aqui. */
    static void reservaDoQuadro() {
        boolean fisica;
        try {
            fisica = KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE);
        } catch (RuntimeException | LinkageError ex) {
            fisica = false;
        }
        // pelaTecla stays set until the key is physically released, so a press already counted by
        // the key or mouse event is not counted again here.
        if (fisica && !abaixada && !pelaTecla) apertar("quadro");
        if (!fisica) {
            abaixada = false;
            pelaTecla = false;
        } else abaixada = true;
    }

    // ── quadro ──

    static boolean precarregou;

    /** Pré-carrega as texturas dos faróis. */
    static void precarregar() {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (String n : new String[]{"farol_aurora", "farol_aurora_glowmask",
                    "farol_cristal", "farol_cristal_glowmask"}) {
                tm.m_118506_(new ResourceLocation(
                        "dragonminez", "textures/evento/" + n + ".png"));
            }
        } catch (RuntimeException | LinkageError ex) {
            AmCliente.LOG.debug("[Amanhecer/corrida] preload: {}", ex.toString());
        }
    }

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        long agora = System.nanoTime();
        // The first frame keeps the 1/60 default. A long stall counts as at most 0.1 s, and a
        // clock going back counts as 0.
        if (quadroNs != 0) dq = Math.max(0, Math.min(0.1, (agora - quadroNs) / 1e9));
        if (!precarregou && LIGADO && AmCliente.ativo() && cfg().ativo()) {
            precarregou = true;
            precarregar();
        }
        quadroNs = agora;
        if (!ativa()) {
            // This resets only once on becoming inactive. After that the empty instancia stops it
            // repeating.
            if (!instancia.isEmpty()) zerarBloco("");
            return;
        }
        String inst = AmCliente.bloco() + "@" + AmCliente.blocoMs();
        // A new block, or a new epoch of the same block, counts as a new instance.
        if (!inst.equals(instancia)) zerarBloco(inst);

        double t = AmCliente.tBloco();
        if (naAurora()) {
            // Recalcula enquanto não se sabe ou se o relógio voltou para antes do início.
            if (Double.isNaN(inicioAurora) || t < inicioAurora) {
                inicioAurora = inicioDaAurora();
            }
            if (Double.isNaN(inicioCorre) || t < inicioCorre) {
                inicioCorre = inicioDaCorre();
            }
            farois();
        }
        // This runs before the window check so the held-key flags stay in step even while the rail
        // is closed.
        reservaDoQuadro();
        if (!janelaAberta(t)) {
            // Clearing tAnterior means no notes are counted for the stretch while the window was
            // closed.
            tAnterior = Double.NaN;
            return;
        }

        double tm = t + deriva(t);
        CARGA.relaxar(tm);

        // Conta as notas que passaram no tempo de julgamento (com calibragem e latência).
        double tj = tm - cal - (cfg().lat() + LAT_LOCAL_MS) / 1000.0;
        // Only forward movement counts notes. If the clock goes back, nothing is counted and the
        // base simply moves to the new tj.
        if (!Double.isNaN(tAnterior) && tj > tAnterior) {
            notasPassadas += AmCorridaCalc.contarNotas(gabarito(t), laco(), tAnterior, tj);
        }
        tAnterior = tj;

        relatar(t);

        // Sem notícia da força há mais de 3s, ela volta ao empate (0.5).
        double alvo = agora - forcaNs > 3_000_000_000L ? 0.5 : forca;
        // At 60 frames per second the step is about (1/60) / 1.714 ≈ 0.97% of the gap per frame. A
        // 0.1 s frame moves about 5.8%.
        forcaSuave += (alvo - forcaSuave)
                * Math.min(1.0, dq / 1.7142857142857142);
    }

    /** Manda o relatório ao servidor quando houve apertos novos, no máximo a cada {@code rel} ms. */
    static void relatar(double t) {
        long agora = System.nanoTime();
        // A report is sent only after new presses, and at most once per rel ms (500 by default).
        if (apertosBloco == apertosRelatados
                || agora - relatorioNs < cfg().rel() * 1_000_000L) return;
        String r = AmCorridaCalc.relatorio(idRelatorio(t), CARGA, notasPassadas);
        relatorio = r;
        relatorioNs = agora;
        apertosRelatados = apertosBloco;
        try {
            NetworkHandler.sendToServer(new AmanhecerC2S(
                    8, r, (long) AmCliente.agoraMsD()));
            relatorios++;
        } catch (RuntimeException | LinkageError ex) {
            AmCliente.LOG.debug("[Amanhecer/corrida] report not sent: {}", ex.toString());
        }
    }

    static final boolean[] VIU_ABAIXO = new boolean[3];

    static void farois() {
        if (auroraFixa()) return;
        double p = AmCliente.aurora();
        double[] lim = cfg().lim();
        long agora = System.nanoTime();
        for (int k = 0; k < 3; k++) {
            // Once lit, a beacon stays lit until zerarBloco clears FAROL_NS.
            if (FAROL_NS[k] != 0) continue;
            // The 1e-6 margin lets a progress that lands a hair under the limit still light the
            // beacon.
            if (p < lim[k] - 1e-6) VIU_ABAIXO[k] = true;
            else {
                // Farol que já estava aceso ao entrar aparece pronto, sem animação nem selo.
                FAROL_NS[k] = VIU_ABAIXO[k] ? agora : agora - 10_000_000_000L;
                if (VIU_ABAIXO[k] && k < 2) {
                    AmCorridaHud.selo("am.cr.farol." + (k + 1), null, 2.4);
                }
            }
        }
    }

    /** Carga do farol {@code n} 0..1: na Aurora não fixa pelo progresso entre
     *  os limites; senão pela curva {@code cr.farol.<n>.carga}. */
    public static double farolCarga(int n) {
        if (!naAurora() || auroraFixa()) {
            return c01(AmCliente.curva("cr.farol." + n + ".carga",
                    n < 3 && !naAurora() ? 1.0 : 0.0));
        }
        double p = AmCliente.aurora();
        // n must be 1..3. With the default limits {0.33, 0.66, 1.0}, beacon 2 at progress 0.5
        // charges (0.5 − 0.33) / 0.33 ≈ 0.52.
        double a = n == 1 ? 0 : cfg().lim()[n - 2];
        double b = cfg().lim()[n - 1];
        return c01((p - a) / Math.max(1e-6, b - a));
    }

    /** Acendimento do farol {@code n} 0..1: na Aurora não fixa animado pelo
     *  tempo desde que acendeu; senão pela curva {@code cr.farol.<n>.aceso}. */
    public static double farolAceso(int n) {
        if (!naAurora() || auroraFixa()) {
            return c01(AmCliente.curva("cr.farol." + n + ".aceso", 0.0));
        }
        long ns = FAROL_NS[n - 1];
        if (ns == 0) return 0;
        // The 0.05 floor keeps a zero or negative anima from dividing by zero. With anima 0.9 the
        // beacon is fully lit 0.9 s after it lit.
        return c01(((System.nanoTime() - ns) / 1e9)
                / Math.max(0.05, cfg().anima()));
    }

    static double c01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** Sinal de carga: segura a animação da carga por um tempo após cada
     *  aperto no trilho, se a opção {@code carga} estiver ligada. */
    public static boolean sinalCarga(boolean original) {
        try {
            if (!LIGADO || apertoNs == 0) return original;
            Cfg c = cfg();
            if (!c.carga() || !trilho()) return original;
            // The hold time is in ns. With the default cargaC of 2.0 the signal holds for 2.0 ×
            // 1.714 ≈ 3.43 s after the last press.
            return original || System.nanoTime() - apertoNs
                    <= (long) (c.cargaC() * 1.7142857142857142 * 1e9);
        } catch (RuntimeException | LinkageError ex) {
            return original;
        }
    }

    /** Com a carga ligada e o trilho aberto, o toque duplo fica segurado. */
    public static boolean seguraToqueDuplo() {
        try {
            return LIGADO && cfg().carga() && trilho();
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    // ── encadeamento com o receptor v4 ──

    /** Receptor encadeado: chama o que já ocupava o slot e depois o nosso,
     *  engolindo erros do nosso. */
    static final class Elo implements java.util.function.Consumer<AmanhecerS2C> {
        final java.util.function.Consumer<AmanhecerS2C> antes;

        Elo(java.util.function.Consumer<AmanhecerS2C> antes) {
            this.antes = antes;
        }

        @Override
        public void accept(AmanhecerS2C pacote) {
            try {
                // The finally makes ours run even when the earlier receiver throws. That exception
                // still propagates after ours runs, while errors from ours are swallowed.
                if (antes != null) antes.accept(pacote);
            } finally {
                try {
                    AmCorrida.receberV4(pacote);
                } catch (RuntimeException ignorado) {
                }
            }
        }
    }

    /** Classes despachantes procuradas por reflexão, em ordem. */
    static final String[] DESPACHANTE = {
            "com.dragonminez.champions.colheita.cliente.AmV4Cliente",
            "com.dragonminez.champions.colheita.amanhecer.v4.AmV4Cliente"
    };

    static boolean registrado;
    static boolean semDespachante;

    /** Assina "pct" e "janela" no primeiro despachante encontrado; sem
     *  nenhum, encadeia um {@link Elo} no receptor v4. */
    static void encadear() {
        if (registrado) return;
        if (!semDespachante) {
            for (String nome : DESPACHANTE) {
                try {
                    Class<?> c = Class.forName(nome);
                    Method m = c.getMethod("ouvir", String.class, Consumer.class);
                    m.invoke(null, "pct", (Consumer<JsonObject>) AmCorrida::receberPct);
                    m.invoke(null, "janela", (Consumer<JsonObject>) AmCorrida::receberJanela);
                    // registrado is set only on success, and it then stops every later call,
                    // including the fallback chain.
                    registrado = true;
                    AmCliente.LOG.info("[Amanhecer/corrida] listening through {}", nome);
                    return;
                } catch (ClassNotFoundException sem) {
                    // classe ausente nesta build: tenta a próxima
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                    AmCliente.LOG.warn("[Amanhecer/corrida] the v4 dispatcher {} did not take our listeners: {}",
                            nome, ex.toString());
                }
            }
            // This is set once every name has failed, so the reflective lookup is not repeated
            // each tick. From then on only the receiver chain is checked.
            semDespachante = true;
        }
        Consumer<AmanhecerS2C> r = AmanhecerS2C.RECEPTOR_V4;
        // The instanceof check stops the per-tick call from wrapping the receiver again on every
        // tick.
        if (!(r instanceof Elo)) AmanhecerS2C.RECEPTOR_V4 = new Elo(r);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !LIGADO) return;
        encadear();
    }

    /** Pacote v4 do tipo 7: o texto é checado antes de parsear o json. */
    static void receberV4(AmanhecerS2C pacote) {
        if (pacote == null || pacote.tipo() != 7 || pacote.json() == null) return;
        // Cheap text checks avoid parsing every type-7 packet. A packet carrying both markers goes
        // to the window handler only.
        if (pacote.json().contains("\"janela\"") && pacote.json().contains("\"cr_")) {
            receberJanela(JsonParser.parseString(pacote.json()).getAsJsonObject());
            return;
        }
        if (pacote.json().contains("\"pct\"")) {
            receberPct(JsonParser.parseString(pacote.json()).getAsJsonObject());
        }
    }

    /** Atualiza a contagem da janela {@code cr_*}. */
    static void receberJanela(JsonObject j) {
        String id = str(j, "id", "");
        // A missing "k" counts as "janela".
        if (!"janela".equals(str(j, "k", "janela")) || !id.startsWith("cr_")) return;
        int[] c = CONTAS.computeIfAbsent(id, x -> new int[3]);
        if (j.has("n")) c[0] = (int) num(j, "n", 0);
        if (j.has("plateia")) c[1] = (int) num(j, "plateia", 0);
        if ("fim".equals(str(j, "fase", ""))) c[2] = 1;
    }

    /** Força e histograma dos outros, só para os ids "corrida" e "choque". */
    static void receberPct(JsonObject o) {
        // A missing "k" counts as "pct", but without "f" nothing changes.
        if (o == null || !"pct".equals(str(o, "k", "pct")) || !o.has("f")) return;
        String id = str(o, "id", "");
        if (!"corrida".equals(id) && !"choque".equals(id)) return;
        // The value is clamped to 0..1, and a non-numeric f reads as 0.5.
        forca = Math.max(0, Math.min(1, num(o, "f", 0.5)));
        forcaNs = System.nanoTime();
        if (o.has("h") && o.get("h").isJsonArray()) {
            JsonArray h = o.getAsJsonArray("h");
            // All five slots are always written: missing entries become 0 and negatives are raised
            // to 0.
            for (int i = 0; i < 5; i++) HIST[i] = i < h.size() ? Math.max(0, h.get(i).getAsInt()) : 0;
        }
    }

    // ── leitura para HUD e diagnóstico ──

    public static int nivel() {
        return CARGA.nivel();
    }

    public static double carga() {
        return CARGA.carga;
    }

    public static double desdeAcerto() {
        return tMusica() - tAcerto;
    }

    public static boolean ultimoPerfeito() {
        return perfeitoAcerto;
    }

    /** Força suavizada (0.5 = empate). */
    public static double forca() {
        return forcaSuave;
    }

    public static int[] niveisDosOutros() {
        // This returns the live array, so writes to it change the stored histogram.
        return HIST;
    }

    /** Calibragem total em ms (acumulada + latência do cfg + latência local). */
    public static double calibragemMs() {
        // For example, cal 0.012 s with lat 30 and local latency 20 gives 62 ms.
        return (cal * 1000.0) + cfg().lat() + LAT_LOCAL_MS;
    }

    /** Uma linha de estado da corrida para diagnóstico. */
    public static String diagnostico() {
        Cfg c = cfg();
        return String.format(Locale.ROOT,
                "corrida %s trilho=%s dif=%s janela=%.0f/%.0f ms cal=%.1f ms (auto %.1f) "
                        + "carga=%.1f nivel=%d acertos=%d/%d perfeitos=%d notas=%d f=%.2f rel=%d",
                ativa() ? "on" : "off", trilho(), c.dificuldade(),
                c.janela().perfeito() * 1000, c.janela().bom() * 1000,
                calibragemMs(), cal * 1000.0,
                CARGA.carga, CARGA.nivel(),
                acertos, apertos, perfeitos, notasPassadas, forcaSuave, relatorios);
    }

    /** Uma linha de estado visual para diagnóstico. */
    public static String diagnosticoVisual() {
        Cfg c = cfg();
        return "hdr=" + c.hdr() + " luzes=" + c.luzes()
                + " minimo=" + c.feixesMinimo()
                + " | " + AmCorridaFeixes.auditInfo();
    }

    /**
     * A non-primitive value, such as an object or array, yields padrao.
     */
    static String str(JsonObject o, String k, String padrao) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive()
                ? o.get(k).getAsString() : padrao;
    }

    static double num(JsonObject o, String k, double padrao) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive()
                    ? o.get(k).getAsDouble() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    static boolean bool(JsonObject o, String k, boolean padrao) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive()
                    ? o.get(k).getAsBoolean() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }
}
