package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.herdeiro.HerdeiroTecnicasApi;
import com.dragonminez.champions.herdeiro.servidor.HerdeiroAlvos;
import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.dragonminez.champions.sagamotor.logica.Interesse;
import com.dragonminez.champions.sagamotor.logica.InteresseRegras;
import com.dragonminez.champions.sagamotor.logica.MecanicasChefe;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Os blocos da 1.5 de um encontro com chefe: Interesse, Mira de Caia, Rebobinar, Hakai, Palco e Choque.
 *
 * <p>Cada bloco só existe se estiver ligado na config e presente nos {@code extras} da definição.
 */
final class BossMotor15 {

    private final BossEncounter enc;

    final Interesse medidor;
    private final MecanicasChefe.MiraCai mira;
    private final MecanicasChefe.Rebobinar<Map<UUID, Vec3>> rebobinar;
    private final MecanicasChefe.ZonaHakai hakai;
    private final java.util.Random rnd = new java.util.Random();
    /**
     * Starts at a large negative value so the first tick sends the meter at once. Unlike
     * Long.MIN_VALUE, agora minus this value does not overflow for any non-negative agora.
     */
    private long ultimoEnvioMs = -2305843009213693952L;
    /**
     * Compared with == only. The first tick sees antesMs equal to agora, so hakai.fechando gets an
     * empty window instead of one reaching back to the sentinel.
     */
    private long ultimoTickMs = Long.MIN_VALUE;
    /**
     * Same far-past start as ultimoEnvioMs, so the first tick with Rebobinar on takes a snapshot
     * immediately without overflowing the subtraction.
     */
    private long ultimaFotoMs = -2305843009213693952L;
    private final List<Interesse.Evento> pendentes = new java.util.ArrayList<>();
    /** Até quando o Painel Divino de cada jogador já está desligado por uma zona Hakai. */
    private final java.util.Map<java.util.UUID, Long> painelOffAte = new java.util.HashMap<>();
    private boolean fimEnviado;
    private int pressaoEnviada;
    /** Em que fases o Interesse vale. Vazio = todas. */
    private final Set<Integer> fasesMedidor;
    /** O Palco (troca de personagem e cenas). {@code null} quando não há bloco. */
    BossPalco15 palco;
    /** O Choque. {@code null} quando não há bloco. */
    BossChoque15 choque;

    private BossMotor15(BossEncounter enc, Interesse medidor, MecanicasChefe.MiraCai mira,
                        MecanicasChefe.Rebobinar<Map<UUID, Vec3>> rebobinar, MecanicasChefe.ZonaHakai hakai,
                        Set<Integer> fasesMedidor) {
        this.enc = enc;
        // A null phase set becomes empty, which temMedidor treats as every phase.
        this.fasesMedidor = fasesMedidor == null ? Set.of() : fasesMedidor;
        this.medidor = medidor;
        this.mira = mira;
        this.rebobinar = rebobinar;
        this.hakai = hakai;
    }

