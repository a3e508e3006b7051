package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.dragonminez.champions.sagamotor.logica.ChoqueConsequencia;
import com.dragonminez.champions.sagamotor.logica.ChoqueDisputa;
import com.dragonminez.champions.sagamotor.logica.ChoqueGeometria;
import com.dragonminez.champions.sagamotor.logica.ChoqueRegras;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Camada do choque (motor15), plugada em {@link BossEncounter}, para arquivos com bloco "choque".
 *
 * Durante a LUTA, fora de cena, abre a etapa Longa da fase ou a Intercepta de um golpe do
 * chefe em aviso. A etapa prende o chefe, fixa os pontos do chefe e do grupo, alimenta o
 * {@link ChoqueDisputa} com o estado de cada jogador, aplica a consequencia da falha da
 * Longa e envia o estado aos clientes (MSG 9). A logica da disputa mora em {@link ChoqueDisputa}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
final class BossChoque15 {

    private static final Logger LOG = LogUtils.getLogger();

    /** Intervalo minimo entre dois toques aceitos do mesmo jogador. */
    static final long TOQUE_MIN_MS = 120L;
    /**
     * Distancia maxima (fracao do periodo) entre a fase informada pelo cliente e a do servidor
     * para o toque valer na fase informada; fora dela vale a fase do servidor.
     */
    static final double TOLERANCIA_FASE = 0.35;

    /** Limiar passado a {@code ChoqueDisputa.perigo} para marcar "perigo" no estado. */
    static final double PERIGO_X = 0.15;

    final BossEncounter enc;
    final ChoqueRegras r;
    /** Medidor compartilhado do encontro (pode ser null). */
    private final Interesse medidor;

    private ChoqueDisputa disputa;
    /** Sequencia da disputa: o toque do cliente so vale com a sequencia atual. */
    private int seq;
    /** Falhas por etapa longa: id da etapa -> vezes que falhou. */
    private final Map<String, Integer> falhas = new HashMap<>();
    /** Fim da janela de recuperacao apos a ultima falha, em ms de jogo. */
    private long recuperaAte = Long.MIN_VALUE;
    /** Ultimo envio de estado aos clientes, em ms de jogo. */
    private long ultimoEnvio = Long.MIN_VALUE;
    /** Ultima sincronizacao do medidor com a barra da disputa. */
    private long ultimaBarra = Long.MIN_VALUE;
    /** Fase vista no ultimo tick. */
    private int faseVista = -1;

    /** Pontos fixados no inicio da etapa: chefe e centro do grupo. */
    private double[] chefe;
    private double[] grupo;
    /** Ultimo golpe do chefe visto em aviso: a Intercepta nasce na borda, uma vez por golpe. */
    private String golpeVisto = "";
    private boolean chefePreso;

    /** Ultimo toque aceito por jogador. */
    private final Map<UUID, Long> ultimoToque = new HashMap<>();

    /** Resultado da ultima disputa. */
    private String ultimoFim = "";
    private long ultimoFimEm = Long.MIN_VALUE;
    /** Fim natural da janela da Intercepta atual (0 quando nao e Intercepta). */
    private long fimIntercepta;

    private BossChoque15(BossEncounter enc, ChoqueRegras r, Interesse medidor) {
        this.enc = enc;
        this.r = r;
        this.medidor = medidor;
    }

    /** So arquivos com choque.ativo (e o choque ligado no config) ligam a camada. */
    static BossChoque15 criar(BossEncounter enc, Interesse medidor) {
        try {
            if (!SagaMotorConfig.choque()) {
                return null;
            }
            JsonObject extras = enc.def.extras;
            if (extras == null || !extras.has("choque")) {
                return null;
            }
            ChoqueRegras r = ChoqueRegras.ler(extras.get("choque"));
            if (r == null || !r.ativo) {
                return null;
            }
            return new BossChoque15(enc, r, medidor);
        } catch (RuntimeException ex) {
            // Any runtime error while reading the block disables the layer for this encounter and
            // is logged, instead of failing the encounter.
            LOG.warn("[DMZ saga_motor] {}: bloco choque ignorado ({})", enc.def.id, ex.toString());
            return null;
        }
    }

    /** A fase atual tem etapa longa? */
    boolean domina() {
        return r.longaDaFase(enc.fase) != null;
    }

    /** Disputa longa em andamento? */
    boolean segurando() {
        return disputa != null && disputa.etapa().longa() && !disputa.acabou();
    }

    /** Gancho sem acao. */
    void cenaAcabou(String id) {
    }

