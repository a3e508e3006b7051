/*
 * Client-side flight HUD: a slanted ramp of level bars, the current level name, and an optional
 * chip that shows a key prompt, a no-ki warning or a tutorial hint. Each game tick, tick() reads
 * the flight state, the config limits and the key readings. From these it works out the level, the
 * gauge target, which chip to request and the fade values, saving the previous values first. Each
 * frame, pedido() reserves a box through overlay packing. render() then smooths the gauge, stamps
 * the moments when bars fill, snapshots everything into the shared Vista through montar(), and
 * calls desenhar() inside the slot it was given. All state is static and shared by these entry
 * points, and limpar() puts it back to its starting values.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsKeyLabels;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the client event bus, so render() runs after each GUI render pass.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooHud {

    /**
     * Used both as the id when requesting space and as the key when looking up the assigned slot,
     * so the two must match.
     */
    public static final String AREA = "voo_hud";
    public static final int PRIORIDADE = 80;

    /**
     * Plate height. The next constants are the left padding, the right padding, the gap after the
     * ramp (also used as the gap above other overlays) and the corner cut of the outline ring.
     */
    static final int ALTURA = 15;
    static final int PAD = 5;
    static final int PAD_D = 6;
    static final int VAO = 5;
    static final int CORTE = 4;

    /**
     * Bar geometry in GUI units. Each bar is BAR_W wide and starts BAR_PASSO to the right of the
     * previous one. The tallest bar leans INCLINA to the right, and bars sit BAR_BASE above the
     * plate bottom. BAR_H is indexed by bar 0..3.
     */
    static final float BAR_W = 4f;
    static final float BAR_PASSO = 6f;
    static final float INCLINA = 2.2f;
    static final float BAR_BASE = 2f;
    static final float[] BAR_H = {4.5f, 6.5f, 8.5f, 11f};

    /**
     * BASE is the distance from the screen bottom to the plate bottom before any push-up. DESLIZE
     * is how far the plate and chip slide while fading in.
     */
    static final int CHIP_PAD = 4;
    static final int CHIP_GAP = 3;
    static final int DESLIZE = 3;
    static final int BASE = 76;

    /**
     * One colour per level and bar index, 0 (cruise) to 3 (hyper).
     */
    static final int[] COR = {0xA9C3D0, 0x63D4FF, 0xEBC568, 0xFF7046};
    static final int HIPER_QUENTE = 0xFFB25C;
    static final int BRANCO_QUENTE = 0xFFF1DE;
    static final int BRANCO = 0xF4FAFF;
    static final int TINTA = 0x09121A;
    static final int TECLA = 0x2B4253;
    static final int SEM_KI_COR = 0xFF6B5E;
    static final int DICA_COR = 0x94CFE2;

    /**
     * Alpha steps per tick. ENTRA fades in within 4 ticks, SAI fades out in about 15, and
     * SAI_REACAO fades out in 3 when a reaction lock holds.
     */
    static final float ENTRA = 0.25f;
    static final float SAI = 0.07f;
    static final float SAI_REACAO = 0.34f;
    static final float CHIP_ENTRA = 0.30f;
    static final float CHIP_SAI = 0.14f;

    /**
     * Tick counts: how long a no-ki warning lasts, how many times a key prompt may be counted, how
     * long a prompt stays up, how long forward cruise must last before the boost prompt, and how
     * long prompts wait after a level rise.
     */
    static final int SEM_KI_TICKS = 30;
    static final int TECLA_VEZES = 6;
    static final int TECLA_MAX = 70;
    static final int CRUZEIRO_ESPERA = 20;
    static final int ASSENTA = 12;

    /**
     * Animation lengths in ticks, compared against elapsed times in Vista.
     */
    static final float ROLA = 6f;
    static final float BRILHO = 9f;
    static final float ECO = 10f;
    static final float ECO_HIPER = 13f;
    static final float LAMPEJO = 8f;
    static final float CHEIO = 6f;
    static final float ESTOURO = 10f;
    static final float TREME = 9f;

    /**
     * Each value with an Ant twin keeps its previous-tick value, so frames can interpolate between
     * the two with the partial tick.
     */
    private static float alfa;
    private static float alfaAnt;
    private static float chipAlfa;
    private static float chipAlfaAnt;
    private static int nivel;
    private static int nivelAnt = 0;
    private static int niveis = 4;
    private static int relogio;
    /**
     * Level before the last change, or -1 when there is none to animate from.
     */
    private static int nivelDe = -1;
    private static boolean subiu;
    private static boolean carga;
    /**
     * Tick stamps of the last level change and the last no-ki event. The value -1e9 puts them so
     * far in the past that no animation runs.
     */
    private static double trocaT = -1e9;
    private static double semKiT = -1e9;
    private static double alvo;
    private static double alvoAnt;
    private static Tecla contexto = Tecla.NADA;
    private static int contextoTicks;
    private static boolean contextoMostra;
    private static int semKiTick = -100;
    private static int ticksVoando;
    private static int ticksVertical;
    private static int ticksCruzeiro;
    /**
     * Tick before which key prompts are held back and chip swaps are hurried. It is set only on a
     * level rise.
     */
    private static int assentaAte = -100;
    /**
     * chip is what is on screen and chipPedido is what tick() wants. A different request fades the
     * current chip out before the new one appears.
     */
    private static String chip;
    private static String chipPedido;

    /**
     * Gauge value smoothed per frame toward the interpolated alvo. Its integer part picks a bar
     * and its fraction is that bar's fill.
     */
    private static double mostrado;
    /**
     * Frame time at which each bar last crossed into full, and whether that bar may trigger again.
     */
    private static final double[] CHEIO_EM = {-1e9, -1e9, -1e9, -1e9};
    private static final boolean[] ARMADO = {true, true, true, true};
    /**
     * System.nanoTime of the previous drawn frame. Zero means there was none, so the next frame
     * snaps the gauge instead of easing it.
     */
    private static long ultimoQuadro;

    /**
     * Hint rotation and visibility state, both driven only from tick() and reset with the flight
     * state.
     */
    private static final VooSensacao.Dicas DICAS = new VooSensacao.Dicas();
    private static final VooSensacao.Atencao ATENCAO = new VooSensacao.Atencao();

    /**
     * The single Vista that montar() overwrites on every call, so a returned view is only good
     * until the next call.
     */
    private static final Vista VISTA = new Vista();

    /**
     * When true, render() draws nothing. It is volatile so that a write from another thread is
     * seen by the render thread.
     */
    public static volatile boolean ocultoNaAuditoria;
    private static boolean avisou;

    private VooHud() {
    }

    static boolean ligado() {
        return ConfigManager.getUserConfig().getVooHud();
    }

    static boolean dicasLigadas() {
        return ConfigManager.getUserConfig().getVooDicas();
    }

    /**
     * The previous values are copied before anything changes, so frame interpolation always runs
     * from the last tick to this one. When not flying, the flight counters and hints are cleared
     * and only the fade-out and chip fade continue.
     */
    static void tick(Minecraft mc, LocalPlayer eu, boolean voando, List<VooFisica.Evento> eventos,
                     VooFisica.Maximas M) {
        relogio++;
        alfaAnt = alfa;
        alvoAnt = alvo;
        nivelAnt = nivel;
        chipAlfaAnt = chipAlfa;

        boolean reacao = VooCliente.reacaoPrende(eu);
        // pode gates chip requests, hints and fade-in. Without it the HUD can only fade out.
        boolean pode = voando && ligado() && mc.m_91288_() == eu && !VooCliente.outraCamera() && !reacao;

        if (!voando) {
            contextoTicks = 0;
            ticksCruzeiro = 0;
            ticksVertical = 0;
            ticksVoando = 0;
            contexto = Tecla.NADA;
            contextoMostra = false;
            assentaAte = -100;
            carga = false;
            DICAS.largar();
            ATENCAO.reset();
            chipPedido = null;
            // Faster fade when the reaction lock holds, so the HUD gets out of the way quickly.
            alfa = Math.max(0f, alfa - (reacao ? SAI_REACAO : SAI));
            chipTick();
            return;
        }
        ticksVoando++;

        VooFisica.Estado E = VooCliente.E;
        VooFisica.Entrada in = VooCliente.ultima;
        CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();

        String modo = VooConta.hiperModo(VooCliente.opcaoHiperModo(), cfg.hiperEnabled());
        // The level is clamped to the configured count. With boost or hyper disabled, a higher
        // state reading can then never index past the bars shown.
        niveis = VooSensacao.niveis(cfg.boostEnabled(), !"desligado".equals(modo));
        nivel = Math.min(niveis - 1,
                VooSensacao.nivel(E.boost.fase, E.boost.sup, E.boost.hiper));
        // Hyper charging is shown as a pulsing ring, and only while a fourth bar exists that is
        // not yet the current level.
        carga = niveis > 3 && nivel < 3 && E.boost.hiperCarga >= 0;

        double vel = VooFisica.V.len(E.vet);
        // Gauge target in bar units. barra() fills bar i by clamp(alvo - i, 0, 1), so 2.5 means
        // bars 0 and 1 are full and bar 2 is half full.
        alvo = VooSensacao.medidor(vel, new double[]{M.normal(), M.boost(), M.sup(), M.hiper()}, niveis);

        boolean auto = "auto".equals(modo) && nivel == 2;
        if (auto) {
            // In auto mode at supersonic, the hyper bar fills as super time builds up. At
            // ticksSuper 20 the floor is 3 + 0.5 * 0.999 = 3.4995, and the 0.999 factor keeps it
            // below 4.
            alvo = Math.max(alvo, 3 + VooSensacao.clamp(E.boost.ticksSuper / 40.0, 0, 1) * 0.999);
        }

        // On the first flying tick there is nothing to animate from, so the baseline is aligned
        // and no transition is recorded.
        if (ticksVoando == 1) {
            alvoAnt = alvo;
            nivelAnt = nivel;
            nivelDe = -1;
            trocaT = -1e9;
        } else if (nivel != nivelAnt) {
            nivelDe = nivelAnt;
            trocaT = relogio - 1;
            subiu = nivel > nivelAnt;
            assentaAte = subiu ? relogio + ASSENTA : -100;
        }

        // Events that should call attention to the HUD. The visibility logic in ATENCAO receives
        // them.
        boolean evento = ticksVoando == 1 || E.boost.hiperCarga >= 0;
        Map<String, Integer> vistas = ConfigManager.getUserConfig().getVooDicasVistas();
        boolean mudou = false;
        for (VooFisica.Evento e : eventos) {
            switch (e.tipo()) {
                // Actually using boost or hyper counts toward the prompt limit, so players who
                // already know the key stop seeing it.
                case "IGNICAO" -> mudou |= conta(vistas, "tecla_boost");
                case "HIPER" -> mudou |= conta(vistas, "tecla_hiper");
                case "SEM_KI" -> {
                    semKiTick = relogio;
                    semKiT = relogio - 1;
                    evento = true;
                }
                case "FREIO", "BARREIRA" -> evento = true;
                default -> {
                }
            }
        }

        VooTeclas.Leitura t = VooTeclas.doTick();
        // The hyper prompt may appear 5 ticks before the recharge ends. For example, with hiperFim
        // 100 and hiperRecarga 60 it is allowed from tick 155.
        boolean recargaOk = E.tick + 5 - E.boost.hiperFim >= in.hiperRecarga;
        // Counts consecutive ticks of holding forward at fast cruise, and resets on any break.
        ticksCruzeiro = nivel == 0 && t.w() && E.rapido ? ticksCruzeiro + 1 : 0;

        Tecla oferta = Tecla.NADA;
        // Prompts appear only when there is more than one level, no hyper charge is running and ki
        // allows it. Hyper is prompted only in "toque" mode.
        if (niveis > 1 && E.boost.hiperCarga < 0 && in.kiOk) {
            if (nivel == 0 && ticksCruzeiro >= CRUZEIRO_ESPERA && !in.bloqueado && in.boostAtivo) {
                oferta = Tecla.BOOST;
            } else if (nivel == 2 && "toque".equals(modo) && recargaOk) {
                oferta = Tecla.HIPER;
            }
        }

        boolean assenta = relogio < assentaAte;
        // A new offer restarts the timer and is shown only while its seen count is under
        // TECLA_VEZES. Each showing counts once. A standing offer hides after TECLA_MAX ticks, but
        // its timer does not advance during the settle window.
        if (oferta != contexto) {
            contexto = oferta;
            contextoTicks = 0;
            String id = oferta == Tecla.BOOST ? "tecla_boost" : "tecla_hiper";
            contextoMostra = oferta != Tecla.NADA && vistas.getOrDefault(id, 0) < TECLA_VEZES;
            if (contextoMostra) {
                mudou |= conta(vistas, id);
            }
        } else if (oferta != Tecla.NADA && !assenta && ++contextoTicks > TECLA_MAX) {
            contextoMostra = false;
        }

        // Chip priority is a no-ki warning, then a key prompt, then a hint. The id prefix picks
        // the chip content, and a ":boost" or ":hiper" suffix also makes barra() highlight bar 1
        // or bar 3.
        boolean semKi = niveis > 1 && relogio - semKiTick < SEM_KI_TICKS;
        String pedido = null;
        if (semKi) {
            pedido = "semki:" + (nivel == 0 ? "boost" : "hiper");
        } else if (contextoMostra && !assenta) {
            pedido = "tecla:" + (contexto == Tecla.BOOST ? "boost" : "hiper");
        }
        if (dicasLigadas() && pode) {
            // The last argument lets a new hint be chosen only when no warning or prompt already
            // wants the chip.
            mudou |= dicas(t, eventos, vistas, E, M, vel, in.dashAtivo, pedido == null);
        } else {
            DICAS.largar();
        }
        if (pedido == null && DICAS.atual() != null) {
            pedido = "dica:" + DICAS.atual();
        }
        // The user config is saved at most once per tick, and only when some seen count changed.
        if (mudou) {
            ConfigManager.saveGeneralUserConfig();
        }

        chipPedido = pode ? pedido : null;
        boolean ver = pode && ATENCAO.tick(alvo, nivel, evento, chipPedido != null);
        // Fading in requires both pode and the attention decision. Otherwise the HUD fades out at
        // the normal or the reaction rate.
        alfa = ver ? Math.min(1f, alfa + ENTRA)
                : Math.max(0f, alfa - (reacao ? SAI_REACAO : SAI));

        chipTick();
    }

    /**
     * Swaps chips by fading the current one fully out first. Urgent swaps (a no-ki request or the
     * settle window) drop 0.5 per tick, so they take 2 ticks instead of about 8. A new chip starts
     * with both alphas at zero, so interpolation does not flash the old value.
     */
    private static void chipTick() {
        if (chip != null && !chip.equals(chipPedido)) {
            boolean urgente = (chipPedido != null && chipPedido.startsWith("semki:"))
                    || relogio < assentaAte;
            chipAlfa = Math.max(0f, chipAlfa - (urgente ? 0.5f : CHIP_SAI));
            if (chipAlfa > 0f) {
                return;
            }
            chip = null;
        }
        if (chip == null && chipPedido != null) {
            chip = chipPedido;
            chipAlfaAnt = chipAlfa = 0f;
        }
        if (chip != null) {
            chipAlfa = Math.min(1f, chipAlfa + CHIP_ENTRA);
        }
    }

    /**
     * Raises a seen count by one, stopping at TECLA_VEZES. Returns whether the map changed, so the
     * caller knows to save.
     */
    private static boolean conta(Map<String, Integer> vistas, String id) {
        int v = vistas.getOrDefault(id, 0);
        if (v >= TECLA_VEZES) {
            return false;
        }
        vistas.put(id, v + 1);
        return true;
    }

    /**
     * Marks hints as learned from this tick's events and held keys, then offers candidate hints to
     * DICAS and counts the one it shows. Returns whether any seen count changed.
     */
    private static boolean dicas(VooTeclas.Leitura t, List<VooFisica.Evento> eventos,
                                 Map<String, Integer> vistas, VooFisica.Estado E, VooFisica.Maximas M,
                                 double vel, boolean dashAtivo, boolean livre) {
        Set<String> feito = new HashSet<>();
        for (VooFisica.Evento e : eventos) {
            switch (e.tipo()) {
                case "FREIO" -> feito.add("freio");
                case "ASCENSAO", "ASCENSAO_PREPARO" -> feito.add("ascensao");
                // A turn-around acrobatic counts as the brake hint, because that hint's chip also
                // shows the double-tap turn.
                case "ACRO" -> feito.add("virada".equals(e.acro()) ? "freio" : "acrobacias");
                case "GIRO_E", "GIRO_D" -> feito.add("acrobacias");
                case "DASH" -> feito.add("dash");
                default -> {
                }
            }
        }
        boolean move = t.w() || t.a() || t.d() || t.s();
        // The climb hint counts as learned after 8 consecutive ticks of holding a vertical key
        // while moving.
        ticksVertical = (t.espaco() || t.shift()) && move ? ticksVertical + 1 : 0;
        if (ticksVertical >= 8) {
            feito.add("subir");
        }

        // Hints for things the player already did are marked as fully seen
        boolean mudou = false;
        for (String id : feito) {
            if (vistas.getOrDefault(id, 0) < 3) {
                vistas.put(id, 3);
                mudou = true;
            }
        }

        List<String> eleg = new ArrayList<>();
        // Candidates are gathered only at cruise level, while moving and with the chip free.
        // Flight time thresholds space them out: 20, 60, 200 and 300 ticks.
        if (livre && move && nivel == 0) {
            if (!E.rapido && ticksVoando > 20 && vel < M.normal() * 0.9
                    && vel > M.normal() * 0.15) {
                eleg.add("subir");
            }
            if (E.rapido && ticksVoando > 60) {
                eleg.add("freio");
            }
            if (E.rapido && ticksVoando > 200) {
                eleg.add("acrobacias");
            }
            if (E.rapido && ticksVoando > 300 && dashAtivo && !KeyBinds.DASH_KEY.m_90862_()) {
                eleg.add("dash");
            }
        }
        // DICAS chooses among the candidates using the seen counts and this tick's learned set. A
        // returned id has just been shown, so its count goes up.
        String nova = DICAS.tick(eleg, id -> vistas.getOrDefault(id, 0), feito);
        if (nova != null) {
            vistas.merge(nova, 1, Integer::sum);
            mudou = true;
        }
        return mudou;
    }

    /**
     * Returns the HUD to its starting values, clearing hints and the bar-full stamps. relogio,
     * niveis and the logged-failure flag are left unchanged.
     */
    static void limpar() {
        alfa = alfaAnt = chipAlfa = chipAlfaAnt = 0f;
        nivel = nivelAnt = 0;
        nivelDe = -1;
        carga = subiu = false;
        trocaT = semKiT = -1e9;
        mostrado = alvo = alvoAnt = 0;
        contexto = Tecla.NADA;
        contextoTicks = ticksCruzeiro = ticksVertical = ticksVoando = 0;
        contextoMostra = false;
        assentaAte = semKiTick = -100;
        chip = chipPedido = null;
        ultimoQuadro = 0;
        Arrays.fill(CHEIO_EM, -1e9);
        Arrays.fill(ARMADO, true);
        DICAS.largar();
        ATENCAO.reset();
    }

    enum Tecla { NADA, BOOST, HIPER }

    /**
     * Per-frame snapshot passed to desenhar(). Times (troca, recusa, cheio) are elapsed ticks
     * since the event, and a default of 1e9 means no animation is running. a and ca are the plate
     * and chip alpha, and de is the previous level or -1.
     */
    public static final class Vista {

        public float a = 1f;
        public float ca;
        public String chip;
        public int nivel;
        public int niveis = 4;
        public int de = -1;
        public double fill;
        public double troca = 1e9;
        public double T;
        public double recusa = 1e9;
        public boolean subiu;
        public boolean carga;
        public boolean reduzido;
        public boolean semClarao;
        public final double[] cheio = {1e9, 1e9, 1e9, 1e9};
    }

    /**
     * T lags one tick behind relogio so it lines up with the previous-to-current interpolation.
     * Each elapsed time is T minus a stamp. For example, a bar that filled at T 40.2 gives cheio
     * 1.5 at T 41.7.
     */
    private static Vista montar(float pt) {
        Vista v = VISTA;
        double T = relogio - 1 + pt;
        v.a = alfaAnt + (alfa - alfaAnt) * pt;
        v.ca = chipAlfaAnt + (chipAlfa - chipAlfaAnt) * pt;
        v.chip = chip;
        v.nivel = nivel;
        v.niveis = niveis;
        v.de = nivelDe;
        v.fill = mostrado;
        v.troca = T - trocaT;
        v.T = T;
        v.recusa = T - semKiT;
        v.subiu = subiu;
        v.carga = carga;
        v.reduzido = reduzido();
        v.semClarao = v.reduzido || semClarao();
        for (int i = 0; i < 4; i++) {
            v.cheio[i] = T - CHEIO_EM[i];
        }
        return v;
    }

    /**
     * A failing config read falls back to full motion instead of breaking the frame.
     */
    private static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Reads a client option and falls back to false if the read throws. When true, flashes are
     * dimmed to 40%.
     */
    private static boolean semClarao() {
        try {
            return Minecraft.m_91087_().f_91066_.m_231935_().m_231551_();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Reserves the plate-plus-chip box, or returns null while fully faded so no space is held. The
     * plate is centred by its own width, so the chip extends to the right. With h 240, fundo is
     * 164 and the box spans y 149..164.
     */
    public static OverlayPacking.Request pedido(int w, int h, List<OverlayPacking.Request> antes) {
        if (alfa <= 0f && alfaAnt <= 0f) {
            return null;
        }
        try {
            Font font = Minecraft.m_91087_().f_91062_;
            Vista v = montar(Minecraft.m_91087_().m_91296_());
            int pw = larguraPlaca(font, v);
            int bw = pw + (v.chip != null ? CHIP_GAP + larguraChip(font, v.chip) : 0);
            int bh = ALTURA;
            int x = (w - pw) / 2;
            int fundo = h - BASE;
            if (antes != null) {
                // Push the box above overlapping combat overlays, a few passes at most
                for (int i = 0; i < 3; i++) {
                    boolean moveu = false;
                    OverlayPacking.Box eu = new OverlayPacking.Box(x, fundo - bh, bw, bh);
                    for (OverlayPacking.Request r : antes) {
                        if (("combat_status".equals(r.id())
                                || "beam_clash".equals(r.id()))
                                && r.preferred().overlaps(eu)) {
                            fundo = r.preferred().y() - VAO;
                            moveu = true;
                        }
                    }
                    if (!moveu) {
                        break;
                    }
                }
            }
            return new OverlayPacking.Request(AREA, new OverlayPacking.Box(x,
                    Math.max(8, fundo - bh), bw, bh), PRIORIDADE);
        } catch (RuntimeException ex) {
            falhou(ex);
            return null;
        }
    }

    /**
     * Logs only the first failure, so a fault that repeats every frame does not flood the log.
     */
    private static void falhou(RuntimeException ex) {
        if (avisou) {
            return;
        }
        avisou = true;
        LogUtil.error(Env.CLIENT, "v1.1.1: the flight HUD failed: {}", ex.toString());
    }

    /**
     * Index clamped to 0..3.
     */
    static float alturaBarra(int i) {
        return BAR_H[Math.max(0, Math.min(3, i))];
    }

    /**
     * Slant proportional to height, so every bar leans at the same angle. The tallest bar (11)
     * leans 2.2 and the first (4.5) leans 0.9.
     */
    static float inclinacao(float h) {
        return INCLINA * h / BAR_H[3];
    }

    /**
     * Span from the first bar's left edge to the last bar's slanted top corner. For 4 bars it is 3
     * * 6 + 4 + 2.2 = 24.2, which callers round up to 25.
     */
    static float larguraRampa(int n) {
        n = Math.max(1, Math.min(4, n));
        return (n - 1) * BAR_PASSO + BAR_W + inclinacao(alturaBarra(n - 1));
    }

    /**
     * Progress of the level-name roll from 0 to 1 over ROLA ticks. It is 1 when there is no
     * previous level.
     */
    static double rolagem(Vista v) {
        if (v.de < 0 || v.de == v.nivel) {
            return 1;
        }
        return VooSensacao.clamp(v.troca / ROLA, 0, 1);
    }

    /**
     * Cubic ease-out. For example, k 0.5 gives 1 - 0.125 = 0.875.
     */
    static double saida(double k) {
        double u = 1 - VooSensacao.clamp(k, 0, 1);
        return 1 - u * u * u;
    }

    /**
     * Width eases from the old name to the new one at 1.7 times the roll speed. It settles once
     * rolagem reaches about 0.59, roughly 3.5 ticks in, before the text finishes rolling.
     */
    static float larguraNome(Font font, Vista v) {
        float novo = font.m_92852_(nomeDoNivel(v.nivel));
        double k = Math.min(1, rolagem(v) * 1.7);
        if (k >= 1) {
            return novo;
        }
        float velho = font.m_92852_(nomeDoNivel(v.de));
        return (float) (velho + (novo - velho) * saida(k));
    }

    /**
     * Left padding, ramp span rounded up, gap, animated name width and right padding, rounded to
     * whole units. pedido() and desenhar() both use it, so the reserved box and the drawn panel
     * agree.
     */
    public static int larguraPlaca(Font font, Vista v) {
        return Math.round(PAD + (float) Math.ceil(larguraRampa(v.niveis)) + VAO
                + larguraNome(font, v) + PAD_D);
    }

    static int larguraChip(Font font, String id) {
        return CHIP_PAD * 2 + larguraPartes(font, partes(id));
    }

    /**
     * Skips when there is no player, a non-chat screen is open, an options flag is set, or the HUD
     * is hidden externally. It also skips while other HUD gates or fight and cinematic takeovers
     * apply, and when those checks throw.
     */
    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null
                || mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)
                || mc.f_91066_.f_92062_
                || ocultoNaAuditoria) {
            return;
        }
        float pt = event.getPartialTick();
        float a = alfaAnt + (alfa - alfaAnt) * pt;
        if (a <= 0.01f) {
            // Clearing the frame time makes the next visible frame snap the gauge instead of
            // easing from a stale value.
            ultimoQuadro = 0;
            return;
        }
        try {
            if (TabListGate.hidesHud()
                    || FightScreen.takingOver()
                    || ChampionsCinematicClientState.isLocalHudHidden()) {
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot(AREA);
        if (slot == null) {
            return;
        }
        long agora = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a stall does not jump the easing. The value 1
        // marks a snap frame.
        double dt = ultimoQuadro == 0 ? 1 : Math.min(0.1, (agora - ultimoQuadro) / 1e9);
        ultimoQuadro = agora;
        double alvoQ = alvoAnt + (alvo - alvoAnt) * pt;
        double antes = mostrado;
        mostrado = dt >= 1 ? alvoQ : VooSensacao.aproxima(mostrado, alvoQ, 16, dt);
        double T = relogio - 1 + pt;
        // Record when each bar fills up; re-arm once it drops back down
        for (int i = 0; i < 4; i++) {
            double fi = mostrado - i;
            if (ARMADO[i] && fi >= 0.965 && antes - i < 0.965 && dt < 1) {
                CHEIO_EM[i] = T;
                ARMADO[i] = false;
            } else if (fi < 0.8) {
                ARMADO[i] = true;
            }
        }
        try {
            // The plate is drawn against the bottom of the assigned slot.
            desenhar(event.getGuiGraphics(), mc.f_91062_,
                    slot.x(), slot.y() + slot.height() - ALTURA, montar(pt));
        } catch (RuntimeException ex) {
            falhou(ex);
        }
    }

    /**
     * Every HUD text uses the menu theme font.
     */
    private static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    private static Component txt(String s) {
        return Component.m_237113_(s).m_130948_(estilo());
    }

    private static Component tr(String chave, Object... args) {
        return Component.m_237110_(chave, args).m_130948_(estilo());
    }

    /**
     * Translated and uppercased with Locale.ROOT, so casing does not change with the system
     * locale.
     */
    private static Component tag(String chave) {
        return txt(Language.m_128107_().m_6834_(chave).toUpperCase(Locale.ROOT));
    }

    static String tecla(KeyMapping k) {
        return ChampionsKeyLabels.label(k).toUpperCase(Locale.ROOT);
    }

    static String ctrl() {
        return Language.m_128107_().m_6834_("gui.dragonminez.key.modifier.control")
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Hyper uses a fixed label. Any other value, including out-of-range values, falls back to the
     * cruise label.
     */
    static Component nomeDoNivel(int n) {
        return switch (n) {
            case 1 -> tag("gui.dragonminez.voo.hud.nivel.boost");
            case 2 -> tag("gui.dragonminez.voo.hud.nivel.supersonico");
            case 3 -> txt("HIPER");
            default -> tag("gui.dragonminez.voo.hud.nivel.cruzeiro");
        };
    }

    /**
     * Pulse between 0 and 1 at 1.6 cycles per 20 ticks, so one cycle takes 12.5 ticks.
     */
    static float sopro(double T) {
        return (float) (0.5 + 0.5 * Math.sin(T / 20 * Math.PI * 2 * 1.6));
    }

    /**
     * Only hyper pulses, swinging up to 60% toward the warm colour.
     */
    static int corDoNivel(int n, double T) {
        int c = COR[Math.max(0, Math.min(3, n))];
        return n != 3 ? c : mix(c, HIPER_QUENTE, 0.6f * sopro(T));
    }

    /**
     * Both inputs are made opaque for the theme mix and the alpha is stripped again, so the result
     * is plain RGB.
     */
    static int mix(int a, int b, float t) {
        return ChampionsMenuTheme.mix(0xFF000000 | a, 0xFF000000 | b, t) & 0xFFFFFF;
    }

    static int alpha(int c, float a) {
        return ChampionsMenuTheme.alpha(c, a);
    }

    /**
     * Draw order decides what sits on top: ring, panel, gloss, hyper streaks, bars, level name,
     * sweep, echo rings, chip. It is all inside one pose push/pop, so the sub-pixel slide offset
     * applies to every layer.
     */
    public static void desenhar(GuiGraphics g, Font font, int x, int y, Vista v) {
        float a = Math.max(0f, Math.min(1f, v.a));
        if (a <= 0.01f) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // px is one screen pixel in GUI units. Thin lines and fractional offsets are snapped to it
        // so they stay crisp.
        float px = (float) (1.0 / Math.max(1, mc.m_91268_().m_85449_()));
        int pw = larguraPlaca(font, v);
        int n = Math.max(1, Math.min(4, v.niveis));
        int nivel = Math.max(0, Math.min(n - 1, v.nivel));
        boolean hiper = nivel == 3;
        double k = rolagem(v);
        float e = (float) saida(k);

        // The whole part of the fade-in slide goes into iy, and the fraction into a pixel-snapped
        // pose translation.
        float sobe = (1f - a) * DESLIZE;
        int ix = x;
        int iy = y + (int) Math.floor(sobe);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, snap(sobe - (float) Math.floor(sobe), px), 0);

        // Sideways shake for 9 ticks after a no-ki event: 2.5 oscillations damped by (1-u)^2. At u
        // 0.1 it is 1 * 2 * 0.81 = 1.62, which rounds to 2.
        if (!v.reduzido && v.recusa >= 0 && v.recusa < 9) {
            double u = v.recusa / 9;
            ix += (int) Math.round(Math.sin(u * Math.PI * 5) * 2 * (1 - u) * (1 - u));
        }

        int cor = corDoNivel(nivel, v.T);
        // During the roll the panel tint blends from the old level's colour to the new one.
        int tint = k < 1 && v.de >= 0 ? mix(corDoNivel(v.de, v.T), cor, e) : cor;
        // Ticks since rising into hyper. The value 1e9 leaves every burst effect off.
        double estouro = hiper && v.subiu && v.de >= 0 ? v.troca : 1e9;

        if (hiper) {
            float s = sopro(v.T);
            float rimA = 0.30f + 0.40f * s;
            int rimC = mix(COR[3], HIPER_QUENTE, 0.35f + 0.50f * s);
            // For ESTOURO ticks after entering hyper, the rim starts white-hot at full alpha and
            // eases back to its pulse. The rim is about 0.75 units thick, rounded to whole screen
            // pixels and never thinner than one.
            if (estouro < ESTOURO) {
                float u = (float) (estouro / ESTOURO);
                rimC = mix(BRANCO_QUENTE, rimC, u);
                rimA += (1f - rimA) * (1f - u);
            }
            anel(g, ix - 1, iy - 1, pw + 2, ALTURA + 2, CORTE + 1, Math.max(px, Math.round(0.75f / px) * px),
                    alpha(rimC, rimA * a), px);
        } else if (v.carga) {
            float f = (float) (0.5 + 0.5 * Math.sin(v.T * 1.9));
            anel(g, ix - 1, iy - 1, pw + 2, ALTURA + 2, CORTE + 1, Math.max(px, Math.round(0.75f / px) * px),
                    alpha(HIPER_QUENTE, (0.12f + 0.22f * f) * a), px);
        }

        ChampionsMenuTheme.panel(g, ix, iy, pw, ALTURA, tint, a);

        int cx0 = ix + 3;
        int cy0 = iy + 2;
        int cx1 = ix + pw - 3;
        int cy1 = iy + ALTURA - 2;
        g.m_280262_();
        g.m_280588_(ix + 1, iy + 1, ix + pw - 1, iy + ALTURA - 1);
        float brilhoNivel = hiper ? 0.13f + 0.07f * sopro(v.T) : nivel == 0 ? 0.05f : 0.09f;
        float onda = 0;
        // Gloss wave after a level rise, decaying quadratically over ECO ticks and weaker when
        // flashes are dimmed. The gradient end moves from 45% of the width out to the full width
        // at hyper's peak of 0.46. Non-hyper peaks at 0.28, which reaches about 78%.
        if (v.subiu && v.de >= 0 && v.troca >= 0 && v.troca < ECO) {
            float u = (float) (v.troca / ECO);
            onda = (hiper ? 0.46f : 0.28f) * (1 - u) * (1 - u)
                    * (v.semClarao ? 0.4f : 1);
        }
        int corOnda = hiper ? mix(COR[3], HIPER_QUENTE, 0.3f) : mix(cor, BRANCO, 0.10f);
        float fimOnda = ix + pw * (0.45f + 0.55f * onda / 0.46f);
        degrade(g, ix + 1, iy + 1, ix + pw * 0.5f, iy + ALTURA - 1,
                alpha(tint, brilhoNivel * a), alpha(tint, 0));
        if (onda > 0.01f) {
            degrade(g, ix + 1, iy + 1, fimOnda, iy + ALTURA - 1,
                    alpha(corOnda, onda * a), alpha(corOnda, 0));
        }
        g.m_280262_();
        g.m_280618_();

        // Hyper streaks are skipped under reduced motion and kept inside the inner content
        // rectangle.
        if (hiper && !v.reduzido) {
            g.m_280588_(cx0, cy0, cx1, cy1);
            correntes(g, ix, iy, pw, v, estouro, a, px);
            g.m_280262_();
            g.m_280618_();
        }

        float rx = ix + PAD;
        float base = iy + ALTURA - BAR_BASE;
        for (int i = 0; i < n; i++) {
            barra(g, v, i, nivel, rx + i * BAR_PASSO, base, a, px);
        }

        // The name starts after the rounded ramp span. Its clip hides the rolling names as they
        // slide past the panel edge.
        float nx = ix + PAD + (float) Math.ceil(larguraRampa(n)) + VAO;
        float ny = iy + 4;
        g.m_280262_();
        g.m_280588_((int) Math.floor(nx) - 1, iy + 1, ix + pw - 2, iy + ALTURA - 1);
        int corNome = corDoNome(nivel, v, estouro);
        if (k < 1 && v.de >= 0) {
            // The old name slides 9 units away (up on a rise) while the new one comes in from the
            // other side. Under reduced motion both stay in place and only crossfade.
            float dist = v.reduzido ? 0 : 9f;
            float dir = v.subiu ? -1 : 1;
            int corDe = mix(corDoNivel(v.de, v.T), BRANCO, 0.18f);
            texto(g, font, nomeDoNivel(v.de), nx, snap(ny + dir * dist * e, px), alpha(corDe, (1 - e) * a));
            texto(g, font, nomeDoNivel(nivel), nx, snap(ny - dir * dist * (1 - e), px),
                    alpha(corNome, Math.min(1, e * 1.4f) * a));
        } else {
            texto(g, font, nomeDoNivel(nivel), nx, ny, alpha(corNome, a));
        }
        g.m_280262_();
        g.m_280618_();

        if (v.subiu && v.de >= 0 && !v.reduzido && v.troca >= 0 && v.troca < BRILHO) {
            g.m_280588_(cx0, cy0, cx1, cy1);
            brilho(g, ix, iy, pw, (float) (v.troca / BRILHO), hiper ? BRANCO_QUENTE : BRANCO, a);
            g.m_280262_();
            g.m_280618_();
        }
        // A second, smaller echo ring follows 3 ticks later from supersonic upward.
        if (v.subiu && v.de >= 0 && !v.reduzido) {
            int corEco = hiper ? HIPER_QUENTE : COR[nivel];
            float dur = hiper ? ECO_HIPER : ECO;
            float abre = hiper ? 7f : 4.5f;
            eco(g, ix, iy, pw, v.troca, dur, abre, corEco, (hiper ? 0.75f : 0.55f) * a, px);
            if (nivel >= 2) {
                eco(g, ix, iy, pw, v.troca - 3, dur, abre * 0.8f, corEco, (hiper ? 0.5f : 0.35f) * a, px);
            }
        }

        if (v.chip != null && v.ca > 0.01f) {
            // The chip slides in from the left as its alpha rises, and its opacity is the product
            // of the plate and chip alphas.
            desenharChip(g, font, v.chip, ix + pw + CHIP_GAP - Math.round((1 - v.ca) * DESLIZE),
                    iy, a * v.ca, v.T);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * After entering hyper the name starts white-hot and returns to its colour over 15 ticks.
     */
    private static int corDoNome(int nivel, Vista v, double estouro) {
        int c = mix(corDoNivel(nivel, v.T), BRANCO, nivel == 3 ? 0.12f : 0.18f);
        if (estouro < 15.0) {
            c = mix(BRANCO_QUENTE, c, (float) VooSensacao.clamp(estouro / 15.0, 0, 1));
        }
        return c;
    }

    /**
     * Draws bar i in layers: a glow behind the current bar, the empty outline and dark interior,
     * the fill shaded darker at the foot and lighter at the top, a white edge line while partly
     * filled, and the full or level-up flash. After those come the no-ki red blink and an
     * expanding contour on a level rise.
     */
    private static void barra(GuiGraphics g, Vista v, int i, int nivel, float x, float base, float a, float px) {
        float h = alturaBarra(i);
        float s = inclinacao(h);
        boolean hiper = nivel == 3;
        int cor = COR[i];
        if (hiper) {
            cor = mix(cor, HIPER_QUENTE, 0.25f + 0.20f * sopro(v.T - i * 2.5));
        }
        double f = VooSensacao.clamp(v.fill - i, 0, 1);

        String chip = v.chip;
        // Bar targeted by the chip: boost chips point at bar 1 and hyper chips at bar 3. Its
        // outline pulses while a key prompt is shown.
        int alvoChip = chip == null ? -1
                : chip.endsWith(":boost") ? 1
                : chip.endsWith(":hiper") ? 3 : -1;
        float convite = 0;
        if (alvoChip == i && chip.startsWith("tecla:")) {
            convite = v.ca * (float) (0.5 + 0.5 * Math.sin(v.T / 20 * Math.PI * 2 * 1.8));
        }
        boolean carga = v.carga && i == 3;
        if (carga) {
            convite = Math.max(convite, (float) (0.5 + 0.5 * Math.sin(v.T * 2.4)));
        }

        int corContorno = carga ? HIPER_QUENTE : cor;
        if (i == nivel && f > 0.02) {
            float gl = 1;
            // The glow is one unit larger on each side. It shifts left by half its extra slant, so
            // it stays centred on the bar.
            float gh = h + 2 * gl;
            float gs = inclinacao(gh);
            paralelo(g, x - gl - (gs - s) / 2, base + gl, BAR_W + 2 * gl, gh, gs,
                    alpha(cor, (hiper ? 0.30f : 0.20f) * a), alpha(cor, (hiper ? 0.30f : 0.20f) * a));
        }
        if (f < 0.999) {
            paralelo(g, x, base, BAR_W, h, s,
                    alpha(corContorno, (0.36f + 0.50f * convite) * a), alpha(corContorno, (0.36f + 0.50f * convite) * a));
            // The interior is inset by one screen pixel with the slant scaled to keep the same
            // angle. s * px / h moves the inset along the slant.
            float ih = h - 2 * px;
            float is = s * ih / h;
            paralelo(g, x + px + s * px / h, base - px, BAR_W - 2 * px, ih, is,
                    alpha(TINTA, 0.9f * a), alpha(TINTA, 0.9f * a));
        }
        if (f > 0.002) {
            float fh = (float) (h * f);
            float fs = (float) (s * f);
            int pe = mix(cor, 0, 0.35f);
            int topo = mix(cor, BRANCO, (float) (0.12 + 0.22 * f));
            paralelo(g, x, base, BAR_W, fh, fs, alpha(pe, a), alpha(topo, a));
            // The white line marks the fill edge and is dropped near full, where it would merge
            // with the top edge.
            if (f < 0.97) {
                float yf = snap(base - fh, px);
                FightScreen.quad(g, x + fs, yf, alpha(BRANCO, 0.85f * a),
                        x + fs, yf + px, alpha(BRANCO, 0.85f * a),
                        x + fs + BAR_W, yf + px, alpha(BRANCO, 0.85f * a),
                        x + fs + BAR_W, yf, alpha(BRANCO, 0.85f * a));
            }
        }

        float flash = 0;
        if (v.cheio[i] >= 0 && v.cheio[i] < CHEIO) {
            float u = (float) (1 - v.cheio[i] / CHEIO);
            flash = Math.max(flash, 0.75f * u * u);
        }
        if (i == nivel && v.subiu && v.de >= 0 && v.troca >= 0 && v.troca < LAMPEJO) {
            float u = (float) (1 - v.troca / LAMPEJO);
            flash = Math.max(flash, 0.95f * u * u);
        }
        if (v.semClarao) {
            flash *= 0.4f;
        }
        if (flash > 0.01f) {
            paralelo(g, x, base, BAR_W, h, s,
                    alpha(hiper ? BRANCO_QUENTE : BRANCO, flash * a), alpha(hiper ? BRANCO_QUENTE : BRANCO, flash * a));
        }

        // Red blink of three pulses that fade over the no-ki window, drawn only on the bar the
        // warning chip points at.
        if (alvoChip == i && chip.startsWith("semki:") && v.recusa >= 0 && v.recusa < SEM_KI_TICKS) {
            double u = v.recusa / SEM_KI_TICKS;
            float r = (float) (Math.abs(Math.sin(u * Math.PI * 3)) * (1 - u));
            paralelo(g, x, base, BAR_W, h, s,
                    alpha(SEM_KI_COR, 0.85f * r * a), alpha(SEM_KI_COR, 0.85f * r * a));
        }

        if (i == nivel && v.subiu && v.de >= 0 && !v.reduzido && v.troca >= 0 && v.troca < LAMPEJO) {
            float u = (float) (v.troca / LAMPEJO);
            // The contour grows from 0.5 to 2.5 units out, eased, while fading over LAMPEJO ticks.
            float o = 0.5f + 2 * (float) saida(u);
            float gh = h + 2 * o;
            float gs = inclinacao(gh);
            contornoParalelo(g, x - o - (gs - s) / 2, base + o, BAR_W + 2 * o, gh, gs, Math.max(px, 0.5f),
                    alpha(hiper ? BRANCO_QUENTE : COR[i], 0.8f * (1 - u) * a));
        }
    }

    /**
     * Three warm streaks loop right to left across the panel, each with a fading tail. Within 20
     * ticks of entering hyper they run faster and brighter. fase 0 puts a streak's head at x+w+4,
     * and fase near 1 at x-comp-4, fully off the left edge.
     */
    private static void correntes(GuiGraphics g, int x, int y, int w, Vista v,
                                  double estouro, float a, float px) {
        double burst = estouro < 20.0 ? 1 - estouro / 20.0 : 0;
        float[] linhas = {3.5f, 7.5f, 11f};
        for (int j = 0; j < 3; j++) {
            double vel = 0.85 + 0.30 * j + 1.4 * burst;
            double fase = (v.T / 20 * vel + j * 0.37) % 1;
            float comp = 9 + 4 * j;
            float hx = (float) (x + w + 4 - fase * (w + comp + 8));
            float yy = snap(y + linhas[j], px);
            float alt = Math.max(px, Math.round(0.5f / px) * px);
            int c = mix(HIPER_QUENTE, BRANCO_QUENTE, 0.3f);
            float al = (0.22f + 0.25f * (float) burst) * a;
            FightScreen.quad(g, hx, yy, alpha(c, al),
                    hx, yy + alt, alpha(c, al),
                    hx + comp, yy + alt, alpha(c, 0),
                    hx + comp, yy, alpha(c, 0));
        }
    }

    /**
     * A slanted light band sweeps from 10 left of the panel to 10 past it with ease-in-out timing.
     * Its strength follows a sine that peaks near u 0.42 and reaches zero at u 0.83, so the sweep
     * returns early after that.
     */
    private static void brilho(GuiGraphics g, int x, int y, int w, float u, int cor, float a) {
        double q = u < 0.5 ? 2 * u * u : 1 - Math.pow(-2 * u + 2, 2) / 2;
        float c = (float) (x - 10 + (w + 20) * q);
        float sl = 5;
        float top = y, bot = y + ALTURA;
        float pico = 0.22f * a * (float) Math.sin(Math.PI * Math.min(1, u * 1.2));
        if (pico <= 0.005f) {
            return;
        }
        FightScreen.quad(g, c - 7f, bot, alpha(cor, 0),
                c - 7f + sl, top, alpha(cor, 0),
                c + sl, top, alpha(cor, pico),
                c, bot, alpha(cor, pico));
        FightScreen.quad(g, c, bot, alpha(cor, pico),
                c + sl, top, alpha(cor, pico),
                c + 3f + sl, top, alpha(cor, 0),
                c + 3f, bot, alpha(cor, 0));
    }

    /**
     * Outline ring that expands by up to abre with ease-out while its alpha decays as (1-u)^1.5.
     * Negative or expired times draw nothing, which makes a delayed second ring possible.
     */
    private static void eco(GuiGraphics g, int x, int y, int w, double t, float dur,
                            float abre, int cor, float a, float px) {
        if (t < 0 || t >= dur) {
            return;
        }
        float u = (float) (t / dur);
        float o = 1 + abre * (float) saida(u);
        float al = a * (float) Math.pow(1 - u, 1.5);
        if (al <= 0.01f) {
            return;
        }
        anel(g, x - o, y - o, w + 2 * o, ALTURA + 2 * o, CORTE + o * 0.6f,
                Math.max(px, Math.round(0.75f / px) * px), alpha(cor, al), px);
    }

    /**
     * Horizontal gradient from esq to dir. Zero or negative width draws nothing.
     */
    private static void degrade(GuiGraphics g, float x0, float y0, float x1, float y1, int esq, int dir) {
        if (x1 <= x0) {
            return;
        }
        FightScreen.quad(g, x0, y0, esq, x0, y1, esq, x1, y1, dir, x1, y0, dir);
    }

    static float snap(float v, float px) {
        return Math.round(v / px) * px;
    }

    /**
     * Parallelogram with its bottom edge on base and its top shifted right by s. The colour runs
     * from pe at the foot to topo at the top.
     */
    private static void paralelo(GuiGraphics g, float x, float base, float w, float h, float s, int pe, int topo) {
        FightScreen.quad(g, x, base, pe, x + s, base - h, topo, x + s + w, base - h, topo, x + w, base, pe);
    }

    /**
     * Outline of thickness t, drawn as the band between the shape and an inset copy with the same
     * slant angle.
     */
    private static void contornoParalelo(GuiGraphics g, float x, float base, float w, float h,
                                         float s, float t, int cor) {
        float[][] o = {{x, base}, {x + s, base - h}, {x + s + w, base - h}, {x + w, base}};
        float ih = h - 2 * t;
        float is = s * ih / h;
        float ix = x + t + s * t / h;
        float[][] in = {{ix, base - t}, {ix + is, base - t - ih},
                {ix + is + w - 2 * t, base - t - ih}, {ix + w - 2 * t, base - t}};
        aro(g, o, in, cor);
    }

    /**
     * Edges are snapped to screen pixels first. The inner corner cut is smaller than the outer one
     * so the diagonal side keeps its thickness.
     */
    private static void anel(GuiGraphics g, float x, float y, float w, float h, float c, float t, int cor, float px) {
        x = snap(x, px);
        y = snap(y, px);
        w = snap(w, px);
        h = snap(h, px);
        c = snap(c, px);
        float ci = Math.max(0, c - 0.414f * t);
        float[][] o = forma(x, y, w, h, c);
        float[][] in = forma(x + t, y + t, w - 2 * t, h - 2 * t, ci);
        aro(g, o, in, cor);
    }

    /**
     * Six vertices of a box with its top-left and bottom-right corners cut by c. aro() depends on
     * this fixed order.
     */
    private static float[][] forma(float x, float y, float w, float h, float c) {
        return new float[][]{
                {x + c, y}, {x + w, y}, {x + w, y + h - c},
                {x + w - c, y + h}, {x, y + h}, {x, y + c}
        };
    }

    /**
     * Joins each outer edge to the matching inner edge with one quad. Both arrays must have the
     * same length and vertex order.
     */
    private static void aro(GuiGraphics g, float[][] o, float[][] in, int cor) {
        for (int i = 0; i < o.length; i++) {
            int j = (i + 1) % o.length;
            FightScreen.quad(g, o[i][0], o[i][1], cor,
                    o[j][0], o[j][1], cor,
                    in[j][0], in[j][1], cor,
                    in[i][0], in[i][1], cor);
        }
    }

    /**
     * Skips text whose alpha byte is under 6. The pose translation allows fractional positions.
     */
    private static void texto(GuiGraphics g, Font font, Component c, float x, float y, int argb) {
        if ((argb >>> 24) < 6) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280614_(font, c, 0, 0, argb, false);
        g.m_280168_().m_85849_();
    }

    /**
     * One chip segment: the key labels, whether they are joined with "+", the label text and its
     * colour.
     */
    record Parte(List<String> teclas, boolean combo, Component rotulo, int cor) {
    }

    static int acentoDoChip(String id, double T) {
        if (id.startsWith("semki:")) {
            return SEM_KI_COR;
        }
        if (id.startsWith("tecla:")) {
            return id.endsWith("hiper") ? corDoNivel(3, T) : COR[1];
        }
        return DICA_COR;
    }

    /**
     * Hint ids map to the player's current key bindings, and an unknown hint gives an empty list,
     * which desenharChip() does not draw. Key and no-ki chips show one modifier key for boost, or
     * two for hyper as a double tap.
     */
    static List<Parte> partes(String id) {
        if (!id.startsWith("tecla:") && !id.startsWith("semki:")) {
            Options o = Minecraft.m_91087_().f_91066_;
            String p = "gui.dragonminez.voo.hud.dica.";
            int c = 0xE4EDF3;
            return switch (id.startsWith("dica:") ? id.substring(5) : id) {
                case "subir" -> List.of(new Parte(List.of(tecla(o.f_92089_)), false, tr(p + "subir"), c),
                        new Parte(List.of(tecla(o.f_92090_)), false, tr(p + "descer"), c));
                case "ascensao" -> List.of(new Parte(List.of(ctrl(), tecla(o.f_92089_)), true,
                        tr(p + "ascensao"), c));
                case "freio" -> List.of(new Parte(List.of(tecla(o.f_92087_)), false, tr(p + "frear"), c),
                        new Parte(List.of(tecla(o.f_92087_), tecla(o.f_92087_)), false,
                                tr(p + "virada"), c));
                case "acrobacias" -> List.of(
                        new Parte(List.of(tecla(VooTeclas.TRUQUE)), false, tr(p + "truque"), c),
                        new Parte(List.of(tecla(o.f_92086_), tecla(o.f_92086_)), false, tr(p + "giro"), c));
                case "dash" -> List.of(new Parte(List.of(tecla(KeyBinds.DASH_KEY)), false, tr(p + "dash"), c));
                default -> List.of();
            };
        }
        boolean hiper = id.endsWith("hiper");
        boolean semKi = id.startsWith("semki:");
        List<String> k = hiper ? List.of(ctrl(), ctrl()) : List.of(ctrl());
        Component r = semKi ? tag("gui.dragonminez.voo.hud.semki")
                : nomeDoNivel(hiper ? 3 : 1);
        return List.of(new Parte(k, false, r, semKi ? SEM_KI_COR : COR[hiper ? 3 : 1]));
    }

    /**
     * Must advance exactly as desenharChip() does: 9 between parts, each keycap at text width plus
     * 6, then 9 before a "+" key or 2 between plain keys, CHIP_PAD after the keys, then the label.
     * For example, one 20-wide key and a 30-wide label give 26 + 4 + 30 = 60.
     */
    static int larguraPartes(Font font, List<Parte> partes) {
        int w = 0;
        for (int i = 0; i < partes.size(); i++) {
            Parte q = partes.get(i);
            if (i > 0) {
                w += 9;
            }
            for (int j = 0; j < q.teclas().size(); j++) {
                w += font.m_92852_(txt(q.teclas().get(j))) + KEY_PAD_X * 2 + (j > 0 ? (q.combo() ? 9 : 2) : 0);
            }
            w += (q.teclas().isEmpty() ? 0 : CHIP_PAD) + font.m_92852_(q.rotulo());
        }
        return w;
    }

    private static final int KEY_PAD_X = 3;
    private static final int KEY_H = 11;

    /**
     * The panel uses the chip's accent colour. Key-prompt labels are lightened toward white, while
     * hints and warnings keep their part colour.
     */
    private static void desenharChip(GuiGraphics g, Font font, String id, int x, int y, float a, double T) {
        List<Parte> ps = partes(id);
        if (ps.isEmpty() || a <= 0.02f) {
            return;
        }
        int cw = CHIP_PAD * 2 + larguraPartes(font, ps);
        int acento = acentoDoChip(id, T);
        ChampionsMenuTheme.panel(g, x, y, cw, ALTURA, acento, a);
        boolean semKi = id.startsWith("semki:");
        int cx = x + CHIP_PAD;
        int ky = y + (ALTURA - KEY_H) / 2;
        int ty = y + 4;
        for (int i = 0; i < ps.size(); i++) {
            Parte q = ps.get(i);
            if (i > 0) {
                g.m_280509_(cx + 3, ty + 2, cx + 5, ty + 4, alpha(0x5A6E7C, a));
                cx += 9;
            }
            for (int j = 0; j < q.teclas().size(); j++) {
                if (j > 0 && q.combo()) {
                    texto(g, font, txt("+"), cx + 2, ty, alpha(0xFF8C9DAC, a));
                    cx += 9;
                } else if (j > 0) {
                    cx += 2;
                }
                cx += keycap(g, font, q.teclas().get(j), cx, ky, acento, a, semKi);
            }
            if (!q.teclas().isEmpty()) {
                cx += CHIP_PAD;
            }
            int corTexto = id.startsWith("tecla:")
                    ? mix(id.endsWith("hiper") ? corDoNivel(3, T) : q.cor(), BRANCO, 0.18f)
                    : q.cor();
            texto(g, font, q.rotulo(), cx, ty, alpha(corTexto, a));
            cx += font.m_92852_(q.rotulo());
        }
    }

    /**
     * Draws one key plate with an accent underline and returns its width, so the caller can
     * advance.
     */
    private static int keycap(GuiGraphics g, Font font, String rotulo, int x, int y,
                              int acento, float a, boolean vermelho) {
        Component t = txt(rotulo);
        int kw = font.m_92852_(t) + KEY_PAD_X * 2;
        ChampionsMenuTheme.plate(g, x, y, kw, KEY_H, 2, alpha(TECLA, a));
        g.m_280509_(x + 1, y + KEY_H - 1, x + kw - 1, y + KEY_H, alpha(acento, 0.8f * a));
        texto(g, font, t, x + KEY_PAD_X, y + 2, alpha(vermelho ? SEM_KI_COR : 0xEAF4F7, a));
        return kw;
    }

    /**
     * One-line state summary with the level shown 1-based.
     */
    public static String estado() {
        return String.format(Locale.ROOT, "hud nivel %d/%d medidor %.2f chip %s(%.2f) alfa %.2f",
                nivel + 1, niveis, alvo, chip, chipAlfa, alfa);
    }

    public static float alfa() {
        return alfa;
    }

    public static String chip() {
        return chip;
    }
}
