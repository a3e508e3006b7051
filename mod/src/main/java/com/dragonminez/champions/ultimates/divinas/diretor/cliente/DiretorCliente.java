package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.client.CenasAoRedor;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.ultimates.divinas.diretor.ConfigDiretor;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.LenteForaDoCorpo;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.VistaDeFora;
import com.dragonminez.champions.ultimates.divinas.diretor.api.DiretorEventoCliente;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Estado do Diretor no cliente: o roteiro da sessao da cena e o quadro ja
 *  amostrado, servidos para quem pergunta em qualquer hora do quadro.
 *
 *  As cenas por perto ({@link CenasAoRedor}) vivem lado a lado com a principal,
 *  cada uma na propria {@link Vista}, e as consultas respondem pela vista que
 *  esta em uso. */
public final class DiretorCliente {

    private DiretorCliente() { }

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /** O parcial do quadro em amostra. */
    static float parcial;

    private static UUID sessao;

    /** O mundo em que a cena comecou: se ele troca, o Diretor desliga. */
    private static ClientLevel mundoDaCena;

    /** Uma cena que quebrou uma vez segue sem o Diretor ate o fim. */
    private static boolean falhou;

    private static long quadroDeTela;

    static final class Vista {
        /** A cena por perto de que esta vista sai, ou {@code null} na principal. */
        final CenasAoRedor.Cena fonte;
        final String tecnica;
        final Roteiro roteiro;
        final ChampionsUltimateDefinition definicao;
        final CorposVivos corpos;
        Quadro quadro;
        /**
         * -1 never matches a screen frame, so the first query always samples.
         */
        long quadroDe = -1L;
        Vec3 ancora = Vec3.f_82478_;
        Vec3 eixo = new Vec3(1, 0, 0);
        boolean falhou;

        Vista(CenasAoRedor.Cena fonte, String tecnica, Roteiro roteiro,
              ChampionsUltimateDefinition definicao) {
            this.fonte = fonte;
            this.tecnica = tecnica;
            this.roteiro = roteiro;
            this.definicao = definicao;
            this.corpos = roteiro == null ? null
                    : new CorposVivos(CenasDivinas.porId(tecnica), definicao,
                            roteiro.tempo(), fonte);
        }

        int chaves() {
            return fonte == null ? ChampionsCinematicClientState.diretor()
                    : fonte.diretor();
        }
    }

    /** Vista vazia, usada quando nao ha cena. */
    private static final Vista SEM = new Vista(null, "", null, null);

    /** A vista da cena principal. */
    private static Vista principal = SEM;

    /** A vista por que as consultas respondem agora. */
    private static Vista vista = SEM;

    /** As cenas por perto, por sessao. */
    private static final Map<UUID, Vista> AO_REDOR = new LinkedHashMap<>();

    private static double mediaMs;
    private static int acima;
    /** Teto de ms por quadro, de CPU ou de video, acima do qual o quadro conta
     *  para o modo economia. */
    private static final double TETO_MS = 2.0d;

    /** O modo economia: ligado depois de muitos quadros acima do teto, fica ate
     *  o fim da cena. */
    private static boolean economia;

    private static long gasto;

    public static boolean ativo() {
        if (!ChampionsCinematicClientState.isActive() || ConfigDiretor.desligadoNaJvm()) {
            return false;
        }
        UUID atual = ChampionsCinematicClientState.sessionId();
        if (atual == null) {
            return false;
        }
        // Any query can start a session: a new session id ends the old one and builds the new
        // vista here.
        if (!atual.equals(sessao)) {
            comecar(atual);
        }
        // Bit 1 of the mask switches the Diretor on, and the other bits select groups.
        return principal.roteiro != null && !falhou
                && (ChampionsCinematicClientState.diretor() & 1) != 0;
    }

    /** O Diretor roda, e esta cena ligou este grupo. */
    private static boolean liga(int grupo) {
        return ativo()
                && (ChampionsCinematicClientState.diretor() & grupo) != 0;
    }

    private static boolean ligaNaVista(int grupo) {
        return vista == principal
                ? liga(grupo)
                : (vista.chaves() & 1) != 0
                        && (vista.chaves() & grupo) != 0;
    }