    /** Um tick de luta. */
    void tick(long agoraMs) {
        // Fase mudou: recuperacao zerada, e disputa fora da fase e encerrada.
        if (enc.fase != faseVista) {
            faseVista = enc.fase;
            recuperaAte = Long.MIN_VALUE;
            if (disputa != null && !disputa.etapa().fases().contains(enc.fase)) {
                encerrar(agoraMs, "fase");
            }
        }
        // The phase check runs before this return, so a disputa from another phase is closed even
        // when the fight is not in LUTA or is in a scene.
        if (enc.estado != BossEncounter.Estado.LUTA || enc.emCena()) {
            return;
        }
        ChoqueRegras.Etapa longa = r.longaDaFase(enc.fase);
        // recuperaAte starts at Long.MIN_VALUE and is reset to it on every phase change, so with
        // no pending recovery the Longa opens on the first eligible tick.
        if (disputa == null && longa != null && agoraMs >= recuperaAte) {
            comecarLonga(longa, agoraMs);
        }
        // A Intercepta nasce na borda (primeiro tick com o golpe em aviso).
        String golpeAtual = enc.golpeNoAviso() ? enc.golpeAtual() : "";
        if (!golpeAtual.equals(golpeVisto)) {
            // golpeVisto is updated even while a disputa runs. A golpe whose warning began during
            // another disputa therefore never opens an Intercepta later.
            golpeVisto = golpeAtual;
            if (disputa == null && !golpeAtual.isEmpty()) {
                ChoqueRegras.Etapa inter = r.interceptaDe(enc.fase, golpeAtual);
                if (inter != null) {
                    comecarIntercepta(inter, golpeAtual, agoraMs);
                }
            }
        }
        if (disputa == null) {
            return;
        }
        alimentar(agoraMs);
        List<ChoqueDisputa.Evento> eventos = disputa.avancar(agoraMs);
        // Only the Longa sets chefePreso. While it is set, the boss is held again on every tick.
        if (chefePreso) {
            enc.segurarChefe();
        }
        if (disputa.etapa().longa() && medidor != null && !medidor.fim()
                && (ultimaBarra == Long.MIN_VALUE || agoraMs - ultimaBarra >= 250L || disputa.acabou())) {
            // Meter sync runs at most every 250 ms, plus once on the tick the disputa ends so the
            // final value is not skipped.
            ultimaBarra = agoraMs;
            // O medidor acompanha a barra da disputa; na vitoria vai ate o fim da etapa.
            double cena = disputa.estado() == ChoqueDisputa.Estado.VITORIA
                    ? Math.min(1.0, disputa.etapa().barraAte() + 0.0005)
                    : disputa.barra();
            // Changes under 1.0e-4 are ignored, which avoids redundant definir calls.
            if (Math.abs(medidor.valor() - cena) > 1.0e-4) {
                medidor.definir(cena, agoraMs);
            }
        }
        for (ChoqueDisputa.Evento e : eventos) {
            reagir(e);
        }
        // Estado: em eventos e a cada envioMs.
        if (!eventos.isEmpty() || ultimoEnvio == Long.MIN_VALUE || agoraMs - ultimoEnvio >= r.envioMs) {
            String estadoFim = disputa.acabou()
                    ? (disputa.estado() == ChoqueDisputa.Estado.VITORIA ? "vitoria" : "falha")
                    : "";
            // Sent before concluir, because estado reads the disputa field that concluir clears.
            // The final message carries "vitoria" or "falha" as its state.
            enviar(agoraMs, eventos, estadoFim);
        }
        if (disputa.acabou()) {
            concluir(agoraMs);
        }
    }

    // ------------------------------------------------------------------
    // inicio de etapa
    // ------------------------------------------------------------------

