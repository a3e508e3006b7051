package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.bossfight.EncontroAberto;
import com.dragonminez.champions.bossfight.EncontroRegras;
import com.dragonminez.champions.npc.DsClonePonte;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.servidor.Nucleo;
import com.dragonminez.champions.realidades.servidor.RealidadesServico;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * O chefe da sala: uma {@link DBSagasEntity} ligada ao motor de bossfight pelo contrato
 * {@link EncontroRegras}.
 */
final class ChefeMc implements Mundo.Chefe, EncontroRegras {

    /** Onde as bossfights vivem dentro do .jar da Lore. */
    static final String RAIZ = "/assets/dmz_realidades_lore/bossfights/";

    /** Chefes ativos, pelo uuid do corpo. */
    static final Map<UUID, ChefeMc> CHEFES = new HashMap<>();

    /** Chave em ctx.dados() com a fase atual do chefe. */
    static final String K_FASE = "rl2a.chefe.fase";

    final MundoMc mundo;
    final Marcadores.Sala lugar;
    DBSagasEntity corpo;

    EncontroAberto encontro;
    private boolean derrotado;
    private boolean encerrado;
    /** Fator pelo qual só o dano DADO pelo chefe multiplica. */
    double danoFator = 1.0;

    /** Acompanhantes do chefe: saem do mundo junto com ele no encerrar. */
    final List<DBSagasEntity> acompanhantes = new ArrayList<>();
    /** Tiques contados desde a criação. */
    private int tiques;
    /** Milissegundo em que o corpo FOI VISTO sumido: exige 1 s de ausência de verdade. */
    private long sumiuDesdeMs = -1L;
    /** Quantas vezes este chefe já renasceu. */
    private int renasceu;
    /** Quando true os corpos estão TRAVADOS por {@link Segura}. */
    private boolean segurando;
    /** O corpo sumiu e não deu para trazê-lo de volta. */
    private boolean perdido;

    private ChefeMc(MundoMc mundo, Marcadores.Sala lugar) {
        this.mundo = mundo;
        this.lugar = lugar;
    }

