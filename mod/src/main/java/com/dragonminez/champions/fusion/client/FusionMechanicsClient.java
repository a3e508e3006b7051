package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.fusion.FusionRhythm;
import com.dragonminez.champions.fusion.client.FusionCinematicClient.Session;
import com.dragonminez.champions.network.FusionInviteS2C;
import com.dragonminez.champions.network.FusionRequestC2S;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * O lado do jogador do mecânico da fusão: convites, o ritmo do Metamoru e as
 * falhas.
 *
 * <p>O servidor decide; o cliente só mostra e reporta o que o jogador fez.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionMechanicsClient {

    private FusionMechanicsClient() {}

    private static final int ACCENT = 0xFF7FD0FF;
    private static final int GOLD = 0xFFFFD57A;
    private static final int MISS = 0xFF8A8F98;

    /** Alcance, em blocos, para mirar e listar parceiros. */
    public static final double RANGE = 20.0;

    /** O convite pendente deste lado, ou {@code null} se não há. */
    private static Pending pending;

    /* ========= O estado local do mecânico ========= */

    /** A sessão em que a leitura abaixo é válida, ou {@code -1}. */
    private static long rhythmId = -1;
    /** O que cada nota decidiu: 0 pendente, 1 acerto, 2 erro. */
    private static final int[] RESULT = new int[3];
    private static final long[] RESULT_NANOS = new long[3];
    /** A última nota cujo bip já tocou. */
    private static int lastTickBeat = -1;

    /** De onde a esfera foi solta na intro, para o voo partir dali. */
    private static long releaseId = -1;
    private static Vec3 release;

    /** Nuvens de fumaça ativas. */
    static final List<Puff> PUFFS = new ArrayList<>();

    /** A sessão cuja toast de falha já foi mostrada. */
    private static long failToast = -1;

    /** Onde o centro da sessão cai na tela, em pixels da GUI, ou NaN. */
    private static float ringX = Float.NaN;
    private static float ringY = Float.NaN;

    /* ========= Sílabas ========= */

    /** As sílabas mostradas em cada nota. */
    private static final String[] WORD = {
        "gui.dragonminez.fusion.rhythm.fu",
        "gui.dragonminez.fusion.rhythm.sion",
        "gui.dragonminez.fusion.rhythm.ha"
    };

    /* ========= Mandar ========= */

    /**
     * Se este jogador prefere a versão compacta da cena, pela config de
     * cutscenes e de câmera.
     */
    static boolean compactPref() {
        // A missing or broken user config counts as "not compact".
        try {
            GeneralUserConfig cfg = ConfigManager.getUserConfig();
            TransformacaoModo m = TransformacaoModo.daConfig(cfg.getTransformationCutscenes());
            return m == TransformacaoModo.CURTA || m == TransformacaoModo.DESLIGADA
                    || !cfg.getTransformationCameraEnabled();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static void send(int op, long session, int a, int b) {
        // Só envia com conexão ativa.
        if (Minecraft.m_91087_().m_91403_() != null) {
            // The compact preference rides along with every request, as 1 or 0.
            NetworkHandler.sendToServer(new FusionRequestC2S(op, session, a, b, compactPref() ? 1 : 0));
        }
    }

    /** Pede sincronização ao servidor ao entrar. */
    @SubscribeEvent
    public static void loggedIn(ClientPlayerNetworkEvent.LoggingIn e) {
        send(5, 0, 0, 0);
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        pending = null;
        // release and failToast survive logout; they are matched by session id before use.
        PUFFS.clear();
        rhythmId = -1;
        heldUtility = false;
    }

    /** Quem a mira está olhando até {@link #RANGE} blocos, ou {@code null}. */
    public static Player aimed() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;

        // Se a mira do jogo já aponta um jogador, usa ele.
        if (mc.f_91076_ instanceof Player p && p != mc.f_91074_) {
            return p;
        }

        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 end = eye.m_82549_(mc.f_91074_.m_20252_(1f).m_82490_(RANGE));
        EntityHitResult hr = ProjectileUtil.m_37287_(mc.f_91074_, eye, end,
                mc.f_91074_.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                e -> e instanceof Player p && p != mc.f_91074_ && !p.m_5833_(), RANGE * RANGE);
        return hr != null && hr.m_82443_() instanceof Player p ? p : null;
    }

    /** Jogadores vivos ao alcance, do mais próximo ao mais longe. */
    public static List<Player> candidates() {
        Minecraft mc = Minecraft.m_91087_();
        List<Player> out = new ArrayList<>();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return out;
        for (var p : mc.f_91073_.m_6907_()) {
            if (p != mc.f_91074_ && !p.m_5833_() && p.m_6084_() && p.m_20270_(mc.f_91074_) <= RANGE) {
                out.add(p);
            }
        }
        // Squared distance gives the same order without a square root.
        out.sort(Comparator.comparingDouble(p -> p.m_20280_(mc.f_91074_)));
        return out;
    }

    /** Convida o alvo, ou avisa se não há nenhum. */
    public static void invite(int type, Player target) {
        Minecraft mc = Minecraft.m_91087_();
        if (target == null) {
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237110_("message.dragonminez.fusion.invite.no_target", ""), true);
            }
            return;
        }
        send(0, 0, type, target.m_19879_());
    }

    /* ========= Aceitar ========= */

    /** Se o jogador tem um par de brincos Potara no inventário ou já usa um. */
    public static boolean canOfferPotara() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        Inventory inv = mc.f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            Item it = inv.m_8020_(i).m_41720_();
            if (it == MainItems.POTHALA_PAIR.get() || it == MainItems.GREEN_POTHALA_PAIR.get()) return true;
        }
        // An earring already worn also counts.
        return FusionEarringGlow.side(mc.f_91074_) != 0;
    }

    public static void accept(FusionInviteS2C p) {
        // Any op other than 0 from the server withdraws the current invite.
        if (p.op() != 0) {
            pending = null;
            return;
        }
        long now = System.nanoTime();
        // Server ticks are 50 ms, so 200 ticks expire 10 s after arrival. shownNanos is kept so
        // the toast bar can be scaled.
        Pending esta = new Pending(p.type(), p.entityId(), p.name(), now + p.ticks() * 50_000_000L, now);
        pending = esta;

        // Som de aviso do convite.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(MainSounds.UI_MENU_SWITCH.get(), 0.8F, 1.2F);
        }

        mc.m_91300_().m_94922_(new FusionToast(
                Component.m_237110_("gui.dragonminez.fusion.invite.title",
                        Component.m_237115_(esta.type == 0
                                ? "gui.dragonminez.fusion.metamoru"
                                : "gui.dragonminez.fusion.potara")),
                () -> List.of(
                        Component.m_237110_("gui.dragonminez.fusion.invite.body", esta.name),
                        Component.m_237110_("gui.dragonminez.fusion.invite.keys",
                                keyName(KeyBinds.UTILITY_MENU), keyName(KeyBinds.LOCK_ON),
                                (int) Math.ceil(Math.max(0, esta.expiresNanos - System.nanoTime()) / 1e9))
                ),
                GOLD, () -> pending == esta,
                () -> (double) (esta.expiresNanos - System.nanoTime()) / (esta.expiresNanos - esta.shownNanos)));
    }

    private record Pending(int type, int fromId, String name, long expiresNanos, long shownNanos) {}

    private static void answer(boolean yes) {
        if (pending != null) {
            // This is cleared before sending, so a second press cannot answer twice.
            pending = null;
            send(1, 0, yes ? 1 : 0, 0);
        }
    }

    /**
     * Trata a tecla de utilidade enquanto o mecânico a reivindica: convite
     * pendente, falha ou ritmo em andamento.
     *
     * @return {@code true} quando a tecla foi consumida aqui.
     */
    public static boolean utilityKey(Minecraft mc, boolean held) {
        // Ao soltar, a tecla é liberada.
        if (!held) {
            heldUtility = false;
            return false;
        }
        // Once claimed, the key stays consumed until release, even if the state that claimed it
        // has ended.
        if (heldUtility) return true;
        if (mc.f_91080_ != null) return false;

        if (pending == null && !claimsX()) return false;
        heldUtility = true;
        return true;
    }

    /** A tecla de utilidade ainda pertence ao mecânico? */
    private static boolean claimsX() {
        var s = FusionCinematicClient.mine();
        // The key is claimed during a failure and during an unfused Metamoru rhythm; a Potara
        // session never claims it.
        return s != null && (s.fail || (s.type == 0 && !s.fused));
    }

    /** A tecla de utilidade já foi consumida aqui enquanto segurada. */
    private static boolean heldUtility;

    @SubscribeEvent
    public static void key(InputEvent.Key e) {
        if (e.getAction() == GLFW.GLFW_PRESS) {
            press(InputConstants.m_84827_(e.getKey(), e.getScanCode()), System.nanoTime());
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre e) {
        if (e.getAction() == GLFW.GLFW_PRESS) {
            press(InputConstants.Type.MOUSE.m_84895_(e.getButton()), System.nanoTime());
        }
    }

    /** Se a tecla {@code k} é a do mapeamento, ignorando os não atribuídos. */
    private static boolean is(net.minecraft.client.KeyMapping m, InputConstants.Key k) {
        // Unbound mappings never match, even though their key object exists.
        return m != null && !m.m_90862_() && m.getKey().equals(k);
    }

    /**
     * Trata um aperto: responde ao convite, tenta de novo após a falha ou julga
     * a nota da vez. {@code nanos} é a hora do evento.
     */
    private static void press(InputConstants.Key k, long nanos) {
        Minecraft mc = Minecraft.m_91087_();
        // Presses with any screen open are ignored, so typing in chat never judges a note.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // Um convite aberto tem prioridade sobre o resto.
        if (pending != null) {
            if (is(KeyBinds.UTILITY_MENU, k)) {
                answer(true);
                // Segurar a tecla não dispara outra ação.
                heldUtility = true;
                return;
            }
            if (is(KeyBinds.LOCK_ON, k)) {
                answer(false);
                return;
            }
        }

        var s = FusionCinematicClient.mine();
        if (s == null) return;

        if (s.fail) {
            // A retry is allowed only after tFail passes 6. This is while the panel is still
            // fading in, which spans tFail 4 to 8.
            if (is(KeyBinds.UTILITY_MENU, k) && s.tFail() > 6.0F) {
                send(4, s.id, 0, 0);
                // This also keeps a held key from reaching the utility menu.
                heldUtility = true; // segurar a tecla não repete a tentativa.
            }
            return;
        }
        if (s.type != 0 || s.fused) return;

        // This must run before RESULT is read, or results from a previous session would block the
        // first note of a new one.
        syncRhythm(s);
        // Notes must be decided in order. A press is always checked against the first undecided
        // note's key, even if a later note is nearer in time.
        int beat = currentBeat(s);
        if (beat < 0) return;
        KeyMapping expect = keyFor(s, beat, mine(s));
        if (!is(expect, k)) return;

        // Positive means late and negative means early, in whole ms; the division truncates toward
        // zero. This offset is what FusionRhythm.judge and the server report see.
        long off = (nanos - beatNanos(s, beat)) / 1_000_000;
        FusionRhythm.Judge j = FusionRhythm.judge(off);
        // Fora da janela o aperto é ignorado.
        if (j == FusionRhythm.Judge.IGNORE) return;
        judge(s, beat, j == FusionRhythm.Judge.HIT, off);
    }

    /** Quando cada nota cai no relógio local. */
    public static long localBeatNanos(int beat) {
        var s = FusionCinematicClient.mine();
        // -1 means there is no local Metamoru session.
        return s == null || s.type != 0 ? -1 : beatNanos(s, beat);
    }

    /** A tecla de cada nota, do lado de quem olha. */
    public static KeyMapping localKey(int beat) {
        var s = FusionCinematicClient.mine();
        return s == null ? null : keyFor(s, beat, mine(s));
    }

    /** O {@code t} em que estamos, num número só, para a auditoria. */
    public static float auditT() {
        var s = FusionCinematicClient.mine();
        if (s == null) return -1;
        // Falha e contato ficam em faixas próprias.
        if (s.fail) return 2_000 + s.tFail();
        // The offsets keep the phases apart in one number: fail reads 2000+, contact 1000+, and
        // plain t sits below these while it stays under 1000.
        if (s.contactNanos >= 0) return 1_000 + s.tContact();
        return s.t();
    }

    /** O nome da fase atual, para a auditoria. */
    public static String auditPhase() {
        var s = FusionCinematicClient.mine();
        if (s == null) return "";
        if (s.fail) return "falha";
        if (s.fused) return "fundido";
        if (s.intro) return "intro";
        if (s.compact) return "compacta";
        if (s.potara()) return s.contactNanos >= 0 ? "contato" : "potara";
        return "metamoru";
    }

    public static long auditSession() {
        var s = FusionCinematicClient.mine();
        return s == null ? -1 : s.id;
    }

    public static boolean auditInvitePending() {
        return pending != null;
    }

    /** Pede ao servidor para pular a intro. */
    static void skipIntro(Session s) {
        send(2, s.id, 0, 0);
    }

    /* ========= O metrônomo ========= */

    private static void syncRhythm(Session s) {
        // Only the session id triggers a reset. RESULT_NANOS keeps stale values, but it is only
        // read for notes whose RESULT is non-zero.
        if (rhythmId != s.id) {
            rhythmId = s.id;
            Arrays.fill(RESULT, 0);
            lastTickBeat = -1;
        }
    }

    private static boolean mine(Session s) {
        Minecraft mc = Minecraft.m_91087_();
        // The local player is the left side exactly when their entity id is the session's leftId.
        return mc.f_91074_ != null && mc.f_91074_.m_19879_() == s.leftId;
    }

    static int[] beats(Session s) {
        return FusionRhythm.beats(s.compact);
    }

    /** Quando a nota cai, em nanos: ticks de 50 ms a partir do início. */
    static long beatNanos(Session s, int beat) {
        // For example, a note at tick 40 falls 2,000,000,000 ns after startNanos.
        return s.startNanos + beats(s)[beat] * 50_000_000L;
    }

    private static int currentBeat(Session s) {
        for (int i = 0; i < 3; i++) {
            // -1 means all three notes are decided.
            if (RESULT[i] == 0) return i;
        }
        return -1;
    }

    /**
     * A tecla da nota {@code beat}: na primeira, esquerda ou direita conforme
     * o lado; na segunda, a de frente; na última, a de utilidade.
     */
    static KeyMapping keyFor(Session s, int beat, boolean left) {
        Options o = Minecraft.m_91087_().f_91066_;
        return switch (beat) {
            // Only the first note differs by side, so the two partners press different keys; later
            // notes use the same key for both.
            case 0 -> left ? o.f_92086_ : o.f_92088_;
            case 1 -> o.f_92085_;
            default -> KeyBinds.UTILITY_MENU;
        };
    }

    private static void judge(Session s, int beat, boolean hit, long offMs) {
        RESULT[beat] = hit ? 1 : 2;
        RESULT_NANOS[beat] = System.nanoTime();
        // Reporta o desvio, limitado a ±5 s.
        send(3, s.id, beat, (int) Mth.m_14036_(offMs, -5000, 5000));

        // Acerto mais agudo a cada nota; errar é um grave só.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(hit ? MainSounds.SWITCH_ON.get() : MainSounds.SWITCH_OFF.get(),
                    0.9F, hit ? 1.25F + 0.1F * beat : 0.7F);
        }
    }

    /** Expira o convite, limpa a fumaça e cuida do bip e do erro automático das notas. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        long now = System.nanoTime();

        // Expiry is only local and sends nothing; the server keeps its own timer.
        if (pending != null && now > pending.expiresNanos) pending = null;
        // A fumaça dura 1,4 s.
        PUFFS.removeIf(p -> now - p.nanos > 1_400_000_000L);

        var s = FusionCinematicClient.mine();
        if (s == null || s.type != 0 || s.fused || s.fail) return;
        syncRhythm(s);

        for (int i = 0; i < 3; i++) {
            long off = (now - beatNanos(s, i)) / 1_000_000L;
            // Um bip quando cada nota chega.
            if (off >= 0 && lastTickBeat < i) {
                lastTickBeat = i;
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5496_(MainSounds.UI_MENU_SWITCH.get(), 0.55F, 1.6F);
                }
            }
            // Nota que passou da janela sem aperto conta como erro.
            if (RESULT[i] == 0 && FusionRhythm.late(off)) {
                judge(s, i, false, off);
            }
        }
    }

    /** Há alguma cosmética nossa viva? */
    static boolean hasFx() {
        if (!PUFFS.isEmpty()) return true;
        for (var s : FusionCinematicClient.sessions()) {
            if (s.intro) return true;
        }
        return false;
    }

    /* ========= Brilhos da intro ========= */

    /** A cor do brinco do líder, ou dourado se não houver. */
    private static int color(Session s) {
        int c = s.earLeader & 0xFFFFFF;
        if (c == 0) return 0xFFD72F;
        return c;
    }

    /**
     * Os brilhos da intro em cada instante {@code t}: o brinco sai da mão do
     * líder, voa até a do parceiro e sobe até a orelha dele.
     */
    static List<Glint> glints(float partial) {
        List<Glint> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        for (var s : FusionCinematicClient.sessions()) {
            if (!s.intro) continue;
            Entity l = mc.f_91073_.m_6815_(s.leaderId);
            Entity r = mc.f_91073_.m_6815_(s.partnerId());
            if (l == null || r == null) continue;

            float t = s.t();
            int c = color(s);
            Vec3 lh = FusionCinematicClient.hand(l, false, partial);
            // Both points are the leader's hands. rh holds the second earring until it is thrown.
            Vec3 rh = FusionCinematicClient.hand(l, true, partial);

            // Primeiro brinco: na mão, depois até a orelha do líder.
            if (t < 4) {
                out.add(new Glint(lh.m_82520_(0, 0.03, 0), c));
            }
            else if (t < 18) {
                out.add(new Glint(rh.m_165921_(
                        FusionEarringGlow.position(l, partial, +1),
                        FusionFxSoft.smooth(14, 18, t)), c));
            }
            else if (t < 28) {
                // The floating ear glint is drawn only when FusionEarringGlow.side reports
                // nothing, so it is not doubled.
                if (!(l instanceof Player lp) || FusionEarringGlow.side(lp) == 0) {
                    out.add(new Glint(FusionEarringGlow.position(l, partial, +1), c));
                }
            }

            // Segundo brinco: na mão, em voo, e até a orelha do parceiro.
            if (t < 26) {
                out.add(new Glint(lh.m_82520_(0, -0.03, 0), c));
            }
            else if (t < 36) {
                out.add(new Glint(rh, c));
            }
            else if (t < 48) {
                Vec3 f = flying(s, partial);
                if (f != null) out.add(new Glint(f, c));
            }
            else if (t < 70) {
                out.add(new Glint(FusionCinematicClient.hand(r, false, partial)
                        .m_165921_(FusionEarringGlow.position(r, partial, -1),
                                FusionFxSoft.smooth(66, 70, t)), c));
            }
            else if (t < 80) {
                if (!(r instanceof Player rp) || FusionEarringGlow.side(rp) == 0) {
                    out.add(new Glint(FusionEarringGlow.position(r, partial, -1), c));
                }
            }

            // This is refreshed every frame until t=36, so the flight starts from the hand's last
            // drawn position.
            if (t < 36) {
                releaseId = s.id;
                release = rh;
            }
        }
        return out;
    }

    /** Onde o brinco voa entre as mãos, de {@code t=36} a {@code t=48}. */
    static Vec3 flying(Session s, float partial) {
        // t=36 maps to u=0 and t=48 to u=1; t=42 is halfway.
        return flyingAt(s, partial, (s.t() - 36f) / 12f);
    }

    private static Vec3 flyingAt(Session s, float partial, float u) {
        // The small overshoot past 1 is accepted and then held at the end point by the min below.
        if (!s.intro || u < 0f || u > 1.05f) return null;
        Minecraft mc = Minecraft.m_91087_();
        Entity l = mc.f_91073_.m_6815_(s.leaderId);
        Entity r = mc.f_91073_.m_6815_(s.partnerId());
        if (l == null || r == null) return null;
        // Parte de onde foi solto, se já conhecido.
        Vec3 a = releaseId == s.id && release != null
                ? release
                : FusionCinematicClient.hand(l, true, partial);
        Vec3 b = FusionCinematicClient.hand(r, false, partial);
        float uu = Math.min(1f, u);
        // Arco parabólico cuja altura cresce com a distância.
        double h = 0.55 + 0.07 * a.m_82554_(b);
        // The sine-free arc term 4·uu·(1−uu) is 0 at both hands and 1 at uu=0.5, so the peak sits
        // h blocks above the straight line. For hands 5 blocks apart, h = 0.55 + 0.35 = 0.9.
        return a.m_165921_(b, uu).m_82520_(0, h * 4.0 * uu * (1.0 - uu), 0);
    }

    /** A cauda do voo: posições um pouco atrás no caminho. */
    static List<Vec3> trail(Session s, float partial) {
        List<Vec3> pts = new ArrayList<>();
        float t = s.t();
        float u = (t - 36f) / 12f;
        // This yields 11 points spaced 0.032 in u, about a third of the flight. Near the start
        // they are clamped to u=0 and bunch at the hand.
        if (u < 0f || u > 1f) return pts;
        for (int i = 0; i <= 10; i++) {
            Vec3 p = flyingAt(s, partial, Math.max(0f, u - i * 0.032f));
            if (p != null) pts.add(p);
        }
        return pts;
    }

    static int trailColor(Session s) {
        return color(s);
    }

    /* ========= A falha ========= */

    static void onFail(Session s) {
        // Libera a toast de falha para ser mostrada de novo.
        failToast = -1;
    }

    /** Mostra, uma vez por sessão, a toast de falha aos membros dela. */
    private static void failToast(Session s) {
        Minecraft mc = Minecraft.m_91087_();
        // Only members see it, and at most once per session id until onFail resets it.
        if (failToast == s.id || mc.f_91074_ == null || !s.member(mc.f_91074_.m_19879_())) return;
        failToast = s.id;
        String g = s.variant == 0 ? "fat" : "skinny";
        mc.m_91300_().m_94922_(new FusionToast(
                Component.m_237115_("gui.dragonminez.fusion.fail.title"),
                () -> List.of(
                        Component.m_237110_("gui.dragonminez.fusion.fail." + g, s.name),
                        Component.m_237115_("gui.dragonminez.fusion.fail.line_" + g),
                        Component.m_237110_("gui.dragonminez.fusion.fail.retry",
                                keyName(KeyBinds.UTILITY_MENU))
                ),
                0xFFFF8A5C,
                () -> FusionCinematicClient.mine() == s && s.fail,
                () -> 1.0f - s.tFail() / 200.0f));
    }

    /** Adiciona uma nuvem de fumaça em {@code at}. */
    static void puff(Session s, Vec3 at, boolean light) {
        if (at == null) return;
        // The seed mixes the session id with the current count, so puffs added together differ.
        // The int cast truncates large ids.
        PUFFS.add(new Puff(at, System.nanoTime(), light, (int) (s.id * 31 + PUFFS.size())));
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        // The first-person hand is hidden for as long as the local player has a session.
        if (FusionCinematicClient.mine() != null) e.setCanceled(true);
    }

    /** Projeta o centro da sessão na tela, para posicionar o anel do ritmo. */
    @SubscribeEvent
    public static void project(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        var s = FusionCinematicClient.mine();
        if (s == null || s.type != 0 || s.fused) {
            ringX = ringY = Float.NaN;
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Vec3 cp = e.getCamera().m_90583_();
        Vec3 at = s.center.m_82520_(0, 1.55, 0);
        Vector4f v = new Vector4f((float) (at.f_82479_ - cp.f_82479_),
                (float) (at.f_82480_ - cp.f_82480_), (float) (at.f_82481_ - cp.f_82481_), 1f);
        e.getPoseStack().m_85850_().m_252922_().transform(v);
        e.getProjectionMatrix().transform(v);
        // A w near or below zero means the point is behind or at the camera. NaN makes drawRhythm
        // fall back to a fixed spot instead of a mirrored one.
        if (v.w <= 0.05f) { ringX = ringY = Float.NaN; return; }
        float nx = v.x / v.w;
        float ny = v.y / v.w;
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        ringX = (nx * 0.5f + 0.5f) * w;
        // NDC y points up and GUI y points down, so y is flipped. For example, ny = 0.5 lands at a
        // quarter of the height from the top, and nx = 0 lands at w/2.
        ringY = (1f - (ny * 0.5f + 0.5f)) * h;
    }

    /* ========= Desenhar ========= */

    /** Desenha o HUD quando a cena não está sendo apresentada. */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        if (FusionCinematicClient.presenting()) return;
        Minecraft mc = Minecraft.m_91087_();
        drawHud(e.getGuiGraphics(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
    }

    /** Aplica a fonte do menu. */
    private static MutableComponent text(Component c) {
        return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    private static String keyName(net.minecraft.client.KeyMapping m) {
        return m.m_90863_().getString().toUpperCase(Locale.ROOT);
    }

    /** Desenha a falha ou o ritmo da sessão local. */
    public static void drawHud(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        Session s = FusionCinematicClient.mine();
        if (s == null) return;

        if (s.fail) {
            // Na apresentação a falha vira painel; fora dela, toast.
            if (FusionCinematicClient.presenting()) {
                drawFail(g, w, h, s);
            } else {
                failToast(s);
            }
            return;
        }
        if (s.type == 0 && !s.fused) {
            drawRhythm(g, w, h, s);
        }
    }

    /**
     * O painel da falha: entra deslizando da esquerda, com as três linhas e a
     * barra do tempo restante.
     */
    private static void drawFail(GuiGraphics g, int w, int h, Session s) {
        Minecraft mc = Minecraft.m_91087_();
        float tf = s.tFail();
        // Nothing is drawn before tFail 4; at tFail 6 the panel is half faded in.
        float a = Mth.m_14036_((tf - 4f) / 4f, 0f, 1f);
        if (a <= 0f) return;

        String gordo = s.variant == 0 ? "fat" : "skinny";
        List<MutableComponent> linhas = List.of(
                text(Component.m_237110_("gui.dragonminez.fusion.fail." + gordo, s.name)),
                text(Component.m_237115_("gui.dragonminez.fusion.fail.line_" + gordo)),
                text(Component.m_237110_("gui.dragonminez.fusion.fail.retry", keyName(KeyBinds.UTILITY_MENU)))
        );

        int pw = 230, ph = 58;
        // It slides from x = −4 to x = 12 as it fades in.
        int x = 12 - (int) ((1f - a) * 16f);
        int y = (int) (h * 0.085f) + 8;
        int cor = 0xFFFF8A5C;

        g.m_280168_().m_85836_();
        ChampionsMenuTheme.panel(g, x, y, pw, ph, cor, a);
        g.m_280614_(mc.f_91062_, text(Component.m_237115_("gui.dragonminez.fusion.fail.title")),
                x + 10, y + 7, FadeAlpha.text(cor, a), false);
        for (int i = 0; i < 3; i++) {
            int c = i == 2 ? 0xFF8C9DAC : 0xFFE4EDF3; // a linha da nova tentativa em outra cor.
            g.m_280614_(mc.f_91062_, linhas.get(i), x + 10, y + 19 + i * 9, FadeAlpha.text(c, a), false);
        }

        // Barra do tempo restante.
        float resta = Mth.m_14036_(1f - tf / 200.0f, 0f, 1f);
        g.m_280509_(x + 10, y + ph - 5, x + pw - 10, y + ph - 4, ChampionsMenuTheme.alpha(0xFF263744, a));
        g.m_280509_(x + 10, y + ph - 5, x + 10 + (int) ((pw - 20) * resta), y + ph - 4,
                ChampionsMenuTheme.alpha(cor, a));
        g.m_280168_().m_85849_();
    }

    /** A maior duração, em segundos, da aproximação do anel até a nota. */
    private static final float WINDOW = 1.0f;

    private static void drawRhythm(GuiGraphics g, int w, int h, Session s) {
        syncRhythm(s);
        Minecraft.m_91087_();
        long now = System.nanoTime();

        boolean calmo = reducedMotion();
        // At least 20 px; a 360 px tall GUI gives 27.
        float R = Math.max(20, h * 0.075f);
        // O anel segue o centro projetado, preso longe das bordas.
        float cx = Float.isNaN(ringX) ? w / 2f : Mth.m_14036_(ringX, R * 2f, w - R * 2f);
        float cy = Float.isNaN(ringY) ? h * 0.42f : Mth.m_14036_(ringY, R * 2.6f, h - R * 3f);

        // Resultados recentes somem em 0,45 s: o acerto se expande, o erro cai.
        for (int i = 0; i < 3; i++) {
            if (RESULT[i] == 0) continue;
            float since = (now - RESULT_NANOS[i]) / 1e9f;
            if (since >= 0.45f) continue;
            float a = 1f - since / 0.45f;
            if (RESULT[i] == 1) {
                float k = calmo ? 0f : since / 0.45f;
                ring(g, cx, cy, R * (1f + 0.6f * k), 3f * a + 0.5f, ChampionsMenuTheme.alpha(ACCENT, a), 64, 0);
                ring(g, cx, cy, R * (1f + 1.2f * k), 1.2f, ChampionsMenuTheme.alpha(GOLD, 0.7f * a), 64, 0);
                word(g, cx, cy - R - 6, i, a, ACCENT);
            } else {
                float shake = calmo ? 0f : since * 14f;
                ring(g, cx, cy + shake, R, 2f, ChampionsMenuTheme.alpha(MISS, a), 48, 90);
                word(g, cx, cy - R - 6, i, a * 0.7f, MISS);
            }
        }

        // A nota da vez: o anel externo encolhe até a marca.
        int beat = currentBeat(s);
        if (beat < 0) return;
        float ate = (beatNanos(s, beat) - now) / 1e9f; // segundos até a nota
        // The approach time is the gap to the previous note, capped at WINDOW. Notes 10 ticks
        // apart give 0.5 s, and the first note always gets the full second.
        float janela = beat == 0 ? WINDOW : Math.min(WINDOW, (beats(s)[beat] - beats(s)[beat - 1]) / 20f);
        if (ate > janela + 0.2f) return;

        // This fades in over the 0.2 s before the approach starts: 0 at ate = janela + 0.2 and 1
        // at ate = janela.
        float a = Mth.m_14036_((janela + 0.2f - ate) / 0.2f, 0f, 1f);
        // Depois da nota anterior, a próxima entra com um pequeno atraso.
        if (beat > 0 && RESULT[beat - 1] != 0) {
            // Once the previous note is decided, this note's alpha ramps again over 0.2 s. The new
            // ring then does not pop in on top of the result burst.
            a *= Mth.m_14036_((now - RESULT_NANOS[beat - 1]) / 1e9f / 0.2f, 0f, 1f);
        }
        float u = Mth.m_14036_(ate / janela, 0f, 1f); // 1 longe, 0 na marca

        ring(g, cx, cy, R, 2.2f, ChampionsMenuTheme.alpha(0xFF000000, 0.55f * a), 48, 0);
        ring(g, cx, cy, R, 1.2f, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.80f * a), 48, 0);
        // The outer ring shrinks from 2.6·R when u = 1 to exactly R at the note time.
        float rr = R * (1f + 1.6f * u);
        ring(g, cx, cy, rr, 3.2f, ChampionsMenuTheme.alpha(0xFF000000, 0.50f * a), 64, 0);
        // Gold marks the ±0.25 s around the note, including just after it.
        ring(g, cx, cy, rr, 2.0f, ChampionsMenuTheme.alpha(Math.abs(ate) < 0.25f ? GOLD : ACCENT, a), 64, 0);

        word(g, cx, cy - R - 6, beat, a, 0xFFFFFFFF);
        keys(g, cx, cy + R + 8, s, beat, a);
    }

    /** A sílaba acima do anel. */
    private static void word(GuiGraphics g, float cx, float y, int beat, float a, int color) {
        Minecraft mc = Minecraft.m_91087_();
        MutableComponent c = text(Component.m_237115_(WORD[beat]));
        float e = 2f;
        int wd = ChampionsTitleText.width(mc.f_91062_, c, e);
        // Scale 2, centred on cx, so the title's 9 px line height becomes 18 px above y.
        ChampionsTitleText.title(g, c, cx - wd / 2f, y - 9f * e, color, a, e, ACCENT);
    }

    /** As teclas da nota; na primeira, as dos dois lados, com a sua em destaque. */
    private static void keys(GuiGraphics g, float cx, float y, Session s, int beat, float a) {
        boolean souEsq = mine(s);
        if (beat == 0) {
            key(g, cx - 13, y, keyName(keyFor(s, beat, true)), souEsq, a);
            key(g, cx + 13, y, keyName(keyFor(s, beat, false)), !souEsq, a);
        } else {
            key(g, cx, y, keyName(keyFor(s, beat, souEsq)), true, a);
        }
    }

    private static void key(GuiGraphics g, float cx, float y, String nome, boolean minha, float a) {
        Minecraft mc = Minecraft.m_91087_();
        int tw = mc.f_91062_.m_92895_(nome);
        int bw = Math.max(16, tw + 8), bh = 15;
        int x = (int) (cx - bw / 2f), yy = (int) y;
        int borda = minha ? GOLD : 0xFF5A6470;
        g.m_280509_(x - 1, yy - 1, x + bw + 1, yy + bh + 1, ChampionsMenuTheme.alpha(borda, a * (minha ? 1f : 0.6f)));
        g.m_280509_(x, yy, x + bw, yy + bh, ChampionsMenuTheme.alpha(minha ? 0xFF1A2430 : 0xFF11161C, a * 0.95f));
        g.m_280056_(mc.f_91062_, nome, (int) (cx - tw / 2f), yy + 4, FadeAlpha.text(minha ? 0xFFFFFFFF : 0xFF7C8794, a), false);
    }

    private static void ring(GuiGraphics g, float cx, float cy, float r, float th, int argb, int seg, int gaps) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        // >>> keeps the alpha byte unsigned for opaque colours with the high bit set.
        int A = argb >>> 24, R = argb >> 16 & 255, G = argb >> 8 & 255, B = argb & 255;
        // The inner radius stops at 0 for very thick, small rings.
        float r0 = Math.max(0, r - th / 2f), r1 = r + th / 2f;
        for (int i = 0; i < seg; i++) {
            // Cada bit de {@code gaps} abre falhas num dos oito setores.
            if (gaps != 0 && (gaps >> (i * 8 / seg) & 1) != 0 && i % Math.max(1, seg / 8) < 2) continue;
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            vc.m_252986_(m, cx + c0 * r0, cy + s0 * r0, 0f).m_6122_(R, G, B, A).m_5752_();
            vc.m_252986_(m, cx + c1 * r0, cy + s1 * r0, 0f).m_6122_(R, G, B, A).m_5752_();
            vc.m_252986_(m, cx + c1 * r1, cy + s1 * r1, 0f).m_6122_(R, G, B, A).m_5752_();
            vc.m_252986_(m, cx + c0 * r1, cy + s0 * r1, 0f).m_6122_(R, G, B, A).m_5752_();
        }
        g.m_280262_();
    }

    private static boolean reducedMotion() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Um ponto de brilho, com a sua cor. */
    public record Glint(Vec3 pos, int color) {}

    /** Uma nuvem de fumaça: posição, momento em que nasceu, tom claro e semente. */
    public record Puff(Vec3 pos, long nanos, boolean light, int seed) {}
}
