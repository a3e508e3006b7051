package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.EncontroAberto;
import com.dragonminez.champions.bossfight.EncontroRegras;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.musica.MusicaCombate;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estado de uma frente do boss num encontro, ao lado do {@link EncontroAberto}. Implementa as
 * {@link EncontroRegras} (quem conta, quem apanha, chão, ganchos da mecânica) e avança a cada
 * {@link #passo(long)}.
 */
final class ContextoEncontro implements EncontroRegras {
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** O evento da frente. É com ele que se fala com a mecânica. */
    final EventoBoss ev;
    /** A frente; guarda o corpo vivo ({@link EventoBoss.Frente#corpo}) e o aviso. */
    final EventoBoss.Frente f;
    /** A ficha do chefe (cenas, música, grupos de capangas). */
    final BossFightDef def;
    /** O ajuste do encontro (fator de dano, entre outros). */
    final AjusteEncontro.Resultado ajuste;
    final ServerLevel nivel;
    /** O ticket que segura o chunk carregado desta frente; é solto ao fechar. */
    final ChunkPos ticket;
    final int raioTicket;

    /** A plateia. Fica null até ser aberta. */
    EncontroAberto aberto;
    boolean saindo;
    /** Já removeu tudo; chamadas seguintes a {@link #fechar(String)} não fazem nada. */
    private boolean fechado;
    private boolean mecanicaRemovida;
    /**
     * The orphan timer starts at construction, before the first step.
     */
    private long ultimoPassoMs = System.currentTimeMillis();
    private long proximoSegundoMs;
    private boolean voltando;
    private boolean semCaminho;
    private long proximaVoltaMs;
    private long trocaAlvoEm;
    /** Levas de capangas já chamadas (por índice no grupo). */
    private final Set<Integer> levas = new HashSet<>();
    /** Capangas nossos, vivos. */
    final Set<UUID> capangas = new LinkedHashSet<>();
    /** Última forma vista por jogador: a troca dispara a mecânica. */
    private final Map<UUID, String> formas = new HashMap<>();
    private long proximaFormaMs;
    private int renascidos;
    /** Altura acima da casa em que o boss fica parado no ar; NaN quando não está no ar. */
    private double alturaNoAr = Double.NaN;
    private boolean musicaLigada;
    final VitoriaMundial cenasDaVitoria = new VitoriaMundial();

    /** Agro compartilhado: alvo e golpes. */
    final AgroEncontro agro = new AgroEncontro(this);
    /** A coleira da arena (só o universal usa). */
    final ColeiraArena arena = new ColeiraArena(this);

    /** Ponto de volta do corpo. */
    Vec3 casa = Vec3.f_82478_;

    static final int SALTO_CHAO_MAX = 6;

    /** Limita o log de erros do agro a uma linha por minuto. */
    private final ErroLimitado erroAgro = new ErroLimitado(60_000L);

    ContextoEncontro(EventoBoss ev, EventoBoss.Frente f, BossFightDef def, AjusteEncontro.Resultado ajuste,
                     ServerLevel nivel, ChunkPos ticket, int raioTicket) {
        this.ev = ev;
        this.f = f;
        this.def = def;
        this.ajuste = ajuste;
        this.nivel = nivel;
        this.ticket = ticket;
        this.raioTicket = raioTicket;
    }

    DBSagasEntity corpo() {
        return aberto == null ? null : aberto.corpo();
    }

    /** Frente universal (categoria universal ou instância própria). */
    boolean universal() {
        // A non-zero instancia makes the front universal whatever its category.
        return ev.categoria == BossCategoria.UNIVERSAL || f.instancia != 0;
    }

    private static double geral(String chave, double padrao) {
        return BossesConfig.numero("encontro", chave, padrao);
    }

    // ===== EncontroRegras =====

    @Override
    public boolean participa(ServerPlayer p) {
        // The distance is compared squared against r*r. A zone radius of 40 with the default
        // margin of 6 gives 46, so the limit is 2116.
        if (p == null || !p.m_6084_() || p.m_5833_() || p.m_9236_() != nivel) return false;
        // Criativo só conta se a config deixar.
        if (p.m_7500_() && !BossesConfig.logico("encontro", "criativoConta", false)) return false;
        // A universal front counts only players listed in the frente, at any distance.
        if (universal()) return f.jogadores.contains(p.m_20148_());
        double r = ev.raioZona + geral("elencoMargem", 6.0);
        return p.m_20182_().m_82557_(ev.centro) <= r * r;
    }

    @Override
    public boolean podeApanhar(ServerPlayer p) {
        if (p == null || !p.m_6084_() || EstadoCaido.caido(p)) return false;
        // On a universal front, a player must also be fighting in the room.
        return !universal() || SalaServico.lutando(p);
    }

    @Override
    public double fracaoVida() {
        // The fraction is clamped to the range 0 to 1. A vidaMax of zero or less reports full
        // health, so no capanga wave triggers from it.
        return ev.vidaMax > 0 ? Math.max(0, Math.min(1, ev.vida / ev.vidaMax)) : 1;
    }

    @Override
    public boolean lutando() {
        return !saindo && !ev.aberto && (ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO);
    }

    @Override
    public ServerPlayer alvo(DBSagasEntity boss) {
        // While returning to the centre, no target is chosen.
        if (voltando) return null; // de volta para a casa não ataca ninguém
        long agora = System.currentTimeMillis();
        // No universal manda o preferido do agro, se ainda for válido e não poupado.
        if (universal()) {
            ServerPlayer colocado = agro.preferido();
            if (colocado != null && valido(colocado) && !poupado(colocado)) return colocado;
        }
        // O alvo atual vale enquanto o prazo de troca não vencer.
        if (boss.m_5448_() instanceof ServerPlayer cur && valido(cur) && agora < trocaAlvoEm
            && !poupado(cur)) {
            return cur;
        }
        ServerPlayer escolhido = escolherAlvo(boss);
        // Próxima troca num prazo sorteado entre o mínimo e o máximo.
        long min = Math.round(geral("trocaAlvoMinSeg", 6.0) * 1000);
        long max = Math.max(min, Math.round(geral("trocaAlvoMaxSeg", 12.0) * 1000));
        // The next swap is drawn between min and max. With the defaults of 6 and 12 s, min is 6000
        // and max is 12000, so the swap comes 6000 to 11999 ms from now. If max is configured
        // below min, it is clamped to min and no random part is added.
        trocaAlvoEm = agora + min + (max > min
            ? boss.m_217043_().m_188503_((int) Math.min(Integer.MAX_VALUE, max - min)) : 0);
        return escolhido;
    }

    private boolean valido(ServerPlayer p) {
        return p != null && participa(p) && podeApanhar(p) && aberto != null
            && aberto.noElenco(p.m_20148_());
    }

    boolean poupado(ServerPlayer p) {
        if (!universal()) return false;
        // If the spared check fails, the player is treated as not spared.
        try { return SalaServico.poupado(p); } catch (RuntimeException | LinkageError e) { return false; }
    }

    private ServerPlayer escolherAlvo(DBSagasEntity boss) {
        List<ServerPlayer> cand = new ArrayList<>();
        for (ServerPlayer p : aberto.elenco()) if (podeApanhar(p) && !poupado(p)) cand.add(p);
        if (cand.isEmpty()) return null;
        // No universal o agro escolhe primeiro.
        if (universal()) {
            ServerPlayer dono = agro.escolher(cand, boss);
            if (dono != null) return dono;
        }
        // Um em três aleatório; o resto vai no mais perto.
        if (boss.m_217043_().m_188503_(3) == 0) return cand.get(boss.m_217043_().m_188503_(cand.size()));
        ServerPlayer melhor = null;
        double dist = Double.MAX_VALUE;
        for (ServerPlayer p : cand) {
            double d = p.m_20280_(boss);
            if (d < dist) {
                dist = d;
                melhor = p;
            }
        }
        return melhor;
    }

    @Override
    public boolean ferir(DBSagasEntity boss, ServerPlayer alvo, double dano, boolean kiAoDrenar) {
        // Fator do chefe vezes o fator de dano do ajuste.
        return DanoJusto.ferir(boss, alvo, dano, kiAoDrenar, DanoJusto.fatorChefe() * ajuste.danoFator());
    }

    // ===== Chão (saltos e abismo) =====

    @Override
    public boolean podeSaltarPara(Vec3 pos) {
        if (universal()) {
            // No universal vale qualquer ponto com chão firme logo abaixo.
            return chaoPerto(pos);
        }
        // A zone radius of zero or less places no limit on jumps.
        if (ev.raioZona <= 0) return true;
        double dx = pos.f_82479_ - ev.centro.f_82479_;
        double dz = pos.f_82481_ - ev.centro.f_82481_;
        double r = ev.raioZona;
        // Only the horizontal distance is checked; height is ignored.
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * Procura uma superfície firme até {@value #SALTO_CHAO_MAX} blocos abaixo do destino. Posição inválida,
     * no vazio, fora dos limites ou em chunk não carregado não vale.
     */
    private boolean chaoPerto(Vec3 pos) {
        if (pos == null || !Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_)
            || !Double.isFinite(pos.f_82481_) || AbismoMapa.noVazio(pos.f_82480_)
            || AbismoMapa.foraDosLimites(pos.f_82479_, pos.f_82480_, pos.f_82481_)) return false;
        BlockPos p = BlockPos.m_274446_(pos);
        // The shift by 4 turns a block coordinate into a chunk coordinate. A destination in an
        // unloaded chunk counts as having no ground.
        if (!nivel.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) return false;
        // Seven blocks are checked, from the destination block itself down to 6 below.
        for (int i = 0; i <= SALTO_CHAO_MAX; i++) {
            BlockPos b = p.m_6625_(i);
            if (!nivel.m_8055_(b).m_60812_(nivel, b).m_83281_()) return true;
        }
        return false;
    }

    @Override
    public double chaoEm(Vec3 pos) {
        int x = BlockPos.m_274446_(pos).m_123341_();
        int z = BlockPos.m_274446_(pos).m_123343_();
        // In an unloaded chunk the input height is returned unchanged.
        if (!nivel.m_7232_(x >> 4, z >> 4)) return pos.f_82480_;
        int y = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Sem chão (abismo) ou chão acima do ponto: não muda a altura.
        if (y <= nivel.m_141937_() + 1 || y > pos.f_82480_ + 1) return pos.f_82480_;
        return y;
    }

    @Override
    public double alturaAntiaerea() {
        return geral("alturaAntiaerea", 48.0);
    }

    @Override
    public double fatorIntervalo() {
        return EncontroCalculo.fatorIntervalo(BossesServico.modoLag());
    }

    @Override
    public double fatorAviso() {
        return EncontroCalculo.fatorAviso(BossesServico.modoLag());
    }

    @Override
    public int avisoMinimo() {
        return EncontroCalculo.avisoMinimo(BossesServico.modoLag());
    }

    // ===== Gancho da mecânica =====

    @Override
    public boolean podeGolpear() {
        BossMecanica mec = BossesServico.mecanica(ev.bossId);
        if (mec == null) return true;
        try {
            return mec.podeGolpear(ev, f, System.currentTimeMillis());
        } catch (RuntimeException | LinkageError e) {
            erroMecanica("podeGolpear", e);
            return true;
        }
    }

    @Override
    public void aoGolpe(String golpeId, String entidade) {
        if ("aviso".equals(entidade)) agro.golpeComecou();
        // The "aviso" notice still reaches the agro after the mechanic has been removed.
        if (mecanicaRemovida) return;
        mecanica("aoGolpe", mec -> mec.aoGolpe(ev, f, golpeId, entidade));
    }

    @Override
    public void aoComecarVirada(int faseAteVirar) {
        BossFxVisao fx = new BossFxVisao();
        fx.eventoId = ev.id;
        fx.fx = "virada";
        fx.dim = nivel.m_46472_().m_135782_().toString();
        DBSagasEntity boss = corpo();
        if (boss != null) {
            fx.x = boss.m_20185_();
            fx.y = boss.m_20186_();
            fx.z = boss.m_20189_();
        }
        fx.inicioMs = System.currentTimeMillis();
        fx.duracaoMs = 3_000L;
        fx.extra = "bosses.hud.virada";
        String json = BossesRede.json(fx);
        for (ServerPlayer p : aberto.elenco()) BossesRede.enviar(p, 3, json);
    }

    @Override
    public void aoMudarFase(int novoIndice, int faseBarra) {
        ev.faseBarra = faseBarra;
        // A virada pode limpar os capangas, se a ficha pedir.
        if (def.publico != null && def.publico.viradaLimpaCapangas()) tirarCapangas();
        if (!mecanicaRemovida) mecanica("aoFaseBarra", mec -> mec.aoFaseBarra(ev, f, novoIndice, faseBarra));
        // A virada troca a música de todo mundo no elenco.
        for (ServerPlayer p : aberto.elenco()) tocarMusica(p);
    }

    // ===== Corpo =====

    @Override
    public DBSagasEntity trocarCorpo(DBSagasEntity velho, String entidadeNova) {
        DBSagasEntity boss = EncontroPublico.criarCorpo(nivel, entidadeNova);
        if (boss == null) return null;
        // The new body copies the old position and yaw, with pitch 0.
        boss.m_7678_(velho.m_20185_(), velho.m_20186_(), velho.m_20189_(), velho.m_146908_(), 0);
        boss.m_5616_(velho.m_146908_());
        boss.m_5618_(velho.m_146908_());
        EncontroPublico.configurarCorpo(boss, this);
        EncontroPublico.conhecer(boss, this); // reconhece o nosso antes de entrar no mundo
        // If the body cannot enter the world, its registration is undone and null is returned. The
        // old body and f.corpo stay as they were.
        if (!nivel.m_7967_(boss)) {
            EncontroPublico.esquecer(boss);
            return null;
        }
        espelharVida(boss);
        // O corpo velho some sem morte nem drop; o novo herda o alvo.
        LivingEntity alvo = velho.m_5448_();
        velho.m_146870_();
        EncontroPublico.esquecer(velho);
        EncontroPublico.pararRastreio(velho);
        EncontroPublico.rastrear(boss, this);
        // f.corpo is switched only after the new body has entered the world.
        f.corpo = boss;
        if (alvo instanceof ServerPlayer p && valido(p)) boss.m_6710_(p);
        mecanica("aoTrocarCorpo", mec -> mec.aoTrocarCorpo(ev, f, velho));
        return boss;
    }

    private void espelharVida(DBSagasEntity boss) {
        try {
            if (!ChampionsExactHealthService.isManaged(boss)) return;
            BigDecimal max = ChampionsExactHealthService.maximum(boss);
            if (max != null && max.signum() > 0) {
                ChampionsExactHealthService.setCurrentSilently(boss,
                    max.multiply(BigDecimal.valueOf(Math.max(0.01, fracaoVida()))).max(BigDecimal.ONE));
            }
        } catch (RuntimeException e) {
            LOG.debug("vida do corpo novo: {}", e.toString());
        }
    }

    @Override
    public void corpoSumiu() {
        if (saindo) {
            fechar("saida");
            return;
        }
        // O corpo saiu do mundo: renasce até três vezes antes de encerrar.
        if (renascidos++ >= 3) {
            LOG.warn("[Bosses] corpo de {} sumiu de novo; encerrando sem o corpo", def.id);
            fechar("corpo_sumiu");
            return;
        }
        DBSagasEntity velho = aberto.corpo();
        DBSagasEntity boss = EncontroPublico.criarCorpo(nivel,
            def.fase(aberto.fase()).entidades().iterator().next());
        if (boss == null) {
            fechar("corpo_sumiu");
            return;
        }
        // A universal front respawns at casa with its own height. Otherwise the body respawns at
        // the zone centre, placed at ground height.
        Vec3 ponto = universal() ? casa : ev.centro;
        boss.m_7678_(ponto.f_82479_, universal() ? ponto.f_82480_ : chaoEm(ponto), ponto.f_82481_, 0, 0);
        EncontroPublico.configurarCorpo(boss, this);
        EncontroPublico.conhecer(boss, this);
        if (!nivel.m_7967_(boss)) {
            EncontroPublico.esquecer(boss);
            fechar("corpo_sumiu");
            return;
        }
        espelharVida(boss);
        if (velho != null) {
            EncontroPublico.esquecer(velho);
            EncontroPublico.pararRastreio(velho);
        }
        EncontroPublico.rastrear(boss, this);
        f.corpo = boss;
        aberto.trocarPara(boss);
        mecanica("aoTrocarCorpo", mec -> mec.aoTrocarCorpo(ev, f, velho));
    }

    @Override
    public void entrou(ServerPlayer p) {
        if (ev.fase.combate()) tocarMusica(p);
    }

    @Override
    public void saiu(UUID id) {
        // The stored form is dropped so that a player who returns does not fire a change from a
        // stale form.
        formas.remove(id);
        ServerPlayer p = nivel.m_7654_().m_6846_().m_11259_(id);
        if (p != null) MusicaCombate.parar(p);
    }

    @Override
    public void noContexto(Runnable passo) {
        if (universal()) SalaServico.noContexto(f, passo);
        else passo.run();
    }

    @Override
    public boolean vivo() {
        // A closed context reports itself alive, so the orphan check never fires again after
        // fechar.
        if (fechado) return true;
        if (!BossesChave.ligada()) return false;
        // Órfão quando o passo não chega há mais de orfaoSeg.
        return !EncontroCalculo.diretorSumiu(System.currentTimeMillis(), ultimoPassoMs,
            Math.round(geral("orfaoSeg", 120.0) * 1000), saindo);
    }

    @Override
    public void encerrarOrfao() {
        LOG.warn("[Bosses] corpo de {} sem diretor: sai sem pagar", def.id);
        fechar("orfao");
    }

    // ===== Coração =====

    void passo(long agora) {
        // The timestamp is refreshed before the null and closed checks. A step that finds no body
        // still counts as a step for the orphan timer in vivo.
        ultimoPassoMs = agora;
        DBSagasEntity boss = corpo();
        if (boss == null || fechado) return;
        if (universal()) ImunidadeDeslocamento.marcar(boss, ev.bossId);
        f.noAviso = aberto.noAviso();
        // Fora da luta (ou com o evento aberto) a plateia segura quem está de fora.
        aberto.segurarPorFora(!saindo
            && (ev.aberto || ev.fase != BossFase.LUTA && ev.fase != BossFase.SELANDO));
        // Once leaving, the mechanic, movement and minion upkeep stop. noAviso and the outsider
        // hold are still updated.
        if (saindo) return;
        mecanica("passo", mec -> mec.passo(ev, f, agora));
        // Durante uma cena a altura não é segurada.
        if (!aberto.ocupado()) segurarAltura(boss);
        if (ev.fase != BossFase.LUTA && ev.fase != BossFase.SELANDO) {
            agroSeguro("parado", () -> agro.parado(agora), agora);
        } else {
            coleira(boss, agora);
            aproximar(boss);
            // A música liga uma vez, na primeira passada de luta.
            if (!musicaLigada) {
                musicaLigada = true;
                for (ServerPlayer p : aberto.elenco()) tocarMusica(p);
            }
            capangasDaBarra();
            if (universal()) agroSeguro("passo", () -> agro.passo(boss, agora), agora);
            if (universal()) arena.passo(boss, agora, alturaNoAr);
        }
        // proximoSegundoMs starts at 0, so this block runs on the first step and then once per
        // second.
        if (agora >= proximoSegundoMs) {
            proximoSegundoMs = agora + 1_000;
            if (!ev.aberto) HitReactions.suppress(boss, 40);
            mirar(boss);
            cuidarDosCapangas(boss);
        }
        // Formas só são observadas quando há mecânica para ouvir a troca.
        if (agora >= proximaFormaMs && BossesServico.mecanica(ev.bossId) != null) {
            proximaFormaMs = agora + 250;
            observarFormas();
        }
    }

    /** Atualiza o alvo do corpo durante a luta, fora de cenas. */
    private void mirar(DBSagasEntity boss) {
        if (voltando || !lutando()) return;
        if (aberto.ocupado()) return;
        ServerPlayer alvo = alvo(boss);
        if (alvo != boss.m_5448_()) boss.m_6710_(alvo);
    }

    private void coleira(DBSagasEntity boss, long agora) {
        if (boss.f_19794_ || ev.raioZona <= 0 || universal() || aberto.ocupado()) return;
        if (ChampionsCinematicService.isActive(boss)) return;
        double dx = boss.m_20185_() - ev.centro.f_82479_;
        double dz = boss.m_20189_() - ev.centro.f_82481_;
        // The leash edge never falls below 8. A radius of 30 with a margin of 8 gives 22, and a
        // radius of 12 also gives 8.
        double borda = Math.max(8, ev.raioZona - geral("coleiraMargem", 8.0));
        boolean antes = voltando;
        // The previous state is passed in, so the decision can depend on whether the boss was
        // already returning.
        voltando = EncontroCalculo.coleira(Math.sqrt(dx * dx + dz * dz), borda, voltando);
        if (!voltando) {
            // On leaving the return state, the no-path flag resets and navigation stops.
            if (antes) {
                semCaminho = false;
                boss.m_21573_().m_26573_();
            }
            return;
        }
        // Voltando para o centro: larga o alvo e tenta um caminho a cada segundo.
        if (boss.m_5448_() != null) boss.m_6710_(null);
        // A path is requested at most once per second, not on every step.
        if (agora >= proximaVoltaMs) {
            proximaVoltaMs = agora + 1_000;
            semCaminho = !boss.m_21573_().m_26519_(ev.centro.f_82479_, ev.centro.f_82480_, ev.centro.f_82481_, 1);
        }
        if (semCaminho && boss.canFly()) { // sem caminho, quem voa segue direto pelo ar
            Vec3 dir = new Vec3(ev.centro.f_82479_ - boss.m_20185_(),
                ev.centro.f_82480_ + 2 - boss.m_20186_(),
                ev.centro.f_82481_ - boss.m_20189_());
            // A direction of near-zero length (under about 0.01 blocks) is not normalised or
            // applied.
            if (dir.m_82556_() > 1.0E-4) {
                boss.setFlying(true);
                boss.m_20242_(true);
                // The flight speed has a floor of 0.2.
                boss.m_20256_(dir.m_82541_().m_82490_(Math.max(0.2, boss.getFlySpeed())));
            }
        }
    }

    /** Aproxima o boss do alvo quando o elenco está longe demais. */
    private void aproximar(DBSagasEntity boss) {
        if (boss.f_19794_ || voltando || aberto.ocupado() || aberto.noAviso() || !lutando()) return;
        if (ev.raioZona <= 0 || universal() || !Double.isNaN(alturaNoAr)
            || ChampionsCinematicService.isActive(boss)) return;
        LivingEntity alvo = boss.m_5448_();
        if (!(alvo instanceof ServerPlayer p)) return;
        double[] passo = EncontroCalculo.passoDeAproximacao(
            boss.m_20185_(), boss.m_20189_(), p.m_20185_(), p.m_20189_(),
            maisPertoDe(boss), geral("aproximarAlem", 32.0), geral("aproximarVelocidade", 0.35));
        if (passo == null) return;
        // The ground probe starts 6 blocks above the boss. chaoEm accepts ground up to 7 blocks
        // higher. For a boss at y 64 with ground at 68, the boss lands at 68. If the ground is
        // above 71, the boss stays at 70.
        Vec3 dest = new Vec3(boss.m_20185_() + passo[0], boss.m_20186_() + 6,
            boss.m_20189_() + passo[1]);
        boss.m_6034_(dest.f_82479_, chaoEm(dest), dest.f_82481_);
        boss.m_20256_(Vec3.f_82478_);
    }

    private double maisPertoDe(DBSagasEntity boss) {
        double menor = Double.MAX_VALUE;
        for (ServerPlayer p : aberto.elenco()) menor = Math.min(menor, p.m_20280_(boss));
        // With an empty cast, MAX_VALUE is returned without taking the square root.
        return menor == Double.MAX_VALUE ? menor : Math.sqrt(menor);
    }

    /** Define a altura acima da casa em que o boss fica no ar (NaN desliga). */
    void noAr(double altura) {
        alturaNoAr = altura;
    }

    /** Mantém o boss voando perto da altura pedida. */
    private void segurarAltura(DBSagasEntity boss) {
        if (Double.isNaN(alturaNoAr) || boss.f_19794_) return;
        double alvo = casa.f_82480_ + alturaNoAr;
        boss.setFlying(true);
        boss.m_20242_(true);
        Vec3 vel = boss.m_20184_();
        // Vertical speed is a quarter of the gap to the target height, clamped to plus or minus
        // 0.4. A gap of 0.8 gives 0.2, and a gap of 4 gives 0.4.
        boss.m_20334_(vel.f_82479_, Math.max(-0.4, Math.min(0.4, (alvo - boss.m_20186_()) * 0.25)), vel.f_82481_);
    }

    /**
     * Capangas da ficha: cada grupo nasce quando a vida do boss cai abaixo da sua barra, em volta do corpo.
     * Sob lag a quantidade é reduzida.
     */
    private void capangasDaBarra() {
        if (def.publico == null || def.publico.capangas().isEmpty()) return;
        List<Double> barras = new ArrayList<>();
        for (BossFightDef.Capanga c : def.publico.capangas()) barras.add(c.vida());
        for (int i : EncontroCalculo.levasAgora(barras, levas, fracaoVida())) {
            BossFightDef.Capanga grupo = def.publico.capangas().get(i);
            int qtd = EncontroCalculo.capangasSobLag(grupo.qtd(), BossesServico.modoLag());
            DBSagasEntity boss = corpo();
            // The body is re-checked on every iteration and the loop stops once it is gone.
            for (int k = 0; k < qtd && boss != null; k++) {
                // Minions spawn on a ring 5 to 10 blocks around the boss. Ground is probed from 6
                // blocks above the boss's height.
                double ang = boss.m_217043_().m_188500_() * Math.PI * 2;
                double dist = 5 + boss.m_217043_().m_188500_() * 5;
                Vec3 spot = new Vec3(boss.m_20185_() + Math.cos(ang) * dist,
                    boss.m_20186_(), boss.m_20189_() + Math.sin(ang) * dist);
                nascerCapanga(grupo.entidade(), new Vec3(spot.f_82479_,
                    chaoEm(new Vec3(spot.f_82479_, boss.m_20186_() + 6, spot.f_82481_)), spot.f_82481_));
            }
        }
    }

    /** Nasce um capanga nosso e o registra na frente. */
    Mob nascerCapanga(String entidade, Vec3 pos) {
        try {
            Mob m = EncontroPublico.criarMob(nivel, entidade);
            if (m == null) return null;
            m.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, m.m_217043_().m_188501_() * 360, 0);
            EncontroPublico.configurarCapanga(m, this);
            EncontroPublico.conhecerCapanga(m, this); // reconhece antes de entrar no mundo
            if (!nivel.m_7967_(m)) {
                EncontroPublico.esquecerCapanga(m);
                return null;
            }
            capangas.add(m.m_20148_());
            return m;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Bosses] capanga {}: {}", entidade, e.toString());
            return null;
        }
    }

    /** Esquece capangas mortos ou sumidos e reorienta os vivos. */
    private void cuidarDosCapangas(DBSagasEntity boss) {
        if (capangas.isEmpty()) return;
        for (Iterator<UUID> it = capangas.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            // Dead or missing minions are removed through the iterator during the loop. They are
            // forgotten by UUID because the entity may no longer exist.
            if (!(nivel.m_8791_(id) instanceof Mob m) || !m.m_6084_()) {
                it.remove();
                EncontroPublico.esquecerCapanga(id);
                continue;
            }
            // Alvo válido e não poupado continua; fora da zona volta pro boss; senão o jogador mais perto.
            if (m.m_5448_() instanceof ServerPlayer t && valido(t) && !poupado(t)) continue;
            double dx = m.m_20185_() - ev.centro.f_82479_;
            double dz = m.m_20189_() - ev.centro.f_82481_;
            if (!universal() && ev.raioZona > 0 && dx * dx + dz * dz > ev.raioZona * (double) ev.raioZona) {
                m.m_6710_(null);
                m.m_21573_().m_26519_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), 1); // volta pro boss
            } else {
                ServerPlayer perto = null;
                double d = Double.MAX_VALUE;
                for (ServerPlayer p : aberto.elenco()) {
                    if (!podeApanhar(p) || poupado(p)) continue;
                    double dd = p.m_20280_(m);
                    if (dd < d) {
                        d = dd;
                        perto = p;
                    }
                }
                m.m_6710_(perto);
            }
        }
    }

    void tirarCapangas() {
        // Minions are forgotten even when the entity is no longer found, and the set is cleared
        // only afterwards.
        for (UUID id : capangas) {
            if (nivel.m_8791_(id) instanceof Mob m) m.m_146870_();
            EncontroPublico.esquecerCapanga(id);
        }
        capangas.clear();
    }

    void mecanica(String gancho, Consumer<BossMecanica> passo) {
        BossMecanica mec = BossesServico.mecanica(ev.bossId);
        if (mec == null) return;
        try {
            passo.accept(mec);
        } catch (RuntimeException | LinkageError e) {
            erroMecanica(gancho, e);
        }
    }

    /** Registra a falha de um gancho da mecânica sem propagá-la. */
    private void erroMecanica(String gancho, Throwable erro) {
        LOG.error("[Bosses] mecânica de {} falhou em {}: {}", ev.bossId, gancho, erro.toString(), erro);
    }

    /**
     * Roda uma etapa do agro sem deixar que a falha interrompa o resto do passo. O log é limitado pelo
     * {@link ErroLimitado}: falhas repetidas só contam até a próxima linha.
     */
    private void agroSeguro(String etapa, Runnable passim, long agora) {
        try {
            passim.run();
        } catch (RuntimeException | LinkageError e) {
            long falhou = erroAgro.falhou(agora);
            // Zero logs the first failure with its stack trace. A positive value logs the count
            // since the last line. A negative value logs nothing.
            if (falhou == 0) {
                LOG.error("[Bosses] agro de {} falhou em {} (o resto do passo segue; repetições: no máximo 1 linha por minuto): {}",
                    ev.bossId, etapa, e.toString(), e);
            } else if (falhou > 0) {
                LOG.error("[Bosses] agro de {} falhou em {}: {} ({} vezes desde a última linha; total {})",
                    ev.bossId, etapa, e.toString(), falhou, erroAgro.total());
            }
        }
    }

    void acaoJogador(ServerPlayer p, String acao) {
        long agora = System.currentTimeMillis();
        // Ataques do jogador alimentam o agro.
        if ("ataque".equals(acao)) agro.golpeDe(p);
        mecanica("aoAcaoJogador", mec -> mec.aoAcaoJogador(ev, f, p, acao, agora));
    }

    private void observarFormas() {
        for (ServerPlayer p : aberto.elenco()) {
            String atual = StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> d.getCharacter().getActiveForm()).orElse("");
            if (atual == null) atual = "";
            // The first reading only stores the form. A change fires only when the new form is not
            // empty, and a null form counts as empty.
            String antiga = formas.put(p.m_20148_(), atual);
            if (antiga != null && !antiga.equals(atual) && !atual.isEmpty()) acaoJogador(p, "forma");
        }
    }

    private void tocarMusica(ServerPlayer p) {
        if (def.publico == null) return;
        String musica = aberto.fase() > 0 && !def.publico.musicaApice().isEmpty()
            ? def.publico.musicaApice()
            : def.publico.musicaLuta();
        if (!musica.isEmpty()) MusicaCombate.tocar(p, musica);
    }

    // ===== Fechar =====

    /**
     * Encerra o encontro por vitória ou fuga, passando pela cena da ficha. Sem plateia aberta fecha seco.
     */
    void remover(boolean venceu) {
        // Repeat calls after leaving or closing do nothing. saindo is set before the minions go.
        if (saindo || fechado) return;
        saindo = true;
        tirarCapangas();
        removerMecanica(venceu);
        f.noAviso = false;
        String cena = def.publico == null ? "" : def.publico.cena(venceu ? "quedaBoss" : "fuga");
        double altura = venceu ? 0.0 : 0.35;
        String motivo = venceu ? "vitoria" : "fuga";
        // Fora do universal, a vitória espera o tempo da cena antes de fechar.
        if (aberto == null || aberto.fim()) fechar(motivo);
        else if (venceu && !universal()) {
            VitoriaMundial.Duracao duracao = VitoriaMundial.duracao(cena, AjusteEncontro.durNoJson(def, cena));
            if (!duracao.aviso().isEmpty()) LOG.warn("[Bosses] {}: {}", def.id, duracao.aviso());
            long fim = cenasDaVitoria.vitoria(aberto.relogio(), aberto.fimDasCenas(), duracao.unidades());
            // If the scene cannot be opened, the encounter closes at once instead of waiting.
            if (!aberto.abrirEm(fim, cena, true, altura, null, () -> fechar(motivo))) {
                fechar(motivo);
            }
        } else if (!aberto.abrir(cena, true, altura, null, () -> fechar(motivo))) fechar(motivo);
    }

    /** Quanto falta da cena de vitória (0 se já fechou ou não há plateia). */
    long restaVitoria() {
        return fechado || aberto == null ? 0 : cenasDaVitoria.resta(aberto.relogio());
    }

    private void removerMecanica(boolean vitoria) {
        // O gancho de remoção roda uma vez só.
        if (mecanicaRemovida) return;
        // The flag is set before the hook runs, so a hook that throws is not retried.
        mecanicaRemovida = true;
        mecanica("aoRemover", mec -> mec.aoRemover(ev, f, vitoria));
    }

    /**
     * Some com tudo, encerra a plateia e solta o ticket do chunk. Idempotente.
     */
    void fechar(String motivo) {
        // Both flags are set before any cleanup. Any re-entry into fechar or remover during the
        // teardown below then returns at once.
        if (fechado) return;
        fechado = true;
        saindo = true;
        tirarCapangas();
        // A remoção da mecânica roda no contexto da frente; se isso falhar, roda direto.
        if (!mecanicaRemovida) {
            try {
                // removerMecanica sets its flag before calling the hook. If noContexto throws
                // after the hook already ran, the direct call below returns without running it
                // twice.
                noContexto(() -> removerMecanica(false));
            } catch (RuntimeException | LinkageError e) {
                erroMecanica("aoRemover", e);
                removerMecanica(false);
            }
        }
        // The body is read before aberto.encerrar, because corpo() reads it through aberto.
        DBSagasEntity boss = corpo();
        if (aberto != null) aberto.encerrar(motivo);
        if (boss != null) {
            EncontroPublico.esquecer(boss);
            EncontroPublico.pararRastreio(boss);
            if (!boss.m_213877_()) boss.m_146870_();
        }
        // The ticket is released with the chunk and radius stored in the constructor.
        nivel.m_7726_().m_8438_(EncontroPublico.TICKET, ticket, raioTicket, ticket);
        // The frente is cleared only if it still points at this body and this context, so a newer
        // owner is left untouched.
        if (f.corpo == boss) f.corpo = null;
        if (f.estadoEncontro == this) f.estadoEncontro = null;
        f.noAviso = false;
        formas.clear();
    }

}