    /**
     * Cria o chefe da sala com corpo, acompanhantes e encontro aberto;
     * {@code null} = chefe-clone de reserva.
     */
    static ChefeMc criar(MundoMc mundo, ConteudoRealidade.Chefe chefe, Marcadores.Sala sala, int jogadores,
            double reducao) {
        ServerLevel nivel = mundo.nivel();
        if (nivel == null || chefe == null || chefe.bossfight().isEmpty()) return null;
        BossFightDef def = def(chefe.bossfight());
        if (def == null) {
            DadosJar.LOG.warn("[Realidades] def de chefe {} não carregou: chefe-clone de reserva",
                    chefe.bossfight());
            return null;
        }
        String tipo = chefe.corpo();
        if (tipo == null || tipo.isBlank()) {
            try {
                // With no body type given, the first entity of phase 0 is used. Any failure leaves
                // "", which criarCorpo rejects, so criar returns null.
                tipo = def.fase(0).entidades().iterator().next();
            } catch (RuntimeException semEntidade) {
                tipo = "";
            }
        }
        ChefeMc novo = new ChefeMc(mundo, sala);
        Marcadores.Ponto ponto = sala.chefe;
        // Olha para o ponto de chegada.
        float yaw = (float) Math.toDegrees(Math.atan2(-(sala.chegada.x() - ponto.x()), sala.chegada.z() - ponto.z()));
        novo.corpo = criarCorpo(nivel, tipo, ponto, yaw);
        if (novo.corpo == null) {
            DadosJar.LOG.warn("[Realidades] corpo {} do chefe {} não nasceu: chefe-clone de reserva", tipo,
                    chefe.id());
            return null;
        }
        // A body that cannot be bound to the instance is removed at once, so no unbound boss stays
        // in the world.
        if (!ChampionsInstanceApi.bindEntity(mundo.ctx.instancia(), novo.corpo.m_20149_(), true)) {
            novo.corpo.m_146870_();
            return null;
        }
        novo.corpo.getPersistentData().m_128359_("dmz_realidades_subida", mundo.ctx.subida());
        novo.corpo.getPersistentData().m_128359_("dmz_realidades_chefe", chefe.id());
        double[] forca = ConteudoRealidade.forcaChefe(mundo.ctx, mundo.ctx.realidadeId());
        // forca[0] is the health multiplier and forca[1] the damage factor. When the clone path
        // fails, health falls back to group scaling, but the damage factor still applies.
        if (forca == null || !novo.vidaPeloClone(forca[0])) {
            novo.escalarVida(jogadores, reducao);
        }
        if (forca != null) {
            novo.danoFator = forca[1];
        }
        // Clears a phase left in the shared data so the new boss starts without one.
        mundo.ctx.dados().remove(K_FASE);
        for (String tipoAcompanhante : chefe.acompanhantes()) {
            DBSagasEntity acompanhante = criarCorpo(nivel, tipoAcompanhante, ponto.mais(3.0, 0.0, 0.0), yaw);
            if (acompanhante == null) continue;
            if (!ChampionsInstanceApi.bindEntity(mundo.ctx.instancia(), acompanhante.m_20149_(), true)) {
                acompanhante.m_146870_();
                continue;
            }
            acompanhante.getPersistentData().m_128359_("dmz_realidades_subida", mundo.ctx.subida());
            acompanhante.getPersistentData().m_128359_("dmz_realidades_chefe", chefe.id());
            // Runs after the boss's health has been set and scaled, so companions copy the final
            // boss health rather than the def default.
            herdarVida(novo.corpo, acompanhante);
            novo.acompanhantes.add(acompanhante);
        }
        // The tracking range is passed squared, as the room radius plus 48. trocarCorpo and adotar
        // use the same value.
        double r = sala.raio + 48.0;
        BossFightService.rastrear(novo.corpo, r * r);
        try {
            ChampionsInstanceApi.forceChunk(mundo.ctx.instancia(), ponto.x(), ponto.z());
        } catch (RuntimeException ignorado) {
        }
        // If starting the encounter throws, encerrar removes the body and companions before the
        // exception is rethrown. The boss is not yet in CHEFES at that point.
        try {
            novo.encontro = BossFightService.iniciarPublico(def, novo.corpo,
                    "realidades:" + mundo.ctx.subida() + ":" + mundo.ctx.posicao(), novo);
        } catch (RuntimeException falhou) {
            novo.encerrar();
            throw falhou;
        }
        // The boss is registered only after the encounter has started, so CHEFES never holds a
        // half-built boss.
        CHEFES.put(novo.corpo.m_20148_(), novo);
        return novo;
    }

    /**
     * Resolve a def pelo id registrado ou, em falta, pelo JSON sob {@link #RAIZ};
     * {@code null} = sem def.
     */
    static BossFightDef def(String bfId) {
        try {
            // A registered def takes priority. An exception from the lookup is treated the same as
            // no def.
            BossFightDef direta = BossFightDefs.porId(bfId);
            if (direta != null) return direta;
        } catch (RuntimeException ignorado) {
        }
        // The id can contain no slash or dot, so the built path always stays under RAIZ.
        if (!bfId.matches("[a-z0-9_]{1,64}")) return null;
        JsonObject raiz = BossFightDefs.ler(RAIZ + bfId + ".json");
        if (raiz == null) return null;
        try {
            return new BossFightDef(raiz);
        } catch (RuntimeException ruim) {
            DadosJar.LOG.warn("[Realidades] def {} inválida: {}", bfId, ruim.toString());
            return null;
        }
    }

    /**
     * Cria o corpo no ponto, marcado para luta de chefe; {@code null} se o tipo não for
     * {@link DBSagasEntity} ou não entrar no mundo.
     */
    static DBSagasEntity criarCorpo(ServerLevel nivel, String tipo, Marcadores.Ponto ponto, float yaw) {
        if (tipo == null || tipo.isBlank()) return null;
        // An entity of any type other than DBSagasEntity is removed again and gives null.
        Entity criada = (Entity) EntityType.m_20632_(tipo).map(t -> t.m_20615_(nivel)).orElse(null);
        if (!(criada instanceof DBSagasEntity dbz)) {
            if (criada != null) criada.m_146870_();
            return null;
        }
        dbz.m_7678_(ponto.x(), ponto.y(), ponto.z(), yaw, 0.0F);
        CompoundTag pd = dbz.getPersistentData();
        pd.m_128379_("dmz_quest_no_transform", true);
        pd.m_128379_("ChampionsNoKiGriefing", true);
        pd.m_128405_("dmz_quest_ai_tier", 3);
        dbz.m_21530_();
        DanoJusto.marcar(dbz, DanoJusto.fatorChefe(), "boss");
        if (nivel.m_7967_(dbz)) return dbz;
        dbz.m_146870_();
        return null;
    }

