package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.lutascomuns.LutasComunsConfig;
import com.dragonminez.champions.lutascomuns.Sono;
import com.dragonminez.champions.lutascomuns.SonoRegras;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ponte do Sono (lutas comuns) para o encontro de chefe: o chefe ganha o Sono quando a missao traz
 * {@code extras.mecanicas.sono}. Martela a barra de sono do encontro (nunca a energia) a cada tick e
 * a cada golpe exato, com a decisao em {@link Sono}.
 *
 * <p>Tudo fica atras do {@code LutasComunsConfig.sono()}; erro num evento vira log e uma falha do
 * proprio Sono desliga so o Sono daquele corpo, nunca o encontro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SonoPonte {

    private SonoPonte() {
    }

    /** Um corpo acompanhado: as regras vem da def da missao; o {@code sono} e recriado quando o
     *  encontro do corpo muda de id. */
    private static final class Corpo {
        final DBSagasEntity corpo;
        final SonoRegras regras;
        Sono sono;          // null ate o 1o tick do encontro vivo
        int encontro = -1;  // id para reconhecer REINICIO do mesmo corpo
        boolean postura;    // o corpo esta com a postura de dormir ligada?

        Corpo(DBSagasEntity corpo, SonoRegras regras) {
            this.corpo = corpo;
            this.regras = regras;
        }
    }

    private static final List<Corpo> CORPOS = new ArrayList<>();

    /** Regras do Sono lidas do {@code extras.mecanicas.sono} do JSON da missao; {@code null} se o
     *  chefe nao tem a mecanica. */
    static SonoRegras regrasDe(BossFightDef def) {
        // A missing def, missing extras, or a non-object mecanicas all mean the boss has no Sono.
        if (def == null || def.extras == null || !def.extras.has("mecanicas")
                || !def.extras.get("mecanicas").isJsonObject()) {
            return null;
        }
        JsonObject mec = def.extras.getAsJsonObject("mecanicas");
        if (!mec.has("sono") || !mec.get("sono").isJsonObject()) {
            return null;
        }
        return SonoRegras.ler(mec.getAsJsonObject("sono"));
    }

    /** Corpo de missao nasceu: acompanha se o JSON dele tem a mecanica do Sono. */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof DBSagasEntity corpo)) {
            return;
        }
        try {
            String chave = corpo.getPersistentData().m_128461_("dmz_quest_key");
            if (chave.isEmpty() || !LutasComunsConfig.sono()) {
                return;
            }
            int idx = corpo.getPersistentData().m_128451_("dmz_quest_objective_index");
            BossFightDef def = BossFightDefs.porMissao(chave, idx);
            SonoRegras regras = regrasDe(def);
            if (regras == null) {
                return;
            }
            // Bodies are matched by identity, so a body that joins twice is tracked only once.
            for (Corpo ja : CORPOS) {
                if (ja.corpo == corpo) {
                    return; // ja acompanhado
                }
            }
            CORPOS.add(new Corpo(corpo, regras));
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().debug("[DMZ lutas comuns] sono: {}", e.toString());
        }
    }

    /** Martela a barra do encontro de cada corpo acompanhado. Quem some/morre sai da tabela; falha
     *  do Sono desliga so o Sono daquele corpo. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CORPOS.isEmpty()) {
            return;
        }
        boolean ligado = LutasComunsConfig.sono();
        // Removal goes through the iterator so bodies can leave the list in the middle of the
        // loop.
        Iterator<Corpo> it = CORPOS.iterator();
        while (it.hasNext()) {
            Corpo c = it.next();
            // The config is read once per tick. Turning Sono off drops every body on this pass,
            // and a body is tracked again only when it joins the level again.
            if (!ligado || c.corpo.m_213877_() || !c.corpo.m_6084_()) {
                // The posture is released before removal. Once a body is off the list, nothing
                // stands it back up.
                soltar(c); // Sono desligado ou corpo removido/morto: solta a postura e cai da tabela
                it.remove();
                continue;
            }
            try {
                passo(c);
            } catch (RuntimeException | LinkageError e) {
                LogUtils.getLogger().warn("[DMZ lutas comuns] sono desligado neste corpo: {}", e.toString());
                soltar(c);
                it.remove();
            }
        }
    }

    /** A barra do Sono e o medidor do motor15. {@code null} quando nao ha encontro, motor ou
     *  medidor. */
    private static Interesse barra(BossEncounter e) {
        return (e == null || e.motor15 == null || !e.motor15.temMedidor()) ? null : e.motor15.medidor;
    }

    /** Um passo do loop de um corpo: pausa fora do combate, ve se ha alvo perto e age no evento
     *  ({@link Sono.Passo}) — fala, golpe ao acordar, postura do corpo. */
    private static void passo(Corpo c) {
        BossEncounter e = BossFightService.encontroDoCorpo(c.corpo);
        Interesse barra = barra(e);
        if (barra == null || barra.fim() || e.estado == BossEncounter.Estado.FIM) {
            return;
        }
        // The clock value is multiplied by 50 so that Sono gets one time base: 200 becomes 10000.
        // The golpe handler scales the same way, so tick and hit times can be compared.
        long agora = BossFightClock.agora(e.nivel.m_7654_(), e.tempoReal) * 50L;
        // Sono is rebuilt whenever the encounter id changes, so a restarted encounter on the same
        // body starts from fresh Sono state. Until this runs, the golpe handler ignores hits
        // because sono is null.
        if (c.sono == null || c.encontro != e.id) {
            c.sono = new Sono(c.regras, agora); // encontro novo (1a vez ou REINICIO do mesmo corpo)
            c.encontro = e.id;
        }
        // This check comes after the creation above, so an encounter that starts outside LUTA or
        // inside a scene still has a Sono to pause.
        if (e.estado != BossEncounter.Estado.LUTA || e.emCena()) {
            c.sono.pausar(agora); // Sono so progride na luta fora de cena
            return;
        }
        // The postura flag makes lying down happen once per sleep instead of on every tick.
        if (c.regras.posturaDormir && !c.postura && !c.sono.acordado(agora)) {
            c.postura = true; // dormindo: deita
            dormir(c.corpo, true);
        }
        boolean perto = false;
        // Squared distance is compared against the squared radius. A pertoBlocos of 8 gives 64.
        double raio2 = c.regras.pertoBlocos * c.regras.pertoBlocos;
        for (ServerPlayer p : e.elencoVivo()) { // distancia ao quadrado
            if (p.m_20280_(c.corpo) <= raio2) {
                perto = true;
                break;
            }
        }
        Sono.Passo r = c.sono.passo(agora, barra.valor(), perto);
        if (r.delta() != 0.0) {
            // The result is clamped to [0, 1]. A value of 0.9 with a delta of 0.3 stores 1.0, and
            // 0.1 with a delta of -0.4 stores 0.0.
            barra.definir(Math.max(0.0, Math.min(1.0, barra.valor() + r.delta())), agora);
        }
        switch (r.evento()) {
            case "acordou", "estourou" -> {
                if (c.regras.posturaDormir) {
                    c.postura = false;
                    dormir(c.corpo, false);
                }
                // "estourou" prefere a fala propria (sono.estourou) e cai na geral (sono.acordou)
                String fala = "estourou".equals(r.evento()) && e.def.falasGatilho.containsKey("sono.estourou")
                        ? "sono.estourou" : "sono.acordou";
                String loop = e.def.falasGatilho.get(fala);
                if (loop != null) {
                    e.falar(loop);
                }
                // The wake strike is forced only when its name is set and the def defines that
                // golpe.
                if (!c.regras.golpeAcordar.isEmpty() && e.def.golpes.containsKey(c.regras.golpeAcordar)) {
                    e.forcarGolpe(c.regras.golpeAcordar);
                }
                LogUtils.getLogger().debug("[DMZ lutas comuns] {} sono: {} ({}x)", e.def.id, r.evento(), c.sono.acordadas());
            }
            case "dormiu" -> {
                String fala = e.def.falasGatilho.get("sono.dormiu");
                if (fala != null) {
                    e.falar(fala);
                }
            }
            default -> {
            }
        }
    }

    /** Golpe exato que acertou um corpo acompanhado: classifica pelo motor e martela a barra pelo
     *  dono do golpe. Nao interfere no dano — so le o evento. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void exato(ChampionsExactDamageEvent event) {
        if (CORPOS.isEmpty() || !(event.getAttacker() instanceof ServerPlayer p)) {
            return;
        }
        try {
            Corpo c = null;
            for (Corpo ja : CORPOS) {
                if (ja.corpo == event.getTarget()) {
                    c = ja;
                    break;
                }
            }
            if (c == null || c.sono == null || !LutasComunsConfig.sono()) {
                return;
            }
            BossEncounter e = BossFightService.encontroDoCorpo(c.corpo);
            Interesse barra = barra(e);
            if (barra == null || barra.fim() || e.estado != BossEncounter.Estado.LUTA
                    || !e.elenco.contains(p.m_20148_())) {
                return; // fora da luta ou do elenco
            }
            Sono.Som som = som(BossMotor15.classificar(p, event.getSource(), event.getAbility()));
            if (som == null) {
                return; // acao sem som no Sono
            }
            long agora = BossFightClock.agora(e.nivel.m_7654_(), e.tempoReal) * 50L;
            double alvo = c.sono.golpe(p.m_20148_(), som, agora);
            if (alvo != 0.0) { // 0 = nada a somar
                // The sum is only floored at 0. A value of 0.2 plus -0.5 stores 0.0.
                barra.definir(Math.max(0.0, barra.valor() + alvo), agora);
            }
        } catch (RuntimeException | LinkageError ex) {
            LogUtils.getLogger().debug("[DMZ lutas comuns] sono golpe: {}", ex.toString());
        }
    }

    /** Traduz a acao classificada pelo motor no som do Sono; {@code null} se a acao nao tem som. */
    static Sono.Som som(Interesse.Acao bit) {
        if (bit == null) {
            return null;
        }
        return switch (bit) {
            case STRIKE -> Sono.Som.STRIKE;
            case OUTRO -> Sono.Som.OUTRO;
            case KI -> Sono.Som.KI;
            case FORTE -> Sono.Som.FORTE;
            // COMBO is heard as LEVE. Any action not listed has no sound.
            case COMBO -> Sono.Som.LEVE;
            case FINALIZACAO -> Sono.Som.FINALIZACAO;
            case AGARRAO -> Sono.Som.AGARRAO;
            default -> null;
        };
    }

    private static void dormir(DBSagasEntity corpo, boolean on) {
        try {
            // Only CorpoDivinoEntity takes a sleeping posture. For other bodies this does nothing.
            if (corpo instanceof CorpoDivinoEntity d) {
                d.dormir(on);
            }
        } catch (LinkageError ignorado) {
        }
    }

    private static void soltar(Corpo c) {
        // Waking is sent only to a body that is alive and still present. The flag is cleared
        // either way.
        if (c.postura && c.corpo.m_6084_() && !c.corpo.m_213877_()) {
            dormir(c.corpo, false);
        }
        c.postura = false;
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // The list is static and outlives a server, so it is cleared on stop. This keeps entities
        // from one server out of the next one.
        CORPOS.clear();
    }

    // ---- comandos ----

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzlutascomuns")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    String erro = LutasComunsConfig.recarregar();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[lutas comuns] config relida (ativo="
                            + LutasComunsConfig.ativo() + ", sono=" + LutasComunsConfig.sono() + ")"
                            + (erro.isEmpty() ? "" : " aviso: " + erro)), true);
                    return 1;
                }))
                .then(Commands.m_82127_("info").executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[lutas comuns] ativo="
                            + LutasComunsConfig.ativo() + " sono=" + LutasComunsConfig.sono()
                            + " corpos com a regra do Sono: " + CORPOS.size()), false);
                    for (Corpo c : CORPOS) {
                        BossEncounter e = BossFightService.encontroDoCorpo(c.corpo);
                        Interesse barra = barra(e);
                        String s = "[lutas comuns] " + (e == null ? "sem encontro" : e.def.id + " " + e.estado)
                                + " barra=" + (barra == null ? "-" : String.format(Locale.ROOT, "%.3f", barra.valor()))
                                + " acordou=" + (c.sono == null ? 0 : c.sono.acordadas()) + "x";
                        ctx.getSource().m_288197_(() -> Component.m_237113_(s), false);
                    }
                    // The command result is the number of tracked bodies.
                    return CORPOS.size();
                })));
    }
}
