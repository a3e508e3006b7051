/*
 * Draws the divine panel on the client HUD on each RenderGuiEvent.Post. quadro checks the config
 * and guards desenhar, which refreshes static frame state from DivinoCliente.atual(), reserves a
 * screen slot through ChampionsOverlayFrame, builds a PainelHd.Quadro, and hands it to PainelHd or
 * PainelII depending on esquema. Per-race PainelRecurso adapters live in a map filled by registrar
 * and read by race id. Each race's PainelDef is cached until VisualRecursos.versao() changes.
 * passivaDoRetrato reads the same state into its own LeituraJogo for the portrait. Apart from
 * RECURSOS, the static state is changed without locking.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.client.ChampionsKeyLabels;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.cliente.DomTecla;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.CargaContinua;
import com.dragonminez.champions.divino.visual.logica.PainelAnim;
import com.dragonminez.champions.divino.visual.logica.PainelDef;
import com.dragonminez.champions.divino.visual.logica.PainelDom;
import com.dragonminez.champions.divino.visual.logica.PainelEstado;
import com.dragonminez.champions.divino.visual.logica.PainelHd;
import com.dragonminez.champions.divino.visual.logica.PainelPosicao;
import com.dragonminez.champions.divino.visual.logica.PainelRecurso;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoNamekian;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoSaiyan;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoSphinxian;
import com.dragonminez.champions.divino.visual.logica.PainelTextos;
import com.dragonminez.champions.divino.visual.logica.PainelVista;
import com.dragonminez.champions.divino.visual.logica.PainelZonas;
import com.dragonminez.champions.divino.visual.logica.PassivaPico;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.cliente.NosIICliente;
import com.dragonminez.champions.divino.visual.patamar2.cliente.RecorteII;
import com.dragonminez.champions.divino.visual.patamar2.painel.EsquemaII;
import com.dragonminez.champions.divino.visual.patamar2.painel.RecursoII;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderGuiEvent;

/** Desenho da Moldura Divina no HUD do cliente. */
public final class MolduraDivina {

    private MolduraDivina() {}

    /** Medidas 118x36 do painel e fator de escala 1.22. */
    public static final int W = 118, H = 36;
    /**
     * Multiplies the final scale, so a computed scale of 1 draws at 1.22.
     */
    public static final float FATOR = 1.22f;

    // largura de tela que corresponde a escala 1.
    private static final float BASE_W = 222f;

    /**
     * Touched only through the synchronized registrar and recursoDe.
     */
    private static final Map<String, PainelRecurso> RECURSOS = new HashMap<>();
    private static final Map<String, PainelDef> DEFS = new HashMap<>();
    /**
     * -1 makes the first defDe call clear the cache and adopt the current resource version.
     */
    private static int versaoDefs = -1;

    /**
     * A null race or adapter is ignored. Registering a race again replaces its earlier adapter.
     */
    public static synchronized void registrar(String raca, PainelRecurso recurso) {
        if (raca != null && recurso != null) RECURSOS.put(raca, recurso);
    }

    private static synchronized PainelRecurso recursoDe(String raca) {
        return RECURSOS.get(raca);
    }

    private static PainelDef defDe(String raca) {
        int versao = VisualRecursos.versao();
        // When the resource version changes, the whole cache is dropped, and each race is re-read
        // lazily from its "painel" section by PainelDef.ler.
        if (versao != versaoDefs) {
            DEFS.clear();
            versaoDefs = versao;
        }
        return DEFS.computeIfAbsent(raca,
                r -> PainelDef.ler(r, VisualRecursos.secao(r, "painel")));
    }
    // Saiyan registrado aqui; as demais racas registram seus recursos no setup do cliente.
    static {
        // Runs on class load, before any FMLClientSetupEvent registrations for other races.
        registrar("saiyan", new PainelRecursoSaiyan());
    }
    private static final PainelAnim ANIM = new PainelAnim();
    private static final CargaContinua CARGA = new CargaContinua();
    private static final LeituraJogo LEITURA = new LeituraJogo();
    private static final PincelHdGui PINCEL = new PincelHdGui();
    /**
     * Passes the key and arguments straight to I18n.m_118938_.
     */
    private static final PainelTextos TEXTOS = (chave, args) -> I18n.m_118938_(chave, args);