    /**
     * Vida = (vida da tabela ou, sem ela, a do clone da Ponte) vezes o multiplicador;
     * {@code false} se não deu para aplicar.
     */
    boolean vidaPeloClone(double multiplicador) {
        // !(x > 0) also rejects NaN.
        if (corpo == null || !(multiplicador > 0)) return false;
        try {
            int abaClone;
            try {
                abaClone = RealidadesConfig.geral().clones.aba;
            } catch (RuntimeException semConfig) {
                abaClone = 7;
            }
            DsClonePonte.Perfil perfil = DsClonePonte.perfil(mundo.nivel(), abaClone, SalasConfig.atual().geral.clone);
            if (perfil == null || perfil.vida() == null || perfil.vida().signum() <= 0) return false;
            double vidaTabela = ConteudoRealidade.vidaDaTabela(mundo.ctx, true);
            // Table health wins when it is positive. Otherwise the clone profile's health is the
            // base.
            BigDecimal base = vidaTabela > 0 ? BigDecimal.valueOf(vidaTabela) : perfil.vida();
            BigDecimal alvo = base.multiply(BigDecimal.valueOf(multiplicador));
            // Maximum and current are both set so the boss starts at full health.
            if (ChampionsExactHealthService.isManaged(corpo)) {
                ChampionsExactHealthService.setMaximum(corpo, alvo);
                ChampionsExactHealthService.setCurrent(corpo, alvo);
                return true;
            }
            AttributeInstance vanilla =
                    corpo.m_21051_(Attributes.f_22276_);
            if (vanilla == null) return false;
            // After the max-health attribute changes, current health is set to the new maximum.
            vanilla.m_22100_(alvo.doubleValue());
            corpo.m_21153_(corpo.m_21233_());
            return true;
        } catch (RuntimeException semVida) {
            return false;
        }
    }

    /** Copia o máximo e a vida atual do HP exato de um corpo para outro. */
    static void herdarVida(DBSagasEntity deQuem, DBSagasEntity paraQuem) {
        try {
            if (!ChampionsExactHealthService.isManaged(deQuem) || !ChampionsExactHealthService.isManaged(paraQuem))
                return;
            BigDecimal maximo = ChampionsExactHealthService.maximum(deQuem);
            BigDecimal atual = ChampionsExactHealthService.current(deQuem);
            if (maximo == null || atual == null || maximo.signum() <= 0) return;
            ChampionsExactHealthService.setMaximum(paraQuem, maximo);
            ChampionsExactHealthService.setCurrent(paraQuem, atual);
        } catch (RuntimeException ignorado) {
            /* sem HP próprio o corpo segue com a vida que trouxe */
        }
    }

    /** Escala a barra de vida para o tamanho do grupo em qualquer eixo que exista. */
    void escalarVida(int jogadoresOnline, double reducao) {
        // Each player beyond the first adds reducao to the factor. For example, reducao 0.25 with
        // 4 online gives 1 + 0.25*3 = 1.75. One player, or reducao of 0 or less, gives 1.0 and
        // nothing changes.
        double fator = 1.0 + Math.max(0.0, reducao) * Math.max(0, jogadoresOnline - 1);
        if (fator <= 1.0 || corpo == null) return;
        try {
            if (ChampionsExactHealthService.isManaged(corpo)) {
                BigDecimal maximo = ChampionsExactHealthService.maximum(corpo);
                if (maximo != null && maximo.signum() > 0) {
                    BigDecimal novo = maximo.multiply(BigDecimal.valueOf(fator));
                    ChampionsExactHealthService.setMaximum(corpo, novo);
                    ChampionsExactHealthService.setCurrent(corpo, novo);
                    return;
                }
            }
            AttributeInstance attr =
                    corpo.m_21051_(Attributes.f_22276_);
            if (attr != null) {
                attr.m_22100_(attr.m_22115_() * fator);
                corpo.m_21153_(corpo.m_21233_());
            }
        } catch (RuntimeException ignorado) {
            /* instância sem HP honesto: mantém a vida da def */
        }
    }

