package com.dragonminez.champions.ultimates.divinas.familias.servidor;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ultimate.UltimateMotivo;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.ultimates.divinas.AdaptadorFamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.efeitos.EfeitosQueFicam;
import com.dragonminez.champions.ultimates.divinas.efeitos.ProvasDasUltimates;
import com.dragonminez.champions.ultimates.divinas.familias.AdaptadorCampo;
import com.dragonminez.champions.ultimates.divinas.familias.AdaptadorDivinoBase;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.FamiliasDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.api.UltimateDivinaEvento;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;

/**
 * O lado do servidor das ultimates divinas: recusas, efeitos que ficam, avisos ao jogador e
 * eventos. Os ganchos usam o {@link ContextoDivino} instalado; sem ele o efeito respectivo
 * fica de fora em vez de se fingir.
 */
public final class UltimatesDivinasServidor {

    private UltimatesDivinasServidor() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** O contexto divino de cada jogador; até ser instalado devolve sempre null. */
    private static volatile Function<ServerPlayer, ContextoDivino> contexto = jogador -> null;
    private static volatile boolean instalado;

    public static void instalarContexto(Function<ServerPlayer, ContextoDivino> fonte) {
        // A null source puts back the null-returning function, so contexto() never calls a null
        // function.
        contexto = fonte == null ? jogador -> null : fonte;
        instalado = fonte != null;
    }

    public static boolean contextoInstalado() {
        return instalado;
    }

    public static ContextoDivino contexto(ServerPlayer jogador) {
        if (jogador == null) {
            return null;
        }
        // A source that throws is logged and treated like a missing context.
        try {
            return contexto.apply(jogador);
        } catch (RuntimeException e) {
            LOGGER.warn("[Champions] contexto divino falhou para {}: {}", jogador.m_20148_(), e.toString());
            return null;
        }
    }

    /**
     * Devolve o motivo da recusa de um ato, ou {@code null} se o golpe pode seguir. Ultimate
     * desligada recusa-se; a que exige a Forma II ou uma forma divina recusa-se sem ela.
     */
    public static UltimateMotivo recusa(ServerPlayer jogador, String atoId) {
        ConfigUltimatesDivinas.Valores cfg = ConfigUltimatesDivinas.get();
        String no = ConfigUltimatesDivinas.no(atoId);
        boolean normal = UltimatesDivinas.normal(no) != null;
        // An atoId with no config node is refused with PROTEGIDO, the same as a disabled ultimate.
        if (no == null || !cfg.ativa(no)) {
            aviso(jogador, normal ? "recusa.desligada_normal" : "recusa.desligada");
            return UltimateMotivo.PROTEGIDO;
        }
        // When Form II is required, only Form II is checked. Otherwise "exigeForma" defaults to
        // true for divine ultimates and false for normal ones.
        boolean exigeII = cfg.sim(no, false, "exigeFormaII", false);
        boolean falta = exigeII
                ? !formaII(jogador)
                : cfg.sim(no, false, "exigeForma", !normal) && !emFormaDivina(jogador);
        if (falta) {
            aviso(jogador, exigeII ? "recusa.forma2" : "recusa.forma",
                    Component.m_237115_("technique.dragonminez." + atoId));
            return UltimateMotivo.PROTEGIDO;
        }
        return null;
    }

    public static void avisoPvp(ServerPlayer jogador, String atoId) {
        // The message key depends on whether atoId itself names a normal ultimate.
        aviso(jogador, UltimatesDivinas.normal(atoId) == null ? "recusa.pvp" : "recusa.pvp_normal");
    }

    public static boolean pvpLiberado(String atoId) {
        return ConfigUltimatesDivinas.get().pvpAtivo(atoId);
    }

    /**
     * Quantos ticks da cena a versão PvP salta quando a config pede cenas curtas; 0 nas
     * normais ou sem cenas curtas.
     */
    public static int puloDaCena(String atoId) {
        // Returns 0 when short PvP scenes are off or atoId has no config node. Only in that second
        // case is the definition never looked up.
        if (!ConfigUltimatesDivinas.get().cenaCurtaPvp || ConfigUltimatesDivinas.no(atoId) == null) {
            return 0;
        }
        var timeline = ChampionsUltimateAttacks.definition(atoId)
                .timeline();
        return puloDaCena(
                timeline.at(ChampionsUltimateTimeline.Kind.CLIMAX),
                timeline.duration());
    }