    private static void comecar(UUID atual) {
        encerrar();
        sessao = atual;
        ChampionsUltimateDefinition definicao = ChampionsCinematicClientState.definition();
        String tecnica = definicao == null ? "" : definicao.id();
        Roteiro roteiro = DiretorDivino.de(tecnica);
        // The vista is stored even without a roteiro, so ativo stays false without calling comecar
        // again on every query.
        principal = vista = new Vista(null, tecnica, roteiro, definicao);
        if (roteiro == null) {
            return;
        }
        mundoDaCena = mc().f_91073_;
        DiretorPalco.aquecer(roteiro.palcos());
        for (ResourceLocation png : roteiro.texturasDosReflexos()) {
            mc().m_91097_().m_118506_(png);
        }
        if ((ChampionsCinematicClientState.diretor() & 1) != 0) {
            avisa(new DiretorEventoCliente.Inicio(atual, tecnica));
        }
    }

    static void encerrar() {
        if (sessao == null) {
            return;
        }
        // Fim depends only on the roteiro, not on bit 1 as Inicio does.
        if (principal.roteiro != null) {
            avisa(new DiretorEventoCliente.Fim(sessao, principal.tecnica));
        }
        sessao = null;
        principal = vista = SEM;
        falhou = false;
        corteAnterior = -1;
        impactoAnterior = 0;
        economia = false;
        mediaMs = 0d;
        acima = 0;
        mundoDaCena = null;
        DiretorMundo.limpar();
        DiretorCorpo.limpar();
        DiretorCorpos.limpar();
    }

    /** Pelo barramento do Forge; a falha de quem escuta fica presa aqui. */
    private static void avisa(DiretorEventoCliente evento) {
        try {
            // A RuntimeException from a listener is logged and stops there; other Throwables still
            // propagate.
            MinecraftForge.EVENT_BUS.post(evento);
        } catch (RuntimeException defeito) {
            LOG.error("evento do Diretor: {}", defeito.toString());
        }
    }

    /** Falhou numa cena por perto: so ela perde os efeitos. Na principal, o
     *  Diretor desliga ate o fim da cena. */
    static void falha(String onde, Throwable erro) {
        // Each scene logs its first failure only. The flag stays until encerrar for the main
        // scene, or until the nearby vista is replaced.
        if (vista != principal) {
            if (!vista.falhou) {
                LOG.error("[{}] {} falhou: essa cena por perto segue sem os efeitos",
                        vista.tecnica, onde, erro);
            }
            vista.falhou = true;
            return;
        }
        if (!falhou) {
            LOG.error("[{}] {} falhou: a cena segue sem o Diretor até o fim",
                    principal.tecnica, onde, erro);
        }
        falhou = true;
    }

    static void novoQuadro() {
        // Moving the screen frame forward invalidates every cached sample. Ending the main scene
        // comes before vista is reset and nearby scenes are tracked.
        quadroDeTela++;
        DiretorCorpos.noMundo(false);
        DiretorPalco.comChuva();
        if (sessao != null && !ChampionsCinematicClientState.isActive()) {
            encerrar();
        }
        vista = principal;
        acompanhar();
        // Only checked when a roteiro exists, since only then is mundoDaCena recorded.
        if (sessao != null && principal.roteiro != null && mc().f_91073_ != mundoDaCena) {
            // Trocou o mundo sem passar pelo fim: o palco e a vida seriam de
            // outra partida.
            falhou = true;
        }
        if (principal.quadro != null || !AO_REDOR.isEmpty()) {
            double ms = gasto / 1e6d;
            // Media corrida: um quadro caro isolado nao liga a economia.
            mediaMs += (ms - mediaMs) * 0.05d;
            // acima counts consecutive frames over the ceiling, and any frame under it resets the
            // count to zero. Economy therefore needs 61 slow frames in a row, and only encerrar
            // turns it off again.
            acima = mediaMs > TETO_MS || gpuMs() > TETO_MS ? acima + 1 : 0;
            if (acima > 60 && !economia) {
                economia = true;
                LOG.warn("[{}] {} ms de CPU e {} ms de vídeo por quadro: modo economia até o fim da cena",
                        principal.tecnica,
                        String.format(Locale.ROOT, "%.1f", mediaMs),
                        String.format(Locale.ROOT, "%.1f", gpuMs()));
            }
        }
        gasto = 0L;
    }

    static void gastou(long inicioNano) {
        gasto += System.nanoTime() - inicioNano;
    }

    public static double mediaMs() {
        return mediaMs;
    }

