package com.dragonminez.champions.entrada.client;

import com.dbchampions.core.api.character.CharacterSummary;
import com.dbchampions.core.client.ChampionsClientUiApi;
import com.dbchampions.core.client.character.ChampionsCharacterClientApi;
import com.dbchampions.core.client.pause.ChampionsPauseScreen;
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
import com.dragonminez.champions.novidades.cliente.NovidadesCliente;
import com.dragonminez.champions.novidades.cliente.TrailerTela;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * A entrada no servidor vista de dentro do cliente.
 *
 * <p>Esta classe é só a ponte: conecta a {@link MaquinaCliente} aos sistemas que de fato desenham (câmera, duble, HUD,
 * cortina).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaClient {
    private EntradaClient() {
    }

    private static final MaquinaCliente M = new MaquinaCliente(new Efeitos());
    private static ProvedorDeTelas tela;

    private static Cenario cenario;

    /**
     * O slot da entrada (personagem sendo criado ou escolhido).
     */
    private static int slot = -1;

    /**
     * O slot que o viajante tem em foco no menu de seleção; -1 quando nenhum.
     */
    private static int focado = -1;

    /**
     * Se a cena esconde as outras entidades. Vem do cenário.
     */
    private static boolean esconder = true;

    /**
     * Se a cena está aberta no mundo.
     */
    private static boolean abertaCena;

    /**
     * Se a entrada em curso é uma volta do ESC.
     */
    private static boolean voltouDoEsc;

    /**
     * Se a HUD do jogo está escondida durante a cena.
     */
    private static boolean escondeHud;

    /**
     * Se o olhar do jogador está travado no yaw da câmera.
     */
    private static boolean travar;

    /**
     * A tela que a casca abriu, para reconhecer depois.
     */
    private static Screen telaAberta;

    /**
     * Em que instante a HUD voltou; -1 quando não há cascata em curso.
     */
    private static double hudT0 = -1;

    /**
     * Contagem de tiques da cena ativa.
     */
    private static int ticks;

    /**
     * Se o aviso de personagem criado já foi enviado.
     */
    private static boolean criadoEnviado;

    /**
     * Se já se viu o jogador sem a marca de personagem criado nesta criação.
     */
    private static boolean viSemMarca;

    /**
     * Por quanto tempo, depois do selo, as boas-vindas ainda contam como na tela.
     */
    public static final double FOLGA_BOAS_VINDAS = 1.0d;

    /**
     * Se a cena em curso é um ensaio, e não uma entrada de fato no mundo.
     */
    private static boolean ensaio;

    /**
     * Contador de renderizações em curso como miniatura do seletor.
     */
    private static int miniatura;

    /**
     * A tela de sessão adiada enquanto as boas-vindas estão na tela.
     */
    private static Screen adiada;
    /**
     * When the session screen was deferred. Used only for the 15 s cap in soltarAdiada.
     */
    private static double adiadaEm;

    /**
     * Entrega as telas que a casca monta: idioma, criação e seleção.
     */
    public static void telas(ProvedorDeTelas provedor) {
        tela = provedor;
        // A provider that arrives while a phase with a screen is already running opens that screen
        // right away.
        if (M.fase().tela()) {
            abrirTela(M.fase());
        }
    }

    // comandos que a casca vira em pacote.

    public static void pedirIdioma(String idioma) {
        // A null language is sent as an empty string.
        enviar((byte) 1, idioma == null ? "" : idioma, -1, false);
    }

    /**
     * O viajante escolheu ENTRAR com o slot dado.
     */
    public static void entrar(int slot) {
        EntradaClient.slot = slot;
        enviar((byte) 2, "", slot, false);
    }

    /**
     * Quer CRIAR um personagem sem indicar slot.
     */
    public static void criar() {
        criar(-1);
    }

    /**
     * Quer CRIAR um personagem no slot dado (-1 deixa o servidor escolher).
     */
    public static void criar(int slot) {
        enviar((byte) 5, "", slot, false);
    }

    /**
     * Pede para sair da criação e voltar para a seleção de personagem.
     */
    public static void cancelarCriacao() {
        // The last known slot is sent, or -1 if none has been set.
        enviar((byte) 7, "", slot, false);
    }

    /**
     * Se o championscore, que traz a seleção de personagem, está carregado.
     */
    public static boolean temSelecao() {
        return ModList.get().isLoaded("championscore");
    }

    /**
     * Pode voltar da criação quando há seleção e ao menos dois personagens existentes.
     */
    public static boolean podeVoltarDaCriacao() {
        if (!temSelecao()) return false;
        int existentes = 0;
        for (int i = 0; i < 16; i++) {
            // Slots 0 to 15 are scanned, stopping at the second existing character. A summary that
            // fails to load counts as missing.
            if (resumo(i) != null && ++existentes >= 2) return true;
        }
        return false;
    }

    /**
     * Avisa o servidor, uma só vez, que o personagem foi criado.
     */
    public static void criado() {
        // Sent once per creation. The flag resets when CRIACAO is entered from another phase.
        if (criadoEnviado) return;
        criadoEnviado = true;
        enviar((byte) 6, "", slot, false);
    }

    public static void pular() {
        M.pular();
    }

    /**
     * O viajante alternou a entrada rápida; a máquina e o servidor ficam sabendo.
     */
    public static void entradaRapida(boolean rapida) {
        // The machine is updated first and the server after. If the send fails, the local state
        // still changes.
        M.rapida(rapida);
        enviar((byte) 4, "", -1, rapida);
    }

    public static void focar(int slot) {
        focado = slot;
        // Na seleção a duble troca para a aparência do slot em foco.
        if (M.fase() == MaquinaCliente.Fase.SELECAO) {
            EntradaDuble.trocar(aparenciaDoSlot(slot));
        }
    }

    public static void criacaoRosto(boolean ativo) {
        EntradaCamera.criacaoRosto(ativo);
    }

    public static void girarDuble(float delta) {
        EntradaDuble.giro(delta);
    }

    public static boolean aberta() {
        return M.fase() != MaquinaCliente.Fase.INATIVO;
    }

    public static boolean ativa() {
        return M.fase() != MaquinaCliente.Fase.INATIVO;
    }

    /**
     * Se a cena está ativa ou o selo de boas-vindas ainda está na tela (com folga).
     */
    public static boolean boasVindasNaTela() {
        // Past the seal's end time, the welcome still counts as on screen for FOLGA_BOAS_VINDAS
        // seconds.
        return ativa() || agora() < EntradaHud.seloFim() + FOLGA_BOAS_VINDAS;
    }

    public static boolean primeiraVez() {
        return M.primeiraVez();
    }

    /**
     * Se a entrada em curso é um ensaio.
     */
    public static boolean ensaio() {
        return ensaio && ativa();
    }

    /**
     * Se a cena cuida da tela (a HUD do jogo cala).
     */
    public static boolean donaDaTela() {
        return ativa() && (escondeHud || abertaCena);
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

    /**
     * Se a cena esconde a entidade dada. A duble e a miniatura nunca escondem; o jogador local sempre some na cena aberta.
     */
    public static boolean ocultaEntidade(Entity entidade) {
        // The double and thumbnail rendering are checked before the local player, so they always
        // show.
        if (!abertaCena || entidade == null || EntradaDuble.eh(entidade) || miniatura > 0) return false;
        if (entidade == Minecraft.m_91087_().f_91074_) return true;
        return esconder;
    }

    /**
     * Executa um trecho como se fosse a miniatura do seletor.
     */
    public static void comoMiniatura(Runnable acao) {
        // This is a counter rather than a flag, so nested calls stack. The finally block undoes it
        // even if the action throws.
        miniatura++;
        try {
            acao.run();
        } finally {
            miniatura--;
        }
    }

    /**
     * Esconde os cosméticos do jogador local na miniatura ou de qualquer entidade oculta pela cena.
     */
    public static boolean escondeCosmeticos(Entity entidade) {
        // The local player's cosmetics are hidden while drawn as a thumbnail, even with no scene
        // open.
        boolean ensaio = miniatura > 0 && entidade != null && entidade == Minecraft.m_91087_().f_91074_;
        return ensaio || ocultaEntidade(entidade);
    }

    public static boolean seguraJogo() {
        return ativa();
    }

    // o pacote do servidor, traduzido em comandos para a máquina.

    public static void receber(EntradaS2C msg) {
        Minecraft mc = Minecraft.m_91087_();

        // The scenario is stored before M.receber, so the phase effects triggered by this same
        // packet already see the new scenario.
        if (msg.cenario != null) cenario = msg.cenario;

        // Phase 6 always marks a return from ESC. Phase 0 takes the packet's value only while the
        // machine is idle, so a packet arriving mid-scene does not change it.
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
            // The focus is seeded from the server slot only when nothing is focused yet. A choice
            // already made in the menu is kept.
            if (focado < 0) focado = msg.slot;
        }

        // Phase 1 arriving during creation closes the creation screen and moves the focus to the
        // slot just created.
        if (msg.fase == 1 && M.fase() == MaquinaCliente.Fase.CRIACAO) {
            focado = slot;
            EntradaCriacaoScreen.encerrarCriacao();
        }

        if (msg.fase == 7 && msg.motivoErro == 5) {
            EntradaCriacaoScreen.cancelamentoRecusado(msg.motivo == null ? null : msg.motivo.getString());
        }

        if (msg.fase == 4) {
            gravarLocal(mc);
        }

        if (msg.fase == 5 && mc.f_91074_ != null) {
            // The player's current yaw is captured as the locked yaw. quadro then pins the view to
            // it while travar is true.
            EntradaCamera.travarYaw(mc.f_91074_.m_146908_());
            travar = true;
        }

        if (msg.fase == 7 && msg.motivo != null) {
            avisar(mc, msg.motivo.getString());
        }

        // The rehearsal flag is only latched while idle, and never from an error packet (phase 7).
        // The INATIVO effect clears it.
        if (msg.fase != 7 && M.fase() == MaquinaCliente.Fase.INATIVO) ensaio = msg.teste;

        M.receber(msg.fase, msg.primeiraVez, msg.entradaRapida, msg.previa, msg.motivoErro);
    }

    /**
     * Mostra um aviso: no menu de pausa, pela própria pausa quando ela aceita; senão, na HUD da entrada.
     */
    private static void avisar(Minecraft mc, String motivo) {
        if (mc.f_91080_ instanceof PauseScreen) {
            try {
                if (ChampionsPauseScreen.avisar(motivo)) return;
            } catch (Throwable ignored) {
                // sem a pausa do championscore o aviso cai na HUD
            }
        }
        EntradaHud.aviso(motivo);
    }

    /**
     * Movimento reduzido: vale se a câmera de luta ou a interface do championscore o pedirem.
     */
    private static boolean reduzido() {
        boolean reduzido = FightCamera.reducedMotion();
        try {
            reduzido |= ChampionsClientUiApi.reducedMotion();
        } catch (Throwable ignored) {
            // sem o championscore vale só a câmera de luta
        }
        return reduzido;
    }

    private static void enviar(byte acao, String idioma, int slot, boolean rapida) {
        try {
            NetworkHandler.sendToServer(new EntradaC2S(acao, idioma, slot, rapida));
        } catch (RuntimeException ignored) {
            // a rede pode já estar desmontada
        }
    }

    // --- efeitos: onde o comando da máquina vira ação ---

    private static final class Efeitos implements MaquinaCliente.Efeitos {

        @Override
        public void enviar(byte acao) {
            EntradaClient.enviar(acao, "", slot, false);
        }

        @Override
        public void fase(MaquinaCliente.Fase de, MaquinaCliente.Fase para, double fome) {
            Minecraft mc = Minecraft.m_91087_();

            // The scenario, stage and music are set up before EntradaCamera.fase below, so the
            // camera sees the scenario of the phase it is entering.
            if (para == MaquinaCliente.Fase.CORTINA || para == MaquinaCliente.Fase.VOLTAR_SALAO) {
                if (cenario != null) {
                    EntradaCamera.cenario(cenario);
                    EntradaDuble.palco(cenario.x(), cenario.y(), cenario.z(), cenario.yaw());
                    esconder = cenario.esconderEntidades();
                    EntradaSom.faixaDoCenario(cenario.musica());
                }
                EntradaCamera.ligar(M);
                EntradaHud.limpar();
                // A HUD começa escondida e a cena a traz de volta.
                escondeHud = true;
                hudT0 = -1;
                travar = false;
            }

            EntradaCamera.fase(de, para, fome);

            switch (para) {
                case CORTINA -> {
                    abertaCena = true;
                    EntradaCortina.preparar(EntradaCamera.caminho(), EntradaCamera.palco());
                    // Distância de renderização curta: modo fraco.
                    if (mc.f_91066_.m_193772_() <= 4) M.fraco(true);
                    if (mc.f_91080_ instanceof ReceivingLevelScreen) {
                        mc.m_91152_(null);
                    }
                    // Screens opened on their own, such as language, race and customization, are
                    // closed unless this is a preview.
                    if (!M.previa() && (mc.f_91080_ instanceof ChampionsLanguageScreen
                            || mc.f_91080_ instanceof RaceSelectionScreen
                            || mc.f_91080_ instanceof CharacterCustomizationScreen)) {
                        mc.m_91152_(null);
                    }
                    if (esconder && mc.f_91073_ != null) mc.f_91061_.m_107342_(mc.f_91073_);
                    EntradaSom.musica(true);
                    EntradaDuble.aparencia(aparenciaDoSlot(focado));
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(true, false);
                }
                case IDIOMA, SALAO -> {
                    // FPS baixo logo depois da cortina: modo fraco.
                    if (de == MaquinaCliente.Fase.CORTINA && mc.m_260875_() > 0 && mc.m_260875_() < 25) {
                        M.fraco(true);
                    }
                    EntradaDuble.mostrar(false);
                    EntradaDuble.aura(false, false);
                }
                case CRIACAO -> {
                    // The flags and the ring reset only on entry from another phase. A repeated
                    // CRIACAO notification keeps the current creation state.
                    if (de != MaquinaCliente.Fase.CRIACAO) {
                        criadoEnviado = false;
                        viSemMarca = false;
                    }
                    EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(false, false);
                    if (de != MaquinaCliente.Fase.CRIACAO) {
                        EntradaDuble.anel(0.8d);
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
                    EntradaDuble.cabeca(0.0d, 0.01d);
                    EntradaDuble.mostrar(true);
                }
                case VOLTAR_SALAO -> {
                    abertaCena = false;
                    if (mc.f_91080_ != null) mc.m_91152_(null);
                }
                case INATIVO -> {
                    EntradaCriacaoScreen.encerrarCriacao();
                    abertaCena = false;
                    escondeHud = false;
                    EntradaDuble.soltar();
                    EntradaSom.musica(false);
                    // hudT0 is set only if no cascade is running, so a cascade already started by
                    // the "hud" cue is not restarted.
                    if (hudT0 < 0) hudT0 = agora();
                    if (ensaio) {
                        ensaio = false;
                        EntradaCriacaoScreen.fimDoEnsaio();
                    }
                }
                default -> { }
            }

            // Phases with a screen open it. Every other phase closes only the screen this class
            // opened.
            if (para.tela()) abrirTela(para);
            else fecharTela();
        }

        @Override
        public void evento(String cue, boolean rapida) {
            Minecraft mc = Minecraft.m_91087_();
            boolean reduzido = M.reduzido();

            switch (cue) {
                case "pilar" -> {
                    EntradaDuble.pilar(true);
                    som(MainSounds.AURA_START.get(), 0.7f, 0.85f, rapida);
                }
                case "some" -> EntradaDuble.mostrar(false);
                case "forma" -> {
                    EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
                    double[] olho = M.cena().forma();
                    // Without eye data, the form height defaults to 1.35. Otherwise it is the
                    // second value minus the first.
                    EntradaDuble.formar(olho == null ? 1.35d : olho[1] - olho[0]);
                }
                case "pilar_apaga" -> EntradaDuble.pilar(false);
                case "nome" -> cartao();
                case "cabeca_baixa" -> EntradaDuble.cabeca(16.0d, 0.30d);
                case "olhar" -> EntradaDuble.cabeca(-6.0d, reduzido ? 0.35d : 0.22d);
                case "explode" -> {
                    EntradaDuble.aura(true, true);
                    EntradaDuble.anel(reduzido ? 1.0d : 1.5d);
                    som(MainSounds.AURA_START.get(), 0.9f, 1.0f, rapida);
                }
                case "sobe" -> {
                    som(MainSounds.CHAMPIONS_DASH_COMET.get(), 0.8f, 1.0f, rapida);
                    EntradaSom.musica(false);
                }
                case "rastros" -> {
                    if (!rapida) EntradaHud.rastros(true);
                }
                case "nuvens", "cobre" -> EntradaHud.cartaoSai();
                case "teleporte" -> {
                    abertaCena = false;
                    EntradaDuble.soltar();
                    EntradaHud.semCartao();
                    EntradaHud.rastros(false);
                }
                case "descobre" -> som(MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.7f, 1.0f, rapida);
                case "aura_apaga" -> EntradaDuble.aura(false, false);
                case "hud" -> {
                    escondeHud = false;
                    hudT0 = agora();
                }
                case "selo" -> EntradaHud.selo(M.primeiraVez(), seloSub(mc));
                case "hud_sai" -> {
                    escondeHud = true;
                    EntradaHud.semSelo();
                }
                case "para_salao" -> {
                    abertaCena = true;
                    if (esconder && mc.f_91073_ != null) mc.f_91061_.m_107342_(mc.f_91073_);
                    EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
                    EntradaDuble.mostrar(true);
                    EntradaDuble.aura(true, false);
                    EntradaSom.musica(true);
                }
                case "aura_baixa" -> EntradaDuble.aura(true, false);
                default -> {
                }
            }
        }

        @Override
        public void fim() {
            travar = false;
            voltouDoEsc = false;
            focado = -1;
        }
    }

    private static void som(SoundEvent id, float vol, float pitch, boolean rapida) {
        // Sounds are skipped entirely in a quick entry.
        if (!rapida) EntradaSom.tocar(id, vol, pitch);
    }

    // --- a tela ---

    /**
     * O instante monotônico em segundos.
     */
    private static double agora() {
        // Based on System.nanoTime, so only differences between two calls are meaningful.
        return System.nanoTime() / 1_000_000_000.0d;
    }

    /**
     * Abre a tela da fase (idioma, criação ou seleção). Na seleção e na criação o trailer de novidades pode tocar antes.
     */
    private static void abrirTela(MaquinaCliente.Fase fase) {
        // With no provider yet nothing opens. telas() opens the current phase's screen when the
        // provider arrives.
        if (tela == null) return;
        Screen nova = switch (fase) {
            case IDIOMA -> tela.idioma();
            case CRIACAO -> tela.criacao();
            case SELECAO -> tela.selecao(focado >= 0 ? focado : slot);
            default -> null;
        };
        if (nova == null) return;
        // This is recorded before the trailer check, so depoisDoTrailer can still open the phase
        // screen after the trailer.
        telaAberta = nova;

        if (fase == MaquinaCliente.Fase.SELECAO || fase == MaquinaCliente.Fase.CRIACAO) {
            try {
                // A trailer that is already open hands control back through its end callback, and
                // that callback opens the screen.
                if (NovidadesCliente.trailerAberto()) {
                    return;
                }
                if (NovidadesCliente.tocarAntesDaSelecao(
                        EntradaClient::depoisDoTrailer, M.fraco(), M.previa() || ensaio)) {
                    return;
                }
            } catch (Throwable ignored) {
                // sem as novidades a tela abre direto
            }
        }
        Minecraft.m_91087_().m_91152_(nova);
    }

    /**
     * Chamado quando o trailer termina: retoma a música e a tela da fase.
     */
    public static void depoisDoTrailer() {
        Minecraft mc = Minecraft.m_91087_();
        if (M.fase().tela()) EntradaSom.musica(true);
        // In selection the stored screen is always reopened. In the other phases the trailer is
        // replaced only if it is still the current screen, and by nothing when the phase has no
        // screen.
        if (M.fase() == MaquinaCliente.Fase.SELECAO && telaAberta != null) {
            mc.m_91152_(telaAberta);
        } else if (mc.f_91080_ instanceof TrailerTela) {
            mc.m_91152_(M.fase().tela() ? telaAberta : null);
        }
    }

    /**
     * O trailer foi fechado por fora: só a música volta.
     */
    public static void trailerSaiuPorFora() {
        if (M.fase().tela()) EntradaSom.musica(true);
    }

    private static void fecharTela() {
        Minecraft mc = Minecraft.m_91087_();
        // Só fecha a tela se foi a casca quem a abriu.
        if (telaAberta != null && mc.f_91080_ == telaAberta) {
            mc.m_91152_(null);
        }
        telaAberta = null;
    }

    // --- consultas ---

    /**
     * A aparência salva do slot; sem ela, a aparência viva do jogador.
     */
    private static CompoundTag aparenciaDoSlot(int slot) {
        CharacterSummary s = resumo(slot);
        if (s != null && s.appearance() != null && s.appearance().m_128441_("Character")) {
            return s.appearance();
        }
        CompoundTag viva = EntradaDuble.aparenciaViva();
        return viva != null ? viva : new CompoundTag();
    }

    /**
     * Mostra o cartão do personagem: nome, raça e nível.
     */
    private static void cartao() {
        Minecraft mc = Minecraft.m_91087_();
        CharacterSummary da = resumo(slot);
        // Each field falls back separately: the name to the player's profile name, the race to the
        // live appearance's race, and the level to "1" unless it is above 1.
        String nome = da != null && !da.name().isBlank() ? da.name()
                : (mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : "");
        String raca = da != null && !da.raceLabel().isBlank()
                ? da.raceLabel() : EntradaDuble.raca(EntradaDuble.aparenciaViva());
        String nivel = da != null && da.levelLong() > 1L ? da.levelText() : "1";
        EntradaHud.cartao(nome.toUpperCase(),
                TextosCena.tr("nome.cartao", rotuloRaca(raca).toUpperCase(), nivel),
                EntradaDuble.corDaRaca(da != null ? da.raceKey() : raca));
    }

    /**
     * O rótulo traduzido da raça, sem códigos de formatação. Tenta a chave dada e depois a chave race.dragonminez.*.
     */
    private static String rotuloRaca(String cadeia) {
        if (cadeia == null) return "";
        try {
            if (I18n.m_118936_(cadeia)) {
                return I18n.m_118938_(cadeia).replaceAll("§.", "");
            }
        } catch (RuntimeException ignored) {
            // sem tradução disponível
        }
        // The prefix is removed first so the key built below never carries it twice.
        if (cadeia.startsWith("race.dragonminez.")) {
            cadeia = cadeia.substring("race.dragonminez.".length());
        }
        String chave = "race.dragonminez." + cadeia;
        try {
            if (I18n.m_118936_(chave)) {
                return I18n.m_118938_(chave).replaceAll("§.", "");
            }
        } catch (RuntimeException ignored) {
            // sem tradução disponível
        }
        return cadeia.replaceAll("§.", "");
    }

    private static CharacterSummary resumo(int slot) {
        try {
            return ChampionsCharacterClientApi.resumo(slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Grava localmente o último personagem que entrou neste servidor.
     */
    private static void gravarLocal(Minecraft mc) {
        ServerData servidor = mc.m_91089_();
        // Nothing is recorded without server data or a summary for the current slot.
        if (servidor == null) return;
        CharacterSummary da = resumo(slot);
        if (da == null) return;

        EntradaLocal.gravar(
                servidor.f_105363_,
                new EntradaLocal.Registro(
                        da.name(), da.raceKey(), da.raceLabel(), da.levelLong(),
                        System.currentTimeMillis()));
    }

    /**
     * Subtítulo do selo: o lugar, com o sufixo de volta quando a entrada veio do ESC.
     */
    private static String seloSub(Minecraft mc) {
        String lugar = mc.f_91073_ == null ? ""
                : TextosCena.lugar(mc.f_91073_.m_46472_().m_135782_().toString());
        // The return suffix is added only when the entry came from ESC.
        return voltouDoEsc ? lugar + " \u00b7 " + TextosCena.tr("destino.volta.sufixo")
                : (lugar);
    }

    // --- o tique ---

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent ev) {
        Minecraft mc = Minecraft.m_91087_();
        // At tick start, pending game-key clicks are discarded before they can act, but only when
        // no screen is open.
        if (ev.phase == TickEvent.Phase.START) {
            if (ativa() && mc.f_91080_ == null) drenarTeclas(mc);
            return;
        }
        // The sound ticks even while idle, so music can finish. 0.05 s is one tick at 20 ticks per
        // second.
        EntradaSom.tick(0.05d, ativa());
        soltarAdiada(mc);
        if (!ativa() || mc.f_91074_ == null) return;

        ticks++;
        EntradaCamera.ligar(M);
        boolean caminhoPronto = switch (M.fase()) {
            case CORTINA -> EntradaCortina.caminhoPronto();
            // Returning to the hall waits for the curtain around the stage origin, or around 0,0,0
            // when there is no scenario. Entering the server waits for arrival and for the curtain
            // around the player.
            case VOLTAR_SALAO -> !M.esperando() || EntradaCortina.emVolta(new Vec3(
                    cenario == null ? 0.0d : cenario.x(),
                    cenario == null ? 0.0d : cenario.y(),
                    cenario == null ? 0.0d : cenario.z()));
            case ENTRAR_SERVIDOR -> !M.esperando()
                    || M.chegou() && EntradaCortina.emVolta(mc.f_91074_.m_20182_());
            default -> true;
        };
        // 32 = espaço
        boolean espaco = mc.f_91080_ == null && InputConstants.m_84830_(mc.m_91268_().m_85439_(), 32);
        M.passo(0.05d, caminhoPronto, espaco);

        Screen retomar = M.telaParaRetomar(mc.f_91080_, telaAberta, mc.f_91073_ != null);
        // A screen reported as concluded is not reopened.
        if (retomar != null && !EntradaCriacaoScreen.concluida(retomar)) {
            mc.m_91152_(retomar);
        }
        EntradaCamera.tick();

        MaquinaCliente.Fase fase = M.fase();
        // O personagem conta como criado só depois de ter sido visto sem a marca nesta criação.
        if (fase == MaquinaCliente.Fase.CRIACAO && !criadoEnviado) {
            if (!criouPersonagem(mc)) {
                viSemMarca = true;
            } else if (viSemMarca) {
                criado();
            }
        }
        boolean criacao = fase == MaquinaCliente.Fase.CRIACAO;
        // The preview shape is pushed only every 5 ticks, four times a second. Outside creation it
        // is cleared to 0 and null.
        EntradaDuble.formaCabelo(criacao ? formaDaPrevia() : 0, criacao && ticks % 5 == 0);
        EntradaDuble.formaCorpo(criacao ? formaDoCorpo() : null, criacao && ticks % 5 == 0);
        if (ticks % 5 == 0 && (fase == MaquinaCliente.Fase.CRIACAO || fase == MaquinaCliente.Fase.NASCIMENTO
                || fase == MaquinaCliente.Fase.ENTRAR_PERSONAGEM) && EntradaDuble.visivel()) {
            EntradaDuble.aparencia(EntradaDuble.aparenciaViva());
        }
        EntradaDuble.tick();
    }

    private static boolean criouPersonagem(Minecraft mc) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        return data != null && data.getStatus().isHasCreatedCharacter();
    }

    private static String[] formaDoCorpo() {
        try {
            return EntradaCriacaoScreen.formaDoCorpo();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int formaDaPrevia() {
        try {
            return EntradaCriacaoScreen.formaDaPrevia();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Descarta os cliques pendentes das teclas de jogo enquanto a cena está ativa.
     */
    private static void drenarTeclas(Minecraft mc) {
        Options op = mc.f_91066_;
        for (KeyMapping tecla : new KeyMapping[]{op.f_92092_, op.f_92098_, op.f_92100_,
                op.f_92094_, op.f_92093_, op.f_92103_, op.f_92096_, op.f_92095_,
                op.f_92097_, op.f_92055_, op.f_92101_, op.f_92089_}) {
            // consumeClick is looped until nothing is pending, so several queued presses are all
            // discarded.
            while (tecla.m_90859_()) {
            }
        }
        // The second array of mappings is drained the same way.
        for (KeyMapping tecla : op.f_92056_) {
            while (tecla.m_90859_()) {
            }
        }
        ChampionsGameplayInputGuard.discardPendingGameplayClicks(mc);
    }

    /**
     * Mantém o olhar do jogador travado no yaw da câmera.
     */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent ev) {
        Minecraft mc = Minecraft.m_91087_();
        // This runs at the start of every frame while the view is locked. It writes the locked yaw
        // into all three fields and fixes the pitch at 6, so the view cannot drift between ticks.
        if (ev.phase != TickEvent.Phase.START || !travar || !ativa() || mc.f_91074_ == null) return;
        float yaw = EntradaCamera.yawTravado();
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.f_20885_ = yaw;
        mc.f_91074_.m_146926_(6.0f);
        mc.f_91074_.f_19860_ = 6.0f;
    }

    /**
     * Se a tela é (ou herda de) a tela de sessão do championscore, achada pelo nome.
     */
    private static boolean telaDeSessao(Screen screen) {
        // The screen is matched by class name, walking up the superclasses, so this class needs no
        // compile-time link to championscore.
        for (Class<?> c = screen.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if ("com.dbchampions.core.client.ui.UiSessionScreen".equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Abre a tela adiada quando a cena acabou e as boas-vindas saíram (ou depois de 15 s).
     */
    private static void soltarAdiada(Minecraft mc) {
        if (adiada == null) return;
        if (!ativa() && mc.f_91080_ == null && mc.f_91074_ != null) {
            // The deferred screen opens only once the scene is idle, no screen is open and a
            // player exists. It then waits for the seal plus the grace period, but never more than
            // 15 s after it was deferred.
            if (agora() < EntradaHud.seloFim() + FOLGA_BOAS_VINDAS && agora() - adiadaEm < 15.0d) {
                return;
            }
            Screen visitada = adiada;
            mc.m_91152_(visitada);
            adiada = null;
        }
    }

    @SubscribeEvent
    public static void tela(ScreenEvent.Opening ev) {
        Screen visitada = ev.getNewScreen();
        // A tela de sessão espera as boas-vindas saírem.
        if (visitada != null && visitada != adiada && visitada != telaAberta &&
                boasVindasNaTela() && telaDeSessao(visitada)) {
            adiada = visitada;
            adiadaEm = agora();
            ev.setCanceled(true);
            return;
        }
        if (!ativa()) return;
        Screen nova = ev.getNewScreen();
        if (nova == null || nova == telaAberta) return;
        // Durante a cena, telas de carga, troca de personagem, seleção de raça e idioma (fora da pausa) não abrem.
        if (nova instanceof ReceivingLevelScreen
                || nova instanceof ProgressScreen
                || "com.dbchampions.core.client.character.CharacterSwitchScreen"
                .equals(nova.getClass().getName())
                || nova.getClass() == RaceSelectionScreen.class
                || (nova instanceof ChampionsLanguageScreen
                && !(ev.getCurrentScreen() instanceof PauseScreen))) {
            ev.setCanceled(true);
        }
    }

    /**
     * Com a HUD escondida, a cena desenha a própria HUD no lugar da do jogo.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hudPre(RenderGuiEvent.Pre ev) {
        if (!ativa() || !escondeHud) return;
        EntradaHud.desenhar(ev.getGuiGraphics(), M, rotuloCenario(),
                EntradaCortina.prontas(), EntradaCortina.total());
        ev.setCanceled(true);
    }

    /**
     * LOWEST priority lets this run after other GUI handlers. The cascade pushes are drained
     * first, so the scene HUD is drawn with the normal pose.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hudPost(RenderGuiEvent.Post ev) {
        // Desfaz as poses que a cascata deixou empilhadas.
        while (pilha > 0) {
            ev.getGuiGraphics().m_280168_().m_85849_();
            pilha--;
        }
        // After the scene ends, the seal is still drawn for as long as EntradaHud has one.
        if ((!ativa() || escondeHud) && !EntradaHud.temSelo()) return;
        if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) return;
        EntradaHud.desenhar(ev.getGuiGraphics(), M, rotuloCenario(), 0, 0, true);
    }

    private static String rotuloCenario() {
        if (cenario == null) return "";
        String lugar = TextosCena.lugar(cenario.dimensao());
        return (lugar.isEmpty() ? "" : lugar + " \u00b7 ") + TextosCena.tr("cenario.servidor");
    }

    /**
     * A ordem em que cada camada da HUD apareceu na cascata.
     */
    private static final Map<ResourceLocation, Integer> ORDEM = new HashMap<>();

    /**
     * Cascata de volta da HUD: cada camada entra deslizando, uma depois da outra.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cascataPre(RenderGuiOverlayEvent.Pre ev) {
        // -1 means no cascade is running. The "hud" cue sets this, and so does going idle when no
        // cascade has started.
        if (hudT0 < 0) return;
        double t = agora() - hudT0;
        // The last layer is fully in by 0.48 + 0.42 = 0.9 s, which is also when the chat comes
        // back. After 1.4 s the cascade ends, and the order map is cleared for the next one.
        if (t > 1.4d) {
            hudT0 = -1;
            ORDEM.clear();
            return;
        }
        ResourceLocation camada = ev.getOverlay().id();
        // O chat só volta no fim.
        if (camada.equals(VanillaGuiOverlay.CHAT_PANEL.id())) {
            if (t < 0.9d) ev.setCanceled(true);
            return;
        }
        // A layer's order is the position in which it was first seen in this cascade: the first
        // gets 0, the next 1, and so on, capped at 8. The cap limits the start delay to 8 × 0.06 =
        // 0.48 s.
        int ordem = Math.min(8, ORDEM.computeIfAbsent(camada, k -> ORDEM.size()));
        double p;
        boolean reduzido = M.reduzido();
        if (reduzido) {
            p = suave(ordem * 0.06d, ordem * 0.06d + 0.25d, t);
        } else {
            // Each layer starts 0.06 s after the previous one and eases in with a cubic ease-out
            // over 0.42 s. Example: order 2 starts at 0.12 s. At t = 0.33 s the progress is 0.5,
            // so p = 1 − 0.5³ = 0.875, and the layer sits 14 × 0.125 = 1.75 px left of its place.
            double tl = ordem * 0.06d;
            p = 1.0d - Math.pow(1.0d - Math.min(1.0d, Math.max(0.0d, (t - tl) / 0.42d)), 3.0d);
        }

        if (p <= 0.01d) {
            ev.setCanceled(true);
            return;
        }
        // In reduced motion nothing slides. The layer just stays hidden until p passes 0.01, so no
        // pose is pushed.
        boolean dentroEsquerda = reduzido || p >= 0.999d;
        if (dentroEsquerda) return;

        // As camadas de baixo sobem de baixo; as demais entram pela esquerda.
        String alvo = camada.m_135815_();
        boolean descer = alvo.contains("hotbar") || alvo.contains("health")
                || alvo.contains("food") || alvo.contains("armor")
                || (alvo.contains("air") && !alvo.contains("crosshair")) || alvo.contains("experience")
                || alvo.contains("jump") || alvo.contains("mount")
                || alvo.contains("item_name");
        PoseStack pose = ev.getGuiGraphics().m_280168_();
        // Every push here must be matched by a pop in cascataPost or hudPost.
        pose.m_85836_();
        pilha++;
        pose.m_85837_(descer ? 0.0d : -14.0d * (1.0d - p),
                descer ? 12.0d * (1.0d - p) : 0.0d, 0);
    }

    /**
     * Count of pose pushes made by cascataPre and not yet popped. cascataPost pops one per
     * overlay, and hudPost pops any that remain, so the stack is balanced at the end of every
     * frame. The count must never go below zero.
     */
    private static int pilha;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cascataPost(RenderGuiOverlayEvent.Post ev) {
        if (pilha > 0) {
            ev.getGuiGraphics().m_280168_().m_85849_();
            pilha--;
        }
    }

    /**
     * Smoothstep from a to b, clamped to 0..1. It needs b > a. Example: a = 0, b = 0.25, x = 0.125
     * gives 0.5.
     */
    private static double suave(double a, double b, double x) {
        double t = Math.max(0.0d, Math.min(1.0d, (x - a) / (b - a)));
        return t * t * (3.0d - 2.0d * t);
    }

    // --- conexão ---

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn ev) {
        EntradaSom.login();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        if (ativa()) {
            // An active scene is ended through the machine's normal path, as an error phase with
            // reason 4, before the fields below are reset.
            M.receber((byte) 7, false, false, false, (byte) 4);
        }
        EntradaCamera.desligar();
        EntradaDuble.soltar();
        EntradaHud.limpar();
        if (ev.getPlayer() != null) EntradaSom.logout();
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

    /**
     * Durante a cena as teclas de interação não agem nem balançam a mão.
     */
    @SubscribeEvent
    public static void interacao(InputEvent.InteractionKeyMappingTriggered ev) {
        // The click is cancelled and the hand swing suppressed, so nothing happens, not even
        // visually.
        if (ativa()) {
            ev.setCanceled(true);
            ev.setSwingHand(false);
        }
    }

    /**
     * Durante a cena o FOV não varia com o corpo.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fovDoCorpo(ComputeFovModifierEvent ev) {
        // LOWEST priority lets this override modifiers set by other handlers. It applies to the
        // local player only.
        if (ativa() && ev.getPlayer() == Minecraft.m_91087_().f_91074_) {
            ev.setNewFovModifier(1.0f);
        }
    }

    /**
     * Durante a cena o jogador não anda.
     */
    @SubscribeEvent
    public static void movimento(MovementInputUpdateEvent ev) {
        if (!ativa()) return;
        Input input = ev.getInput();
        // Every movement flag and both axes are cleared on each update, so no input reaches the
        // player during the scene.
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108567_ = 0.0f;
        input.f_108566_ = 0.0f;
    }
}
