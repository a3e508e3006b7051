package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.natal.cliente.cofre.CofreCamera;
import com.dragonminez.champions.natal.cliente.cofre.CofreCena;
import com.dragonminez.champions.natal.cliente.cofre.CofreEstado;
import com.dragonminez.champions.natal.cliente.cofre.CofreMat;
import com.dragonminez.champions.natal.cliente.cofre.CofreModelos;
import com.dragonminez.champions.natal.cliente.menu.NatalDados;
import com.dragonminez.champions.natal.cliente.menu.NatalMaquina;
import com.dragonminez.champions.natal.cliente.menu.NatalMenuConfig;
import com.dragonminez.champions.natal.cliente.menu.NatalPintor;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.Window;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import org.lwjgl.glfw.GLFW;

/**
 * A tela do cofre de Natal: junta a cena 3D do cofre, a câmera e a UI
 * escalonada, que é desenhada pelo {@link NatalPintor} através de um
 * {@link Pincel}.
 */
public final class NatalCofreTela extends ScaledScreen {

    private final Screen origem;
    private final NatalMenuConfig cfg = NatalClienteMenu.config();
    private final NatalMaquina maq = new NatalMaquina(NatalClienteMenu.ENVIO, NatalClienteMenu.MEMORIA);
    private final CofreEstado est = new CofreEstado();
    private final CofreCamera cam = new CofreCamera();
    private final CofreGl gl = new CofreGl();
    private final NatalPintor.Vista v = new NatalPintor.Vista();

    private CofreCena cena;

    // ----- Relógio e mouse (dentro e fora da UI, que não são o mesmo espaço) -----
    private final long abriu = Util.m_137550_();
    private long antes = abriu;
    private double[] alvoPose = CofreCamera.GERAL;
    private boolean segurando;
    private boolean girando;
    private boolean chacoalhando;
    private double giroVel;
    private double mxUi;
    private double myUi;
    private long dicaAte;
    private long olhosEm = -1L;
    private NatalMaquina.Estado estadoAntes = NatalMaquina.Estado.FECHADO;
    private int estagioGeloAntes = -1;

    // ----- Medição de quadros e degraus de qualidade -----
    private final double msAntes;
    private double somaMs;
    private double resolucao;
    private int quadros;
    private int estouros;
    private boolean falhaCena;

    public NatalCofreTela(final Screen origem) {
        super(Component.m_237115_("natal.menu.titulo"));
        // Another instance of this screen is never kept as the origin, so leaving does not return
        // to a copy of itself; origem is null then.
        this.origem = origem instanceof NatalCofreTela ? null : origem;
        // This is the frame budget in ms, taking the value read here with a floor of 20, so the
        // budget is never over 50 ms. For example, 60 gives 16.7 ms.
        this.msAntes = 1000.0 / Math.max(20, Minecraft.m_91087_().m_260875_());
        this.resolucao = this.cfg.resolucao;
        this.maq.entradaMs = this.cfg.entradaCinematica ? this.cfg.entradaMs : 0L;
        this.maq.esperaMs = this.cfg.esperaMs;
        this.maq.compraEsperaMs = this.cfg.esperaMs;
        this.maq.tCarta = this.cfg.tCarta;
        this.maq.tResumo = this.cfg.tResumo;
        // These are static fields, so the last screen opened sets the timings for every use of
        // NatalPintor.
        NatalPintor.T_LACO = this.cfg.tLaco / 1000.0;
        NatalPintor.T_ANTECIPA = this.cfg.tAntecipa / 1000.0;
        NatalPintor.T_CLARAO = this.cfg.tClarao / 1000.0;
        NatalPintor.T_CARTA = this.cfg.tCarta / 1000.0;
        NatalPintor.T_RESUMO = this.cfg.tResumo / 1000.0;
        this.cam.paralaxe = this.cfg.paralaxe;
        this.v.d = NatalClienteMenu.DADOS;
        this.v.T = NatalClienteMenu.TEXTOS;
        this.v.cena = this.est;
        NatalClienteMenu.ligar();

        // If building the scene fails, falhaCena stays set and the draw mode is forced to 2 for
        // the life of the screen.
        try {
            this.cena = new CofreCena(new CofreModelos(NatalCofreTela::abrirRecurso));
            this.cena.qualidade = this.cfg.neve;
        } catch (final RuntimeException | LinkageError e) {
            this.falhaCena = true;
        }

        // Cuts to the start pose with no travel. The cinematic entry starts at the door pose.
        this.cam.cortar(this.cfg.entradaCinematica ? CofreCamera.PORTA : CofreCamera.GERAL);
        this.maq.abrirTela(NatalClienteMenu.agora());
        NatalRede.pedir(0, "tudo");
    }

    /** A máquina de estados desta tela. */
    NatalMaquina maquina() {
        return this.maq;
    }

    /**
     * Returns null both when the resource is absent and on any exception while opening it.
     */
    private static Reader abrirRecurso(final String caminho) {
        try {
            final Optional<Resource> r = Minecraft.m_91087_().m_91098_()
                    .m_213713_(new ResourceLocation("dragonminez", caminho));
            return r.isPresent() ? new InputStreamReader(r.get().m_215507_(), StandardCharsets.UTF_8) : null;
        } catch (final Exception erro) {
            return null;
        }
    }