    // ---- Mundo.Chefe. EncontroRegras ----

    @Override
    public String uuid() {
        // Empty string while there is no body.
        return corpo == null ? "" : corpo.m_20149_();
    }

    /** Troca o corpo por um do tipo dado na mesma posição, herdando a vida e o vínculo
     *  da subida; {@code null} = troca falhou (a luta segue de pé). */
    @Override
    public DBSagasEntity trocarCorpo(DBSagasEntity antigo, String novoTipo) {
        ServerLevel nivel = mundo.nivel();
        if (nivel == null || antigo == null) return null;
        // The new body takes the old one's position and yaw. On any failure the old body is left
        // untouched and the fight continues with it.
        DBSagasEntity novo = criarCorpo(nivel, novoTipo,
                new Marcadores.Ponto(antigo.m_20185_(), antigo.m_20186_(), antigo.m_20189_()),
                antigo.m_146908_());
        if (novo == null) return null;
        if (!ChampionsInstanceApi.bindEntity(mundo.ctx.instancia(), novo.m_20149_(), true)) {
            novo.m_146870_();
            return null;
        }
        novo.getPersistentData().m_128359_("dmz_realidades_subida", mundo.ctx.subida());
        novo.getPersistentData().m_128359_("dmz_realidades_chefe",
                antigo.getPersistentData().m_128461_("dmz_realidades_chefe"));
        herdarVida(antigo, novo);
        // The old body is unregistered and removed only after the new one is bound and tagged.
        // Then the registry key moves to the new uuid.
        CHEFES.remove(antigo.m_20148_());
        BossFightService.pararRastreio(antigo);
        antigo.m_146870_();
        corpo = novo;
        CHEFES.put(novo.m_20148_(), this);
        double r = lugar.raio + 48.0;
        BossFightService.rastrear(novo, r * r);
        return novo;
    }

    @Override
    public boolean pronto() {
        // tiques is raised before anything else in tique, so readiness needs at least three ticks
        // and no busy encounter.
        return tiques > 2 && (encontro == null || !encontro.ocupado());
    }

    @Override
    public boolean vivo() {
        return !encerrado;
    }

    @Override
    public boolean derrotado() {
        return derrotado;
    }

    @Override
    public boolean perdido() {
        return perdido;
    }

    /** Marca o chefe como morto, com log na primeira vez. */
    void marcarDerrotado() {
        // Logs only the first time. Later calls just keep the flag set.
        if (!derrotado) {
            DadosJar.LOG.info("[Realidades] subida {}: chefe {} morto (golpe/morte vista)",
                    mundo.ctx.subida(), chefeId());
        }
        derrotado = true;
    }

    /** Se o sumiço do corpo já foi avisado no log. */
    private boolean avisouSumiu;

    /** Última fração de vida vista com o corpo vivo; usada ao renascer. */
    private double ultimaFracao = 1.0;

    @Override
    public double fracaoVida() {
        return corpo == null ? 0 : fracao(corpo);
    }

    /** Fração de vida pelo HP exato quando gerido, senão pela vida vanilla. */
    static double fracao(LivingEntity entidade) {
        try {
            if (ChampionsExactHealthService.isManaged(entidade)) {
                BigDecimal maximo = ChampionsExactHealthService.maximum(entidade);
                BigDecimal atual = ChampionsExactHealthService.current(entidade);
                if (maximo != null && atual != null && maximo.signum() > 0)
                    return Math.max(0.0, Math.min(1.0, atual.doubleValue() / maximo.doubleValue()));
            }
        } catch (RuntimeException ignorado) {
            /* cai no caminho vanilla */
        }
        // The fraction is clamped to [0, 1]. A non-positive maximum gives 0.
        return entidade.m_21233_() <= 0 ? 0.0 : Math.max(0.0F, Math.min(1.0F, entidade.m_21223_() / entidade.m_21233_()));
    }

