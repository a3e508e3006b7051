package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HUD da Invasão: planeja o quadro a partir do estado da rede, desenha as peças e projeta
 * pinos e rótulos de pouso sobre o mundo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InvasaoHud {
    private InvasaoHud() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Invasao");

// --- Componentes -----------------------------------------------------------------------------------------
    static final InvasaoHudEstado ESTADO = new InvasaoHudEstado();
    /**
     * Each name is registered as a listener on "fx:" plus the name, so a name added here is queued
     * only if the server sends that exact key.
     */
    static final String[] FX = {"traicao", "vinganca", "justica", "portador",
            "farol_erguido", "farol_cai", "tenente_cai", "escudo_cai", "selo_ativo", "capturado",
            "reliquia_cai", "tenente_pousa", "aviso",
            "pacto_convite", "pacto_convidou", "pacto_formado"};
    /**
     * Listeners may add from any thread, so the queue is concurrent. It is bounded at 64 entries
     * and effects past that are dropped until the next plan drains it.
     */
    private static final ConcurrentLinkedQueue<Object[]> FILA = new ConcurrentLinkedQueue<>();
    /** Peças que lançaram exceção — ficam desligadas até sair do servidor, as outras seguem vivas. */
    private static final Set<String> DESLIGADAS = ConcurrentHashMap.newKeySet();
    /** Kill switch: a HUD sai de cena quando o planejamento lança — o jogo segue. */
    private static volatile boolean quebrada;
    /** O HUD foi cancelado ou escondido pela cinemática: o relógio pausa e nada é planejado. */
    private static volatile boolean telaTomada;
    private static JsonObject vistoEstado;
    private static JsonObject vistoVoce;
    private static InvasaoHudEstado.Quadro quadro;
    private static InvasaoHudLayout.Plano plano;
    private static volatile OverlayPacking.Box uniao;
    private static volatile OverlayPacking.Box devolvida;
    /** Pincel só de medida, refeito quando a fonte do tema muda. */
    private static InvasaoPincelJogo medidor;
    private static Object medidorFonte;
    /** Tempo acumulado com o HUD tomado, descontado do relógio. */
    private static long pausado;
    private static long pausaIni = -1L;
    /** Alvo atual da dica: mudou a mira, zera o relógio. */
    private static String dicaAlvo = "";
    private static long dicaDesde;
    /** Projeção e vista do último frame de mundo, usadas pra projetar os pinos na tela. */
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix4f VISTA = new Matrix4f();
    private static boolean temCamera;

    static {
        // The lambda captures the effect name t, so each queued entry pairs the name with its
        // JSON.
        for (String t : FX) InvasaoCliente.ouvir("fx:" + t,
                j -> { if (FILA.size() < 64) FILA.add(new Object[]{t, j}); });
        // Leaving through the "sair" message resets the frame state only; the kill switch and the
        // disabled pieces stay as they are until the logout event.
        InvasaoCliente.ouvir("sair", j -> reiniciarHud());
    }

    /** Roda uma peça da HUD; se ela lançar, fica desligada até sair do servidor. */
    static void guarda(String nome, Runnable r) {
        if (DESLIGADAS.contains(nome)) return;
        try {
            r.run();
        } catch (RuntimeException | LinkageError x) {
            DESLIGADAS.add(nome);
            LOG.warn("[Invasao] HUD: a peça '{}' foi desligada nesta sessão: {}", nome, x.toString());
        }
    }

    /** Relógio em ms que não anda enquanto o HUD está tomado. */
    static long relogio() {
        long r = System.nanoTime() / 1_000_000L;
        // The clock subtracts the finished pauses and also the pause still running. For example,
        // with 2000 ms already paused and a pause that began 500 ms ago, it reads 2500 ms behind
        // real time.
        return r - pausado - (pausaIni >= 0 ? r - pausaIni : 0L);
    }

    /** Enquanto a invasão está no ar (e a HUD não quebrou) o card cede o corpo. */
    public static boolean cedeCard() { return !quebrada && InvasaoCliente.ativo(); }

    /** Área do topo: a união planejada ou uma caixa padrão centrada; a devolvida entra no próximo plano. */
    public static OverlayPacking.Box areaTopo(int screenWidth) {
        OverlayPacking.Box u = uniao;
        // This is the fallback when no plan exists: a box 268 wide and 44 tall, 4 px from the top.
        // For a width of 480, x = (480 - 268) / 2 = 106.
        OverlayPacking.Box b = u != null ? u : new OverlayPacking.Box((screenWidth - 268) / 2, 4, 268, 44);
        // The box handed out is remembered and passed into the next layout, so the plan sees what
        // the card last used.
        devolvida = b;
        return b;
    }

    /** Base do topo planejado (0 = sem plano). */
    public static int fundoTopo() { InvasaoHudLayout.Plano pl = plano; return pl == null ? 0 : pl.fundoTopo; }

    /** Planeja a tela inteira de uma vez; se o planejamento lançar, a HUD desliga até sair do servidor. */
    public static void planejar(int w, int h, List<OverlayPacking.Box> occupied,
                                List<OverlayPacking.Request> pedidos) {
        if (!InvasaoCliente.ativo()) {
            // This only clears when something is left over, so idle frames while the invasion is
            // off do no work.
            if (quadro != null || !FILA.isEmpty()) {
                quadro = null; plano = null; uniao = null; FILA.clear(); ESTADO.limpar();
            }
            return;
        }
        // Once broken, planning stays off until logout resets the flag.
        if (quebrada) return;
        try {
            planejarJa(w, h, occupied, pedidos);
        } catch (RuntimeException | LinkageError x) {
            quebrada = true; quadro = null; plano = null; uniao = null;
            LOG.warn("[Invasao] HUD desligada nesta sessão (o card de hoje volta): {}", x.toString());
        }
    }

    private static void planejarJa(int gw, int gh, List<OverlayPacking.Box> occupied,
                                   List<OverlayPacking.Request> pedidos) {
        Minecraft mc = Minecraft.m_91087_();
        // The frame and plan are cleared first, so any early return below leaves nothing to draw.
        quadro = null; plano = null;
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        long agora = relogio();

        InvasaoHudEstado.Eu eu = new InvasaoHudEstado.Eu(mc.f_91074_.m_36316_().getName(),
                mc.f_91074_.m_20148_().toString(), mc.f_91074_.m_19879_());

        // Rede: só reprocessa quando o JSON muda; os efeitos entram em fila.
        JsonObject je = InvasaoCliente.estado();
        JsonObject jv = InvasaoCliente.voce();
        // The comparison is by reference. Only a new JSON object is reprocessed, and a change made
        // inside the same object would not be seen.
        if (je != vistoEstado) { vistoEstado = je; ESTADO.aoEstado(InvasaoHudDados.estado(je), agora); }
        if (jv != vistoVoce) { vistoVoce = jv; ESTADO.aoVoce(InvasaoHudDados.voce(jv), agora); }
        Object[] f;
        while ((f = FILA.poll()) != null) ESTADO.aoFx((String) f[0], (JsonObject) f[1], agora, eu);

        if (telaTomada) { uniao = null; return; } // HUD tomado: nada a planejar

        InvasaoHudEstado.Quadro q = ESTADO.montar(agora, eu, cliente(mc, agora));
        // An empty frame still counts when it has a part or a pact to show.
        if (q.vazio() && q.parte == null && q.pacto == null) { uniao = null; return; }

        ResourceLocation fonte = ChampionsMenuTheme.font();
        // The font is compared by reference; any new font instance rebuilds the measuring brush.
        if (medidor == null || medidorFonte != fonte) {
            medidor = new InvasaoPincelJogo(null, 0L);
            medidorFonte = fonte;
        }
        InvasaoHudLayout.Demanda d = InvasaoHudPintor.demanda(medidor, TextosMc.INSTANCIA, q);
        InvasaoHudLayout.Plano pl = InvasaoHudLayout.planejar(gw, gh, occupied, pedidos, d,
                devolvida, ChampionsOverlayFrame.aimBox(gw, gh));
        quadro = q; plano = pl;
        uniao = pl.uniaoTopo;
    }

    /** Coleta o que só o cliente sabe: alvo do pacto (só com shift segurado), jogador sob a mira
     *  e a tecla de carga de ki. */
    private static InvasaoHudEstado.Cliente cliente(Minecraft mc, long agora) {
        String alvo = "";
        String mira = "";
        int blocos = 0;
        boolean shift = mc.f_91066_.f_92090_.m_90857_();
        // The entity already under the crosshair wins. The sweep below runs only when there is
        // none and shift is held.
        Player p = mc.f_91076_ instanceof Player pl && pl != mc.f_91074_ ? pl : null;
        double alcance = PactoEntradaCliente.alcance();
        if (p == null && shift) p = InvasaoHud.mirarJogador(mc, alcance);
        if (p != null) {
            mira = p.m_36316_().getName();
            double dist = p.m_20270_(mc.f_91074_);
            String u = p.m_20148_().toString();
            InvasaoHudDados.Voce v = ESTADO.voce();
            boolean aliado = v.pacto.stream().anyMatch(a -> a.uuid().equals(u));
            // A pact target needs shift, range, and a player who is neither an ally nor already
            // marked.
            if (shift && dist <= alcance && !aliado && !v.marcados.contains(u)) {
                alvo = mira;
                // This rounds to the nearest block, with a minimum of 1; a distance of 0.4 shows
                // as 1 block.
                blocos = (int) Math.max(1L, Math.round(dist));
            }
        }
        // Relógio da mira: troca de alvo zera a espera (a dica aparece de novo no alvo novo).
        if (!alvo.equals(dicaAlvo)) { dicaAlvo = alvo; dicaDesde = agora; }
        boolean c = false;
        String teclaC = "C";
        // If the key binding fails, the key reads as not pressed and the label falls back to "C".
        try { c = KeyBinds.KI_CHARGE.m_90857_(); teclaC = KeyBinds.KI_CHARGE.m_90863_().getString(); } catch (RuntimeException | LinkageError ignorada) {}
        return new InvasaoHudEstado.Cliente(alvo, blocos, dicaDesde, mira, c, teclaC);
    }

    /** O jogador sob a mira até o alcance, varrendo entidades na direção do olhar; um bloco
     *  mais perto que ele cancela o alvo. */
    static Player mirarJogador(Minecraft mc, double alcance) {
        Entity cam = mc.m_91288_();
        if (cam == null) return null;
        float pt = mc.m_91296_();
        Vec3 olho = cam.m_20299_(pt);
        Vec3 dir = cam.m_20252_(pt);
        Vec3 fim = olho.m_82549_(dir.m_82490_(alcance));
        // The search box is the camera's box stretched along the view, then grown by 1 on every
        // side, so players slightly off the line are still found.
        AABB caixa = cam.m_20191_().m_82369_(dir.m_82490_(alcance)).m_82400_(1.0);
        EntityHitResult r = ProjectileUtil.m_37287_(cam, olho, fim, caixa,
                x -> x instanceof Player && x != mc.f_91074_ && !x.m_5833_() && x.m_6087_(), alcance * alcance);
        if (r != null && r.m_82443_() instanceof Player alvo) {
            HitResult bloco = cam.m_19907_(alcance, pt, false);
            if (bloco.m_6662_() == HitResult.Type.BLOCK
                    && bloco.m_82450_().m_82557_(olho) < r.m_82450_().m_82557_(olho)) return null;
            return alvo;
        }
        return null;
    }

    /** Ao sair do servidor: estado zerado, HUD rearmada e peças desligadas religadas. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        InvasaoCliente.limpar();
        // The frame is reset first; then the kill switch and every disabled piece are re-enabled
        // for the next session.
        reiniciarHud();
        quebrada = false;
        DESLIGADAS.clear();
    }

    private static void reiniciarHud() {
        FILA.clear(); ESTADO.limpar(); quadro = null; plano = null; uniao = null; devolvida = null;
        vistoEstado = null; vistoVoce = null; temCamera = false; telaTomada = false;
        pausado = 0L; pausaIni = -1L; dicaAlvo = ""; dicaDesde = 0L;
    }

    /** Guarda projeção e vista logo depois do céu, fora do passe de sombra do Iris, pra projetar
     *  os pinos. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(RenderLevelStageEvent e) {
        if (!InvasaoCliente.ativo()) return;
        // This captures only at AFTER_SKY and never during the shadow pass, so the matrices come
        // from the main view.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // Without Iris the check throws, and the capture continues.
        try { if (IrisCompat.isRenderingShadowPass()) return; } catch (RuntimeException | LinkageError semIris) { /* sem Iris: segue */ }
        PROJ.set(e.getProjectionMatrix());
        // This keeps only the view rotation. Translation is handled in naTela by subtracting the
        // camera position.
        VISTA.set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        temCamera = true;
    }

    /** Mundo → tela pela câmera guardada; {@code null} atrás da câmera. */
    private static double[] naTela(Vec3 w, int gw, int gh) {
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 o = c.m_90583_();
        Vector4f v = new Vector4f(
                (float) (w.f_82479_ - o.f_82479_), (float) (w.f_82480_ - o.f_82480_),
                (float) (w.f_82481_ - o.f_82481_), 1.0F);
        new Matrix4f(PROJ).mul(VISTA).transform(v);
        // A w at or below 0.0001 means the point is behind the camera or on its plane.
        if (v.w() <= 0.0001F) return null;
        // This converts normalized coordinates to pixels, with y flipped. On 480x270, (0.5, 0.5)
        // maps to (360, 67.5).
        return new double[]{ (v.x() / v.w() * 0.5 + 0.5) * gw,
                (1.0 - (v.y() / v.w() * 0.5 + 0.5)) * gh };
    }

    /** A posição de um jogador remoto agora, opcionalmente erguida (o peito, a cabeça). */
    private static Vec3 posJogador(Minecraft mc, String uuid, float pt, double acima) {
        try {
            Player p = uuid == null || uuid.isEmpty() ? null
                    : mc.f_91073_.m_46003_(UUID.fromString(uuid));
            return p == null ? null : p.m_20318_(pt).m_82520_(0, acima, 0);
        } catch (IllegalArgumentException x) { return null; } // uuid inválido: não há pino
    }

    private static InvasaoPinos.Candidato cand(String tipo, String nome, int cor, int corT,
                                               Vec3 p, Vec3 eu) {
        return new InvasaoPinos.Candidato(tipo, nome, cor, corT, p.f_82479_, p.f_82480_, p.f_82481_,
                Math.sqrt(p.m_82557_(eu)));
    }

    private static void pinos(InvasaoPincelJogo p, Textos t, InvasaoHudEstado.Quadro q,
                              float pt, int gw, int gh) {
        // No world pins are drawn in the CRONICA act, when the act is empty, or before a camera
        // has been captured.
        if (!temCamera || q.ato.equals("CRONICA") || q.ato.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Vec3 eu = mc.f_91074_.m_20318_(pt);
        InvasaoHudDados.Estado e = ESTADO.estado();
        InvasaoHudDados.Voce v = ESTADO.voce();
        String meu = mc.f_91074_.m_20148_().toString();

        List<InvasaoPinos.Candidato> cs = new ArrayList<>();
        // Relíquia: pino no portador, no chão ou no último pino conhecido; nenhum se eu a carrego.
        if (e.reliquia != null && (q.faixa == null || !q.faixa.eu())) {
            Vec3 r = null;
            // The carrier comes first, unless the carrier is the local player; the pin floats 4.4
            // blocks above the carrier.
            if (e.reliquia.portadorEid() >= 0 && e.reliquia.portadorEid() != mc.f_91074_.m_19879_()) {
                Entity en = mc.f_91073_.m_6815_(e.reliquia.portadorEid());
                if (en != null) r = en.m_20318_(pt).m_82520_(0, 4.4, 0);
            }
            // The ground position is used only when no carrier is set.
            if (r == null && e.reliquia.temPos() && e.reliquia.portadorEid() < 0) {
                r = new Vec3(e.reliquia.x(), e.reliquia.y() + 1.6, e.reliquia.z());
            }
            // This has no break, so the last relic pin with a position wins.
            if (r == null) for (InvasaoHudDados.Pino pn : e.pinos)
                if ("reliquia".equals(pn.tipo()) && pn.temPos())
                    r = new Vec3(pn.x(), pn.y() + 1.6, pn.z());
            if (r != null) cs.add(cand("reliquia", "", -11654, -3639, r, eu));
        }
        // Construções conhecidas (farol, canhão) têm precedência sobre os pinos do mesmo tipo.
        boolean temCasco = false;
        for (InvasaoHudDados.Construcao c : e.construcoes) {
            if (!c.temPos()) continue;
            if ("farol".equals(c.tipo())) {
                // Any known beacon or cannon, even one skipped for its state, turns off the pin
                // fallback for both types.
                temCasco = true;
                if (!c.estado().equals("queda") && !c.estado().equals("erguendo")
                        && !c.estado().equals("vivo")) continue;
                cs.add(cand("farol", "", -38306, -38306,
                        new Vec3(c.x(), c.y() + 14.0, c.z()), eu));
            } else if ("canhao".equals(c.tipo())) {
                temCasco = true;
                if (!c.estado().equals("vivo") && !c.estado().equals("desativado")) continue;
                cs.add(cand("canhao", "", -38306, -38306,
                        new Vec3(c.x(), c.y() + 9.0, c.z()), eu));
            }
        }
        for (InvasaoHudDados.Pino pn : e.pinos) {
            if ("marca".equals(pn.tipo())) {
                // The local player is never pinned as a traitor.
                if (meu.equals(pn.uuid())) continue;
                Vec3 r = posJogador(mc, pn.uuid(), pt, 3.2);
                // The live player position is preferred; the stored pin position is used when that
                // player is not loaded.
                if (r == null && pn.temPos()) r = new Vec3(pn.x(), pn.y() + 3.2, pn.z());
                if (r != null) cs.add(cand("traidor", pn.rot(), -50354,
                        -50354, r, eu));
            } else if (!temCasco && ("farol".equals(pn.tipo()) || "canhao".equals(pn.tipo())) && pn.temPos()) {
                cs.add(cand(pn.tipo(), "", -38306, -38306,
                        new Vec3(pn.x(), pn.y() + 14.0, pn.z()), eu)); // sem construção conhecida: vale o pino
            }
        }
        // Aliado pedindo socorro: caído no chão ou com pouca vida.
        for (InvasaoHudDados.Aliado a : v.pacto) {
            if (a.traidor()) continue;
            // Downed allies and allies below 30% health get a pin, and the two cases use different
            // colours.
            if (a.caido() || a.vida() < 0.3f) {
                Vec3 r = posJogador(mc, a.uuid(), pt, 2.6);
                if (r != null) cs.add(cand("aliado", a.nome(),
                        a.caido() ? -19129 : -9444447,
                        a.caido() ? -19129 : -9444447, r, eu));
            }
        }
        if (cs.isEmpty()) return;

        OverlayPacking.Box mira = ChampionsOverlayFrame.aimBox(gw, gh);
        int[] mb = {mira.x(), mira.y(), mira.width(), mira.height()};
        int i = 0;
        for (InvasaoPinos.Candidato c : InvasaoPinos.escolher(cs)) {
            double[] s = naTela(new Vec3(c.x(), c.y(), c.z()), gw, gh);
            if (s == null) continue;
            String rot = InvasaoHudPintor.rotuloPino(t, c.tipo(), c.nome(), c.dist());
            // The first call at (0, 0) only measures the box size, so the screen position can
            // account for it; the box is then measured again at the final spot.
            int[] cx = InvasaoHudPecas.caixaPino(p, 0, 0, rot);
            int[] xy = InvasaoPinos.naTela(s[0], s[1], gw, gh, mb, cx[3], cx[2]);
            int[] b = InvasaoHudPecas.caixaPino(p, xy[0], xy[1], rot);
            // A null result means the slot could not be placed, so the pin is skipped. The index
            // advances only for candidates that reach this point.
            if (ChampionsOverlayFrame.placeExact("iv_pino" + i++, b[2], b[3], b[0], b[1]) == null) continue;
            InvasaoHudPecas.pino(p, xy[0], xy[1], rot, c.cor(), c.corTexto());
        }
    }

    /** Rótulos ao lado dos tenentes que pousam, à direita ou à esquerda, onde couber. */
    private static void pousos(InvasaoPincelJogo p, Textos t, InvasaoHudEstado.Quadro q,
                               float pt, int gw, int gh) {
        if (!temCamera || q.pousos.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        String rotulo = InvasaoHudPintor.ou(t, "invasao.pousa.tenente", "");
        int i = 0;
        for (InvasaoHudEstado.Pouso po : q.pousos) {
            Entity en = mc.f_91073_.m_6815_(po.eid());
            if (en == null) continue;
            double[] s = naTela(en.m_20318_(pt).m_82520_(0, en.m_20206_() * 0.85, 0), gw, gh);
            // Landings projected off screen get no label.
            if (s == null || s[0] < 0 || s[0] > gw || s[1] < 0 || s[1] > gh) continue;
            String nome = po.nome().toUpperCase(Locale.ROOT);
            int[] tam = InvasaoHudPecas.tamanhoPouso(p, nome, rotulo);
            int y = (int) Math.round(s[1]) - 14;
            // Tenta à direita, depois à esquerda.
            for (int lado : new int[]{1, -1}) {
                // The label centre sits 36 px plus half its width from the point. A label 80 px
                // wide is centred 76 px to the side.
                int cx = (int) Math.round(s[0] + lado * (36 + tam[0] / 2.0));
                if (ChampionsOverlayFrame.placeExact("iv_pouso" + i + (lado > 0 ? "d" : "e"),
                        tam[0], tam[1], cx - tam[0] / 2, y) == null) continue;
                final int fx = cx;
                p.comAlfa(po.alfa(), () -> InvasaoHudPecas.pouso(p, fx, y, nome, rotulo));
                break; // um lado basta
            }
            // The index counts landings, not placements, so slot names stay stable per landing
            // order.
            i++;
        }
    }

    /** Resumo de diagnóstico da HUD. */
    public static String auditoria() {
        if (!InvasaoCliente.ativo()) return "ativo=false";
        InvasaoHudLayout.Plano pl = plano;
        // The kill switch is checked before the plan, so a broken HUD never reports a stale plan.
        if (quebrada) return "ativo=true quebrada=true";
        if (pl == null) return "ativo=true quadro=vazio telaTomada=" + telaTomada;
        return "ativo=true telaTomada=" + telaTomada + " card=" + pl.card
                + " linha2=" + pl.linha2 + " alerta=" + pl.alerta + " cronica=" + pl.cronica
                + " golpe=" + pl.golpe + " prompt=" + pl.prompt + " toasts=" + Arrays.toString(pl.toasts)
                + " cartao=" + pl.cartao + " parte=" + ChampionsOverlayFrame.slot("iv_parte")
                + " pacto=" + ChampionsOverlayFrame.slot("iv_pacto")
                + " fundoTopo=" + pl.fundoTopo + " desligadas=" + DESLIGADAS;
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post ev) {
        if (!InvasaoCliente.ativo()) return;
        InvasaoHudEstado.Quadro q = quadro;
        InvasaoHudLayout.Plano pl = plano;
        if (q == null || pl == null || quebrada) return;
        // The frame is still planned in these cases; only the drawing is skipped.
        if (TabListGate.hidesHud()
                || ChampionsCinematicClientState.isLocalHudHidden()
                || !ChampionsOverlayFrame.visible()) return;

        GuiGraphics g = ev.getGuiGraphics();
        InvasaoPincelJogo p = new InvasaoPincelJogo(g, System.currentTimeMillis());
        Textos t = TextosMc.INSTANCIA;
        // Cada peça roda sob guarda: a que lançar desliga sozinha, o resto segue.
        InvasaoHudPintor.desenhar(p, t, q, pl, ChampionsOverlayFrame.slot("iv_parte"),
                ChampionsOverlayFrame.slot("iv_pacto"), InvasaoHud::guarda);
        int w = ev.getWindow().m_85445_();
        int h = ev.getWindow().m_85446_();
        float pt = ev.getPartialTick();
        // Pins and landings are guarded apart from the pieces, so a failure in one leaves the rest
        // running.
        guarda("pinos", () -> pinos(p, t, q, pt, w, h));
        guarda("pousos", () -> pousos(p, t, q, pt, w, h));
        g.m_280262_(); // descarrega o lote de desenho
    }

    /** Antes do HUD (mesmo cancelado): marca a tela como tomada quando o HUD foi cancelado ou
     *  escondido pela cinemática, e pausa o relógio enquanto durar. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void antesDoHud(RenderGuiEvent.Pre ev) {
        if (!InvasaoCliente.ativo()) return;
        // receiveCanceled and LOWEST priority let this see a cancel set by any other listener.
        boolean tomada = ev.isCanceled() || ChampionsCinematicClientState.isLocalHudHidden();
        long r = System.nanoTime() / 1_000_000L;
        // The pause start is recorded only on the change into taken, and it is added to the total
        // only on the change out.
        if (tomada && pausaIni < 0) pausaIni = r;
        else if (!tomada && pausaIni >= 0) { pausado += r - pausaIni; pausaIni = -1L; }
        telaTomada = tomada;
    }
}