    /**
     * Monta os blocos da 1.5 lidos dos {@code extras} da definição. {@code null} quando nada está ligado
     * ou a leitura falha.
     */
    static BossMotor15 criar(BossEncounter enc, long agora) {
        try {
            if (!SagaMotorConfig.ativo() || enc.def.extras == null) {
                return null;
            }
            JsonObject x = enc.def.extras;
            Interesse medidor = null;
            if (SagaMotorConfig.interesse() && x.has("medidor") && x.get("medidor").isJsonObject()) {
                InteresseRegras regras = InteresseRegras.ler(SagaMotorConfig.regrasInteresse(),
                        x.getAsJsonObject("medidor"));
                if (!SagaMotorConfig.pressao()) {
                    // The rules are read first and then overridden, so the global pressure switch
                    // wins over the definition's "medidor" block.
                    regras.pressaoAtiva = false; // pressão desligada na config
                }
                medidor = new Interesse(regras, agora);
            }
            JsonObject mecanicas = x.has("mecanicas") && x.get("mecanicas").isJsonObject()
                    ? x.getAsJsonObject("mecanicas") : new JsonObject();
            MecanicasChefe.MiraCai mira = SagaMotorConfig.miraCai() && obj(mecanicas, "miraCai") != null
                    ? new MecanicasChefe.MiraCai(MecanicasChefe.MiraCai.ler(obj(mecanicas, "miraCai")))
                    : null;
            // Rebobinar REQUER medidor (o gatilho é nele) -- sem, ficaria morto para sempre.
            MecanicasChefe.Rebobinar<Map<UUID, Vec3>> reb = SagaMotorConfig.rebobinar()
                    && obj(mecanicas, "rebobinar") != null && medidor != null
                    ? new MecanicasChefe.Rebobinar<>(MecanicasChefe.Rebobinar.ler(obj(mecanicas, "rebobinar"))) : null;
            MecanicasChefe.ZonaHakai hakai = SagaMotorConfig.hakai() && obj(mecanicas, "hakai") != null
                    ? new MecanicasChefe.ZonaHakai(MecanicasChefe.ZonaHakai.ler(obj(mecanicas, "hakai"))) : null;
            BossPalco15 palco = BossPalco15.criar(enc);
            BossChoque15 choque = BossChoque15.criar(enc, medidor);
            // Returns null rather than an empty motor, so callers see a null motor whenever every
            // block is off or absent.
            if (medidor == null && mira == null && reb == null && hakai == null && palco == null && choque == null) {
                return null;
            }
            BossMotor15 motor = new BossMotor15(enc, medidor, mira, reb, hakai,
                    medidor == null ? null : fasesDoMedidor(x.getAsJsonObject("medidor")));
            motor.palco = palco;
            motor.choque = choque;
            return motor;
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("[DMZ saga_motor] {}: blocos da 1.5 ignorados ({})", enc.def.id, ex.toString());
            return null;
        }
    }

    /** O Interesse vale para a fase atual? Lista de fases vazia = todas. */
    boolean temMedidor() {
        // Evaluated on every call against the current phase. A phase change turns the meter on or
        // off without rebuilding it.
        return medidor != null && (fasesMedidor.isEmpty() || fasesMedidor.contains(enc.fase));
    }

    /** As {@code fases} do bloco do medidor. Ausente ou vazia devolve um conjunto vazio (vale em todas). */
    static Set<Integer> fasesDoMedidor(JsonObject medidor) {
        java.util.Set<Integer> fases = new java.util.HashSet<>();
        JsonElement arr = medidor == null ? null : medidor.get("fases");
        if (arr == null || !arr.isJsonArray()) {
            return java.util.Set.of();
        }
        for (JsonElement e : arr.getAsJsonArray()) {
            try {
                // Negative numbers and non-numeric entries are dropped, and duplicates collapse in
                // the set. The result is immutable.
                if (e.getAsInt() >= 0) {
                    fases.add(e.getAsInt());
                }
            } catch (RuntimeException ignored) {
                // entrada que não é número é ignorada
            }
        }
        return java.util.Set.copyOf(fases);
    }

    /** A vida do chefe vista pelo medidor (1.0 sem medidor). */
    double comoVida() {
        return medidor == null ? 1.0 : medidor.comoVida();
    }

    float barra() {
        return medidor == null ? 0f : (float) medidor.barra();
    }

    boolean medidorAcabou() {
        return medidor != null && medidor.fim();
    }

    String tierNome() {
        return medidor == null ? "" : medidor.tierNome();
    }

    /** O Palco está segurando a troca de personagem. */
    boolean trocaSegura() {
        return palco != null && palco.segura();
    }

    /** O Palco ou o Choque estão ocupando a luta. */
    boolean ocupaLuta() {
        // && binds tighter than ||, so this reads as (Palco busy) or (Choque holding). No extra
        // parentheses are needed.
        return palco != null && palco.ocupado() || choque != null && choque.segurando();
    }

    /** As falas ficam com o Choque enquanto ele segura a cena e o Palco não está ocupado. */
    boolean falasNoChoque() {
        return choque != null && choque.segurando() && (palco == null || !palco.ocupado());
    }

    /** O Choque domina a luta: o medidor não conta nada enquanto isso. */
    boolean choqueDomina() {
        return choque != null && choque.domina();
    }