    /** A conta do video: palco e tela somados. */
    public static double gpuMs() {
        return DiretorPalco.gpuMs() + DiretorTela.gpuMs();
    }

    static boolean economia() {
        return economia;
    }

    /** A amostra do quadro, feita uma vez por quadro de tela e servida dali em
     *  diante. */
    static Quadro quadro(float parcial) {
        if (vista == principal ? !ativo() : vista.falhou) {
            return null;
        }
        // The vista is captured once because na can swap the static vista. The cache is keyed on
        // the screen frame alone, so later calls in the same frame get this sample even with a
        // different parcial.
        Vista suja = vista;
        if (suja.quadro != null && suja.quadroDe == quadroDeTela) {
            return suja.quadro;
        }
        long inicio = System.nanoTime();
        try {
            DiretorCliente.parcial = parcial;
            double t = suja.fonte == null
                    ? ChampionsCinematicClientState.presentationTicks(parcial)
                    : suja.fonte.tempo(parcial);
            suja.ancora = suja.fonte == null
                    ? ChampionsCinematicClientState.sceneAnchor() : suja.fonte.ancora();
            suja.eixo = suja.fonte == null
                    ? ChampionsCinematicClientState.sceneAxis() : suja.fonte.eixo();
            suja.corpos.preparar(t, suja.ancora, suja.eixo);
            boolean deFora = deFora(suja);
            Quadro crua = (deFora ? suja.roteiro.fora() : suja.roteiro)
                    .amostrar(t, suja.corpos, reduzido());
            suja.quadro = deFora
                    ? VistaDeFora.de(crua, ChampionsUltimateDefinition.local(suja.ancora,
                            suja.eixo, mc().f_91063_.m_109153_().m_90583_()), poucos())
                    : crua;
            suja.quadroDe = quadroDeTela;
            if (suja == principal) {
                eventos(suja.quadro);
            }
        } catch (RuntimeException defeito) {
            falha("a amostra", defeito);
            return null;
        } finally {
            // Cost is counted even when the sample fails.
            gastou(inicio);
        }
        return suja.quadro;
    }

    /** De fora: uma cena por perto, ou a principal com a vista de fora ligada
     *  para quem nao participa dela. */
    private static boolean deFora(Vista suja) {
        // Bit 0x100 of the scene mask turns on the outside view for players who are not
        // participants.
        return suja.fonte != null || ((suja.chaves()
                & 0x100) != 0
                && !ChampionsCinematicClientState.isLocalParticipant());
    }

    static boolean deFora() {
        return deFora(vista);
    }

    /** Menos particulas: movimento reduzido, particulas minimas ou a
     *  configuracao do usuario. */
    static boolean poucos() {
        if (reduzido() || mc().f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            return true;
        }
        try {
            GeneralUserConfig config = ConfigManager.getUserConfig();
            return config.isChampionsReducedParticles()
                    || "LOW".equals(config.getCinematicQuality());
        } catch (RuntimeException | LinkageError semConfig) {
            return false;
        }
    }

    /** Acompanha as cenas por perto: cria a vista das novas e solta as que
     *  acabaram. */
    private static void acompanhar() {
        if (CenasAoRedor.vazio() && AO_REDOR.isEmpty()) {
            return;
        }
        Set<UUID> vivas = new HashSet<>();
        for (CenasAoRedor.Cena cena : CenasAoRedor.cenas()) {
            vivas.add(cena.sessao());
            Vista atual = AO_REDOR.get(cena.sessao());
            // A new Cena object under the same session gets a fresh Vista, which clears its
            // failure flag and cached sample.
            if (atual != null && atual.fonte == cena) {
                continue;
            }
            AO_REDOR.put(cena.sessao(), new Vista(cena, cena.tecnica(),
                    DiretorDivino.de(cena.tecnica()), cena.definicao()));
        }
        // Sessions no longer reported are dropped. LinkedHashMap keeps the nearby scenes in
        // arrival order for every loop.
        AO_REDOR.keySet().retainAll(vivas);
    }

    /** Roda a consulta em cada cena por perto que segue viva, com a vista dela. */
    static void aoRedor(Consumer<Vista> uma) {
        if (AO_REDOR.isEmpty() || ConfigDiretor.desligadoNaJvm()) {
            return;
        }
        for (Vista cena : AO_REDOR.values()) {
            if (cena.roteiro != null && !cena.falhou) {
                na(cena, a -> {
                    uma.accept(a);
                    return null;
                });
            }
        }
    }

