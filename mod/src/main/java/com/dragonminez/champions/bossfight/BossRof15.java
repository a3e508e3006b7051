/*
 * Runs the extra mechanics of a ROF boss fight on top of a boss encounter. It is built from the
 * encounter's "extras.rof" JSON block, or from an empty block for reprise and saga fights. It
 * holds optional helpers (golden glow, three-minute clock, poses, feint reading, novas) and a
 * second boss bar. Each step, passo notices that a golpe has ended by comparing the current golpe
 * with the previous one, advances each helper that exists, and refreshes the bar every tenth step.
 * Static Forge handlers on ChampionsExactDamageEvent find the fight from the boss body: at HIGH
 * priority they scale the damage, and at LOWEST they pass the confirmed hit to golpe or apanhou.
 * quebra sets quebrouAgora, which golpeTerminou reads when the golpe ends, and fim removes the bar
 * and reports the reprise attempt.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.dragonminez.champions.sagarof.lutas.BrilhoDourado;
import com.dragonminez.champions.sagarof.lutas.LeituraDeFintas;
import com.dragonminez.champions.sagarof.lutas.PosesGinyu;
import com.dragonminez.champions.sagarof.lutas.RelogioTresMinutos;
import com.dragonminez.champions.sagarof.lutas.RofDegrau;
import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.dragonminez.champions.sagarof.lutas.RofPacotes;
import com.dragonminez.champions.sagarof.reprise.RepriseServico;
import com.dragonminez.champions.sagarof.reprise.RepriseTentativa;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Wiring Forge da seção 15: gatilhos por golpe e por quebra dentro de uma luta de chefe ROF. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossRof15 {

    /**
     * Sound ids played at the boss position through som, which stays silent when an id gives no
     * ResourceLocation.
     */
    private static final String SOM_OURO_CANSA = "dragonminez:rof.luta.ouro_cansa";
    private static final String SOM_BRILHO_CAI = "dragonminez:rof.luta.brilho_cai";
    private static final String SOM_CORACAO = "dragonminez:rof.luta.relogio_coracao";
    private static final String SOM_ALERTA = "dragonminez:rof.luta.relogio_alerta";
    private static final String SOM_REBOBINAR = "dragonminez:rof.whis.rebobinar";
    private static final String SOM_POSE = "dragonminez:rof.luta.pose_inicio";
    private static final String SOM_POSE_OK = "dragonminez:rof.luta.pose_completa";
    private static final String SOM_POSE_QUEBRA = "dragonminez:rof.luta.pose_interrompida";
    private static final String SOM_AGARRAO = "dragonminez:rof.luta.agarrao";
    private static final String SOM_ESTRELA = "dragonminez:rof.reprise.estrela";

    /**
     * Owning encounter; every hook reaches the boss, the cast, the clock and golpe control through
     * it.
     */
    final BossEncounter enc;
    /**
     * Config block, never null: criar passes an empty object when the encounter has none.
     */
    final JsonObject rof;
    final boolean reprise;
    /**
     * Reprise rule name, empty outside a reprise; it is handed to each helper's comRegra and picks
     * branches such as "le_fintas", "abraco_em_dobro" and "anel_sem_pausa".
     */
    final String regra;

    /**
     * Each helper is null when its JSON block is absent, and the code checks for null before each
     * use.
     */
    final BrilhoDourado brilho;
    final RelogioTresMinutos relogio;
    final PosesGinyu poses;
    final LeituraDeFintas fintas;
    final BossRof15Novas novas;
    /**
     * Difficulty factors for the mission: vida() divides the damage the boss receives and dano()
     * multiplies the damage it deals.
     */
    final RofDegrau.Fatores degrau;
    /**
     * Only present in a reprise; it collects participation, forms, falls and hits for
     * RepriseServico.terminou in fim.
     */
    final RepriseTentativa tentativa;
    private final JsonObject abraco;
    private final JsonObject anel;

    /**
     * When false no second bar is ever shown; the bar also needs brilho or relogio to exist.
     */
    private final boolean barraLigada;
    /**
     * Created lazily by the first barra call, then removed and set back to null in fim.
     */
    private ServerBossEvent barra2;

    /**
     * Long.MIN_VALUE means passo has never run: the first delta is then 50 ms, and fim uses
     * tentativa.inicioMs as the end time.
     */
    private long ultimoMs = Long.MIN_VALUE;
    // metade de Long.MIN_VALUE: "nunca enviado" sem estourar na subtração
    private long ultimoPacote = Long.MIN_VALUE / 2;
    private long ultimoBrilhoPacote = Long.MIN_VALUE / 2;
    /**
     * Golpe seen on the previous step, empty when none; a change from a non-empty value means that
     * golpe ended.
     */
    private String golpeAntes = "";
    /**
     * Set by quebra and cleared when the golpe changes or ends, so it only describes the golpe
     * that was running when the break happened.
     */
    private boolean quebrouAgora;
    /**
     * Lets the abraco repeat just once under "abraco_em_dobro": the first end sets it, and the
     * forced repeat's end clears it.
     */
    private boolean dobrouAbraco;
    /**
     * Index of a pose golpe that has been forced but is not yet running; -1 when none is pending.
     */
    private int posePendente = -1;
    /**
     * UUIDs already sampled for the reprise; each gets the reprise packet once, and fim reports
     * those still online.
     */
    private final java.util.Set<java.util.UUID> vistos = new java.util.HashSet<>();
    /**
     * Static cache shared by all fights: travaProcurada is set before the lookup, so a failed
     * lookup leaves travaForma null and is never retried.
     */
    private static Method travaForma;
    private static boolean travaProcurada;

    private BossRof15(BossEncounter enc, JsonObject rof, boolean reprise, long agora) {
        this.enc = enc;
        this.rof = rof;
        this.reprise = reprise;
        // Reprise data for this boss id is only looked up in a reprise; otherwise the rule is
        // empty and the fraction is 0.0.
        RepriseServico.ChefeDaReprise ch = reprise ? RepriseServico.chefe(enc.def.id) : null;
        this.regra = ch == null ? "" : ch.regra();
        double fracao = ch == null ? 0.0 : ch.fracao();

        JsonObject b = RofLutas.obj(rof, "brilho");
        this.brilho = b == null ? null :
                new BrilhoDourado(BrilhoDourado.Regras.ler(b).comRegra(regra), agora);
        JsonObject rl = RofLutas.obj(rof, "relogio");
        this.relogio = rl == null ? null :
                new RelogioTresMinutos(RelogioTresMinutos.Regras.ler(rl).comRegra(regra, fracao));
        JsonObject pz = RofLutas.obj(rof, "poses");
        this.poses = pz == null ? null :
                new PosesGinyu(PosesGinyu.Regras.ler(pz).comRegra(regra));
        JsonObject fi = RofLutas.obj(rof, "fintas");
        // With regra "le_fintas" the reader is built even without a "fintas" block, and Regras.ler
        // then receives null.
        this.fintas = fi == null && !"le_fintas".equals(regra) ? null :
                new LeituraDeFintas(LeituraDeFintas.Regras.ler(fi).comRegra(regra));
        this.abraco = RofLutas.obj(rof, "abraco");
        this.anel = RofLutas.obj(rof, "anel");
        this.barraLigada = RofLutas.b(rof, "barra", true);
        // criar gets the partly built object, in which degrau and tentativa are still null.
        this.novas = BossRof15Novas.criar(this);
        this.degrau = RofDegrau.agora(RofLutas.missao(enc.def.id));
        this.tentativa = reprise ? new RepriseTentativa(
                RofLutas.semReprise(enc.def.id), agora,
                RepriseServico.tempoMs(enc.def.id)) : null;
        // Tells the attempt when RepriseServico reports that the form is not in the game.
        if (tentativa != null && !RepriseServico.formaNoJogo()) tentativa.semFormaNoJogo();
    }

    /** Fábrica: lê "extras.rof" do JSON do encontro. Sem bloco, fora da saga e sem reprise = null. */
    static BossRof15 criar(BossEncounter enc, long agora) {
        try {
            // No fight object when saga fights are inactive, the encounter or its definition is
            // missing, or enc.aberto is set.
            if (!RofLutas.ativas() || enc == null || enc.aberto != null || enc.def == null)
                return null;
            boolean reprise = RofLutas.ehReprise(enc.def.id);
            JsonObject bloco = enc.def.extras == null ? null
                    : RofLutas.obj(enc.def.extras, "rof");
            // Reprise and saga fights still get an object with an empty block, so every helper
            // that depends on a block stays null.
            if (bloco == null && !reprise && !RofLutas.ehDaSaga(enc.def.id)) return null;
            return new BossRof15(enc, bloco == null ? new JsonObject() : bloco, reprise, agora);
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn(
                    "[sf7 lutas] {}: bloco rof ignorado ({})",
                    enc == null || enc.def == null ? "?" : enc.def.id, e.toString());
            return null;
        }
    }

    /** Marcador nomeado da arena da luta. */
    public static Marcador marcadorDaArena(String arena, String marca) {
        // Null when the arena has no reservation or the reservation has no marker with that name.
        ArenaReserva r = BossArena15.reservaDe(arena);
        return r == null ? null : r.marcador(marca).orElse(null);
    }

    // ---------- tick ----------

    /** Um passo por tick; fora da luta (ou em cena) só esconde a barra. */
    void passo(long ms) {
        // Elapsed time is clamped to 0–1000 ms: last 1000 and now 1600 gives 600, now 4000 gives
        // 1000, and a clock that went backwards gives 0.
        long delta = ultimoMs == Long.MIN_VALUE ? 50L
                : Math.max(0L, Math.min(1000L, ms - ultimoMs));
        ultimoMs = ms;
        boolean emLuta = enc.estado == BossEncounter.Estado.LUTA && !enc.emCena();

        // Reprise sampling runs every 20 steps even outside the fight phase or during a scene.
        if (tentativa != null && enc.passosRof() % 20 == 0) amostrarReprise(ms);
        // ultimoMs is already updated, and the helpers are not advanced while the fight is paused.
        if (!emLuta) {
            barra(false);
            return;
        }

        String golpe = enc.golpeAtual();
        // golpeTerminou runs before golpeAntes is replaced, so quebrouAgora still refers to the
        // golpe that just ended.
        if (!golpeAntes.isEmpty() && !golpeAntes.equals(golpe)) golpeTerminou(golpeAntes, ms);
        // Also clears the flag on every idle step, so a break reported while no golpe runs is
        // dropped on the next step.
        if (golpe.isEmpty() || !golpe.equals(golpeAntes)) quebrouAgora = false;
        golpeAntes = golpe;

        if (brilho != null) passoBrilho(ms, delta);
        if (relogio != null) passoRelogio(ms, delta);
        if (poses != null) passoPoses(ms, golpe);
        if (novas != null) novas.passo(ms, delta);
        // The bar's text, progress and viewers are refreshed every tenth step only.
        if (enc.passosRof() % 10 == 0) barra(true);
    }

    /** Um golpe terminou na luta. */
    private void golpeTerminou(String acabou, long ms) {
        // The flag is copied and cleared at once, so each break affects only one ending.
        boolean quebrou = quebrouAgora;
        quebrouAgora = false;

        if (brilho != null) {
            // Ending the recovery golpe counts as a failure when it was broken, or when the glow
            // was tired and the boss's form is locked.
            if (acabou.equals(RofLutas.s(RofLutas.obj(rof, "brilho"), "recupera", "recupera"))) {
                boolean estava = brilho.cansado();
                boolean defesa = !quebrou && estava && formaTravada(enc.boss);
                brilho.recuperaTerminou(quebrou || defesa, ms);
                // Only a move from tired to not tired plays the glow animation and the
                // "ouro_volta" line.
                if (estava && !brilho.cansado()) {
                    BossMoves.anim(enc.boss, "bf.rof.golden.brilho", false);
                    enc.falar("ouro_volta");
                } else if (quebrou || defesa) enc.falar("recupera_falhou");
            } else if (!quebrou) {
                brilho.golpeDele(ms); // total quebrado não conta como golpe dele
            }
        }

        // First unbroken end under "abraco_em_dobro": the flag is false, so it is set and the hug
        // is forced again. Second end: the flag is true, so it is cleared with no repeat.
        if (abraco != null && acabou.equals(RofLutas.s(abraco, "golpe", "abraco"))) {
            if ("abraco_em_dobro".equals(regra) && !quebrou && !dobrouAbraco) {
                dobrouAbraco = true;
                enc.forcarGolpe(acabou);   // roda de novo
            } else dobrouAbraco = false;
        }

        // A ring shot only leads to the pick-up golpe when it was broken; "anel_sem_pausa" picks
        // the short pick-up id.
        if (anel != null && quebrou && acabou.equals(RofLutas.s(anel, "golpe", "tiro_anel"))) {
            String pega = "anel_sem_pausa".equals(regra)
                    ? RofLutas.s(anel, "pegaCurto", "pega_anel_curto")
                    : RofLutas.s(anel, "pega", "pega_anel");
            enc.forcarGolpe(pega);
            enc.falar("anel_caiu");
        }
    }

    // ---------- passos ----------

    private void passoBrilho(long ms, long delta) {
        // State before the tick, so that a change to tired and new cracks can be detected
        // afterwards.
        boolean antes = brilho.cansado();
        int rachAntes = brilho.rachaduras();
        brilho.tick(ms, delta);

        // The glow itself decides when to force the recovery golpe; the id comes from the
        // "recupera" key of the "brilho" block.
        if (brilho.pedeRecupera(ms)) {
            enc.forcarGolpe(RofLutas.s(RofLutas.obj(rof, "brilho"), "recupera", "recupera"));
            enc.falar("recupera");
        }
        // Becoming tired cancels the running golpe and plays animation, sound and line; otherwise
        // only a rise in cracks plays the drop sound.
        if (!antes && brilho.cansado()) {
            enc.cancelarGolpe("ouro_cansa");
            BossMoves.anim(enc.boss, "bf.rof.golden.cansa", true);
            som(SOM_OURO_CANSA, 1f, 1f);
            enc.falar("ouro_cansa");
        } else if (brilho.rachaduras() > rachAntes) {
            som(SOM_BRILHO_CAI, 1f, 1f);
        }

        // cansado: um tico mais lento
        if (brilho.lento() && enc.passosRof() % 20 == 0 && enc.boss != null)
            enc.boss.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    30, 1, false, false));

        // pacote do brilho: na mudança, ou 1x/s; nunca mais que 1 a cada 250 ms
        if (brilho.consumirMudanca() || ms - ultimoBrilhoPacote >= 1000L) {
            // Example: a change at 1100 ms after a packet at 1000 ms is not sent; at 2000 ms the
            // one-second rule sends.
            if (ms - ultimoBrilhoPacote >= 250L) {
                ultimoBrilhoPacote = ms;
                enviar(RofPacotes.brilho(enc.id, brilho));
            }
        }
    }

    private void passoRelogio(long ms, long delta) {
        // At most one event per tick; NADA and the other values fall to the default branch.
        RelogioTresMinutos.Evento ev = relogio.tick(ms, delta);
        switch (ev) {
            case CORACAO -> { som(SOM_CORACAO, 1f, 1f); enc.falar("trinta_segundos"); }
            case ALERTA -> { som(SOM_ALERTA, 1f, 1f); enc.falar("dez_segundos"); }
            case ZEROU -> {
                enc.cancelarGolpe("relogio");
                som(SOM_REBOBINAR, 1f, 1f);
                String cena = RofLutas.s(RofLutas.obj(rof, "relogio"), "cenaRebobinar", "");
                // The rewind scene plays only when its id is set and defined in the encounter;
                // otherwise only the "rebobinar" line is spoken.
                if (!cena.isEmpty() && enc.def.cena(cena) != null) enc.devCena(cena);
                else enc.falar("rebobinar");
            }
            case VOLTOU -> {
                // a luta recomeça com as vidas cheias
                rebobinarVidas();
                enc.falar("de_novo");
            }
            default -> { }
        }
        // Clock packets go out on any event or once a second, with no 250 ms limit as the glow
        // has.
        if (ev != RelogioTresMinutos.Evento.NADA || ms - ultimoPacote >= 1000L) {
            ultimoPacote = ms;
            enviar(RofPacotes.relogio(enc.id, relogio));
        }
    }

    private void rebobinarVidas() {
        // Refills the boss and every living cast member.
        cheio(enc.boss);
        for (ServerPlayer p : enc.elencoVivo()) cheio(p);
    }

    /** Se a forma do corpo está travada; false quando o módulo opcional não existe. */
    static boolean formaTravada(LivingEntity boss) {
        // The method found by reflection is called statically with the boss UUID and
        // DivinoServico.agora(); only Boolean.TRUE counts as locked.
        if (boss == null) return false;
        try {
            // Reflexão: o módulo pode faltar; a busca do método é feita uma vez só.
            if (!travaProcurada) {
                travaProcurada = true;
                travaForma = Class.forName(
                        "com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor")
                        .getMethod("formaTravada", java.util.UUID.class, long.class);
            }
            return travaForma != null && Boolean.TRUE.equals(travaForma.invoke(
                    null, boss.m_20148_(), DivinoServico.agora()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any lookup or call failure reads as not locked.
            return false;
        }
    }

    private static void cheio(LivingEntity e) {
        // Dead or null entities are skipped; exact-health entities get their exact maximum, the
        // others go through the entity's own methods, and failures are ignored.
        if (e == null || !e.m_6084_()) return;
        try {
            if (ChampionsExactHealthService.isManaged(e))
                ChampionsExactHealthService.setCurrent(
                        e, ChampionsExactHealthService.maximum(e));
            else e.m_21153_(e.m_21233_());
        } catch (RuntimeException ignorado) {
        }
    }

    private void passoPoses(long ms, String golpe) {
        // Pending pose: it starts only once the encounter reports that golpe as current; until
        // then it is forced again each step.
        if (posePendente >= 0) {
            if (golpe.equals(idPose(posePendente))) {
                poses.comecar(posePendente, ms);
                enviar(RofPacotes.poses(enc.id, posePendente, "inicio", poses.durMs()));
                som(SOM_POSE, 1f, 1f);
                posePendente = -1;
            } else {
                enc.forcarGolpe(idPose(posePendente));
            }
            return;
        }
        // While a pose runs, nothing else is checked until tick reports COMPLETA.
        if (poses.posando()) {
            if (poses.tick(ms) == PosesGinyu.Resultado.COMPLETA) {
                enviar(RofPacotes.poses(enc.id, -1, "completa", 0L));
                som(SOM_POSE_OK, 1f, 1f);
                BossMoves.anim(enc.boss, "bf.rof.ginyu.grito", false);
                enc.falar("pose_completa");
            }
            return;
        }
        // Example: limiar returns 0, so "pose1" is forced and "pose1" is spoken, but only when the
        // definition has that golpe.
        int idx = poses.limiar(fracaoVida());
        if (idx >= 0 && enc.def.golpes.containsKey(idPose(idx))) {
            posePendente = idx;
            enc.forcarGolpe(idPose(idx));
            enc.falar("pose" + (idx + 1));
        }
    }

    private static String idPose(int i) {
        return "pose" + (i + 1);
    }

    private void interromperPose(long ms) {
        // The break also forces "pose_quebra" when it is defined, then takes the bonusVida share
        // of the boss maximum.
        enc.cancelarGolpe("pose");
        if (enc.def.golpes.containsKey("pose_quebra")) enc.forcarGolpe("pose_quebra");
        enviar(RofPacotes.poses(enc.id, -1, "interrompida", 0L));
        som(SOM_POSE_QUEBRA, 1f, 1f);
        enc.falar("pose_quebrada");
        LivingEntity boss = enc.boss;
        if (boss != null && boss.m_6084_()) {
            try {
                // Example: maximum 1000, bonusVida 0.1, current 300 gives 200; current 50 gives 1,
                // because health never drops below one.
                if (ChampionsExactHealthService.isManaged(boss)) {
                    java.math.BigDecimal max = ChampionsExactHealthService.maximum(boss);
                    ChampionsExactHealthService.setCurrent(boss,
                            ChampionsExactHealthService.current(boss)
                                    .subtract(max.multiply(java.math.BigDecimal
                                            .valueOf(poses.r.bonusVida)))
                                    .max(java.math.BigDecimal.ONE));
                } else boss.m_21153_(Math.max(1f, boss.m_21223_()
                        - (float) (boss.m_21233_() * poses.r.bonusVida)));
            } catch (RuntimeException ignorado) {
            }
        }
    }

    /**
     * Exact health is divided to 6 decimals with HALF_EVEN (250 of 1000 gives 0.25). A
     * non-positive exact maximum or an error falls through to the float ratio, and a null boss or
     * zero maximum gives 1.0.
     */
    double fracaoVida() {
        LivingEntity b = enc.boss;
        if (b == null) return 1.0;
        try {
            if (ChampionsExactHealthService.isManaged(b)) {
                java.math.BigDecimal max = ChampionsExactHealthService.maximum(b);
                if (max.signum() > 0)
                    return ChampionsExactHealthService.current(b)
                            .divide(max, 6, RoundingMode.HALF_EVEN).doubleValue();
            }
        } catch (RuntimeException ignorado) {
        }
        return b.m_21233_() <= 0f ? 1.0 : b.m_21223_() / b.m_21233_();
    }

    // ---------- barra ----------

    private void barra(boolean visivel) {
        // No bar when it is turned off or there is neither a glow nor a clock.
        if (!barraLigada || (brilho == null && relogio == null)) return;
        if (barra2 == null) {
            // Blue when there is a clock, yellow when there is only the glow.
            barra2 = new ServerBossEvent(nomeBarra(), relogio != null
                    ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.PROGRESS);
            barra2.m_7003_(false);
        }
        barra2.m_6456_(nomeBarra());
        // Progress clamped to 0..1: the clock fraction, or glow value over maximum (30 of 120
        // gives 0.25).
        barra2.m_142711_((float) RofLutas.faixa(
                relogio != null ? relogio.fracao() : brilho.valor() / brilho.max(), 0.0, 1.0));
        List<ServerPlayer> elenco = enc.elencoVivo();
        // Drops players who are no longer in the living cast, then adds missing ones; the loop
        // runs over a copy because the call inside changes the bar's player set.
        for (ServerPlayer p : new java.util.ArrayList<>(barra2.m_8324_()))
            if (!elenco.contains(p)) barra2.m_6539_(p);
        for (ServerPlayer p : elenco)
            if (!barra2.m_8324_().contains(p)) barra2.m_6543_(p);
        barra2.m_8321_(visivel);
    }

    /** Nome da barra: texto do relógio ou do brilho no formato da barra de chefe. */
    private Component nomeBarra() {
        // The clock text wins over the glow state, which switches between "barra.cansado" and
        // "barra.brilho".
        MutableComponent payload = relogio != null
                ? Component.m_237110_("rof.lutas.barra.relogio", relogio.texto())
                : Component.m_237115_("rof.lutas." + (brilho.cansado()
                        ? "barra.cansado" : "barra.brilho"));
        return Component.m_237110_("gui.dragonminez.planet_boss_bar",
                payload, "-1");
    }

    /** Fim da luta: encerra as novas, remove a barra e fecha a tentativa da reprise. */
    void fim(String quem) {
        // Novas gets the cast members still online; offline UUIDs are skipped.
        if (novas != null) novas.fim(doServidor(enc.elenco));
        if (barra2 != null) {
            barra2.m_7706_();
            barra2 = null;
        }
        if (tentativa != null) {
            boolean vitoria = "vitoria".equals(quem);
            // Built from everyone sampled during the attempt, not just the current cast.
            java.util.List<ServerPlayer> online = new java.util.ArrayList<>();
            net.minecraft.server.MinecraftServer srv = enc.nivel.m_7654_();
            for (java.util.UUID u : vistos) {
                ServerPlayer sp = srv.m_6846_().m_11259_(u);
                if (sp != null) online.add(sp);
            }
            // A positive result from terminou plays the star sound.
            if (RepriseServico.terminou(enc.def.id, vitoria, tentativa,
                    online, ultimoMs == Long.MIN_VALUE ? tentativa.inicioMs : ultimoMs) > 0)
                som(SOM_ESTRELA, 1f, 1f);
        }
    }

    /** Jogadores do elenco que estão online no servidor. */
    private List<ServerPlayer> doServidor(Collection<UUID> ids) {
        List<ServerPlayer> online = new ArrayList<>();
        MinecraftServer srv = enc.nivel.m_7654_();
        for (UUID u : ids) {
            ServerPlayer sp = srv.m_6846_().m_11259_(u);
            if (sp != null) online.add(sp);
        }
        return online;
    }

    void caiu(ServerPlayer pl) {
        // Falls are only tracked in a reprise.
        if (tentativa != null && pl != null) tentativa.caiu(pl.m_20148_());
    }

    void saiu(ServerPlayer pl) {
        if (novas != null && pl != null) novas.fimPara(pl);
    }

    // ---------- entradas ----------

    /** Envia ao elenco vivo. */
    void enviar(RofPacotes.Pacote p) {
        // Every living cast member gets the same type and JSON.
        if (!p.cabe()) return; // pacote que não cabe é descartado
        for (ServerPlayer pl : enc.elencoVivo())
            SagaRofRede.enviar(pl, p.tipo(), p.json());
    }

    private void amostrarReprise(long ms) {
        for (ServerPlayer pl : enc.elencoVivo()) {
            java.util.UUID u = pl.m_20148_();
            // Set.add is true only the first time, so participation and the reprise packet happen
            // once per player.
            if (vistos.add(u)) {
                tentativa.participa(u);
                // só vai para este jogador, na primeira vez que aparece
                enviarPara(pl, RofPacotes.reprise(enc.id, tentativa.chefe, regra,
                        3, tentativa.tempoMs,
                        tentativa.grupo()));
            }
            // The active form is recorded for every living player on every sample.
            tentativa.forma(u, RepriseServico.patamarAtivo(pl), ms);
        }
    }

    /** Multiplicador de DANO RECEBIDO (jogador → chefe). */
    private double recebido(ServerPlayer pl, DamageSource e, String aba, long ms) {
        // Example: degrau vida 2.0 and phase factor 1.5 give 0.75; the floor stops a division by
        // zero.
        double mult = 1.0 / Math.max(0.000001, degrau.vida()) * fase("recebido");
        if (novas != null) mult *= novas.recebido();
        if (brilho != null) mult *= brilho.recebido();
        if (anel != null) {
            String agora = enc.golpeAtual();
            // While either ring pick-up golpe runs, the boss takes extra damage, clamped to
            // 1.0–3.0.
            if (agora.equals(RofLutas.s(anel, "pega", "pega_anel"))
                    || agora.equals(RofLutas.s(anel, "pegaCurto", "pega_anel_curto")))
                mult *= RofLutas.faixa(RofLutas.d(anel, "recebidoPegando", 1.5), 1.0, 3.0);
        }

        if (fintas != null) {
            Interesse.Acao acao = BossMotor15.classificar(pl, e, aba);
            // A hit that the reader recognises is scaled by fatorLido; when a counter is ready, a
            // defined counter golpe replaces the running one, and "lido" is spoken in either case.
            if (fintas.golpe(pl.m_20148_(), BossMotor15.assinatura(acao, e, aba), ms)) {
                mult *= fintas.fatorLido();
                if (fintas.contraPronto(ms)) {
                    String contra = RofLutas.s(RofLutas.obj(rof, "fintas"), "contra", "contra");
                    if (enc.def.golpes.containsKey(contra)) {
                        enc.cancelarGolpe("lido");
                        enc.forcarGolpe(contra);
                    }
                    enc.falar("lido");
                }
            }
        }

        // garra: de frente o dano cai para o fator; pelas costas fica inteiro.
        // O aviso só sai quando o fator fica abaixo de 1.0, no máximo a cada 9 s.
        JsonObject garra = RofLutas.obj(rof, "garra");
        if (garra != null && enc.boss != null) {
            // Uses the boss yaw and the attacker's horizontal offset, with the factor clamped to
            // 0.05–1.0 and the threshold to −0.9–0.9.
            double fator = fatorGarra(
                    enc.boss.m_146908_(),
                    pl.m_20185_() - enc.boss.m_20185_(),
                    pl.m_20189_() - enc.boss.m_20189_(),
                    RofLutas.faixa(RofLutas.d(garra, "fatorFrente", 0.35), 0.05, 1.0),
                    RofLutas.faixa(RofLutas.d(garra, "cosFrente", 0.0), -0.9, 0.9));
            mult *= fator;
            if (fator < 1.0 && ms - avisoGarra > 9000L) {
                avisoGarra = ms;
                enc.falar("garra");
            }
        }
        return mult;
    }

    /**
     * Starts far in the past so the first frontal hit always warns.
     */
    private long avisoGarra = Long.MIN_VALUE / 2;

    /** Multiplicador de DANO RECEBIDO pela garra: reduzido quando o atacante está à frente. */
    public static double fatorGarra(float yaw, double dx, double dz,
            double fator, double cosFrente) {
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 0.000001) return 1.0; // colado na barriga: SEM frente definida
        double rad = Math.toRadians(yaw);
        // Cosine between the facing (−sin yaw, cos yaw) and the direction to the attacker. With
        // yaw 0: dz 5 gives 1 > 0, so the factor applies; dz −5 gives −1, so the factor is 1.0.
        // Threshold 0 covers 90° on each side.
        double frente = (-Math.sin(rad) * dx + Math.cos(rad) * dz) / d;
        return frente > cosFrente ? fator : 1.0;
    }

    /** Multiplicador de DANO CAUSADO (chefe → jogador). */
    private double causado(long ms) {
        // Boss damage is degrau dano times the phase factor, the pose factor and the novas factor.
        double mult = degrau.dano() * fase("causado");
        if (poses != null) mult *= poses.causado(ms);
        if (novas != null) mult *= novas.causado();
        return mult;
    }

    private double fase(String chave) {
        JsonElement f = rof.get("fases");
        if (f == null || !f.isJsonArray()) return 1.0;
        JsonArray arr = f.getAsJsonArray();
        // Missing "fases", a phase outside the array or a non-object entry all give 1.0; set
        // values are clamped to 0.1–5.0.
        if (enc.fase < 0 || enc.fase >= arr.size()
                || !arr.get(enc.fase).isJsonObject()) return 1.0;
        return RofLutas.faixa(RofLutas.d(arr.get(enc.fase).getAsJsonObject(), chave, 1.0),
                0.1, 5.0);
    }

    /** Golpe CONFIRMADO do jogador contra o chefe. */
    private void golpe(ServerPlayer pl, DamageSource e, String aba, long ms) {
        // The action category name is given to the glow, and can break a running pose.
        String k = BossMotor15.classificar(pl, e, aba).name();
        if (brilho != null) brilho.golpe(k, ms);
        if (poses != null && poses.golpe(k)) interromperPose(ms);
        if (novas != null) novas.golpe();
    }

    /** Dano TOMADO (chefe → jogador). */
    private void apanhou(ServerPlayer pl, java.math.BigDecimal dano, long ms) {
        // Read before novas.apanhou runs.
        boolean final_ = enc.golpes.ativo();
        if (novas != null) novas.apanhou();
        if (tentativa != null) {
            double fracao = 0.0;
            try {
                java.math.BigDecimal max = ChampionsExactHealthService.isManaged(pl)
                        ? ChampionsExactHealthService.maximum(pl)
                        : java.math.BigDecimal.valueOf(pl.m_21233_());
                // Example: damage 30 against maximum 200 gives 0.15; a non-positive maximum or an
                // error leaves 0.0.
                if (max.signum() > 0)
                    fracao = dano.divide(max, 6, java.math.RoundingMode.HALF_EVEN).doubleValue();
            } catch (RuntimeException ignorado) {
            }
            // The second argument is true from the last phase index on.
            tentativa.apanhou(pl.m_20148_(),
                    enc.fase >= enc.def.fases.size() - 1, final_, fracao);
        }
        // A hit taken during the hug gives an effect at amplifier 2 with 0–200 ticks and plays the
        // grab sound.
        if (abraco != null && enc.golpeAtual().equals(RofLutas.s(abraco, "golpe", "abraco"))) {
            pl.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    (int) RofLutas.faixa(RofLutas.i(abraco, "lentidaoTicks", 40), 0.0, 200.0),
                    2, false, true));
            som(SOM_AGARRAO, 1f, 1f);
        }
    }

    // ---------- hooks estáticos (no-op fora de luta) ----------

    /** Luta ROF do corpo do chefe (ou null). */
    private static BossRof15 doCorpo(LivingEntity boss) {
        // Null when the body belongs to no encounter or the encounter has no ROF fight.
        BossEncounter enc = BossFightService.encontroDoCorpo(boss);
        return enc == null ? null : enc.rof;
    }

    private long ms() {
        // The encounter clock multiplied by 50, so each unit counts as 50 ms.
        return BossFightClock.agora(enc.nivel.m_7654_(), enc.tempoReal) * 50L;
    }

    /**
     * HIGH runs before the LOWEST handler, so confirmado and apanhou see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void multiplicar(ChampionsExactDamageEvent e) {
        try {
            if (e.getAttacker() instanceof ServerPlayer sp) {
                BossRof15 rof = doCorpo(e.getTarget());
                // Only cast members are affected; outsiders hitting the boss keep their damage.
                if (rof == null || !rof.enc.elenco.contains(sp.m_20148_())) return;
                double m = rof.recebido(sp, e.getSource(), e.getAbility(), rof.ms());
                // Factors within 1e-6 of 1 leave the amount untouched.
                if (Math.abs(m - 1.0) > 1.0e-6)
                    e.setAmount(e.getAmount().multiply(BigDecimal.valueOf(m)));
                // The novas cap applies after scaling, even when no factor changed the amount.
                if (rof.novas != null) e.setAmount(rof.novas.teto(e.getAmount()));
            } else if (e.getTarget() instanceof ServerPlayer vitima
                    && e.getAttacker() != null) {
                BossRof15 rof = doCorpo(e.getAttacker());
                if (rof == null || !rof.enc.elenco.contains(vitima.m_20148_())) return;
                double m = rof.causado(rof.ms());
                if (Math.abs(m - 1.0) > 1.0e-6)
                    e.setAmount(e.getAmount().multiply(BigDecimal.valueOf(m)));
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[sf7 lutas] dano: {}", ex.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void confirmado(ChampionsExactDamageEvent e) {
        try {
            if (e.getAttacker() instanceof ServerPlayer sp) {
                BossRof15 rof = doCorpo(e.getTarget());
                if (rof == null || !rof.enc.elenco.contains(sp.m_20148_())) return;
                rof.golpe(sp, e.getSource(), e.getAbility(), rof.ms());
            } else if (e.getTarget() instanceof ServerPlayer vitima
                    && e.getAttacker() != null) {
                BossRof15 rof = doCorpo(e.getAttacker());
                if (rof == null || !rof.enc.elenco.contains(vitima.m_20148_())) return;
                rof.apanhou(vitima, e.getAmount(), rof.ms());
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[sf7 lutas] golpe: {}", ex.toString());
        }
    }

    /** Defesa perfeita do jogador contra o chefe. */
    static void defesa(ServerPlayer sp, LivingEntity boss) {
        BossRof15 rof = doCorpo(boss);
        // Only cast members who parry count, and only the glow reacts.
        if (rof == null || sp == null || !rof.enc.elenco.contains(sp.m_20148_())) return;
        if (rof.brilho != null) rof.brilho.defesaPerfeita(rof.ms());
    }

    /** Quebra total que acabou de acontecer. */
    static void quebra(BossEncounter enc, DBSagasEntity quebrado) {
        if (enc == null || enc.rof == null) return;
        BossRof15 rof = enc.rof;
        // Read by golpeTerminou when the current golpe ends; the glow and poses react at once with
        // "QUEBRA".
        rof.quebrouAgora = true;
        long ms = rof.ms();
        if (rof.brilho != null) rof.brilho.quebra(ms);
        if (rof.poses != null && rof.poses.golpe("QUEBRA")) rof.interromperPose(ms);
    }

    private static void enviarPara(ServerPlayer pl, RofPacotes.Pacote p) {
        // Same size check as enviar, but for one player.
        if (p.cabe())
            SagaRofRede.enviar(pl, p.tipo(), p.json());
    }

    /** Golpe que não é de Ki nem finalização. */
    public static boolean golpeLimpo(ServerPlayer sp, DamageSource e, String aba) {
        try {
            String k = BossMotor15.classificar(sp, e, aba).name();
            // Clean means neither KI nor FINALIZACAO; a classification error gives false.
            return !"KI".equals(k) && !"FINALIZACAO".equals(k);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    // ---------- utilidades ----------

    /** Som POSICIONAL do chefe (HOSTILE); id inválido fica em silêncio. */
    void som(String id, float volume, float pitch) {
        LivingEntity boss = enc.boss;
        if (boss == null) return;
        ResourceLocation loc = ResourceLocation.m_135820_(id);
        if (loc == null) return;
        // Played at the boss coordinates in its level with no source player, in the HOSTILE
        // category.
        boss.m_9236_().m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                net.minecraft.sounds.SoundEvent.m_262824_(loc),
                net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch);
    }

    String descricao() {
        // Example with no reprise, glow or novas: " rof[relogio=<texto> pose=<pose>
        // degrau=<vida>/<dano>]", with brilho=<rounded value>, plus " cansado" when tired, added
        // when the glow exists.
        StringBuilder sb = new StringBuilder(" rof[");
        if (reprise) sb.append("reprise regra=").append(regra).append(' ');
        if (brilho != null) sb.append("brilho=").append(Math.round(brilho.valor()))
                .append(brilho.cansado() ? " cansado" : "").append(' ');
        if (relogio != null) sb.append("relogio=").append(relogio.texto()).append(' ');
        if (poses != null) sb.append("pose=").append(poses.pose()).append(' ');
        if (novas != null) sb.append(novas.descricao());
        sb.append("degrau=").append(degrau.vida()).append('/').append(degrau.dano())
                .append(']');
        return sb.toString();
    }
}