    /** Se a entidade deve ficar protegida agora (durante a troca do Palco ou enquanto o Choque segura a cena). */
    boolean protege(BossEncounter enc, Entity alvo) {
        if (palco != null && palco.segura()) {
            if (enc.doCorpo(alvo)) {
                return true;
            }
            // During a Palco swap, protection covers the boss body, saga entities that are members
            // of the encounter, and players in the cast. The Choque protects only the boss body.
            if (alvo instanceof com.dragonminez.common.init.entities.sagas.DBSagasEntity && enc.membros.contains(alvo.m_20148_())) {
                return true;
            }
            if (alvo instanceof ServerPlayer sp && enc.elenco.contains(sp.m_20148_())) {
                return true;
            }
        }
        return choque != null && choque.segurando() && enc.doCorpo(alvo);
    }

    /** Repassa o fim de uma cena ao Palco e ao Choque; falhas são ignoradas. */
    void cenaAcabou(String motivo) {
        if (palco != null) {
            try {
                palco.cenaAcabou(motivo);
            } catch (RuntimeException ignored) {
            }
        }
        if (choque != null) {
            try {
                choque.cenaAcabou(motivo);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Um jogador entrou no encontro. */
    void entrou(ServerPlayer player) {
        if (palco != null) {
            try {
                palco.entrou(player);
            } catch (RuntimeException ex) {
                log("palco/entrou", ex);
            }
        }
        if (choque != null) {
            try {
                choque.entrou(player);
            } catch (RuntimeException ex) {
                log("choque/entrou", ex);
            }
        }
    }

    /** Um jogador saiu do encontro. */
    void saiu(UUID leaver) {
        if (palco != null) {
            try {
                palco.saiu(leaver);
            } catch (RuntimeException ignored) {
            }
        }
        if (choque != null) {
            try {
                choque.saiu(leaver);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void log(String onde, RuntimeException ex) {
        LogUtils.getLogger().warn("[DMZ saga_motor] {} {}: {}", enc.def.id, onde, ex.toString());
    }

    // ===== alimentação do Interesse =====

    /**
     * Um golpe acertou o chefe: classifica, alimenta o medidor e pode disparar o Rebobinar.
     */
    void golpe(ServerPlayer player, DamageSource source, String marca, long agora) {
        if (!temMedidor() || enc.estado != BossEncounter.Estado.LUTA || choqueDomina()) {
            return;
        }
        if (golpeAutomaticoDoHerdeiro(marca)) {
            return;
        }
        Interesse.Acao acao = classificar(player, source, marca);
        medidor.acao(player.m_20148_(), acao, assinatura(acao, source, marca),
                Math.max(1, enc.elenco.size()), agora);
        // Because of short-circuit order, medidor.rebobinar(agora) is called only after dispara
        // returns true for the current touch count.
        if (rebobinar != null && rebobinar.dispara(medidor.toques()) && medidor.rebobinar(agora)) {
            voltarNoTempo(agora);
        }
    }

    /** Uma tentativa de golpe que não acertou: só conta para a pressão. */
    void tentativa(ServerPlayer player, DamageSource source, String marca, long agora) {
        // A missed attempt feeds only pressure, so nothing happens when pressure is off.
        if (!temMedidor() || enc.estado != BossEncounter.Estado.LUTA || !medidor.pressaoLigada() || choqueDomina()) {
            return;
        }
        if (golpeAutomaticoDoHerdeiro(marca)) {
            return;
        }
        Interesse.Acao acao = classificar(player, source, marca);
        medidor.tentativa(player.m_20148_(), acao, assinatura(acao, source, marca), agora);
    }

    void apanhou(ServerPlayer player, boolean charge, long agora) {
        if (temMedidor() && enc.estado == BossEncounter.Estado.LUTA && !choqueDomina()) {
            medidor.apanhou(player.m_20148_(), charge, agora);
        }
    }

    void defesa(ServerPlayer player, long agora) {
        if (temMedidor() && enc.estado == BossEncounter.Estado.LUTA && !choqueDomina()) {
            medidor.acao(player.m_20148_(), Interesse.Acao.DEFESA_PERFEITA, "", Math.max(1, enc.elenco.size()), agora);
        }
    }

    void quebra(ServerPlayer player, long agora) {
        if (temMedidor() && enc.estado == BossEncounter.Estado.LUTA && !choqueDomina()) {
            // A break with no player passes a null id to the meter.
            medidor.acao(player == null ? null : player.m_20148_(), Interesse.Acao.QUEBRA, "", Math.max(1, enc.elenco.size()), agora);
        }
    }

    /**
     * Golpes automáticos das técnicas do Herdeiro (pela marca ou pelo dano em andamento) não contam para o medidor.
     */
    static boolean golpeAutomaticoDoHerdeiro(String marca) {
        // Any runtime failure or LinkageError while consulting the Herdeiro makes the hit count as
        // a normal one instead of breaking the hook.
        try {
            if (HerdeiroTecnicasApi.golpeAutomatico(marca)) {
                return true;
            }
            String danoDoCombate = HerdeiroAlvos.danoEmAndamento();
            // The damage in progress is checked only when it differs from the mark, so the same
            // string is never queried twice.
            return danoDoCombate != null && !danoDoCombate.equals(marca)
                    && HerdeiroTecnicasApi.golpeAutomatico(danoDoCombate);
        } catch (RuntimeException | LinkageError ignored) {
            // falha ao consultar o Herdeiro: o golpe conta normalmente
            return false;
        }
    }

    /**
     * A assinatura do golpe: a técnica para bolas de ki, a animação para combos, senão a ação com a marca.
     */
    static String assinatura(Interesse.Acao acao, DamageSource source, String marca) {
        // Examples: a KI hit from a ki projectile gives "ki:" plus its technique id. A STRIKE with
        // mark "Heavy_Punch" gives "STRIKE:heavy_punch". A blank or null mark gives just "STRIKE".
        if (acao == Interesse.Acao.KI && source != null && source.m_7640_() instanceof AbstractKiProjectile ki) {
            return "ki:" + ki.getTechniqueId();
        }
        if (acao == Interesse.Acao.COMBO && source != null && source.m_7639_() instanceof Player_DMZ dmz) {
            try {
                AttackHand current = dmz.getCurrentAttack();
                if (current != null && current.attack() != null && current.attack().animation() != null) {
                    return "combo:" + current.attack().animation();
                }
            } catch (RuntimeException ignored) {
                // sem animação: cai na assinatura genérica
            }
        }
        if (marca == null || marca.isBlank()) {
            return acao.name();
        }
        return acao.name() + ":" + marca.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Classifica o golpe pela marca, pelo tipo de dano e pelo estado de ataque forte do jogador.
     */
    static Interesse.Acao classificar(ServerPlayer player, DamageSource source, String marca) {
        // Order decides ties. A finisher mark beats everything. Strike and ki damage types beat
        // every mark keyword, so a "grab" mark on strike damage counts as STRIKE. Matching is by
        // substring on the lower-cased mark, so "finaliz" also matches longer words.
        String m = marca == null ? "" : marca.toLowerCase(java.util.Locale.ROOT);
        if (m.contains("finisher") || m.contains("finaliz")) {
            return Interesse.Acao.FINALIZACAO;
        }
        if (source != null && MainDamageTypes.isStrikeAttackDamage(source)) {
            return Interesse.Acao.STRIKE;
        }
        if (source != null && MainDamageTypes.isKiblastDamage(source)) {
            return Interesse.Acao.KI;
        }
        if (m.contains("grab")) {
            return Interesse.Acao.AGARRAO;
        }
        if (m.contains("counter") || m.contains("vanish") || m.contains("zanzoken")) {
            return Interesse.Acao.CONTRA;
        }
        if (m.contains("heavy") || m.contains("super_dash") || m.contains("superdash")) {
            return Interesse.Acao.FORTE;
        }
        // Forte também pelo estado do jogador
        try {
            // The heavy-attack state is consulted only after the mark keywords and before the
            // combo damage types. A failure here just falls through to the remaining checks.
            if (HeavyAttack.active(player)) {
                return Interesse.Acao.FORTE;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // sem o estado: segue a classificação
        }
        if (source != null && (source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268464_)
                || source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268566_))) {
            return Interesse.Acao.COMBO;
        }
        return Interesse.Acao.OUTRO;
    }

    // ===== o tick ============================================================

    void tick(long agora) {
        long antesMs = ultimoTickMs == Long.MIN_VALUE ? agora : ultimoTickMs;
        ultimoTickMs = agora;
        List<ServerPlayer> elenco = enc.elencoVivo();

        // --- o Interesse ---
        if (temMedidor()) {
            boolean perto = false;
            // Compares squared distances to avoid a square root. With longeBlocos 32 the limit is
            // 1024. With no boss, perto stays false.
            double longe2 = medidor.regras().longeBlocos * medidor.regras().longeBlocos;
            if (enc.boss != null) {
                for (ServerPlayer p : elenco) {
                    if (p.m_20280_(enc.boss) <= longe2) {
                        perto = true;
                        break;
                    }
                }
            }
            // congela enquanto o Palco ou o Choque ocupam a luta
            if (palco != null && palco.ocupado() || choqueDomina()) {
                medidor.congelar(agora);
            } else {
                medidor.tick(agora, perto);
            }
            List<Interesse.Evento> evs = medidor.drenarEventos();
            // Events are kept until a send succeeds, and fala triggers still fire on the tick they
            // were drained.
            pendentes.addAll(evs);
            for (Interesse.Evento ev : evs) {
                gatilho(ev.motivo());
            }
            // envia com eventos pendentes, a cada segundo ou quando a pressão mudou
            if (!pendentes.isEmpty() || agora - ultimoEnvioMs >= 1000 || medidor.versaoPressao() != pressaoEnviada) {
                enviarMedidor(elenco, agora);
            }
        }

        // --- a Mira de Caia ---
        if (mira != null && enc.boss != null) {
            String origem = mira.passo(agora, enc.fase, rnd::nextDouble);
            if (!origem.isEmpty()) {
                JsonObject j = new JsonObject();
                j.addProperty("boss", enc.boss.m_19879_());
                j.addProperty("estado", origem);
                // Only the "solta" state carries a remaining time, clamped at 0. Every other state
                // sends 0.
                j.addProperty("ms", "solta".equals(origem) ? Math.max(0L, mira.soltaAte() - agora) : 0L);
                for (ServerPlayer p : elenco) {
                    SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 3, j));
                }
            }
        }

        // --- o Rebobinar: foto das posições a cada 250 ms ---
        if (rebobinar != null && agora - ultimaFotoMs >= 250) {
            ultimaFotoMs = agora;
            Map<UUID, Vec3> foto = new HashMap<>();
            for (ServerPlayer p : elenco) {
                foto.put(p.m_20148_(), p.m_20182_());
            }
            if (enc.boss != null) {
                foto.put(enc.boss.m_20148_(), enc.boss.m_20182_());
            }
            rebobinar.gravar(agora, foto);
        }

        // --- o Hakai ---
        if (hakai != null) {
            tickHakai(elenco, antesMs, agora);
        }
        // --- o Palco: falha desliga o bloco ---
        if (palco != null) {
            try {
                palco.tick(agora);
            } catch (RuntimeException ex) {
                log("palco", ex);
                // A failure aborts the block and nulls it, so Palco is off for the rest of the
                // encounter and every later call skips it.
                palco.abortar();
                palco = null;
            }
        }
        // --- o Choque: falha desliga o bloco ---
        if (choque != null) {
            try {
                choque.tick(agora);
            } catch (RuntimeException ex) {
                log("choque", ex);
                choque.abortar();
                choque = null;
            }
        }
    }

    /** Planeja novas zonas Hakai, avisa o elenco e desliga o Painel Divino de quem está numa zona ativa. */
    private void tickHakai(List<ServerPlayer> elenco, long antesMs, long agora) {
        // Zones are planned on the horizontal plane only, from {x, z} pairs. Height is taken from
        // the boss, or 0 without one.
        List<double[]> pos = new java.util.ArrayList<>(elenco.size()); // {x, z}
        for (ServerPlayer p : elenco) {
            pos.add(new double[]{p.m_20185_(), p.m_20189_()});
        }
        List<MecanicasChefe.ZonaHakai.Zona> novas = hakai.planejar(agora, enc.fase, pos, rnd::nextDouble);
        if (!novas.isEmpty()) {
            JsonObject j = new JsonObject();
            com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
            double y = enc.boss == null ? 0 : enc.boss.m_20186_();
            for (MecanicasChefe.ZonaHakai.Zona z : novas) {
                JsonObject o = new JsonObject();
                o.addProperty("x", z.x());
                o.addProperty("y", y);
                o.addProperty("z", z.z());
                o.addProperty("raio", z.raio());
                // Times are sent relative to agora, as milliseconds remaining.
                o.addProperty("fechaMs", z.fechaMs() - agora);
                o.addProperty("someMs", z.someMs() - agora);
                arr.add(o);
            }
            j.add("zonas", arr);
            for (ServerPlayer sp : elenco) {
                SagaMotorRede.enviar(sp, new SagaMotorS2C((byte) 6, j));
            }
            String linha = enc.def.falasGatilho.get("hakai.zonas");
            if (linha != null) {
                enc.falar(linha);
            }
            // The forced hakai attack runs only on ticks that planned new zones, not on every tick
            // a zone is open.
            String golpeHakai = enc.def.extras != null && enc.def.extras.has("mecanicas")
                    ? texto(enc.def.extras.getAsJsonObject("mecanicas"), "hakai", "golpe") : "";
            if (!golpeHakai.isEmpty()) {
                enc.forcarGolpe(golpeHakai);
            }
        }
        hakai.fechando(antesMs, agora);
        // desliga o Painel de quem está numa zona ativa; não repete enquanto resta mais de metade do prazo anterior
        long offMs = (long) (hakai.regras().painelOffS() * 1000.0);
        for (ServerPlayer p : elenco) {
            if (!hakai.ativaEm(agora, p.m_20185_(), p.m_20189_())) {
                continue;
            }
            Long prox = painelOffAte.get(p.m_20148_());
            if (prox == null || prox <= agora + offMs / 2) {
                painelOffAte.put(p.m_20148_(), agora + offMs);
                com.dragonminez.champions.sagamotor.SagaMotorApi.desligarPainelDivino(p, offMs);
            }
        }
    }

    /**
     * Volta o elenco vivo e o chefe às posições gravadas pelo Rebobinar.
     */
    private void voltarNoTempo(long agora) {
        // logo após uma troca do Palco não rebobina
        if (palco != null && palco.trocouEm() != Long.MIN_VALUE
                && agora - palco.trocouEm() < (long) (rebobinar.regras().segundos() * 1000.0) + 500) {
            return;
        }
        // A null snapshot means nothing to rewind: no positions move and no trigger line is
        // spoken.
        Map<UUID, Vec3> foto = rebobinar.voltar(agora);
        if (foto == null) {
            return; // sem foto gravada
        }
        for (ServerPlayer p : enc.elencoVivo()) {
            Vec3 passado = foto.get(p.m_20148_());
            if (passado != null) {
                // teleporta mantendo a rotação atual e zera velocidade e queda
                p.f_8906_.m_9774_(passado.f_82479_, passado.f_82480_, passado.f_82481_,
                        p.m_146908_(), p.m_146909_());
                p.m_20256_(Vec3.f_82478_);
                p.f_19789_ = 0f;
            }
        }
        if (enc.boss != null) {
            Vec3 passado = foto.get(enc.boss.m_20148_());
            if (passado != null) {
                // The boss gets back only its position and has its velocity zeroed. Its rotation
                // is untouched.
                enc.boss.m_146884_(passado);
                enc.boss.m_20256_(Vec3.f_82478_);
            }
        }
        gatilho("rebobinou");
        String linha = enc.def.extras != null && enc.def.extras.has("mecanicas")
                ? texto(enc.def.extras.getAsJsonObject("mecanicas"), "rebobinar", "golpe") : "";
        if (!linha.isEmpty()) {
            enc.forcarGolpe(linha);
        }
    }

    /** Fala de gatilho com a chave {@code interesse.<motivo>}. */
    private void gatilho(String chave) {
        String linha = enc.def.falasGatilho.get("interesse." + chave);
        if (linha != null) {
            enc.falar(linha);
        }
    }

    private void enviarMedidor(List<ServerPlayer> elenco, long agora) {
        // Within the interval the send is skipped and pendentes is kept as is.
        if (agora - ultimoEnvioMs < SagaMotorConfig.interesseEnvioMs()
                && pendentes.stream().noneMatch(ev -> ev.motivo().equals("cheio"))) {
            return; // "cheio" ignora o intervalo mínimo de envio
        }
        ultimoEnvioMs = agora;
        JsonObject base = new JsonObject();
        base.addProperty("enc", enc.id);
        base.addProperty("def", enc.def.id);
        base.addProperty("boss", enc.boss == null ? -1 : enc.boss.m_19879_());
        base.addProperty("valor", medidor.barra());
        base.addProperty("tier", medidor.tierNome());
        base.addProperty("modo", medidor.regras().modo.name().toLowerCase(java.util.Locale.ROOT));
        base.addProperty("toques", medidor.toques());
        base.addProperty("alvo", medidor.regras().alvoToques);
        base.addProperty("tedio", medidor.emTedio());
        com.google.gson.JsonArray evArr = new com.google.gson.JsonArray();
        for (Interesse.Evento ev : pendentes) {
            if (evArr.size() >= 8) {
                break; // no máximo 8 eventos por pacote
            }
            JsonObject o = new JsonObject();
            o.addProperty("m", ev.motivo());
            // Rounds the delta to three decimals, so 0.12345 becomes 0.123.
            o.addProperty("d", Math.round(ev.delta() * 1000.0) / 1000.0);
            evArr.add(o);
        }
        base.add("eventos", evArr);
        // Everything is cleared, including events past the eighth that did not fit in the array.
        // Those extra events are never sent.
        pendentes.clear();
        // Recording the version makes the pressure-change condition in tick false until the meter
        // bumps it again.
        pressaoEnviada = medidor.versaoPressao();
        if (medidor.pressaoLigada()) {
            // a pressão é por jogador; sem ela o mesmo pacote vai para todos
            for (ServerPlayer p : elenco) {
                // Each player gets a copy, so one player's "pressao" value never ends up in the
                // shared base or in another player's packet.
                JsonObject j = base.deepCopy();
                j.addProperty("pressao", medidor.pressao(p.m_20148_()));
                j.addProperty("pressaoAlvo", medidor.regras().pressaoLimiar);
                SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 1, j));
            }
        } else {
            for (ServerPlayer p : elenco) {
                SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 1, base));
            }
        }
    }