    /** Roda a pergunta com a vista trocada, e volta a anterior no fim. */
    static <X> X na(Vista cena, Function<Vista, X> pergunta) {
        Vista anterior = vista;
        vista = cena;
        try {
            return pergunta.apply(cena);
        } finally {
            vista = anterior;
        }
    }

    /** A cena a que esta entidade pertence, se alguma. */
    static Vista daEntidade(Entity boca) {
        // The main scene wins when it and a nearby scene both claim the entity; it is only checked
        // while ativo.
        if (boca == null) {
            return null;
        }
        if (ativo() && principal.corpos.quem(boca) != null) {
            return principal;
        }
        for (Vista cena : AO_REDOR.values()) {
            if (cena.roteiro != null && !cena.falhou && cena.corpos.quem(boca) != null) {
                return cena;
            }
        }
        return null;
    }

    static ChampionsUltimateDefinition definicao() {
        return vista == principal
                ? ChampionsCinematicClientState.definition() : vista.definicao;
    }

    /** O chao desta cena: a altura da ancora dela. */
    static double chao() {
        // The main scene reads the live anchor, while a nearby scene uses the one stored at its
        // last sample.
        return vista == principal
                ? ChampionsCinematicClientState.sceneAnchor().f_82480_ : vista.ancora.f_82480_;
    }

    /**
     * Starts at -1 so the first cut of a scene is announced unless it is -1 itself.
     */
    private static int corteAnterior = -1;
    private static int impactoAnterior;

    /** Avisa corte e impacto so quando mudam. */
    private static void eventos(Quadro quadro) {
        if (quadro.camera() != null && quadro.camera().corte() != corteAnterior) {
            corteAnterior = quadro.camera().corte();
            avisa(new DiretorEventoCliente.Corte(sessao, principal.tecnica, quadro.t(),
                    corteAnterior));
        }
        int impacto = quadro.tela().impacto();
        // impactoAnterior follows every change, but only a nonzero value is announced. The same
        // impact after a return to zero is announced again.
        if (impacto != impactoAnterior) {
            impactoAnterior = impacto;
            if (impacto != 0) {
                avisa(new DiretorEventoCliente.Impacto(sessao, principal.tecnica, quadro.t(),
                        impacto));
            }
        }
    }

    /** Mede os corpos da vista no fim do quadro. */
    static void fimDoQuadro() {
        Vista suja = vista;
        if (suja.quadro == null || suja.corpos == null || (suja == principal ? falhou : suja.falhou)) {
            return;
        }
        try {
            suja.corpos.medir(suja.quadro.t(), suja.quadro.corpo());
        } catch (RuntimeException defeito) {
            falha("a medida dos corpos", defeito);
        }
    }

    static CorposVivos corpos() {
        return vista.corpos;
    }

    static String tecnica() {
        return vista.tecnica;
    }

    static Roteiro roteiro() {
        return vista.roteiro;
    }

    static boolean reduzido() {
        return FightCamera.reducedMotion();
    }

    /** Do local da cena para o mundo. */
    static Vec3 mundo(Vec3 local) {
        // Uses the anchor and axis stored at the vista's last sample, (0,0,0) and (1,0,0) before
        // any sample.
        return ChampionsUltimateDefinition.relative(vista.ancora, vista.eixo, local);
    }

    static Vec3 direcao(Vec3 local) {
        return ChampionsUltimateDefinition.relative(Vec3.f_82478_, vista.eixo, local);
    }

    static Vec3 cena(Vec3 mundo) {
        return ChampionsUltimateDefinition.local(vista.ancora, vista.eixo, mundo);
    }

    /** A camera e do Diretor: a vista principal, com a ultimate segurando a
     *  camera e o jogador local na cena. */
    static boolean naLente() {
        return vista == principal
                && BeamClashCinematicCamera.holdsUltimate()
                && ChampionsCinematicClientState.isLocalParticipant();
    }

    /** A lente inteira do quadro: o olho, o alvo e a angulacao. */
    public record Lente(Vec3 olho, Vec3 alvo, double fov, double rolo, int corte,
                        Vec3 tremor, double perto) { }

