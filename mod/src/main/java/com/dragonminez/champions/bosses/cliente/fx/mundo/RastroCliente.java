package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.luta.RastroRegras;
import com.dragonminez.champions.bossfight.client.BossCena;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.LoggerFactory;

/**
 * Lado cliente do rastro: acompanha o rastro da dimensão atual, o progresso de coleta, as respostas
 * do servidor (coletou / sem vez) e desenha na HUD a faixa de bônus, o anel de coleta e o aviso de
 * sem vez. As regras de alcance e de progresso ficam em {@link RastroRegras}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RastroCliente {

  /** O jogador já coletou o rastro do evento {@link #eventoColetado}. */
  private static boolean jaColetei;

  /** Id do evento para o qual {@link #jaColetei} vale. */
  private static String eventoColetado = "";

  private static final RastroRegras.Progresso PROG = new RastroRegras.Progresso();

  private static final RastroRegras.Config CFG = new RastroRegras.Config();

  /** Fração 0..1 da coleta em andamento. */
  private static double progresso;

  /** Rastro da dimensão atual, ou {@code null}. */
  private static MundoFxCena.Rastro atual;

  /**
   * PROG.alvo = -1 means no target, and faixaDesde = 0 turns the banner off.
   */
  static void limpar() {
    jaColetei = false;
    eventoColetado = "";
    eventoSemVez = "";
    motivoSemVez = "";
    pertoSemVez = false;
    PROG.alvo = -1;
    progresso = 0;
    atual = null;
    faixaDesde = 0;
  }

  /** O servidor confirmou a coleta: marca o rastro do evento como coletado e toca o som. */
  static void coletou(BossFxVisao visao, JsonObject s) {
    jaColetei = true;
    eventoColetado = visao.eventoId;
    PROG.alvo = -1;
    progresso = 0;
    for (MundoFxCena.Evento e : MundoFxCliente.CENA.eventos()) {
      if (e.id.equals(visao.eventoId) && e.rastro != null) {
        // If the server sends no "i", the value -1 is stored.
        e.rastro.coletado = s.has("i") ? s.get("i").getAsInt() : -1;
        e.rastro.coletadoMs = MundoFxCliente.agoraMs();
        e.rastro.alvo = -1;
        // depois de coletar, a conta não tem mais vez neste rastro
        e.rastro.semVez = true;
        e.rastro.motivo = "conta";
      }
    }
    SonsFx.coletou();
  }

  /** Evento cujo rastro recusou a coleta. */
  private static String eventoSemVez = "";

  /** Motivo da recusa enviado pelo servidor. */
  private static String motivoSemVez = "";

  /** O jogador está perto de um rastro que recusou a coleta. */
  private static boolean pertoSemVez;

  /** Há um ponto do rastro ao alcance para coletar. */
  private static boolean perto;

  /** O jogador estava voando no último tique. */
  private static boolean pertoVoo;

  /** O servidor recusou a coleta: guarda o motivo e marca o rastro do evento. */
  static void semVez(BossFxVisao visao, JsonObject s) {
    // A null event id is stored as "", so the equals checks in tique never see null.
    eventoSemVez = visao.eventoId == null ? "" : visao.eventoId;
    // A null payload or a missing "motivo" falls back to "conta".
    motivoSemVez = s != null && s.has("motivo") ? s.get("motivo").getAsString() : "conta";
    PROG.alvo = -1;
    progresso = 0;
    for (MundoFxCena.Evento e : MundoFxCliente.CENA.eventos()) {
      if (e.id.equals(eventoSemVez) && e.rastro != null) {
        marcarSemVez(e.rastro);
      }
    }
  }

  /** Marca o rastro como sem vez; o motivo "conta" já gravado não é sobrescrito. */
  private static void marcarSemVez(MundoFxCena.Rastro rastro) {
    rastro.semVez = true;
    // Once the reason is "conta" it stays. Any other reason is replaced by the latest refusal.
    if (!"conta".equals(rastro.motivo)) {
      rastro.motivo = motivoSemVez;
    }
    rastro.alvo = -1;
    rastro.prog = 0;
  }

  /** Recebeu a faixa de bônus do evento: guarda texto, fator e fim. */
  static void faixaRecebida(MundoFxCena.Evento evento) {
    MundoFxCena.Sessao s = evento.bonus;
    if (s == null) {
      return;
    }
    // Planet names ending in "namek" use the namek text, and all others use the terra text.
    faixaKey = s.txt("planeta", "").endsWith("namek")
        ? "bosses.rastro.faixa.namek" : "bosses.rastro.faixa.terra";
    faixaFator = (float) s.num("fator", 1.20);
    // faixaFimMs is on the server clock, because faixa compares it with MundoFxCliente.agoraMs().
    faixaFimMs = s.inicioMs + s.duracaoMs;
    ClientLevel nivel = Minecraft.m_91087_().f_91073_;
    // só acende a faixa se o jogador já estiver na dimensão do evento
    if (nivel != null && nivel.m_46472_().m_135782_().toString().equals(evento.dim)) {
      // faixaDesde uses the local wall clock, not the server clock.
      faixaDesde = System.currentTimeMillis();
    }
  }

  static void tique(Minecraft mc, long a) {
    // o rastro ativo é o do primeiro evento na dimensão atual
    MundoFxCena.Rastro next = null;
    // mc.f_91073_ is dereferenced without a check, so this must only run while a level is loaded.
    String dimNow = mc.f_91073_.m_46472_().m_135782_().toString();
    String eventoAtual = "";
    for (MundoFxCena.Evento e : MundoFxCliente.CENA.eventos()) {
      if (e.rastro == null || !dimNow.equals(e.dim)) {
        continue;
      }
      next = e.rastro;
      eventoAtual = e.id;
      // Trocou de evento: a coleta anterior fica para trás, o novo rastro precisa ser pedido.
      if (jaColetei && !e.id.equals(eventoColetado)) {
        jaColetei = false;
      }
      break;
    }
    atual = next;
    pertoSemVez = false;
    if (next == null) {
      PROG.alvo = -1;
      progresso = 0;
      return;
    }

    // Each value is read every tick, with the current CFG value as the default. A key that is
    // missing keeps the last value used.
    CFG.segurarMs = (long) next.s.num("segurar", CFG.segurarMs);
    CFG.vooMs = (long) next.s.num("voo", CFG.vooMs);
    CFG.raioChao = next.s.num("raioChao", CFG.raioChao);
    CFG.raioVoo = next.s.num("raioVoo", CFG.raioVoo);

    LocalPlayer pl = mc.f_91074_;
    boolean voo = next.vooSempre || voando(pl);

    // A refusal that arrived before this rastro was current is applied here.
    if (!next.semVez && eventoSemVez.equals(eventoAtual)) {
      marcarSemVez(next);
    }
    // para o aviso de sem vez, o alcance é o dobro do normal
    if (next.semVez && next.coleta) {
      // The radii are doubled only for this check and restored right after, so the collection
      // search below uses the normal radii.
      double rVoo = CFG.raioVoo;
      double rChao = CFG.raioChao;
      CFG.raioVoo = rVoo * 2.0;
      CFG.raioChao = rChao * 2.0;
      pertoSemVez = RastroRegras.aoAlcance(CFG, next.d, pl.m_20185_(),
          pl.m_20186_(), pl.m_20189_(), voo) >= 0;
      CFG.raioVoo = rVoo;
      CFG.raioChao = rChao;
    }
    // só procura alvo se ainda pode coletar e a sessão já passou de 60%
    int alvo = !jaColetei && !next.semVez && next.coleta && !(next.s.t(a) < 0.60)
        ? RastroRegras.aoAlcance(CFG, next.d,
            pl.m_20185_(), pl.m_20186_(), pl.m_20189_(), voo)
        : -1;
    // passo runs on every tick, including ticks where alvo is -1.
    RastroRegras.passo(CFG, PROG, alvo, voo,
        mc.f_91066_.f_92090_.m_90857_(), a);
    progresso = RastroRegras.fracao(CFG, PROG, a);
    next.alvo = PROG.alvo;
    next.prog = progresso;
    // Once the rastro has been collected, the collection prompt never shows.
    perto = alvo >= 0 && !jaColetei;
    pertoAlvo = alvo;
    pertoVoo = voo;
  }

  private static int pertoAlvo = -1;

  /** O jogador está no ar voando (modo de voo ou a habilidade "fly" ativa). */
  private static boolean voando(Player pl) {
    if (pl.m_20096_()) {
      return false;
    }
    if (pl.m_150110_().f_35935_) {
      return true;
    }
    try {
      // Any failure while reading the stats counts as not flying.
      StatsData d = StatsProvider.get(StatsCapability.INSTANCE, pl).orElse(null);
      return d != null && d.getSkills().isSkillActive("fly");
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /** A coleta está em andamento. */
  static boolean segurando() {
    // Holding in flight does not count as collecting.
    return PROG.alvo >= 0 && progresso > 0 && !PROG.voo && !jaColetei;
  }

  /** A HUD do rastro não deve aparecer (HUD oculta, sem jogador/mundo, ou uma cena em curso). */
  private static boolean escondido(Minecraft mc) {
    if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91073_ == null) {
      return true;
    }
    try {
      // If these checks throw, the error is ignored and the scene check still runs.
      if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) {
        return true;
      }
    } catch (RuntimeException | LinkageError ignored) {
      // segue para a checagem da cena
    }
    try {
      String cena = BossCena.auditCena();
      // The HUD is hidden only while a scene is active and has not been skipped. Any error leaves
      // the HUD visible.
      if (cena == null || cena.isEmpty() || BossCena.auditPulada()) {
        return false;
      }
      return true;
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  /** Posição vertical da faixa. */
  private static final int FAIXA_Y = 80;

  /** Quanto tempo a faixa fica visível. */
  private static final long FAIXA_MS = 8000;

  /** Chave de tradução do texto da faixa. */
  private static String faixaKey = "";

  /** Fator do bônus (1,20 vira "+20%"). */
  private static float faixaFator = 1.2f;

  /** Instante, no relógio do servidor, em que o bônus acaba. */
  private static long faixaFimMs;

  /** Instante em que a faixa acendeu; zero quando desligada. */
  private static long faixaDesde;

  /** Área ocupada pela faixa ({x, y, largura, altura}), ou {@code null} se não está visível. */
  public static int[] areaFaixa(int larg, int alt) {
    if (faixaDesde != 0 && System.currentTimeMillis() - faixaDesde <= FAIXA_MS) {
      // The width is capped at 300, with at least 8 px of margin on each side.
      int larguraFaixa = Math.min(larg - 16, 300);
      return new int[] {(larg - larguraFaixa) / 2, FAIXA_Y, larguraFaixa, 16};
    }
    return null;
  }

  @SubscribeEvent
  public static void hud(RenderGuiEvent.Post evt) {
    if (MundoFxCliente.CENA.vazia()) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    if (escondido(mc)) {
      return;
    }
    GuiGraphics g = evt.getGuiGraphics();
    int larg = g.m_280182_();
    int alt = g.m_280206_();
    try {
      faixa(mc, g, larg);
      coleta(mc, g, larg, alt);
      semVezHud(mc, g, larg, alt);
    } catch (RuntimeException | LinkageError e) {
      LoggerFactory.getLogger("DMZ/Bosses").warn("rastro, hud: {}", e.toString());
    }
  }

  private static void faixa(Minecraft mc,
      GuiGraphics g, int larg) {
    if (faixaDesde == 0) {
      return;
    }
    long i = System.currentTimeMillis() - faixaDesde;
    if (i > FAIXA_MS) {
      return;
    }
    // entra em 250 ms e sai nos últimos 400 ms
    float alpha = Math.min(1f, i / 250f) * Math.min(1f, (FAIXA_MS - i) / 400f);
    // percentual do bônus e minutos restantes (no mínimo 1)
    Component texto = FightScreen.text(faixaKey, Math.round((faixaFator - 1f) * 100f),
        Math.max(1, (long) Math.ceil(Math.max(0, faixaFimMs - MundoFxCliente.agoraMs()) / 60000.0)));
    int tw = mc.f_91062_.m_92852_(texto);
    int w = Math.min(larg - 16, tw + 18);
    int x = (larg - w) / 2, y = FAIXA_Y;
    ChampionsMenuTheme.plate(g, x, y, w, 16, 3,
        ChampionsMenuTheme.alpha(0x0C1A14, 0.85f * alpha));
    g.m_280509_(x + 3, y, x + w - 3, y + 1, ChampionsMenuTheme.alpha(0x8EDB8C, 0.8f * alpha));
    g.m_280614_(mc.f_91062_, texto, (larg - tw) / 2, y + 4, FadeAlpha.text(0x8EDB8C, alpha), false);
  }

  private static void coleta(Minecraft mc,
      GuiGraphics g, int larg, int alt) {
    MundoFxCena.Rastro r = atual;
    // This check also guards the index into r.d, and the prompt is hidden while flying.
    if (r == null || jaColetei || !perto || pertoAlvo < 0 || pertoAlvo >= r.d.length || pertoVoo) {
      return;
    }
    double[] p = r.d[pertoAlvo];
    double y = MundoFxCliente.TERRENO.piso(p[0], p[2]) + 0.9;
    int[] s = projetar(p[0], y, p[2], larg, alt);
    if (s == null) {
      return;
    }
    // mantém o aviso dentro da área central-inferior da tela
    int cx = Math.max(larg / 5, Math.min(larg * 4 / 5, s[0]));
    int cy = Math.max(alt / 2 + 16, Math.min(alt * 3 / 4, s[1]));
    boolean segurando = PROG.alvo >= 0 && progresso > 0;
    Component texto = segurando ? FightScreen.text("bosses.rastro.coletando")
        : FightScreen.text("bosses.rastro.coletar", mc.f_91066_.f_92090_.m_90863_());
    int tw = mc.f_91062_.m_92852_(texto);
    int w = tw + 14;
    float fracao = segurando ? (float) progresso : 0f;
    anel(cx, cy - 10, 8f, 2f, fracao);
    ChampionsMenuTheme.plate(g, cx - w / 2, cy + 2, w, 15,
        3, ChampionsMenuTheme.alpha(0x101B27, 0.75f));
    g.m_280614_(mc.f_91062_, texto, cx - tw / 2, cy + 6, -1774093, false);
  }

  private static void semVezHud(Minecraft mc,
      GuiGraphics g, int larg, int alt) {
    MundoFxCena.Rastro r = atual;
    if (r == null || !pertoSemVez || !r.semVez) {
      return;
    }
    Component texto = FightScreen.text(chaveSemVez(r.motivo));
    int tw = mc.f_91062_.m_92852_(texto);
    int w = Math.min(larg - 16, tw + 14);
    int cx = larg / 2;
    // With alt 240 this gives min(180, 150) = 150.
    int y = Math.min(alt * 3 / 4, alt / 2 + 30);
    ChampionsMenuTheme.plate(g, cx - w / 2, y, w, 15, 3,
        ChampionsMenuTheme.alpha(0x101B27, 0.75f));
    g.m_280614_(mc.f_91062_, texto, cx - tw / 2, y + 4, -1774093, false);
  }

  /** Chave de tradução do aviso de sem vez para o motivo dado. */
  static String chaveSemVez(String motivo) {
    // Any reason other than "ip", including null, uses the "conta" text.
    return "ip".equals(motivo) ? "bosses.rastro.sem_vez.ip" : "bosses.rastro.sem_vez.conta";
  }

  /** Projeta um ponto do mundo na tela; {@code null} se está atrás da câmera. */
  private static int[] projetar(double x, double y, double z, int larg, int alt) {
    // The subtraction is done in double before the cast to float, so precision holds at large
    // world coordinates.
    Vector4f p = new Vector4f((float) (x - MundoFxRender.CAM[0]), (float) (y - MundoFxRender.CAM[1]),
        (float) (z - MundoFxRender.CAM[2]), 1f);
    // JOML's mul writes into the receiver, so PROJ is copied to keep the shared matrix unchanged.
    new Matrix4f(MundoFxRender.PROJ).mul(MundoFxRender.VISTA).transform(p);
    // A w near or below zero means the point is behind or at the camera plane, and dividing by it
    // would blow up.
    if (p.w <= 0.01f) {
      return null;
    }
    // This maps NDC to pixels. y is flipped because screen y grows downward.
    return new int[] {
        (int) ((p.x / p.w * .5f + .5f) * larg),
        (int) ((.5f - p.y / p.w * .5f) * alt)
    };
  }

  /**
   * Anel de progresso em 32 fatias, a partir do topo no sentido horário; as fatias até
   * {@code fracao} saem acesas.
   */
  private static void anel(int cx, int cy, float rO, float rI, float fracao) {
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(GameRenderer::m_172811_);
    BufferBuilder b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.TRIANGLES,
        DefaultVertexFormat.f_85815_);
    int fatias = 32;
    for (int i = 0; i < fatias; i++) {
      // Because screen y grows downward, -pi/2 is the top and increasing angles go clockwise.
      float a0 = (float) (-Math.PI / 2 + 2 * Math.PI * i / fatias);
      float a1 = (float) (-Math.PI / 2 + 2 * Math.PI * (i + 1) / fatias);
      // A slice is lit when its midpoint is within fracao. For example, 0.5 lights slices 0 to 15.
      boolean preenchida = (i + 0.5f) / fatias <= fracao;
      float r = preenchida ? 1f : 0.13f;
      float gc = preenchida ? 0.82f : 0.20f;
      float bl = preenchida ? 0.72f : 0.25f;
      float al = preenchida ? 1f : 0.8f;
      // rI is the ring thickness, so the inner radius is rO - rI. With 8 and 2 that gives 6.
      float rI2 = rO - rI;
      float ix0 = cx + (float) Math.cos(a0) * rI2;
      float iy0 = cy + (float) Math.sin(a0) * rI2;
      float ox0 = cx + (float) Math.cos(a0) * rO;
      float oy0 = cy + (float) Math.sin(a0) * rO;
      float ox1 = cx + (float) Math.cos(a1) * rO;
      float oy1 = cy + (float) Math.sin(a1) * rO;
      float ix1 = cx + (float) Math.cos(a1) * rI2;
      float iy1 = cy + (float) Math.sin(a1) * rI2;
      // Each slice is two triangles with six vertices, matching TRIANGLES mode.
      b.m_5483_(ix0, iy0, 0).m_85950_(r, gc, bl, al).m_5752_();
      b.m_5483_(ox0, oy0, 0).m_85950_(r, gc, bl, al).m_5752_();
      b.m_5483_(ox1, oy1, 0).m_85950_(r, gc, bl, al).m_5752_();
      b.m_5483_(ix0, iy0, 0).m_85950_(r, gc, bl, al).m_5752_();
      b.m_5483_(ox1, oy1, 0).m_85950_(r, gc, bl, al).m_5752_();
      b.m_5483_(ix1, iy1, 0).m_85950_(r, gc, bl, al).m_5752_();
    }
    BufferUploader.m_231202_(b.m_231175_());
    RenderSystem.disableBlend();
  }
}