    /** Acabou a luta: avisa o Palco, o Choque e o elenco. Só uma vez por encontro. */
    void fim(String desfecho) {
        // The flag is set before notifying, so a second call, even one caused by a failure below,
        // sends nothing.
        if (fimEnviado) {
            return;
        }
        fimEnviado = true;
        if (palco != null) {
            try {
                palco.fim();
            } catch (RuntimeException ignored) {
            }
        }
        if (choque != null) {
            try {
                choque.fim(desfecho);
            } catch (RuntimeException ignored) {
            }
        }
        JsonObject j = new JsonObject();
        j.addProperty("enc", enc.id);
        j.addProperty("motivo", desfecho == null ? "" : desfecho);
        // Goes through the whole cast by UUID, not just the living members. Players who are no
        // longer on the server are skipped.
        for (UUID id : enc.elenco) {
            ServerPlayer p = enc.nivel.m_7654_().m_6846_().m_11259_(id);
            if (p != null) {
                SagaMotorRede.enviar(p, new SagaMotorS2C((byte) 2, j));
            }
        }
    }

    // ===== leituras curtas de JSON =========================

    private static JsonObject obj(JsonObject pai, String chave) {
        JsonElement e = pai.get(chave);
        // Returns null for a missing key and for any value that is not an object.
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    private static String texto(JsonObject pai, String bloco, String chave) {
        JsonObject o = obj(pai, bloco);
        // Returns "" when the block or key is missing or the value is not a primitive. Callers
        // test isEmpty rather than null.
        return o != null && o.has(chave) && o.get(chave).isJsonPrimitive() ? o.get(chave).getAsString() : "";
    }
}