    /** A lente do quadro no mundo, ou {@code null} quando a camera da amostra
     *  nao vale. */
    public static Lente lente(float parcial) {
        if (!liga(2)
                || !ChampionsCinematicClientState.isLocalParticipant()
                || principal.roteiro == null || !principal.roteiro.temCamera()) {
            return null;
        }
        Quadro quadro = quadro(parcial);
        Quadro.Camera camera = quadro == null ? null : quadro.camera();
        // O estado da amostra nunca pode derrubar uma camera.
        if (camera == null || !finito(camera.olho()) || !finito(camera.alvo())
                || camera.olho().m_82557_(camera.alvo()) < 1e-6d
                || !(camera.fov() > 1d) || !(camera.fov() < 179d)) {
            return null;
        }
        // Only the eye is pushed out of the victim; the target stays where the sample put it.
        return new Lente(foraDoAlvo(mundo(camera.olho()), mundo(camera.alvo()), quadro, parcial),
                mundo(camera.alvo()), camera.fov(), camera.rolo(), camera.corte(),
                camera.tremor(), camera.perto());
    }

    /** Afasta o olho para fora do corpo da vitima, com o tamanho e o
     *  deslocamento que o quadro pede para ela. */
    private static Vec3 foraDoAlvo(Vec3 olho, Vec3 foco, Quadro quadro, float parcial) {
        Entity alvo = ChampionsCinematicClientState.victimEntity();
        if (alvo == null || !LenteForaDoCorpo.vale(alvo.m_20206_(), alvo.m_20205_())) {
            return olho;
        }
        Quadro.Ajuste ajuste = quadro.corpo() == null
                ? null : quadro.corpo().ajuste(Quem.VITIMA);
        if (ajuste != null && ajuste.oculto()) {
            return olho;
        }
        // The victim's size is multiplied by the frame's scale, so a 1.8-tall victim at scale 2 is
        // treated as 3.6 tall.
        double escala = ajuste == null ? 1d : ajuste.escala();
        Vec3 centro = alvo.m_20318_(parcial);
        if (ajuste != null) {
            // The offset is a direction only: it is rotated by the scene axis without adding the
            // anchor.
            centro = centro.m_82549_(direcao(ajuste.fora(true)));
        }
        return LenteForaDoCorpo.afastar(olho, foco, centro,
                alvo.m_20206_() * escala, alvo.m_20205_() * escala);
    }

    /** Quanto o palco livra da parede neste quadro. */
    public static double semParede(float parcial) {
        if (principal.roteiro == null || !DiretorPalco.ligado()) {
            return 0d;
        }
        Quadro quadro = quadro(parcial);
        return quadro == null ? 0d : principal.roteiro.palcoLivre(quadro.t(), reduzido());
    }

    /** O plano perto da lente, quando a camera e toda do Diretor; fora disso,
     *  o padrao. */
    static double perto(float parcial) {
        // The near plane from the sample applies only at full Diretor weight of at least 0.999;
        // otherwise the default is 0.05.
        if (!naLente() || BeamClashCinematicCamera.diretorPeso() < 0.999d) {
            return 0.05d;
        }
        Lente lente = lente(parcial);
        return lente == null ? 0.05d : lente.perto();
    }

    /** Se esta entidade e um dos corpos da cena, quando a camera e toda do
     *  Diretor. */
    public static boolean corpoSempre(Entity alvo) {
        if (alvo == null || principal.corpos == null || !ativo() || !naLente()
                || BeamClashCinematicCamera.diretorPeso() < 0.999d) {
            return false;
        }
        return principal.corpos.quem(alvo) != null;
    }

    private static boolean finito(Vec3 vetor) {
        return Double.isFinite(vetor.f_82479_) && Double.isFinite(vetor.f_82480_)
                && Double.isFinite(vetor.f_82481_);
    }

    /** Zero quando nao ha lente. */
    public static double fov(float parcial) {
        Lente lente = lente(parcial);
        return lente == null ? 0d : lente.fov();
    }

    static double rolo(float parcial) {
        if (!naLente()) {
            return 0d;
        }
        Lente lente = lente(parcial);
        // Roll adds the z part of the shake, scaled by the shake setting.
        return lente == null ? 0d : lente.rolo() * FightCamera.rollScale()
                + lente.tremor().f_82481_ * tremor();
    }

