/*
 * Draws the client overlay for a Realidades run and keeps the client-side state it needs between
 * frames. Server effect packets reach fx and the ouvir listener and are stored as timestamps in
 * static fields and maps. On each frame, desenhar decides whether the run view or the queue view
 * applies. montar then copies the network state and those timestamps into the shared HudEstado E,
 * and HudPintor and HudArranjo paint from it. limpar resets what the packets stored.
 */
package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.realidades.cliente.cena.CenasRl;
import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.SonsRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class RealidadesHud {

    private RealidadesHud() {}

    /**
     * Shared frame state: montar rewrites it on each drawn frame and the painters in this package
     * read it.
     */
    static final HudEstado E = new HudEstado();
    static final HudAvisos AVISOS = new HudAvisos();

    /**
     * Timestamps in this group use -1 for "none"; montar passes them on unchanged apart from
     * protAte, which becomes -1 once it is in the past.
     */
    private static long quedaEm = -1;
    private static long protDesde = -1;
    private static long protAte = -1;
    private static long placaAte = -1;
    private static int quedaVidas;
    /**
     * Keyed by prototype id; LAMPEJO holds when the flash started and ACAO holds the last action
     * suffix seen.
     */
    private static final Map<String, Long> LAMPEJO = new HashMap<>();
    private static final Map<String, String> ACAO = new HashMap<>();
    private static final Map<UUID, Long> PARC_CAIU = new HashMap<>();

    private static String subida = "";
    private static String salaChave = "";
    /**
     * Indexed by run position 1 to 5; index 0 is never set here.
     */
    private static final boolean[] ERRANTES = new boolean[6];
    /**
     * vestAlvo below zero means no vestige count has been seen yet, so the next value is shown
     * without animation.
     */
    private static long vestAlvo = -1;
    private static long vestDe;
    private static long vestDesde = -1;
    private static long vestGanho;

    private static boolean visivel;
    private static boolean ouvindo;
    private static long entradaEm;

    private static final Consumer<RealidadesFxS2C> OUVINTE = RealidadesHud::ouvir;

    /**
     * Any RuntimeException is swallowed, so a malformed packet drops only that effect.
     */
    public static void fx(RealidadesFxS2C fx) {
        if (fx == null) return;
        try {
            long agora = System.currentTimeMillis();
            FxTipo tipo = FxTipo.de(fx.tipo);
            switch (tipo) {
                case SALA_AVISO -> AVISOS.receber(fx.ref, RealidadesDados.local(fx.inicioMs),
                        fx.duracaoMs, fx.extraJson, RealidadesDados::local, agora);
                case PROTOTIPO -> lampejo(fx.ref, agora);
                case QUEDA -> queda(fx, agora);
                case PROTEGIDO -> {
                    long inicio = Math.min(agora, RealidadesDados.local(fx.inicioMs));
                    // A new protection window restarts protDesde only when the old one has already
                    // ended; an overlapping packet just stretches protAte. Example: with agora
                    // 10000, a local start of 9800 and 3000 ms, protAte becomes 12800. A negative
                    // duration counts as zero.
                    if (protAte < agora) protDesde = agora;
                    protAte = Math.max(protAte, inicio + Math.max(0, fx.duracaoMs));
                }
                default -> {}
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Rule-notice listener: it extends placaAte so the rule plaque stays up for at least 1500 ms
     * plus 250 ms, counted from the later of now and the local start. Example: now 1000, start 500
     * and duration 1000 give 2750. Other effect types and empty refs are ignored.
     */
    static void ouvir(RealidadesFxS2C fx) {
        if (fx == null || FxTipo.de(fx.tipo) != FxTipo.REGRA_AVISO || fx.ref.isEmpty()) return;
        long inicio = Math.max(System.currentTimeMillis(), RealidadesDados.local(fx.inicioMs));
        placaAte = Math.max(placaAte, inicio + Math.max(1500, fx.duracaoMs) + 250);
    }

    /**
     * Parses refs of the form prototipo.<id>[.<action>]. For example, prototipo.x.ativou gives id
     * x and action ativou. A repeat within 300 ms keeps the original flash start, so the flash is
     * not restarted, but the action is always overwritten.
     */
    static void lampejo(String ref, long agora) {
        if (ref == null || !ref.startsWith("prototipo.")) return;
        String resto = ref.substring("prototipo.".length());
        int ponto = resto.indexOf('.');
        String id = ponto < 0 ? resto : resto.substring(0, ponto);
        String acao = ponto < 0 ? "" : resto.substring(ponto + 1);
        Long anterior = LAMPEJO.get(id);
        if (anterior == null || agora - anterior > 300) LAMPEJO.put(id, agora);
        ACAO.put(id, acao);
    }

    /**
     * Handles a fall. The metadata must name the player as a UUID, or the effect is dropped. A
     * fall by the local player records the time and lives and plays a sound. A fall by anyone else
     * records the time in PARC_CAIU, and a notice is queued only if the name can be found among
     * the current partners; the last matching partner wins.
     */
    static void queda(RealidadesFxS2C fx, long agora) {
        Map<String, String> meta = new HashMap<>();
        HudAvisos.ler(fx.extraJson, meta);
        UUID quem;
        try {
            quem = UUID.fromString(meta.getOrDefault("jogador", ""));
        } catch (IllegalArgumentException alheio) {
            return;
        }
        int vidas = (int) HudAvisos.num(meta.get("vidas"));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && quem.equals(mc.f_91074_.m_20148_())) {
            quedaEm = agora;
            quedaVidas = vidas;
            SonsRl.tocar("vida_perdida");
            return;
        }
        PARC_CAIU.put(quem, agora);
        String nome = "";
        RealidadesEstadoS2C estado = RealidadesDados.estado();
        if (estado != null) {
            for (RealidadesEstadoS2C.Parceiro parceiro : estado.parceiros) {
                if (quem.equals(parceiro.uuid())) nome = parceiro.nome();
            }
        }
        if (nome.isEmpty()) return;
        // The key queda.<uuid> ties the notice to that one partner.
        AVISOS.pronto("queda." + quem, TextosMc.INSTANCIA.t("realidades.hud.parceiro_caiu", nome, vidas),
                2, agora, 2600);
    }

    /**
     * The listener registration (ouvindo) and entradaEm are left as they are.
     */
    public static void limpar() {
        AVISOS.limpar();
        quedaEm = -1;
        protDesde = -1;
        protAte = -1;
        placaAte = -1;
        quedaVidas = 0;
        LAMPEJO.clear();
        ACAO.clear();
        PARC_CAIU.clear();
        subida = "";
        salaChave = "";
        Arrays.fill(ERRANTES, false);
        vestAlvo = -1;
        vestDesde = -1;
        vestGanho = 0;
        visivel = false;
    }

    /**
     * Client-side mod-bus subscriber: registers the overlay above every other overlay and hooks
     * the effect listener when overlays are registered.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {

        private Registro() {}

        @SubscribeEvent
        public static void registrar(RegisterGuiOverlaysEvent e) {
            e.registerAboveAll("realidades_hud", RealidadesHud::desenhar);
            ouvirFx();
        }
    }

    /**
     * The flag makes the call idempotent, so desenhar can call it on every frame without adding
     * the listener twice.
     */
    static void ouvirFx() {
        if (ouvindo) return;
        RealidadesDados.ouvirFx(OUVINTE);
        ouvindo = true;
    }

    /**
     * Phases that show the full run HUD; FILA is handled separately as the queue view.
     */
    static boolean comHud(FaseSubida fase) {
        return switch (fase) {
            case SALA, CHEFE_ENTRADA, CHEFE, QUEDA, TROCA, RECONECTANDO -> true;
            default -> false;
        };
    }

    /**
     * Errors from the optional HUD-hiding checks are swallowed, so a failing check does not hide
     * the HUD. Drawing is allowed only with no screen open or with the chat screen.
     */
    static boolean podeMostrar(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return false;
        try {
            if (TabListGate.hidesHud()) return false;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        try {
            if (CenasRl.emCena()) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        return mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen;
    }

    /**
     * A missing player, missing state or inactive run clears visivel, so the entrance time
     * restarts when the HUD next appears. The queue view applies in phase FILA, or in NENHUMA with
     * a positive queue position.
     */
    static void desenhar(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            ouvirFx();

            RealidadesEstadoS2C estadoRede = RealidadesDados.estado();
            if (mc.f_91074_ == null || estadoRede == null || !estadoRede.ativo) {
                visivel = false;
                return;
            }
            FaseSubida fase = FaseSubida.de(estadoRede.fase);
            boolean corrida = comHud(fase);
            boolean naFila = !corrida && (fase == FaseSubida.FILA
                    || (fase == FaseSubida.NENHUMA && estadoRede.filaPos > 0));
            if (!corrida && !naFila) {
                visivel = false;
                return;
            }
            // Returning here leaves visivel set, so a temporary hide does not replay the entrance
            // animation.
            if (!podeMostrar(mc)) return;

            long agora = System.currentTimeMillis();
            if (!visivel) {
                entradaEm = agora;
                visivel = true;
            }
            montar(mc, estadoRede, fase, agora);

            PincelRlGui pinc = new PincelRlGui(g, 1f, agora);
            TextosMc TXT = TextosMc.INSTANCIA;
            if (naFila) {
                int[] tam = HudPintor.tamFila(pinc, TXT, E);
                // Placement may return null; in that case the queue box is skipped for this frame.
                OverlayPacking.Box caixa = lugar("realidades_fila", HudLayout.fila(w, h, tam[0], tam[1]),
                        EventoHudLugar.Direcao.DESCE, 80, false);
                if (caixa != null) HudPintor.fila(pinc, TXT, E, caixa.x(), caixa.y());
                return;
            }
            HudPintor.vinheta(pinc, E, w, h);
            HudArranjo.subida(pinc, TXT, E, w, h, agora, RealidadesHud::lugar);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Adapts a HudLayout box to the shared overlay placer, passing along the direction, the order
     * and whether to avoid other overlays.
     */
    static OverlayPacking.Box lugar(String id, HudLayout.Caixa base,
                                    EventoHudLugar.Direcao direcao, int ordem, boolean contraOutros) {
        return ChampionsOverlayFrame.placeEvento(id, base.w(), base.h(), base.x(), base.y(),
                direcao, ordem, contraOutros);
    }

    /**
     * Fills E from the network state, adding the timestamps and derived values that the painters
     * need. Realities without local content info fall back to the errante_ id prefix, route 3, or
     * position 5 and above.
     */
    static void montar(Minecraft mc, RealidadesEstadoS2C estadoRede, FaseSubida fase, long agora) {
        HudEstado s = E;
        s.agora = agora;
        s.reduzido = PincelRlGui.movimentoReduzido();
        s.entradaEm = entradaEm;
        s.fase = estadoRede.fase;
        s.rota = TemaRl.rotaId(estadoRede.rota);
        s.pos = estadoRede.pos;
        s.realidadeId = estadoRede.realidadeId;
        ConteudoCliente.Info info = ConteudoCliente.info(estadoRede.realidadeId);
        s.tituloChave = info == null ? "" : info.titulo();
        s.errante = info != null ? info.errante() : estadoRede.realidadeId.startsWith("errante_");
        s.verdadeiro = estadoRede.rota == 3 || (info != null && info.verdadeiro());
        s.fim = estadoRede.pos >= 5 || (info != null && info.fim());

        // A new run id clears the errant marks, the vestige animation and all notices.
        if (!estadoRede.subida.equals(subida)) {
            subida = estadoRede.subida;
            Arrays.fill(ERRANTES, false);
            vestAlvo = -1;
            AVISOS.limpar();
        }
        // Marks seen in this run persist in ERRANTES. Map marks are added only to the copy in E,
        // for the first four realities of the route, at index i + 1, skipping final ones.
        if (s.errante && estadoRede.pos >= 1 && estadoRede.pos <= 5) ERRANTES[estadoRede.pos] = true;
        System.arraycopy(ERRANTES, 0, s.errantes, 0, ERRANTES.length);
        Vistas.Mapa mapa = RealidadesDados.mapa();
        Vistas.RotaVista rv = mapa == null ? null : mapa.rota(s.rota);
        if (rv != null) {
            List<Vistas.RealidadeNo> reals = rv.realidades;
            for (int i = 0; i < reals.size() && i < 4; i++) {
                if (reals.get(i).errante && !reals.get(i).fim) s.errantes[i + 1] = true;
            }
        }

        // Objectives are closed when the reality or the room changes, but not on the first room
        // after a reset, when salaChave is empty.
        String chaveSala = estadoRede.realidadeId + "#" + estadoRede.sala;
        if (!chaveSala.equals(salaChave)) {
            if (!salaChave.isEmpty()) AVISOS.fecharObjetivos(agora);
            salaChave = chaveSala;
        }
        s.sala = estadoRede.sala;
        s.salasTotal = estadoRede.salasTotal;
        s.tipoSala = TipoSala.de(estadoRede.tipoSala).chave();

        s.tempoMs = RealidadesDados.tempoCorrida(agora);
        s.relogio = estadoRede.relogioCorrendo;
        s.recordeMs = estadoRede.recordeMs;
        s.vidas = estadoRede.vidas;
        s.vidasMax = estadoRede.vidasMax;

        // A gain animates from the currently shown value to the new target, while a drop snaps at
        // once. Example: target 15 is still animating and showing 12 when 20 arrives. The gain
        // becomes 5 (20 - 15), and the count runs from 12 toward 20.
        long vest = Math.max(0, estadoRede.vestigiosCorrida);
        if (vestAlvo < 0) {
            vestAlvo = vest;
            vestDe = vest;
            vestDesde = -1;
            vestGanho = 0;
        } else if (vest != vestAlvo) {
            long ja = mostrado(agora, s.reduzido);
            if (vest > vestAlvo) {
                vestGanho = vest - vestAlvo;
                vestDesde = agora;
                vestDe = ja;
            } else {
                vestGanho = 0;
                vestDesde = -1;
                vestDe = vest;
            }
            vestAlvo = vest;
        }
        s.vestigiosMostra = mostrado(agora, s.reduzido);
        s.vestigiosGanho = vestGanho;
        s.vestigiosSubiuEm = vestDesde;
        s.regraId = estadoRede.regraId;
        s.regraMedidor = estadoRede.regraMedidor;
        // A next-rule time of zero or less stays 0; other values are converted to local time.
        s.regraProxima = estadoRede.regraProximaMs > 0 ? RealidadesDados.local(estadoRede.regraProximaMs) : 0;
        s.placaRegra = placaAte > agora;

        s.prototipos.clear();
        for (RealidadesEstadoS2C.Prototipo pr : estadoRede.prototipos) {
            HudEstado.Proto p = new HudEstado.Proto(pr.id(), pr.mk(), HudEstado.nivel(pr.id()));
            p.lampejoEm = LAMPEJO.getOrDefault(pr.id(), -1L);
            p.acao = ACAO.getOrDefault(pr.id(), "");
            s.prototipos.add(p);
        }

        // Bit flags from the state: 1 dupla, 2 assistida, 4 atalho, 8 divergencia, 16 protegido.
        s.dupla = estadoRede.flag(1);
        s.assistida = estadoRede.flag(2);
        s.atalho = estadoRede.flag(4);
        s.divergencia = estadoRede.flag(8);
        s.protegido = estadoRede.flag(16);
        s.reconectando = fase == FaseSubida.RECONECTANDO;
        s.divergenciaId = estadoRede.divergenciaId;
        s.filaPos = estadoRede.filaPos;

        s.chefeVida = estadoRede.chefeVida;
        // The boss name key changes only while boss health is non-negative. Otherwise the previous
        // key stays. Order: the explicit name, then a lore key built from the boss id, then empty.
        if (estadoRede.chefeVida >= 0) {
            ConteudoCliente.Info infoChefe = ConteudoCliente.info(estadoRede.realidadeId);
            s.chefeNomeChave = infoChefe == null ? "" : !infoChefe.chefeNome().isEmpty() ? infoChefe.chefeNome()
                    : infoChefe.chefe().isEmpty() ? "" : "realidades.lore.chefe." + infoChefe.chefe() + ".nome";
        }

        s.parceiros.clear();
        UUID eu = mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
        for (RealidadesEstadoS2C.Parceiro pa : estadoRede.parceiros) {
            // Entries without a UUID and the local player are left out of the partner list.
            if (pa.uuid() == null || pa.uuid().equals(eu)) continue;
            HudEstado.Parceiro par = new HudEstado.Parceiro(pa.uuid(), pa.nome(), pa.vida(), pa.vidas());
            par.caiuEm = PARC_CAIU.getOrDefault(pa.uuid(), -1L);
            s.parceiros.add(par);
        }

        // Notices are swept before listing, so ones that have expired by agora are not copied.
        AVISOS.varrer(agora);
        s.avisos.clear();
        s.avisos.addAll(AVISOS.lista(agora));
        s.quedaEm = quedaEm;
        s.quedaVidas = quedaVidas;
        s.protegidoDesde = protDesde;
        s.protegidoAte = protAte > agora ? protAte : -1;
    }

    /**
     * While an increase is animating and reduced motion is off, returns vestDe plus what
     * TemaRl.contando gives for the span vestAlvo - vestDe since vestDesde, using 700. Otherwise
     * returns the target directly.
     */
    static long mostrado(long agora, boolean reduzido) {
        if (vestDesde >= 0 && !reduzido) {
            long dt = vestAlvo - vestDe;
            return vestDe + TemaRl.contando(dt, agora, vestDesde, 700, false);
        }
        return vestAlvo;
    }
}