    private void comecarLonga(ChoqueRegras.Etapa etapa, long agora) {
        if (enc.boss == null || !fixarPontos()) {
            return;
        }
        int falhas0 = falhas.getOrDefault(etapa.id(), 0);
        // After a failure of this etapa, the retry starts at the failure rule's reinicio instead
        // of the etapa's own inicio.
        double x0 = falhas0 > 0 ? r.falha.reinicio() : etapa.inicio();
        // Primeira tentativa: o x inicial nao fica abaixo do medidor escalado para a etapa.
        if (medidor != null && falhas0 == 0) {
            // Maps the meter into the etapa range. A meter of 0.55 with barraDe 0.4 and barraAte
            // 0.8 gives 0.15 / 0.4 = 0.375. The result is capped at 0.9 and can only raise x0,
            // never lower it.
            double via = (medidor.valor() - etapa.barraDe())
                    / Math.max(1.0e-6, etapa.barraAte() - etapa.barraDe());
            x0 = Math.max(x0, Math.min(0.9, via));
        }
        // seq is bumped before the new disputa exists, so touches still carrying the previous
        // sequence are dropped by toque.
        seq++;
        disputa = new ChoqueDisputa(r, etapa, agora, 0L, falhas0, x0, vozes(etapa),
                enc.id * 7919L + seq);
        enc.prenderChefe();
        chefePreso = true;
        if (!etapa.pose().isEmpty()) {
            BossMoves.anim(enc.boss, etapa.pose(), true);
        }
        BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_entra", 1.5f, 1.0f);
        // Resetting ultimoEnvio forces a full state send on the first tick of the new disputa.
        ultimoEnvio = Long.MIN_VALUE;
        LOG.info("[DMZ saga_motor] {} choque {} comeca (x {}, falhas {})",
                enc.def.id, etapa.id(), String.format(Locale.ROOT, "%.2f", x0), falhas0);
    }

    private void comecarIntercepta(ChoqueRegras.Etapa etapa, String golpe, long agora) {
        if (enc.boss == null || !fixarPontos()) {
            return;
        }
        BossFightDef.Golpe g = enc.def.golpes.get(golpe);
        // Aviso is in ticks. 40 ticks gives 40 * 50 - 150 = 1850 ms of window. 10 ticks would give
        // 350 ms, which is raised to the 800 ms floor. A golpe missing from the definition gets
        // 2500 ms.
        long janela = g == null ? 2500L : Math.max(800L, g.aviso() * 50L - 150L);
        seq++;
        fimIntercepta = agora + janela;
        disputa = new ChoqueDisputa(r, etapa, agora, fimIntercepta, 0, 0.0, List.of(),
                enc.id * 104729L + seq);
        ultimoEnvio = Long.MIN_VALUE;
    }

    /**
     * Fixa o chefe e o centro do grupo (sem espectadores) para a etapa. Retorna false
     * quando nao ha jogador no grupo.
     */
    private boolean fixarPontos() {
        List<ServerPlayer> elenco = enc.elencoVivo();
        double gx = 0.0;
        double gy = 0.0;
        double gz = 0.0;
        int n = 0;
        for (ServerPlayer p : elenco) {
            if (p.m_5833_()) {
                continue;
            }
            gx += p.m_20185_();
            // Players are averaged at 1.2 above their base. The boss point sits at 0.75 of
            // m_20206_() above its base. Both points stay fixed for the whole etapa.
            gy += p.m_20186_() + 1.2;
            gz += p.m_20189_();
            n++;
        }
        if (n == 0) {
            return false;
        }
        grupo = new double[]{gx / n, gy / n, gz / n};
        chefe = new double[]{enc.boss.m_20185_(), enc.boss.m_20186_() + enc.boss.m_20206_() * 0.75,
                enc.boss.m_20189_()};
        return true;
    }

