package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.CenaPulo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.vitrines.cliente.VitrineAnel;
import com.dragonminez.champions.vitrines.logica.VitrineDRegras;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * VITRINE v15d - o silencio e as ondas, so no cliente.
 *
 * - SILENCIO: duas fontes, o silencio scriptado da CENA e o da luta real (que cresce com a barra do
 *   especial); vale a mais forte. Os sons do jogo tocam abafados (o embrulho Abafado) e um batimento
 *   cardiaco pulsa por cima.
 *
 * - ONDAS: esferas que nascem e inflam num ponto da cena, desenhadas sem entidade; na luta real, um anel de
 *   carga em volta do chefe.
 *
 * As regras da luta vem dos extras da definicao da luta. As propriedades
 * {@code dragonminez.champions.vitrines.ondas} e {@code dragonminez.champions.vitrines.silencio} desligam cada parte.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VitrineOndas {

    static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vitrines.ondas", "true"));

    /** Liga o silencio (abafar sons, batimento, corte de sons). */
    static final boolean SILENCIO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.vitrines.silencio", "true"));

    /** A luta em que o silencio e a carga aparecem. */
    static final String LUTA = "beerus_borda_b39";

    /** a barra real do especial (o id do boss vem no segundo argumento - mesma leitura da Vitrine da Mira). */
    static final String CHAVE_BARRA = "gui.dragonminez.saga_motor.barra";

    /** Forcas 0..1 vigentes (a cena scriptada e a luta real); o silencio e a maior das duas. */
    private static double forcaLuta, forcaCena;

    /** Parametros do silencio vigente: o corte do volume e o batimento. */
    private static double corte = 0.92;
    private static String somBatimento = "dragonminez:oozaru_heartbeat";
    private static float volBatimento = 1f;
    private static double periodoMs = 1000.0;
    private static long proximoBatimento;

    static double forca() { return Math.max(forcaLuta, forcaCena); }

    // =====================================================================================
    //  O SILENCIO
    // =====================================================================================

    /** Cada som do jogo toca AFUNDADO enquanto o mundo afunda. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoTocar(PlaySoundEvent e) {
        if (!LIGADO || !SILENCIO) return;
        double s = forca();
        // At or below 0.02 the sound is left untouched, which covers the frames where the silence
        // has faded out.
        if (s <= 0.02) return;
        SoundInstance so = e.getSound();
        // Abafado is skipped so a sound is never wrapped twice. Tickable sounds are skipped
        // because the record implements only SoundInstance and would drop their tick behaviour.
        if (so == null || so instanceof Abafado || so instanceof TickableSoundInstance) return; // o nosso + tiques
        SoundSource onde = so.m_8070_();
        // discos (onde toca o batimento), musica, voz e master passam intactos
        if (onde == SoundSource.RECORDS || onde == SoundSource.MUSIC
                || onde == SoundSource.VOICE || onde == SoundSource.MASTER) return;
        e.setSound(new Abafado(so, (float) VitrineDRegras.volume(s, corte)));
    }

    /** Um SoundInstance que delega tudo ao som original e so multiplica o volume. */
    private record Abafado(SoundInstance de, float fator) implements SoundInstance {
        @Override public ResourceLocation m_7904_() { return de.m_7904_(); }
        @Override public WeighedSoundEvents m_6775_(SoundManager g) { return de.m_6775_(g); }
        @Override public Sound m_5891_() { return de.m_5891_(); }
        @Override public SoundSource m_8070_() { return de.m_8070_(); }
        @Override public boolean m_7775_() { return de.m_7775_(); }
        @Override public boolean m_7796_() { return de.m_7796_(); }
        @Override public int m_7766_() { return de.m_7766_(); }
        /**
         * The volume is the only value the wrapper changes. Every other member passes straight
         * through to the wrapped sound.
         */
        @Override public float m_7769_() { return de.m_7769_() * fator; }
        @Override public float m_7783_() { return de.m_7783_(); }
        @Override public double m_7772_() { return de.m_7772_(); }
        @Override public double m_7780_() { return de.m_7780_(); }
        @Override public double m_7778_() { return de.m_7778_(); }
        @Override public SoundInstance.Attenuation m_7438_() { return de.m_7438_(); }
        @Override public boolean m_7784_() { return de.m_7784_(); }
        @Override public boolean m_7767_() { return de.m_7767_(); }
    }

    /** O batimento - toca em RECORDS, categoria que o silencio nao abafa. */
    private static void baterCoracao(long t) {
        // Dropping below 0.5 resets the schedule, so the next time the silence rises, the first
        // beat waits 150 ms.
        if (!SILENCIO || forca() < 0.5) { proximoBatimento = 0; return; }
        if (proximoBatimento == 0) proximoBatimento = t + 150;
        if (t < proximoBatimento) return;
        // The schedule advances before the id and world checks, so a bad id only skips this beat.
        // The period is floored at 300 ms: periodoMs 1000 beats every second, and anything below
        // 300 beats every 300 ms.
        proximoBatimento = t + (long) Math.max(300, periodoMs);
        ResourceLocation id = ResourceLocation.m_135820_(somBatimento);
        Minecraft mc = Minecraft.m_91087_();
        if (id == null || mc.f_91073_ == null) return;
        try {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(id, SoundSource.RECORDS,
                    volBatimento, 1.0f, SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ vitrines d] batimento: {}", ex.toString());
        }
    }

    /** Para de vez os sons das categorias HOSTILE, PLAYERS e NEUTRAL que estiverem tocando. */
    private static void cortarSons() {
        if (!SILENCIO) return;
        try {
            SoundManager g = Minecraft.m_91087_().m_91106_();
            for (SoundSource c : new SoundSource[]{SoundSource.HOSTILE, SoundSource.PLAYERS, SoundSource.NEUTRAL}) {
                g.m_120386_(null, c);
            }
        } catch (RuntimeException ignored) { }
    }

    // =====================================================================================
    //  A LEITURA DAS FONTES (tick) - a JANELA da barra, as regras da luta, o silencio da cena
    // =====================================================================================

    /** A barra do especial que chegou pelo HUD (a mesma chave da Vitrine da Mira). */
    private static float barra = -1f;
    private static long barraEm;
    private static int barraBoss = -1;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void barra(CustomizeGuiOverlayEvent.BossEventProgress e) {
        if (!LIGADO) return;
        try {
            LerpingBossEvent ev = e.getBossEvent();
            Component nome = ev.m_18861_();
            if (nome.m_214077_() instanceof TranslatableContents tc && CHAVE_BARRA.equals(tc.m_237508_())) {
                Object[] args = tc.m_237523_();
                barraBoss = args.length > 1
                        ? Integer.parseInt(String.valueOf(args[1] instanceof Component c ? c.getString() : args[1]))
                        : -1;
                barra = ev.m_142717_();
                barraEm = System.currentTimeMillis();
            }
        } catch (RuntimeException ignored) { }
    }

    /** As regras das ondas, lidas dos extras da luta uma vez (e relidas se a luta mudar). */
    private static BossFightDef defVisto;
    private static VitrineDRegras.Ondas regras;
    private static double valorSuave = -1.0;

    private static boolean carregar(BossFightDef def) {
        if (def == null) return false;
        // The definition is compared by identity, so a new definition object forces the rules to
        // be read again even if its content is equal.
        if (def == defVisto && regras != null) return true;
        defVisto = def;
        regras = VitrineDRegras.Ondas.ler(VitrineDRegras.blocoOndas(def.extras));
        return true;
    }

    /** a barra viva do especial na fase em que as regras valem (ou -1 fora dela). */
    private static double barraDaJanela() {
        // While a scripted scene exists, the fight bar is ignored, so the two silences never come
        // from the same moment.
        if (BossCena.cena() != null) return -1; // luta e CENA nao misturam
        BossFightClient.Estado est = BossFightClient.estado();
        if (est == null || !LUTA.equals(est.def()) || !"LUTA".equals(est.estado())) return -1;
        if (!carregar(BossFightDefs.porId(est.def()))) return -1;
        // The phase is clamped to at least 0 and the phase count to at least 1 before naFase sees
        // them.
        if (!regras.naFase(Math.max(0, est.fase()), Math.max(1, est.fases()))) return -1; // so a fase que canta
        long t = System.currentTimeMillis();
        // This window is 3000 ms, twice the one used by the Mira flame.
        return barraBoss == est.boss() && barra >= 0f && t - barraEm < 3000 ? barra : -1;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!LIGADO) { forcaLuta = 0; forcaCena = 0; return; }
        Minecraft mc = Minecraft.m_91087_();
        // With no world or no player, everything read from the scene and the bar is forgotten. The
        // scene is then read again from scratch on return.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            forcaLuta = 0; forcaCena = 0; valorSuave = -1; vista = null; ONDAS.clear(); SILENCIOS.clear(); return;
        }
        try {
            // 1) A LUTA: o silencio cresce com a barra do especial
            double bv = barraDaJanela();
            if (bv < 0) {
                forcaLuta = 0; valorSuave = -1;
            } else {
                forcaLuta = VitrineDRegras.forcaDoSilencio(regras.silencio(), bv, regras.abre());
                corte = regras.silencio().corte();
                // Heartbeat parameters change only while the fight silence is audible, so the last
                // values stay in place when it fades. corte, however, is written every tick while
                // inside the window.
                if (forcaLuta > 0.02) {
                    somBatimento = regras.silencio().som();
                    volBatimento = (float) regras.silencio().vol();
                    periodoMs = VitrineDRegras.periodoDoBatimento(regras.silencio(), bv, regras.abre());
                }
            }
            // 2) A CENA: o silencio scriptado, fora da cena pulada
            lerCena();
            // forcaCena is rebuilt from zero each tick. The strongest active window wins and
            // overrides the corte and heartbeat taken from the fight.
            forcaCena = 0;
            if (vista != null && !BossCena.pulada()) {
                float t = BossCena.tempo(0f);
                for (Silencio s : SILENCIOS) {
                    if (t < s.de || t > s.de + s.dur) continue;
                    // Envelope that rises over entra and falls over sai, taking the smaller ramp.
                    // For example, with de 0, dur 60, entra 4 and sai 20, both t 2 and t 50 feed
                    // su a ramp of 0.5.
                    double forteLuta = s.forca * Math.min(VitrineDRegras.su((t - s.de) / s.entra),
                            VitrineDRegras.su((s.de + s.dur - t) / s.sai));
                    if (forteLuta > forcaCena) {
                        forcaCena = forteLuta;
                        corte = s.corte;
                        // batimento is multiplied by 50 ms per unit, so a batimento of 10 gives a
                        // period of 500 ms.
                        if (s.batimento > 0) { periodoMs = s.batimento * 50.0; somBatimento = s.som; volBatimento = s.vol; }
                    }
                    // cortou is a one-element array so the immutable record can carry a flag. The
                    // cut fires once per reading of the scene, and a fresh reading creates new
                    // arrays.
                    if (s.corta && !s.cortou[0] && t >= s.de) { s.cortou[0] = true; cortarSons(); }
                }
            }
            baterCoracao(System.currentTimeMillis());
        } catch (RuntimeException ex) {
            // FALHA SEGURA: sem silencio nesse tick - a luta segue intocada
            forcaCena = 0; forcaLuta = 0;
            LogUtils.getLogger().debug("[DMZ vitrines d] ondas (tick): {}", ex.toString());
        }
    }

    // =====================================================================================
    //  A CARGA DA LUTA: o anel em volta do chefe
    // =====================================================================================

    @SubscribeEvent
    public static void desenharLuta(RenderLevelStageEvent e) {
        if (!LIGADO) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        double bv = barraDaJanela();
        // The ring is hidden below abre minus 0.03, and the smoothing restarts from the live bar
        // next time.
        if (bv < 0 || regras == null || bv < regras.abre() - 0.03) { valorSuave = -1; return; }
        try {
            BossFightClient.Estado est = BossFightClient.estado();
            Entity alvo = est == null ? null : BossCena.entidade(est.boss());
            if (alvo == null) return;
            long t = System.currentTimeMillis();
            // dt is clamped to the range 0 to 0.25 s, and the first frame after frameMs 0 uses dt
            // 0. A 16 ms frame closes about 6% of the gap (1 - e^-0.064).
            double dt = frameMs == 0 ? 0 : Math.max(0, Math.min(0.25, (t - frameMs) / 1000.0));
            frameMs = t;
            if (valorSuave < 0) valorSuave = bv;
            valorSuave += (bv - valorSuave) * (1.0 - Math.exp(-dt * 4.0)); // aproxima o valor suave da barra
            VitrineDRegras.Carga c = regras.carga();
            // The pulse is 1.06 at the start of each beat period and decays toward 1. With
            // periodoMs 1000, it is about 1.003 at 500 ms (e^-3 ≈ 0.05).
            double pulso = 1 + 0.06 * Math.exp(-((periodoMs <= 0 ? 0 : (t % (long) Math.max(300, periodoMs))
                    / Math.max(300, periodoMs))) * 6.0);
            // a carga acende logo abaixo do abre
            float vida = (float) VitrineDRegras.su((valorSuave - (regras.abre() - 0.03)) / 0.03);
            // The centre is raised to 55% of the boss's height.
            Vec3 centro = alvo.m_20318_(e.getPartialTick()).m_82520_(0, alvo.m_20206_() * 0.55, 0);
            double raio = VitrineDRegras.raioDaCarga(c, valorSuave, regras.abre()) * pulso;
            // um anel sem eixo fixo e outro deitado no plano horizontal
            VitrineAnel.anel(e.getPoseStack(), e.getCamera(), centro, null, raio, c.espessura() + 0.03 * raio,
                    c.cor(), c.cor2(), 0.85f * vida);
            VitrineAnel.anel(e.getPoseStack(), e.getCamera(), centro, new Vec3(0, 1, 0), raio,
                    c.espessura() + 0.03 * raio, c.cor(), c.cor2(), 0.5f * vida);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ vitrines d] ondas (luta): {}", ex.toString());
        } finally {
            DsDesenho.fechar();
        }
    }

    /**
     * Zero means no frame has been drawn yet.
     */
    private static long frameMs;

    // =====================================================================================
    //  A CENA: as ondas e o silencio scriptados nos eventos
    // =====================================================================================

    private record Onda(String onde, double[] mais, float de, float dur, double raio, double raio2,
                        double colapsa, double expoente, double espessura, int ecos,
                        int cor, int cor2, boolean tela, boolean chao) { }
    /**
     * cortou must be a fresh array per event so each silence can cut only once.
     */
    private record Silencio(float de, float dur, float forca, float entra, float sai,
                            double corte, float batimento, String som, float vol,
                            boolean corta, boolean[] cortou) { }

    private static final List<Onda> ONDAS = new ArrayList<>();
    private static final List<Silencio> SILENCIOS = new ArrayList<>();
    private static BossFightDef.Cena vista;

    /** Rele os eventos da cena quando ela muda. */
    private static void lerCena() {
        BossFightDef.Cena c = BossCena.cena();
        if (c == vista) return;
        vista = c;
        ONDAS.clear();
        SILENCIOS.clear();
        if (c == null) return;
        for (BossFightDef.Evento ev : c.eventos()) {
            BossFightDef.Json p = ev.p();
            switch (ev.tipo()) {
                case "v15d.onda" -> {
                    double raio = p.d("raio", 0.8);
                    ONDAS.add(new Onda(p.s("onde", "chefe"), p.d3("mais"), ev.t(),
                            Math.max(1f, p.f("dur", 50f)), raio, p.d("raio2", raio * 40.0),
                            p.d("colapsa", 0.0), p.d("expoente", 2.2), p.d("espessura", 0.9),
                            p.i("ecos", 2), p.cor("cor", 0xB266FF), p.cor("cor2", 0xFFFFFF),
                            p.b("tela", true), p.b("chao", true)));
                }
                // entra and sai are floored at 1 because they are divisors in the tick envelope.
                case "v15d.silencio" -> SILENCIOS.add(new Silencio(ev.t(), Math.max(1f, p.f("dur", 60f)),
                        p.f("forca", 1f), Math.max(1f, p.f("entra", 4f)), Math.max(1f, p.f("sai", 20f)),
                        p.d("corte", 0.92), p.f("batimento", 0f),
                        p.s("som", "dragonminez:oozaru_heartbeat"), p.f("vol", 1f),
                        p.b("corta", false), new boolean[1]));
                // Events of other types are ignored here.
                default -> { }
            }
        }
    }

    @SubscribeEvent
    public static void desenharCena(RenderLevelStageEvent e) {
        if (!LIGADO) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Only the scene that tick last read is drawn. A newer scene waits for the next tick to
        // refill ONDAS.
        if (vista == null || BossCena.cena() != vista || ONDAS.isEmpty()) return;
        if (BossCena.pulada()) return; // cena pulada: sem ondas
        float pt = e.getPartialTick();
        float t = BossCena.tempo(pt);
        try {
            for (Onda o : ONDAS) {
                if (t < o.de || t > o.de + o.dur) continue;
                Vec3 ori = BossCena.ponto(o.onde, o.mais, pt);
                if (ori == null) continue;
                VitrineAnel.onda(e.getPoseStack(), e.getCamera(), ori, (t - o.de) / o.dur,
                        o.raio, o.raio2, o.colapsa, o.expoente, o.espessura, o.ecos,
                        o.cor, o.cor2, o.tela, o.chao ? new Vec3(0, 1, 0) : null, 1f);
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ vitrines d] ondas (cena): {}", ex.toString());
        } finally {
            DsDesenho.fechar();
        }
    }

    // =====================================================================================
    //  A faxina ao sair do mundo
    // =====================================================================================

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // On logout, remembered skipped scenes are cleared together with the silence and the
        // waves.
        forcaLuta = 0; forcaCena = 0; valorSuave = -1; vista = null; ONDAS.clear(); SILENCIOS.clear();
        CenaPulo.limpar();
    }

    /** Resumo do estado para diagnostico: o silencio, as ondas lidas da cena e as cenas puladas lembradas. */
    public static String audit() {
        JsonObject o = new JsonObject();
        // Rounded to two decimals, so 0.456 shows as 0.46.
        o.addProperty("silencio", Math.round(forca() * 100) / 100.0);
        o.addProperty("ondasDaCena", ONDAS.size());
        o.addProperty("puladasLembradas", CenaPulo.lembradas());
        return o.toString();
    }
}