    /** Trava ou solta o corpo do chefe e dos acompanhantes. */
    @Override
    public void segurar(boolean travar) {
        // Calling with the state already in place does nothing.
        if (segurando == travar) return;
        segurando = travar;
        if (travar) {
            Segura.prender(corpo);
            for (DBSagasEntity acompanhante : acompanhantes) Segura.prender(acompanhante);
        } else {
            Segura.soltar(corpo);
            for (DBSagasEntity acompanhante : acompanhantes) Segura.soltar(acompanhante);
        }
    }

    @Override
    public boolean lutando() {
        return !encerrado && !derrotado && !segurando;
    }

    /** O jogador mais perto que pode apanhar. */
    @Override
    public ServerPlayer alvo(DBSagasEntity chefe) {
        ServerPlayer melhor = null;
        double dist = Double.MAX_VALUE;
        // Picks the nearest eligible player by squared distance, or null when no player is
        // eligible.
        for (ServerPlayer p : mundo.ctx.online()) {
            if (!podeApanhar(p)) continue;
            double d = p.m_20280_(chefe);
            if (d < dist) {
                dist = d;
                melhor = p;
            }
        }
        return melhor;
    }

    /** Vale dano: fora da trava, participante e não protegido. */
    @Override
    public boolean podeApanhar(ServerPlayer p) {
        return !segurando
                && participa(p)
                && !protegido(p);
    }

    /** Protegido pelo núcleo das Realidades: dano não alcança. */
    static boolean protegido(ServerPlayer p) {
        try {
            Nucleo nucleo = RealidadesServico.nucleo();
            return nucleo != null && nucleo.protegido(p.m_20148_());
        } catch (RuntimeException | LinkageError semServico) {
            return false;
        }
    }

    /** Só o dano DADO pelo chefe é multiplicado por {@link #danoFator}. */
    @Override
    public boolean ferir(DBSagasEntity chefe, ServerPlayer alvo, double dano, boolean corpoA) {
        if (!podeApanhar(alvo)) return false;
        // Eligibility is checked again here. danoFator scales only damage the boss deals.
        return DanoJusto.ferir(chefe, alvo, dano * danoFator, corpoA, DanoJusto.fatorChefe());
    }

    @Override
    public void aoMudarFase(int de, int para) {
        mundo.ctx.dados().put(K_FASE, para);
    }

    @Override
    public boolean podeSaltarPara(Vec3 destino) {
        double raio = lugar.raio;
        double dx = destino.f_82479_ - lugar.centro.x();
        double dz = destino.f_82481_ - lugar.centro.z();
        // Horizontal check only; height is ignored.
        return dx * dx + dz * dz <= raio * raio;
    }

