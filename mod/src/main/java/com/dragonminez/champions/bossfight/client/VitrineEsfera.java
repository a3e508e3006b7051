package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.sagamotor.cliente.TextoRacaCliente;
import com.dragonminez.champions.vitrines.cliente.VitrineSol;
import com.dragonminez.champions.vitrines.logica.VitrineBRegras;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Efeitos visuais da luta do Beerus (a esfera): o sol sobre o boss, que segue o progresso
 * da barra do boss, os apoios de luz das falas e o fogo da destruicao; alem disso, os
 * efeitos {@code v15b.*} disparados pelos eventos da cena.
 * Desligavel por {@code -Ddragonminez.champions.vitrines.esfera=false}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VitrineEsfera {

    private VitrineEsfera() {
    }

    /**
     * Any value other than "false" (case-insensitive) leaves the effects on.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.vitrines.esfera", "true"));
    /** id da luta do Beerus. */
    static final String LUTA = "beerus_esfera_b41";
    static final String CHAVE_BARRA = "gui.dragonminez.saga_motor.barra";
    /**
     * The colours of the Goku support.
     */
    static final int KAME = 0x4FC8FF;
    static final int KAME2 = 0xE8FBFF;
    /**
     * The colours of the voice support.
     */
    static final int VOZ = 0xFFE9A8;
    static final int VOZ2 = 0xFFFFFF;

    /** ultima barra do boss vista: fracao (0..1), instante de captura e o id do boss. */
    private static float barra = -1f;
    private static long barraEm;
    private static int barraBoss = -1;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void barra(CustomizeGuiOverlayEvent.BossEventProgress ev) {
        if (!LIGADO) return;
        try {
            LerpingBossEvent b = ev.getBossEvent();
            if (!(b.m_18861_().m_214077_() instanceof TranslatableContents tc)
                    || !CHAVE_BARRA.equals(tc.m_237508_())) return;
            Object[] a = tc.m_237523_();
            // The second argument is the boss id, as text or as a Component. With fewer than two
            // arguments the id is -1. A non-numeric id throws before barra changes, so the
            // previous capture stays.
            barraBoss = a.length > 1 ? Integer.parseInt(String.valueOf(a[1] instanceof Component c ? c.getString() : a[1])) : -1;
            barra = b.m_142717_();
            barraEm = System.currentTimeMillis();
        } catch (RuntimeException ignorado) { /* barra com argumento fora do formato: ignora */ }
    }

    /** zera o estado da luta (novo encontro ou luta encerrada). */
    private static void esquecerLuta() {
        progSuave = -1;
        // Negative infinity makes the elapsed time infinite, so no voice or Goku support draws
        // until a line starts.
        vozDe = Float.NEGATIVE_INFINITY;
        gokuDe = Float.NEGATIVE_INFINITY;
        vozId = "";
        encVisto = -1;
        ancoraCeu = null;
    }

    private static BossFightDef defVisto;
    private static VitrineBRegras.Esfera regras;
    private static double inicio = 0.1;
    private static double[] fins = new double[0];   // fração da barra em que CADA fase se encerra
    private static double progSuave = -1;          // progresso do medidor que o sol segue
    private static double altSuave;
    private static double raioSuave;               // raio do sol (segue, pra crescer sem pular)
    private static long quadroMs;
    private static float gokuDe = Float.NEGATIVE_INFINITY;
    /** inicio da ultima fala de voz + o id dela. */
    private static float vozDe = Float.NEGATIVE_INFINITY;
    private static String vozId = "";
    private static int encVisto = -1;
    /** ancora do sol; segue a posicao do boss devagar. {@code null} = refirmar. */
    private static Vec3 ancoraCeu;

    /** re-le o blocoEsfera do extras (faixas, ceu, fogo). */
    private static boolean carregar(BossFightDef def) {
        if (def == null) return false;
        // The cache is keyed on the def instance. A new object for the same fight forces a
        // re-read.
        if (def == defVisto && regras != null) return true;
        defVisto = def;
        regras = VitrineBRegras.Esfera.ler(VitrineBRegras.blocoEsfera(def.extras));
        inicio = 0.1;
        try {
            JsonObject med = def.extras != null && def.extras.has("medidor")
                    && def.extras.get("medidor").isJsonObject() ? def.extras.getAsJsonObject("medidor") : null;
            // inicio is clamped to 0..0.95. A missing or unreadable value keeps 0.1.
            if (med != null && med.has("inicio")) inicio = Math.max(0, Math.min(0.95, med.get("inicio").getAsDouble()));
        } catch (RuntimeException ignorado) { /* extras malformado: mantem o 0.1 */ }
        fins = new double[def.fases.size()];
        for (int i = 0; i < fins.length; i++) {
            var ap = def.fases.get(i).apice();
            // fase que termina pela vida do apice (e nao pela transformacao) fecha antes do fim da barra
            fins[i] = ap != null && !ap.pelaTransformacao() && i + 1 < fins.length
                    ? Math.max(0, Math.min(1, 1.0 - ap.vida())) : 1.0;
        }
        return true;
    }

    /** desenha o sol e o fogo sobre o boss durante a luta; suprimido enquanto a cena do teatro roda. */
    @SubscribeEvent
    public static void desenharLuta(RenderLevelStageEvent ev) {
        if (!LIGADO) return;
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // While a theater scene runs and was not skipped, the fight visuals stay off.
        if (BossCena.cena() != null && !BossCena.pulada()) return;

        BossFightClient.Estado est = BossFightClient.estado();      // runtime do servidor
        // The fight is over on another def, FIM or FINAL. encVisto >= 0 makes the reset run only
        // once.
        if (est == null || !LUTA.equals(est.def()) || "FIM".equals(est.estado()) || "FINAL".equals(est.estado())) {
            if (encVisto >= 0) esquecerLuta(); // encerrada
            return;
        }
        try {
            if (!carregar(BossFightDefs.porId(est.def()))) return;
            // A different enc means a new encounter of the same fight, so the smoothed state
            // restarts.
            if (est.enc() != encVisto) { esquecerLuta(); encVisto = est.enc(); } // novo encontro: zera
            Entity boss = BossCena.entidade(est.boss());
            if (boss == null) return;

            long agora = System.currentTimeMillis();
            float pt = ev.getPartialTick();
            // Wraps every 600 s, so the shader time stays in 0..600.
            double t = (agora % 600_000L) / 1_000.0;            // tempo do shader (seg, ondula o sol)
            // delta do frame (limitado) para a convergencia suave em direcao ao alvo.
            double dt = quadroMs == 0 ? 0 : Math.max(0, Math.min(0.25, (agora - quadroMs) / 1_000.0));
            quadroMs = agora;
            int f = Math.max(0, est.fase());
            double[] faixa = VitrineBRegras.faixaDaFase(inicio, fins, f);
            // So usamos a barra enquanto e a barra do boss atual e recente (<5s).
            double barAlvo = (barraBoss == est.boss() && barra >= 0 && agora - barraEm < 5_000) ? barra : faixa[0];
            double prog = VitrineBRegras.progressoNaFase(barAlvo, faixa[0], faixa[1]);

            double altoAlvo = VitrineBRegras.alturaDoSol(regras.ceu(), f, prog);
            double raioAlvo = VitrineBRegras.raioDoSol(regras.ceu(), f, prog);
            // The first frame of an encounter snaps to the target rather than animating from zero.
            if (progSuave < 0) { progSuave = prog; altSuave = altoAlvo; raioSuave = raioAlvo; }
            // At 60 fps dt is about 0.0167, so each frame k is about 0.041 of the remaining gap.
            double k = 1 - Math.exp(-dt * 2.5); // convergencia ~ exponencial (dt em seg)
            progSuave += (prog - progSuave) * k;
            altSuave += (altoAlvo - altSuave) * k;
            raioSuave += (raioAlvo - raioSuave) * k; // o sol CRESCE conforme o progresso sobe (sem pular)

            // a ancora segue o boss com larga constante de tempo; longe demais (>96 blocos), refirma.
            Vec3 ancora = boss.m_20318_(pt);
            // The threshold is 96 squared, so a teleport or a new boss far away snaps the anchor
            // instead of dragging it.
            if (ancoraCeu == null || ancoraCeu.m_82557_(ancora) > 96 * 96) ancoraCeu = ancora;
            else ancoraCeu = ancoraCeu.m_165921_(ancora, 1 - Math.exp(-dt * 0.4));
            Vec3 pivo = ancoraCeu.m_82520_(0, altSuave, 0);
            VitrineBRegras.Ceu c = regras.ceu();
            // The 0.29 cap sits below the 0.3 threshold used for drawing, so while substituiCeu()
            // holds, the sun and both light supports are skipped. When it ends, the radius grows
            // back through the smoothing.
            if (ChoqueCliente.substituiCeu()) raioSuave = Math.min(raioSuave, 0.29);
            if (raioSuave > 0.3) VitrineSol.sol(ev.getPoseStack(), ev.getCamera(), pivo, raioSuave, c.cor(), c.cor2(), c.cor3(), c.halo(), 5.0, t * 1.0, 1.0F);

            // relogio de jogo em ticks: marca o inicio das falas de voz e do Goku.
            float relogioLuta = FightClock.tick() + pt;
            var linAtiva = BossHud.falaAtiva();
            if (linAtiva != null && !linAtiva.naCena() && linAtiva.fala() != null) {
                String fid = linAtiva.fala().id();
                // The Goku support restarts only when the line's start tick changes. A voice
                // restarts on a new tick or a different id.
                if (fid.equals(regras.gokuFala()) && linAtiva.de() != gokuDe) gokuDe = linAtiva.de();
                else if (regras.vozes().containsKey(fid) && (linAtiva.de() != vozDe || !fid.equals(vozId))) {
                    vozDe = linAtiva.de(); vozId = fid;
                }
            }
            Vec3 fr = frenteDoChefe(ancoraCeu, mc.f_91074_.m_20318_(pt));
            if (raioSuave > 0.3) {
                // apoio da voz: 36 ticks, posicao sorteada pelo id da fala.
                float tVoz = relogioLuta - vozDe;
                if (tVoz >= 0 && tVoz < 36) {
                    // The seed depends only on the fala id, so the same line always lands at the
                    // same offset.
                    double semente = vozId.hashCode() & 0xffff;
                    Vec3 voz = FightCamera.frame(ancoraCeu, fr, -10 + 20 * VitrineBRegras.sorte(semente, 1), -14,
                            -12 + 24 * VitrineBRegras.sorte(semente, 2));
                    VitrineSol.apoio(ev.getPoseStack(), ev.getCamera(), voz, pivo, 0.55F, VOZ, VOZ2,
                            (float) Math.sin(Math.PI * tVoz / 36), tVoz / 14.0, t);
                }
                // Seconds to ticks, e.g. 3 s becomes 60 ticks.
                float gokuDur = (float) (regras.gokuDuraS() * 20.0);
                float tGoku = relogioLuta - gokuDe;
                if (tGoku >= 0 && tGoku < gokuDur) {
                    double[] dg = regras.gokuDe();
                    Vec3 gokuAt = FightCamera.frame(ancoraCeu, fr, dg[0], dg[1], dg[2]);
                    // cresce rapido (8t), some devagar (20t).
                    float env = Math.min(1f, tGoku / 8f) * Math.min(1f, (gokuDur - tGoku) / 20f);
                    VitrineSol.apoio(ev.getPoseStack(), ev.getCamera(), gokuAt, pivo,
                            (float) Math.max(1.2, raioSuave * 0.16), KAME, KAME2, env, tGoku / 12.0, t);
                }
            }

            double fogo = VitrineBRegras.forcaDoFogo(regras.fogo(), f, progSuave);
            if (fogo > 0.01) VitrineSol.fogo(ev.getPoseStack(), ev.getCamera(), fogo, regras.fogo().cor(), regras.fogo().cor2(), t);
        } catch (RuntimeException e) {
            // efeito visual nunca derruba o render; avisa em DEBUG.
            LogUtils.getLogger().debug("[DMZ vitrines b] esfera (luta): {}", e.toString());
        } finally {
            // The returns at 138 and 141 still pass through here. The returns before the try do
            // not.
            DsDesenho.fechar();
        }
    }

    /** direcao horizontal do chefe para o jogador; {@code (0,0,1)} se estiverem no mesmo ponto. */
    private static Vec3 frenteDoChefe(Vec3 chefe, Vec3 eu) {
        Vec3 f = new Vec3(eu.f_82479_ - chefe.f_82479_, 0, eu.f_82481_ - chefe.f_82481_);
        // A squared length below 0.01 means closer than 0.1 blocks, where the direction is
        // undefined.
        return f.m_82556_() < 0.01 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    // ---------- efeitos da cena: disparados pelos eventos, desenhados no cliente ----------

    /** um sol da cena. {@code de}/{@code dur} em ticks do tempo da cena. */
    private record Sol(String id, String onde, double[] mais, double[] mover, float de, float dur,
                       double raio, double raio2, float entra, float sai,
                       int cor, int cor2, int cor3, int halo, double pulso) {

        /** alfa do ciclo (entra, sustenta, sai); 0 fora. */
        float alfa(float nunc) {
            // Outside de..de+dur the alpha is 0. Math.max(1F, ...) keeps the ramps from dividing
            // by zero.
            if (nunc < de || nunc > de + dur) return 0;
            return (float) Math.min(VitrineBRegras.su((nunc - de) / Math.max(1F, entra)),
                    VitrineBRegras.su((de + dur - nunc) / Math.max(1F, sai)));
        }

        /** 0..1 ao longo da duracao. */
        double progresso(float nunc) {
            return VitrineBRegras.su((nunc - de) / Math.max(1F, dur));
        }

        /** raio no tempo (cresce de raio a raio2). */
        double raioEm(float nunc) {
            // E.g. raio 8, raio2 20 and progress 0.5 give 14.
            return raio + (raio2 - raio) * progresso(nunc);
        }

        /** centro: desloca de {@code mais} ate {@code mover} ao longo da duracao. */
        Vec3 centro(float nunc, float pt) {
            double p = progresso(nunc);
            double[] no = mais == null ? new double[]{0, 0, 0} : mais;
            // Without mover the centre stays at mais. Without mais it starts at the anchor itself.
            double[] ondeTrue = mover == null ? no : new double[]{
                    no[0] + (mover[0] - no[0]) * p,
                    no[1] + (mover[1] - no[1]) * p,
                    no[2] + (mover[2] - no[2]) * p};
            return BossCena.ponto(onde, ondeTrue, pt);
        }
    }

    private record Rachas(String id, float de, float dur, int n, int cor, int cor2) {}

    private record Estilhacos(String id, float de, float dur, int n, double[] para, int cor, int cor2) {}

    private record Fogo(float de, float dur, float forca, int cor, int cor2, float entra, float sai) {}

    /** um domo da cena; a cor depende da raça do jogador local. */
    private record Dom(String onde, double[] mais, float de, float dur, double raio,
                       JsonObject cores, int cor) {}

    private static final Map<String, Sol> SOIS = new LinkedHashMap<>();
    private static final List<Rachas> RACHAS = new ArrayList<>();
    private static final List<Estilhacos> ESTILHACOS = new ArrayList<>();
    private static final List<Fogo> FOGOS = new ArrayList<>();
    private static final List<Dom> DONS = new ArrayList<>();

    private static BossFightDef.Cena vista;
    private static int disparados;

    private static void limparCena() {
        SOIS.clear();
        RACHAS.clear();
        ESTILHACOS.clear();
        FOGOS.clear();
        DONS.clear();
    }

    /** dispara os eventos {@code v15b.*} da cena ativa conforme o tempo da cena passa. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        BossFightDef.Cena def = LIGADO ? BossCena.cena() : null;
        // Any scene change, including LIGADO turning off, drops the effects and rewinds the
        // cursor.
        if (def != vista) { limparCena(); vista = def; disparados = 0; }
        if (def == null) return;
        // Clearing vista means the same scene, seen again later, replays from its first event.
        if (Minecraft.m_91087_().f_91073_ == null) { limparCena(); vista = null; return; } // sai do mundo: zera o estado
        float nt = BossCena.tempo(0);
        List<BossFightDef.Evento> eventos = def.eventos();
        try {
            // Events must be sorted by ascending t. The cursor only moves forward and stops at the
            // first event still in the future, so each event fires once. It is counted before
            // disparar, so a malformed event is skipped and never retried.
            while (disparados < eventos.size() && eventos.get(disparados).t() <= nt) {
                BossFightDef.Evento e = eventos.get(disparados++);
                if (e.tipo().startsWith("v15b.")) disparar(e);
            }
        } catch (RuntimeException e) {
            // evento malformado: nunca derruba o tick.
            LogUtils.getLogger().debug("[DMZ vitrines b] esfera (cena): {}", e.toString());
        }
    }

    /** traduz um evento {@code v15b.*} no efeito correspondente. */
    private static void disparar(BossFightDef.Evento e) {
        var p = e.p();
        String id = p.s("id", "sol");
        switch (e.tipo()) {
            case "v15b.sol" -> {
                double raio = p.d("raio", 8);
                // A second sol with the same id replaces the first. The LinkedHashMap keeps the
                // original draw position. Rachas and estilhacos attach to a sol by this id.
                SOIS.put(id, new Sol(id, p.s("onde", "chefe"), p.d3("mais"), p.d3("mover"),
                        e.t(), Math.max(1, p.f("dur", 100)), raio, p.d("raio2", raio),
                        Math.max(1, p.f("entra", 12)), Math.max(1, p.f("sai", 12)),
                        p.cor("cor", 0xFFB347), p.cor("cor2", 0xFFF1C2), p.cor("cor3", 0xFF6A2B),
                        p.cor("halo", 0xB266FF), p.d("pulso", 5)));
            }
            // Counts are clamped to 1..24 here and 1..48 for estilhacos. Durations are at least 1,
            // so later divisions by dur never divide by zero.
            case "v15b.rachas" -> RACHAS.add(new Rachas(id, e.t(), Math.max(1, p.f("dur", 40)),
                    Math.max(1, Math.min(24, p.i("n", 7))), p.cor("cor", 0xFFFFFF), p.cor("cor2", 0xFFE9A8)));
            case "v15b.estilhacos" -> ESTILHACOS.add(new Estilhacos(id, e.t(), Math.max(1, p.f("dur", 60)),
                    Math.max(1, Math.min(48, p.i("n", 9))), p.d3("para"), p.cor("cor", 0xFFB347),
                    p.cor("cor2", 0xFFF1C2)));
            case "v15b.fogo" -> FOGOS.add(new Fogo(e.t(), Math.max(1, p.f("dur", 60)),
                    p.f("forca", 0.6F), p.cor("cor", 0xFFFFFF), p.cor("cor2", 0xFFE9A8),
                    Math.max(1, p.f("entra", 10)), Math.max(1, p.f("sai", 14))));
            case "v15b.dom" -> DONS.add(new Dom(p.s("onde", "matador"), p.d3("mais"), e.t(),
                    Math.max(1, p.f("dur", 40)), p.d("raio", 6), p.o("cores").raw, p.cor("cor", 0xFFE9A8)));
            default -> { }
        }
    }

    /** desenha os efeitos disparados pela cena ativa. */
    @SubscribeEvent
    public static void desenharCena(RenderLevelStageEvent ev) {
        if (!LIGADO) return;
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (vista == null || BossCena.cena() != vista) return; // cena nao e mais ativa
        // Rachas and estilhacos only draw around a live sol, so they alone are not checked.
        if (SOIS.isEmpty() && FOGOS.isEmpty() && DONS.isEmpty()) return;
        float pt = ev.getPartialTick();
        float nunc = BossCena.tempo(pt);
        double t = nunc / 20.0;
        try {
            for (Sol s : SOIS.values()) {
                float a = s.alfa(nunc);
                if (a <= 0.01F) continue;
                Vec3 c = s.centro(nunc, pt);
                if (c == null) continue;
                double r = s.raioEm(nunc);
                VitrineSol.sol(ev.getPoseStack(), ev.getCamera(), c, r,
                        s.cor(), s.cor2(), s.cor3(), s.halo(), s.pulso(), t, a);
                // Rachas have no end time. They last while their sol is visible, with progress
                // capped at 1.
                for (Rachas ro : RACHAS) if (ro.id().equals(s.id()) && nunc >= ro.de())
                    VitrineSol.rachas(ev.getPoseStack(), ev.getCamera(), c,
                            r * VitrineBRegras.pulso(t, s.pulso()),
                            Math.min(1.0, (nunc - ro.de()) / ro.dur()), ro.n(), ro.cor(), ro.cor2(), a);
                for (Estilhacos es : ESTILHACOS) if (es.id().equals(s.id()) && nunc >= es.de() && nunc <= es.de() + es.dur()) {
                    // direcao dos estilhacos: da origem do sol ate o ponto "para" (ou uma queda padrao).
                    Vec3 c0 = BossCena.ponto(s.onde(), new double[]{0, 0, 0}, pt);
                    Vec3 cT = es.para() == null ? null : BossCena.ponto(s.onde(), es.para(), pt);
                    // With no "para", or an unresolved point, shards fall along a fixed
                    // downward-slanted direction.
                    Vec3 para = c0 != null && cT != null ? cT.m_82546_(c0) : new Vec3(0.3, -1.0, 0.15);
                    // A 6-tick fade in and out. E.g. 3 ticks after start the fade is 0.5.
                    float fade = Math.min(1f, Math.min((nunc - es.de()) / 6f, (es.de() + es.dur() - nunc) / 6f));
                    VitrineSol.estilhacos(ev.getPoseStack(), ev.getCamera(), c, r,
                            (nunc - es.de()) / es.dur(), es.n(), para, es.cor(), es.cor2(), a * fade);
                }
            }
            for (Dom d : DONS) {
                if (nunc < d.de() || nunc > d.de() + d.dur()) continue;
                Vec3 c = BossCena.ponto(d.onde(), d.mais(), pt);
                if (c == null) continue;
                // The race is read each frame, so a race change recolours a running dome.
                int cor = VitrineBRegras.corDaRaca(d.cores(), racaLocal(), d.cor());
                VitrineSol.dom(ev.getPoseStack(), ev.getCamera(), c, (nunc - d.de()) / d.dur(), d.raio(), cor, 1f);
            }
            for (Fogo fo : FOGOS) {
                if (nunc < fo.de() || nunc > fo.de() + fo.dur()) continue;
                // entra and sai are at least 1 from disparar, so both ramps are defined.
                double k = fo.forca() * Math.min(VitrineBRegras.su((nunc - fo.de()) / fo.entra()),
                        VitrineBRegras.su((fo.de() + fo.dur() - nunc) / fo.sai()));
                VitrineSol.fogo(ev.getPoseStack(), ev.getCamera(), k, fo.cor(), fo.cor2(), t);
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ vitrines b] esfera (desenho da cena): {}", e.toString());
        } finally {
            DsDesenho.fechar();
        }
    }

    /** a raça do jogador local (cor do domo); defensivo porque o render nunca derruba. */
    private static String racaLocal() {
        // A LinkageError is caught too, and any failure gives the fallback colour via the empty
        // race.
        try { return TextoRacaCliente.raca(); }
        catch (RuntimeException | LinkageError ignorado) { return ""; }
    }
}