    /**
     * Resposta do servidor ao pedido de abrir um presente: toca o laço quando a
     * máquina aceita, ou o som de erro numa negativa que não seja "ocupado".
     */
    void abriu(final NatalDados.Aberto r) {
        if (this.maq.onPresenteAberto(r.pedido, r.ok, r.erro, r.r, NatalClienteMenu.agora())) {
            NatalSom.tocar(NatalSom.Gancho.LACO);
        } else if (!r.ok && !"ocupado".equals(r.erro)) {
            NatalSom.tocar(NatalSom.Gancho.ERRO, 0.7F, 0.6F);
        }
    }

    @Override
    protected int getMinGuiWidth() {
        return 620;
    }

    @Override
    protected int getMinGuiHeight() {
        return 360;
    }

    @Override
    protected float getMinUiScale() {
        return 0.5F;
    }

    // Janela menor que 620x360: encolhe a escala até a UI caber inteira.
    @Override
    protected float computeDynamicScale(final float uiScale) {
        final Window win = Minecraft.m_91087_().m_91268_();
        // For example, a 310x360 window gives min(0.5, 1.0) = 0.5, below the 0.5 floor from
        // getMinUiScale.
        final float preenche = Math.min(win.m_85445_() / 620.0F, win.m_85446_() / 360.0F);
        return preenche < 1.0F ? preenche : super.computeDynamicScale(uiScale);
    }

    @Override
    public boolean m_7043_() { // doesPauseGame
        return false;
    }

    // O fundo vanilla não é desenhado: a própria tela pinta tudo.
    @Override
    public void m_280273_(final GuiGraphics g) {
    }

    private int diaDoPedestal() {
        return this.est.noPedestal();
    }

    /** A manobra pede uma pose; a câmera sai andando ou girando até lá. */
    private double[] poseDoEstado() {
        // The checks run in this order: entering overrides any tab, and the tabs override the
        // reveal and focus poses.
        if (this.maq.estado() == NatalMaquina.Estado.ENTRANDO) return CofreCamera.GERAL;
        if (this.v.aba == 1 || this.v.aba == 3) return CofreCamera.ESTRELA;
        if (this.v.aba == 2) return CofreCamera.VITRINE;
        if (this.maq.revelando()) return CofreCamera.ABERTURA;
        return this.maq.estado() == NatalMaquina.Estado.FOCO || this.maq.estado() == NatalMaquina.Estado.ESPERANDO
                ? CofreCamera.PEDESTAL : CofreCamera.GERAL;
    }