    private static boolean vivo;
    private static String raca = "";
    private static boolean treino;
    private static boolean suprimido;
    /**
     * sumiuEm starts far in the past, so the 180 ms linger window counts as already over until the
     * panel has actually been seen and lost.
     */
    private static long apareceuEm, sumiuEm = Long.MIN_VALUE / 2;
    /**
     * Starting far back means the relocation term in desenhar is capped at 1000 ms and doubled to
     * 2000 from the first frame.
     */
    private static long mudouDeLugarEm = Long.MIN_VALUE / 2;
    private static long reavaliadoEm;

    /**
     * -1 means no slot chosen yet. lugares.size() means the late fallback beside the hotbar.
     */
    private static int lugar = -1;
    /**
     * The sentinel forces the candidates to be computed on the first call to lugar.
     */
    private static long chaveLugares = Long.MIN_VALUE;
    private static List<PainelZonas.Ret> lugares = List.of();

    private static String temaHex = "";
    private static int temaCor;

    public static final int ESQUEMA_I = 1;

    // 1 = painel HD; 2 = painel II.
    private static int esquema = ESQUEMA_I;
    private static com.dragonminez.champions.client.OverlayPacking.Box caixa;
    private static long caixaEm = Long.MIN_VALUE / 2;
    // Forma da placa II em cache; reconstruida quando o recorte ou a raca mudam.
    private static com.dragonminez.champions.divino.visual.patamar2.logica.RecorteDef recorteForma;
    private static String racaForma = "";
    private static com.dragonminez.champions.divino.visual.patamar2.painel.PainelII.Forma forma;

    /** Caixa do ultimo desenho, valida por 250 ms. */
    public static com.dragonminez.champions.client.OverlayPacking.Box caixaAtual() {
        // For example, a box drawn at 1000 ms is returned at 1200 ms but not at 1300 ms.
        return caixa != null && DivinoCliente.agora() - caixaEm < 250L ? caixa : null;
    }

    private static boolean desenhaII() {
        return esquema == 2
                && RecorteII.ligado() && RecorteII.visual().painel();
    }

    private static com.dragonminez.champions.divino.visual.patamar2.painel.PainelII.Forma
            formaII(String raca) {
        var def = RecorteII.atual();
        // Rebuilds the shape when none is cached, when RecorteII.atual() returns a different
        // object (compared by identity), or when the race changes. The local forma shadows the
        // field, so the field is written through the class name.
        if (forma == null || def != recorteForma || !raca.equals(racaForma)) {
            var forma = def.raca(raca);
            MolduraDivina.forma = new com.dragonminez.champions.divino.visual.patamar2.painel.PainelII.Forma(
                    forma.painel(), forma.cor(), forma.corBorda(), forma.max(),
                    def.visual.tremor());
            recorteForma = def;
            racaForma = raca;
        }
        return forma;
    }

    /**
     * Porta de desenho: {@code true} quando o quadro foi tratado, {@code false} quando o painel esta
     * desligado ou nada emitiu, para o chamador usar a vanilla. Isolado com try/catch para um frame
     * ruim nao derrubar o HUD.
     */
    public static boolean quadro(RenderGuiEvent.Post ev) {
        if (!VisualDivino.ligado(VisualConfig.Parte.PAINEL)) {
            // Clearing vivo makes the next enabled frame count as a fresh appearance, which resets
            // the animations and apareceuEm.
            vivo = false;
            return false;
        }
        try {
            return desenhar(ev);
        } catch (RuntimeException | LinkageError e) {
            return true; // fail-closed: vanilla hidden, never a vanilla/custom mix
        }
    }

