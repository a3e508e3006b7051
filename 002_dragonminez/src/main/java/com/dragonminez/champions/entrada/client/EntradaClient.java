package com.dragonminez.champions.entrada.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsLanguageScreen;
import com.dragonminez.champions.entrada.Cenario;
import com.dragonminez.champions.entrada.client.camera.EntradaCamera;
import com.dragonminez.champions.entrada.client.cena.EntradaCortina;
import com.dragonminez.champions.entrada.client.cena.EntradaHud;
import com.dragonminez.champions.entrada.client.cena.EntradaSom;
import com.dragonminez.champions.entrada.client.cena.MaquinaCliente;
import com.dragonminez.champions.entrada.client.cena.TextosCena;
import com.dragonminez.champions.entrada.client.duble.EntradaDuble;
import com.dragonminez.champions.entrada.client.tela.EntradaCriacaoScreen;
import com.dragonminez.champions.entrada.net.EntradaC2S;
import com.dragonminez.champions.entrada.net.EntradaS2C;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lado cliente da entrada: envia as ações do jogador, recebe o estado do servidor, roda a máquina
 * visual no relógio do cliente e amarra os pedaços — câmera, palco, duble, HUD, som e telas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaClient {

    private static ProvedorDeTelas telas;

    private EntradaClient() {}

    public static void telas(ProvedorDeTelas provedor) {
        telas = provedor;
        if (M.fase().tela()) {
            abrirTela(M.fase());
        }
    }

    /** Envia ao servidor o idioma escolhido. */
    public static void pedirIdioma(String idioma) {
        // A null language is sent as an empty string.
        enviar((byte) 1, idioma == null ? "" : idioma, -1, false);
    }

    public static void entrar(int slot) {
        // The slot is remembered so that «criado» and cancelling creation refer to the same slot.
        EntradaClient.slot = slot;
        enviar((byte) 2, "", slot, false);
    }

    public static void criar() {
        // -1 leaves the slot choice to the server.
        criar(-1);
    }

    public static void criar(int slot) {
        enviar((byte) 5, "", slot, false);
    }

    public static void cancelarCriacao() {
        enviar((byte) 7, "", slot, false);
    }

    public static boolean temSelecao() {
        // Selection depends only on whether the championscore mod is loaded.
        return net.minecraftforge.fml.ModList.get().isLoaded("championscore");
    }

    /** O aviso de «criado» sai uma vez por criação. */
    private static boolean criadoEnviado;

    /** Verdadeiro depois de ver a criação sem a marca de personagem criado. */
    private static boolean viSemMarca;

    /** Avisa o servidor que o personagem foi criado, uma vez por criação. */
    public static void criado() {
        if (!criadoEnviado) {
            criadoEnviado = true;
            enviar((byte) 6, "", slot, false);
        }
    }

    public static void pular() {
        M.pular();
    }

    public static void entradaRapida(boolean ligada) {
        M.rapida(ligada);
        enviar((byte) 4, "", -1, ligada);
    }

    public static void focar(int slot) {
        focado = slot;
        if (M.fase() == MaquinaCliente.Fase.SELECAO) {
            EntradaDuble.trocar(aparenciaDoSlot(slot));
        }
    }

    /** Aproxima ou afasta a câmera do rosto durante a criação. */
    public static void criacaoRosto(boolean rosto) {
        EntradaCamera.criacaoRosto(rosto);
    }

    /** Gira a duble pelos graus dados. */
    public static void girarDuble(float graus) {
        EntradaDuble.giro(graus);
    }

    // --- consultas de estado ---

    public static boolean aberta() {
        return M.fase() != MaquinaCliente.Fase.INATIVO;
    }

    /** Verdadeiro enquanto a entrada não está inativa. */
    public static boolean ativa() {
        return M.fase() != MaquinaCliente.Fase.INATIVO;
    }

    public static boolean primeiraVez() {
        return M.primeiraVez();
    }

    /** Entrada de teste, marcada pelo servidor. */
    private static boolean ensaio;

    public static boolean ensaio() {
        // Test mode reads true only while the entrance is running.
        return ensaio && ativa();
    }

    public static boolean entradaRapida() {
        return M.rapida();
    }

    public static MaquinaCliente.Fase fase() {
        return M.fase();
    }

    public static Cenario cenario() {
        return cenario;
    }

    /** Profundidade de desenhos de miniatura em andamento. */
    private static int miniatura;

    /** Na miniatura o próprio jogador esconde os cosméticos; fora dela vale ocultaEntidade. */
    public static boolean escondeCosmeticos(Entity e) {
        // While a thumbnail is drawn, the local player counts as hiding cosmetics, whatever the
        // scene state.
        if (miniatura > 0 && e != null && e == Minecraft.m_91087_().f_91074_) {
            return true;
        }
        return ocultaEntidade(e);
    }

    public static void comoMiniatura(Runnable desenho) {
        // Depth is a counter, so nested thumbnails work. The finally restores it even if the
        // drawing throws.
        miniatura++;
        try {
            desenho.run();
        } finally {
            miniatura--;
        }
    }

    /** O jogador não age durante a entrada. */
    public static boolean seguraJogo() {
        return ativa();
    }

    /** Yaw do jogador travado no valor da câmera. */
    private static boolean travar;
    private static boolean voltouDoEsc;

    /** HUD do jogo escondida; hudT0 marca o início da cascata de volta. */
    private static boolean escondeHud;
    private static double hudT0 = -1.0;

    /** Esconde as entidades do cenário enquanto a cena está aberta. */
    private static boolean esconder = true;

    /** Tela aberta pela própria entrada. */
    private static Screen telaAberta;

    private static final MaquinaCliente M = new MaquinaCliente(new Efeitos());
    private static Cenario cenario;
    private static int slot = -1;
    private static int focado = -1;

    private static final class Efeitos implements MaquinaCliente.Efeitos {
        @Override
        public void enviar(byte acao) {
            EntradaClient.enviar(acao, "", EntradaClient.slot, false);
        }

        @Override
        public void fase(MaquinaCliente.Fase de, MaquinaCliente.Fase para, double mistura) {
            Minecraft mc = Minecraft.m_91087_();
            // Ao entrar na cortina ou voltar ao salão, prepara câmera, palco, duble e som do cenário.
            if (para == MaquinaCliente.Fase.CORTINA || para == MaquinaCliente.Fase.VOLTAR_SALAO) {
                if (cenario != null) {
                    EntradaCamera.cenario(cenario);
                    EntradaDuble.palco(cenario.x(), cenario.y(), cenario.z(), cenario.yaw());
                    esconder = cenario.esconderEntidades();
                    EntradaSom.faixaDoCenario(cenario.musica());
                }
                EntradaCamera.ligar(M);
                // Esconde a HUD do jogo desde o início.
                EntradaHud.limpar();
                escondeHud = true;
                hudT0 = -1;
                travar = false;
            }
            EntradaCamera.fase(de, para, mistura);
            switch (para) {
                case CORTINA -> {
                    abertaCena = true;
                    EntradaCortina.preparar(EntradaCamera.caminho(), EntradaCamera.palco());
                    // Distância de renderização curta marca máquina fraca.
                    if (mc.f_91066_.m_193772_() <= 4) {
                        M.fraco(true);
                    }
                    // Fecha a tela de carregamento de mundo.
                    if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen) {
                        mc.m_91152_(null);
                    }
                    // Fora da prévia, fecha as telas de idioma, raça e personalização.
                    if (!M.previa() && (mc.f_91080_ instanceof ChampionsLanguageScreen
                            || mc.f_91080_ instanceof RaceSelectionScreen
                            || mc.f_91080_ instanceof CharacterCustomizationScreen)) {
                        mc.m_91152_(null);
                    }
                    // Com as entidades escondidas, reinicia as partículas do mundo.
                    if (esconder && mc.f_91073_ != null) {
                        mc.f_91061_.m_107342_(mc.f_91073_);
                    }
                    EntradaSom.musica(true);
                    EntradaDuble.aparencia(aparenciaDoSlot(focado));
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(true, false);
                }
                case SALAO, IDIOMA -> {
                    // Poucos quadros por segundo ao sair da cortina marcam máquina fraca.
                    if (de == MaquinaCliente.Fase.CORTINA && mc.m_260875_() > 0
                            && mc.m_260875_() < 25) {
                        M.fraco(true);
                    }
                    EntradaDuble.mostrar(false);
                    EntradaDuble.aura(false, false);
                }
                case CRIACAO -> {
                    // The «criado» flags reset only when creation is entered from another phase,
                    // not on a repeated CRIACAO.
                    if (de != MaquinaCliente.Fase.CRIACAO) {
                        criadoEnviado = false;
                        viSemMarca = false;
                    }
                    EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(false, false);
                    // Só na chegada à criação: anel e pilar apagado.
                    if (de != MaquinaCliente.Fase.CRIACAO) {
                        EntradaDuble.anel(0.8);
                        EntradaDuble.pilar(false);
                    }
                }
                case SELECAO -> {
                    abertaCena = true;
                    EntradaDuble.aparencia(aparenciaDoSlot(focado >= 0 ? focado : slot));
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(true, false);
                }
                case ENTRAR_PERSONAGEM -> {
                    EntradaHud.semCartao();
                    EntradaDuble.cabeca(0, 0.01);
                    EntradaDuble.mostrar(true);
                }
                case VOLTAR_SALAO -> {
                    // Fecha qualquer tela aberta.
                    abertaCena = false;
                    if (mc.f_91080_ != null) {
                        mc.m_91152_(null);
                    }
                }
                case INATIVO -> {
                    // Fim da entrada: encerra a criação, devolve a HUD e solta a duble.
                    EntradaCriacaoScreen.encerrarCriacao();
                    abertaCena = false;
                    escondeHud = false;
                    EntradaDuble.soltar();
                    EntradaSom.musica(false);
                    // An earlier «hud» event may already have started the cascade; its start time
                    // is kept.
                    if (hudT0 < 0) hudT0 = agora(); // a cascata da HUD começa agora se ainda não começou
                    // Fim do ensaio.
                    if (ensaio) {
                        ensaio = false;
                        EntradaCriacaoScreen.fimDoEnsaio();
                    }
                }
            }
            // Só as fases com tela a abrem; as demais fecham a da entrada.
            if (para.tela()) {
                abrirTela(para);
            } else {
                fecharTela();
            }
        }

        @Override
        public void evento(String nome, boolean fraco) {
            Minecraft mc = Minecraft.m_91087_();
            // Reduced motion changes the head turn speed and the ring size below.
            boolean mov = M.reduzido();
            switch (nome) {
                case "pilar" -> {
                    EntradaDuble.pilar(true);
                    som(MainSounds.AURA_START.get(), 0.7f, 0.85f, fraco);
                }
                case "some" -> EntradaDuble.mostrar(false);
                case "forma" -> {
                    // O tamanho vem da janela da forma na cena.
                    EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
                    double[] fm = M.cena().forma();
                    // Without a form window the size is 1.35. A window of [2.0, 3.5] gives 1.5.
                    EntradaDuble.formar(fm == null ? 1.35 : fm[1] - fm[0]);
                }
                case "pilar_apaga" -> EntradaDuble.pilar(false);
                case "nome" -> cartao();
                case "cabeca_baixa" -> EntradaDuble.cabeca(16, 0.3);
                case "olhar" -> EntradaDuble.cabeca(-6, mov ? 0.35 : 0.22);
                case "explode" -> {
                    EntradaDuble.aura(true, true);
                    EntradaDuble.anel(mov ? 1.0 : 1.5);
                    som(MainSounds.AURA_START.get(), 0.9f, 1f, fraco);
                }
                case "sobe" -> {
                    som(MainSounds.CHAMPIONS_DASH_COMET.get(), 0.8f, 1f, fraco);
                    EntradaSom.musica(false);
                }
                case "rastros" -> {
                    // Trails are skipped in low mode.
                    if (!fraco) EntradaHud.rastros(true);
                }
                // O cartão sai; os rastros ficam.
                case "nuvens", "cobre" -> EntradaHud.cartaoSai();
                case "teleporte" -> {
                    abertaCena = false;
                    EntradaDuble.soltar();
                    EntradaHud.semCartao();
                    EntradaHud.rastros(false);
                }
                case "descobre" -> {
                    som(MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.7f, 1f, fraco);
                }
                case "aura_apaga" -> EntradaDuble.aura(false, false);
                case "hud" -> {
                    escondeHud = false;
                    hudT0 = agora();
                }
                case "selo" ->
                    EntradaHud.selo(M.primeiraVez(), seloSub(mc));
                case "hud_sai" -> {
                    escondeHud = true;
                    EntradaHud.semSelo();
                }
                case "para_salao" -> {
                    abertaCena = true;
                    if (esconder && mc.f_91073_ != null) {
                        mc.f_91061_.m_107342_(mc.f_91073_);
                    }
                    EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(true, false);
                    EntradaSom.musica(true);
                }
                case "aura_baixa" -> EntradaDuble.aura(true, false);
            }
        }

        @Override
        public void fim() {
            travar = false;
            voltouDoEsc = false;
            focado = -1;
        }
    }

    private static void som(net.minecraft.sounds.SoundEvent s, float vol, float tom, boolean fraco) {
        if (!fraco) EntradaSom.tocar(s, vol, tom);
    }

    private static double agora() {
        // Seconds from a monotonic clock; only differences between readings are meaningful.
        return System.nanoTime() / 1e9;
    }

    // --- recepção do estado servidor ---

    public static void receber(EntradaS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (msg.cenario != null) {
            cenario = msg.cenario;
        }
        // Phases 0 and 6 refresh reduced motion. Phase 6 always marks a return from Esc. Phase 0
        // takes the server's value only when no entrance is running, so a running one keeps its
        // value.
        if (msg.fase == 0 || msg.fase == 6) {
            M.reduzido(reduzido());
            if (msg.fase == 6) {
                voltouDoEsc = true;
            } else if (M.fase() == MaquinaCliente.Fase.INATIVO) {
                voltouDoEsc = msg.voltouDoEsc;
            }
        }
        if (msg.slot >= 0) {
            slot = msg.slot;
            // A focus the player already chose is kept; the server slot only fills an empty focus.
            if (focado < 0) focado = msg.slot;
        }
        if (msg.fase == 1 && M.fase() == MaquinaCliente.Fase.CRIACAO) {
            // A criação terminou: a duble segue o slot da entrada.
            focado = slot;
            EntradaCriacaoScreen.encerrarCriacao();
        }
        if (msg.fase == 7
                && msg.motivoErro == 5) {
            EntradaCriacaoScreen.cancelamentoRecusado();
        }
        if (msg.fase == 4) {
            gravarLocal(mc);
        }
        // Trava o yaw no valor atual do jogador.
        if (msg.fase == 5 && mc.f_91074_ != null) {
            EntradaCamera.travarYaw(mc.f_91074_.m_146908_());
            travar = true;
        }
        // Aviso do servidor.
        if (msg.fase == 7 && msg.motivo != null) {
            avisar(mc, msg.motivo.getString());
        }
        // Avisos não mudam o ensaio; ele só é lido com a entrada inativa.
        if (msg.fase != 7 && M.fase() == MaquinaCliente.Fase.INATIVO) {
            ensaio = msg.teste;
        }
        // The machine runs last, so any phase callback it fires already sees the new scenario,
        // slot, focus and test flag set above.
        M.receber(msg.fase, msg.primeiraVez, msg.entradaRapida, msg.previa, msg.motivoErro);
    }

    private static void avisar(Minecraft mc, String texto) {
        // Com a pausa aberta, tenta mostrar o aviso na tela de pausa do core; senão vai para a HUD.
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.PauseScreen) {
            try {
                if (com.dbchampions.core.client.pause.ChampionsPauseScreen.avisar(texto)) return;
            } catch (Throwable ignored) {
                // API do core ausente: vale a HUD.
            }
        }
        EntradaHud.aviso(texto);
    }

    /** Movimento reduzido pela câmera de luta ou pela interface do core. */
    private static boolean reduzido() {
        boolean r = FightCamera.reducedMotion();
        try {
            r |= com.dbchampions.core.client.ChampionsClientUiApi.reducedMotion();
        } catch (Throwable ignored) {
            // Core sem a API: vale a câmera de luta.
        }
        return r;
    }

    private static void enviar(byte acao, String payload, int slot, boolean flag) {
        // Falha de envio é ignorada.
        try {
            // A failed send is dropped without retry, and the client machine carries on as if it
            // was sent.
            NetworkHandler.sendToServer(new EntradaC2S(acao, payload, slot, flag));
        } catch (RuntimeException ignored) {
        }
    }

    // --- telas ---

    private static void abrirTela(MaquinaCliente.Fase fase) {
        // With no provider yet nothing opens; telas() opens the current phase's screen once a
        // provider is set.
        if (telas == null) return;
        Screen s = switch (fase) {
            case IDIOMA -> telas.idioma();
            case CRIACAO -> telas.criacao();
            case SELECAO -> telas.selecao(focado >= 0 ? focado : slot);
            default -> null;
        };
        if (s == null) return;
        // Remembered so fecharTela and the screen filter only ever act on this screen.
        telaAberta = s;
        Minecraft.m_91087_().m_91152_(s);
    }

    /** Fecha a tela da entrada se ainda estiver aberta. */
    private static void fecharTela() {
        Minecraft mc = Minecraft.m_91087_();
        // If something else replaced the screen, it is left open; the reference is still cleared.
        if (telaAberta != null && mc.f_91080_ == telaAberta) {
            mc.m_91152_(null);
        }
        telaAberta = null;
    }

    /** Resumo do personagem do slot, ou null sem o core. */
    private static com.dbchampions.core.api.character.CharacterSummary resumo(int slot) {
        try {
            return com.dbchampions.core.client.character.ChampionsCharacterClientApi.resumo(slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Sem aparência salva no slot, usa a do próprio jogador. */
    private static net.minecraft.nbt.CompoundTag aparenciaDoSlot(int slot) {
        com.dbchampions.core.api.character.CharacterSummary r = resumo(slot);
        // An appearance counts only if it has the "Character" key; otherwise the player's live
        // appearance is used.
        if (r != null && r.appearance() != null && r.appearance().m_128441_("Character")) {
            return r.appearance();
        }
        net.minecraft.nbt.CompoundTag viva = EntradaDuble.aparenciaViva();
        // This never returns null; an empty tag is the last fallback.
        return viva != null ? viva : new net.minecraft.nbt.CompoundTag();
    }

    private static void cartao() {
        Minecraft mc = Minecraft.m_91087_();
        com.dbchampions.core.api.character.CharacterSummary r = resumo(slot);
        // Name comes from the summary, then the player profile, then an empty string.
        String nome = r != null && !r.name().isBlank() ? r.name()
                : mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "";
        String raca = r != null && !r.raceLabel().isBlank() ? r.raceLabel()
                : EntradaDuble.raca(EntradaDuble.aparenciaViva());
        // The card level is never below 1.
        int nivel = r != null ? Math.max(1, r.level()) : 1;
        EntradaHud.cartao(nome.toUpperCase(),
                TextosCena.tr("nome.cartao", rotuloRaca(raca).toUpperCase(), String.valueOf(nivel)),
                EntradaDuble.corDaRaca(r != null ? r.raceKey() : raca));
    }

    /** Traduz a raça, direto ou como race.dragonminez.&lt;raça&gt;, sem códigos de cor. */
    private static String rotuloRaca(String raca) {
        // First the key as given is tried, then race.dragonminez.<raça> with any existing prefix
        // removed. § codes are stripped in every case.
        if (raca == null) return "";
        try {
            if (net.minecraft.client.resources.language.I18n.m_118936_(raca)) {
                return net.minecraft.client.resources.language.I18n.m_118938_(raca).replaceAll("§.", "");
            }
        } catch (RuntimeException ignored) {
            // Sem tradução: segue para a próxima tentativa.
        }
        if (raca.startsWith("race.dragonminez.")) {
            raca = raca.substring("race.dragonminez.".length());
        }
        String k = "race.dragonminez." + raca;
        try {
            if (net.minecraft.client.resources.language.I18n.m_118936_(k)) {
                return net.minecraft.client.resources.language.I18n.m_118938_(k).replaceAll("§.", "");
            }
        } catch (RuntimeException ignored) {
            // Sem tradução: fica o nome cru.
        }
        return raca.replaceAll("§.", "");
    }

    /** Lugar da dimensão atual, com o sufixo de volta quando veio do Esc. */
    private static String seloSub(Minecraft mc) {
        String lugar = mc.f_91073_ == null ? "" : TextosCena.lugar(
                mc.f_91073_.m_46472_().m_135782_().toString());
        // The return suffix is added only when the player came back from Esc.
        return voltouDoEsc ? lugar + " · " + TextosCena.tr("destino.volta.sufixo") : lugar;
    }

    /** Grava localmente o personagem usado neste servidor. */
    private static void gravarLocal(Minecraft mc) {
        net.minecraft.client.multiplayer.ServerData sv = mc.m_91089_();
        // Without server data or a summary, nothing is saved.
        if (sv == null) return;
        com.dbchampions.core.api.character.CharacterSummary r = resumo(slot);
        if (r == null) return;
        EntradaLocal.gravar(sv.f_105363_, new EntradaLocal.Registro(
                r.name(), r.raceKey(), r.raceLabel(), r.level(), System.currentTimeMillis()));
    }

    // --- tick ---

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e.phase == TickEvent.Phase.START) {
            // At tick start, pending clicks are dropped only while no screen is open. The rest of
            // the work runs at tick end.
            if (ativa() && mc.f_91080_ == null) {
                drenarTeclas(mc);
            }
            return;
        }
        // 0.05 s is one tick at 20 ticks per second. Sound advances every tick, even with the
        // entrance inactive.
        EntradaSom.tick(0.05, ativa());
        // This runs before the inactivity return because it only releases a screen once the
        // entrance is inactive.
        soltarAdiada(mc);
        if (!ativa() || mc.f_91074_ == null) return;

        ticks++;
        EntradaCamera.ligar(M);
        boolean prontas = switch (M.fase()) {
            case CORTINA -> EntradaCortina.caminhoPronto();
            case VOLTAR_SALAO -> {
                // Esperando o servidor, só segue quando a câmera chega ao palco.
                if (!M.esperando()) yield true;
                yield EntradaCortina.emVolta(new Vec3(
                        cenario == null ? 0 : cenario.x(),
                        cenario == null ? 0 : cenario.y(),
                        cenario == null ? 0 : cenario.z()));
            }
            case ENTRAR_SERVIDOR -> // segura até o jogador chegar e a câmera voltar a ele
                    !M.esperando() || M.chegou() && EntradaCortina.emVolta(mc.f_91074_.m_20182_());
            default -> true;
        };
        // Espaço sem tela aberta pula a cena.
        boolean pular = mc.f_91080_ == null && InputConstants.m_84830_(mc.m_91268_().m_85439_(), 32);
        M.passo(0.05, prontas, pular);
        // The machine may hand back a screen to reopen, for example after the entrance screen was
        // closed from outside.
        net.minecraft.client.gui.screens.Screen retomar = M.telaParaRetomar(
                mc.f_91080_, telaAberta, mc.f_91073_ != null);
        if (retomar != null) {
            mc.m_91152_(retomar);
        }

        EntradaCamera.tick();

        MaquinaCliente.Fase fase = M.fase();
        // Só avisa «criado» quando a marca aparece depois de ter sido vista ausente.
        if (fase == MaquinaCliente.Fase.CRIACAO && !criadoEnviado) {
            boolean marca = criouPersonagem(mc);
            if (!marca) {
                viSemMarca = true;
            } else if (viSemMarca) {
                criado();
            }
        }
        // The second argument is true every 5 ticks, four times a second, and only during
        // creation.
        EntradaDuble.formaCabelo(fase == MaquinaCliente.Fase.CRIACAO ? formaDaPrevia() : 0,
                fase == MaquinaCliente.Fase.CRIACAO && ticks % 5 == 0);
        EntradaDuble.formaCorpo(fase == MaquinaCliente.Fase.CRIACAO ? formaDoCorpo() : null,
                fase == MaquinaCliente.Fase.CRIACAO && ticks % 5 == 0);
        // A cada 5 ticks a duble visível copia a aparência viva do jogador.
        if (ticks % 5 == 0
                && (fase == MaquinaCliente.Fase.CRIACAO || fase == MaquinaCliente.Fase.NASCIMENTO
                        || fase == MaquinaCliente.Fase.ENTRAR_PERSONAGEM) && EntradaDuble.visivel()) {
            EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
        }
        EntradaDuble.tick();
    }

    private static boolean criouPersonagem(Minecraft mc) {
        com.dragonminez.common.stats.StatsData d = com.dragonminez.common.stats.StatsProvider
                .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        // A missing stats capability counts as not created.
        return d != null && d.getStatus().isHasCreatedCharacter();
    }

    /** Forma do corpo escolhida na tela de criação, ou null sem ela. */
    private static String[] formaDoCorpo() {
        try {
            return com.dragonminez.champions.entrada.client.tela.EntradaCriacaoScreen.formaDoCorpo();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Forma do cabelo da prévia na tela de criação, ou 0 sem ela. */
    private static int formaDaPrevia() {
        try {
            return com.dragonminez.champions.entrada.client.tela.EntradaCriacaoScreen.formaDaPrevia();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static int ticks;

    /** Descarta os cliques pendentes das teclas de jogo e da hotbar. */
    private static void drenarTeclas(Minecraft mc) {
        net.minecraft.client.Options o = mc.f_91066_;
        for (net.minecraft.client.KeyMapping k : new net.minecraft.client.KeyMapping[]{
                o.f_92092_, o.f_92098_, o.f_92100_, o.f_92094_, o.f_92093_, o.f_92103_,
                o.f_92096_, o.f_92095_, o.f_92097_, o.f_92055_, o.f_92101_, o.f_92089_}) {
            // Loop until no click is left, so clicks queued over several frames are all dropped,
            // not just one.
            while (k.m_90859_()) {
                // drenagem
            }
        }
        for (net.minecraft.client.KeyMapping k : o.f_92056_) { // hotbar
            while (k.m_90859_()) {
                // drenagem
            }
        }
        com.dragonminez.client.util.ChampionsGameplayInputGuard.discardPendingGameplayClicks(mc);
    }

    @SubscribeEvent
    public static void movimento(MovementInputUpdateEvent e) {
        if (!ativa()) return;
        net.minecraft.client.player.Input in = e.getInput();
        // All movement flags and both axes are zeroed each update, so the player cannot walk while
        // the entrance is active.
        in.f_108573_ = false;
        in.f_108572_ = false;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108567_ = 0;
        in.f_108566_ = 0;
    }

    // FOV fixo durante a entrada.
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void fovDoCorpo(net.minecraftforge.client.event.ComputeFovModifierEvent e) {
        if (ativa() && e.getPlayer() == net.minecraft.client.Minecraft.m_91087_().f_91074_) {
            // A modifier of 1 cancels speed and effect changes to the FOV. LOWEST priority makes
            // this win over earlier handlers.
            e.setNewFovModifier(1f);
        }
    }

    @SubscribeEvent
    public static void interacao(InputEvent.InteractionKeyMappingTriggered e) {
        if (ativa()) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    // Com o yaw travado, fixa o jogador no yaw da câmera, olhando um pouco para baixo.
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // This runs at the start of the render tick, before the frame is drawn. The locked yaw
        // also goes into the other rotation fields, so the frame does not blend toward the old
        // rotation. Pitch is fixed at 6 degrees.
        if (e.phase == TickEvent.Phase.START && travar && ativa() && mc.f_91074_ != null) {
            float y = EntradaCamera.yawTravado();
            mc.f_91074_.m_146922_(y);
            mc.f_91074_.f_19859_ = y;
            mc.f_91074_.f_20885_ = y;
            mc.f_91074_.m_146926_(6f);
            mc.f_91074_.f_19860_ = 6f;
            return;
        }
    }

    /** Verdadeiro para telas de sessão do core (UiSessionScreen e derivadas). */
    private static boolean telaDeSessao(net.minecraft.client.gui.screens.Screen s) {
        // The check matches on the class name, walking up to Object, so the core class is never
        // loaded or referenced directly.
        for (Class<?> c = s.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if ("com.dbchampions.core.client.ui.UiSessionScreen".equals(c.getName())) return true;
        }
        return false;
    }

    private static net.minecraft.client.gui.screens.Screen adiada;
    private static double adiadaEm;

    private static void soltarAdiada(Minecraft mc) {
        if (adiada == null || ativa() || mc.f_91080_ != null || mc.f_91074_ == null) return;
        // Espera o selo terminar, até 15 s depois de adiada.
        if (agora() < EntradaHud.seloFim() + 1.0 && agora() - adiadaEm < 15.0) return;
        net.minecraft.client.gui.screens.Screen s = adiada;
        // The field is cleared after opening, so the opening handler lets this screen through.
        mc.m_91152_(s);
        adiada = null;
    }

    @SubscribeEvent
    public static void tela(ScreenEvent.Opening e) {
        net.minecraft.client.gui.screens.Screen nova = e.getNewScreen();
        // Tela de sessão do core durante a entrada ou o selo fica adiada.
        if (nova != null && nova != adiada && nova != telaAberta
                && (ativa() || agora() < EntradaHud.seloFim() + 1.0) && telaDeSessao(nova)) {
            adiada = nova;
            adiadaEm = agora();
            e.setCanceled(true);
            return;
        }
        if (!ativa()) return;
        net.minecraft.client.gui.screens.Screen s = e.getNewScreen();
        // The entrance's own screen and a close request (null) always pass.
        if (s == null || s == telaAberta) return;
        // Com a entrada ativa, barra telas de carregamento, troca de personagem, raça e idioma.
        if (s instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen
                || s instanceof net.minecraft.client.gui.screens.ProgressScreen
                || "com.dbchampions.core.client.character.CharacterSwitchScreen".equals(s.getClass().getName())
                || s.getClass() == RaceSelectionScreen.class
                // A tela de idioma só passa quando vem da pausa.
                || (s instanceof ChampionsLanguageScreen && !(e.getCurrentScreen() instanceof PauseScreen))) {
            e.setCanceled(true);
        }
    }

    // --- camada da HUD ---

    /** Com a HUD do jogo escondida, desenha a da entrada no lugar dela. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST,
                    receiveCanceled = true)
    public static void hudPre(net.minecraftforge.client.event.RenderGuiEvent.Pre e) {
        // HIGHEST priority with receiveCanceled means the entrance HUD is drawn even if another
        // handler has cancelled. Cancelling then keeps the game HUD off.
        if (!ativa() || !escondeHud) return;
        EntradaHud.desenhar(e.getGuiGraphics(), M, rotuloCenario(),
                EntradaCortina.prontas(), EntradaCortina.total());
        e.setCanceled(true);
    }

    /** Depois da HUD do jogo, desenha a da entrada e o selo por cima. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void hudPost(net.minecraftforge.client.event.RenderGuiEvent.Post e) {
        // Desfaz os pushes da cascata que ficaram abertos.
        while (pilha > 0) {
            e.getGuiGraphics().m_280168_().m_85849_();
            pilha--;
        }
        // Reads as (active and HUD not hidden) or a seal on screen. The seal is still drawn after
        // the entrance has gone inactive.
        if (ativa() && !escondeHud || EntradaHud.temSelo()) {
            // Tab aberto ou HUD cinemática escondida: não desenha.
            if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) return;
            EntradaHud.desenhar(e.getGuiGraphics(), M, rotuloCenario(), 0, 0, true);
        }
    }

    /** Lugar do cenário seguido do rótulo de servidor. */
    private static String rotuloCenario() {
        if (cenario == null) return "";
        String l = TextosCena.lugar(cenario.dimensao());
        return (l.isEmpty() ? "" : l + " · ") + TextosCena.tr("cenario.servidor");
    }

    // --- a cascata: a HUD do jogo volta em ordem, elemento por elemento ---

    private static final java.util.Map<ResourceLocation, Integer> ORDEM = new java.util.HashMap<>();
    private static int pilha;

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void cascataPre(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre e) {
        // A negative hudT0 means no cascade is running, and overlays draw normally.
        if (hudT0 < 0) return;
        double u = agora() - hudT0;
        // The last place finishes by 0.48 + 0.42 = 0.90 s, so after 1.4 s every overlay is fully
        // in. The cascade ends and the order is cleared so the next cascade counts from zero
        // again.
        if (u > 1.4) {
            hudT0 = -1;
            ORDEM.clear();
            return;
        }
        ResourceLocation id = e.getOverlay().id();
        // O chat só volta depois de 0,9 s.
        if (id.equals(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CHAT_PANEL.id())) {
            if (u < 0.9) e.setCanceled(true);
            return;
        }
        // Each overlay gets its place in the cascade the first time it is drawn, in draw order,
        // and keeps it until the order is cleared. The place is capped at 8, so later overlays all
        // share the last delay of 8 × 0.06 = 0.48 s.
        int i = Math.min(8, ORDEM.computeIfAbsent(id, x -> ORDEM.size()));
        // Place i starts i × 0.06 s after hudT0. With normal motion, place 3 at u = 0.39 s gives
        // (0.39 − 0.18) / 0.42 = 0.5, so p = 1 − 0.5³ = 0.875. With reduced motion it is a 0.25 s
        // smoothstep with no slide.
        double p = M.reduzido()
                ? ss(i * 0.06, i * 0.06 + 0.25, u)
                : 1 - Math.pow(1 - Math.min(1, Math.max(0, (u - i * 0.06) / 0.42)), 3);
        // A value this close to zero means the overlay has not started yet, so it is not drawn at
        // all.
        if (p <= 0.01) {
            e.setCanceled(true);
        } else if (!M.reduzido() && p < 0.999) { // ease-out-cubic
            // Os overlays de baixo sobem; os demais vêm da esquerda.
            String n = id.m_135815_();
            boolean baixo = n.contains("hotbar") || n.contains("health") || n.contains("food")
                    || n.contains("armor") || (n.contains("air") && !n.contains("crosshair")) || n.contains("experience")
                    || n.contains("jump") || n.contains("mount") || n.contains("item_name");
            // Every push here must be matched by the pop in cascataPost; pilha counts the pushes
            // that are still open.
            e.getGuiGraphics().m_280168_().m_85836_();
            pilha++;
            // The offset shrinks to zero as p reaches 1. At p = 0.5 a bottom overlay sits 6 px
            // lower, and any other sits 7 px to the left.
            e.getGuiGraphics().m_280168_().m_85837_(
                    baixo ? 0.0 : -14 * (1 - p), baixo ? 12 * (1 - p) : 0, 0);
        }
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void cascataPost(net.minecraftforge.client.event.RenderGuiOverlayEvent.Post e) {
        if (pilha > 0) {
            e.getGuiGraphics().m_280168_().m_85849_();
            pilha--;
        }
    }

    private static double ss(double a, double b, double x) {
        // This is smoothstep: 0 at x ≤ a, 1 at x ≥ b, and eased in between. Callers here always
        // pass b > a.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn e) {
        EntradaSom.login();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Sair com a entrada ativa encerra a máquina.
        if (ativa()) {
            // Phase 7 with reason 4 ends the machine locally, since no server message will come
            // after logout.
            M.receber((byte) 7, false, false, false, (byte) 4);
        }
        EntradaCamera.desligar();
        EntradaDuble.soltar();
        EntradaHud.limpar();
        if (e.getPlayer() != null) {
            EntradaSom.logout();
        }
        // All per-session state is reset so the next login starts with no scenario, slot, focus,
        // deferred screen or cascade.
        cenario = null;
        focado = -1;
        slot = -1;
        voltouDoEsc = false;
        travar = false;
        escondeHud = false;
        abertaCena = false;
        hudT0 = -1;
        telaAberta = null;
        adiada = null;
    }

    /** Cena aberta: entidades do mundo escondidas. */
    private static boolean abertaCena;

    public static boolean donaDaTela() {
        return ativa() && (escondeHud || abertaCena);
    }

    /** Esconde entidades do mundo com a cena aberta, fora a duble e as miniaturas. */
    public static boolean ocultaEntidade(Entity e) {
        if (abertaCena && e != null && !com.dragonminez.champions.entrada.client.duble.EntradaDuble.eh(e)
                && miniatura <= 0) {
            // The local player is hidden even when esconder is off.
            if (e == Minecraft.m_91087_().f_91074_) return true; // o próprio jogador sempre some
            return esconder;
        }
        return false;
    }
}
