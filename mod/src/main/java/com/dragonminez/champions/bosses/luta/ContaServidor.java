package com.dragonminez.champions.bosses.luta;

import com.dbchampions.core.api.character.ChampionsCharacterApi;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.armas.integracao.ArmasDanoMod;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossBarraVisao;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossParteVisao;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.bosses.comum.BossesRegras;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.comum.ContaLuta;
import com.dragonminez.champions.bosses.comum.LimiteEnvio;
import com.dragonminez.champions.bosses.comum.Medalha;
import com.dragonminez.champions.bosses.comum.PesoRegras;
import com.dragonminez.champions.bosses.comum.TetoDiario;
import com.dragonminez.champions.bosses.comum.TipoGolpe;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossPremiacao;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skills;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conta das lutas de boss no servidor: mede cada golpe de jogador contra o boss, mantém a vida e a
 * postura da luta em {@link ContaLuta} e envia a barra e a parte de cada um aos jogadores.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ContaServidor {

    private ContaServidor() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** Tag dos capangas; o valor é o id do evento a que pertencem. */
    public static final String TAG_CAPANGA = "dmz_boss_capanga";

    /** Intervalo máximo entre dois envios da barra, mesmo sem mudança. */
    private static final long PULSO_BARRA_MS = 1000L;

    /** Linhas do ranking enviadas na parte. */
    private static final int LINHAS_TOP = 5;

    /** Quantas linhas o {@link BossParteVisao#grupo} carrega. */
    private static final int LINHAS_GRUPO = 8;

    private static final MathContext MC = MathContext.DECIMAL128;

    private static final Gson BOSS_JSON = new Gson();

    /** Relógio injetável. */
    static LongSupplier relogio = System::currentTimeMillis;

    /** Acha o evento a que pertence o corpo atingido. */
    static Function<LivingEntity, EventoBoss> achador = BossesServico::doCorpo;

    /** Lutas vivas, chaveadas pelo {@link EventoBoss#id}. */
    private static final Map<String, Estado> LUTAS = new HashMap<>();

    /** Teto diário carregado do disco; vira null ao parar o servidor. */
    private static TetoDiario tetoDiario;

    private static long ultimoAviso;

    /** Última config válida de cada seção, mantida quando a edição sai inválida. */
    private static ContaLuta.Regras ultimasRegras;
    private static PesoRegras.Ajustes ultimoPeso;

    /**
     * The unarmed base that is subtracted from the weapon attribute in arma.
     */
    private static final double DESARMADO = 1.0;

    static {
        BossesServico.ouvir(ContaServidor::aoMudar);
        BossesServico.premiacao(new BossPremiacao() {
            @Override
            public Medalha medalha(EventoBoss boss, ContaGolpes.Parte parte, Medalha medalha) {
                return medalhaPaga(boss, parte.conta, medalha);
            }

            @Override
            public void preencher(BossResultadoVisao visao, EventoBoss boss, String conta) {
                ContaServidor.preencher(visao, boss, conta);
            }
        });
        // Validadores das seções da config: cada campo inválido vira uma mensagem.
        BossesConfig.validador("conta", (raiz, a) -> {
            List<String> err = new ArrayList<>();
            // Reading with no previous value is used only to collect errors. The result is thrown
            // away.
            ContaLuta.Regras.ler(raiz, null, err);
            for (String e : err) a.add("conta." + e + ": valor inválido");
        });
        BossesConfig.validador("peso", (raiz, a) -> {
            List<String> err = new ArrayList<>();
            PesoRegras.Ajustes.ler(raiz, null, null, err);
            for (String e : err) a.add(e + ": valor inválido");
        });
        BossesConfig.validador("ameaca", (raiz, a) -> {
            List<String> err = new ArrayList<>();
            // The ameaca section goes into the second slot of the same parser that reads peso.
            PesoRegras.Ajustes.ler(null, raiz, null, err);
            for (String e : err) a.add(e + ": valor inválido");
        });

        // A visão do boss leva o nível de Ameaça do peso, ou 0 sem peso.
        BossesServico.aoMontarVisao((b, v) -> {
            // pesoPara returns null for non-universal bosses, so those always show Ameaça 0.
            PesoRegras.Luta p = pesoPara(b);
            v.ameaca = p == null ? 0 : p.nivel;
        });
    }

    /** Uma luta deste servidor. */
    static final class Estado {
        final EventoBoss ev;
        final ContaLuta luta;
        final LimiteEnvio barra;
        final LimiteEnvio parte;

        /** Os últimos valores enviados, para detectar mudança. */
        float barraEnviada = -1f;
        float posturaEnviada = -1f;
        int faseEnviada = -1;
        boolean abertoEnviado;
        boolean paradaEnviada;

        /** Última vida escrita no evento. */
        double vidaEscrita;

        /** Vidas de cada conta, informadas de fora. */
        final Map<String, Integer> vidas = new HashMap<>();

        /** Resultado do fechamento, guardado para as chamadas seguintes. */
        List<ContaLuta.Resultado> resultado;

        /** O resumo do peso entra no log e no histórico de ritmo uma vez só. */
        boolean pesoRegistrado;

        /**
         * The send limiters take their intervals from the rules read when the fight starts. Later
         * config edits don't change a running fight's pacing.
         */
        Estado(EventoBoss ev, ContaLuta luta) {
            this.ev = ev;
            this.luta = luta;
            this.barra = new LimiteEnvio(luta.regras.barraMs);
            this.parte = new LimiteEnvio(luta.regras.parteMs);
        }
    }

    /** Acompanha o ciclo do evento: a luta nasce ao entrar em combate, some no fim e congela na fuga. */
    static void aoMudar(EventoBoss ev, BossFase de, BossFase para) {
        if (!BossesChave.ligada()) return;

        // A fight is created only when entering combat from a non-combat phase (or from none), so
        // moving between combat phases keeps the same fight.
        if (para != null && para.combate() && (de == null || !de.combate())) {
            estado(ev);
        } else if (para == BossFase.ENCERRADO || para == BossFase.INATIVO) {
            LUTAS.remove(ev.id);
        }

        // This runs after the removal branch and uses get, so a fight that was never tracked is
        // not created here. A fight already closed stays as it is.
        if (para == BossFase.FUGA) {
            Estado e = LUTAS.get(ev.id);
            if (e != null && e.resultado == null) {
                e.luta.congelar(agora());
                registrarPeso(e);
            }
        }
    }

    private static long agora() {
        return relogio.getAsLong();
    }

    /** A luta do evento, criada na primeira chamada. */
    static Estado estado(EventoBoss ev) {
        // Any call after aoMudar removed the fight, from fechar, vidas, caiu or others, starts a
        // new fight with fresh rules and full life.
        Estado e = LUTAS.get(ev.id);
        if (e != null) return e;
        ContaLuta.Regras regras = regras();
        e = new Estado(ev, new ContaLuta(ev.conta, regras));
        // The weight is computed before the new entry is put in LUTAS, so pesoPara calculates it
        // from the current config here rather than finding this fight.
        PesoRegras.Luta peso = pesoPara(ev);
        e.luta.pesar(peso);
        if (peso != null) {
            LOG.info("[Bosses] {} ({}) com peso: Ameaça {} de {}, {} golpes por lutador de referência,"
                            + " poder de referência 1e{}, tempo-alvo {} s (piso {} s),"
                            + " ritmo esperado {} golpes/s por lutador ({})",
                    ev.id, ev.bossId, peso.nivel, peso.a.niveis(),
                    Math.round(peso.golpesPorLutador()),
                    String.format(Locale.ROOT, "%.2f", peso.log10PoderRef()),
                    Math.round(peso.tempoAlvoSeg()), peso.pisoMs() / 1000,
                    String.format(Locale.ROOT, "%.2f", peso.ritmo),
                    !peso.a.ritmoAuto ? "fixo: peso.ritmo_auto desligado"
                            : peso.ritmo == peso.a.ritmo ? "o da config: ainda sem luta medida"
                            : "média das últimas lutas; config " + peso.a.ritmo);
        }
        // The life factor is a product of all the factors. Example: enraged with fatorEnfurecido
        // 1.5, universal with fatorVidaUniversal 2, no entry in fatorVidaBoss (1.0) and vidaFator
        // 0.5 give 3 × 0.5 = 1.5.
        double vidaFatorS = (ev.enfurecido ? regras.fatorEnfurecido : 1.0)
                * (ev.categoria == BossCategoria.UNIVERSAL ? regras.fatorVidaUniversal : regras.fatorVidaMundial)
                * regras.fatorVidaBoss.getOrDefault(ev.bossId, 1.0)
                * vidaFatorEncontro(ev.bossId);
        e.luta.iniciar(vidaFatorS,
                guardaBaixa(ev) ? regras.fatorGuardaBaixa : 1.0,
                agora());
        LUTAS.put(ev.id, e);
        escrever(e);
        return e;
    }

    /**
     * Fator de vida do encontro, {@code encontro.<bossId>.vidaFator} em bosses.json; 1 quando ausente,
     * não numérico ou fora da faixa de 0,05 a 20.
     */
    static double vidaFatorEncontro(String bossId) {
        try {
            JsonElement e = BossesConfig.secao("encontro").get(bossId);
            if (e == null || !e.isJsonObject()) return 1.0;
            JsonElement f = e.getAsJsonObject().get("vidaFator");
            if (f == null || !f.isJsonPrimitive() || !f.getAsJsonPrimitive().isNumber()) return 1.0;
            double v = f.getAsDouble();
            // The bounds are inclusive and the fallback is 1, not the nearest bound. For example,
            // 0.04 gives 1.0 and 20.0 stays 20.0.
            return v >= 0.05 && v <= 20.0 ? v : 1.0;
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    /** Verdadeiro quando há âncoras e todas estão cheias. */
    private static boolean guardaBaixa(EventoBoss ev) {
        if (ev.ancoras.isEmpty()) return false;
        for (EventoBoss.Ancora a : ev.ancoras) {
            if (!a.cheia) return false;
        }
        return true;
    }

    /** Relê a seção conta; com valor inválido fica o último válido. */
    static ContaLuta.Regras regras() {
        List<String> erros = new ArrayList<>();
        // On the first read there is no fallback, so invalid fields rely on the parser's own
        // defaults.
        ContaLuta.Regras r = ContaLuta.Regras.ler(BossesConfig.secao("conta"), ultimasRegras, erros);
        if (!erros.isEmpty()) LOG.warn("[Bosses] bosses.json, seção conta: valor inválido em {}; fica o último válido", erros);
        // The result is stored even with errors, since it already holds the last valid values for
        // the bad fields.
        return ultimasRegras = r;
    }

    /** Relê as seções peso e ameaca; com valor inválido fica o último válido. */
    static PesoRegras.Ajustes ajustesPeso() {
        List<String> erros = new ArrayList<>();
        PesoRegras.Ajustes a = PesoRegras.Ajustes.ler(BossesConfig.secao("peso"),
                BossesConfig.secao("ameaca"), ultimoPeso, erros);
        if (!erros.isEmpty()) LOG.warn("[Bosses] bosses.json, peso: valor inválido em {}; fica o último válido", erros);
        return ultimoPeso = a;
    }

    /**
     * O peso de um evento universal: o da luta em curso, ou um calculado da config atual.
     * Null para boss não universal ou quando o cálculo falha.
     */
    public static PesoRegras.Luta pesoPara(EventoBoss ev) {
        if (ev == null || ev.categoria != BossCategoria.UNIVERSAL) return null;
        Estado e = LUTAS.get(ev.id);
        // A running fight keeps the weight it started with. Config edits only reach fights created
        // after them.
        if (e != null) return e.luta.peso();
        try {
            PesoRegras.Ajustes a = ajustesPeso();
            // Any failure gives null, which callers treat as a fight without weight.
            return a.luta(ev.bossId, ritmoEsperado(a, ev.bossId), barraFim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Onde a barra para: o maior entre o piso da conta e o ponto do golpe universal. */
    private static double barraFim() {
        // Example: piso_barra 0.05 and golpe_em 0.1 give 0.1.
        return Math.max(BossesConfig.numero("conta", "piso_barra", 0.05),
                BossesConfig.numero("universal", "golpe_em", 0.05));
    }

    /** O ritmo esperado do boss; com falha na leitura, o ritmo da config. */
    static double ritmoEsperado(PesoRegras.Ajustes a, String bossId) {
        try {
            return PesoRegras.ritmoEsperado(a, BossesServico.ritmos(), bossId);
        } catch (RuntimeException | LinkageError e) {
            return a.ritmo;
        }
    }

    static double anotarRitmo(PesoRegras.Ajustes a, String bossId, double ritmo, int lutadores, long duracaoMs) {
        return PesoRegras.anotarRitmo(a, BossesServico.ritmos(), bossId, ritmo, lutadores, duracaoMs);
    }

    /** O peso da luta universal em combate em que o jogador está; null fora dela. */
    public static PesoRegras.Luta pesoDoJogador(ServerPlayer sp) {
        // An empty LUTAS skips the event lookup, which matters because this may run often.
        if (sp == null || !BossesChave.ligada() || LUTAS.isEmpty()) return null;
        EventoBoss ev = BossesServico.doJogador(sp);
        if (ev == null || ev.categoria != BossCategoria.UNIVERSAL || !ev.fase.combate()) return null;
        Estado e = LUTAS.get(ev.id);
        return e == null ? null : e.luta.peso();
    }

    public static double log10Poder(ServerPlayer sp) {
        return BossesRegras.log10(potencial(sp));
    }

    public static void fraco(EventoBoss ev, ServerPlayer sp, long ateMs) {
        if (!BossesChave.ligada() || ev == null || sp == null || !ev.fase.combate()) return;
        estado(ev).luta.fraco(sp.m_20149_(), ateMs);
    }

    public static String eco(EventoBoss ev, ServerPlayer sp) {
        if (!BossesChave.ligada() || ev == null || sp == null || !ev.fase.combate()) return Medalha.NENHUMA.id();
        Estado e = estado(ev);
        Medalha m = e.luta.eco(sp.m_20149_());
        escrever(e);
        return m.id();
    }

    /** Devolve à luta a vida tirada por quem caiu; só na fase de luta e com a barra andando. */
    public static double vidaPerdida(EventoBoss ev, ServerPlayer sp) {
        // Outside life changes are adopted first, so the returned life is taken from the current
        // value.
        if (!BossesChave.ligada() || ev == null || ev.fase != BossFase.LUTA || ev.barraParada) return 0;
        Estado e = estado(ev);
        adotar(e);
        double menos = e.luta.devolverPorQueda(sp == null ? null : sp.m_20149_());
        escrever(e);
        return menos;
    }

    /** O fator de poder do jogador na luta: o já fixado do lutador ou o calculado do peso; 1 sem peso. */
    public static double fatorPoder(EventoBoss ev, ServerPlayer sp) {
        // This uses get and never creates a fight. A factor already fixed on the fighter wins over
        // recomputing from current power.
        Estado e = ev == null || sp == null ? null : LUTAS.get(ev.id);
        if (e == null || e.luta.peso() == null) return 1.0;
        ContaLuta.Lutador lt = e.luta.lutadorExistente(sp.m_20149_());
        return lt != null && lt.temFator() ? lt.fator() : e.luta.peso().fatorPoder(log10Poder(sp));
    }

    /** Quebra {@code evento|conta[|resto]} em evento e conta; null se a chave não tem esse formato. */
    private static String[] partesDaChave(String chave) {
        // Examples: "ev|c" gives [ev, c] and "ev|c|x" gives [ev, c]. "|c", "ev|" and "ev" all give
        // null.
        int a = chave == null ? -1 : chave.indexOf('|');
        if (a <= 0 || a == chave.length() - 1) return null;
        int b = chave.indexOf('|', a + 1);
        return new String[]{chave.substring(0, a), b < 0 ? chave.substring(a + 1) : chave.substring(a + 1, b)};
    }

    /** A medalha atual da conta na luta, pela chave {@code evento|conta}; vazio fora de luta. */
    public static String medalhaDaLuta(String chave) {
        String[] p = partesDaChave(chave);
        Estado e = p == null || !BossesChave.ligada() ? null : LUTAS.get(p[0]);
        return e == null ? "" : e.luta.medalha(p[1]).id();
    }

    /**
     * As réguas bronze, prata e ouro separadas por ';'. Fora de luta, as da config;
     * com peso, a bronze é ajustada pela conta ({@link PesoRegras#reguaBronzeDaConta}).
     */
    public static String reguas(String chave) {
        // These are the config defaults, used when no fight is running for the key.
        double bronze = BossesConfig.numero("conta", "regua_bronze", 15);
        double prata = BossesConfig.numero("conta", "regua_prata", 60);
        double ouro = BossesConfig.numero("conta", "regua_ouro", 144);
        String[] p = partesDaChave(chave);
        Estado e = p == null || !BossesChave.ligada() ? null : LUTAS.get(p[0]);
        if (e != null) {
            double[] r = e.luta.reguas();
            bronze = r[0];
            prata = r[1];
            ouro = r[2];
            // The bronze ruler is adjusted per account only for weighted fights where the account
            // already has a part.
            ContaGolpes.Parte parte = e.luta.peso() == null ? null
                    : e.ev.conta.existente(p[1]);
            if (parte != null) {
                bronze = PesoRegras.reguaBronzeDaConta(bronze, Math.round(parte.total()),
                        e.luta.medalha(p[1]) != Medalha.NENHUMA);
            }
        }
        return numero(bronze) + ";" + numero(prata) + ";" + numero(ouro);
    }

    private static String numero(double v) {
        // Whole values print without decimals, others with two, and Locale.ROOT keeps the dot. For
        // example, 15.0 gives "15" and 15.256 gives "15.26".
        return v == Math.rint(v) ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.2f", v);
    }

    /** Registra o ritmo medido da luta e escreve o resumo do peso no log, uma vez por luta. */
    private static void registrarPeso(Estado e) {
        PesoRegras.Luta peso = e.luta.peso();
        // The flag is set before the try, so a summary that fails partway is never retried for
        // this fight.
        if (peso == null || e.pesoRegistrado) return;
        e.pesoRegistrado = true;
        try {
            double golpes = 0, ponderado = 0;
            int lutadores = 0, quedas = 0, emEco = 0;
            StringBuilder quem = new StringBuilder(); // o log lista até 60 lutadores; os totais contam todos
            for (ContaGolpes.Parte parte : e.ev.conta.top(Integer.MAX_VALUE)) {
                // Accounts without boss hits are left out of the totals, the fighter count and the
                // log.
                if (parte.golpesNoBoss <= 0) continue;
                lutadores++;
                golpes += parte.golpesNoBoss;
                ponderado += parte.ponderado;
                quedas += parte.quedas;
                ContaLuta.Lutador lt = e.luta.lutadorExistente(parte.conta);
                if (lt != null && lt.eco()) emEco++;
                if (lutadores <= 60) {
                    quem.append(String.format(Locale.ROOT,
                            "%n  %s fator=%.2f golpes=%.0f ponderado=%.0f papeis=%.0f ativo=%ds%s medalha=%s",
                            parte.nome.isEmpty() ? parte.conta : parte.nome,
                            lt == null ? 1.0 : lt.fator(), parte.golpesNoBoss, parte.ponderado,
                            parte.papeisPonderados(), parte.ativoMs / 1000,
                            lt != null && lt.eco() ? " eco" : "",
                            e.luta.medalha(parte.conta).id()));
                }
            }
            long duracaoMs = e.luta.duracaoMs();
            double ritmo = e.luta.ritmoMedido();
            // 0 means no new average, whether the fight was outside the measurement or the update
            // failed.
            double nova = 0;
            try {
                nova = anotarRitmo(peso.a, e.ev.bossId, ritmo, lutadores, duracaoMs);
            } catch (RuntimeException | LinkageError err) {
                avisar("média do ritmo", err);
            }
            String rit = !peso.a.ritmoAuto
                    ? "ritmo_auto desligado: a próxima luta usa peso.ritmo_golpes_seg = " + peso.a.ritmo
                    : nova > 0
                    ? "a próxima luta deste boss espera " + String.format(Locale.ROOT, "%.2f", nova)
                    : "luta fora da medição (menos de " + peso.a.ritmoAutoLutadores + " lutadores ou de "
                    + peso.a.ritmoAutoMs / 1000 + " s): a média não mudou";
            LOG.info("[Bosses] peso de {} ({}, Ameaça {}, {}): {} s de luta (alvo {} s, piso {} s), {} lutadores,"
                            + " {} quedas, {} em Eco no fim, barra em {}%. {} golpes, {} ponderados; fator médio {}."
                            + " Ritmo medido {} golpes/s por lutador (esperado nesta luta {}); {}.{}",
                    e.ev.id, e.ev.bossId, peso.nivel,
                    e.ev.vitoria ? "vitória"
                            : e.ev.motivoFim.isEmpty() ? "em curso" : e.ev.motivoFim,
                    duracaoMs / 1000, Math.round(peso.tempoAlvoSeg()), peso.pisoMs() / 1000,
                    lutadores, quedas, emEco, Math.round(e.luta.fracao() * 100),
                    Math.round(golpes), Math.round(ponderado),
                    golpes > 0 ? String.format(Locale.ROOT, "%.2f", ponderado / golpes) : "?",
                    ritmo > 0 ? String.format(Locale.ROOT, "%.2f", ritmo) : "?",
                    String.format(Locale.ROOT, "%.2f", peso.ritmo), rit,
                    quem);
        } catch (RuntimeException err) {
            avisar("resumo do peso", err);
        }
    }

    /** Copia vida, postura e abertura da conta para o evento e lembra a vida escrita. */
    private static void escrever(Estado e) {
        EventoBoss ev = e.ev;
        ContaLuta l = e.luta;
        // Every change to the fight must end here. adotar reads any gap between ev.vida and
        // vidaEscrita as an outside edit, so a missed write would be taken as one.
        ev.vida = l.vida;
        ev.vidaMax = l.vidaMax;
        ev.postura = l.postura;
        ev.posturaMax = l.posturaMax;
        ev.aberto = l.aberto;
        e.vidaEscrita = l.vida;
    }

    /** Se a vida do evento mudou por fora desde a última escrita, a conta a adota, limitada a [0, vidaMax]. */
    private static void adotar(Estado e) {
        // Exact comparison works because vidaEscrita is copied from the same double. For example,
        // with vidaMax 1000, an outside value of 1200 is taken as 1000 and -5 as 0.
        if (e.ev.vida != e.vidaEscrita) {
            e.luta.vida = Math.max(0, Math.min(e.luta.vidaMax, e.ev.vida));
        }
    }

    /**
     * Conta um golpe de jogador num corpo de boss e devolve o dano que passa: zero quando o golpe não conta
     * (fora de combate, golpe conjunto, barra parada, corpo sem frente, recusado, ultimate zerada, sem jogador
     * ou jogador fora da luta, troca de personagem), o dano inteiro quando conta ou o filtro da mecânica zera.
     */
    public static BigDecimal aplicar(LivingEntity causador, LivingEntity alvo, Object vidaExata,
                                     BigDecimal dano, String chave, DamageSource fonte) {
        // The checks that need no fight state come first. The fight is created or touched only
        // after every gate has passed.
        if (dano == null || dano.signum() <= 0) return BigDecimal.ZERO;
        EventoBoss ev = achador.apply(alvo);
        if (ev == null || !ev.fase.combate()) return BigDecimal.ZERO;
        if (ev.fase == BossFase.GOLPE_CONJUNTO) return BigDecimal.ZERO;
        if (ev.barraParada) return BigDecimal.ZERO;
        EventoBoss.Frente f = frenteDe(ev, alvo);
        if (f == null) return BigDecimal.ZERO;
        if (recusado(chave, fonte)) return BigDecimal.ZERO;
        if (ultimate(chave == null ? "" : chave) && BossImunidade.ultimateZerada(alvo)) {
            return BigDecimal.ZERO;
        }
        ServerPlayer sp = dono(causador);
        if (sp == null) return BigDecimal.ZERO;
        if (!naLuta(ev, sp)) return BigDecimal.ZERO;
        double filtro = filtro(ev, f, causador, dano, chave, fonte);
        // A filter of zero or below returns the damage unchanged but records nothing, so the hit
        // goes through without moving the fight's bar or anyone's count.
        if (filtro <= 0) return dano;

        // adotar must run before the hit, so that an outside change to ev.vida is the base the hit
        // is taken from.
        Estado estado = estado(ev);
        adotar(estado);
        long agora = agora();
        // O lutador fica preso ao personagem com que começou; golpe de outro personagem não conta.
        String chaveParte = sp.m_20149_();
        ContaLuta.Lutador lt = estado.luta.lutador(chaveParte);
        int slot = slot(sp);
        // The first hit with a known slot pins the fighter to that slot. A -1 from slot() never
        // rejects a hit and never pins, so a later known slot can still pin.
        if (lt.slot == -1) lt.slot = slot;
        else if (slot != -1 && slot != lt.slot) return BigDecimal.ZERO;
        // The IP is taken once per fighter and not refreshed.
        if (lt.ip.isEmpty()) lt.ip = ip(sp);
        ContaGolpes.Parte parte = ev.conta.parte(chaveParte);
        if (parte.nome.isEmpty()) parte.nome = sp.m_36316_().getName();

        Medida m = medir(causador, dano, chave, fonte, estado.luta.regras);
        estado.luta.golpe(chaveParte,
                m.tipo(), m.canal(), chave, dano, m.reguas(), m.atrasado(), filtro, agora);
        escrever(estado);
        // The body's exact health follows the bar fraction, not the raw damage. Its health bar
        // then matches the shared fight bar.
        espelhar(vidaExata, estado.luta.fracao());
        return dano;
    }

    /** A medição de um golpe: dono, tipo, canal, réguas, se chegou atrasado e se é recusado. */
    public record Medida(ServerPlayer dono, TipoGolpe tipo, ContaLuta.Canal canal, ContaLuta.Reguas reguas,
                         boolean atrasado, boolean recusado) {
        /** Conta quando há jogador por trás e o golpe não é recusado. */
        public boolean conta() {
            return dono != null && !recusado;
        }
    }

    /** Mede um golpe pelas mesmas regras de {@link #aplicar}, sem gravar nada. */
    public static Medida medir(LivingEntity causador, BigDecimal dano, String chave,
                               DamageSource fonte, ContaLuta.Regras regras) {
        // A refused or non-positive hit is still classified, so callers get the full measurement
        // with conta() false.
        boolean recusado = recusado(chave, fonte) || dano == null || dano.signum() <= 0;
        ServerPlayer sp = dono(causador);
        // With no player, tipo and canal are placeholders and the rulers are null. Callers must
        // check conta() or dono before using them.
        if (sp == null) return new Medida(null, TipoGolpe.NORMAL, ContaLuta.Canal.SOCO, null, false, recusado);
        // With no rules given, default rules are used.
        ContaLuta.Regras r = regras == null ? new ContaLuta.Regras() : regras;
        TipoGolpe tipo = r.almaPeloPotencial && chave != null && chave.startsWith("almas:")
                ? TipoGolpe.ALMA : classificar(causador, sp, chave, fonte);
        return new Medida(sp, tipo, canal(sp, fonte), reguas(sp, r),
                "maxima".equals(r.referencia) || atrasado(causador, sp, fonte), recusado);
    }

    /** Fere a postura do boss a que o corpo pertence; falso quando não há luta que aceite. */
    public static boolean ferirPostura(LivingEntity alvo, double frio, String chave) {
        EventoBoss ev = achador.apply(alvo);
        // The same gates as aplicar, minus the player checks, so any source can wear posture while
        // the bar runs.
        if (ev == null || !ev.fase.combate() || ev.fase == BossFase.GOLPE_CONJUNTO || ev.barraParada) return false;
        EventoBoss.Frente f = frenteDe(ev, alvo);
        if (f == null) return false;
        Estado e = estado(ev);
        adotar(e);
        e.luta.ferirPostura(frio, agora());
        escrever(e);
        return true;
    }

    /** A frente cujo corpo é a entidade; null se nenhuma. */
    private static EventoBoss.Frente frenteDe(EventoBoss ev, LivingEntity alvo) {
        for (EventoBoss.Frente f : ev.frentes.values()) {
            // Bodies are compared by identity.
            if (f.corpo == alvo) return f;
        }
        return null;
    }

    /** Golpes que nunca contam: absorção racial e os tipos de dano excluídos. */
    static boolean recusado(String chave, DamageSource fonte) {
        // The marker can appear anywhere in the key.
        if (chave != null && chave.contains("racial_absorption")) return true;
        return fonte != null && (fonte.m_276093_(DamageTypes.f_286979_) ||
                fonte.m_269533_(DamageTypeTags.f_268738_));
    }

    /** O jogador por trás do golpe: ele mesmo, o dono da entidade ou quem a lançou; null se nenhum. */
    static ServerPlayer dono(LivingEntity e) {
        // The order matters when an entity is both: the player first, then the owner, then whoever
        // launched it.
        if (e instanceof ServerPlayer sp) return sp;
        if (e instanceof OwnableEntity o && o.m_269323_() instanceof ServerPlayer s) return s;
        if (e instanceof TraceableEntity t && t.m_19749_() instanceof ServerPlayer s) return s;
        return null;
    }

    /** ALMA quando o golpe não vem do próprio jogador; senão PASSIVA, ULTIMATE ou NORMAL, nessa ordem. */
    static TipoGolpe classificar(LivingEntity entidade, ServerPlayer sp, String chave, DamageSource fonte) {
        // Anything other than the player itself counts as ALMA before the passive and ultimate
        // checks, so a pet's ultimate-keyed hit is still ALMA.
        if (entidade != sp) return TipoGolpe.ALMA;
        String c = chave == null ? "" : chave;
        if (passiva(c, fonte)) return TipoGolpe.PASSIVA;
        return ultimate(c) ? TipoGolpe.ULTIMATE : TipoGolpe.NORMAL;
    }

    /** Se a chave, com ou sem o namespace, é de um ataque ultimate. */
    private static boolean ultimate(String c) {
        try {
            // The key is tried without its namespace first and then whole. For example, "ns:x"
            // checks "x" and then "ns:x".
            int i = c.indexOf(':');
            return ChampionsUltimateAttacks.isUltimate(i >= 0 ? c.substring(i + 1) : c)
                    || ChampionsUltimateAttacks.isUltimate(c);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Golpes passivos: pela chave ou pelo tipo de dano. */
    private static boolean passiva(String c, DamageSource fonte) {
        if (c.startsWith("linhagem:") || c.startsWith("artefatos:") || c.equals("champions:script_secondary")
                || c.contains("bio_drain")) return true;
        return fonte != null && (fonte.m_276093_(DamageTypes.f_268468_)
                || fonte.m_276093_(DamageTypes.f_268631_)
                || fonte.m_276093_(DamageTypes.f_268546_)
                || fonte.m_276093_(DamageTypes.f_268434_)
                || fonte.m_276093_(DamageTypes.f_268493_)
                || fonte.m_276093_(DamageTypes.f_268440_));
    }

    /** O multiplicador que a mecânica do boss dá ao golpe; 1 sem mecânica, com valor não finito ou com erro. */
    private static double filtro(EventoBoss ev, EventoBoss.Frente f, LivingEntity causador, BigDecimal dano,
                                 String chave, DamageSource fonte) {
        BossMecanica mec = BossesServico.mecanica(ev.bossId);
        if (mec == null) return 1;
        try {
            double mult = mec.filtroGolpe(ev, f, causador, dano, chave, fonte);
            // A negative multiplier becomes 0, which means uncounted. NaN or infinite falls back
            // to 1, which means a normal count.
            return Double.isFinite(mult) ? Math.max(0, mult) : 1;
        } catch (RuntimeException | LinkageError e) {
            avisar("filtroGolpe de " + ev.bossId, e);
            return 1;
        }
    }

    /**
     * Se o jogador está na luta: no boss universal, estar numa frente ou ser do evento;
     * no boss de mapa, estar no mesmo mundo dentro do raio da zona.
     */
    static boolean naLuta(EventoBoss ev, ServerPlayer sp) {
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            for (EventoBoss.Frente f : ev.frentes.values()) {
                // Belonging to a front counts first. Otherwise the player must be mapped to this
                // same event.
                if (f.jogadores.contains(sp.m_20148_())) return true;
            }
            return BossesServico.doJogador(sp) == ev;
        }
        // Squared distances avoid a square root. The cast to double comes before the multiply, so
        // a large raioZona cannot overflow int. For example, raioZona 64 gives a limit of 4096.
        return ev.nivel != null && sp.m_9236_() == ev.nivel
                && sp.m_20182_().m_82557_(ev.centro) <= (double) ev.raioZona * ev.raioZona;
    }

    /** A força do jogador pelas regras padrão: a régua do soco, ou a maior. */
    static BigDecimal forca(ServerPlayer sp) {
        // Strength always uses the default rules, never a running fight's.
        ContaLuta.Regras regras = new ContaLuta.Regras();
        ContaLuta.Reguas r = reguas(sp, regras);
        return regras.porTipo() ? r.doCanal(ContaLuta.Canal.SOCO) : r.maior();
    }

    /**
     * As réguas do jogador por canal. Com a referência "maxima", os danos máximos mais a arma inteira;
     * senão os danos atuais, a arma só no soco, e o potencial.
     */
    static ContaLuta.Reguas reguas(ServerPlayer sp, ContaLuta.Regras regras) {
        boolean maxima = "maxima".equals(regras.referencia);
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, sp).resolve().orElse(null);
        // In "maxima" mode the potential is not computed, and the rulers carry null for it.
        BigDecimal potencial = maxima ? null : potencial(sp);
        if (d == null) {
            // Without stats every ruler is 1, with the weapon bonus added only to the punch.
            return new ContaLuta.Reguas(BigDecimal.ONE.add(arma(sp)), BigDecimal.ONE, BigDecimal.ONE, potencial);
        }
        if (maxima) {
            BigDecimal arma = armaInteira(sp);
            return new ContaLuta.Reguas(d.getMaxMeleeDamageExact().add(arma),
                    d.getMaxStrikeDamageExact().add(arma),
                    d.getMaxKiDamageExact().add(arma), null);
        }
        return new ContaLuta.Reguas(d.getMeleeDamageExact().add(arma(sp)), d.getStrikeDamageExact(),
                d.getKiDamageExact(), potencial);
    }

    /** O canal do golpe pela fonte: ki, golpe forte ou soco (com ki quando há lâmina ou infusão). */
    static ContaLuta.Canal canal(ServerPlayer sp, DamageSource fonte) {
        if (fonte != null) {
            // Ki is checked before strike, so a source that is both counts as ki.
            if (MainDamageTypes.isKiblastDamage(fonte)) return ContaLuta.Canal.KI;
            if (MainDamageTypes.isStrikeAttackDamage(fonte)) return ContaLuta.Canal.FORTE;
        }
        return laminaOuInfusao(sp) ? ContaLuta.Canal.SOCO_KI : ContaLuta.Canal.SOCO;
    }

    /** Manipulação de ki de mão vazia (sem ki pela arma) ou infusão de ki ativa. */
    static boolean laminaOuInfusao(ServerPlayer sp) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, sp).resolve().orElse(null);
        if (d == null) return false;
        Skills s = d.getSkills();
        boolean lamina = s.isSkillActive("kimanipulation")
                && sp.m_21205_().m_41619_()
                && !ArmasDanoMod.kiPelaArma(sp);
        // && binds tighter than ||, so infusion needs both a level above 0 and the skill active,
        // independent of the blade test.
        return lamina || s.getSkillLevel("ki_infusion") > 0 && s.isSkillActive("ki_infusion");
    }

    /** O maior golpe do jogador, no mínimo 1, mais o bônus da arma. */
    static BigDecimal potencial(ServerPlayer sp) {
        // Example: a strongest hit of 0.4 is raised to 1, and a weapon attribute of 5 adds 4,
        // giving 5.
        return PercentHpGuard.strongestHit(sp).max(BigDecimal.ONE).add(arma(sp));
    }

    /** O dano de ataque da arma inteiro; zero se não positivo ou não finito. */
    private static BigDecimal armaInteira(ServerPlayer sp) {
        double a = ChampionsWeaponDamage.attribute(sp);
        return Double.isFinite(a) && a > 0 ? BigDecimal.valueOf(a) : BigDecimal.ZERO;
    }

    /** O que a arma soma acima do dano desarmado; zero se não positivo ou não finito. */
    private static BigDecimal arma(ServerPlayer sp) {
        // Example: an attribute of 7 adds 6. An attribute of 1 or less adds nothing.
        double extra = ChampionsWeaponDamage.attribute(sp) - DESARMADO;
        return Double.isFinite(extra) && extra > 0 ? BigDecimal.valueOf(extra) : BigDecimal.ZERO;
    }

    /** Atrasado quando o golpe não vem do próprio jogador ou vem de uma entidade direta que não é ele. */
    static boolean atrasado(LivingEntity entidade, ServerPlayer sp, DamageSource fonte) {
        if (entidade != sp) return true;
        if (fonte == null) return false;
        Entity causa = fonte.m_7640_();
        return causa != null && causa != sp;
    }

    /** O slot de personagem ativo do jogador; -1 quando indisponível. */
    private static int slot(ServerPlayer sp) {
        try {
            return ChampionsCharacterApi.activeSlot(sp.m_20148_());
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** O IP do jogador; sem ele, "?" seguido do uuid. */
    private static String ip(ServerPlayer sp) {
        try {
            String ip = sp.m_9239_();
            // A missing IP becomes "?" plus the UUID, so each such player still has a distinct
            // value.
            return ip == null || ip.isBlank() ? "?" + sp.m_20148_() : ip;
        } catch (RuntimeException ignored) {
            return "?" + sp.m_20148_();
        }
    }

    /** Ajusta a vida exata do corpo à fração da barra. */
    private static void espelhar(Object vidaExata, double fracao) {
        if (vidaExata instanceof ChampionsExactHealthData d) {
            d.setCurrent(espelho(d.maximum(), fracao));
        }
    }

    /** O máximo vezes a fração limitada a [0, 1], nunca abaixo de min(1, máximo). */
    static BigDecimal espelho(BigDecimal maximo, double fracao) {
        double f = Math.max(0, Math.min(1, fracao));
        // Example: maximum 1000 and fraction 0.25 give 250. Fraction 0 gives 1 rather than 0. A
        // maximum of 0.5 gives 0.5. A fraction of 1.3 is clamped to 1.
        return maximo.multiply(BigDecimal.valueOf(f), MC).max(BigDecimal.ONE.min(maximo));
    }

    /** A cada tick do servidor, um passo de cada luta em combate. */
    @SubscribeEvent
    public static void aoTick(TickEvent.ServerTickEvent evt) {
        if (!BossesChave.ligada()) return;
        // Only the END phase runs, so each fight takes exactly one step per tick.
        if (evt.phase != TickEvent.Phase.END) return;
        long agora = agora();
        for (EventoBoss ev : BossesServico.eventos()) {
            if (ev == null || !ev.fase.combate()) continue;
            try {
                // Each fight runs in its own try, so one failing fight does not stop the others.
                // estado creates a fight for any combat event not yet tracked.
                passo(estado(ev), agora);
            } catch (RuntimeException e) {
                avisar("passo de " + ev.id, e);
            }
        }
    }

    /** Um passo da luta: avança a conta e, quando os limites deixam, envia a barra e as partes. */
    static void passo(Estado e, long agora) {
        // Outside life edits are adopted before the step, and written back right after it so the
        // event sees the result.
        adotar(e);
        e.luta.passo(agora);
        escrever(e);
        boolean mandarParte = e.parte.pode(agora);
        // A barra sai quando mudou ou a cada pulso, sempre dentro do limite de envio.
        boolean mandarBarra = (barraMudou(e) || e.barra.desde(agora) >= PULSO_BARRA_MS) && e.barra.pode(agora);
        if (!mandarParte && !mandarBarra) return;
        List<ServerPlayer> gente = gente(e.ev);
        if (mandarBarra) enviarBarra(e, gente, agora);
        if (mandarParte) {
            for (ServerPlayer sp : gente) presenca(e, sp, agora);
            enviarPartes(e, gente, agora);
        }
    }

    /** Se algo da barra mudou desde o último envio. */
    private static boolean barraMudou(Estado e) {
        // The values are compared as floats with separate thresholds. The bar must move 0.0005
        // (0.05%) and posture 0.002 before a send. Phase, opening and stop compare exactly.
        return Math.abs((float) e.luta.fracao() - e.barraEnviada) >= 5e-4f
                || Math.abs((float) e.luta.fracaoPostura() - e.posturaEnviada) >= 2e-3f
                || e.ev.faseBarra != e.faseEnviada || e.luta.aberto != e.abertoEnviado
                || e.ev.barraParada != e.paradaEnviada;
    }

    /** Os jogadores na luta agora: os das frentes no boss universal, os da zona no boss de mapa. */
    static List<ServerPlayer> gente(EventoBoss ev) {
        List<ServerPlayer> lista = new ArrayList<>();
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            if (srv == null) return lista;
            for (EventoBoss.Frente f : ev.frentes.values()) {
                for (UUID uuid : f.jogadores) {
                    ServerPlayer sp = srv.m_6846_().m_11259_(uuid);
                    if (sp != null) lista.add(sp);
                }
            }
            return lista;
        }
        if (ev.nivel == null) return lista;
        for (ServerPlayer sp : ev.nivel.m_6907_()) {
            if (!sp.m_5833_() && naLuta(ev, sp)) lista.add(sp);
        }
        return lista;
    }

    /**
     * Registra a presença do jogador: amostra de movimento, IP e se está ativo (não afk, não caído e no
     * mesmo personagem).
     */
    private static void presenca(Estado e, ServerPlayer sp, long agora) {
        String chaveParte = sp.m_20149_();
        ContaLuta.Lutador lt = e.luta.lutador(chaveParte);
        lt.atividade.amostra(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                sp.m_146908_(), sp.m_146909_(), agora);
        if (lt.ip.isEmpty()) lt.ip = ip(sp);
        int slot = slot(sp);
        // A slot mismatch makes the fighter inactive only when both slots are known.
        boolean ativo = lt.atividade.ativo(agora, e.luta.regras.afkMs)
                && !EstadoCaido.caido(sp)
                && (lt.slot == -1 || slot == -1 || slot == lt.slot);
        e.luta.presenca(chaveParte, ativo, reguas(sp, e.luta.regras), agora);
        ContaGolpes.Parte parte = e.ev.conta.existente(chaveParte);
        if (parte != null && parte.nome.isEmpty()) parte.nome = sp.m_36316_().getName();
    }

    /** Envia a barra a quem está na luta e, se a fração mudou, espelha-a nos corpos das frentes. */
    private static void enviarBarra(Estado e, List<ServerPlayer> gente, long agora) {
        BossBarraVisao v = new BossBarraVisao();
        v.eventoId = e.ev.id;
        v.barra = (float) e.luta.fracao();
        v.postura = (float) e.luta.fracaoPostura();
        v.faseBarra = e.ev.faseBarra;
        v.lutadores = gente.size();
        v.aberto = e.luta.aberto;
        v.agoraMs = agora;
        // This compares before the sent values are updated. The bodies are mirrored only when the
        // bar fraction moved, not when only posture, phase or opening changed.
        boolean adiantou = v.barra != e.barraEnviada;
        e.barraEnviada = v.barra;
        e.posturaEnviada = v.postura;
        e.faseEnviada = v.faseBarra;
        e.abertoEnviado = v.aberto;
        e.paradaEnviada = e.ev.barraParada;
        // The stop flag is added to the serialized tree as the extra property "parada".
        JsonObject json = BOSS_JSON.toJsonTree(v).getAsJsonObject();
        json.addProperty("parada", e.ev.barraParada);
        String texto = BossesRede.json(json);
        for (ServerPlayer sp : gente) {
            BossesRede.enviar(sp, 1, texto);
        }
        if (adiantou) espelharFrentes(e, v.barra);
    }

    /** Ajusta a vida exata de cada corpo vivo das frentes à fração da barra. */
    private static void espelharFrentes(Estado e, double fracao) {
        for (EventoBoss.Frente f : e.ev.frentes.values()) {
            // Missing or dead bodies, and bodies without a positive exact maximum, are left alone.
            if (f.corpo == null || !f.corpo.m_6084_()) continue;
            BigDecimal maximo = ChampionsExactHealthService.maximum(f.corpo);
            if (maximo == null || maximo.signum() <= 0) continue;
            ChampionsExactHealthService.setCurrentSilently(f.corpo, espelho(maximo, fracao));
        }
    }

    /** Envia a parte a quem está na luta e a quem tem golpes na conta e está online. */
    private static void enviarPartes(Estado e, List<ServerPlayer> gente, long agora) {
        Map<String, Integer> posicoes = new HashMap<>();
        List<BossParteVisao.Linha> top = new ArrayList<>();
        int total = ordenar(e, posicoes, top);
        List<ContaGolpes.Parte> partes = e.ev.conta.top(Integer.MAX_VALUE);
        // A LinkedHashSet lists each player once: first those in the fight, then online accounts
        // with hits that are no longer in it.
        Set<ServerPlayer> alvos = new LinkedHashSet<>(gente);
        MinecraftServer srv = e.ev.nivel != null ? e.ev.nivel.m_7654_()
                : ServerLifecycleHooks.getCurrentServer();
        if (srv != null) {
            for (ContaGolpes.Parte parte : partes) {
                // Accounts with no hits are not messaged unless they are in the fight.
                if (parte.total() <= 0) continue;
                ServerPlayer sp = srv.m_6846_().m_11259_(uuid(parte.conta));
                if (sp != null) alvos.add(sp);
            }
        }
        Set<ServerPlayer> naLuta = new LinkedHashSet<>(gente);
        for (ServerPlayer sp : alvos) {
            BossesRede.enviar(sp, 2,
                    BossesRede.json(visaoParte(e, sp, naLuta.contains(sp), posicoes, total, top)));
        }
    }

    /** Preenche a posição de cada conta com golpes e as linhas do topo; devolve quantas contas têm golpes. */
    private static int ordenar(Estado e, Map<String, Integer> posicoes, List<BossParteVisao.Linha> top) {
        int total = 0;
        for (ContaGolpes.Parte parte : e.ev.conta.top(Integer.MAX_VALUE)) {
            if (parte.total() <= 0) continue;
            String conta = parte.conta;
            // Positions start at 1 and follow the order top() returns. Parts with no hits get no
            // position and don't push others down.
            posicoes.put(conta, ++total);
            if (top.size() < LINHAS_TOP) top.add(linha(e, parte.conta, parte, null));
        }
        return total;
    }

    /** A parte de um jogador: golpes, posição, réguas, medalha, peso, vidas, frente, topo e grupo. */
    private static BossParteVisao visaoParte(Estado e, ServerPlayer sp, boolean naLuta,
                                             Map<String, Integer> posicoes, int total, List<BossParteVisao.Linha> top) {
        String conta = sp.m_20149_();
        ContaGolpes.Parte parte = e.ev.conta.existente(conta);
        double golpes = parte == null ? 0 : parte.total();
        ContaLuta.Regras r = e.luta.regras;
        BossParteVisao v = new BossParteVisao();
        v.eventoId = e.ev.id;
        // The count is floored and the next ruler is rounded up. For example, 12.7 hits shows 12.
        v.golpes = (int) Math.floor(golpes);
        // 0 means the account has no position yet.
        v.posicao = posicoes.getOrDefault(conta, 0);
        v.total = total;
        double[] r1 = e.luta.reguas();
        v.proximaRegua = (int) Math.ceil(BossesRegras.proximaRegua(golpes, r1[0], r1[1], r1[2]));
        v.medalha = e.luta.medalha(conta).id();
        PesoRegras.Luta peso = e.luta.peso();
        if (peso != null) {
            v.ameaca = peso.nivel;
            v.fator = (float) fatorPoder(e.ev, sp);
            ContaLuta.Lutador lt = e.luta.lutadorExistente(conta);
            if (lt != null) {
                v.fracoFimMs = lt.fracoAteMs();
                v.eco = lt.eco();
            }
            v.reguaBronze = (int) Math.ceil(r1[0]);
            v.reguaPrata = (int) Math.ceil(r1[1]);
            v.reguaOuro = (int) Math.ceil(r1[2]);
            // Example: peso.vidas() of 3 and the default vidaPreparo of 1 give 4. A negative
            // vidaPreparo counts as 0.
            v.vidasMax = peso.vidas() + (int) Math.max(0L, BossesConfig.inteiro("sala", "vidaPreparo", 1L));
        }
        // -1 means no lives were reported for this account.
        v.vidas = e.vidas.getOrDefault(conta, -1);
        v.caido = EstadoCaido.caido(sp);
        if (v.caido) v.caidoFimMs = EstadoCaido.fimMs(sp);
        v.ativoNoEvento = naLuta;
        for (EventoBoss.Frente f : e.ev.frentes.values()) {
            if (f.jogadores.contains(sp.m_20148_())) {
                v.frente = f.numero;
                v.naFrente = f.jogadores.size();
                break;
            }
        }
        v.top = top;
        try {
            // At most LINHAS_GRUPO members are listed, and the player is left out. On failure the
            // partial list is cleared rather than sent half filled.
            for (ServerPlayer membro : PartyManager.getAllPartyMembers(sp)) {
                if (v.grupo.size() >= LINHAS_GRUPO) break;
                if (membro != sp) {
                    v.grupo.add(linha(e, membro.m_20149_(),
                            e.ev.conta.existente(membro.m_20149_()), membro));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Sem o grupo, a parte vai sem as linhas dele.
            v.grupo.clear();
        }
        return v;
    }

    /** Uma linha do ranking; com jogador online, também caído e vida. */
    private static BossParteVisao.Linha linha(Estado e, String conta, ContaGolpes.Parte parte,
                                              ServerPlayer sp) {
        BossParteVisao.Linha l = new BossParteVisao.Linha();
        l.nome = sp != null ? sp.m_36316_().getName() : parte == null ? "" : parte.nome;
        l.golpes = parte == null ? 0 : (int) Math.floor(parte.total());
        l.vidas = e.vidas.getOrDefault(conta, -1);
        if (sp != null) {
            l.caido = EstadoCaido.caido(sp);
            float max = sp.m_21233_();
            // The life fraction is clamped to [0, 1]. A non-positive maximum shows full life.
            l.vida = max > 0F ? Math.max(0F, Math.min(1F, sp.m_21223_() / max)) : 1F;
        }
        return l;
    }

    private static UUID uuid(String conta) {
        try {
            return UUID.fromString(conta);
        } catch (IllegalArgumentException ignored) {
            return new UUID(0L, 0L); // não corresponde a jogador nenhum
        }
    }

    /** Dano confirmado num capanga: conta como golpe do jogador na luta a que o capanga pertence. */
    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent evt) {
        if (!BossesChave.ligada()) return;
        LivingEntity alvo = evt.getTarget();
        if (alvo == null || !alvo.getPersistentData().m_128441_(TAG_CAPANGA)) return;
        // This uses LUTAS.get rather than estado, so a henchman hit never creates a fight. The tag
        // value must equal the EventoBoss id used as the LUTAS key.
        Estado e = LUTAS.get(alvo.getPersistentData().m_128461_(TAG_CAPANGA));
        ServerPlayer sp = dono(evt.getAttacker());
        if (e == null || sp == null || !e.ev.fase.combate() || !naLuta(e.ev, sp)) return;
        nomear(e.ev, sp);
        // In "maxima" mode, henchman hits count as late too.
        boolean alcance = "maxima".equals(e.luta.regras.referencia);
        e.luta.golpeOutro(sp.m_20149_(), "capanga", canal(sp, evt.getSource()), evt.getAmount(),
                reguas(sp, e.luta.regras),
                alcance || atrasado(evt.getAttacker(), sp, evt.getSource()), agora());
    }

    /** Registra um papel do jogador na luta. */
    public static boolean papel(EventoBoss ev, ServerPlayer sp, String cada, double valor) {
        if (!BossesChave.ligada() || ev == null || sp == null || !ev.fase.combate()) return false;
        estado(ev).luta.papel(sp.m_20149_(), cada, valor, agora());
        nomear(ev, sp);
        return true;
    }

    /** Registra que um jogador levantou outro caído; devolve se a conta aceitou. */
    public static boolean levantou(EventoBoss ev, ServerPlayer comandante, ServerPlayer caido) {
        if (!BossesChave.ligada() || ev == null || comandante == null || caido == null
                || !ev.fase.combate()) return false;
        // The name is set only when the help counted.
        boolean premiado = estado(ev).luta.levantou(comandante.m_20149_(), caido.m_20149_(), agora());
        if (premiado) nomear(ev, comandante);
        return premiado;
    }

    /** Dá à parte do jogador o nome dele, se ainda não tem. */
    private static void nomear(EventoBoss ev, ServerPlayer sp) {
        ContaGolpes.Parte parte = ev.conta.parte(sp.m_20149_());
        if (parte.nome.isEmpty()) parte.nome = sp.m_36316_().getName();
    }

    /** Conta uma queda do jogador. */
    public static void caiu(EventoBoss ev, ServerPlayer sp) {
        if (!BossesChave.ligada() || ev == null || sp == null) return;
        // Falls are counted in any phase, and the part is created if needed.
        ev.conta.parte(sp.m_20149_()).quedas++;
        nomear(ev, sp);
    }

    /** Envia a parte ao jogador agora, fora do pulso. */
    public static void parteAgora(EventoBoss ev, ServerPlayer sp) {
        if (!BossesChave.ligada() || ev == null || sp == null || !ev.fase.combate()) return;
        Estado e = estado(ev);
        Map<String, Integer> posicoes = new HashMap<>();
        List<BossParteVisao.Linha> top = new ArrayList<>();
        int total = ordenar(e, posicoes, top);
        BossesRede.enviar(sp, 2,
                BossesRede.json(visaoParte(e, sp, naLuta(e.ev, sp), posicoes, total, top)));
    }

    public static void vidas(EventoBoss ev, ServerPlayer sp, int vidas) {
        if (!BossesChave.ligada() || ev == null || sp == null) return;
        // This creates the fight if needed. The value is shown as is and is not checked.
        estado(ev).vidas.put(sp.m_20149_(), vidas);
    }

    /** Abre a guarda do boss até {@code ateMs}. */
    public static boolean abrir(EventoBoss ev, long ateMs) {
        if (!BossesChave.ligada() || ev == null || !ev.fase.combate()) return false;
        Estado e = estado(ev);
        e.luta.abrir(ateMs, agora());
        escrever(e);
        return true;
    }

    /** O piso da barra: o da luta, senão o das últimas regras lidas, senão 0,05. */
    public static double pisoBarra(EventoBoss ev) {
        Estado e = ev == null ? null : LUTAS.get(ev.id);
        if (e != null) return e.luta.regras.pisoBarra;
        // Without a fight or rules read yet, the default is 0.05.
        return ultimasRegras != null ? ultimasRegras.pisoBarra : 0.05;
    }

    /** Move a barra da luta para a fração dada. */
    public static boolean moverBarra(EventoBoss ev, double frio) {
        if (!BossesChave.ligada() || ev == null || !ev.fase.combate()) return false;
        Estado e = estado(ev);
        adotar(e);
        e.luta.moverBarra(frio);
        escrever(e);
        return true;
    }

    public static void ligarDiario(EventoBoss ev, long ateMs, double fator) {
        if (!BossesChave.ligada() || ev == null) return;
        estado(ev).luta.ligarDiario(ateMs, fator);
    }

    /** Os golpes registrados na luta desde o instante dado. */
    public static List<ContaLuta.Entrada> golpesDesde(EventoBoss ev, long dt) {
        // This creates the fight if needed, even outside combat.
        if (!BossesChave.ligada() || ev == null) return List.of();
        return estado(ev).luta.golpesDesde(dt);
    }

    /** Repete um golpe registrado como eco; efeito vazio quando a luta não aceita. */
    public static ContaLuta.Efeito golpeEco(EventoBoss ev, ContaLuta.Entrada golpe, double canal) {
        if (!BossesChave.ligada() || ev == null || !ev.fase.combate()
                || ev.fase == BossFase.GOLPE_CONJUNTO || ev.barraParada) return new ContaLuta.Efeito();
        Estado e = estado(ev);
        adotar(e);
        ContaLuta.Efeito efeito = e.luta.golpeEco(golpe, canal, agora());
        escrever(e);
        return efeito;
    }

    public static ContaLuta.Rebobinada rebobinar(EventoBoss ev, double marca, double guarda) {
        // Long.MAX_VALUE is passed as the default for desceDesde.
        return rebobinar(ev, marca, guarda, Long.MAX_VALUE);
    }

    /** Rebobina a luta; resultado vazio quando a luta não aceita. */
    public static ContaLuta.Rebobinada rebobinar(EventoBoss ev, double instalado, double guarda,
                                                 long desceDesde) {
        // Unlike golpeEco, rewinding is allowed while the bar is stopped.
        if (!BossesChave.ligada() || ev == null || !ev.fase.combate()
                || ev.fase == BossFase.GOLPE_CONJUNTO) return new ContaLuta.Rebobinada();
        Estado e = estado(ev);
        adotar(e);
        ContaLuta.Rebobinada r = e.luta.rebobinar(instalado, guarda, desceDesde);
        escrever(e);
        return r;
    }

    /** Zera a barra da luta. */
    public static void zerarBarra(EventoBoss ev) {
        if (!BossesChave.ligada() || ev == null) return;
        // There is no phase check, so this also works, and creates a fight, outside combat.
        Estado e = estado(ev);
        e.luta.zerar();
        escrever(e);
    }

    /** Quantos lutadores a luta conta agora. */
    public static int lutadores(EventoBoss ev) {
        Estado e = ev == null ? null : LUTAS.get(ev.id);
        // This uses get and never creates a fight. 0 means no fight.
        return e == null ? 0 : e.luta.contam();
    }

    /**
     * Fecha a luta uma vez e guarda o resultado: sobreviventes, teto diário, registro do peso e,
     * na vitória com peso, os avisos a quem sobreviveu ou ficou sem presença.
     */
    public static List<ContaLuta.Resultado> fechar(EventoBoss ev) {
        if (ev == null) return List.of();
        Estado e = estado(ev);
        // The close runs only once. medalhaPaga and preencher both call this for every account,
        // and they all read the same stored list.
        if (e.resultado != null) return e.resultado;
        MinecraftServer srv = ev.nivel != null ? ev.nivel.m_7654_()
                : ServerLifecycleHooks.getCurrentServer();
        long dia = BossesRegras.dia(agora(), ZoneId.of(e.luta.regras.fuso));
        if (e.luta.peso() != null) {
            try {
                // Survivors are only looked up for weighted fights. A failure is logged and the
                // close goes on without them.
                e.luta.sobreviventes(SalaServico.sobreviventes(ev));
            } catch (RuntimeException | LinkageError err) {
                avisar("sobreviventes de " + ev.id, err);
            }
        }
        // The fight is frozen before fechar, so the close works on fixed values.
        e.luta.congelar(agora());
        e.resultado = e.luta.fechar(teto(srv), ev.categoria.id(), dia, e.luta.regras.tetoDiario);
        registrarPeso(e);
        if (e.luta.peso() != null && srv != null && ev.vitoria) {
            // Example: presencaOuro 0.75 gives "75".
            String pct = Long.toString(Math.round(e.luta.peso().a.presencaOuro * 100));
            for (ContaLuta.Resultado r : e.resultado) {
                // && binds tighter than ||, so an account is skipped when it has no medal or when
                // it is neither a survivor nor without presence.
                if (r.medalha == Medalha.NENHUMA || !r.sobrevivente && !r.semPresenca) continue;
                ServerPlayer sp = srv.m_6846_().m_11259_(uuid(r.conta));
                if (sp == null) continue;
                if (r.sobrevivente) sp.m_213846_(Component.m_237115_("bosses.peso.sobrevivente"));
                if (r.semPresenca) {
                    sp.m_213846_(Component.m_237110_("bosses.peso.sem_presenca", pct));
                }
            }
        }
        // The table is written after every first close. Without a server nothing is written.
        salvarTeto(srv);
        return e.resultado;
    }

    /** A medalha paga à conta pelo resultado da luta; contas fora do resultado ficam com a dada. */
    static Medalha medalhaPaga(EventoBoss ev, String conta, Medalha cravada) {
        if (!BossesChave.ligada()) return cravada;
        for (ContaLuta.Resultado r : fechar(ev)) {
            // An account listed in the result but not paid gets NENHUMA, even when it earned a
            // medal.
            if (r.conta.equals(conta)) return r.pagar ? r.medalha : Medalha.NENHUMA;
        }
        return cravada;
    }

    /** Preenche a visão de resultado da conta com os dados do fechamento, a Ameaça e o topo. */
    public static void preencher(BossResultadoVisao v, EventoBoss ev, String conta) {
        if (!BossesChave.ligada()) return;
        List<ContaLuta.Resultado> resultado = fechar(ev);
        v.total = 0;
        for (ContaLuta.Resultado r : resultado) {
            // The total counts every account with hits or a medal, not only the one being filled.
            if (r.golpes > 0 || r.medalha != Medalha.NENHUMA) v.total++;
            if (!r.conta.equals(conta)) continue;
            v.medalha = r.medalha.id();
            v.papel = r.papel;
            v.golpes = r.golpes;
            v.posicao = r.posicao;
            v.quedas = r.quedas;
            v.levantou = r.levantou;
            // The reason is shown only when a medal was earned but not paid. Otherwise the field
            // is empty.
            v.semPremio = r.medalha != Medalha.NENHUMA && !r.pagar ? r.motivo : "";
            v.sobrevivente = r.sobrevivente;
            v.eco = r.eco;
        }
        PesoRegras.Luta peso = estado(ev).luta.peso();
        v.ameaca = peso == null ? 0 : peso.nivel;
        v.top = new ArrayList<>();
        Estado e = estado(ev);
        // Only parts with hits are listed, so the top can have fewer than five lines.
        for (ContaGolpes.Parte parte : ev.conta.top(5)) {
            if (parte.total() <= 0) continue;
            v.top.add(linha(e, parte.conta, parte, null));
        }
    }

    private static Path arquivoTeto(MinecraftServer srv) {
        return srv.m_129843_(LevelResource.f_78182_).resolve("data").resolve("champions_bosses")
                .resolve("teto_diario.json");
    }

    /** O teto diário, lido do disco na primeira vez; ilegível ou ausente, começa vazio. */
    private static TetoDiario teto(MinecraftServer srv) {
        // Once set, even to an empty table because there was no server, the table is not reread
        // from disk until servidorParou or limpar clears it.
        if (tetoDiario != null) return tetoDiario;
        tetoDiario = new TetoDiario();
        if (srv == null) return tetoDiario;
        Path arquivo = arquivoTeto(srv);
        try {
            if (Files.isRegularFile(arquivo)) {
                TetoDiario lido = BossesRede.ler(Files.readString(arquivo, StandardCharsets.UTF_8),
                        TetoDiario.class);
                // A file without the account table leaves the table empty.
                if (lido != null && lido.contas != null) tetoDiario = lido;
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Bosses] teto diário ilegível, começa zerado: {}", e.toString());
        }
        return tetoDiario;
    }

    /** Grava o teto diário num arquivo temporário e o move por cima do atual. */
    private static void salvarTeto(MinecraftServer srv) {
        if (srv == null || tetoDiario == null) return;
        Path arquivo = arquivoTeto(srv);
        // Writing to a sibling file and then moving it atomically leaves the previous file whole
        // if the write fails partway.
        Path temp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        try {
            Files.createDirectories(arquivo.getParent());
            Files.writeString(temp, BossesRede.json(tetoDiario), StandardCharsets.UTF_8);
            Files.move(temp, arquivo, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Bosses] teto diário não gravado: {}", e.toString());
        }
    }

    /** Ao parar o servidor, esquece as lutas e o teto carregado. */
    @SubscribeEvent
    public static void servidorParou(ServerStoppedEvent evt) {
        // Returns early when nothing is loaded.
        if (LUTAS.isEmpty() && tetoDiario == null) return;
        LUTAS.clear();
        tetoDiario = null;
    }

    /** Registra um erro da conta, no máximo um a cada 10 segundos. */
    public static void avisar(String onde, Throwable erro) {
        long agora = System.currentTimeMillis();
        // Errors inside the 10 s window are dropped entirely. This uses the system clock, not
        // relogio.
        if (agora - ultimoAviso < 10_000L) return;
        ultimoAviso = agora;
        LOG.error("[Bosses] erro na conta: " + onde, erro);
    }

    /** Quantas lutas estão abertas. */
    static int lutasAbertas() {
        return LUTAS.size();
    }

    /** Esquece lutas, teto e as últimas configs lidas. */
    static void limpar() {
        // The last rules are cleared too, so the next read has no fallback.
        LUTAS.clear();
        tetoDiario = null;
        ultimasRegras = null;
        ultimoPeso = null;
    }
}
