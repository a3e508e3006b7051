package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.CenaPulo;
import com.dragonminez.champions.bossfight.net.BossFightC2S;
import com.dragonminez.champions.desafios.visual.fx.DsAvisos;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.rostos.client.RostoCliente;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cena de chefe no cliente: eventos, câmera e atores. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossCena {

    static final Object DONO = new Object();
    static final int PRIORIDADE = 58;
    static final int PRIORIDADE_CORPO = 45;
    /**
     * Read once at class load. Any value except "false" (case-insensitive), including none, keeps
     * it on.
     */
    static final boolean CLASH_V2 = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bossfight.clashV2", "true"));

    private static BossFightDef def;
    private static BossFightDef.Cena cena;
    private static int seq = -1;
    private static int boss = -1;
    private static int matador = -1;
    private static int[] elenco = new int[0];
    private static int[] membros = new int[0];
    private static long inicio;
    private static int disparados;
    private static boolean pulada;
    private static boolean acabou;
    private static boolean shiftAntes;
    private static Vec3 palco = Vec3.f_82478_;
    private static float palcoYaw;
    /** Poses do chefe já disparadas: reaplicadas quando o chefe troca de entidade. */
    private static final List<BossFightDef.Evento> POSES_CHEFE = new ArrayList<>();
    private static int subirId = -1;
    private static float subirDe, subirDeAltura, subirPara, subirDur = 1;

    /** Chaves globais do contraplano e da reação automática. */
    static final boolean CONTRAPLANO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bossfight.contraplano", "true"));
    static final boolean REACAO_AUTO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bossfight.reacaoAuto", "true"));
    private static boolean contraLigado = CONTRAPLANO;
    private static String reacaoPadrao = "foco";

    /** O contraplano acontece SOBRE o corte da fala, nunca depois dela. */
    private static float contraDe = -1;
    private static float contraA, contraB;
    /** Ids do falante e do ouvinte do contraplano atual. */
    private static int contraFalante = -1, contraOuvinte = -1;
    private static int contraSeq;

    /** Chave global do chicote entre planos. */
    static final boolean CHICOTE = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bossfight.chicote", "true"));
    /** Último plano medido entra como ponto inicial, e o plano seguinte entra a partir dele. */
    private static int chicoteIdx = -1;
    private static Vec3 ultimoOlho, ultimoFoco, chicoteOlho, chicoteFoco;
    private static float ultimoFov = 1, chicoteFov = 1;
    private static float chicoteLinhasEm = -100;

    private BossCena() {}

    static boolean ativa() { return cena != null && !acabou; }
    static boolean prende() { return cena != null && !acabou; }
    static boolean pulada() { return pulada; }

    static boolean cameraDaCena() { return cena != null && !acabou && !pulada && cameraLigada(); }
    static BossFightDef.Cena cena() { return cena; }
    static BossFightDef def() { return def; }

    /** Tempo da cena em ticks, com o parcial do frame. */
    static float tempo(float parcial) {
        // Ticks since inicio plus the partial, never negative: inicio 100, tick 130 and partial
        // 0.5 give 30.5.
        return cena == null ? 0 : Math.max(0, FightClock.tick() - inicio + parcial);
    }

    static int bossId() { return boss; }

    /** O olho do ator, na altura certa pra uma linha de visão entre alguém e ele. */
    static Vec3 olhosDe(Entity entity, float parcial) {
        if (entity == null) return null;
        // The scene's def applies only to the current boss. Otherwise BossFightClient's boss def,
        // otherwise the entity's default eyes.
        BossFightDef d = def != null && entity.m_19879_() == boss ? def
                : entity.m_19879_() == BossFightClient.boss() ? BossFightClient.def() : null;
        // olhos is a fraction of height: 3 tall at 0.8 puts the eyes at 2.4.
        return d != null && d.olhos > 0
                ? entity.m_20318_(parcial).m_82520_(0, entity.m_20206_() * d.olhos, 0)
                : entity.m_20299_(parcial);
    }

    public static String auditCena() { return cena == null ? "" : cena.id(); }
    public static float auditTempo() { return tempo(0); }
    public static boolean auditPulada() { return pulada; }

    /* Eventos */

    static void comecar(JsonObject j) {
        BossFightDef d = BossFightDefs.porId(BossFightClient.s(j, "def"));
        BossFightDef.Cena c = d == null ? null : d.cena(BossFightClient.s(j, "cena"));
        // An unknown def or cena leaves the running scene untouched.
        if (c == null) return;
        // Com o clash v2 desligado, usa a variante _v1 da cena, se houver.
        if (!CLASH_V2 && d.cena(c.id() + "_v1") != null) c = d.cena(c.id() + "_v1");
        // This must run before the new fields are set. terminar clears cena and def, and it lowers
        // the rising actor using the old stage height.
        terminar();
        def = d;
        cena = c;
        seq = BossFightClient.i(j, "seq");
        boss = BossFightClient.i(j, "boss");
        matador = BossFightClient.i(j, "matador");
        int decorrido = Math.max(0, BossFightClient.i(j, "decorrido"));
        JsonArray el = j.has("elenco") && j.get("elenco").isJsonArray() ? j.getAsJsonArray("elenco") : new JsonArray();
        elenco = new int[el.size()];
        for (int i = 0; i < el.size(); i++) elenco[i] = el.get(i).getAsInt();
        JsonArray mb = j.has("membros") && j.get("membros").isJsonArray() ? j.getAsJsonArray("membros") : new JsonArray();
        membros = new int[mb.size()];
        for (int i = 0; i < mb.size(); i++) membros[i] = mb.get(i).getAsInt();
        palco = vec(j, "palco", palco);
        palcoYaw = j.has("palcoYaw") ? j.get("palcoYaw").getAsFloat() : 0;
        // Backdated so the clock starts at decorrido: tick 500 with decorrido 40 gives inicio 460.
        inicio = FightClock.tick() - decorrido;
        disparados = 0;
        contraDe = -1;
        contraLigado = CONTRAPLANO;
        BossEnquadra.novaCena();
        reacaoPadrao = REACAO_AUTO ? "foco" : "";
        BossHud.barrasCena();
        chicoteIdx = -1;
        chicoteFoco = chicoteOlho = ultimoFoco = ultimoOlho = null;
        pulada = CenaPulo.comecaPulada(seq, j.has("pulou") && j.get("pulou").isJsonPrimitive() && j.get("pulou").getAsBoolean());
        acabou = false;
        Minecraft mc = Minecraft.m_91087_();
        // Shift held when the scene opens does not skip it. Skipping needs a fresh press.
        shiftAntes = mc.f_91066_.f_92090_.m_90857_();
        POSES_CHEFE.clear();
        BossHud.novaCena(c);
        if (pulada) BossHud.pulou();
        // A scene that starts skipped still reports the skip to the server.
        if (pulada) NetworkHandler.sendToServer(new BossFightC2S((byte) 1, seq));
        DsAvisos.removerPrefixo("bf_" + d.id + "_");
        BossFx.limparGolpes();
        // Interrompe o golpe que o chefe estava animando.
        FightAnimator.stop(boss, BossFightClient.DONO_GOLPE, FightClock.tick());
        if (cameraLigada() && !pulada) FightCamera.direct(DONO, PRIORIDADE, BossCena::plano);
        virarAtores();
        // Entrou atrasado: põe em dia o que já devia ter começado.
        if (decorrido > 0) atualizarAtrasado(decorrido);
    }

    /** Entrou numa cena já começada: dispara o que já tinha que estar rodando, calado. */
    private static void atualizarAtrasado(int decorrido) {
        BossFightDef.Evento musica = null;
        final java.util.List<BossFightDef.Evento> evs = cena.eventos();
        final boolean trilhaLigada = BossFightMusica.trilhaLigada();
        // Assumes events are sorted by t. Only pose, clash, olhar, aura and musica are caught up.
        // Every other due event is consumed silently.
        while (disparados < evs.size() && evs.get(disparados).t() <= decorrido) {
            BossFightDef.Evento e = evs.get(disparados++);
            // Filtered events still advance disparados.
            if (!BossFightMusica.vale(e.p())) continue;
            // Com a trilha ligada, um fim de música anula o trilho pendente.
            if (trilhaLigada && "musicaFim".equals(e.tipo())) { musica = null; continue; }
            if ("pose".equals(e.tipo())) pose(e, decorrido - e.t());
            else if ("clash".equals(e.tipo())) BossClash.comecar(e.p(), e.t());
            else if ("olhar".equals(e.tipo())) BossOlhar.evento(e.p(), e.t());
            else if ("aura".equals(e.tipo())) BossAura.evento(e.p(), e.t());
            else if ("musica".equals(e.tipo())) musica = e; // só o último trilho toca
        }
        // Toca o último trilho já na posição em que estaria, em segundos.
        if (musica != null) {
            // Elapsed ticks converted to seconds: decorrido 100 and musica at tick 40 give 3.0.
            float estado = (decorrido - musica.t()) / 20.0F;
            BossFightMusica.tocar(def, musica.p().s("cue", ""), estado);
        }
    }

    static void troca(int seqPacote, int novoBoss) {
        // The rising actor is lowered before boss changes.
        pousar();
        // A stale seq or no scene still records the new boss, but reapplies nothing.
        if (cena == null || seqPacote != seq) { boss = novoBoss; return; }
        boss = novoBoss;
        // Reinicia o motor de partículas no mundo atual.
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null) mc.f_91061_.m_107342_(mc.f_91073_);
        } catch (RuntimeException ignored) {}
        // Reaplica no novo chefe a última pose dele desde o handoff.
        float t = tempo(0);
        BossFightDef.Evento ultimo = null;
        // Poses from two ticks before the handoff up to now. The last one in firing order wins.
        for (BossFightDef.Evento e : POSES_CHEFE) if (e.t() <= t && e.t() >= cena.handoff() - 2) ultimo = e;
        if (ultimo != null) pose(ultimo, Math.max(0, t - ultimo.t()));
        virarAtores();
    }

    static void fimDoServidor(int seqPacote) {
        if (cena != null && seqPacote == seq) terminar();
    }

    static void terminar() {
        pousar();
        // With no scene, nothing is released.
        if (cena == null && !acabou) return;
        cena = null;
        def = null;
        acabou = false;
        seq = -1;
        FightCamera.release(DONO);
        FightAnimator.release(DONO);
        BossHud.fimDaCena();
        BossFx.fimDaCena();
        BossClash.fim();
        BossOlhar.fimDaCena();
        BossAura.fimDaCena();
        BossDuble.limpar();
        BossContato.fim();
        BossTecnica.fim();
    }

    /* Câmera: segue a chave da câmera de transformação */

    private static boolean cameraLigada() {
        // If the config can't be read, the camera counts as on.
        try { return ConfigManager.getUserConfig().getTransformationCameraEnabled(); }
        catch (RuntimeException e) { return true; }
    }

    /* Subida */

    /** Começa a subida do primeiro ator até a altura pedida. */
    private static void subir(BossFightDef.Json p, float estado) {
        int[] ids = atores(p.s("quem", "chefe"));
        if (ids.length == 0) return;
        // Read before the fields are overwritten, so a new rise starts from the height the running
        // one has reached instead of jumping.
        float deAltura = alturaSubida(estado); // emenda do trecho anterior, se houver
        subirId = ids[0];
        subirDe = estado;
        subirDeAltura = deAltura;
        subirPara = p.f("altura", 0);
        // A duration of at least 1 keeps alturaSubida from dividing by zero.
        subirDur = Math.max(1, p.f("dur", 20));
    }

    /** Altura da subida no estado dado, pela curva da subida em andamento. */
    private static float alturaSubida(float estado) {
        if (subirId < 0) return 0;
        float f = Mth.m_14036_((estado - subirDe) / subirDur, 0, 1);
        // Smoothstep: f = 0.25 gives 0.15625. A rise from 0 to 4 is then at 0.625.
        return subirDeAltura + (subirPara - subirDeAltura) * (f * f * (3 - 2 * f));
    }

    private static void aplicarSubida(float parcial) {
        if (subirId < 0 || cena == null) return;
        Entity ent = entidade(subirId);
        if (ent == null) return;
        // The height is measured from the stage's y, not from where the entity stood.
        double y = palco.f_82480_ + alturaSubida(tempo(parcial));
        ent.m_6034_(ent.m_20185_(), y, ent.m_20189_());
        // The previous-position fields are set as well, so the frame does not blend from an older
        // height.
        ent.f_19855_ = y;
        ent.f_19791_ = y; // o render interpola pelo anterior: zera a interpolação
    }

    /** Devolve o ator da subida à altura do palco. */
    private static void pousar() {
        if (subirId < 0) return;
        Entity ent = entidade(subirId);
        if (ent != null) {
            ent.m_6034_(ent.m_20185_(), palco.f_82480_, ent.m_20189_());
            ent.f_19855_ = palco.f_82480_;
            ent.f_19791_ = palco.f_82480_;
        }
        subirId = -1;
    }

    @SubscribeEvent
    public static void quadroSubida(TickEvent.RenderTickEvent e) {
        // Applied at render start with the frame's partial, so the rise stays smooth between
        // ticks.
        if (e.phase == TickEvent.Phase.START && subirId >= 0) aplicarSubida(e.renderTickTime);
    }

    /* Relógio */

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || cena == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world ends the scene.
        if (mc.f_91074_ == null || mc.f_91073_ == null) { terminar(); return; } // saiu do mundo: morreu a cena

        float t = tempo(0);
        final java.util.List<BossFightDef.Evento> evs = cena.eventos();
        while (disparados < evs.size() && evs.get(disparados).t() <= t) disparar(evs.get(disparados++));
        aplicarSubida(0);

        // Shift sem tela aberta pula a cena, a partir do ponto permitido.
        boolean shift = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
        // Skipping needs a rising edge of shift. A negative pular disables skipping, and presses
        // before pular are ignored.
        if (shift && !shiftAntes && !pulada && cena.pular() >= 0 && t >= cena.pular()) {
            pulada = true;
            CenaPulo.pulou(seq);
            FightCamera.release(DONO);
            BossHud.pulou();
            NetworkHandler.sendToServer(new BossFightC2S((byte) 1, seq));
        }
        shiftAntes = shift;

        // Fallback end 60 ticks past the duration.
        if (t > cena.dur() + 60) terminar(); // o fim do servidor não chegou: encerra sozinho
    }

    /* Disparo dos eventos da cena */

    private static void disparar(BossFightDef.Evento e) {
        Minecraft mc = Minecraft.m_91087_();
        BossFightDef.Json p = e.p();
        // Eventos fora do filtro da trilha não disparam.
        if (!BossFightMusica.vale(p)) return;
        switch (e.tipo()) {
            case "pose" -> pose(e);
            case "solta" -> {
                for (int id : atores(p.s("quem", "chefe"))) FightAnimator.stop(id, DONO, FightClock.tick());
            }
            case "fala" -> {
                contraplanoDaFala(e, p);
                // Pulada, a fala não aparece; a reação continua.
                if (!pulada) BossHud.fala(def, p.s("fala", ""), boss, true);
                BossFightDef.Fala f = def.falas.get(p.s("fala", ""));
                // An unknown line lasts 60 ticks.
                int dur = f == null ? 60 : f.dur();
                String alma = p.s("reacao", "");
                if (!alma.isEmpty()) for (int id : atores(p.s("ouvintes", "grupo"))) RostoCliente.definir(id, alma, p.i("reacaoDur", dur), 4, p.f("intensidade", 1));
                // Expressão do jogador, quando a fala é dele.
                String rosto = p.s("expr", "");
                if (!rosto.isEmpty() && f != null && "jogador".equals(f.quem()) && mc.f_91074_ != null)
                    RostoCliente.definir(mc.f_91074_.m_19879_(), rosto, dur, 4, p.f("intensidade", 1));
            }
            case "cartao", "clarao", "impacto", "vinheta", "linhas" -> BossHud.janela(e, FightClock.tick());
            case "tremor", "fov" -> FightCamera.kick(
                    p.f("tremor", 0) * FightCamera.cameraScale() * (p.b("peso", false) ? pesoDoChefe() : 1f),
                    p.f("fov", 0), p.f("dur", 10));
            case "direcao" -> {
                // Applies to the lines that follow, unless a line sets "contraplano" itself.
                contraLigado = CONTRAPLANO && p.b("contraplano", true);
                BossEnquadra.direcao(p);
                // Only when the key is present. With REACAO_AUTO off, the default becomes empty
                // and auto reactions stop.
                if (p.raw.has("reacao")) reacaoPadrao = REACAO_AUTO ? p.s("reacao", "") : "";
            }
            case "barras" -> BossHud.barras(p.f("altura", 0.105f), p.f("dur", 6), FightClock.tick());
            // Uses the event's scripted time, so a rise fired late keeps its schedule.
            case "subir" -> subir(p, e.t());
            case "contato" -> BossContato.evento(p, e.t());
            case "tecnica" -> BossTecnica.evento(p, e.t());
            case "som" -> som(p);
            case "musica" -> BossFightMusica.tocar(def, p.s("cue", ""), 0);
            case "musicaFim" -> BossFightMusica.parar(p.f("sai", 2));
            case "abafar" -> BossFightMusica.abafar(p.f("alvo", 0.35f), p.f("dur", 30));
            case "fx" -> BossFx.cena(p, FightClock.tick());
            case "elenco_energia" -> BossFx.fios(p, FightClock.tick());
            case "clash" -> BossClash.comecar(p, e.t());
            case "olhar" -> BossOlhar.evento(p, e.t());
            case "aura" -> BossAura.evento(p, e.t());
            case "duble" -> BossDuble.evento(p, FightClock.tick());
            case "dubleClip" -> BossDuble.clip(p.s("clip", ""), p.b("laco", false));
            case "rosto" -> {
                for (int id : atores(p.s("quem", "grupo"))) RostoCliente.definir(id, p.s("expr", "foco"), p.i("dur", 60), 4, p.f("intensidade", 1));
            }
            default -> {}
        }
    }

    private static void pose(BossFightDef.Evento e) { pose(e, 0); }

    /** {@code meio}: ticks já decorridos do clipe, que entra a partir desse ponto. */
    private static void pose(BossFightDef.Evento e, float meio) {
        BossFightDef.Json p = e.p();
        String quem = p.s("quem", "chefe");
        String nome = p.s("clip", "");
        // Guarda as poses do chefe pra reaplicar na troca.
        if ("chefe".equals(quem) && !POSES_CHEFE.contains(e)) POSES_CHEFE.add(e);
        if (nome.isEmpty()) return; // evento sem clipe só registra
        FightAnimator.Clip clip = FightAnimator.clip(nome, p.b("laco", false), p.i("transicao", 4));
        // O avanço no clipe segue a velocidade dele.
        float vel = p.f("velocidade", 1);
        if (Math.abs(vel - 1) > 0.001) clip = clip.faster(vel);
        // The offset is in clip time: 10 ticks in at speed 2 starts the clip at 20.
        if (meio > 0) clip = clip.at(meio * vel);
        float now = FightClock.tick();
        for (int id : atores(quem)) FightAnimator.play(id, DONO, PRIORIDADE_CORPO, now, clip);
    }

    private static void som(BossFightDef.Json p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.s("som", ""));
        // An id that doesn't parse gives null and the sound is skipped.
        if (id == null) return;
        Minecraft mc = Minecraft.m_91087_();
        SoundEvent sn = SoundEvent.m_262824_(id);
        Vec3 onde = ancora(p.s("onde", "chefe"), 1);
        float vol = p.f("vol", 1), tom = p.f("tom", 1);
        // UI sounds, or a missing anchor, play without position.
        if (p.b("ui", false) || onde == null) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sn, tom, vol));
        } else if (mc.f_91073_ != null) {
            mc.f_91073_.m_7785_(onde.f_82479_, onde.f_82480_, onde.f_82481_, sn, SoundSource.HOSTILE, vol, tom, false);
        }
    }

    /* Atores */

    /** O chefe encara o grupo; o grupo encara o chefe; os membros encaram o grupo. */
    private static void virarAtores() {
        if (cena == null) return;
        float now = FightClock.tick();
        // A virada dura a cena toda, com folga.
        float fim = inicio + cena.dur() + 2;
        Entity chefe = entidade(boss);
        // The lambdas look the entity up again on each call, so they follow a boss swap.
        if (chefe != null) FightAnimator.face(chefe.m_19879_(), DONO, PRIORIDADE_CORPO, now, fim,
                () -> yawPara(entidade(boss), ancora("grupo", 1)));
        // O grupo encara o chefe, salvo o que o BossOlhar decidir.
        for (int id : atores("grupo"))
            FightAnimator.face(id, DONO, PRIORIDADE_CORPO, now, fim,
                    () -> BossOlhar.corpo(id, () -> yawPara(entidade(id), ancora("chefe", 1))));
        for (int id : membros)
            FightAnimator.face(id, DONO, PRIORIDADE_CORPO, now, fim,
                    () -> yawPara(entidade(id), ancora("grupo", 1)));
    }

    /** Entidade que fala (ou que ouve) na fala ativa do HUD. */
    static Entity falanteOuOuvinte(boolean ouvinte) {
        Minecraft mc = Minecraft.m_91087_();
        BossHud.Linha f = BossHud.falaAtiva();
        String quem = f == null ? "chefe" : f.fala().quem();
        boolean jogadorFala = "jogador".equals(quem);
        int[] pid = atores("matador");
        Entity jogador = pid.length == 0 ? mc.f_91074_ : entidade(pid[0]);
        Entity chefe = "duble".equals(quem) && BossDuble.ultimo() != null ? BossDuble.ultimo()
                : entidade(f != null && f.boss() >= 0 ? f.boss() : boss);
        // When the player speaks, the speaker is the local player and the listener the boss,
        // whatever matador is.
        if (jogadorFala) return ouvinte ? entidade(boss) : mc.f_91074_;
        return ouvinte ? jogador : chefe;
    }

    /** Posição do ponto de ancoragem pelo nome. */
    static Vec3 ancora(String quem, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null) return null;
        switch (quem) {
            case "chefe" -> { Entity e = entidade(boss); return e == null ? palco : e.m_20318_(parcial); }
            case "palco" -> { return palco; }
            case "jogador" -> { return p.m_20318_(parcial); }
            case "matador" -> { Entity e = entidade(matador); return (e == null ? p : e).m_20318_(parcial); }
            case "grupo" -> {
                Vec3 soma = Vec3.f_82478_;
                int qtd = 0;
                for (int id : atores("grupo")) { Entity e = entidade(id); if (e != null) { soma = soma.m_82549_(e.m_20318_(parcial)); qtd++; } }
                // The average position of the group. With nobody loaded, it is the player's
                // position.
                return qtd == 0 ? p.m_20318_(parcial) : soma.m_82490_(1.0 / qtd);
            }
            // Quem fala e quem ouve na fala ativa.
            case "falante", "ouvinte" -> {
                Entity e = falanteOuOuvinte("ouvinte".equals(quem));
                // With no entity, the listener falls back to matador and the speaker to the boss.
                return e == null ? ancora("ouvinte".equals(quem) ? "matador" : "chefe", parcial) : e.m_20318_(parcial);
            }
            // Ponto do choque do clash; sem clash, o meio.
            case "choque" -> { Vec3 v = BossClash.ponto(parcial); return v != null ? v : ancora("meio", parcial); }
            case "membro1", "membro2", "membro3", "membro4" -> {
                int[] ids = atores(quem);
                Entity e = ids.length == 0 ? null : entidade(ids[0]);
                return e == null ? ancora("chefe", parcial) : e.m_20318_(parcial);
            }
            case "meio" -> {
                Vec3 c = ancora("chefe", parcial), g = ancora("grupo", parcial);
                // Midpoint between boss and group.
                return c == null || g == null ? null : c.m_82549_(g).m_82490_(0.5);
            }
            default -> { return p.m_20318_(parcial); }
        }
    }

    /** Direção horizontal pra onde a âncora olha. */
    static Vec3 frente(String quem, Vec3 olho, float parcial) {
        if ("falante".equals(quem) || "ouvinte".equals(quem)) {
            Vec3 alvo = ancora("falante".equals(quem) ? "ouvinte" : "falante", parcial);
            Vec3 toAlvo = alvo == null ? null : alvo.m_82546_(olho);
            // 0.25 is a horizontal distance of 0.5 block, squared. Anything closer gives no usable
            // direction.
            if (toAlvo != null && (toAlvo.f_82479_ * toAlvo.f_82479_ + toAlvo.f_82481_ * toAlvo.f_82481_) > 0.25)
                return new Vec3(toAlvo.f_82479_, 0, toAlvo.f_82481_).m_82541_();
        }
        Vec3 chefe = ancora("chefe", parcial);
        Vec3 grupo = ancora("grupo", parcial);
        Vec3 d = ("jogador".equals(quem) || "matador".equals(quem) || "grupo".equals(quem))
                ? (chefe == null ? null : chefe.m_82546_(olho))
                : (grupo != null && chefe != null ? grupo.m_82546_(chefe) : null);
        if (d != null && d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_ > 0.25) return new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_();
        // Fallback from the stage yaw: 0° gives (0, 0, 1) and 90° gives (-1, 0, 0).
        float rad = palcoYaw * 0.017453292F;
        return new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
    }

    static Vec3 ponto(String ancora, double[] offset, float parcial) {
        Vec3 base = ancora(ancora, parcial);
        if (base == null) return null;
        if (offset == null) return base;
        return FightCamera.frame(base, frente(ancora, base, parcial), offset[0], offset[1], offset[2]);
    }

    /* A câmera da cena */

    private static FightCamera.Plan plano(float now, float parcial) {
        if (cena == null || acabou || pulada) return null;
        float t = tempo(parcial);
        java.util.List<BossFightDef.Plano> planos = cena.planos();

        int idx = -1;
        for (int i = 0; i < planos.size(); i++)
            if (t >= planos.get(i).de() && t < planos.get(i).ate()) idx = i;

        // A running contraplano overrides every plano.
        FightCamera.Plan base = BossEnquadra.fora(contraplano(t, parcial));
        if (base != null) {
            // O contraplano manda; o quadro dele vira a origem do próximo chicote.
            ultimoOlho = base.eye();
            ultimoFoco = base.focus();
            ultimoFov = base.fov();
            // -2 never matches a plano index, so the next plano counts as new and whips out of the
            // contraplano's last frame.
            chicoteIdx = -2;
            return base;
        }
        if (idx < 0) return null;

        BossFightDef.Plano pl = planos.get(idx);
        // Progress 0..1 through the plano, with the span treated as at least 1 tick.
        float f = (t - pl.de()) / Math.max(1, pl.ate() - pl.de());
        float s = switch (pl.curva()) {
            case "linear" -> f;
            // "entra" eases out and "sai" eases in: at f = 0.5, "entra" gives 0.75 and "sai" gives
            // 0.25.
            case "entra" -> 1 - (1 - f) * (1 - f);
            case "sai" -> f * f;
            default -> FightCamera.smoother(f);
        };

        Vec3 ancoraBase = ancora(pl.ancora(), parcial);
        if (ancoraBase == null) return null;
        Vec3 f0 = frente(pl.ancora(), ancoraBase, parcial);
        double[] olho = lerp(pl.olho(), pl.olho2(), s);
        double[] foco = lerp(pl.foco(), pl.foco2(), s);
        if (pl.orbita() != 0) {
            // Gira o olho em volta da âncora.
            double ang = Math.toRadians(pl.orbita() * s);
            double cos = Math.cos(ang), sen = Math.sin(ang);
            // Rotation about the vertical axis in the anchor's frame. orbita is the total in
            // degrees, reached at s = 1.
            olho = new double[] { olho[0] * cos - olho[2] * sen, olho[1], olho[0] * sen + olho[2] * cos };
        }
        Vec3 olhoBase = FightCamera.frame(ancoraBase, f0, olho[0], olho[1], olho[2]);
        Vec3 focoBase = FightCamera.frame(ancoraBase, f0, foco[0], foco[1], foco[2]);
        float fov = pl.fov() + (pl.fov2() - pl.fov()) * s;
        Vec3[] freio = BossEnquadra.timeline(pl, idx, foco, olhoBase, focoBase, fov, t, parcial);
        Vec3 olhoC = freio[0];
        Vec3 focoC = freio[1];

        // Chicote: parte do último quadro do plano anterior e puxa pro novo.
        // O olho interpola no QUADRADO, o foco na reta.
        if (idx != chicoteIdx) {
            chicoteIdx = idx;
            boolean segura = pl.chicote() > 0 && ultimoOlho != null && CHICOTE;
            chicoteOlho = segura ? ultimoOlho : null;
            chicoteFoco = segura ? ultimoFoco : null;
            // The fov is taken even without a whip, but it is only applied while chicoteOlho is
            // set.
            chicoteFov = ultimoFov;
            // Linhas de velocidade no HUD durante o chicote.
            if (segura && FightClock.tick() - chicoteLinhasEm > 2) {
                chicoteLinhasEm = FightClock.tick();
                JsonObject j = new JsonObject();
                j.addProperty("dur", pl.chicote() + 4);
                j.addProperty("forca", 0.75);
                BossHud.janela(new BossFightDef.Evento(pl.de(), "linhas", new BossFightDef.Json(j)), FightClock.tick());
            }
        }
        if (chicoteOlho != null && t - pl.de() < pl.chicote()) {
            float k = FightCamera.smoother(Mth.m_14036_((t - pl.de()) / pl.chicote(), 0, 1));
            // The eye eases by k², the focus by k. At k = 0.5 the eye has covered 25% of the way
            // and the focus 50%.
            olhoC = chicoteOlho.m_165921_(olhoC, k * k);
            focoC = chicoteFoco.m_165921_(focoC, k);
            fov = chicoteFov + (fov - chicoteFov) * k;
        }
        ultimoOlho = olhoC;
        ultimoFoco = focoC;
        ultimoFov = fov;

        return new FightCamera.Plan(BossEnquadra.fora(olhoC, focoC, idx, parcial), focoC, fov,
                idx, 1, pl.tremor() * FightCamera.cameraScale());
    }

    /** Arma o contraplano da fala e a reação automática dos ouvintes. */
    private static void contraplanoDaFala(BossFightDef.Evento e, BossFightDef.Json p) {
        BossFightDef.Fala f = def == null ? null : def.falas.get(p.s("fala", ""));
        if (f == null || pulada) return;
        boolean contra = p.raw.has("contraplano") ? CONTRAPLANO && p.b("contraplano", true) : contraLigado;
        // Lines shorter than 30 ticks get no contraplano. The pair must also be more than 1.5 and
        // less than 64 blocks apart.
        if (contra && f.dur() >= 30) {
            Entity qFalante = falanteDe(f), qOuvinte = ouvinteDe(f);
            if (qFalante != null && qOuvinte != null && qFalante != qOuvinte
                    && qFalante.m_20270_(qOuvinte) > 1.5 && qFalante.m_20270_(qOuvinte) < 64) {
                contraDe = e.t();
                // Example: a 60-tick line gives contraA = 33 and contraB = min(14, 23) = 14. A
                // 30-tick line gives contraA = 18 (16.5 raised to the minimum) and contraB = 8.
                contraA = Math.max(18, Math.min(50, f.dur() * 0.55f));
                contraB = Math.min(14, Math.max(0, f.dur() - contraA - 4));
                contraFalante = qFalante.m_19879_();
                contraOuvinte = qOuvinte.m_19879_();
                // Each new contraplano bumps the plan numbers (900 + 2n over the shoulder, 901 +
                // 2n on the listener), so consecutive ones never share a number.
                contraSeq++;
            }
        }
        // The default reaction applies only when the line names none and the speaker is not the
        // player.
        if (!p.raw.has("reacao") && !reacaoPadrao.isEmpty() && !"jogador".equals(f.quem())) {
            for (int id : atores(p.s("ouvintes", "grupo")))
                RostoCliente.definir(id, reacaoPadrao, f.dur(), 4, 0.85f);
        }
    }

    private static Entity falanteDe(BossFightDef.Fala f) {
        Minecraft mc = Minecraft.m_91087_();
        if ("jogador".equals(f.quem())) { int[] pid = atores("matador"); return pid.length == 0 ? mc.f_91074_ : entidade(pid[0]); }
        return "duble".equals(f.quem()) && BossDuble.ultimo() != null ? BossDuble.ultimo() : entidade(boss);
    }

    private static Entity ouvinteDe(BossFightDef.Fala f) {
        Minecraft mc = Minecraft.m_91087_();
        if ("jogador".equals(f.quem())) return entidade(boss);
        int[] pid = atores("matador");
        Entity p = pid.length == 0 ? mc.f_91074_ : entidade(pid[0]);
        return p == null ? mc.f_91074_ : p;
    }

    /** Plano sobre o ombro do ouvinte e depois o contraplano nele, durante a fala. */
    private static FightCamera.Plan contraplano(float t, float parcial) {
        // Active from contraDe until contraA + contraB ticks later.
        if (contraDe < 0 || t < contraDe || t >= contraDe + contraA + contraB) return null;
        Entity falante = entidade(contraFalante), ouvinte = entidade(contraOuvinte);
        // A missing actor cancels the contraplano for good.
        if (falante == null || ouvinte == null) { contraDe = -1; return null; }
        Vec3 d = falante.m_20318_(parcial).m_82546_(ouvinte.m_20318_(parcial));
        Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
        // Actors closer than 0.1 block horizontally get no plan this frame, but the contraplano is
        // kept.
        if (h.m_82556_() < 0.01) return null;
        h = h.m_82541_();
        Vec3 side = new Vec3(-h.f_82481_, 0, h.f_82479_);
        // Escala pelo porte medido de cada um.
        double esc = Math.max(0.6, BossCorpo.medida(ouvinte, parcial).altura() / 1.8);
        double escF = Math.max(0.6, BossCorpo.medida(falante, parcial).altura() / 1.8);
        Vec3 olhoFal = olhosContra(falante, parcial), olhoOuv = olhosContra(ouvinte, parcial);
        float k = t - contraDe;
        if (k < contraA) {
            float f = FightCamera.smoother(Math.min(1, k / contraA));
            // Olho sobre o ombro do ouvinte, afastado se algo tapar a visada.
            Vec3 olho = ombroLivre(ouvinte, olhoOuv, olhoFal, h, side,
                    (2.45 - 0.3 * f) * esc, 1.6 * esc,
                    BossCorpo.medida(ouvinte, parcial).altura() * (1.12 - 0.05 * f), esc, parcial);
            // Base 1.0 for large speakers (escF over 2.5), else 0.88, minus 0.018 per block of
            // distance, clamped to 0.55..0.95, then narrowed by up to 0.04. At 10 blocks, a normal
            // speaker goes from 0.70 to 0.66.
            float fov = (float) Mth.m_14008_((escF > 2.5 ? 1.0 : 0.88) - falante.m_20318_(parcial).m_82554_(ouvinte.m_20318_(parcial)) * 0.018, 0.55, 0.95) - 0.04f * f;
            return new FightCamera.Plan(olho, olhoFal.m_82520_(0, -0.08 * escF, 0), fov,
                    900 + contraSeq * 2, 1, 0.05f * FightCamera.cameraScale());
        }
        float f = FightCamera.smoother(Math.min(1, (k - contraA) / Math.max(1, contraB)));
        Vec3 olho = olhoOuv.m_82549_(h.m_82490_((1.7 * esc) - 0.25 * esc * f)).m_82549_(side.m_82490_(0.95 * esc))
                .m_82520_(0, -0.12 * esc, 0);
        return new FightCamera.Plan(olho, olhoOuv.m_82520_(0, -0.05 * esc, 0), 0.78f - 0.04f * f,
                901 + contraSeq * 2, 1, 0.03f * FightCamera.cameraScale());
    }

    /** Afasta o ombro no rumo pedido até o raio livre E a silhueta desocupada (ou acabarem as tentativas). */
    static Vec3 ombroLivre(Entity corpo, Vec3 olho, Vec3 alvo, Vec3 h, Vec3 side, double back, double v, double alt, double esc, float parcial) {
        Vec3 base = corpo.m_20318_(parcial);
        Vec3 olhoNovo = base.m_82520_(0, alt, 0).m_82549_(h.m_82490_(-back)).m_82549_(side.m_82490_(v));
        // At most six tries. A blocked ray pulls the eye back to 70% (never under 0.9 × esc) and
        // widens it 0.35 × esc to the side. A clear ray that passes too close to the listener's
        // head widens it 0.4 × esc. If no try passes, the last position is returned anyway.
        for (int i = 0; i < 6; i++) {
            olhoNovo = base.m_82520_(0, alt, 0).m_82549_(h.m_82490_(-back)).m_82549_(side.m_82490_(v));
            Vec3 frmNovo = olho.m_82520_(0, 0.1, 0);
            boolean raio = corpo.m_9236_().m_45547_(new ClipContext(frmNovo, olhoNovo,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, corpo)).m_6662_() == HitResult.Type.MISS;
            if (!raio) { back = Math.max(0.9 * esc, back * 0.7); v += 0.35 * esc; continue; }
            // Distance from the listener's eye to the segment from camera to speaker. Under 1.2 ×
            // esc, the listener's head would cover the speaker.
            double distLinha = distLinha(olhoNovo, alvo, olho);
            if (distLinha >= 1.2 * esc) break;
            v += 0.4 * esc;
        }
        return olhoNovo;
    }

    /**
     * Distance from c to the segment ab, with the projection clamped to the ends. If a and b
     * coincide, it is the plain distance to a.
     */
    static double distLinha(Vec3 a, Vec3 b, Vec3 c) {
        Vec3 ab = b.m_82546_(a);
        double l2 = ab.m_82556_();
        if (l2 < 1.0E-6) return c.m_82554_(a);
        double t = Mth.m_14008_(c.m_82546_(a).m_82526_(ab) / l2, 0, 1);
        return c.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /** Olhos pro contraplano: a medida do corpo, senão a proporção do chefe ou 0.86 da altura. */
    private static Vec3 olhosContra(Entity e, float parcial) {
        BossCorpo.Medida m = BossCorpo.medida(e, parcial);
        if (m != null && m.rastreado()) return m.olhos();
        BossFightDef d = def != null && e.m_19879_() == boss ? def : null;
        // Without tracking, eyes sit at the boss's fraction of height, or at 0.86 of height.
        return e.m_20318_(parcial).m_82520_(0, e.m_20206_() * (d != null && d.olhos > 0 ? d.olhos : 0.86), 0);
    }

    /** Peso do tremor pela altura do chefe. */
    private static float pesoDoChefe() {
        Entity e = entidade(boss);
        // Height over 2.5, clamped: 5 blocks gives 2.0, and anything under 2.5 gives 1.
        return e == null ? 1 : Mth.m_14036_(e.m_20206_() / 2.5f, 1f, 2.2f);
    }

    private static double[] lerp(double[] a, double[] b, float s) {
        return new double[] { a[0] + (b[0] - a[0]) * s, a[1] + (b[1] - a[1]) * s, a[2] + (b[2] - a[2]) * s };
    }

    private static Vec3 vec(JsonObject j, String k, Vec3 def) {
        if (!j.has(k) || !j.get(k).isJsonArray()) return def;
        JsonArray a = j.getAsJsonArray(k);
        // Fewer than 3 entries keeps the default.
        return a.size() < 3 ? def : new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /* Entidades */

    static Entity entidade(int id) {
        Minecraft mc = Minecraft.m_91087_();
        // A negative id or no world gives null.
        return mc.f_91073_ == null || id < 0 ? null : mc.f_91073_.m_6815_(id);
    }

    static int[] atores(String quem) {
        Minecraft mc = Minecraft.m_91087_();
        int eu = mc.f_91074_ == null ? -1 : mc.f_91074_.m_19879_();
        return switch (quem) {
            case "chefe" -> new int[] { boss };
            // Without a matador, it falls back to the local player.
            case "matador" -> new int[] { matador >= 0 ? matador : eu };
            case "jogador" -> new int[] { eu };
            // Everyone in the cast except the matador.
            case "outros" -> Arrays.stream(elenco).filter(i -> i != (matador >= 0 ? matador : eu)).toArray();
            // Returns elenco itself, so callers must not write into it.
            case "grupo" -> elenco.length == 0 ? new int[] { eu } : elenco;
            case "membros" -> membros;
            default -> {
                if (quem.startsWith("membro")) try {
                    // "membro1" is index 0. Out of range or non-numeric gives an empty array.
                    int k = Integer.parseInt(quem.substring(6)) - 1;
                    yield k >= 0 && k < membros.length ? new int[] { membros[k] } : new int[0];
                } catch (NumberFormatException e) { yield new int[0]; }
                yield new int[0];
            }
        };
    }

    /** Yaw que faz a entidade encarar o ponto. */
    private static float yawPara(Entity e, Vec3 alvo) {
        if (e == null || alvo == null) return e == null ? 0 : e.m_146908_();
        Vec3 d = alvo.m_82546_(e.m_20182_());
        // Within 0.1 block horizontally, the current yaw is kept.
        if (d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_ < 0.01) return e.m_146908_();
        // Degrees from atan2 minus 90: a target straight along +z gives 0, along +x gives -90.
        return (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * 57.2957763671875) - 90f;
    }

    /** O jogador faz parte do elenco da cena? */
    static boolean ehDoElenco(Player p) {
        for (int id : elenco) if (id == p.m_19879_()) return true;
        return false;
    }
}