    /** Caminho do modelo de um item do bazar, ou nulo se a cena não tem esse modelo. */
    private String modeloDoItem(final String ref) {
        if (ref == null || ref.isEmpty()) return null;
        // Only the text after the first colon is kept, then a leading "natal_" is dropped. For
        // example, "dragonminez:natal_gorro" gives "entity/colecoes/natal/gorro".
        final String nome = ref.contains(":") ? ref.substring(ref.indexOf(':') + 1) : ref;
        final String s = nome.startsWith("natal_") ? nome.substring(6) : nome;
        final String caminho = "entity/colecoes/natal/" + s;
        // Without a scene, or without a model at that path, the result is null.
        return this.cena != null && this.cena.modelos.modelo(caminho) != null ? caminho : null;
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mxD, final int myD, final float pt) {
        final long agoraWall = Util.m_137550_();
        final long agora = NatalClienteMenu.agora();
        // dt is capped at 0.1 s, so a stall does not make the eased and decaying values jump.
        final double dt = Math.min(0.1, (agoraWall - this.antes) / 1000.0);
        final double tempo = (agoraWall - this.abriu) / 1000.0;
        this.antes = agoraWall;
        final NatalDados d = NatalClienteMenu.DADOS;

        this.mxUi = toUiX(mxD);
        this.myUi = toUiY(myD);
        this.v.W = getUiWidth();
        this.v.H = getUiHeight();
        this.v.agora = agora;
        this.v.mx = (float) this.mxUi;
        this.v.my = (float) this.myUi;

        this.maq.tick(d, agora);
        d.paraCena(this.est, agora);
        this.est.tempo = tempo;
        // The scene and the UI track selection differently. The scene keeps the focus in every
        // state except GERAL and ENTRANDO, including the reveal. The UI panel shows it only in
        // FOCO and ESPERANDO.
        this.est.selecionado = (this.maq.estado() == NatalMaquina.Estado.GERAL
                || this.maq.estado() == NatalMaquina.Estado.ENTRANDO) ? 0 : this.maq.foco();
        this.v.selecionado = (this.maq.estado() == NatalMaquina.Estado.FOCO
                || this.maq.estado() == NatalMaquina.Estado.ESPERANDO) ? this.maq.foco() : 0;
        this.v.esperando = this.maq.esperando() || this.maq.comprando() != null;
        this.v.erro = this.v.aba == 2 ? this.maq.erroCompra() : this.maq.erro();
        final double tAbre = this.maq.tempoAbertura(agora);
        // A negative tAbre means nothing is opening. Otherwise the scene's opening clock starts
        // after the bow phase. For example, tAbre 1.5 s with T_LACO 0.6 s gives 0.9.
        this.est.abrirT = tAbre < 0 ? -1 : Math.max(0, tAbre - NatalPintor.T_LACO);
        this.est.estilhaco = this.maq.estilhacoEm() < 0L ? -1 : (agora - this.maq.estilhacoEm()) / 1000.0;

        if (this.maq.estado() != this.estadoAntes) this.aoMudarEstado(this.estadoAntes, this.maq.estado(), agoraWall);
        this.estadoAntes = this.maq.estado();
        // estagioGeloAntes starts at -1, so the first reading only sets the baseline without a
        // sound. After that, only a rising stage plays a sound, and stage 4 or more plays the
        // shatter.
        if (this.est.estagioGelo() != this.estagioGeloAntes) {
            if (this.estagioGeloAntes >= 0 && this.est.estagioGelo() > this.estagioGeloAntes) {
                NatalSom.tocar(this.est.estagioGelo() >= 4 ? NatalSom.Gancho.GELO_ESTILHACA
                        : NatalSom.Gancho.GELO_TRINCA, 1.2F, 0.5F);
            }
            this.estagioGeloAntes = this.est.estagioGelo();
        }
        // The king's eyes fade linearly from 1 to 0 over 6 s after olhosEm. A value of -1 means
        // never set.
        this.est.olhosRei = this.olhosEm < 0L ? 0
                : Math.max(0, 1 - (agoraWall - this.olhosEm) / 6000.0);

        this.est.vitrine = this.v.aba == 2 && this.v.bazarSel >= 0 && this.v.bazarSel < d.itens.size()
                ? this.modeloDoItem(d.itens.get(this.v.bazarSel).ref) : null;

        // O giro segue a mão com a inércia do arrasto e desacelera; fora do
        // foco ele volta a zero.
        if (!this.girando) {
            this.est.giro += this.giroVel * dt;
            // This is exponential decay by time. Spin speed halves about every 0.22 s (ln 2 /
            // 3.2).
            this.giroVel *= Math.exp(-3.2 * dt);
            this.est.giroX *= Math.exp(-4.0 * dt);
        }
        if (this.maq.estado() != NatalMaquina.Estado.FOCO && !this.maq.revelando()
                && this.maq.estado() != NatalMaquina.Estado.ESPERANDO) {
            this.est.giro *= Math.exp(-5.0 * dt);
            this.giroVel = 0;
        }
        // O chacoalho (clique direito) sobe e desce suavemente.
        this.est.chacoalha += ((this.chacoalhando ? 1 : 0) - this.est.chacoalha) * (1 - Math.exp(-12.0 * dt));
        // Chacoalhar o presente focado mostra a pista da sua raridade visível.
        final int foco = this.diaDoPedestal();
        if (this.maq.estado() != NatalMaquina.Estado.FOCO) this.v.pista = null;
        else if (this.est.chacoalha > 0.30 && foco > 0) {
            this.v.pista = "natal.menu.pista." + CofreEstado.RARIDADES[d.dias[foco - 1].vis];
        }

        // Segurar para abrir/comprar: a carga sobe até confirmar; solta, ela cai.
        if (this.segurando) {
            // For example, with segurarMs 800 at 60 fps each frame adds about 0.021, so the hold
            // fills in 0.8 s. Math.max guards against a zero setting.
            this.v.carga += (float) ((dt * 1000.0) / Math.max(1, this.cfg.segurarMs));
            if (this.v.carga >= 1.0F) {
                // The hold flag and charge are cleared before confirmar, so one hold confirms only
                // once.
                this.segurando = false;
                this.v.carga = 0.0F;
                this.confirmar(agora);
            }
        } else {
            // On release the charge drains at 4 per second, so a full bar empties in 0.25 s.
            this.v.carga = Math.max(0.0F, this.v.carga - (float) (dt * 4.0));
        }

        // The smoothing factor does not depend on frame rate. At 60 fps, k is 1 - e^(-0.3), about
        // 0.26 per frame.
        final float k = 1.0F - (float) Math.exp(-18.0 * dt);
        // The tab boxes are measured with the brush from the previous frame. On the first frame
        // that is the field's initial brush, at scale 1 and time 0.
        final int[][] cab = NatalPintor.caixasAbas(this.pincelMedida, this.v);
        final double[] pedirPose = this.poseDoEstado();
        // This compares by reference, so the camera restarts its move only when poseDoEstado
        // returns a different constant array. The move takes the entry time (at least 0.05 s)
        // while entering, 1.4 s while revealing, and 0.6 s otherwise.
        if (pedirPose != this.alvoPose) {
            this.alvoPose = pedirPose;
            this.cam.ir(pedirPose, tempo, this.maq.estado() == NatalMaquina.Estado.ENTRANDO
                    ? Math.max(0.05, this.cfg.entradaMs / 1000.0)
                    : this.maq.revelando() ? 1.4 : 0.6);
        }
        // O cursor move a câmera (paralaxe), seguido com atraso.
        this.cam.mx += ((mxD / (double) Math.max(1, this.f_96543_)) * 2 - 1 - this.cam.mx) * k;
        this.cam.my += ((myD / (double) Math.max(1, this.f_96544_)) * 2 - 1 - this.cam.my) * k;

        // Modo de desenho: 0 é a cena 3D; os demais desenham camadas 2D.
        final int modo = this.falhaCena ? 2
                : this.cfg.modo(shaderPack(), this.gl.falhou, this.estouros, this.gl.temCamadas());
        // Só o 3D segue a câmera animada; as camadas usam a pose geral.
        final double[] pose = modo == 0 ? this.cam.pose(tempo, true) : CofreCamera.GERAL;
        this.v.vp = CofreCamera.vp(pose, (double) this.f_96543_ / Math.max(1, this.f_96544_));

        // A UI entra com um alfa curto nos primeiros 200 ms.
        final float fade = (float) CofreMat.suave(Math.min(1.0, (agoraWall - this.abriu) / 200.0));

        // A cena sempre atualiza; o modo decide como é desenhada.
        this.vpB = null;
        if (this.cena != null) {
            try {
                this.cena.atualizar(this.est, pose);
                final Window win = Minecraft.m_91087_().m_91268_();
                // The 3D target uses the window's pixel size times resolucao. If desenhar3d
                // returns false, the same frame falls back to the layers.
                if (modo == 0 && this.gl.desenhar3d(this.cena, pose,
                        (int) Math.round(win.m_85441_() * this.resolucao),
                        (int) Math.round(win.m_85442_() * this.resolucao))) {
                    this.gl.colar(g, 0, 0, this.f_96543_, this.f_96544_, 1.0F);
                } else {
                    // Nas camadas 2D, o zoom aproxima o pedestal quando a pose o mira.
                    final boolean centro = pedirPose == CofreCamera.PEDESTAL
                            || pedirPose == CofreCamera.ABERTURA;
                    final double[] ancora = CofreCamera.naTela(this.v.vp,
                            CofreCena.PEDESTAL[0], CofreCena.PEDESTAL[1] + 0.9, CofreCena.PEDESTAL[2]);
                    this.zoomB += ((centro ? 1.9 : 1.0) - this.zoomB) * k;
                    // A âncora fica no pedestal enquanto ele é mirado ou ainda há zoom.
                    this.bCx = centro || this.zoomB > 1.02 ? ancora[0] : 0.5;
                    this.bCy = centro || this.zoomB > 1.02 ? ancora[1] : 0.5;
                    this.gl.desenharCamadas(g, this.cena, this.est, pose, this.f_96543_, this.f_96544_,
                            this.cam.mx, this.zoomB, this.bCx, this.bCy, modo == 1);
                    // v.vp is null while the layers are shown, and the projection is kept in vpB
                    // for hit testing.
                    this.vpB = this.v.vp;
                    this.v.vp = null;
                }
            } catch (final RuntimeException | LinkageError erro) {
                this.falhaCena = true; // os próximos quadros usam o modo 2
            }
        } else {
            g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xFF0A111C, 0xFF070D16);
        }
        // Véu claro da entrada cinemática, que se dissolve com ela.
        if (this.maq.estado() == NatalMaquina.Estado.ENTRANDO && this.cfg.entradaCinematica) {
            final float veu = 1.0F - (float) this.maq.entrada(agora);
            // Alpha is veu squared times 235, in the top byte. For example, entry progress 0.5
            // gives veu 0.5 and alpha 58.
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, (int) (veu * veu * 235.0F) << 24 | 0xDFF3FF);
        }

        this.medir(dt); // mede o tempo de quadro e baixa a qualidade se pesar

        // hovers em interpolação suave: "+ (alvo - atual) * k"
        for (int i = 0; i < 4; i++) {
            this.v.hoverAba[i] += ((dentro(cab[i], this.mxUi, this.myUi) ? 1 : 0) - this.v.hoverAba[i]) * k;
        }
        this.v.hoverVoltar += ((dentro(NatalPintor.caixaVoltar(this.pincelMedida, this.v), this.mxUi, this.myUi)
                ? 1 : 0) - this.v.hoverVoltar) * k;
        // O botão de ação fica aceso enquanto se segura.
        this.v.hoverAcao += (((dentro(this.caixaAcao(), this.mxUi, this.myUi) || this.segurando) ? 1 : 0)
                - this.v.hoverAcao) * k;
        if (this.v.aba == 2) {
            for (int i = 0; i < Math.min(d.itens.size(), this.v.hoverItem.length); i++) {
                this.v.hoverItem[i] += ((dentro(NatalPintor.caixaItem(this.v, i), this.mxUi, this.myUi)
                        ? 1 : 0) - this.v.hoverItem[i]) * k;
            }
        }

        // Ponto da cena sob o cursor; com as camadas ampliadas, desfaz o zoom
        // e o deslocamento da câmera antes de procurar o presente.
        final double alcM = mxD / (double) Math.max(1, this.f_96543_);
        final double amaM = myD / (double) Math.max(1, this.f_96544_);
        // This inverts the layer zoom around the anchor, then adds back the parallax shift. For
        // example, anchor 0.5, cursor 0.69 and zoom 1.9 give 0.5 + 0.19 / 1.9 = 0.6, plus cam.mx *
        // 0.012.
        final double sobX = this.vpB != null ? this.bCx + (alcM - this.bCx) / this.zoomB + this.cam.mx * 0.012
                : alcM;
        final double sobY = this.vpB != null ? this.bCy + (amaM - this.bCy) / this.zoomB : amaM;
        final double[] vpMira = this.vpB != null ? this.vpB : this.v.vp;
        // Picking works only on tab 0, outside the reveal, and with the cursor between 54 and H -
        // 74 UI units. It is skipped over the focused gift's panel.
        final int sob = this.v.aba == 0 && this.cena != null && vpMira != null && !this.maq.revelando()
                && this.myUi > 54 && this.myUi < this.v.H - 74
                && !(this.v.selecionado > 0 && dentro(NatalPintor.caixaPainel(this.v), this.mxUi, this.myUi))
                ? this.cena.diaEm(this.est, vpMira, this.f_96543_ / (double) Math.max(1, this.f_96544_),
                sobX, sobY) : 0;

        // Som ao passar o mouse para outro presente.
        if (sob > 0 && sob != this.v.sobMouse) NatalSom.tocar(NatalSom.Gancho.MOUSE, 1.6F, 0.25F);
        this.v.sobMouse = sob;
        this.est.sobMouse = sob;

        this.beginUiScale(g);
        try {
            final PincelGui pincel = new PincelGui(g, this.getUiScale(), agoraWall);
            // The measuring brush is replaced with this frame's brush, for the next frame and for
            // input handlers.
            this.pincelMedida = pincel;
            // Toda a UI, revelação e carta incluídas, entra com o mesmo alfa.
            pincel.comAlfa(fade, () -> {
                final boolean revelando = this.maq.revelando() && this.maq.revelacao() != null;
                NatalPintor.veu(pincel, this.v.W, this.v.H, this.v.aba,
                        this.v.selecionado > 0 && !revelando);

                if (revelando) {
                    final NatalPintor.Revelacao rv = this.maq.revelacao();
                    NatalPintor.revelacao(pincel, this.v, rv, tAbre);
                    // Um cosmético não convertido mostra o modelo do item na
                    // vitrine da carta, depois que a carta aparece.
                    final String m = "cosmetico".equals(rv.tipo) && rv.convertido == 0
                            ? this.modeloDoItem(rv.id) : null;
                    // The item model is drawn only after the card's own time T_CARTA.
                    if (m != null && rv.vitrine != null && tAbre >= NatalPintor.T_CARTA) {
                        this.gl.desenharItem(g, this.cena, m,
                                rv.vitrine[0], rv.vitrine[1], rv.vitrine[2], rv.vitrine[3], tempo * 0.8);
                    }
                    // Returning here skips the header and tabs during the reveal.
                    return;
                }

                NatalPintor.cabecalho(pincel, this.v);
                switch (this.v.aba) {
                    case 1 -> NatalPintor.evento(pincel, this.v);
                    case 2 -> {
                        // sombra à esquerda, atrás do bazar
                        pincel.gradH(0, 0, this.v.W * 3 / 5, this.v.H, 0xF0070D16, 0x00070D16);
                        NatalPintor.bazar(pincel, this.v);
                    }
                    case 3 -> NatalPintor.ranking(pincel, this.v);
                    default -> {
                        if (this.v.selecionado > 0) NatalPintor.selecionado(pincel, this.v);
                        else NatalPintor.presentes(pincel, this.v);
                    }
                }

                // dica piscante sob o botão depois de soltar cedo demais
                if (agoraWall < this.dicaAte) {
                    final int[] ua = this.caixaAcao();
                    if (ua != null) {
                        pincel.halo(ua[0] + ua[2] / 2.0F, ua[1] + ua[3] + 7, ua[2] * 0.6F, 10.0F, 0xFFEBC568,
                                0.5F * (float) Math.abs(Math.sin((this.dicaAte - agoraWall) / 90.0)));
                    }
                }
            });
        } finally {
            this.endUiScale(g);
        }
    }

    private double zoomB = 1.0;
    private double bCx = 0.5;
    private double bCy = 0.5;
    private double[] vpB;
    private Pincel pincelMedida = new PincelGui(
            new GuiGraphics(Minecraft.m_91087_(), Minecraft.m_91087_().m_91269_().m_110104_()), 1.0F, 0L);

    private static boolean shaderPack() {
        try { return IrisCompat.isShaderPackInUse(); } catch (final RuntimeException | LinkageError erro) { return false; }
    }

    /**
     * Mede a média do tempo de quadro a cada 60 quadros (fora da entrada). Se
     * pesar, primeiro baixa a resolução e a neve; depois só conta estouros.
     */
    private void medir(final double dt) {
        // Entry frames are not measured, so the cinematic does not count as load.
        if (this.maq.estado() == NatalMaquina.Estado.ENTRANDO) return;
        this.somaMs += dt * 1000.0;
        // Averages over 60 frames. For example, frames summing to 1200 ms give a mean of 20 ms,
        // which is compared against msAntes.
        if (++this.quadros < 60) return;
        final double media = this.somaMs / this.quadros;
        this.somaMs = 0;
        this.quadros = 0;
        // A light window clears the count only when it is exactly 1. Two or more overruns stay
        // counted for the mode choice.
        if (!this.cfg.pesado(this.msAntes, media)) {
            // um compasso leve perdoa um único estouro
            if (this.estouros == 1) this.estouros = 0;
            return;
        }
        // The first heavy window drops resolution to 0.75 and caps snow at 0.5. A configured
        // resolution of 0.76 or less skips that step and goes straight to counting overruns.
        if (this.resolucao > 0.76) {
            this.resolucao = 0.75;
            if (this.cena != null) this.cena.qualidade = Math.min(this.cena.qualidade, 0.50);
        } else {
            this.estouros++;
        }
    }

    /** Toca os sons das transições da máquina e atualiza os presentes ao voltar à praça. */
    private void aoMudarEstado(final NatalMaquina.Estado antes, final NatalMaquina.Estado depois, final long agora) {
        final NatalPintor.Revelacao rv = this.maq.revelacao();
        if (depois == NatalMaquina.Estado.ABRINDO) NatalSom.tocar(NatalSom.Gancho.ANTECIPACAO);
        if (depois == NatalMaquina.Estado.CARTA && rv != null) {
            NatalSom.tocar(rv.raridade >= 4 ? NatalSom.Gancho.CLARAO_LENDARIO
                    : rv.raridade >= 2 ? NatalSom.Gancho.CLARAO_RARO : NatalSom.Gancho.CLARAO_COMUM);
            // Only rarity 2 and above start the king's eyes.
            if (rv.raridade >= 2) this.olhosEm = agora;
        }
        if (depois == NatalMaquina.Estado.RESUMO && rv != null) {
            NatalSom.tocar(rv.marco > 0 ? NatalSom.Gancho.MARCO : NatalSom.Gancho.LASCAS, 1.0F, 0.5F);
        }
        // Returning to GERAL from anywhere except the entry refreshes the gifts.
        if (depois == NatalMaquina.Estado.GERAL && antes != NatalMaquina.Estado.ENTRANDO) {
            this.v.pista = null; // o desejo novo começa sem a pista do anterior
            NatalRede.pedir(0, "presentes");
        }
    }

    private static boolean dentro(final int[] c, final double x, final double y) {
        // Boxes are {x, y, w, h}, half-open on the right and bottom edges. A null box never
        // matches.
        return c != null && x >= c[0] && x < c[0] + c[2] && y >= c[1] && y < c[1] + c[3];
    }

    /** A caixa do botão de ação da aba atual, ou nula onde não há ação. */
    private int[] caixaAcao() {
        return switch (this.v.aba) {
            case 1 -> NatalPintor.caixaIr(this.v);
            case 2 -> this.v.bazarSel >= 0 ? NatalPintor.caixaComprar(this.v) : null;
            case 3 -> null;
            default -> this.v.selecionado > 0 ? NatalPintor.caixaAbrirSel(this.v) : NatalPintor.caixaAbrir(this.v);
        };
    }

    private boolean podeAcao() {
        final NatalDados d = NatalClienteMenu.DADOS;
        if (this.v.esperando) return false;
        if (this.v.aba == 2) {
            if (this.v.bazarSel < 0 || this.v.bazarSel >= d.itens.size()) return false;
            final NatalDados.Item it = d.itens.get(this.v.bazarSel);
            // The bazaar's currency is cristais when named so, and lascas otherwise.
            return it.aberto && !it.tem
                    && (("cristais".equals(it.moeda) ? d.cristais : d.lascas) >= it.preco);
        }
        final int foco = this.diaDoPedestal();
        // Prévia com os bloqueios que o cliente conhece.
        return this.v.aba == 0 && foco > 0
                && d.bloqueio.isEmpty() && d.podeAbrir.contains(foco)
                && (d.dias[foco - 1].estado == 1 || d.atrasadosCabem() > 0);
    }

    private void confirmar(final long agora) {
        final NatalDados d = NatalClienteMenu.DADOS;
        // Checked again because the hold timer and the keys also reach this.
        if (!this.podeAcao()) return;
        if (this.v.aba == 2) {
            if (this.maq.pedirCompra(d.itens.get(this.v.bazarSel).id, agora)) {
                NatalSom.tocar(NatalSom.Gancho.COMPRA, 1.4F, 0.4F);
            }
        } else if (this.maq.pedirAbrir(this.diaDoPedestal(), d, agora)) {
            NatalSom.tocar(NatalSom.Gancho.SEGURAR);
        }
    }

    private void aba(final int aba) {
        if (aba == this.v.aba || (aba == 3 && !NatalClienteMenu.DADOS.temRanking)
                || this.maq.revelando() || this.maq.esperando()) return;
        // Trocar de aba sai do foco do presente.
        if (this.maq.estado() == NatalMaquina.Estado.FOCO) this.maq.voltar(NatalClienteMenu.agora());
        this.v.aba = aba;
        this.segurando = false;
        this.v.carga = 0.0F;
        NatalSom.tocar(NatalSom.Gancho.ABA, 1.0F, 1.0F);
        NatalRede.pedir(0, aba == 2 ? "bazar" : aba == 0 ? "presentes" : "comunidade");
        if (aba == 1) NatalRede.pedir(0, "evento");
        // Entering the bazaar with nothing selected picks the first item.
        if (aba == 2 && this.v.bazarSel < 0 && !NatalClienteMenu.DADOS.itens.isEmpty()) this.v.bazarSel = 0;
    }

    private void sair(final boolean forcar) {
        this.gl.fechar();
        // Forced exit closes to no screen, and a normal exit returns to origem. fechar also runs
        // on removal.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(forcar ? null : this.origem);
    }

    @Override
    public void m_7861_() {
        this.gl.fechar();
        this.maq.fecharTela();
        super.m_7861_();
    }

    @Override
    public boolean m_6375_(final double mxD, final double myD, final int botao) {
        final double mx = this.toUiX(mxD);
        final double my = this.toUiY(myD);
        final long agora = NatalClienteMenu.agora();

        // During the reveal any button advances it, and the click is consumed.
        if (this.maq.revelando()) {
            this.maq.clique(agora);
            return true;
        }
        if (this.maq.estado() == NatalMaquina.Estado.ENTRANDO) return true;

        // Clique direito sobre o presente focado o chacoalha.
        if (botao == 1 && this.maq.estado() == NatalMaquina.Estado.FOCO && this.v.aba == 0) {
            this.chacoalhando = true;
            final int foco = this.diaDoPedestal();
            final int rv = foco > 0 ? NatalClienteMenu.DADOS.dias[foco - 1].vis : 0;
            // O som sobe com a raridade visível.
            NatalSom.tocar(rv >= 4 ? NatalSom.Gancho.CHACOALHAR_LENDARIO
                    : rv >= 3 ? NatalSom.Gancho.CHACOALHAR_EPICO
                    : rv >= 2 ? NatalSom.Gancho.CHACOALHAR_RARO : NatalSom.Gancho.CHACOALHAR_COMUM,
                    0.8F + 0.2F * rv, 0.6F);
            return true;
        }
        if (botao != 0) return false;

        // As abas funcionam de qualquer lugar.
        final int[][] cab = NatalPintor.caixasAbas(this.pincelMedida, this.v);
        for (int i = 0; i < 4; i++) {
            if (dentro(cab[i], mx, my)) {
                this.aba(i);
                return true;
            }
        }
        if (dentro(NatalPintor.caixaVoltar(this.pincelMedida, this.v), mx, my)) {
            NatalSom.tocar(NatalSom.Gancho.VOLTAR, 0.9F, 1.0F);
            // Voltar desfaz um degrau; sem degrau a desfazer, sai da tela.
            if (!this.maq.voltar(agora)) this.sair(false);
            return true;
        }

        // O botão de ação: no evento leva ao reino; nas outras abas confirma,
        // direto ou segurando, conforme a configuração.
        if (dentro(this.caixaAcao(), mx, my)) {
            if (this.v.aba == 1) {
                this.irAoReino();
                return true;
            }
            if (this.podeAcao()) {
                if (this.cfg.segurarMs <= 0) this.confirmar(agora);
                else this.segurando = true;
            }
            return true;
        }

        if (this.v.aba == 2) {
            for (int i = 0; i < NatalClienteMenu.DADOS.itens.size(); i++) {
                if (dentro(NatalPintor.caixaItem(this.v, i), mx, my)) {
                    this.v.bazarSel = i;
                    NatalSom.tocar(NatalSom.Gancho.SELECIONAR, 1.2F, 0.8F);
                    return true;
                }
            }
            return true;
        }
        if (this.v.aba != 0) return true;

        // Com um presente focado, o painel dele é clicável.
        if (this.v.selecionado > 0 && dentro(NatalPintor.caixaPainel(this.v), mx, my)) {
            final int selecionado = this.v.selecionado;
            if (NatalClienteMenu.DADOS.dias[selecionado - 1].estado == 0) {
                this.maq.rever(selecionado, NatalClienteMenu.DADOS, agora);
            }
            return true;
        }

        // Clicar em outro presente muda o foco para ele.
        if (this.v.sobMouse > 0 && this.v.sobMouse != this.v.selecionado) {
            this.maq.selecionar(this.v.sobMouse, agora);
            this.est.giro = 0;
            this.giroVel = 0;
            NatalSom.tocar(NatalSom.Gancho.SELECIONAR, 1.1F, 0.9F);
            return true;
        }

        // Arrastar no presente focado o gira.
        if (this.maq.estado() == NatalMaquina.Estado.FOCO) {
            this.girando = true;
            this.giroVel = 0;
        }
        return true;
    }

    @Override
    public boolean m_6348_(final double mx, final double my, final int botao) {
        if (botao == 1) this.chacoalhando = false; // o sacolejo para junto com o botão
        if (botao == 0) {
            // Soltar cedo demais acende uma dica sob o botão de ação.
            if (this.segurando && this.v.carga < 0.35F) this.dicaAte = Util.m_137550_() + 900L;
            this.segurando = false;
            this.girando = false;
        }
        return true;
    }

    @Override
    public boolean m_7979_(final double mx, final double my, final int botao, final double dx, final double dy) {
        if (botao == 0 && this.girando && this.maq.estado() == NatalMaquina.Estado.FOCO) {
            this.est.giro += dx * 0.012;
            // Tilt is clamped to plus or minus 0.45.
            this.est.giroX = CofreMat.clamp(this.est.giroX + dy * 0.008, -0.45, 0.45);
            // Treats the drag delta as one frame at 60 fps, halved, so releasing keeps some
            // inertia.
            this.giroVel = dx * 0.012 * 60 * 0.5;
            return true;
        }
        return false;
    }

    private void irAoReino() {
        // envia o comando "natal" e fecha a tela
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.f_108617_ != null) {
            mc.f_91074_.f_108617_.m_246623_("natal");
        }
        this.sair(true);
    }

    @Override
    public boolean m_7933_(final int tecla, final int scan, final int mods) {
        final long agora = NatalClienteMenu.agora();
        // The stats key closes the screen entirely, in any state.
        if (tecla == KeyBinds.STATS_MENU.getKey().m_84873_()) {
            this.sair(true);
            return true;
        }
        if (this.maq.revelando()) {
            // During the reveal, Esc advances it like Enter. Every other key is swallowed.
            if (tecla == GLFW.GLFW_KEY_ESCAPE || tecla == GLFW.GLFW_KEY_ENTER
                    || tecla == GLFW.GLFW_KEY_KP_ENTER || tecla == GLFW.GLFW_KEY_SPACE
                    || tecla == GLFW.GLFW_KEY_LEFT_SHIFT || tecla == GLFW.GLFW_KEY_RIGHT_SHIFT) {
                this.maq.clique(agora);
            }
            return true;
        }
        if (tecla == GLFW.GLFW_KEY_ESCAPE) {
            // Esc desfaz um degrau; só sai da tela quando não há o que desfazer.
            if (!this.maq.voltar(agora)) this.sair(false);
            return true;
        }
        // Entry and waiting swallow keys, but Esc has already been handled above.
        if (this.maq.estado() == NatalMaquina.Estado.ENTRANDO || this.maq.esperando()) return true;

        if (tecla == GLFW.GLFW_KEY_RIGHT || tecla == GLFW.GLFW_KEY_LEFT) {
            int aba = this.v.aba;
            // Runs at least once, so pressing Right from the bazaar without a ranking lands on tab
            // 0.
            do { // pula o ranking se não há o que mostrar
                aba = Math.floorMod(aba + (tecla == GLFW.GLFW_KEY_RIGHT ? 1 : -1), 4);
            } while (aba == 3 && !NatalClienteMenu.DADOS.temRanking);
            this.aba(aba);
            return true;
        }
        if (tecla == GLFW.GLFW_KEY_TAB && this.v.aba == 0) {
            // Tab circula entre os presentes que podem ser abertos (Shift volta).
            final List<Integer> pode = NatalClienteMenu.DADOS.podeAbrir;
            if (!pode.isEmpty()) {
                // When the current focus is not in the list, i is -1. Tab then picks index 0, and
                // Shift+Tab picks floorMod(-2, size), which is size - 2 (0 when there is one
                // entry).
                final int i = pode.indexOf(this.maq.foco());
                this.maq.selecionar(pode.get(Math.floorMod(i + (this.m_96638_() ? -1 : 1), pode.size())), agora);
                NatalSom.tocar(NatalSom.Gancho.SELECIONAR);
            }
            return true;
        }
        if (tecla == GLFW.GLFW_KEY_TAB && this.v.aba == 2 && !NatalClienteMenu.DADOS.itens.isEmpty()) {
            // With bazarSel at -1, Tab gives 0 and Shift+Tab gives floorMod(-2, size).
            this.v.bazarSel = Math.floorMod(this.v.bazarSel + (this.m_96638_() ? -1 : 1),
                    NatalClienteMenu.DADOS.itens.size());
            return true;
        }
        // Enter and Space confirm at once, without the hold.
        if (tecla == GLFW.GLFW_KEY_ENTER || tecla == GLFW.GLFW_KEY_KP_ENTER || tecla == GLFW.GLFW_KEY_SPACE) {
            if (this.v.aba == 1) this.irAoReino();
            else this.confirmar(agora);
            return true;
        }
        return super.m_7933_(tecla, scan, mods);
    }
}