    /** Falas da fase que viram vozes da disputa, posicionadas pela vida do momento na faixa da etapa. */
    private List<ChoqueDisputa.Voz> vozes(ChoqueRegras.Etapa etapa) {
        List<ChoqueDisputa.Voz> out = new ArrayList<>();
        double larg = Math.max(1.0e-6, etapa.barraAte() - etapa.barraDe());
        for (BossFightDef.Momento m : enc.def.fase(enc.fase).momentos()) {
            String id = m.fala();
            boolean ehGoku = etapa.goku() != null && id.equals(etapa.goku().fala());
            if (id.isEmpty() || (!ehGoku && !etapa.vozes().containsKey(id))) {
                continue;
            }
            // Maps the health fraction into the etapa range. vida 0.3 with barraDe 0.5 and
            // barraAte 0.9 gives (0.7 - 0.5) / 0.4 = 0.5. Values at or outside 0 and 1 are
            // dropped.
            double x = (1.0 - m.vida() - etapa.barraDe()) / larg;
            if (x > 0.0 && x < 1.0) {
                // The goku line gets weight 0.0. Other lines take their weight from the etapa's
                // voice map.
                out.add(new ChoqueDisputa.Voz(x, id,
                        ehGoku ? 0.0 : etapa.vozes().get(id), ehGoku));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    // alimentacao
    // ------------------------------------------------------------------

    /** Esfera da disputa neste instante. */
    ChoqueGeometria.Esfera esfera(long agora) {
        ChoqueRegras.Etapa etapa = disputa.etapa();
        double x = disputa.x();
        return switch (etapa.modo()) {
            case SEGURA -> ChoqueGeometria.segura(chefe, grupo, x, etapa.geo());
            case ROMPE -> ChoqueGeometria.rompe(grupo, x, etapa.geo());
            case INTERCEPTA -> {
                // frac runs from 0 at the start toward 1 at disputaFim and is not clamped here.
                // The divisor is at least 1 ms.
                double frac = (double) (agora - disputa.inicioMs())
                        / Math.max(1L, disputaFim() - disputa.inicioMs());
                yield ChoqueGeometria.intercepta(chefe, grupo, frac, disputa.cheio(), etapa.geo());
            }
        };
    }

    private long disputaFim() {
        // With no Intercepta window set, the end falls back to 2500 ms after the start.
        return fimIntercepta > 0 ? fimIntercepta : disputa.inicioMs() + 2500L;
    }

    /** Passa a disputa o estado de cada jogador e tira quem saiu do elenco. */
    private void alimentar(long agora) {
        ChoqueGeometria.Esfera esfera = esfera(agora);
        Set<UUID> vivos = new HashSet<>();
        for (ServerPlayer p : enc.elencoVivo()) {
            if (p.m_5833_()) {
                continue;
            }
            UUID id = p.m_20148_();
            vivos.add(id);
            boolean caido = false;
            try {
                // Any failure from EstadoCaido, including a linkage error, counts as not caido.
                caido = EstadoCaido.caido(p);
            } catch (RuntimeException | LinkageError ex) {
                // EstadoCaido indisponivel: segue como nao caido
            }
            boolean segura = StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map((StatsData s) -> s.getStatus().isChargingKi()).orElse(false);
            Vec3 eye = p.m_146892_();
            Vec3 look = p.m_20154_();
            double[] olho = {eye.f_82479_, eye.f_82480_, eye.f_82481_};
            boolean perto = ChoqueGeometria.len(ChoqueGeometria.sub(olho, grupo)) <= r.alcance;
            double mira = ChoqueGeometria.mira(olho, new double[]{look.f_82479_, look.f_82480_, look.f_82481_},
                    esfera.centro(), esfera.raio(), r.mira);
            disputa.estado(id, agora, segura, caido, perto, mira);
        }
        // Keys are copied because sair may change the player map while it is being walked.
        for (UUID id : new ArrayList<>(disputa.jogadores().keySet())) {
            if (!vivos.contains(id)) {
                disputa.sair(id, agora);
            }
        }
    }

    // ------------------------------------------------------------------
    // eventos: sons
    // ------------------------------------------------------------------

    private void reagir(ChoqueDisputa.Evento e) {
        switch (e.tipo()) {
            case "onda_aviso" -> BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_onda", 1.6f, 1.0f);
            case "onda" -> BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_empurra", 1.6f, 0.9f);
            case "faixa" -> BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_faixa", 1.2f, 1.0f);
            case "dom" -> BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_dom", 1.5f, 1.0f);
            default -> {
                // outros eventos nao tem som
            }
        }
    }

    // ------------------------------------------------------------------
    // conclusao
    // ------------------------------------------------------------------

    private void concluir(long agora) {
        ChoqueDisputa d = disputa;
        ChoqueRegras.Etapa etapa = d.etapa();
        boolean venceu = d.estado() == ChoqueDisputa.Estado.VITORIA;
        if (venceu) {
            if (etapa.modo() == ChoqueRegras.Modo.INTERCEPTA) {
                // Intercepta: o golpe do chefe e cancelado e o medidor ganha.
                enc.cancelarGolpe("interceptado");
                if (medidor != null && !medidor.fim() && etapa.ganho() > 0) {
                    // The gain is capped at 0.999, so an Intercepta win on its own never sets the
                    // meter to 1.0.
                    medidor.definir(Math.min(0.999, medidor.valor() + etapa.ganho()), agora);
                }
                BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_estilhaco", 1.6f, 1.1f);
            } else {
                BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_vitoria", 2.0f, 1.0f);
            }
        } else if (etapa.longa()) {
            // Falha da Longa: conta a falha, aplica a consequencia e abre a recuperacao.
            falhas.merge(etapa.id(), 1, Integer::sum);
            // Runs before disputa is cleared below, because consequencia computes the esfera from
            // the current disputa.
            consequencia(d);
            // recuperaS is in seconds, so 1.5 gives 1500 ms before the Longa can reopen.
            recuperaAte = agora + Math.round(r.falha.recuperaS() * 1000.0);
            BossMoves.som(enc.boss, "dragonminez:saga_motor.choque_falha", 2.0f, 0.9f);
        }
        ultimoFim = venceu ? "vitoria" : "falha";
        ultimoFimEm = agora;
        LOG.info("[DMZ saga_motor] {} choque {}: {} ({}), x {}",
                enc.def.id, etapa.id(), ultimoFim, d.motivoFim(),
                String.format(Locale.ROOT, "%.2f", d.x()));
        soltar();
        disputa = null;
        fimIntercepta = 0;
    }

    private void soltar() {
        if (chefePreso) {
            enc.soltarChefe();
            chefePreso = false;
        }
    }

    /** Consequencia da Longa que falhou, decidida por {@link ChoqueConsequencia}. */
    private void consequencia(ChoqueDisputa d) {
        // Uses the disputa's final x and the points fixed at the start of the etapa.
        ChoqueGeometria.Esfera esfera = esfera(enc.agoraMs());
        List<ChoqueConsequencia.Alvo> alvos = new ArrayList<>();
        Map<UUID, ServerPlayer> porId = new HashMap<>();
        for (ServerPlayer p : enc.elencoVivo()) {
            ChoqueDisputa.Jogador j = d.jogador(p.m_20148_());
            double[] olho = {p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_()};
            // Players not tracked by the disputa are never perto. The eye here is 1.0 above the
            // base, unlike the 1.2 used for the group center.
            boolean perto = j != null && ChoqueGeometria.len(ChoqueGeometria.sub(olho, grupo)) <= r.alcance;
            // Second flag: true only when the player is tracked by the disputa and, if the failure
            // rule kills, also held (segurou).
            alvos.add(new ChoqueConsequencia.Alvo(p.m_20148_(),
                    j != null && (!r.falha.morte() || j.segurou()), perto,
                    p.m_5833_() || p.m_7500_(), p.m_6084_()));
            porId.put(p.m_20148_(), p);
        }
        int mortos = 0;
        for (ChoqueConsequencia.Decisao dec : ChoqueConsequencia.decidir(r.falha, d.motivoFim(), alvos)) {
            ServerPlayer p = porId.get(dec.id());
            if (p == null) {
                continue;
            }
            switch (dec.acao()) {
                case MORTE -> {
                    if (matar(p)) {
                        mortos++;
                    }
                }
                case CAIDO -> {
                    boolean caiu;
                    try {
                        caiu = EstadoCaido.cair(p, ChoqueCaido.INSTANCIA,
                                Math.round(r.falha.caidoS() * 1000.0));
                    } catch (RuntimeException | LinkageError ex) {
                        caiu = false;
                    }
                    if (!caiu) {
                        ferirNaoLetal(p);
                    }
                    empurrar(p, esfera);
                }
                case DANO -> {
                    ferirNaoLetal(p);
                    empurrar(p, esfera);
                }
                default -> {
                }
            }
        }
        if (r.falha.morte()) {
            LOG.info("[DMZ saga_motor] {} choque: a esfera venceu ({}): {} jogador(es) morto(s) pela esfera",
                    enc.def.id, d.motivoFim(), mortos);
        }
    }

    /** Empurra o jogador para longe do centro da esfera. */
    private static void empurrar(ServerPlayer p, ChoqueGeometria.Esfera esfera) {
        double[] olho = {p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_()};
        double[] d = ChoqueGeometria.sub(olho, esfera.centro());
        // The distance is floored at 1.0e-6 so a player at the center does not divide by zero. The
        // horizontal push is 1.1 along the direction; the vertical push is a fixed 0.35.
        double lado = Math.max(1.0e-6, ChoqueGeometria.len(d));
        p.m_20334_(d[0] / lado * 1.1, 0.35, d[2] / lado * 1.1);
        p.f_19864_ = true;
    }

    /** Morte pela esfera; true se o jogador morreu. */
    private boolean matar(ServerPlayer p) {
        if (p == null || !p.m_6084_() || p.m_7500_() || p.m_5833_() || enc.boss == null) {
            return false;
        }
        DamageSource src = MainDamageTypes.kiblast(enc.boss.m_9236_(), enc.boss, enc.boss);
        p.m_6703_(enc.boss);
        p.f_19802_ = 0;
        try {
            if (ChampionsExactHealthService.isExact(p)) {
                BigDecimal vida = ChampionsExactHealthService.maximum(p);
                if (vida != null && vida.signum() > 0) {
                    // Current health is dropped to one and then hit for ten times the maximum.
                    ChampionsExactHealthService.setCurrent(p, BigDecimal.ONE);
                    // Vida exata: dano de 10x a vida maxima.
                    ChampionsExactHealthService.damage(enc.boss, p,
                            vida.multiply(java.math.BigDecimal.TEN), src, true,
                            java.util.UUID.randomUUID(), "dragonminez:saga_motor_choque");
                }
            }
        } catch (RuntimeException ex) {
            LOG.debug("[DMZ saga_motor] choque: morte exata {}", ex.toString());
        }
        // The float fallback runs only for players without exact health. If the exact path throws,
        // those players stay alive and false is returned.
        if (p.m_6084_() && !ChampionsExactHealthService.isExact(p)) {
            // Sem vida exata: dano maximo direto.
            p.m_6469_(src, Float.MAX_VALUE);
        }
        return !p.m_6084_();
    }

    /**
     * Dano de ki do chefe escalado pela regra de falha, limitado para deixar o jogador
     * acima da vida minima da regra.
     */
    private void ferirNaoLetal(ServerPlayer p) {
        if (enc.boss == null || r.falha.dano() <= 0) {
            return;
        }
        try {
            java.math.BigDecimal base = ChampionsExactHealthService.override(enc.boss, "ki");
            if (base == null) {
                base = java.math.BigDecimal.valueOf(enc.boss.getKiBlastDamage());
            }
            java.math.BigDecimal dano = base.multiply(java.math.BigDecimal.valueOf(
                    Math.min(2.0, r.falha.dano())));
            java.math.BigDecimal saldo;
            if (ChampionsExactHealthService.isManaged(p)) {
                java.math.BigDecimal vida = ChampionsExactHealthService.maximum(p);
                // Margin above the floor. Max 200, vidaMinima 0.25 and current 80 give 80 - 50 =
                // 30. A hit of 50 * 1.5 = 75 is cut to 30, leaving the player at 50, exactly the
                // floor.
                saldo = ChampionsExactHealthService.current(p).subtract(
                        vida.multiply(java.math.BigDecimal.valueOf(r.falha.vidaMinima())));
            } else {
                saldo = java.math.BigDecimal.valueOf(
                        p.m_21223_() - p.m_21233_() * r.falha.vidaMinima());
            }
            // A player already at or below the floor takes no damage.
            if (saldo.signum() <= 0) {
                return;
            }
            if (dano.compareTo(saldo) > 0) {
                dano = saldo;
            }
            dano = ExactNumericPolicy.normalizeComputedDecimal(dano);
            if (dano.signum() <= 0) {
                return;
            }
            ChampionsCombatDamageGateway.hurt(enc.boss, p, dano, true, "KI",
                    java.math.BigDecimal.ZERO, MainDamageTypes.kiblast(
                            enc.boss.m_9236_(), enc.boss, enc.boss));
        } catch (RuntimeException ex) {
            LOG.debug("[DMZ saga_motor] choque: dano {}", ex.toString());
        }
    }

    // ------------------------------------------------------------------
    // saida / desmontagem
    // ------------------------------------------------------------------

    /** Fecha a disputa sem consequencia e avisa os clientes. */
    private void encerrar(long agora, String motivo) {
        // Unlike concluir, this counts no failure, applies no consequence and opens no recovery
        // window.
        if (disputa == null) {
            return;
        }
        JsonObject m = base("fim");
        m.addProperty("motivo", motivo);
        for (ServerPlayer p : enc.elencoVivo()) {
            SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 9, m));
        }
        soltar();
        disputa = null;
        fimIntercepta = 0;
    }

    /**
     * Toque do botao: so vale para a sequencia atual e respeitando {@link #TOQUE_MIN_MS}.
     * A fase informada (milesimos do periodo) so e aceita perto da fase do servidor.
     */
    void toque(ServerPlayer p, int seqCliente, int faseMilesimos) {
        if (disputa == null || disputa.acabou() || seqCliente != seq) {
            return;
        }
        // Clock ticks times 50 give game milliseconds, the same unit as TOQUE_MIN_MS and the
        // disputa times.
        long agora = BossFightClock.agora(enc.nivel.m_7654_(), enc.tempoReal) * 50L;
        Long anterior = ultimoToque.get(p.m_20148_());
        if (anterior != null && agora - anterior < TOQUE_MIN_MS) {
            return;
        }
        // Only accepted touches move the timestamp. A touch rejected by the interval check leaves
        // the previous timestamp in place.
        ultimoToque.put(p.m_20148_(), agora);
        // The client phase arrives in thousandths and is clamped to 0..999 first, so it always
        // lands in [0, 0.999] before being compared with the server phase.
        double fase = Math.max(0, Math.min(999, faseMilesimos)) / 1000.0;
        double faseServidor = disputa.faseRitmo(agora);
        double dist = Math.abs(fase - faseServidor);
        // Distance is measured around the cycle. Client 0.95 against server 0.05 is 0.90 apart in
        // a straight line but 0.10 apart around the cycle, which is inside TOLERANCIA_FASE, so the
        // client's 0.95 is used.
        double circular = Math.min(dist, 1.0 - dist);
        disputa.toque(p.m_20148_(), agora, circular <= TOLERANCIA_FASE ? fase : faseServidor);
    }

    /** Jogador entrou: recebe o estado inteiro da disputa em andamento. */
    void entrou(ServerPlayer p) {
        if (disputa == null) {
            return;
        }
        SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 9, estado(p, enc.agoraMs(), List.of(), "")));
    }

    /** Jogador saiu: deixa a disputa e o controle de toques. */
    void saiu(UUID id) {
        if (disputa != null) {
            disputa.sair(id, enc.agoraMs());
        }
        ultimoToque.remove(id);
    }

    /** Fecha na hora, sem consequencia. */
    void fim(String motivo) {
        encerrar(enc.agoraMs(), motivo == null ? "fim" : motivo);
    }

    /** Nunca propaga excecao; no pior caso so solta o chefe. */
    void abortar() {
        // The fallback releases the boss, so a failed send cannot leave it held.
        try {
            encerrar(enc.agoraMs(), "erro");
        } catch (RuntimeException ex) {
            soltar();
        }
    }

    /**
     * Dom usado por um jogador: conta na disputa do primeiro encontro com choque em que ele
     * esta no elenco, se a etapa aceita dom.
     */
    @SubscribeEvent
    public static void dom(DivinoDomUsadoEvent e) {
        ServerPlayer p = e.jogador();
        if (p == null) {
            return;
        }
        try {
            for (BossEncounter enc : BossFightService.encontros()) {
                if (enc.motor15 == null || enc.motor15.choque == null
                        || !enc.elenco.contains(p.m_20148_())) {
                    continue;
                }
                BossChoque15 ch = enc.motor15.choque;
                if (ch.disputa != null && ch.disputa.etapa().dom() != null
                        && !ch.disputa.acabou()) {
                    long hora = enc.agoraMs();
                    ch.disputa.dom(p.m_20148_(), hora);
                }
                // Stops at the first encounter whose elenco holds the player, even when its
                // disputa takes no dom.
                return;
            }
        } catch (RuntimeException | LinkageError ex) {
            LOG.debug("[DMZ saga_motor] choque/dom: {}", ex.toString());
        }
    }

    // ------------------------------------------------------------------
    // pacote (MSG 9)
    // ------------------------------------------------------------------

    /** Estado da disputa como visto por um jogador. */
    JsonObject estado(ServerPlayer p, long agora, List<ChoqueDisputa.Evento> eventos,
                      String estado) {
        ChoqueDisputa d = disputa;
        JsonObject m = base(estado.isEmpty() ? d.estado().name().toLowerCase(Locale.ROOT) : estado);
        ChoqueRegras.Etapa etapa = d.etapa();
        m.addProperty("etapa", etapa.id());
        m.addProperty("modo", etapa.modo().nome());
        m.addProperty("texto", etapa.texto());
        // "x" carries cheio(), not x().
        m.addProperty("x", r3(d.cheio()));
        m.addProperty("vx", r3(d.velocidade()));
        m.addProperty("faixa", d.faixa());
        m.addProperty("forca", r3(d.forcaGrupo()));
        m.addProperty("pressao", r3(d.pressao()));
        // Ritmo: tempo da disputa, periodo, fase atual e faixa verde.
        m.addProperty("tempoMs", agora - d.inicioMs());
        m.addProperty("periodoMs", r.ritmo.periodoMs());
        m.addProperty("faseMs", Math.round(d.faseRitmo(agora) * r.ritmo.periodoMs()));
        m.addProperty("verdeDe", r.ritmo.verdeDe());
        m.addProperty("verdeAte", r.ritmo.verdeAte());
        // -1 = sem entidade do chefe.
        m.addProperty("boss", enc.boss == null ? -1 : enc.boss.m_19879_());
        // Pontos fixados do chefe (B) e do grupo (G) e a geometria da etapa.
        m.add("B", arr(chefe));
        m.add("G", arr(grupo));
        JsonObject geo = new JsonObject();
        geo.addProperty("rPerto", etapa.geo().rPerto());
        geo.addProperty("rLonge", etapa.geo().rLonge());
        geo.addProperty("alturaPerto", etapa.geo().alturaPerto());
        geo.addProperty("alturaLonge", etapa.geo().alturaLonge());
        geo.addProperty("folga", etapa.geo().folga());
        m.add("geo", geo);
        if (etapa.modo() == ChoqueRegras.Modo.INTERCEPTA) {
            m.addProperty("janelaMs", Math.max(0L, disputaFim() - agora));
        } else {
            m.addProperty("restanteMs", d.restanteMs(agora));
        }
        if (d.perigo(agora, PERIGO_X)) {
            m.addProperty("perigo", true);
        }
        m.addProperty("falhaModo", r.falha.modo());
        if (etapa.longa()) {
            m.addProperty("tempoMaxMs", etapa.tempoMaxMs());
        }
        if (d.ondaAvisando(agora)) {
            m.addProperty("ondaEmMs", d.ondaDe() - agora);
        }
        if (d.ondaAtiva(agora)) {
            m.addProperty("ondaAteMs", d.ondaAte() - agora);
        }
        if (d.apoioAtivo(agora) && etapa.goku() != null) {
            m.addProperty("gokuMs", d.apoioAte() - agora);
            m.add("gokuDe", arr(etapa.goku().de()));
        }
        // Painel: o proprio jogador + a forca de todos (ate 12).
        ChoqueDisputa.Jogador eu = d.jogador(p.m_20148_());
        JsonObject self = new JsonObject();
        if (eu != null) {
            self.addProperty("carga", r3(eu.carga()));
            self.addProperty("ritmo", r3(eu.ritmo()));
            self.addProperty("mira", r3(eu.mira()));
            self.addProperty("forca", r3(eu.forca()));
            self.addProperty("toque", r3(eu.ultimoToque()));
            self.addProperty("firme", eu.firme(agora));
            self.addProperty("caido", eu.caido());
            self.addProperty("segura", eu.segura());
        }
        m.add("eu", self);
        JsonArray todos = new JsonArray();
        for (ServerPlayer x : enc.elencoVivo()) {
            ChoqueDisputa.Jogador j = d.jogador(x.m_20148_());
            // Uses continue rather than break; once 12 entries are in, the rest are skipped.
            if (j == null || todos.size() >= 12) {
                continue;
            }
            JsonObject b = new JsonObject();
            b.addProperty("id", x.m_19879_());
            b.addProperty("f", r3(j.forca()));
            todos.add(b);
        }
        m.add("todos", todos);
        JsonArray evs = new JsonArray();
        for (ChoqueDisputa.Evento e : eventos) {
            // The cap of 8 counts only events delivered to this player.
            if (evs.size() >= 8) {
                break;
            }
            // Eventos sem dono vao para todos; os de um jogador, so para ele.
            if (e.quem() != null && !e.quem().equals(p.m_20148_())) {
                continue;
            }
            JsonObject ev = new JsonObject();
            ev.addProperty("t", e.tipo());
            ev.addProperty("v", r3(e.valor()));
            evs.add(ev);
        }
        m.add("eventos", evs);
        return m;
    }

    private JsonObject base(String estado) {
        JsonObject m = new JsonObject();
        m.addProperty("enc", enc.id);
        m.addProperty("def", enc.def.id);
        m.addProperty("seq", seq);
        m.addProperty("estado", estado);
        return m;
    }

    private void enviar(long agora, List<ChoqueDisputa.Evento> eventos, String estado) {
        ultimoEnvio = agora;
        for (ServerPlayer p : enc.elencoVivo()) {
            SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 9,
                    estado(p, agora, eventos, estado)));
        }
    }

    // ------------------------------------------------------------------

    /** Resumo da disputa para status. */
    String descricao() {
        ChoqueDisputa d = disputa;
        if (d == null) {
            return "choque: parado" + (ultimoFim.isEmpty() ? "" : " (ultimo: " + ultimoFim + ")")
                    + " falhas=" + falhas;
        }
        return String.format(Locale.ROOT, "choque %s %s x=%.2f forca=%.2f pressao=%.2f jogadores=%d",
                d.etapa().id(), d.estado(), d.cheio(),
                d.forcaGrupo(), d.pressao(), d.jogadores().size());
    }

    /**
     * Example: 0.12345 becomes 0.123.
     */
    private static double r3(double v) {
        // Arredonda a tres casas; valor nao finito vira 0 para nao ir ao JSON.
        return Double.isFinite(v) ? Math.round(v * 1000.0) / 1000.0 : 0.0;
    }

    private static JsonArray arr(double[] v) {
        JsonArray a = new JsonArray();
        // chefe and grupo stay null until the first fixarPontos and then go out as empty arrays.
        // Values are kept to two decimals.
        if (v == null) {
            return a;
        }
        for (double d : v) {
            a.add(Math.round(d * 100.0) / 100.0);
        }
        return a;
    }
}
