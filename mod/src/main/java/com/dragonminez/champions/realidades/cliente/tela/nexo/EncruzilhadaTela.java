/*
 * Runs a client screen, backed by static state, for choosing between two doors. A server FX packet
 * starts a round and fills the shared state with the deadline, the door positions and any reward
 * preview, then opens the screen when nothing but chat is showing. Each client tick closes the
 * screen 450 ms after a choice, or once the deadline plus a grace period passes, and rings a
 * countdown for the last three seconds. Rendering recomputes each door's bearing from the player's
 * yaw and hands drawing to PortaPintor, whose returned targets are used for mouse hits. Mouse
 * clicks, number keys and Enter all funnel into escolher, which sends the choice to the server.
 */
package com.dragonminez.champions.realidades.cliente.tela.nexo;

import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.SonsRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EncruzilhadaTela extends Screen {

    /**
     * Round state shared by the packet handler, the tick and the screen; null means no round is
     * active, and every path here checks it first.
     */
    private static PortaPintor.Estado atual;
    private static double[][] portas;  // [estável, instável] → {x, y, z}

    /**
     * Deadline of the current round, used as its identity; when sala equals salaFeita the round is
     * finished and must not reopen.
     */
    private static long sala = Long.MIN_VALUE;

    /**
     * Set by a result packet, a local choice or Escape; comparing it with sala stops a repeated
     * packet for the same deadline from starting the round again.
     */
    private static long salaFeita = Long.MIN_VALUE;

    /**
     * Reward that arrived while no undecided round was open; it is only used if a round starts
     * within 2000 ms of premioSoltoEm.
     */
    private static int[] premioSolto;
    private static long premioSoltoEm;

    /**
     * Last whole second for which the countdown chime played; -1 lets the next 3 ring.
     */
    private static long ultimoSegundo = -1;

    private List<VistaRl.Alvo> alvos = List.of();
    private String hoverAntes;

    private EncruzilhadaTela() {
        super(Component.m_237115_("realidades.ui.porta.titulo"));
    }

    // === Recepção ===

    public static void aviso(RealidadesFxS2C pacote) {
        // Ignores null packets, other FX types and refs outside the encruzilhada prefix, so each
        // case below can assume a matching ref.
        if (pacote == null || pacote.tipo != FxTipo.SALA_AVISO.id() || !pacote.ref.startsWith("encruzilhada")) return;
        long agora = System.currentTimeMillis();
        JsonObject json = Vistas.json(pacote.extraJson);
        switch (pacote.ref) {
            case "encruzilhada" -> {
                // Without fimMs the end is start plus duration, with a negative duration counted
                // as 0: inicioMs 1000 and duracaoMs 5000 give 6000.
                long fim = lerLong(json, "fimMs", pacote.inicioMs + Math.max(0, pacote.duracaoMs));
                // Skips a round already finished, or the same deadline while a round is shown, so
                // resent packets neither reset timers nor reopen a closed screen.
                if (fim == salaFeita || atual != null && fim == sala) return;
                PortaPintor.Estado e = new PortaPintor.Estado();
                e.abriu = agora;
                e.prazoLocal = RealidadesDados.local(fim);
                // Never below 1000 ms, even when the local deadline has already passed.
                e.prazoTotal = Math.max(1000, e.prazoLocal - agora);

                // O prêmio chegou antes da entrada: consome-o se tiver menos de 2s.
                if (premioSolto != null && agora - premioSoltoEm < 2000) {
                    e.premio = premioSolto;
                    e.premioEm = agora;
                }
                premioSolto = null;
                // Either door may be null when its entry is missing or malformed; direcoes then
                // reports that door with a NaN angle.
                portas = new double[][]{ponto(json, "estavel"), ponto(json, "instavel")};
                sala = fim;
                atual = e;
                ultimoSegundo = -1;
                abrirSePuder();
            }
            case "encruzilhada.premio" -> {
                // Prêmio: revela a recompensa de cada porta.
                int[] premio = {lerInt(json, "estavel", 0), lerInt(json, "instavel", 0),
                        lerInt(json, "inimigosInstavel", 0)};
                // A reward for a round already decided is not applied to it; it is kept as loose
                // and expires after 2 seconds.
                if (atual == null || atual.escolheu()) {
                    // Sem encruzilhada aberta: guarda p/ consumir na próxima entrada.
                    premioSolto = premio;
                    premioSoltoEm = agora;
                } else {
                    atual.premio = premio;
                    atual.premioEm = agora;
                    SonsRl.tocar("cartao");
                }
            }
            case "encruzilhada.estavel", "encruzilhada.instavel" -> {
                // A sala encerra: marca como feita e registra o lado escolhido.
                salaFeita = sala;
                if (atual == null) return;
                // "encruzilhada.estavel" does not end with "instavel", so it maps to 0 and only
                // the instável ref maps to 1.
                int lado = pacote.ref.endsWith("instavel") ? 1 : 0;
                if (!atual.escolheu()) {
                    atual.escolhida = lado;
                    atual.escolhidaEm = agora;
                    if (Minecraft.m_91087_().f_91080_ instanceof EncruzilhadaTela) {
                        SonsRl.tocar("escolha");
                    }
                }
                // Já aberta → a tique fecha após a animação de resposta.
            }
            default -> {
            }
        }
    }

    /**
     * Missing keys, JSON null and any value that cannot be read as a long all fall back to padrao
     * instead of throwing.
     */
    static long lerLong(JsonObject json, String chave, long padrao) {
        try {
            JsonElement e = json.get(chave);
            return e == null || e.isJsonNull() ? padrao : e.getAsLong();
        } catch (RuntimeException ruim) {
            return padrao;
        }
    }

    static int lerInt(JsonObject json, String chave, int padrao) {
        // The cast keeps only the low 32 bits, so a long beyond int range wraps rather than
        // clamping.
        return (int) lerLong(json, chave, padrao);
    }

    /** A projeção é um {x, y, z}: o "y" é lido e devolvido, mas inútil pro azimute. */
    static double[] ponto(JsonObject json, String chave) {
        try {
            JsonElement e = json.get(chave);
            if (e == null || !e.isJsonArray()) return null;
            JsonArray a = e.getAsJsonArray();
            // Needs at least three elements; extra ones are ignored, and a non-numeric element is
            // caught and yields null.
            return a.size() < 3 ? null : new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        } catch (RuntimeException ruim) {
            return null;
        }
    }

    private static void abrirSePuder() {
        Minecraft mc = Minecraft.m_91087_();
        // Opens nothing without a player, for a finished round or after a choice.
        if (atual == null || mc.f_91074_ == null || sala == salaFeita || atual.escolheu()) return;
        if (mc.f_91080_ instanceof EncruzilhadaTela) return;
        // Não atropela outra tela, exceto o chat.
        if (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen) {
            mc.m_91152_(new EncruzilhadaTela());
        }
    }

    private static void fecharTela() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof EncruzilhadaTela) mc.m_91152_(null);
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        // Acts once per tick at the end phase and does nothing while no round is active.
        if (evento.phase != TickEvent.Phase.END || atual == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            atual = null;
            return;
        }
        long agora = System.currentTimeMillis();
        if (atual.escolheu()) {
            // The 450 ms delay lets the chosen-door response show before the screen closes and the
            // state is dropped.
            if (agora - atual.escolhidaEm >= 450) {
                fecharTela();
                atual = null;
            }
            return;
        }
        // The round is dropped 2500 ms after the local deadline, or as soon as
        // RealidadesDados.emSubida reports false, even with no choice made.
        if (agora > atual.prazoLocal + 2500 || !RealidadesDados.emSubida()) {
            fecharTela();
            atual = null;
            return;
        }
        // Reopens the screen after another screen closed while the round is still open.
        if (mc.f_91080_ == null && sala != salaFeita) abrirSePuder();
        if (!(mc.f_91080_ instanceof EncruzilhadaTela)) return;
        long restante = atual.prazoLocal - agora;
        // Sino de 3-2-1 por segundo.
        long seg = (restante + 999) / 1000;
        // seg rounds up: 2500 ms left gives 3, 1800 gives 2, 1 gives 1; the chime plays once as
        // seg first reaches 3, 2 and 1, and never at or after zero.
        if (restante > 0 && seg <= 3 && seg != ultimoSegundo) {
            ultimoSegundo = seg;
            SonsRl.tocar("contagem");
        }
    }

    // === Tela ===

    @Override
    public boolean m_7043_() {
        // A tela não pausa o jogo.
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    /** Escala virtual única (640x360 → 1). */
    private float k() {
        // Scales the UI down to fit a 640x360 virtual area and never up: a 480x270 window gives
        // 0.75, a 1280x720 window gives 1.
        return Math.min(1f, Math.min(f_96543_ / 640f, f_96544_ / 360f));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float parcial) {
        // The tick can clear the state while the screen is still shown, so rendering closes the
        // screen instead of drawing.
        if (atual == null) {
            m_7379_();
            return;
        }
        long agora = System.currentTimeMillis();
        direcoes(parcial);
        float k = k();
        // Logical size in virtual units: width 480 at k 0.75 gives 640; mouse coordinates are
        // divided by k the same way so they match the target boxes.
        int lw = Math.round(f_96543_ / k);
        int lh = Math.round(f_96544_ / k);
        String sob = alvoEm(mx / k, my / k);
        if (sob != null && !sob.equals(hoverAntes)) SonsRl.tocar("hover");
        hoverAntes = sob;
        // Target ids of the form "porta:N" carry the door index as their seventh character.
        if (sob != null && sob.startsWith("porta:")) {
            atual.foco = sob.charAt(6) - '0';  // o mouse também põe o foco (o teclado segue dali)
        }
        // The scale is pushed and popped around the painter so the rest of the GUI is unaffected;
        // the returned targets are in the virtual units that alvoEm expects.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(k, k, 1f);
        alvos = PortaPintor.desenhar(new PincelRlGui(g, k, agora), TextosMc.INSTANCIA,
                lw, lh, atual, agora, sob);
        g.m_280168_().m_85849_();
    }

    private static void direcoes(float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null || portas == null || atual == null) return;
        double yaw = Math.toRadians(p.m_5675_(parcial));
        // fr is the horizontal direction the player faces and or is perpendicular to it; yaw 0
        // gives fr (0, 1) and or (-1, 0).
        double frx = -Math.sin(yaw), frz = Math.cos(yaw), orx = -Math.cos(yaw), orz = -Math.sin(yaw);
        for (int i = 0; i < 2; i++) {
            double[] porta = portas[i];
            if (porta == null) {
                // A door without coordinates gets a NaN angle and distance -1.
                atual.angulo[i] = Float.NaN;
                atual.distancia[i] = -1;
                continue;
            }
            double dx = porta[0] - p.m_20185_(), dz = porta[2] - p.m_20189_();
            // The angle is 0 for a door straight ahead; with yaw 0, a door at dx 5, dz 0 has dot 0
            // with fr and -5 with or, giving -π/2. Height is ignored, so the distance is
            // horizontal.
            atual.angulo[i] = (float) Math.atan2(dx * orx + dz * orz, dx * frx + dz * frz);
            atual.distancia[i] = (float) Math.sqrt(dx * dx + dz * dz);
        }
    }

    private String alvoEm(double x, double y) {
        String achado = null;
        for (VistaRl.Alvo a : alvos) if (a.dentro(x, y)) achado = a.id();
        return achado;  // o último alvo que contém o ponto
    }

    private void escolher(int lado) {
        PortaPintor.Estado e = atual;
        // A second choice, a missing round or a side outside 0..1 is ignored, so only the first
        // input counts.
        if (e == null || e.escolheu() || lado < 0 || lado > 1) return;
        e.escolhida = lado;
        e.escolhidaEm = System.currentTimeMillis();
        // Marca a sala feita já aqui: do contrário a tique abriria a tela de novo.
        salaFeita = sala;
        // The side goes out as 0 or 1; a later encruzilhada.estavel or encruzilhada.instavel
        // packet leaves this side in place.
        RealidadesRede.pedir(new RealidadesAcaoC2S(Acao.ESCOLHER_PORTA, "", lado == 1 ? 1 : 0, 0));
        SonsRl.tocar("escolha");
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        // Only the left button picks a door; other buttons and clicks off a door go to the default
        // handling.
        if (atual == null || botao != 0) return super.m_6375_(mx, my, botao);
        float k = k();
        String sob = alvoEm(mx / k, my / k);
        if (sob == null || !sob.startsWith("porta:")) return super.m_6375_(mx, my, botao);
        escolher(sob.charAt(6) - '0');
        return true;
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        PortaPintor.Estado e = atual;
        if (e != null && !e.escolheu()) {
            if (tecla == GLFW.GLFW_KEY_1 || tecla == GLFW.GLFW_KEY_KP_1) {
                escolher(0);
                return true;
            }
            if (tecla == GLFW.GLFW_KEY_2 || tecla == GLFW.GLFW_KEY_KP_2) {
                escolher(1);
                return true;
            }
            // Arrows only move the focus; Enter then picks the focused door, and a focus below 0
            // means nothing is focused yet.
            if (tecla == GLFW.GLFW_KEY_LEFT || tecla == GLFW.GLFW_KEY_RIGHT) {
                e.foco = tecla == GLFW.GLFW_KEY_LEFT ? 0 : 1;
                SonsRl.tocar("hover");
                return true;
            }
            if ((tecla == GLFW.GLFW_KEY_ENTER || tecla == GLFW.GLFW_KEY_KP_ENTER) && e.foco >= 0) {
                escolher(e.foco);
                return true;
            }
        }
        // Escape works even after a choice, and marking the round done stops both the tick and a
        // later packet for the same deadline from reopening it.
        if (tecla == GLFW.GLFW_KEY_ESCAPE) {
            // Fechar sem escolher: a sala conta como feita e a tela não reabre.
            salaFeita = sala;
            m_7379_();
            return true;
        }
        return super.m_7933_(tecla, scan, mods);
    }
}
