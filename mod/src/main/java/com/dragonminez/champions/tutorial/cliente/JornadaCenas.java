/*
 * Runs two client-side tutorial scenes: a graduation scene started by the server through
 * doServidor, and a flight scene started locally. iniciar reads the user's cutscene settings and
 * either hands the plano callback to FightCamera under the DONO token or only schedules a
 * 3.5-second "next" card through cartaoAte. The END-phase tick handler drives a running scene: it
 * plays timed sounds, lets a fresh Shift press skip it, and calls fim once the duration is
 * reached. When no scene is running, the same handler watches for the flight trigger. The Pre
 * render handler reads the same static fields to draw the graduation overlay in place of the HUD,
 * or the card. Logging out ends any scene so the camera is released.
 */
package com.dragonminez.champions.tutorial.cliente;

import com.dragonminez.champions.diarias.cliente.DiariasMenuBotao;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.champions.voo.client.VooCliente;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cenas guiadas do tutorial, disparadas pelo servidor e executadas pelo cliente.
 * Duas peças:
 *  - CÂMERA: cutscene local via FightCamera.
 *  - HUD: tarjas de cinema nas bordas, os cinco troféus acendendo em sequência e o
 *    título da graduação. Shift pula.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class JornadaCenas {

    private JornadaCenas() {}

    private enum Cena { GRADUACAO /* barra+troféus+título */, VOO /* "você aprendeu a voar" */ }
    /**
     * Identity token passed to both direct and release, so the camera is claimed and freed under
     * the same owner.
     */
    private static final Object DONO = new Object();

    private static Cena cena;
    private static long t0;
    /**
     * Short mode: tempoDaCena starts later in the take and duracao is shorter.
     */
    private static boolean curta;
    private static boolean semCamera; // sem câmera: só o cartão
    /**
     * Shift state from the previous tick. Only a new press skips the scene, so a Shift already
     * held when the scene starts does nothing.
     */
    private static boolean shiftAntes;
    private static boolean somInsignias;
    private static boolean somTitulo;
    private static double yaw0;
    private static long cartaoAte; // até quando o cartão "próximo" fica na tela

    /**
     * Real seconds since the scene started, with no short-mode offset; duracao, the skip delay and
     * the letterbox fade are measured against this.
     */
    static float agora() { return (System.nanoTime() - t0) / 1.0e9f; }

    /** Disparo do servidor. */
    public static void doServidor(String tipo) {
        // Graduation also highlights the Diárias button. Any other type string is ignored.
        if ("graduacao".equals(tipo)) { iniciar(Cena.GRADUACAO); destacarDiarias(); }
        else if ("voo".equals(tipo)) iniciar(Cena.VOO);
    }

    /** Há uma cena com câmera rodando agora. */
    public static boolean apresentando() { return cena != null && !semCamera; }

    /** Cena rodando ou cartão "próximo" ainda na tela. */
    public static boolean ocupada() {
        // A value of 0 means no card is scheduled; otherwise the card lasts until nanoTime passes
        // the stored deadline.
        return cena != null || (cartaoAte != 0 && System.nanoTime() < cartaoAte);
    }

    private static void iniciar(Cena c) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player nothing starts and the previous state is left as it was.
        if (mc.f_91074_ == null) return;
        var user = ConfigManager.getUserConfig();
        var modo = TransformacaoModo.daConfig(user.getTransformationCutscenes());
        // Boolean.TRUE.equals treats a null setting as camera off.
        boolean camera = Boolean.TRUE.equals(user.getTransformationCameraEnabled())
                && modo != TransformacaoModo.DESLIGADA;
        // Voo sem câmera: nada a mostrar.
        if (c == Cena.VOO && !camera) return;
        cena = c;
        t0 = System.nanoTime();
        curta = modo == TransformacaoModo.CURTA;
        semCamera = !camera;
        // Seeds the edge detector so a Shift already pressed at start does not count as a skip.
        shiftAntes = mc.f_91066_.f_92090_.m_90857_();
        somInsignias = false;
        somTitulo = false;
        // The yaw is frozen at start, so the graduation orbit keeps a fixed reference even if the
        // player turns.
        yaw0 = mc.f_91074_.m_146908_();
        // Only graduation can reach this branch, because a flight scene without camera has already
        // returned.
        if (semCamera) {
            // Sem câmera: só o cartão "próximo".
            cartaoAte = System.nanoTime() + 3_500_000_000L;
            // Clearing cena right away makes tick and hud treat this as idle, so only the card in
            // cartaoAte is drawn.
            cena = null;
            return;
        }
        // Flight uses the visual-only variant and graduation uses direct; both share the owner
        // token and the plano callback.
        if (c == Cena.VOO) {
            FightCamera.directVisualOnly(DONO, 900_000, JornadaCenas::plano);
        } else {
            FightCamera.direct(DONO, 900_000, JornadaCenas::plano);
        }
    }

    private static void fim() {
        FightCamera.release(DONO);
        // The "next" card appears only after graduation, whether it finished or was skipped.
        if (cena == Cena.GRADUACAO) cartaoAte = System.nanoTime() + 3_500_000_000L;
        cena = null;
    }

    // ────────────── câmera ──────────────

    private static float duracao() {
        // With the offsets in tempoDaCena, short flight covers take time 0.9 to 2.4 and short
        // graduation covers 3.0 to 6.0.
        if (cena == Cena.VOO) return curta ? 1.5f : 2.5f;
        return curta ? 3.0f : 6.0f;
    }

    private static float tempoDaCena() {
        float t = agora();
        // Curta: começa adiantada no take.
        if (curta) return cena == Cena.VOO ? t + 0.9f : t + 3.0f;
        return t;
    }

    /** Vetor horizontal para o yaw dado (graus). */
    private static Vec3 dir(double yawDeg) {
        double r = Math.toRadians(yawDeg);
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0), following the player's facing convention.
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    private static float suave(float x) {
        x = Mth.m_14036_(x, 0.0f, 1.0f);
        // Smoothstep: 0.5 maps to 0.5 and 0.25 maps to 0.15625, so motion eases at both ends.
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * The camera's time argument is ignored in favour of tempoDaCena, while pt interpolates the
     * player position between ticks. Returns null when there is no scene or when the shot sequence
     * is over.
     */
    private static FightCamera.Plan plano(float ignoredT, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (cena == null || mc.f_91074_ == null) return null;
        Vec3 pos = mc.f_91074_.m_20318_(pt);
        // The look target sits at 92% of eye height above the feet.
        Vec3 foco = pos.m_82520_(0.0, mc.f_91074_.m_20192_() * 0.92, 0.0);
        float t = tempoDaCena();

        if (cena == Cena.VOO) {
            Vec3 fwd = dir(mc.f_91074_.m_5675_(pt));
            Vec3 right = dir(mc.f_91074_.m_5675_(pt) + 90.0f);
            if (t < 0.9f) {
                // Abertura na direita, um pouco atrás e acima.
                return new FightCamera.Plan(pos.m_82549_(right.m_82490_(7.0)).m_82549_(fwd.m_82490_(-2.0))
                        .m_82520_(0.0, 1.2, 0.0), foco, 1.12f, 1, 1.0f, 0.0f);
            }
            // v goes from 0 at t=0.9 to 1 at t=1.8. For example, t=1.35 gives x=0.5 and therefore
            // v=0.5.
            float v = suave((t - 0.9f) / 0.9f);
            Vec3 cam = pos.m_82549_(fwd.m_82490_(-3.5 - v)) // recua para trás do jogador
                          .m_82549_(right.m_82490_(1.2 * (1.0f - v))) // e volta ao centro
                          .m_82520_(0.0, -1.6 * v + 0.4, 0.0);
            // O alvo sobe e avança: olha para o céu à frente.
            Vec3 alvo = foco.m_82520_(0.0, 2.5 + 4.0f * v, 0.0).m_82549_(fwd.m_82490_(2.0f * v));
            // FOV narrows from 1.12 to 1.0 as v rises.
            float fov = 1.0f + 0.12f * (1.0f - v);
            // The vignette stays at 1 until t=1.8, then falls linearly to 0 at t=2.5.
            float vinheta = t > 1.8f ? Math.max(0.0f, 1.0f - (t - 1.8f) / 0.7f) : 1.0f;
            return new FightCamera.Plan(cam, alvo, fov, 2, vinheta, 0.0f);
        }

        // Reduced motion shrinks the orbit sweep from 270 to 90 degrees.
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        if (t < 0.8f) {
            // Opening shot, 9 blocks out at yaw0+150, held until t=0.8.
            Vec3 cam = pos.m_82549_(dir(yaw0 + 150.0).m_82490_(9.0)).m_82520_(0.0, 0.25, 0.0);
            return new FightCamera.Plan(cam, foco.m_82520_(0.0, 1.4, 0.0), 1.18f, 1, 1.0f, 0.0f);
        }
        if (t < 3.4f) {
            // p runs 0 to 1 over t 0.8 to 3.4. Along it the radius shrinks from 6 to 4.5 and the
            // height rises from 0.5 to 1.2. At p=0.5 the orbit is 135 degrees along (45 with
            // reduced motion).
            float p = (t - 0.8f) / 2.6f;
            Vec3 cam = pos.m_82549_(dir((float) (yaw0 + 150.0 + (reduzido ? 90 : 270) * suave(p))).m_82490_(6.0 - 1.5 * p))
                    .m_82520_(0.0, 0.5 + 0.7 * p, 0.0);
            return new FightCamera.Plan(cam, foco.m_82520_(0.0, 0.3, 0.0), 1.08f - 0.08f * p, 2, 1.0f, 0.0f);
        }
        if (t < 5.2f) {
            // Close shot: v runs 0 to 1 over t 3.4 to 5.2 as the camera moves in from 2.0 to 1.65
            // blocks.
            float v = (t - 3.4f) / 1.8f;
            Vec3 cam = foco.m_82549_(dir(yaw0 + 35.0).m_82490_(2.0 - 0.35 * v)).m_82520_(0.0, -0.55, 0.0);
            return new FightCamera.Plan(cam, foco.m_82520_(0.0, 0.15, 0.0), 0.86f - 0.04f * v, 3, 1.0f, 0.0f);
        }
        // Past 5.2 seconds of take time no shot is produced, although the scene runs until
        // duracao.
        return null;
    }

    // ────────────── tick: sons temporizados + pula por shift + fim ──────────────

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase counts, so each tick advances the logic once.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (cena != null) {
            boolean shift = mc.f_91066_.f_92090_.m_90857_();
            // Shift só pula depois de 0.3s de cena.
            if (shift && !shiftAntes && agora() > 0.30f) { fim(); return; }
            shiftAntes = shift;
            float t = tempoDaCena();
            // Skipped in short mode, because take time starts at 3.0 there and this sound would
            // fire at once.
            if (cena == Cena.GRADUACAO && !somInsignias && t >= 2.0f && !curta) {
                som(MainSounds.CHAMPIONS_ORBS_CONVERGE.get(), 0.6f);
                somInsignias = true;
            }
            // Timed to the title, which is drawn from t=3.6.
            if (cena == Cena.GRADUACAO && !somTitulo && t >= 3.6f) {
                som(MainSounds.CONFIRM_MENU.get(), 0.9f);
                somTitulo = true;
            }
            // Ends on real elapsed time, not take time.
            if (agora() >= duracao()) fim();
            return;
        }
        // Gatilho local do voo: borda de subida do cuidaDoLocal na etapa "crescer",
        // só na primeira vez (marca em arquivo).
        boolean vooLocal = VooCliente.cuidaDoLocal();
        // vooAntes is only updated while no scene runs, so a rising edge is detected against the
        // last idle tick.
        if (vooLocal && !vooAntes) {
            var r = JornadaCliente.atual();
            if (r != null && "crescer".equals(r.etapaId()) && marcarVooVisto())
                iniciar(Cena.VOO);
        }
        vooAntes = vooLocal;
    }

    private static boolean vooAntes;

    private static void som(SoundEvent se, float vol) {
        // vol is passed as the volume, with pitch fixed at 1.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(se, 1.0f, vol));
    }

    /** Marca em arquivo que o voo já foi mostrado; true só na primeira vez. */
    private static boolean marcarVooVisto() {
        try {
            Path marca = FMLPaths.CONFIGDIR.get()
                    .resolve("dragonminez").resolve("jornada_voo_visto");
            // An existing marker means the scene was already shown, so it does not repeat.
            if (Files.exists(marca)) return false;
            Files.createDirectories(marca.getParent());
            Files.writeString(marca, "1");
            return true;
        } catch (Exception ignored) {
            // Any I/O failure also returns false, so the flight scene is not shown.
            return false;
        }
    }

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut e) {
        // fim releases the camera and, for graduation, schedules the card; the next line clears
        // that card.
        if (cena != null) fim(); // release garante não deixar câmera pendurada entre sessões
        cartaoAte = 0;
        // Errors from the button class are swallowed so logout continues.
        try { DiariasMenuBotao.destacarTutorial(false); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /** Destaca o botão Diárias. */
    private static void destacarDiarias() {
        try {
            DiariasMenuBotao.destacarTutorial(true);
        } catch (RuntimeException | LinkageError ignored) {
            // Sem destaque: a cena segue.
        }
    }

    // ────────────── HUD: tarja preta + troféus + título ──────────────

    private static Component t(String s) {
        // Literal text styled with the menu theme font.
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /**
     * HIGH priority lets this handler cancel the HUD before lower-priority handlers draw.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hud(RenderGuiEvent.Pre e) {
        GuiGraphics g = e.getGuiGraphics();
        int w = e.getWindow().m_85445_();
        int h = e.getWindow().m_85446_();
        if (cena == Cena.GRADUACAO) {
            desenharGraduacao(g, w, h, tempoDaCena());
            e.setCanceled(true); // esconde o HUD durante a cena
            return;
        }
        // Cartão do próximo capítulo, 3.5s no topo.
        if (cartaoAte != 0 && System.nanoTime() < cartaoAte) {
            // ct is the seconds left. The card fades in over 0.25s and out over the last 0.4s; for
            // example ct=2.5 gives 1 and ct=0.2 gives 0.5.
            float ct = (cartaoAte - System.nanoTime()) / 1.0e9f;
            float ca = Math.min(1f, Math.min((3.5f - ct) / 0.25f, ct / 0.40f));
            cartaoProximo(g, w, ca);
        }
    }

    private static void desenharGraduacao(GuiGraphics g, int w, int h, float t) {
        Font f = Minecraft.m_91087_().f_91062_;
        // Tarjas de cinema descem e sobem
        float desce = Math.min(1f, agora() / 0.30f) * Math.min(1f, (duracao() - agora()) / 0.40f);
        int barra = Math.round(h * 0.09f * desce);
        g.m_280509_(0, 0, w, barra, 0xFF000000);
        g.m_280509_(0, h - barra, w, h, 0xFF000000);

        // Os 5 troféus pousam num arco e acendem em sequência.
        if (t >= 2.0f && t < 3.4f) {
            String[] algs = {"I", "II", "III", "IV", "V"};
            for (int i = 0; i < 5; i++) {
                float e = Mth.m_14036_((t - 2.0f - i * 0.25f) / 0.30f, 0f, 1f);
                if (e <= 0f) continue;
                // Angles from 1.08π to 1.92π have negative sine, so the arc bows upward. For i=2
                // the angle is 1.5π, placing the trophy centred at 0.26h.
                double ang = Math.PI * (1.08 + 0.21 * i);
                int lx = Math.round(w / 2f + (float) Math.cos(ang) * w * 0.22f);
                int ly = Math.round(h * 0.42f + (float) Math.sin(ang) * h * 0.16f + (1f - e) * 14f);
                // Opacity from 0 to 235 goes in the top byte of each colour; (1-e) lifts the
                // trophy up from 14px below its place.
                int a = Math.round(e * 235f);
                ChampionsMenuTheme.plate(g, lx - 11, ly - 11, 22, 22, 4, (a << 24) | 0x2b2616);
                g.m_280509_(lx - 8, ly - 11, lx + 9, ly - 10, (a << 24) | 0xebc568);
                Component ac = t(algs[i]);
                g.m_280614_(f, ac, lx - f.m_92852_(ac) / 2, ly - 4,
                        FadeAlpha.textAlpha(0xFFE7A6, a), false);
            }
        }

        // Título e subtítulo da graduação sobre uma faixa escura.
        if (t >= 3.6f && t < 5.6f) {
            // Fades in over 0.18s from 3.6 and out over the last 0.4s before 5.6.
            float a = Mth.m_14036_((t - 3.6f) / 0.18f, 0f, 1f) * Mth.m_14036_((5.6f - t) / 0.40f, 0f, 1f);
            int ty = Math.round(h * 0.62f);
            // A black band whose alpha reaches at most 144.
            g.m_280509_(0, ty - 8, w, ty + 34, (Math.round(a * 144f) << 24));
            ChampionsTitleText.titleCentered(g, Component.m_237115_("tutorial.cena.titulo"), w / 2f, ty,
                    0xFFE7A6, a, 2f, 0xebc568);
            Component sub = t(Component.m_237115_("tutorial.cena.subtitulo").getString());
            g.m_280614_(f, sub, (w - f.m_92852_(sub)) / 2, ty + 22,
                    JornadaRastreio.cor(0xFFEBC568, a), false);
        }

        // Dica de pular no canto inferior direito.
        if (agora() > 0.8f) {
            // The skip hint appears after 0.8 real seconds.
            Component p = t(Component.m_237115_("tutorial.cena.pular").getString());
            g.m_280614_(f, p, w - f.m_92852_(p) - 8, h - barra - 12 > 0 ? h - 12 : h - 12,
                    JornadaRastreio.cor(-7561812, 0.8f), false);
        }
    }

    private static void cartaoProximo(GuiGraphics g, int w, float a) {
        Font f = Minecraft.m_91087_().f_91062_;
        Component s1 = t(Component.m_237115_("tutorial.cena.proximo").getString());
        Component s2 = t(Component.m_237115_("tutorial.cena.diarias").getString());
        // The plate takes the wider of the two lines (the second gets 16px extra for its icon)
        // plus 28px padding.
        int pw = Math.max(f.m_92852_(s1), f.m_92852_(s2) + 16) + 28;
        int px = (w - pw) / 2;
        int py = 8;
        ChampionsMenuTheme.plate(g, px, py, pw, 32, 4, ChampionsMenuTheme.alpha(0x101b27, 0.94f * a));
        // Gold rule along the top edge, inset 8px on each side.
        g.m_280509_(px + 8, py, px + pw - 8, py + 1, ChampionsMenuTheme.alpha(0xebc568, a));
        g.m_280614_(f, s1, (w - f.m_92852_(s1)) / 2, py + 6,
                JornadaRastreio.cor(0xFFEBC568, a), false);
        // Ícone da esfera de quatro estrelas ao lado de "Diárias".
        g.m_280480_(new ItemStack(ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "dball4"))),
                (w - f.m_92852_(s2)) / 2 - 18, py + 14);
        // Centred without the icon, which sits 18px to its left.
        g.m_280614_(f, s2, (w - f.m_92852_(s2)) / 2, py + 19,
                JornadaRastreio.cor(0xFFE4EDF3, a), false);
    }

}