    /** Até 30 ticks antes do clímax, deixando pelo menos 100 ticks de cena; nunca negativo. */
    public static int puloDaCena(int climaxTick, int duracao) {
        // Examples: climax 150 and duration 300 give min(120, 200) = 120. Climax 20 gives a
        // negative value, clamped to 0. Duration 90 also gives 0.
        return Math.max(0, Math.min(climaxTick - 30, duracao - 100));
    }

    /** Se o jogador está em alguma forma divina; falso se a API divina falhar. */
    public static boolean emFormaDivina(ServerPlayer jogador) {
        try {
            return jogador != null && ChampionsDivinoApi.emFormaDivina(jogador);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Se o jogador tem o patamar 2 ou acima ativo. */
    public static boolean formaII(ServerPlayer jogador) {
        try {
            return jogador != null && Patamar2Portas.patamar().patamarAtivo(jogador) >= 2;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A primeira janela de aperto do ato, ou {@code null} se não houver. */
    public static AdaptadorFamiliaDivina.JanelaAperto janelaDoAto(ServerPlayer jogador, String atoId, boolean pvp) {
        AdaptadorDivinoBase f = FamiliasDivinas.adaptador(atoId);
        if (f == null) {
            return null;
        }
        List<?> janelas = f.janelas(formaII(jogador), pvp);
        // Only the first window is used. The element is cast to JanelaAperto without a check.
        return janelas.isEmpty() ? null : (AdaptadorFamiliaDivina.JanelaAperto) janelas.get(0);
    }

    public static boolean atoPedeAperto(String atoId, boolean pvp) {
        String no = ConfigUltimatesDivinas.no(atoId);
        return no != null && ConfigUltimatesDivinas.get().sim(no, pvp, "atoAperto", false);
    }

    /**
     * Arma o efeito que fica depois do ato e devolve o seu id (vazio quando não arma nada),
     * ou um motivo como "sem_ultimate" ou "sem_efeito".
     */
    public static String efeitoQueFica(ServerPlayer jogador, String atoId, boolean pvp) {
        return efeitoQueFica(jogador, null, atoId, pvp);
    }

    public static String efeitoQueFica(ServerPlayer jogador, LivingEntity alvo,
                                       String atoId, boolean pvp) {
        String no = ConfigUltimatesDivinas.no(atoId);
        if (jogador == null || no == null) {
            return "sem_ultimate";
        }
        // Among normal ultimates, only "ki_partilhado" arms anything; every other one reports
        // "sem_efeito".
        if (UltimatesDivinas.normal(no) != null) {
            return "ki_partilhado".equals(no) ? KiPartilhado.partilhar(jogador, atoId, pvp) : "sem_efeito";
        }
        // acertou() runs before the effect and acabou() after it, on both the configured path and
        // the hook path.
        ProvasDasUltimates.acertou(jogador, no);
        String fica;
        if (EfeitosQueFicam.tem(no)) {
            fica = EfeitosQueFicam.abrir(jogador, alvo, no, pvp);
            // Seconds become milliseconds here: 2.5 s gives 2500, and 0.0004 s rounds to 0.
            postar(new UltimateDivinaEvento.EfeitoQueFica(jogador, atoId, no,
                    Math.round(EfeitosQueFicam.segundos(no, pvp) * 1000),
                    fica));
        } else {
            fica = peloGancho(jogador, atoId, pvp);
        }
        ProvasDasUltimates.acabou(jogador, no);
        // An empty result gets the per-ultimate message and "so_ii" gets its own warning. Any
        // other reason sends the player nothing.
        if (fica.isEmpty()) {
            frase(jogador, no, pvp);
        } else if ("so_ii".equals(fica)) {
            aviso(jogador, "efeito.so_ii");
        }
        return fica;
    }

    /** Diz ao jogador o que ficou; no PvP com duração própria, diz também os segundos. */
    private static void frase(ServerPlayer jogador, String atoId, boolean pvp) {
        String porta = "ultimates_divinas." + atoId + ".fica";
        MutableComponent chave = Component.m_237115_(porta);
        double s = EfeitosQueFicam.segundos(atoId, false);
        double sPvp = EfeitosQueFicam.segundos(atoId, true);
        // The PvP line with seconds only appears when the normal duration is positive and the PvP
        // duration differs from it.
        if (pvp && s > 0 && sPvp != s) {
            // Whole values print without decimals (8.0 shows as "8"); others print as a double
            // (7.5 shows as "7.5").
            String seg = sPvp == Math.rint(sPvp)
                    ? Long.toString((long) sPvp) : Double.toString(sPvp);
            aviso(jogador, "efeito.pvp", chave, seg);
        } else {
            aviso(jogador, atoId + ".fica");
        }
    }

    private static String peloGancho(ServerPlayer jogador, String atoId, boolean pvp) {
        AdaptadorDivinoBase f = FamiliasDivinas.adaptador(atoId);
        if (f == null) {
            return "sem_ultimate";
        }
        AdaptadorFamiliaDivina.EfeitoQueFica efeito = f.efeitoQueFica(pvp);
        if (efeito == null) {
            return "sem_efeito";
        }
        ContextoDivino c = contexto(jogador);
        String fica;
        if (c == null) {
            fica = "sem_gancho";
        } else if (GanchoII.ZONA.id().equals(efeito.gancho())) {
            fica = zona(c, jogador, f, efeito);
        } else if (GanchoII.EMPRESTAR_GRACA.id().equals(efeito.gancho())) {
            fica = graca(c, jogador, f, efeito);
        } else {
            fica = "sem_gancho";
        }
        // The event is posted for every adapter that has an effect, including "sem_gancho"
        // outcomes. A null result is sent and returned as "".
        postar(new UltimateDivinaEvento.EfeitoQueFica(jogador, f.tecnica(), efeito.gancho(), efeito.duracaoMs(),
                fica == null ? "" : fica));
        return fica == null ? "" : fica;
    }

    private static String zona(ContextoDivino c, ServerPlayer jogador, AdaptadorDivinoBase f,
                               AdaptadorFamiliaDivina.EfeitoQueFica efeito) {
        ContextoDivino.Posicao aqui = new ContextoDivino.Posicao(
                jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_());
        // raio e tipo vêm da config; o omisso cai no valor de fábrica
        double raio = ConfigUltimatesDivinas.get().efeito(f.no(), "raio", 2.5, 0.5, 6.0);
        String tipo = ConfigUltimatesDivinas.get().efeitoTexto(f.no(), "tipo", "sossego");
        // id da zona único por ultimate e instante
        return c.abrirZona(new GanchosII.ZonaPedido(aqui, aqui, raio,
                efeito.duracaoMs(), tipo, f.no() + "_" + Long.toHexString(System.nanoTime())));
    }

    /** Empresta a graça aos aliados próximos; devolve o primeiro id emprestado, vazio se nenhum. */
    private static String graca(ContextoDivino c, ServerPlayer jogador, AdaptadorDivinoBase f,
                                AdaptadorFamiliaDivina.EfeitoQueFica efeito) {
        if (!(f instanceof AdaptadorCampo campo)) {
            return "sem_gancho";
        }
        String raca = "";
        try {
            raca = ChampionsDivinoApi.racaDivina(jogador);
        } catch (RuntimeException | LinkageError e) {
            // sem raça divina, empresta-se com a raça vazia
        }
        List<UUID> partilhados = c.aliadosProximos(campo.raioAliados(), campo.maxAliados());
        if (partilhados == null || partilhados.isEmpty()) {
            return "sem_aliados";
        }
        List<String> ids = new ArrayList<>();
        for (UUID alvo : partilhados) {
            // Null entries are skipped, as is any entry equal to the caster's own m_20148_(), so
            // the caster never lends to themself.
            if (alvo == null || alvo.equals(jogador.m_20148_())) {
                continue;
            }
            String cena = c.emprestarGraca(new GanchosII.GracaEmprestada(alvo, raca, efeito.duracaoMs(), f.no()));
            // A null or empty scene id is recorded through gracaEmprestada() but not collected, so
            // it does not count as a lent id.
            if (cena == null || cena.isEmpty()) {
                ProvasDasUltimates.gracaEmprestada(jogador);
                continue;
            }
            ids.add(cena);
        }
        // Only the first lent id is returned, even when several allies received the grace.
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** Os aliados a quem a graça chega: nas normais pelo ki partilhado, nas divinas pelo contexto. */
    public static List<UUID> aliadosDaGraca(ServerPlayer jogador, String ato) {
        AdaptadorDivinoBase f = FamiliasDivinas.adaptador(ato);
        // Normal ultimates with a field adapter take allies from KiPartilhado, using the adapter's
        // radius and cap. This path needs no ContextoDivino.
        if (f instanceof AdaptadorCampo campo && UltimatesDivinas.normal(ato) != null) {
            List<UUID> clara = new ArrayList<>();
            for (ServerPlayer a : KiPartilhado.aliados(jogador, campo.raioAliados(), campo.maxAliados())) {
                clara.add(a.m_20148_());
            }
            return clara;
        }
        ContextoDivino c = contexto(jogador);
        if (!(f instanceof AdaptadorCampo k) || c == null) {
            return List.of();
        }
        try {
            List<UUID> ids = c.aliadosProximos(k.raioAliados(), k.maxAliados());
            // A null list from the context, or a context that throws, both give an empty list.
            return ids == null ? List.of() : ids;
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** Aviso na barra de ação do jogador; nunca falha. */
    public static void aviso(ServerPlayer jogador, String porta, Object... args) {
        if (jogador == null) {
            return;
        }
        try {
            // The key always gets the "ultimates_divinas." prefix. Any RuntimeException while
            // sending is swallowed so callers never fail on a message.
            jogador.m_5661_(Component.m_237110_("ultimates_divinas." + porta, args), true);
        } catch (RuntimeException ignorado) {
        }
    }

    /** Publica o evento no bus do Forge; uma falha de quem escuta só fica no log. */
    public static void postar(UltimateDivinaEvento evento) {
        try {
            MinecraftForge.EVENT_BUS.post(evento);
        } catch (RuntimeException e) {
            LOGGER.warn("[Champions] evento {} falhou: {}", evento.getClass().getSimpleName(), e.toString());
        }
    }

    public static void posturaAberta(ServerPlayer jogador, String atoId, int tocadas) {
        aviso(jogador, "postura.aberta",
                Component.m_237115_("technique.dragonminez." + atoId));
        postar(new UltimateDivinaEvento.Postura(
                jogador, atoId, tocadas));
    }

    public static void posturaVazia(ServerPlayer jogador, String atoId) {
        aviso(jogador, "postura.vazia");
        postar(new UltimateDivinaEvento.PosturaVazia(
                jogador, atoId));
    }

    public static void capturou(ServerPlayer jogador, String atoId,
                                LivingEntity alvo) {
        postar(new UltimateDivinaEvento.Captura(
                jogador, atoId, alvo));
    }

    /** Duas ultimates chocaram: cada lado recebe o seu aviso e o evento sai uma vez. */
    public static void choque(ServerPlayer a, ServerPlayer b, boolean aGanhou,
                              double posturaComum, double danoA, double danoB) {
        avisoDoChoque(a, aGanhou, danoA, danoB);
        // b's message uses the inverted outcome and the swapped damages. The event itself is
        // posted only once, from a's point of view.
        avisoDoChoque(b, !aGanhou, danoB, danoA);
        postar(new UltimateDivinaEvento.Choque(
                a, b, aGanhou, posturaComum, danoA, danoB));
    }

    private static void avisoDoChoque(ServerPlayer jogador, boolean ganhou, double meu, double outro) {
        // Damage is shown in tenths, rounded: 1.26 shows as 13.
        long seu = Math.round(meu * 10);
        long teu = Math.round(outro * 10);
        // A tie within 1e-9 gives the winner the posture-tie message and the loser the strike-tie
        // message. The damage numbers are not shown.
        if (Math.abs(meu - outro) < 1e-9) {
            aviso(jogador, ganhou ? "choque.empate_postura" : "choque.empate_golpe");
        } else if (ganhou) {
            aviso(jogador, "choque.venceu", seu, teu);
        } else if (seu == 0) {
            aviso(jogador, "choque.errou");
        } else {
            aviso(jogador, "choque.perdeu", seu, teu);
        }
    }

    public static void ato(ServerPlayer jogador, String atoId, BigDecimal instante,
                           boolean climax) {
        postar(new UltimateDivinaEvento.AtoDivino(
                jogador, atoId, instante, climax));
    }

    /** A posição da entidade, ou a origem quando não há entidade. */
    public static Vec3 centro(LivingEntity alvo) {
        return alvo == null ? Vec3.f_82478_ : alvo.m_20182_();
    }
}
