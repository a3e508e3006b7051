package com.dragonminez.champions.fauna.espaco.premios;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsClanRankApi;
import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dragonminez.champions.almas.servidor.combate.AlmaFonte;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.bosses.comum.Medalha;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaPremiosGancho;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.bestiario.FaunaBestiario;
import com.dragonminez.champions.fauna.espaco.chefes.ChefesServico;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.ContaMedia;
import com.dragonminez.champions.fauna.espaco.entidade.CorpoDef;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Regioes;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Prêmios da fauna espacial: golpes em pequenas, abates de médias, lutas
 *  grandes, saques e escoltas. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaPremios implements FaunaPremiosGancho {

    private static final FaunaPremios INSTANCIA = new FaunaPremios();
    private static final String SECAO = "premios";

    private record AbatePendente(Abate abate, long tique) {}

    /** Golpes que valem eficácia cheia (padrões da configuração). */
    private static final int PEQUENA_CHEIA = 5;
    private static final int GRANDE_CHEIA = 120;
    /** Percentual pago numa luta grande que não é a primeira (não cheia). */
    private static final int REPETICAO_PCT = 50;
    private static final int PONTOS_CLA = 5;
    private static final int TETO_CLA = 30;

    /** Acertos por conta num corpo de pequena: o último a acertar leva o
     *  crédito. Guarda também a fonte e o tique, para que um abate só pague
     *  os golpes que ele próprio fechou. */
    private static final class Acertos {
        final Map<UUID, Integer> porConta = new HashMap<>();
        UUID ultimaConta;
        long tique;
        DamageSource fonte;
    }

    /** Weak: corpos descartados saem do mapa sozinhos. */
    private final Map<FaunaEspacoEntity, Acertos> pequenas = new WeakHashMap<>();

    /** Abates aguardam o fim do tique do servidor para confirmar a morte;
     *  cada um guarda o tique em que aconteceu. */
    private final ArrayDeque<AbatePendente> abates = new ArrayDeque<>();

    private FaunaPremios() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RegistroFaunaPremios {
        private RegistroFaunaPremios() {}

        @SubscribeEvent
        public static void registrar(FMLCommonSetupEvent evento) {
            // The work is queued so the hook is registered on the main thread after common setup.
            evento.enqueueWork(() -> FaunaEspaco.premios(INSTANCIA));
        }
    }

    /**
     * These keys must match the ones read through FaunaEspacoConfig below, or the defaults written
     * here are ignored.
     */
    static void padroes(JsonObject config) {
        config.addProperty("golpes_pequena_cheia", PEQUENA_CHEIA);
        config.addProperty("golpes_grande_cheia", GRANDE_CHEIA);
        config.addProperty("grande_repeticao_pct", REPETICAO_PCT);
        config.addProperty("cla_pontos_luta", PONTOS_CLA);
        config.addProperty("cla_teto_dia", TETO_CLA);
    }

    /** Dano exato de Champions; o evento vanilla abaixo cobre os corpos sem
     *  vida exata, para que cada golpe conte uma única vez. */
    @SubscribeEvent
    public static void tpGolpeExato(ChampionsDamageCommittedEvent evento) {
        if (evento.getTarget() instanceof FaunaEspacoEntity corpo && evento.getAmount().signum() > 0) {
            INSTANCIA.golpePequena(corpo, evento.getAttacker(), evento.getSource());
        }
    }

    /**
     * LOWEST priority lets other listeners cancel or change the damage first. Cancelled or zero
     * damage never counts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tpGolpeLegado(LivingDamageEvent evento) {
        // Bodies with exact health are skipped here because the exact event above already counted
        // them. Without this check a hit would count twice.
        if (!evento.isCanceled() && evento.getEntity() instanceof FaunaEspacoEntity corpo
                && evento.getAmount() > 0F && !ChampionsExactHealthService.isExact(corpo)) {
            INSTANCIA.golpePequena(corpo, evento.getSource().m_7639_(), evento.getSource());
        }
    }

    private void golpePequena(FaunaEspacoEntity corpo, Entity atacante, DamageSource fonte) {
        if (!FaunaEspacoChave.ligada() || corpo.m_9236_().m_5776_()
                || !fontePremiavel(fonte)
                || corpo.corpo().porte() != CorpoDef.Porte.PEQUENA) return;
        // Entidades com dono ou rastreáveis creditam quem as lançou.
        Entity dono = atacante;
        // The owner is resolved one level only. An owner that is not a ServerPlayer credits
        // nobody.
        if (dono instanceof OwnableEntity bolinha) dono = bolinha.m_269323_();
        else if (dono instanceof TraceableEntity area) dono = area.m_19749_();
        // Jogadores falsos e jogadores de outro nível não contam.
        if (!(dono instanceof ServerPlayer jogador) || jogador instanceof FakePlayer
                || jogador.m_9236_() != corpo.m_9236_()) return;
        // One entry is created per body on its first qualifying hit. The weak key lets dropped
        // bodies go.
        Acertos acertos = pequenas.computeIfAbsent(corpo, c -> new Acertos());
        // The count saturates at Integer.MAX_VALUE instead of wrapping to a negative number.
        acertos.porConta.compute(jogador.m_20148_(),
                (id, anterior) -> anterior == null ? 1
                        : anterior == Integer.MAX_VALUE ? anterior : anterior + 1);
        // Overwritten on every hit, so the last hitter wins even with fewer hits than others.
        acertos.ultimaConta = jogador.m_20148_();
        acertos.tique = corpo.m_9236_().m_46467_();
        acertos.fonte = fonte;
    }

    @Override
    public void aoAbate(Abate abate) {
        // Sources that don't pay are never queued, so those kills also never reach the bestiary.
        if (fontePremiavel(abate.fonte()))
            abates.addLast(new AbatePendente(abate, abate.corpo().m_9236_().m_46467_()));
    }

    /** Apura os abates pendentes no fim do tique do servidor. */
    @SubscribeEvent
    public static void tpAposConfirmacao(TickEvent.ServerTickEvent evento) {
        // Runs only in the END phase, so deaths applied during the tick are visible when the kills
        // are checked.
        if (evento.phase == TickEvent.Phase.END) INSTANCIA.apurar(evento.getServer());
    }

    /** Apura o que ainda estiver pendente antes de o servidor parar. */
    @SubscribeEvent
    public static void limparPremiosFauna(ServerStoppingEvent evento) {
        INSTANCIA.apurar(evento.getServer());
        // Runs after apurar so pending small kills can still be paid. The counts of bodies that
        // never died are discarded here.
        INSTANCIA.pequenas.clear();
    }

    private void apurar(MinecraftServer servidor) {
        AbatePendente pendente;
        // Drains the whole queue. Bodies that fail the death check are dropped and never retried.
        while ((pendente = abates.pollFirst()) != null) {
            Abate abate = pendente.abate();
            // Kills that are not FaunaEspacoEntity bodies are also dropped here.
            if (!(abate.corpo() instanceof FaunaEspacoEntity corpo) || !corpo.m_21224_()) continue;
            // Só abates com morte confirmada entram no bestiário.
            FaunaBestiario.abateConfirmado(abate);
            Porte porte = abate.especie().porte();
            // The trail is checked at the body's position when kills are processed, not when it
            // was hit.
            boolean rastro = rastroNoLocal(corpo);
            if (porte == Porte.PEQUENA) {
                // Só paga se os acertos registrados vieram da mesma fonte e do
                // mesmo tique deste abate.
                Acertos acertos = pequenas.remove(corpo);
                // The source is compared by reference, so the hit must have stored the very
                // DamageSource object the kill carried. The entry was already removed above, so a
                // mismatch pays nothing and clears the counts.
                if (acertos != null && acertos.fonte == abate.fonte()
                        && acertos.tique == pendente.tique()) {
                    // Only the last account to hit is paid, and only for its own hits. Earlier
                    // hitters get nothing from this body.
                    int golpes = acertos.porConta.getOrDefault(acertos.ultimaConta, 0);
                    // Integer hits over a double divisor gives a fractional efficacy. With the
                    // default of 5, 3 hits give 0.6 and 8 hits give 1, because it is capped at
                    // 1.
                    double eficacia = Math.min(1D, golpes / numeroPositivo("golpes_pequena_cheia", PEQUENA_CHEIA));
                    creditar(servidor, acertos.ultimaConta, abate.agoraMs(), porte, "", eficacia, rastro);
                }
            } else if (porte == Porte.MEDIA && corpo.conta() != null) {
                for (ContaMedia.Parte parte : corpo.conta().partes())
                    if (parte.recebe()) {
                        UUID conta = uuid(parte.conta());
                        if (conta != null) creditar(servidor, conta, abate.agoraMs(), porte, "", parte.eficacia(), rastro);
                    }
            }
        }
    }

    /** Luta grande encerrada: credita cada participante com medalha. */
    @Override
    public void aoLutaGrande(LutaGrande luta) {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        if (servidor == null) return;
        String planeta = BossesServico.rastroPlaneta();
        // A blank target planet never matches, so no trail bonus is given.
        boolean rastro = !planeta.isBlank() && planeta.equals(ChefesServico.corpoDoLugar(luta.lugar()));
        for (Parte parte : luta.partes()) {
            UUID conta = uuid(parte.conta());
            if (conta == null || parte.medalha() == Medalha.NENHUMA || parte.jogador() instanceof FakePlayer) continue;
            // Efficacy is capped at 1. With the default of 120, 60 hits give 0.5 and 200 hits give
            // 1.
            double eficacia = Math.min(1D, parte.golpes() / numeroPositivo("golpes_grande_cheia", GRANDE_CHEIA));
            if (!parte.cheio()) {
                double repeticao = FaunaEspacoConfig.numero(SECAO, "grande_repeticao_pct", REPETICAO_PCT);
                // The percentage is clamped to 0..100. At the default of 50, a 0.5 efficacy
                // becomes 0.25 on a fight that is not the first.
                eficacia *= Math.max(0D, Math.min(100D, repeticao)) / 100D;
            }
            creditar(servidor, conta, luta.agoraMs(), Porte.GRANDE, parte.medalha().name().toLowerCase(Locale.ROOT), eficacia, rastro);
            // Glory and merit go only to members who are online. Offline accounts still receive
            // the credit above.
            ServerPlayer membro = servidor.m_6846_().m_11259_(conta);
            if (membro != null)
                UniversoServico.gloria(membro, "fauna", 1);
            int meritoLuta = FaunaPremiosRegras.meritoPorLuta();
            if (membro != null && meritoLuta > 0)
                CandidaturaServico.merito(membro, "fauna", meritoLuta);
            if (parte.medalha() == Medalha.OURO) {
                // Medalha de ouro pode sortear um artefato; a semente depende
                // da conta, do momento e do lugar da luta.
                long semente = conta.getMostSignificantBits()
                        ^ Long.rotateLeft(conta.getLeastSignificantBits(), 17)
                        ^ luta.agoraMs() ^ luta.lugar().hashCode();
                // The draw is deterministic, so the same account, millisecond and place always
                // give the same result.
                if (FaunaPremiosRegras.sorteioArtefato(semente))
                    FaunaPremiosDados.de(servidor).artefato(conta, dia(luta.agoraMs()));
            }
        }
        // ComCore is reached only behind this check, so its championscore API calls run only when
        // that mod is present.
        if (ModList.get().isLoaded("championscore"))
            ComCore.premiarClas(luta);
    }

    /** Integrações com o championscore; só é usada quando o mod está carregado. */
    private static final class ComCore {
        /** O chamado do jogador recebe XP de vínculo do abate. Sem almas
         *  disponíveis ou sem chamado, nada acontece. */
        private static void premiarVinculo(ServerPlayer jogador, int xp) {
            AlmaFonte almas = AlmaFonte.CORE;
            if (!almas.disponivel()) return;
            if (jogador == null || jogador instanceof FakePlayer) return;
            AlmaView.Elo elo = almas.elo(jogador);
            if (elo == null || elo.chamado() == null || elo.chamado().isBlank()) return;
            almas.ganharVinculo(jogador.m_20148_(), elo.chamado(), xp, "abate");
        }

        /** Paga os fragmentos pendentes da conta, um por recibo, pela API de almas. */
        private static void pagarFragmentos(FaunaPremiosDados dados, UUID conta) {
            AlmaFonte almas = AlmaFonte.CORE;
            if (!almas.disponivel()) return;
            dados.pagarFragmentos(conta, recibo ->
                    ChampionsAlmaApi.creditarFragmentos(conta, 1L, recibo) == ResultCode.SUCCESS);
        }

        private static void premiarClas(LutaGrande luta) {
            long pontos = Math.max(0L, FaunaEspacoConfig.inteiro(SECAO, "cla_pontos_luta", PONTOS_CLA));
            long teto = Math.max(0L, FaunaEspacoConfig.inteiro(SECAO, "cla_teto_dia", TETO_CLA));
            // Config values below zero clamp to zero, and zero points or a zero cap turns clan
            // awards off.
            if (pontos == 0L || teto == 0L) return;
            // The set collapses duplicates, so a clan with several medal holders in one fight is
            // awarded once.
            Set<UUID> clas = new HashSet<>();
            for (Parte parte : luta.partes()) {
                UUID conta = uuid(parte.conta());
                // This uses the same filter as the per-player loop in aoLutaGrande, so only medal
                // holders who are real players add their clan.
                if (conta == null || parte.medalha() == Medalha.NENHUMA || parte.jogador() instanceof FakePlayer) continue;
                UUID cla = ChampionsClanApi.clanIdOfPlayer(conta);
                if (cla != null) clas.add(cla);
            }
            // The receipt is built from the place and the millisecond, so one fight end always
            // yields the same receipt for every clan.
            String recibo = "fauna:" + luta.lugar() + ":" + luta.agoraMs();
            long data = dia(luta.agoraMs());
            for (UUID cla : clas)
                ChampionsClanRankApi.awardFauna(cla, data, recibo, pontos, teto);
        }
    }

    private static void creditar(MinecraftServer servidor, UUID conta, long agora,
            Porte porte, String medalha, double eficacia, boolean rastro) {
        BigDecimal fracao = FaunaPremiosRegras.fracao(porte, medalha, eficacia, rastro);
        int xp = FaunaPremiosRegras.xp(porte);
        // Energy is paid only for large fights with a gold medal. Medalha.OURO lowercased is
        // "ouro", which matches.
        int energia = porte == Porte.GRANDE && "ouro".equals(medalha) ? FaunaPremiosRegras.energiaOuro() : 0;
        FaunaPremiosDados.de(servidor).acumular(conta, dia(agora), fracao, xp, energia);
        // This is null when the account is offline, and premiarVinculo returns early on null.
        ServerPlayer jogador = servidor.m_6846_().m_11259_(conta);
        FaunaDiarias.progresso(jogador, porte == Porte.GRANDE ? FaunaDiarias.Acao.GRANDE : FaunaDiarias.Acao.CACAR);
        int vinculo = FaunaPremiosRegras.vinculo(porte);
        if (vinculo > 0 && ModList.get().isLoaded("championscore"))
            ComCore.premiarVinculo(jogador, vinculo);
    }

    /** Fonte nula, o tipo de dano excluído e a tag de dano excluída não premiam. */
    private static boolean fontePremiavel(DamageSource fonte) {
        return fonte != null && !fonte.m_276093_(DamageTypes.f_286979_)
                && !fonte.m_269533_(DamageTypeTags.f_268738_);
    }

    /**
     * A floor of 1 keeps divisors from being zero or negative, so a configured 0 or -5 becomes 1.
     */
    private static double numeroPositivo(String campo, double padrao) {
        return Math.max(1D, FaunaEspacoConfig.numero(SECAO, campo, padrao));
    }

    private static boolean rastroNoLocal(Entity corpo) {
        String alvo = BossesServico.rastroPlaneta();
        // A target that is not fixed in the cosmos registry gives no trail bonus.
        if (!ChampionsCosmosRegistry.isFixed(alvo)) return false;
        // O rastro vale quando a posição está na órbita do planeta-alvo.
        return alvo.equals(Regioes.corpoDaOrbita(
                corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_()));
    }

    /**
     * The reward day is the epoch day in the configured zone, so the day boundary follows that
     * zone rather than UTC.
     */
    private static long dia(long agora) {
        return Instant.ofEpochMilli(agora)
                .atZone(FonteGradeELugares.fuso()).toLocalDate().toEpochDay();
    }

    private static UUID uuid(String conta) {
        if (conta == null) return null;
        try {
            return UUID.fromString(conta);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BigInteger inteiro(String valor) {
        // Empty, over 160 characters, malformed or negative input all give null. For example, "-1"
        // is rejected.
        if (valor == null || valor.isEmpty() || valor.length() > 160) return null;
        try {
            BigInteger numero = new BigInteger(valor);
            return numero.signum() >= 0 ? numero : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ── Fronteira de script: números e UUIDs chegam como string; entradas
    // inválidas viram valor vazio, nulo ou falso.

    private static MinecraftServer servidorDoSkript() {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        return servidor != null && servidor.m_18695_() && FaunaEspacoChave.ligada() ? servidor : null;
    }

    /** Saque de um lugar pelo jogador; devolve o resultado em minúsculas ou
     *  "indisponivel". */
    public static String saquear(ServerPlayer jogador, String lugar, String tipo, long expira,
                                 Porte porte, int maximo) {
        long agora = System.currentTimeMillis();
        // Expired offers, a non-positive maximum, an empty place, spectators and players who are
        // not alive all get "indisponivel" before any data is touched.
        if (!FaunaEspacoChave.ligada() || jogador instanceof FakePlayer || jogador.m_5833_()
                || !jogador.m_6084_() || lugar.isEmpty() || expira <= agora || maximo <= 0)
            return "indisponivel";
        MinecraftServer servidor = jogador.m_20194_();
        if (servidor == null || !servidor.m_18695_()) return "indisponivel";
        BigDecimal fracao = FaunaPremiosRegras.fracao(porte,
                porte == Porte.GRANDE ? "ouro" : "", 1D, rastroNoLocal(jogador));
        FaunaPremiosDados.Saque resultado = FaunaPremiosDados.de(servidor).saquear(
                jogador.m_20148_(), dia(agora), agora, lugar, tipo, expira, maximo, fracao,
                FaunaPremiosRegras.fragmentos(tipo));
        if (resultado == FaunaPremiosDados.Saque.OK)
            FaunaDiarias.progresso(jogador, FaunaDiarias.Acao.COLHER);
        return resultado.name().toLowerCase(Locale.ROOT);
    }

    /** Prêmio da escolta: um saque único de porte grande com medalha de ouro,
     *  eficácia cheia e sem rastro. */
    public static void premiarEscolta(MinecraftServer servidor, UUID conta, long periodo,
                                      long agora, long expira) {
        if (!FaunaEspacoChave.ligada() || !servidor.m_18695_() || expira <= agora) return;
        BigDecimal fracao = FaunaPremiosRegras.fracao(Porte.GRANDE, "ouro", 1D, false);
        // The period is part of the place key and the maximum is 1, so each period gets its own
        // key.
        FaunaPremiosDados.de(servidor).saquear(conta, dia(agora), agora, "escolta:" + periodo,
                "escolta", expira, 1, fracao);
    }

    /** Se a conta tem algum lote pendente. */
    public static boolean temTp(String conta) {
        MinecraftServer servidor = servidorDoSkript();
        UUID id = uuid(conta);
        return servidor != null && id != null && FaunaPremiosDados.de(servidor).temPendente(id);
    }

    /** Próximo lote da conta em JSON, ou null. Com as almas ativas, paga antes
     *  os fragmentos pendentes. */
    public static JsonObject proximoTp(String conta, String rift, boolean faseFinal) {
        MinecraftServer servidor = servidorDoSkript();
        UUID id = uuid(conta);
        BigInteger base = inteiro(rift);
        if (servidor == null || id == null || base == null) return null;
        FaunaPremiosDados dados = FaunaPremiosDados.de(servidor);
        if (FaunaPremiosRegras.almasAtivo()
                && ModList.get().isLoaded("championscore"))
            ComCore.pagarFragmentos(dados, id);
        // Fragments are paid before the next batch is read.
        FaunaPremiosDados.Lote lote = dados.proximo(id, dia(System.currentTimeMillis()), base, faseFinal);
        if (lote == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", lote.id());
        o.addProperty("base", lote.base().toString());
        o.addProperty("xp", Integer.toString(lote.extras().xp()));
        o.addProperty("energia", lote.extras().energia());
        o.addProperty("artefatos", lote.extras().artefatos());
        return o;
    }

    /** Fixa o total de TP do lote; devolve o crédito ou vazio. */
    public static String fixarTp(String conta, String lote, String base) {
        MinecraftServer servidor = servidorDoSkript();
        UUID id = uuid(conta);
        BigInteger esperado = inteiro(base);
        if (servidor == null || id == null || esperado == null) return "";
        BigInteger credito = FaunaPremiosDados.de(servidor).fixar(id, lote, esperado);
        return credito == null ? "" : credito.toString();
    }

    /** Fixa o total de XP do lote; devolve o crédito ou vazio. */
    public static String fixarXp(String conta, String lote, String xp) {
        MinecraftServer servidor = servidorDoSkript();
        UUID id = uuid(conta);
        BigInteger esperado = inteiro(xp);
        if (servidor == null || id == null || esperado == null) return "";
        Integer credito = FaunaPremiosDados.de(servidor).fixarXp(id, lote, esperado);
        return credito == null ? "" : credito.toString();
    }

    /** Confirma o lote com os totais de TP e XP; o XP precisa caber num int. */
    public static boolean confirmarTp(String conta, String lote, String base, String xp) {
        MinecraftServer servidor = servidorDoSkript();
        UUID id = uuid(conta);
        BigInteger saldo = inteiro(base);
        BigInteger expXp = inteiro(xp);
        // A bit length of 31 or less means the value fits a non-negative int. 2147483647 passes,
        // while 2147483648 has 32 bits and makes the call return false.
        return servidor != null && id != null && saldo != null && expXp != null
                && expXp.bitLength() <= 31
                && FaunaPremiosDados.de(servidor).confirmar(id, lote, saldo, expXp.intValue());
    }
}