    @Override
    public double chaoEm(Vec3 posAtual) {
        ServerLevel nivel = mundo.nivel();
        int ix = Mth.m_14107_(posAtual.f_82479_);
        int iz = Mth.m_14107_(posAtual.f_82481_);
        // When the column's chunk is not loaded, the current height is returned.
        if (nivel == null || !nivel.m_7232_(ix >> 4, iz >> 4)) return posAtual.f_82480_;
        return nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz);
    }

    /** Avisa no log uma só vez que o corpo sumiu. */
    @Override
    public void corpoSumiu() {
        // After a defeat, or once already warned, nothing more is logged.
        if (derrotado || avisouSumiu) return;
        avisouSumiu = true;
        DadosJar.LOG.warn("[Realidades] corpo do chefe sumiu na subida {} ({})",
                mundo.ctx.subida(),
                corpo == null || corpo.m_146911_() == null ? "?" : corpo.m_146911_().name());
    }

    // ---- tique, renascer ----

    @Override
    public void tique(long agoraMs) {
        tiques++;
        // Ticks are counted even after the fight has ended.
        if (encerrado || corpo == null || derrotado || perdido) return;

        // Corpo fora do mundo ou sem vida: morte de verdade, recarga ou sumiço.
        if (corpo.m_213877_() || !corpo.m_6084_()) {
            Entity.RemovalReason porQue = corpo.m_146911_();
            // Counts as a death if health reached zero, the removal reason is KILLED, or the
            // encounter has already ended with the body removed. Only the remaining cases are
            // treated as a disappearance.
            boolean morto = corpo.m_21224_()
                    || porQue == Entity.RemovalReason.KILLED
                    || (encontro != null && encontro.fim() && corpo.m_213877_());
            if (morto) {
                DadosJar.LOG.info("[Realidades] subida {}: chefe {} morto ({})",
                        mundo.ctx.subida(), chefeId(), porQue == null ? "vida zerada" : porQue.name());
                derrotado = true;
                return;
            }
            // O mesmo uuid voltou ao nível em outra instância: adota sem renascer.
            ServerLevel nivel = mundo.nivel();
            if (nivel != null) {
                // The same uuid loaded again as a different object, as after a chunk reload, is
                // adopted. This does not count as a respawn and leaves renasceu unchanged.
                Entity mesmo = nivel.m_8791_(corpo.m_20148_());
                if (mesmo instanceof DBSagasEntity vivo && vivo != corpo
                        && vivo.m_6084_() && !vivo.m_213877_()) {
                    adotar(vivo, "recarregado");
                    return;
                }
            }
            // Sumiu sem morrer: espera 1 s de ausência e renasce no ponto, até renascerMax vezes.
            if (sumiuDesdeMs < 0) {
                sumiuDesdeMs = agoraMs;
                DadosJar.LOG.warn("[Realidades] subida {}: corpo do chefe {} sumiu SEM morrer ({}); renasce no ponto em 1 s",
                        mundo.ctx.subida(), chefeId(),
                        corpo.m_146911_() == null ? "?" : corpo.m_146911_().name());
            }
            // Absence is timed from the first tick the body was seen gone. sumiuDesdeMs goes back
            // to -1 as soon as a live body is seen, so only an unbroken second counts. For
            // example, first seen missing at 5000 ms, the respawn is tried on the first tick at or
            // after 6000 ms.
            if (agoraMs - sumiuDesdeMs < 1000L) return;

            int renasceMax;
            try {
                renasceMax = SalasConfig.atual().chefe.renascerMax;
            } catch (RuntimeException semConfig) {
                renasceMax = 3;
            }
            // renascer() raises renasceu before it tries, so failed attempts also use up the
            // allowance. Once perdido is set, tique returns early for good and the room goes on
            // with the clone boss.
            if (renasceu < renasceMax && renascer()) return;
            perdido = true;
            DadosJar.LOG.warn("[Realidades] subida {}: chefe {} sumiu {} vez(es) sem morrer: a sala segue com o chefe-clone",
                    mundo.ctx.subida(), chefeId(), renasceu + 1);
            return;
        }

        // The body is alive, so any pending absence is cancelled.
        sumiuDesdeMs = -1L;
        // Lembra a vida para um eventual renascimento.
        ultimaFracao = fracao(corpo);
        // Reaplica a trava enquanto segurando.
        if (segurando) {
            Segura.prender(corpo);
            for (DBSagasEntity acompanhante : acompanhantes) Segura.prender(acompanhante);
        }
    }

    /** Passa a usar outro corpo como o chefe, mantendo rastreio, encontro e trava. */
    private void adotar(DBSagasEntity novo, String motivo) {
        DBSagasEntity velho = this.corpo;
        // The old uuid leaves CHEFES before the new one enters. The encounter switches body only
        // while it has not ended.
        CHEFES.remove(velho.m_20148_());
        BossFightService.pararRastreio(velho);
        this.corpo = novo;
        CHEFES.put(novo.m_20148_(), this);
        double r = lugar.raio + 48.0;
        BossFightService.rastrear(novo, r * r);
        if (encontro != null && !encontro.fim()) {
            encontro.trocarPara(novo);
        }
        if (segurando) {
            Segura.prender(novo);
        }
        sumiuDesdeMs = -1L;
        // Allows a later disappearance of the new body to be logged again.
        avisouSumiu = false;
        DadosJar.LOG.info("[Realidades] subida {}: chefe {} de volta ({})",
                mundo.ctx.subida(), chefeId(), motivo);
    }

    /** Cria de novo o corpo do mesmo tipo no ponto do chefe, com a última fração de vida. */
    boolean renascer() {
        ServerLevel nivel = mundo.nivel();
        DBSagasEntity velho = this.corpo;
        if (nivel == null || velho == null) return false;
        renasceu++;
        // The new body uses the same entity type as the old one.
        String tipo = String.valueOf(EntityType.m_20613_(velho.m_6095_()));
        Marcadores.Ponto ponto = lugar.chefe;
        DBSagasEntity novo = criarCorpo(nivel, tipo, ponto,
                (float) Math.toDegrees(Math.atan2(-(lugar.chegada.x() - ponto.x()), lugar.chegada.z() - ponto.z())));
        if (novo == null) return false;
        if (!ChampionsInstanceApi.bindEntity(mundo.ctx.instancia(), novo.m_20149_(), true)) {
            novo.m_146870_();
            return false;
        }
        novo.getPersistentData().m_128359_("dmz_realidades_subida", mundo.ctx.subida());
        novo.getPersistentData().m_128359_("dmz_realidades_chefe",
                velho.getPersistentData().m_128461_("dmz_realidades_chefe"));
        herdarVida(velho, novo);
        try {
            // Only a partial fraction is reapplied. A fraction of 0 or 1 keeps the inherited
            // health. The floor of ONE keeps the respawned body from starting dead. For example,
            // maximum 1000 and fraction 0.4 give current 400.
            if (ultimaFracao > 0.0 && ultimaFracao < 1.0 && ChampionsExactHealthService.isManaged(novo)) {
                BigDecimal maximo = ChampionsExactHealthService.maximum(novo);
                if (maximo != null && maximo.signum() > 0) {
                    ChampionsExactHealthService.setCurrent(novo,
                            maximo.multiply(BigDecimal.valueOf(ultimaFracao)).max(BigDecimal.ONE));
                }
            }
        } catch (RuntimeException ignorado) {
            /* fica com a vida herdada */
        }
        // Drops the lock state kept under the old uuid.
        Segura.esquecer(velho.m_20148_());
        adotar(novo, "renasceu no ponto, " + renasceu + "a vez, vida " + Math.round(ultimaFracao * 100.0) + "%");
        return true;
    }

    /** Encerra a luta e tira o corpo e os acompanhantes do mundo. */
    @Override
    public void encerrar() {
        // Runs only once. Later calls, including from encerrarOrfao, do nothing.
        if (encerrado) return;
        encerrado = true;
        if (corpo != null) CHEFES.remove(corpo.m_20148_());
        mundo.ctx.dados().remove(K_FASE);
        // Solta a trava antes de tirar os corpos do mundo.
        segurando = false;
        if (corpo != null) Segura.esquecer(corpo.m_20148_());
        for (DBSagasEntity acompanhante : acompanhantes) {
            Segura.esquecer(acompanhante.m_20148_());
            if (!acompanhante.m_213877_()) acompanhante.m_146870_();
        }
        acompanhantes.clear();
        try {
            // The end reason is "vencido" only when the boss was defeated. A failure here still
            // lets the body be removed below.
            if (encontro != null) encontro.encerrar(derrotado ? "vencido" : "realidades");
        } catch (RuntimeException semOsDois) { /* só a camada da luta caiu: o corpo some logo embaixo */ }
        if (corpo != null) {
            BossFightService.pararRastreio(corpo);
            if (!corpo.m_213877_()) corpo.m_146870_();
        }
    }

    @Override
    public void encerrarOrfao() {
        encerrar();
    }

    @Override
    public boolean participa(ServerPlayer p) {
        // Some player states, another level, or not being in the run's player list all exclude the
        // player.
        if (p == null || p.m_7500_() || p.m_5833_() || p.m_9232_() || p.m_9236_() != mundo.nivel()) return false;
        if (!mundo.ctx.jogadores().contains(p.m_20148_())) return false;
        double r = lugar.raio + 16.0;
        // Compares squared distance with r*r*4, so the reach is 2r in 3D. For example, raio 32
        // gives r = 48, so players within 96 blocks of the centre take part.
        return p.m_20182_().m_82531_(lugar.centro.x(), lugar.centro.y(), lugar.centro.z()) <= r * r * 4;
    }

    String chefeId() {
        try {
            return corpo == null ? "?" : corpo.getPersistentData().m_128461_("dmz_realidades_chefe");
        } catch (RuntimeException semNbt) {
            return "?";
        }
    }
}