    /** O tremor das cenas vistas de fora, somado e amortecido. */
    static Vec3 tremorDeFora(float parcial, Vec3 de) {
        Vec3 total = Vec3.f_82478_;
        // A main scene seen from inside returns no shake at all, so nearby scenes add nothing
        // either.
        if (ativo() && !deFora(principal)) {
            return total;
        }
        if (ativo()) {
            total = tremorDela(principal, parcial, de);
        }
        for (Vista cena : AO_REDOR.values()) {
            if (cena.roteiro != null && !cena.falhou) {
                total = total.m_82549_(na(cena, a -> tremorDela(a, parcial, de)));
            }
        }
        // Amortece a soma para varias cenas juntas nao desmancharem a tela.
        return total.m_82490_(tremor() * Math.min(1d, 1.2d / Math.max(1.2d, total.m_82553_())));
    }

    private static Vec3 tremorDela(Vista cena, float parcial, Vec3 de) {
        Quadro quadro = quadro(parcial);
        // quadro samples the vista in use, not the argument, so cena must already be the current
        // vista, as na arranges. Bit 2 of the scene's own mask gates its shake.
        if (quadro == null || (cena.chaves() & 2) == 0) {
            return Vec3.f_82478_;
        }
        return cena.roteiro.fora().tremorDeFora(quadro.t(), de.m_82554_(cena.ancora));
    }

    /** Escala do tremor pela configuracao da camera. */
    public static double tremor() {
        // The 0.01 floor keeps a zero motion scale from dividing by zero; at cameraScale 1 it caps
        // the result at 100.
        return FightCamera.cameraScale() / Math.max(0.01d, FightCamera.motionScale());
    }

    /** Do tick para o tempo da cena principal. */
    public static double tempoDaCena(double tick) {
        // ativo guarantees a roteiro here; without one the tick passes through unchanged.
        return ativo() ? principal.roteiro.tempo().cena(tick) : tick;
    }

    /** A mesma conversao para uma cena por perto. */
    public static double tempoDaCena(CenasAoRedor.Cena cena, double tick) {
        // Looks the roteiro up again rather than using the nearby vista.
        Roteiro roteiro = DiretorDivino.de(cena.tecnica());
        return roteiro == null ? tick : roteiro.tempo().cena(tick);
    }

    static boolean donoDaTela() {
        // liga(4) runs first because it guarantees a roteiro before temTela is read; donoDoPalco
        // depends on the same order.
        return liga(4)
                && principal.roteiro.temTela() && naLente();
    }

    static boolean donoDoCeu() {
        return liga(8) && naLente();
    }

    static boolean comMundo() {
        return ligaNaVista(8);
    }

    static boolean comPecas() {
        return ligaNaVista(16);
    }

    static boolean donoDoPalco() {
        return liga(32)
                && principal.roteiro.temPalco() && naLente();
    }

    static boolean comCorpos() {
        return ligaNaVista(64);
    }

    /** Esconde as nuvens quando o palco ou um ceu forte da cena tomam o ceu. */
    public static boolean escondeNuvens() {
        // Reads the cached main sample, possibly from an earlier frame, without sampling again.
        Quadro quadro = principal.quadro;
        if (quadro == null || !ativo()) {
            return false;
        }
        if (DiretorPalco.escondeCeu(quadro)) {
            return true;
        }
        return quadro.mundo().ceu() != null && quadro.mundo().ceu().forca() >= 0.35
                && donoDoCeu() && DiretorTela.ceuLigado();
    }

    /** Linha de estado do Diretor, para depuracao. */
    public static String estado() {
        String mais = AO_REDOR.isEmpty() ? "" : " (+" + AO_REDOR.size() + " por perto)";
        if (!ativo()) {
            // A failed session still reports itself; otherwise any inactive state reads as no
            // scene.
            return (sessao == null || !falhou ? "sem cena do Diretor"
                    : "desligado por falha em " + principal.tecnica) + mais;
        }
        Quadro quadro = principal.quadro;
        return principal.tecnica + mais + (deFora(principal) ? " de fora" : "") + " t=" + (quadro == null ? "?" : String.format(Locale.ROOT, "%.1f", quadro.t()))
                + " cpu=" + String.format(Locale.ROOT, "%.2f", mediaMs) + "ms gpu="
                + String.format(Locale.ROOT, "%.2f", gpuMs()) + "ms "
                + (economia ? "economia " : "")
                + DiretorTela.estado() + DiretorPalco.estado();
    }

    static Minecraft mc() {
        return Minecraft.m_91087_();
    }
}