    /**
     * Pico da passiva para o RETRATO ({@code -1}=vanilla): le o vivo, ou {@code MEIO} enquanto o orbe
     * esta suprimido. Isolada com try/catch.
     */
    public static float passivaDoRetrato() {
        try {
            PacoteEstado e = DivinoCliente.atual();
            if (e == null || e.treino()) return -1f;
            if (e.esquema() != ESQUEMA_I) {
                // II: o retrato usa o mesmo criterio de cheio do painel; fora do cheio, no maximo 0.8.
                if (e.esquema() != 2 || !RecorteII.ligado()) return -1f;
                LEITURA_RETRATO.capturar(e, Minecraft.m_91087_(), DivinoCliente.agora());
                int max = RecorteII.atual().raca(e.raca()).max();
                if (!e.suprimido() && RecursoII.estado(e.raca(), LEITURA_RETRATO, max) == PainelEstado.CHEIO) {
                    return 1f;
                }
                return Math.min(0.8f, EsquemaII.comum(LEITURA_RETRATO, e.raca(), max).fracao());
            }
            PainelRecurso rec = recursoDe(e.raca());
            if (rec == null) return -1f;
            long agora = DivinoCliente.agora();
            LEITURA_RETRATO.capturar(e, Minecraft.m_91087_(), agora); // leitura SEPARADA: não clobbera a do painel
            // While suppressed, the state is MEIO no matter what the adapter would report.
            PainelEstado est = (e.suprimido()
                    ? PainelEstado.MEIO
                    : rec.ver(LEITURA_RETRATO, TEXTOS, agora).estado());
            return PassivaPico.retrato(e.raca(), LEITURA_RETRATO, est);
        } catch (RuntimeException | LinkageError e) {
            return -1f;
        }
    }

    private static final LeituraJogo LEITURA_RETRATO = new LeituraJogo();

