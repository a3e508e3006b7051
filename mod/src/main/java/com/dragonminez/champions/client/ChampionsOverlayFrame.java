/*
 * Each frame this lays out the Champions HUD. It collects fixed obstacles (bridge reservations,
 * the chat panel, the hotbar, the aim box, vanilla toasts and effect icons, the chosen player-HUD
 * style and the sidebar scoreboard) together with sized requests from many surfaces. It then
 * publishes an id-to-Box map taken from ChampionsCoreHudLayoutBridge's plan, or from
 * OverlayPacking.resolve when the bridge returns none. Drawing code reads its box through slot, or
 * claims room later in the frame through placeLate, placeExact, placeTopo or placeEvento; each of
 * these tests against frameAreas plus the bridge's frame reservations and records what it claims.
 * All state is static and shared, so prepare must run first each frame. It clears the per-frame
 * maps and sets but carries the previous frame's top-stack boxes and late boxes forward as
 * obstacles.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.almas.cliente.hud.AlmaChip;
import com.dragonminez.champions.artefatos.client.hud.ArtefatosHud;
import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.RastroCliente;
import com.dragonminez.champions.bosses.cliente.hud.BossesHud;
import com.dragonminez.champions.bossfight.client.ChoqueCliente;
import com.dragonminez.champions.client.OverlayPacking.Box;
import com.dragonminez.champions.client.OverlayPacking.Request;
import com.dragonminez.champions.client.fala.Apresentacao;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.client.radar.CosmosRadarHud;
import com.dragonminez.champions.colheita.cliente.ColheitaHud;
import com.dragonminez.champions.combat.furia.client.FuriaHud;
import com.dragonminez.champions.consumable.client.ConsumableHud;
import com.dragonminez.champions.desafios.visual.hud.DsHudLayout;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.garimpo.cliente.GarimpoHud;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.champions.invasao.cliente.hud.InvasaoHud;
import com.dragonminez.champions.linhagem.client.hud.LinhagemHud;
import com.dragonminez.champions.torneio.cliente.hud.PlacarHud;
import com.dragonminez.champions.treinamentomental.menu.HudTreinoMental;
import com.dragonminez.champions.voo.client.VooHud;
import com.dragonminez.client.clash.ClientBeamClashState;
import com.dragonminez.client.events.ChampionsPanelPolicy;
import com.dragonminez.client.events.RadarRenderEvent;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.gui.hud.ChampionsMissionHUD;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.dragonminez.client.gui.hud.ScouterHUD;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.gui.hud.TechniqueHotbarHUD;
import com.dragonminez.client.gui.hud.TechniqueRibbonLayout;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Champions HUD frame owner. Every surface requests room here each frame and
 * draws in the slot published for it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsOverlayFrame {
    /**
     * Boxes published for the current frame, keyed by id. Late placements add keys with the
     * "topo:" and "evento:" prefixes to the same map. The 128-entry cap in the late placers is
     * checked against this map's size.
     */
    private static final Map<String, Box> slots = new HashMap<>();
    /**
     * Everything taken this frame. After prepare it holds the obstacles plus the published slots,
     * and each successful late placement adds its box. The late placers always test against a copy
     * of this list, never against the list itself.
     */
    private static final List<Box> frameAreas = new ArrayList<>();
    /** Pilha vertical do centro-topo. */
    private static final TopoCentroPilha TOPO = new TopoCentroPilha();
    /** Reservas da pilha do topo no quadro anterior. */
    private static List<Box> topoAnterior = List.of();
    /** Caixas da pilha do topo neste quadro, incluindo as do quadro anterior. */
    private static final Set<Box> topoBoxes = new HashSet<>();
    /** Reservas do chat e da hotbar, que a pilha do topo não evita. */
    private static final Set<Box> topoLivres = new HashSet<>();
    /** Linha base dos carimbos no centro-topo, em px. */
    private static final int TOPO_Y = 30;
    /** Caixas reservadas por eventos neste quadro. */
    private static final Set<Box> eventoBoxes = new HashSet<>();
    /** Áreas ocupadas por reservas tardias do jogo neste quadro. */
    private static final List<Box> tardiosJogo = new ArrayList<>();
    /** Reservas tardias do jogo no quadro anterior. */
    private static List<Box> tardiosAnteriores = List.of();
    /**
     * Half-size of the aim box around the crosshair. AIM_RIGHT replaces it on the right edge when
     * a custom reticle is drawn. For example, on a 400x240 screen with no reticle the center is
     * (200,120) and the box is (190,110,20,20); with a reticle at the same point the right edge
     * moves to 218, so the width becomes 28.
     */
    private static final int AIM_HALF = 10;
    private static final int AIM_RIGHT = 18;

    private ChampionsOverlayFrame() {
    }

    /**
     * Highest priority makes this run before other listeners of the same event. The slots and
     * areas they read are therefore rebuilt before anything draws.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void prepare(RenderGuiEvent.Pre event) {
        // The last frame's late boxes are copied before the list is cleared. obstaculosEvento
        // keeps avoiding surfaces that claim their room late and may not have claimed it again yet
        // this frame.
        tardiosAnteriores = List.copyOf(tardiosJogo);
        tardiosJogo.clear();
        eventoBoxes.clear();

        Minecraft mc = Minecraft.m_91087_();
        slots.clear();
        frameAreas.clear();
        ChampionsCoreHudLayoutBridge.beginFrame();
        // The stack starts a new frame. Its boxes from the previous frame seed topoBoxes, so
        // placeTopo can leave the stack's own old boxes out of its obstacles while every other
        // surface still treats them as taken.
        TOPO.comecarQuadro();
        topoBoxes.clear();
        topoLivres.clear();
        topoAnterior = TOPO.anteriores();
        topoBoxes.addAll(topoAnterior);
        PlanetBossBar.beginFrame();
        // Checked before any planning, so the bridge yields its floating surfaces before this
        // frame's plan is built.
        if (FightScreen.centerClaimed() || FlowHud.countingHits()) {
            ChampionsCoreHudLayoutBridge.yieldFloating();
        }
        int sw = event.getWindow().m_85445_();
        int sh = event.getWindow().m_85446_();

        // The mission/alert column is measured and laid out before anything is placed.
        int logMax = Math.max(1, Math.min(240, sw - 16));
        ChampionsMissionHUD.measure(logMax);
        int logW = Math.max(1, Math.min(logMax, Math.max(144, sw / 3)));
        // Screens shorter than 360 px get the compact layout.
        ChampionsMissionHUD.layout(logW, sh < 360);
        ChampionsNotificationHUD.expire();

        // Measuring, layout and expiry happen before this return, so they still run when the HUD
        // is hidden. In that case slots and frameAreas stay empty for the whole frame.
        if (!visible()) return;
        List<Box> occupied = new ArrayList<>();
        List<Request> requests = new ArrayList<>();
        // Counts how many leading entries of occupied came from the bridge. At the end, only the
        // entries after them are sent back through reserve, so the bridge never receives its own
        // external areas again.
        int externalReservations = 0;
        for (var area : ChampionsCoreHudLayoutBridge.externalReservations()) {
            // Edge coordinates are truncated to int, and width and height are kept at least 1. A
            // zero-size external area therefore still blocks a point.
            occupied.add(new Box(
                    (int) area.left(),
                    (int) area.top(),
                    Math.max(1, (int) (area.right() - area.left())),
                    Math.max(1, (int) (area.bottom() - area.top()))));
            externalReservations++;
        }
        /* Vanilla chat panel, scaled by the chat scale option. */
        double chatScale = mc.f_91066_.m_232110_().m_231551_();
        // The chat box's measured size is scaled and then padded by 12 px in width and 42 px in
        // height. cruzaChatAberto and obstaculosEvento use the same formula.
        int chatWidth = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * chatScale) + 12;
        int chatHeight = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * chatScale) + 42;
        if (mc.f_91066_.m_232090_().m_231551_() != ChatVisiblity.HIDDEN) {
            Box chatReservation = new Box(0, Math.max(0, sh - chatHeight),
                    Math.min(sw, chatWidth), Math.min(sh, chatHeight));
            occupied.add(chatReservation);
            // Chat and hotbar are also recorded in topoLivres, so the center-top stack and
            // obstaculosEvento(true) can leave them out.
            topoLivres.add(chatReservation);
        }

        Box hotbarReservation = ChampionsHotbarLayout.reservation(sw, sh);
        occupied.add(hotbarReservation);
        topoLivres.add(hotbarReservation);
        // The aim box always occupies the screen center, or the reticle position, so no request is
        // published over the crosshair.
        occupied.add(aimBox(sw, sh));
        Box scan = ScouterHUD.area(sw, sh);
        if (scan != null) occupied.add(scan);
        Box invasion = PlanetInvasionHud.area(sw);
        if (invasion != null) occupied.add(invasion);
        Box galactic = GalacticInvasionHud.area(sw);
        if (galactic != null) occupied.add(galactic);
        Box bossBar = PlanetBossBar.area(sw);
        if (bossBar != null) occupied.add(bossBar);
        /* Surfaces from optional modules are guarded against missing or
         * incompatible classes. */
        try {
            Box colheitaHud = ColheitaHud.area(sw, sh);
            if (colheitaHud != null) occupied.add(colheitaHud);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            occupied.addAll(HudTreinoMental.areas(sw, sh));
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // The array is read as x, y, width, height.
            int[] rastro = RastroCliente.areaFaixa(sw, sh);
            if (rastro != null) occupied.add(new Box(rastro[0], rastro[1], rastro[2], rastro[3]));
        } catch (RuntimeException | LinkageError ignored) {
        }
        Box toastArea = VanillaToastArea.area(sw);
        if (toastArea != null) occupied.add(toastArea);
        /* Vanilla effect icons in the top-right corner. */
        int effects = 0;
        // Only effects for which m_19575_ is true are counted. Each icon takes 25 px plus a 3 px
        // margin and the block is 52 px tall. For example, 3 such effects on sw=400 give a box at
        // x=322 with width 78.
        for (MobEffectInstance effect : mc.f_91074_.m_21220_()) {
            if (effect.m_19575_()) effects++;
        }
        if (effects > 0) {
            occupied.add(new Box(Math.max(0, sw - effects * 25 - 3), 0,
                    Math.min(sw, effects * 25 + 3), 52));
        }

        GeneralUserConfig generalConfig = ConfigManager.getUserConfig();
        // Only the PORTRAIT style issues a request that the packer may move. The CHAMPIONS,
        // XENOVERSE and ALTERNATIVE styles are added as fixed obstacles at their configured or
        // computed spot.
        switch (generalConfig.getHudStyle()) {
            case PORTRAIT -> {
                float s = ChampionsHudDensity.retrato(sw);
                /* The portrait card grows by the coin row's extension. */
                FaixaMoedasDock.inicio();
                int cardHeight = 88 + FaixaMoedasDock.extensao();
                // Example: with s=1.5 and an extension of 0, the player card asks for 330x132 at
                // the configured position, with priority 90.
                request(requests, "player",
                        (int) Math.ceil(220 * s), (int) Math.ceil(cardHeight * s),
                        generalConfig.getChampionsHudPosX(),
                        generalConfig.getChampionsHudPosY(), 90);
                Request faixa = FaixaMoedasDock.pedido(requests, s);
                if (faixa != null) requests.add(faixa);
            }
            case CHAMPIONS -> {
                // The configured scale is clamped to 0.5–3 and multiplied by the density factor
                // over a base of 300x96. A scale of 1 with factor 1 blocks 300x96.
                float s = Mth.m_14036_(generalConfig.getChampionsHudScale(), 0.5f, 3.0f)
                        * ChampionsHudDensity.factor();
                occupied.add(new Box(
                        generalConfig.getChampionsHudPosX(),
                        generalConfig.getChampionsHudPosY(),
                        (int) Math.ceil(300 * s),
                        (int) Math.ceil(96 * s)));
            }
            case XENOVERSE -> {
                // The scale is capped so that 184*s never exceeds half the screen width. sw=400
                // caps s at about 1.087 whatever the configured scale is.
                float s = Math.min(2.25f * generalConfig.getXenoverseHudScale().floatValue(),
                        sw * 0.5f / 184f);
                occupied.add(new Box(generalConfig.getXenoverseHudPosX(),
                        generalConfig.getXenoverseHudPosY(), Math.round(190 * s),
                        Math.round(50 * s)));
            }
            // A band 300 wide and 95 tall, centered at the bottom. Both values are clamped to the
            // screen edges.
            case ALTERNATIVE -> occupied.add(new Box(Math.max(0, sw / 2 - 150),
                    Math.max(0, sh - 95), Math.min(sw, 300), 95));
            default -> {
            }
        }

        Request linhagem = LinhagemHud.pedido(sw, sh);
        if (linhagem != null) requests.add(linhagem);
        // ArtefatosHud receives the request list built so far, so it can size or place its request
        // around requests already present.
        Request artefatos = ArtefatosHud.pedido(sw, sh, requests);
        if (artefatos != null) requests.add(artefatos);
        try {
            // PlacarHud sees the live occupied and requests lists. Its returned box becomes an
            // obstacle for every planner after it.
            Box placar = PlacarHud.planejar(sw, sh, occupied, requests);
            if (placar != null) occupied.add(placar);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // DsHudLayout receives a copy of occupied, so only the box it returns is added to the
            // shared list.
            Box dsBox = DsHudLayout.planejar(sw, sh, new ArrayList<>(occupied), requests);
            if (dsBox != null) occupied.add(dsBox);
        } catch (RuntimeException | LinkageError ignored) {
        }
        // The invasion and boss planners are called only while their client state reports active.
        // Their return values are ignored.
        if (InvasaoCliente.ativo()) {
            try {
                InvasaoHud.planejar(sw, sh, occupied, requests);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (BossesCliente.ativo()) {
            try {
                BossesHud.planejar(sw, sh, occupied, requests);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        /* A pilha do topo do quadro anterior fica reservada. */
        occupied.addAll(topoAnterior);
        // The config value may be null. Boolean.TRUE.equals treats null as false, which places the
        // panel on the left.
        boolean radialMode = Boolean.TRUE.equals(
                ConfigManager.getUserConfig().getTechniqueHotbarRightSide());
        int activeRibbonWidth = TechniqueRibbonLayout.panelWidth(sw);
        float factor = ChampionsHudDensity.factor();
        // Example: ribbon width 200, factor 1, sw=640, sh=360. The right-side panel asks for
        // 216x136 at (420,203); the left-side panel asks for the same size at x=8.
        if (TechniqueHotbarHUD.present()) {
            /* Technique panel anchored to the right or left edge per config. */
            request(requests, "techniques",
                    (int) Math.ceil((activeRibbonWidth + 16) * factor),
                    (int) Math.ceil(136 * factor),
                    radialMode ? sw - (int) Math.ceil((activeRibbonWidth + 20) * factor) : 8,
                    sh - (int) Math.ceil(157 * factor), 85);
        }
        // The sidebar scoreboard becomes an obstacle before GarimpoHud plans, so the Garimpo
        // surface is planned around it.
        Box lateralSidebar = placarLateral(mc, sw, sh);
        if (lateralSidebar != null) occupied.add(lateralSidebar);
        try {
            GarimpoHud.planejar(sw, sh, occupied, requests);
        } catch (RuntimeException | LinkageError ignored) {
        }
        // The mission tracker asks for the width chosen above at the top-right corner with an 8 px
        // margin. Its height comes from the measure and layout calls at the start of the frame.
        request(requests, "tracker", logW, ChampionsMissionHUD.measuredHeight(), sw - logW - 8, 8, 40);
        if (GalacticInvasionHud.badgeVisible()) {
            int badgeW = GalacticInvasionHud.badgeWidth();
            request(requests, "galactic_badge", badgeW, GalacticInvasionHud.badgeHeight(), sw - badgeW - 8, 8, 35);
        }
        // The radar request has a fixed size and is anchored 8 px from the top-right corner.
        if (RadarRenderEvent.showsHere(mc.f_91074_)) request(requests, "radar", 121, 146, sw - 129, 8, 50);
        if (!ChampionsCombatClientState.cooldownEntries().isEmpty() || CombatCooldownPopups.visible()) {
            int w = Math.min(184, logMax);
            // The width follows logMax, so on narrow screens the cooldown list shrinks with the
            // mission column.
            request(requests, "cooldowns", w, 72, sw - w - 8, 110, 60);
        }
        if (ChampionsCombatClientState.activeRemainingTicks() > 0
                || ChampionsCombatClientState.pendingRemainingTicks() > 0
                || CombatStatusPopup.visible()) {
            int w = Math.min(300, sw - 16);
            int h = CombatStatusPopup.requestHeight();
            // Horizontally centered, with its bottom edge 76 px above the screen bottom whatever
            // the popup height is.
            request(requests, "combat_status", w, h, (sw - w) / 2,
                    sh - 76 - h, 95);
        }
        if (ClientBeamClashState.isActive()) {
            request(requests, "beam_clash", 244, 84, (sw - 244) / 2, sh - 118, 100);
        }
        if (ChoqueCliente.ativo()) {
            // Mode "intercepta" uses a smaller 224x66 box; every other mode uses 264x82. The
            // anchor y, sh-120-ch+84, always puts the bottom edge at sh-36. With ch=82 the top is
            // sh-118, the same top as beam_clash.
            boolean enxame = "intercepta".equals(ChoqueCliente.modoAtual());
            int cw = enxame ? 224 : 264;
            int ch = enxame ? 66 : 82;
            request(requests, "saga_choque", cw, ch, (sw - cw) / 2, sh - 120 - ch + 84, 100);
        }
        Request vooPedido = VooHud.pedido(sw, sh, requests);
        if (vooPedido != null) requests.add(vooPedido);
        Request furiaPedido = FuriaHud.pedido(sw, sh, requests);
        if (furiaPedido != null) requests.add(furiaPedido);
        // One request per visible notification, all anchored at the top-right. Priority 10-i gives
        // later notifications lower numbers: 10, 9, 8 and so on.
        for (int i = 0; i < ChampionsNotificationHUD.pendingVisible(); i++) {
            request(requests, "toast" + i, logMax,
                    ChampionsNotificationHUD.measuredHeight(i, logMax),
                    sw - logMax - 8, 8, 10 - i);
        }
        Request radar = CosmosRadarHud.request(sw, sh);
        if (radar != null) requests.add(radar);
        var fusionRole = FusionClient.roleText();
        if (fusionRole != null) {
            int w = FusionClient.roleWidth(fusionRole);
            request(requests, "fusion_role", w, 16, (sw - w) / 2, 8, 30);
        }
        // ConsumableHud plans against occupied and the hotbar reservation. It is settled again
        // after slots are published, but only when it made a request.
        Request consumablePedido = ConsumableHud.plan(sw, sh, occupied, hotbarReservation);
        if (consumablePedido != null) requests.add(consumablePedido);
        try {
            Request alma = AlmaChip.pedido(sw, sh, hotbarReservation, requests);
            if (alma != null) requests.add(alma);
        } catch (RuntimeException | LinkageError ignored) {
        }

        // The core bridge plans first; the local resolver is the fallback.
        var corePlan = ChampionsCoreHudLayoutBridge.plan(sw, sh, requests, occupied);
        Map<String, Box> published = corePlan != null ? corePlan
                : OverlayPacking.resolve(sw, sh, requests, occupied);
        // FaixaMoedasDock.depois runs only after the published slots are in the map, so it sees
        // where the coin row actually landed.
        slots.putAll(published);
        FaixaMoedasDock.depois(slots);
        if (consumablePedido != null) ConsumableHud.settle(sw, sh, slots, occupied);
        /* Last-resort: shrink the tracker until it fits somewhere. */
        if (!slots.containsKey("tracker") && ChampionsMissionHUD.measuredHeight() > 0) {
            ArrayList<Box> withSlots = new ArrayList<>(occupied);
            withSlots.addAll(slots.values());
            for (int width = logW; width >= 120; width -= 16) {
                ChampionsMissionHUD.layout(width, true);
                Box fallback = OverlayPacking.place(sw, sh, width,
                        ChampionsMissionHUD.measuredHeight(), 8, withSlots);
                if (fallback != null) {
                    slots.put("tracker", fallback);
                    break;
                }
            }
        }
        // frameAreas is complete only at this point, and the late placers rely on it for the rest
        // of the frame.
        frameAreas.addAll(occupied);
        frameAreas.addAll(slots.values());
        slots.values().forEach(ChampionsOverlayFrame::reserve);
        occupied.subList(externalReservations, occupied.size()).forEach(ChampionsOverlayFrame::reserve);
    }

    /* Runs after every other listener, including canceled events, to tell the
     * notification HUD whether the regular HUD is suppressed this frame. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterGates(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // The notification HUD is told the regular HUD is suppressed only when a player exists and
        // no screen is open. One of the following must also hold: the event was canceled by
        // another listener, the cinematic hides the local HUD, the death card owns the HUD, or
        // Apresentacao is collapsing.
        ChampionsNotificationHUD.frame(mc.f_91074_ != null && mc.f_91080_ == null
                && (event.isCanceled()
                || ChampionsCinematicClientState.isLocalHudHidden()
                || TabListGate.deathCardOwnsHud()
                || Apresentacao.recolhe()));
    }

    /**
     * Area of the vanilla sidebar scoreboard, preferring the player's team
     * objective over the global one.
     */
    private static Box placarLateral(Minecraft minecraft, int width, int height) {
        // With no level or no player there is no scoreboard to measure, so null is returned.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return null;
        Objective objective = minecraft.f_91073_.m_6188_().m_83416_(1);
        Scoreboard board = minecraft.f_91073_.m_6188_();
        PlayerTeam team = board.m_83500_(minecraft.f_91074_.m_6302_());
        // When the team's m_7414_().m_126656_() value is non-negative, objective slot 3 plus that
        // value is looked up. It replaces the slot 1 objective only if one is found there.
        if (team != null && team.m_7414_().m_126656_() >= 0) {
            Objective teamObjective = board.m_83416_(
                    3 + team.m_7414_().m_126656_());
            if (teamObjective != null) objective = teamObjective;
        }
        if (objective == null) return null;

        // Entries with a null name or a name starting with "#" are dropped. At most the last 15
        // entries are kept: 20 entries keep indices 5 to 19.
        List<Score> scores = board.m_83498_(objective).stream()
                .filter(score -> score.m_83405_() != null
                        && !score.m_83405_().startsWith("#"))
                .toList();
        List<Score> visible = scores.subList(Math.max(0, scores.size() - 15), scores.size());
        // The width is the largest of the title width and each "name: score" line width.
        int width2 = minecraft.f_91062_.m_92852_(objective.m_83322_());
        for (Score score : visible) {
            Component name = PlayerTeam.m_83348_(
                    board.m_83500_(score.m_83405_()),
                    Component.m_237113_(score.m_83405_()));
            int lineWidth = minecraft.f_91062_.m_92852_(name)
                    + minecraft.f_91062_.m_92895_(": " + score.m_83400_());
            width2 = Math.max(width2, lineWidth);
        }

        int lineHeight = minecraft.f_91062_.f_92710_;
        int linesHeight = visible.size() * lineHeight;
        // Example with 9 px lines, 6 entries and sh=240: linesHeight is 54 and the bottom is
        // 120+18=138. y1 is then 138-54-9-3=72 and the box height is 54+9+6=69, one extra line for
        // the title plus padding.
        int bottom = height / 2 + linesHeight / 3;
        int x1 = Math.max(0, width - width2 - 7);
        int y1 = Math.max(0, bottom - linesHeight - lineHeight - 3);
        int boxWidth = Math.min(width, width2 + 7);
        return new Box(x1, y1, boxWidth, linesHeight + lineHeight + 6);
    }

    /** Adds a request only when both dimensions are positive. */
    private static void request(List<Request> out, String id, int width, int height,
                                int anchorX, int anchorY, int priority) {
        // A zero or negative size drops the request silently, so callers can pass measured sizes
        // without checking them first.
        if (width > 0 && height > 0) out.add(new Request(id,
                new Box(anchorX, anchorY, width, height), priority));
    }

    /**
     * Converts the x/y/width/height box into the edge-based Rect the bridge expects.
     */
    private static void reserve(Box occupied) {
        ChampionsCoreHudLayoutBridge.reserve(new ChampionsPanelPolicy.Rect(
                occupied.x(), occupied.y(), occupied.x() + occupied.width(),
                occupied.y() + occupied.height()));
    }

    public static Box placeLate(String id, int width, int height, int anchorX, int anchorY) {
        // Integer.MIN_VALUE as the minimum left edge means any placed x is accepted.
        return placeLate(id, width, height, anchorX, anchorY, Integer.MIN_VALUE);
    }

    /**
     * Reserves a late surface if it still fits in the current frame and its
     * placed x is at least {@code esquerdaMin}.
     */
    public static Box placeLate(String id, int width, int height, int anchorX, int anchorY,
                                int esquerdaMin) {
        // Refused when the HUD is hidden or 128 slots already exist. Calling again with the same
        // id in one frame returns the box already given, but only if it still satisfies
        // esquerdaMin.
        if (!ChampionsOverlayFrame.visible() || slots.size() >= 128) return null;
        Box current = slots.get(id);
        if (current != null) return current.x() >= esquerdaMin ? current : null;
        Minecraft mc = Minecraft.m_91087_();
        ArrayList<Box> occupied = new ArrayList<>(frameAreas);
        occupied.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        // Placed against this frame's areas and the bridge's frame reservations, starting from the
        // given anchor. The box is recorded in tardiosJogo so the next frame's event obstacles
        // include it.
        Box placed = OverlayPacking.place(mc.m_91268_().m_85445_(),
                mc.m_91268_().m_85446_(),
                new Box(anchorX, anchorY, width, height), occupied);
        if (placed == null || placed.x() < esquerdaMin) return null;
        slots.put(id, placed);
        frameAreas.add(placed);
        reserve(placed);
        tardiosJogo.add(placed);
        return placed;
    }

    /**
     * Reserves exactly the given rectangle, or nothing when it leaves the
     * screen margins or overlaps an existing area.
     */
    public static Box placeExact(String id, int width, int height, int x, int y) {
        if (!ChampionsOverlayFrame.visible() || slots.size() >= 128) return null;
        Box existing = slots.get(id);
        if (existing != null) {
            // An existing box is returned only when it matches the requested rectangle exactly. A
            // different request for the same id returns null rather than moving the box.
            return existing.x() == x && existing.y() == y
                    && existing.width() == width && existing.height() == height
                    ? existing : null;
        }
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // An 8 px margin is enforced on every edge. With sw=400, x=8 and width 384 pass, while
        // width 385 fails.
        if (width <= 0 || height <= 0 || x < 8 || y < 8
                || x + width > sw - 8 || y + height > sh - 8) return null;
        Box exact = new Box(x, y, width, height);
        ArrayList<Box> occupied = new ArrayList<>(frameAreas);
        occupied.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        // Any overlap with an area already taken rejects the rectangle. It is never shifted to
        // find room.
        if (occupied.stream().anyMatch(exact::overlaps)) return null;
        slots.put(id, exact);
        frameAreas.add(exact);
        reserve(exact);
        tardiosJogo.add(exact);
        return exact;
    }

    public static boolean visible() {
        Minecraft mc = Minecraft.m_91087_();
        // Combines the packer's base test on player, option flags and open screen with the
        // cinematic and tab-list gates. prepare, slot and every late placer go through it.
        return OverlayPacking.visible(
                mc.f_91074_ != null,
                mc.f_91066_.f_92062_,
                mc.f_91066_.f_92063_,
                mc.f_91080_ != null
        ) && !ChampionsCinematicClientState.isLocalHudHidden() && !TabListGate.hidesHud();
    }

    /** Area around the crosshair, centered on the reticle when one is drawn. */
    public static Box aimBox(int width, int height) {
        // Without a reticle the box is centered on the screen. Every edge is clamped to the
        // screen, and width and height stay at least 1.
        float[] reticle = ChampionsCrosshair.reticle();
        int centerX = reticle == null ? width / 2 : Math.round(reticle[0]);
        int centerY = reticle == null ? height / 2 : Math.round(reticle[1]);
        int x1 = Math.max(0, centerX - AIM_HALF);
        int y1 = Math.max(0, centerY - AIM_HALF);
        /* The custom reticle extends further to the right. */
        int rightMargin = reticle == null ? AIM_HALF : AIM_RIGHT;
        int x2 = Math.min(width, centerX + rightMargin);
        int y2 = Math.min(height, centerY + AIM_HALF);
        return new Box(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
    }

    /** Published slot for the given id, or null when the HUD is hidden. */
    public static Box slot(String id) {
        return visible() ? slots.get(id) : null;
    }

    /**
     * Coloca um carimbo na pilha do centro-topo e o reserva no quadro atual.
     */
    public static Box placeTopo(String id, int w, int h) {
        if (!ChampionsOverlayFrame.visible() || w <= 0 || h <= 0) return null;
        /* A mesma chave devolve a caixa já dada neste quadro. */
        Box existing = slots.get("topo:" + id);
        if (existing != null) return existing;
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        ArrayList<Box> occupied = new ArrayList<>(frameAreas);
        occupied.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        /* Obstáculos sem as caixas da própria pilha e sem chat/hotbar. */
        List<Box> avoid = TopoCentroPilha.sem(
                TopoCentroPilha.sem(occupied, topoBoxes), topoLivres);
        // The aim box sets how far down the stack may extend below TOPO_Y.
        int vAltMax = TopoCentroPilha.limiteAbaixoDaMira(aimBox(sw, sh), sh);
        var outcome = TOPO.pedir(id, w, h, sw, sh, TOPO_Y, vAltMax, avoid,
                System.currentTimeMillis());
        Box slot = outcome.box();
        if (slot == null) return null;
        slots.put("topo:" + id, slot);
        // When the set already holds an equal box, such as one carried over from the previous
        // frame and already reserved in prepare, it is not added or reserved again.
        if (topoBoxes.add(slot)) {
            frameAreas.add(slot);
            reserve(slot);
            tardiosJogo.add(slot);
        }
        return slot;
    }

    public static Box placeEvento(String id, int w, int h, int cantoX, int cantoY,
                                  EventoHudLugar.Direcao direcao, int gap, boolean esquerdaDisponivel) {
        return placeEvento(id, w, h, cantoX, cantoY, direcao, gap, esquerdaDisponivel, false);
    }

    /**
     * Coloca um aviso de evento numa área livre a partir do canto dado. Fora do
     * jogo a caixa pedida é devolvida sem reserva, a menos que o HUD esteja oculto.
     */
    public static Box placeEvento(String id, int w, int h, int cantoX, int cantoY,
                                  EventoHudLugar.Direcao direcao, int gap, boolean esquerdaDisponivel,
                                  boolean ignoreMira) {
        if (w <= 0 || h <= 0) return null;
        Minecraft mc = Minecraft.m_91087_();
        // Outside the game view the requested box is returned unplaced and unreserved. The caller
        // can still draw in a menu unless the tab list or a cinematic hides the HUD.
        if (!jogoNaTela()) {
            return TabListGate.hidesHud()
                    || ChampionsCinematicClientState.isLocalHudHidden()
                    ? null : new Box(cantoX, cantoY, w, h);
        }
        String chave = "evento:" + id;
        Box existing = slots.get(chave);
        // A box under the same key is reused only at the same size. A different size falls through
        // and is placed again under that key. Unlike the other placers, the 128 cap is checked
        // after this reuse test.
        if (existing != null && existing.width() == w && existing.height() == h) return existing;
        if (slots.size() >= 128) return null;

        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // With ignoreMira, only obstacles equal to the current aim box are removed, so an event
        // may cover the crosshair area.
        List<Box> obstaculos = obstaculosEvento(false);
        if (ignoreMira) {
            Box mira = aimBox(sw, sh);
            obstaculos.removeIf(o -> o.equals(mira));
        }
        Box slot = EventoHudLugar.livre(sw, sh, new Box(cantoX, cantoY, w, h),
                direcao, gap, esquerdaDisponivel, obstaculos);
        if (slot == null) return null;
        slots.put(chave, slot);
        frameAreas.add(slot);
        // Event boxes are tracked in eventoBoxes, not in tardiosJogo, so they are not carried into
        // the next frame's event obstacles.
        eventoBoxes.add(slot);
        reserve(slot);
        return slot;
    }

    /**
     * Y abaixo do qual o topo fica livre na faixa horizontal [esquerda, direita):
     * fundo do toast do vanilla e dos ícones de efeito que a cruzam, ou 0.
     */
    public static int fundoDosCantos(int sw, int esquerda, int direita) {
        int fundo = 0;
        Box toast = VanillaToastArea.area(sw);
        // The toast counts when it crosses the band widened by 4 px on each side. The result is
        // the toast's bottom edge.
        if (toast != null && toast.x() < direita + 4 && toast.x() + toast.width() + 4 > esquerda)
            fundo = Math.max(fundo, toast.y() + toast.height());
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            int effects = 0;
            for (MobEffectInstance e : mc.f_91074_.m_21220_()) if (e.m_19575_()) effects++;
            int effStartX = Math.max(0, sw - effects * 25 - 3);
            // Example: with sw=400 and 2 counted effects, effStartX is 347. A band whose right
            // edge is 345 still counts because 347 < 349, and it gets 52.
            if (effects > 0 && effStartX < direita + 4) fundo = Math.max(fundo, 52);
        }
        return fundo;
    }

    /** Se a caixa cruza o painel do chat enquanto o chat está aberto. */
    public static boolean cruzaChatAberto(Box alvo) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a chat screen counts as open chat. A null box always returns false.
        if (alvo == null || !(mc.f_91080_ instanceof ChatScreen)) return false;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        double gs = mc.f_91066_.m_232110_().m_231551_();
        int w = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * gs) + 12;
        int h = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * gs) + 42;
        return EventoHudLugar.cruza(alvo,
                new Box(0, Math.max(0, sh - h), Math.min(sw, w), Math.min(sh, h)));
    }

    /** Jogo visível: HUD não oculto e sem tela aberta além do chat. */
    static boolean jogoNaTela() {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike visible, an open chat screen still counts as the game being on screen.
        return mc.f_91074_ != null && !mc.f_91066_.f_92062_ && !mc.f_91066_.f_92063_
                && !ChampionsCinematicClientState.isLocalHudHidden()
                && !TabListGate.hidesHud()
                && (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen);
    }

    /** Reserva uma caixa de evento no quadro atual. */
    static void reservaEvento(Box box) {
        // Ignored while the HUD is hidden. Adding the same box twice reserves it once; the slots
        // map is not touched.
        if (box == null || !visible()) return;
        if (eventoBoxes.add(box)) {
            frameAreas.add(box);
            reserve(box);
        }
    }

    /**
     * Áreas a evitar por eventos: reservas deste quadro, último plano do núcleo
     * e tardios do quadro anterior. Com o chat aberto, e sem {@code excluiTopo},
     * somam-se as superfícies do vanilla; com {@code excluiTopo}, chat e hotbar
     * reservados saem da lista.
     */
    static List<Box> obstaculosEvento(boolean excluiTopo) {
        Minecraft mc = Minecraft.m_91087_();
        ArrayList<Box> obstaculos = new ArrayList<>(frameAreas);
        obstaculos.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        // The bridge's last full plan and the previous frame's late boxes are included, so an
        // event avoids surfaces that have not claimed their room yet this frame.
        obstaculos.addAll(ChampionsCoreHudLayoutBridge.lastPlanAll());
        obstaculos.addAll(tardiosAnteriores);
        // With a chat screen open and excluiTopo false, the vanilla surfaces and the sidebar are
        // rebuilt here with the same geometry prepare uses.
        if (mc.f_91080_ instanceof ChatScreen && !excluiTopo) {
            int sw = mc.m_91268_().m_85445_();
            int sh = mc.m_91268_().m_85446_();
            double gs = mc.f_91066_.m_232110_().m_231551_();
            int w = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * gs) + 12;
            int h = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * gs) + 42;
            obstaculos.add(new Box(0, Math.max(0, sh - h), Math.min(sw, w), Math.min(sh, h)));
            obstaculos.add(ChampionsHotbarLayout.reservation(sw, sh));
            Box barraPlaneta = PlanetBossBar.area(sw);
            if (barraPlaneta != null) obstaculos.add(barraPlaneta);
            Box toast = VanillaToastArea.area(sw);
            if (toast != null) obstaculos.add(toast);
            int effects = 0;
            if (mc.f_91074_ != null) {
                for (MobEffectInstance e : mc.f_91074_.m_21220_()) if (e.m_19575_()) effects++;
            }
            if (effects > 0) {
                obstaculos.add(new Box(Math.max(0, sw - effects * 25 - 3), 0,
                        Math.min(sw, effects * 25 + 3), 52));
            }
            Box placar = placarLateral(mc, sw, sh);
            if (placar != null) obstaculos.add(placar);
        }
        // Removes entries equal to this frame's chat or hotbar reservations, mirroring what
        // placeTopo leaves out.
        if (excluiTopo) obstaculos.removeIf(topoLivres::contains);
        return obstaculos;
    }

    /** Ao sair do mundo, descarta a pilha do topo. */
    @SubscribeEvent
    public static void sairDoMundo(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing these keeps a stack from one world from reserving space in the next.
        // tardiosJogo and tardiosAnteriores are left as they are.
        TOPO.limpar();
        topoAnterior = List.of();
        topoBoxes.clear();
    }
}
