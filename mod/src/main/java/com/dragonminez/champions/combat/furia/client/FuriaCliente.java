package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.combat.furia.FuriaRitmo;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.common.config.ConfigManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.core.molang.MolangParser;

/**
 * <b>Cliente.</b> Registra a animação Furia e mantém, por entidade, o estado recebido do
 * servidor, animado por tick:
 *
 * <ul>
 *   <li><b>carga</b> — loop ({@code fur_carga}/{@code fur_carga_ar}) + tremor aditivo que cresce
 *       com o progresso + heartbeat cada vez mais rápido;
 *   <li><b>rompante</b> — clipe de corpo inteiro, estouro com espinhos e camera kick;
 *   <li><b>ativa</b> — heartbeat com espinhos e respingos a cada batida;
 *   <li><b>quebra</b> — clipe aditivo + sons + respingos;
 *   <li><b>fim</b> — clipe aditivo + três batidas finais cada vez mais lentas e graves;
 *   <li><b>reduced-motion</b> — tremor e batida aditivos atenuados.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaCliente {

    /** Cena da furia no protocolo de luta. */
    public static final int CENA = 23;
    /** Início da carga. */
    public static final int CARGA_INICIO = 1;
    /** Progresso mudou (só para o dono). */
    public static final int PROGRESSO = 2;
    /** Cancelada sem a transformação entrar. */
    public static final int QUEBRA = 3;
    /** O rompante; o valor é a duração em ticks. */
    public static final int ROMPANTE = 4;
    /** A transformação. */
    public static final int ATIVA = 5;
    /** Fim da transformação. */
    public static final int FIM = 6;
    /** Recarga; o valor são os ticks restantes. */
    public static final int RECARGA = 7;

    /** Cena de reação a golpes. */
    static final int CENA_REACAO = 1;
    /** Reação: golpe acertado. */
    static final int REACAO_HIT = 0;
    /** Reação: alvo lançado. */
    static final int REACAO_LANCADO = 1;

    // ===================== constantes de animacao =====================

    /** Heartbeat alheio da carga aparece aos 0.7 de enchimento. */
    public static final float ACENDE_DE = 0.7F;

    /** A calda da barra escorre ~24 cliente ticks atras do alvo. */
    public static final float ESCORRE_TICKS = 24.0F;

    /** A barra apaga durante ~5 cliente ticks apos a quebra. */
    public static final float QUEBRA_APAGA = 5.0F;

    /** Nos ultimos 60 ticks da ativa o heartbeat acelera. */
    static final float RETA_FINAL = 60.0F;

    /** Ticks entre o rompante e o estouro. */
    public static final float ESTOURO = 3.0F;

    private FuriaCliente() {}

    // ===================== estado =====================

    public enum Fase { LIVRE, CARGA, ROMPANTE, ATIVA, FIM }

    // Camadas de animacao proprias da furia.
    private static final Object CAMADA_CARGA = new Object();
    private static final Object CAMADA_ROMPANTE = new Object();

    /** O estado de uma entidade; sai do mapa sozinho quando ocioso. */
    public static final class Corpo {
        boolean enchendo, dono;
        float pct0, t0, taxa;
        int modoDono;
        float quebraEm = -999, quebraPct;
        /**
         * -999 leaves every time window closed and every idle check satisfied until a packet sets
         * a real instant.
         */
        float rompanteEm = -999;
        int rompanteTicks = 12;
        boolean estourou = true;
        float ativaEm = -999, ativaAte = -999, ativaDur = 300;
        // Ativa vista localmente (FuriaRitmo) sem pacote do servidor.
        boolean reserva;
        float fimEm = -999, recargaAte = -999, recargaTotal = 900;
        float recargaFimEm = -999;
        // Proxima batida do heartbeat; NaN = nenhuma agendada.
        float proxBatida = Float.NaN;
        float batidaEm = -999, batidaTom = 1.0F;
        int batidasFim;
        // Os espinhos: instante, duracao, semente, forca e quantidade.
        float espinhosEm = -999, espinhosDur = 7, espinhosSemente;
        float espinhosForca;
        int espinhosN;
        // Ultimo tremor aditivo da carga.
        float tremorEm = -999;
        // O loop de carga esta a tocar (e se no ar).
        boolean clipeCarga, clipeNoAr;
        float visto;

        /** Progresso presente em [0,1], extrapolado a partir do ultimo pacote. */
        public float progresso(float agora) {
            float p = pct0;
            if (enchendo) p = pct0 + taxa * Math.max(0, agora - t0);
            // For example, pct0 40, taxa 2, and 10 ticks after t0 give 60, which returns 0.6. The
            // result is clamped to [0,1].
            return Math.max(0, Math.min(100, p)) / 100F;
        }

        public float rompanteEm() { return rompanteEm; }
        /** Instante do estouro, {@code ESTOURO} ticks apos o rompante. */
        public float estouroEm() { return rompanteEm + 3; }
        public float ativaEm() { return ativaEm; }
        public float ativaAte() { return ativaAte; }
        public float fimEm() { return fimEm; }
        public float quebraEm() { return quebraEm; }
        /** Quando soou a batida mais recente. */
        public float batidaEm() { return batidaEm; }
        /** O tom da batida mais recente. */
        public float batidaTom() { return batidaTom; }
        /** Quando os espinhos acordaram. */
        public float espinhosEm() { return espinhosEm; }
        public float espinhosDur() { return espinhosDur; }
        public float espinhosSemente() { return espinhosSemente; }
        public float espinhosForca() { return espinhosForca; }
        public int espinhosN() { return espinhosN; }
        /** A carga esta de facto a encher. */
        public boolean enchendo() { return enchendo; }
    }

    static final Map<Integer, Corpo> CORPOS = new HashMap<>();

    // ===================== eventos =====================

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {}

        @SubscribeEvent
        public static void aoIniciar(FMLClientSetupEvent event) {
            // Registration is queued to run on the main thread during setup.
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(FuriaClipes.ANIMATIONS);
                FightClientNet.register(CENA, FuriaCliente::aceitar);
                FightClientNet.register(CENA_REACAO, FuriaCliente::reacao);
            });
        }
    }

    // ===================== leitores =====================

    /** Estado da furia da entidade. */
    public static Fase estado(int entityId) {
        Corpo c = CORPOS.get(entityId);
        return c == null ? Fase.LIVRE : fase(c, FightClock.now());
    }

    public static float progresso() {
        Corpo c = CORPOS.get(hudId());
        return c == null ? 0 : c.progresso(FightClock.now());
    }

    /** Tempo restante da transformação (0–1, 1=acabadinho de entrar). */
    public static float restante() {
        Corpo c = CORPOS.get(hudId());
        if (c == null) return 0;
        float agora = FightClock.now();
        if (fase(c, agora) != Fase.ATIVA) return 0;
        if (c.reserva) return 1; // sem fim conhecido
        return Math.max(0, Math.min(1, (c.ativaAte - agora) / Math.max(1, c.ativaDur)));
    }

    /** Recarga restante (0–1). */
    public static float recarga() {
        Corpo c = CORPOS.get(hudId());
        if (c == null) return 0;
        float agora = FightClock.now();
        return c.recargaAte > agora
            ? Math.min(1F, (c.recargaAte - agora) / Math.max(1F, c.recargaTotal)) : 0;
    }

    // leitores do render
    public static Corpo corpo(int entityId) { return CORPOS.get(entityId); }

    public static Corpo corpoDaHud() { return CORPOS.get(hudId()); }

    /** A fase presente do corpo. */
    public static Fase fase(Corpo c, float agora) {
        if (c == null) return Fase.LIVRE;
        // The order of checks sets precedence. ROMPANTE wins over ATIVA, and ATIVA wins over FIM.
        // So a FIM packet must pull ativaAte back to the present, or the FIM window stays hidden.
        if (agora < c.rompanteEm + c.rompanteTicks && agora >= c.rompanteEm) return Fase.ROMPANTE;
        if (agora < c.ativaAte && agora >= c.ativaEm) return Fase.ATIVA;
        if (agora >= c.fimEm && agora < c.fimEm + 24F) return Fase.FIM;
        // pct0 is on a 0 to 100 scale, so a stopped charge above half a percent still counts as
        // CARGA. Only an empty, non-filling charge falls to LIVRE.
        if (!c.enchendo && !(c.pct0 > 0.5F)) return Fase.LIVRE;
        return Fase.CARGA;
    }

    // ===================== recepção =====================

    static int hudId() {
        try {
            Player p = FusionClient.hudPlayer();
            if (p != null) return p.m_19879_();
        } catch (RuntimeException | LinkageError ignorado) {
            // sem jogador da HUD: recai no jogador local
        }
        Minecraft mc = Minecraft.m_91087_();
        // This is -1 when there is no local player, which matches no entity id.
        return mc.f_91074_ != null ? mc.f_91074_.m_19879_() : -1;
    }

    /** Se a entidade é o jogador local ou o da HUD. */
    static boolean ehEu(int id) {
        Minecraft mc = Minecraft.m_91087_();
        return (mc.f_91074_ != null && mc.f_91074_.m_19879_() == id) || hudId() == id;
    }

    // ===================== animacao =====================

    // Valor corrente de variable.furia_carga.
    private static double molangCarga;

    private static final DoubleSupplier FORNECE_CARGA = () -> molangCarga;

    /** Publica o progresso suavizado da carga em {@code variable.furia_carga}. */
    public static void molang(Entity e, MolangParser parser) {
        double v = 0;
        try {
            // The supplier reads the static field when evaluated, so it yields whatever the most
            // recent call stored.
            Corpo c = e == null || CORPOS.isEmpty() ? null : CORPOS.get(e.m_19879_());
            if (c != null && c.clipeCarga) {
                float p = c.progresso(FightClock.now());
                // For example, p 0.25 gives 0.15625 and p 0.5 gives 0.5, so the curve eases in and
                // out at both ends.
                v = p * p * (3 - 2 * p); // smoothstep
            }
        } catch (RuntimeException ignorado) {
            v = 0;
        }
        molangCarga = v;
        parser.setValue("variable.furia_carga", FORNECE_CARGA);
    }

    public static void aceitar(FightSceneS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || p == null) return;
        int id = p.a();
        // Any packet creates a body for its id, even if the entity is not loaded.
        Corpo c = CORPOS.computeIfAbsent(id, k -> new Corpo());
        float agora = FightClock.tick();
        c.visto = agora;
        Entity e = mc.f_91073_.m_6815_(id);
        switch (p.event()) {
            case CARGA_INICIO -> carga(c, e, id, p.value(), p.extra(), agora);
            case PROGRESSO -> progressoDono(c, p.value(), p.extra(), agora);
            case QUEBRA -> quebra(c, e, id, p.extra(), agora);
            case ROMPANTE -> rompante(c, e, id, p.value(), agora);
            case ATIVA -> ativa(c, e, id, p.value(), p.extra(), agora);
            case FIM -> fim(c, e, id, agora);
            case RECARGA -> {
                c.dono = true;
                if (p.value() <= 0) {
                    // A recarga cleared while still running stamps its end, which delays idle
                    // removal by 40 ticks.
                    if (c.recargaAte > agora) c.recargaFimEm = agora;
                    c.recargaAte = -999;
                } else {
                    c.recargaAte = agora + p.value();
                    // extra = percentagem restante; deduz o total dela
                    c.recargaTotal = p.extra() > 0 ? p.value() * 100F / p.extra()
                        : Math.max(c.recargaTotal, p.value());
                }
            }
        }
    }

    private static void carga(Corpo c, Entity e, int id, int ticksAte100, int pct, float agora) {
        c.pct0 = Math.max(0, Math.min(100, pct));
        c.t0 = agora;
        // So enche por interpolacao com tempo ate 100% conhecido.
        c.enchendo = ticksAte100 > 0 && c.pct0 < 100;
        // The rate is in points per tick. For example, 40% with 30 ticks to full gives (100-40)/30
        // = 2 per tick.
        if (c.enchendo) c.taxa = (100F - c.pct0) / Math.max(1, ticksAte100);
        if (c.enchendo) {
            if (e instanceof LivingEntity le) tocarCarga(c, le, id, agora);
            if (Float.isNaN(c.proxBatida)) c.proxBatida = agora + 2F;
        } else {
            pararCarga(c, id, agora);
        }
    }

    /** Progresso enviado ao dono. */
    private static void progressoDono(Corpo c, int modo, int pct, float agora) {
        c.dono = true;
        c.modoDono = modo;
        // Interpolation needs a rate left by an earlier CARGA_INICIO. Without one, the owner's bar
        // just holds the sent value.
        boolean enche = modo == 1 && pct < 100 && c.taxa > 0;
        // A extrapolacao ja esta perto: nao reinicia.
        if (enche && c.enchendo && Math.abs(c.progresso(agora) * 100F - pct) < 4F) return;
        c.pct0 = Math.max(0, Math.min(100, pct));
        c.t0 = agora;
        c.enchendo = enche;
    }

    private static void quebra(Corpo c, Entity e, int id, int perdido, float agora) {
        // The larger of the local estimate and the server's lost share is kept, so the break
        // effect never understates the loss.
        c.quebraPct = Math.max(c.progresso(agora), perdido / 100F);
        c.quebraEm = agora;
        c.pct0 = 0;
        c.enchendo = false;
        pararCarga(c, id, agora);
        c.proxBatida = Float.NaN;
        if (e instanceof LivingEntity le) {
            FightAnimator.additive(id, agora, FuriaClipes.quebra(), 1F);
            Vec3 at = le.m_20182_().m_82520_(0, le.m_20206_() * 0.60, 0);
            FightSounds.play(at, new FightSounds.Cue(0, "unblock", ehEu(id) ? 0.80F : 0.55F, 1.15F), 1F);
            FightSounds.schedule(agora + 1F, new FightSounds.Cue[]{
                new FightSounds.Cue(0, "no_ki_form", ehEu(id) ? 0.70F : 0.45F, 0.90F) }, at);
            FuriaRespingos.quebra(le);
        }
        if (ehEu(id)) FuriaHud.quebrou(agora);
    }

    private static void rompante(Corpo c, Entity e, int id, int ticks, float agora) {
        c.rompanteEm = agora;
        // At least 1 tick, so the ROMPANTE window is never empty.
        c.rompanteTicks = Math.max(1, ticks);
        c.estourou = false;
        c.reserva = false;
        c.pct0 = 100;
        c.enchendo = false;
        boolean vinhaDaCarga = c.clipeCarga;
        pararCarga(c, id, agora);
        if (e instanceof LivingEntity le) {
            // Vindo da carga, o clipe completo; senao so a pose segurada.
            FightAnimator.play(id, CAMADA_ROMPANTE, 26, agora,
                vinhaDaCarga ? FuriaClipes.rompante() : FightAnimator.hold("combat.fur_rompante", 4));
            FightAnimator.stop(id, CAMADA_ROMPANTE, agora + 16F);
            Vec3 at = le.m_20182_().m_82520_(0, le.m_20206_() * 0.7, 0);
            FightSounds.schedule(agora + 3F, new FightSounds.Cue[]{
                new FightSounds.Cue(0, "champions_explosion_pop", ehEu(id) ? 0.9F : 0.65F, 0.9F) }, at);
        }
        FuriaHud.lampejo(id, agora);
        // Primeira batida logo apos o estouro.
        c.proxBatida = agora + 3F + 6F;
    }

    /** O estouro do rompante: espinhos, camera kick e respingos. */
    private static void estourar(Corpo c, LivingEntity le, int id, float agora) {
        c.estourou = true;
        espinhos(c, agora, 12, 1.00F, 12F);
        Minecraft mc = Minecraft.m_91087_();
        // Only the burst on the HUD or local player, seen from its own camera, gets the full kick.
        if (ehEu(id) && mc.m_91288_() == le) FightCamera.kick(2.0F, 0.060F, 10F);
        else if (mc.f_91074_ != null && mc.f_91074_.m_20280_(le) < 196D) {
            // atenuado com a distancia, ate 14 blocos
            float k = 1F - (float) Math.sqrt(mc.f_91074_.m_20280_(le)) / 14F;
            FightCamera.kickNearby(0.70F * k, 0.020F * k, 8F);
        }
        FuriaRespingos.rompante(le);
    }

    private static void ativa(Corpo c, Entity e, int id, int ticks, int pct, float agora) {
        // Re-entrada numa ativa ja em curso nao reinicia o inicio.
        boolean jaAtiva = agora < c.ativaAte && agora >= c.ativaEm && !c.reserva;
        // A repeated ATIVA packet during a running server ativa keeps the original start. A
        // locally assumed (reserva) ativa is restarted.
        if (!jaAtiva) c.ativaEm = agora;
        c.reserva = false;
        c.ativaAte = agora + Math.max(1, ticks);
        // pct = percentagem restante; deduz a duracao cheia dela
        c.ativaDur = pct > 0 ? ticks * 100F / pct : Math.max(1, ticks);
        c.fimEm = -999;
        c.batidasFim = 0;
        c.recargaAte = -999;
        c.pct0 = 0;
        c.enchendo = false;
        // The first beat is pulled in to 2 ticks if none is pending or if the one queued by the
        // rompante is over 30 ticks away.
        if (Float.isNaN(c.proxBatida) || c.proxBatida > agora + 30F) c.proxBatida = agora + 2F;
    }

    private static void fim(Corpo c, Entity e, int id, float agora) {
        // The end clip plays only if an ativa was ever set and ended at most 2 ticks before this
        // packet.
        boolean estava = agora < c.ativaAte + 2 && c.ativaEm > -999;
        // Shortening ativaAte to now lets fase() report FIM immediately, since ATIVA is checked
        // first.
        c.ativaAte = Math.min(c.ativaAte, agora);
        c.reserva = false;
        c.fimEm = agora;
        c.batidasFim = 3;
        c.enchendo = false;
        c.pct0 = 0;
        pararCarga(c, id, agora);
        if (estava && e instanceof LivingEntity le) {
            FightAnimator.additive(id, agora, FuriaClipes.fim(), 1F);
            FuriaRespingos.fim(le);
        }
    }

    /** Reação a um golpe de quem esta em furia ativa: espinhos e respingos. */
    static void reacao(FightSceneS2C p) {
        if (p == null) return;
        if (p.event() != REACAO_HIT && p.event() != REACAO_LANCADO) return;
        Corpo c = CORPOS.get(p.a());
        float agora = FightClock.tick();
        // Reactions show only on a body in ATIVA.
        if (c == null || fase(c, agora) != Fase.ATIVA) return;
        espinhos(c, agora, 5, 0.85F, 7F);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity atk = mc.f_91073_.m_6815_(p.a());
        Entity vit = mc.f_91073_.m_6815_(p.b());
        if (atk instanceof LivingEntity le)
            FuriaRespingos.golpe(le, vit != null ? vit.m_20182_() : p.pos());
    }

    /** Acorda os espinhos; a semente deriva do relogio. */
    static void espinhos(Corpo c, float agora, int n, float forca, float dur) {
        c.espinhosEm = agora;
        c.espinhosN = n;
        c.espinhosForca = forca;
        c.espinhosDur = dur;
        // The fractional part of time times the golden ratio, scaled by 97 and offset by n, gives
        // a value in [n, n+97).
        c.espinhosSemente = (float) ((agora * 0.6180339887) % 1) * 97F + n;
    }

    // ===================== animacao por tick =====================

    /** Poe o loop de carga a tocar, trocando de clipe ao passar entre chao e ar. */
    private static void tocarCarga(Corpo c, LivingEntity le, int id, float agora) {
        boolean ar = !le.m_20096_();
        // The clip is restarted only when it is not playing or when the body switches between
        // ground and air.
        if (c.clipeCarga && c.clipeNoAr == ar) return;
        // The old loop is cut first so the ground and air loops never overlap on the layer.
        FightAnimator.cut(id, CAMADA_CARGA, agora);
        FightAnimator.play(id, CAMADA_CARGA, 8, agora,
            FightAnimator.loop(ar ? "combat.fur_carga_ar" : "combat.fur_carga", c.clipeCarga ? 5 : 5).withAdditive());
        c.clipeCarga = true;
        c.clipeNoAr = ar;
    }

    private static void pararCarga(Corpo c, int id, float agora) {
        if (!c.clipeCarga) return;
        FightAnimator.stop(id, CAMADA_CARGA, agora);
        c.clipeCarga = false;
    }

    // ===================== tick =====================

    @SubscribeEvent
    public static void aoTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, after the client's own update.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, all state is dropped, since entity ids mean nothing across worlds.
        if (mc.f_91073_ == null) {
            if (!CORPOS.isEmpty()) CORPOS.clear();
            return;
        }
        float agora = FightClock.tick();

        reserva(mc, agora);

        if (CORPOS.isEmpty()) return;
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();

        Iterator<Map.Entry<Integer, Corpo>> it = CORPOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Corpo> en = it.next();
            int id = en.getKey();
            Corpo c = en.getValue();
            Entity e = mc.f_91073_.m_6815_(id);
            Fase f = fase(c, agora);

            // An entity that exists but is dead is removed at once. One absent from the level is
            // kept until 60 ticks have passed since it was last seen.
            if (e == null || !e.m_6084_()) {
                // Morta sai ja; fora de vista sai apos 60 ticks sem ser vista.
                if (agora - c.visto > 60F || e != null) it.remove();
                continue;
            }
            c.visto = agora;

            LivingEntity le = e instanceof LivingEntity l ? l : null;

            // The burst fires only within 4 ticks of its instant. If it is missed or the entity is
            // not living, it is marked done so it never plays late.
            if (!c.estourou && agora >= c.estouroEm()) {
                if (le != null && agora < c.estouroEm() + 4F) estourar(c, le, id, agora);
                else c.estourou = true; // perdido: nao estoura atrasado
            }
            if (f == Fase.CARGA && c.enchendo && le != null) {
                tocarCarga(c, le, id, agora);
                // The tremor is re-triggered every 8 ticks. Its weight goes from 0.25 empty to 1.0
                // full, and is multiplied by 0.4 with reduced motion.
                if (agora - c.tremorEm >= 8F) {
                    float p = c.progresso(agora);
                    FightAnimator.additive(id, agora, FuriaClipes.tremor(),
                        (0.25F + 0.75F * p) * (reduzido ? 0.4F : 1F));
                    c.tremorEm = agora;
                }
            } else if (c.clipeCarga && f != Fase.CARGA) {
                pararCarga(c, id, agora);
            }
            batimento(c, le, id, f, agora, reduzido);
            // Ocioso ha tempo suficiente: sai do mapa.
            if (f == Fase.LIVRE && !c.enchendo && c.recargaAte < agora && agora - c.fimEm > 64F
                && agora - c.quebraEm > 40F && agora - c.recargaFimEm > 40F && !c.clipeCarga) {
                it.remove();
            }
        }
    }

    /** Marca como ativa, localmente, quem o {@link FuriaRitmo} ve em furia sem pacote de ativa. */
    private static void reserva(Minecraft mc, float agora) {
        for (Player p : mc.f_91073_.m_6907_()) {
            boolean em;
            try {
                em = FuriaRitmo.emFuria(p);
            } catch (RuntimeException | LinkageError e) {
                // One failure aborts the whole scan for this tick rather than skipping just that
                // player.
                return;
            }
            if (!em) continue;
            Corpo c = CORPOS.computeIfAbsent(p.m_19879_(), k -> new Corpo());
            Fase f = fase(c, agora);
            // The local fallback never overrides a rompante or a server-driven ativa. It also
            // stays off for 40 ticks after a FIM, so the end animation is not swallowed.
            if (f != Fase.ROMPANTE && (f != Fase.ATIVA || c.reserva) && !(agora - c.fimEm < 40F)) {
                if (!c.reserva) {
                    c.reserva = true;
                    c.ativaEm = agora;
                    c.ativaDur = 300F;
                    c.enchendo = false;
                    c.pct0 = 0;
                    c.visto = agora;
                }
                // renovada a cada tick enquanto durar
                c.ativaAte = agora + 10F;
            }
        }
    }

    /** O heartbeat: periodo, tom e volume por fase. */
    private static void batimento(Corpo c, LivingEntity le, int id, Fase f, float agora, boolean reduzido) {
        boolean eu = ehEu(id);
        float periodo, tom, vol;
        switch (f) {
            case CARGA -> {
                float p = c.progresso(agora);
                // For other entities the charge heartbeat starts only at ACENDE_DE (0.7). The
                // local or HUD player hears it from the start.
                if (!c.enchendo || (!eu && p < ACENDE_DE)) { c.proxBatida = Float.NaN; return; }
                // For example, at p 0.5 the period is 25 ticks and the pitch is 1.10.
                periodo = 30F - 10F * p;   // 30 → 20 T
                tom = 0.95F + 0.30F * p;
                vol = eu ? 0.75F : 0.45F;
            }
            case ROMPANTE -> {
                return;
            }
            case ATIVA -> {
                // A locally assumed ativa has no known end, so it never enters the faster final
                // stretch.
                boolean final_ = !c.reserva && c.ativaAte - agora < RETA_FINAL;
                periodo = final_ ? 15F : 22F;
                tom = final_ ? 1.55F : 1.30F;
                vol = eu ? 0.85F : 0.50F;
            }
            default -> { // FIM: tres batidas finais
                if (c.batidasFim <= 0) { c.proxBatida = Float.NaN; return; }
                // k runs 0, 1, 2 as batidasFim counts down from 3. Each beat is slower, lower, and
                // 25% quieter than the last.
                int k = 3 - c.batidasFim;
                periodo = 26F + 9F * k;            // 26 → 35 → 44
                tom = 1.10F - 0.12F * k;
                vol = (eu ? 0.70F : 0.40F) * (1F - 0.25F * k);
            }
        }

        // When nothing is scheduled, the first beat comes 2 ticks after this phase starts.
        if (Float.isNaN(c.proxBatida)) c.proxBatida = agora + 2F;
        if (agora < c.proxBatida) return;
        c.batidaEm = agora;
        c.batidaTom = tom;
        c.proxBatida = agora + periodo;
        if (f == Fase.FIM || f == Fase.LIVRE) c.batidasFim--;
        if (le == null) return;
        LivingEntity alvo = le;
        // O som segue a entidade enquanto viva.
        FightSounds.hold("oozaru_heartbeat", vol, tom, 0, () -> alvo.m_6084_()
            ? alvo.m_20182_().m_82520_(0, alvo.m_20206_() * 0.6, 0) : null, Math.max(6, Math.round(19F / tom)));
        if (f == Fase.ATIVA) {
            FightAnimator.additive(id, agora, FuriaClipes.batida(), reduzido ? 0.5F : 1F);
            espinhos(c, agora, 3, 0.45F, 6F);
            FuriaRespingos.batida(le, c);
        }
    }

    // ===================== saída e limpeza =====================

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        // Bodies, splashes, and HUD state are all per-session and are cleared on logout.
        CORPOS.clear();
        FuriaRespingos.limpar();
        FuriaHud.limpar();
    }
}