    private static boolean desenhar(RenderGuiEvent.Post ev) {
        PacoteEstado estado = DivinoCliente.atual();
        long agora = DivinoCliente.agora();
        Minecraft mc = Minecraft.m_91087_();

        if (estado != null) {
            com.dragonminez.champions.divino.RacaDivina divina =
                    com.dragonminez.champions.divino.RacaDivina.porId(estado.raca());
            if (!VisualDivino.ligado(VisualConfig.Parte.PAINEL, divina)) {
                vivo = false;
                return false;
            }
            // Animations restart on reappearance or on any change of race, treino or esquema.
            // apareceuEm resets only on reappearance, so a change while visible does not replay
            // the entry rise.
            if (!vivo || !estado.raca().equals(raca) || estado.treino() != treino || estado.esquema() != esquema) {
                ANIM.reiniciar();
                CARGA.reiniciar();
                if (!vivo) apareceuEm = agora;
            }
            vivo = true;
            raca = estado.raca();
            treino = estado.treino();
            esquema = estado.esquema();
            suprimido = estado.suprimido();
            LEITURA.capturar(estado, mc, agora);
        } else {
            // sumiuEm is recorded once, on the transition. For the next 180 ms the frozen snapshot
            // keeps drawing so it can fade. If no race was ever seen, nothing is drawn.
            if (vivo) { vivo = false; sumiuEm = agora; }
            if (agora - sumiuEm >= 180L || raca.isEmpty()) return false;
            LEITURA.congelar(agora);
        }

        // These early exits return true, so vanilla stays hidden even though nothing is drawn.
        if (mc.f_91074_ == null || !com.dragonminez.champions.client.ChampionsOverlayFrame.visible()) return true;
        // tela de luta assumindo: o painel nao desenha por cima dela.
        if (com.dragonminez.champions.fight.client.FightScreen.takingOver()) return true;
        // apresentacao recolhendo o HUD: o painel nao desenha.
        if (com.dragonminez.champions.client.fala.Apresentacao.recolhe()) return true;
        int ww = ev.getWindow().m_85445_();
        int wh = ev.getWindow().m_85446_();

        float s = escala(ww);
        // The reservation is 132x30 scaled and rounded up. For example, s = 1.22 gives 162x37.
        com.dragonminez.champions.client.OverlayPacking.Box box = lugar(mc, ww, wh, (int) Math.ceil(132f * s), (int) Math.ceil(30f * s), agora);
        if (box == null) return true;
        caixa = box;
        caixaEm = DivinoCliente.agora();

        boolean reduzido = reduzido();
        boolean efeitos = efeitos();
        // The entry alpha is the lower of two terms: time since appearing, and time since the last
        // slot change doubled (capped at 1000 ms). So 200 ms after a move it uses entrada(400).
        float entrada = Math.min(
                PainelAnim.entrada(agora - apareceuEm),
                PainelAnim.entrada(Math.min(1000L, agora - mudouDeLugarEm) * 2L));
        // The exit fade applies only while the state is absent.
        float alfa = entrada * (estado == null ? PainelAnim.saida(agora - sumiuEm) : 1f);
        if (!FadeAlpha.visible(alfa)) return true;

        // o painel sobe enquanto entra.
        float subida = reduzido ? 0f
                : (1f - PainelAnim.entrada(agora - apareceuEm)) * 4f * s;

        PainelHd.Quadro quadro = quadro(mc, agora, reduzido, efeitos);
        GuiGraphics g = ev.getGuiGraphics();
        // The push is paired with a pop in finally, so an exception while drawing cannot leave the
        // pose stack translated and scaled for later HUD layers.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(box.x(), box.y() + subida, 0);
            // Scaling after the translation lets the panel draw in its own unscaled units from the
            // box corner.
            g.m_280168_().m_85841_(s, s, 1f);
            PINCEL.g = g;
            PINCEL.alfa = alfa;
            RenderSystem.enableBlend();
            if (esquema == ESQUEMA_I) {
                // Esquema I: painel HD.
                PainelHd.desenhar(PINCEL, quadro);
            } else if (desenhaII()) {
                // Esquema II: placa com a forma da raca e os nos do cliente.
                com.dragonminez.champions.divino.visual.patamar2.painel.PainelII.desenhar(
                        PINCEL, quadro, formaII(raca), NosIICliente.painel(raca, agora));
            } else {
                // Sem recorte II ligado: desenho neutro.
                com.dragonminez.champions.divino.visual.patamar2.painel.PainelII.neutro(PINCEL, quadro);
            }
            g.m_280262_();
        } finally {
            g.m_280168_().m_85849_();
        }
        return true;
    }

    private static PainelHd.Quadro quadro(
            Minecraft mc, long agora, boolean reduzido, boolean efeitos) {
        PainelDef d = defDe(raca);
        PainelRecurso rec = (esquema == ESQUEMA_I) ? recursoDe(raca) : null;
        PainelVista vista = suprimido
                ? PainelVista.de(PainelEstado.MEIO)
                : rec != null ? rec.ver(LEITURA, TEXTOS, agora)
                : desenhaII()
                ? RecursoII.de(raca).ver(LEITURA, TEXTOS, agora, formaII(raca).max())
                : PainelVista.de(PainelEstado.MEIO);
        ANIM.estado(vista.estado(), agora);
        float perigo = ANIM.pesoPerigo(agora);
        float pulso = PainelAnim.pulso(agora, reduzido);
        // rotulo da tecla do dom abreviado para caber nesta largura.
        int larguraDom = Math.round(18.918919f);
        String rotuloDom = PainelDom.abreviar(
                DomTecla.DOM.m_90862_() ? "" : ChampionsKeyLabels.label(DomTecla.DOM),
                t -> Math.round(PINCEL.largura(t)), larguraDom);
        // The remaining cooldown passes through ANIM.recarga before PainelDom sees it.
        PainelDom dom = PainelDom.de(LEITURA, vista, treino, false, ANIM.recarga(LEITURA.domFaltaMs()), rotuloDom);
        // ANIM.dom must run before ANIM.clarao, so the flash reflects this frame's readiness.
        ANIM.dom(dom.pronto(), agora);
        float clarao = ANIM.clarao(agora, reduzido);
        // Only the Namekian and Sphinxian adapters supply this extra object. Every other case
        // passes null.
        Object mundo = rec instanceof PainelRecursoNamekian n ? n.entrada()
                : rec instanceof PainelRecursoSphinxian sp ? sp.mundo() : null;
        return new PainelHd.Quadro(raca, d, LEITURA, vista,
                dom, clarao, perigo, pulso, TEXTOS, ANIM, CARGA, agora, reduzido, efeitos, treino,
                suprimido, tema(mc, d), mundo);
    }

    // escala combina o factor HUD resolvido, o limite de largura livre e o slider do usuario.
    static float escala(int ww) {
        // Both factors fall back to 1.0 if their lookups throw.
        float factorHud = 1.0f;
        float escalaUsuario = 1.0f;
        try { factorHud = com.dragonminez.champions.client.ChampionsHudDensity.factor(); }
        catch (RuntimeException | LinkageError ignored) { }
        try {
            // The user slider is clamped to the range 0.5 to 3.0.
            escalaUsuario = Mth.m_14036_(
                    ConfigManager.getUserConfig().getChampionsHudScale(), 0.5f, 3.0f);
        } catch (RuntimeException | LinkageError ignored) { }
        return escala(ww, factorHud, escalaUsuario);
    }

    /** Formula pura da escala. */
    public static float escala(int largura, float fatorHud, float escalaUsuario) {
        int ww = largura;
        // The width cap is (ww - 12) / 222 with a floor of 0.35. For example, ww 400 with both
        // factors at 1 gives min(1, 1.748) = 1, so 1.22. ww 150 gives 0.622, so about 0.758. ww 50
        // hits the floor, so about 0.427.
        float s = Math.min(escalaUsuario * fatorHud, Math.max(0.35f, (ww - 12) / BASE_W));
        return s * FATOR;
    }

    // ===== dados derivados de fora =====

    // tema: aura da forma ativa, senao acento da raça; sempre clareado.
    private static int tema(Minecraft mc, PainelDef d) {
        // The race accent, made readable, is the fallback on every early return and on any
        // exception.
        int cruA = PainelHd.legivel(d.acento());
        try {
            if (mc.f_91074_ == null) return cruA;
            StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
            if (sd == null) return cruA;
            com.dragonminez.common.stats.character.Character ch = sd.getCharacter();
            com.dragonminez.common.config.FormConfig.FormData m =
                    ch.hasActiveForm() ? ch.getActiveFormData() : null;
            String hex = (m == null) ? null : m.getAuraColor();
            if (hex == null || hex.isBlank()) return cruA;
            // The hex is parsed only when the string changes. For example, "#FF8800" becomes
            // "FF8800", which is 0xFF8800. A length other than 6 uses the accent instead. Bad hex
            // digits throw and return cruA without updating temaHex, so the parse is tried again
            // next frame.
            if (!hex.equals(temaHex)) {
                String limpo = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
                int bruta = limpo.length() == 6 ? Integer.parseInt(limpo, 16) : d.acento();
                temaHex = hex;
                temaCor = PainelHd.legivel(bruta);
            }
            return temaCor;
        } catch (RuntimeException | LinkageError ignored) {
            return cruA;
        }
    }

    // candidatos relativos ao hotbar; sem candidato livre, encerra em reserva LATE.
    private static com.dragonminez.champions.client.OverlayPacking.Box lugar(Minecraft mc,
                                                                              int ww, int wh,
                                                                              int largura, int altura,
                                                                              long agora) {
        // zona do chat quando visivel; o mesmo valor alimenta as zonas e a chave.
        PainelZonas.Ret comandos = null;
        // The chat zone is the scaled chat size plus margins of 12 and 42, placed at the
        // bottom-left and clamped to the window.
        if (mc.f_91066_.m_232090_().m_231551_() != net.minecraft.world.entity.player.ChatVisiblity.HIDDEN) {
            double escC = mc.f_91066_.m_232110_().m_231551_();
            int cheiaX = (int) Math.ceil(mc.f_91065_.m_93076_().m_93813_() * escC) + 12;
            int cheiaY = (int) Math.ceil(mc.f_91065_.m_93076_().m_93814_() * escC) + 42;
            comandos = new PainelZonas.Ret(0, Math.max(0, wh - cheiaY), Math.min(ww, cheiaX), Math.min(wh, cheiaY));
        }
        // The key mixes window size, chat zone size and requested box size. The chat zone's
        // position follows from wh and its height, so candidates are recomputed only when one of
        // these inputs changes.
        long chave = (((ww * 31L + wh) * 31L + (comandos == null ? -1L : comandos.w() * 4099L + comandos.h())) * 31L
                + largura) * 31L + altura;
        if (chave != chaveLugares) {
            com.dragonminez.champions.client.OverlayPacking.Box hotbar = com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout.reservation(ww, wh);
            lugares = PainelPosicao.candidatos(ww, wh, largura, altura,
                    new PainelZonas.Ret(hotbar.x(), hotbar.y(), hotbar.width(), hotbar.height()), comandos);
            chaveLugares = chave;
            // A new candidate list makes the old index meaningless.
            lugar = -1;
        }
        boolean reavaliar = agora - reavaliadoEm >= REAVALIAR_MS;
        if (reavaliar) reavaliadoEm = agora;
        // Mantem o lugar atual enquanto ele continua livre; a cada REAVALIAR_MS todos os candidatos
        // sao testados de novo, em ordem.
        if (!reavaliar && lugar >= 0 && lugar < lugares.size()) {
            var aninhada = pedir(lugares.get(lugar));
            if (aninhada != null) return aninhada;
        }
        for (int i = 0; i < lugares.size(); i++) {
            // Candidates are tried in list order, and the first free one becomes the slot.
            if (reavaliar || i != lugar) { // fora da reavaliacao, o atual ja foi tentado acima
                var b = pedir(lugares.get(i));
                if (b != null) { trocar(i, agora); return b; }
            }
        }
        // Nenhum candidato livre: reserva tardia ao lado do hotbar.
        trocar(lugares.size(), agora);
        // The box sits left of the hotbar: x = ww/2 - 91 - 6 - largura, and 4 px above the bottom
        // edge.
        return com.dragonminez.champions.client.ChampionsOverlayFrame.placeLate(
                "divino_painel", largura, altura, ww / 2 - 91 - 6 - largura, wh - altura - 4);
    }

    /** Reserva exata no retangulo do candidato; {@code null} quando nao ha lugar. */
    private static com.dragonminez.champions.client.OverlayPacking.Box pedir(PainelZonas.Ret z) {
        return com.dragonminez.champions.client.ChampionsOverlayFrame.placeExact(
                "divino_painel", z.w(), z.h(), z.x(), z.y());
    }

    private static void trocar(int alvo, long agora) {
        // The first placement from -1 does not set mudouDeLugarEm, so only real moves replay the
        // relocation fade.
        if (alvo != lugar && lugar >= 0) mudouDeLugarEm = agora;
        lugar = alvo;
    }

    /**
     * How often every candidate is retested in order, even while the current slot is still free.
     */
    private static final long REAVALIAR_MS = 3000L;

    private static boolean reduzido() {
        try {
            GeneralUserConfig c = ConfigManager.getUserConfig();
            // Motion is reduced when the user asks for it or when cinematic effects are off. A
            // config failure means full motion.
            return c.isChampionsReducedMotion() || !c.getCinematicScreenEffects();
        } catch (RuntimeException | LinkageError e) { return false; }
    }

    private static boolean efeitos() {
        try {
            GeneralUserConfig c = ConfigManager.getUserConfig();
            // Effects are on unless cinematic effects are off or the quality is "LOW". A config
            // failure leaves them on.
            return c.getCinematicScreenEffects() && !"LOW".equals(c.getCinematicQuality());
        } catch (RuntimeException | LinkageError e) { return true; }
    }

}
