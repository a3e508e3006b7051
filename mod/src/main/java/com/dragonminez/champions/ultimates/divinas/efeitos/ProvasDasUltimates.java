package com.dragonminez.champions.ultimates.divinas.efeitos;

import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.api.UltimateDivinaEvento;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * As PROVAS de cada ultimate: guarda, por jogador e com vencimento, quando o ato entrou e quando
 * um Choque foi vencido, e soma as contagens da mecanica quando um acerto cumpre a prova.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ProvasDasUltimates {

    private ProvasDasUltimates() {
    }

    /** Uma prova vence em 45 s. */
    private static final long VALE_MS = 45_000L;

    /**
     * ATO and CHOQUE hold DivinoServico.agora() times. FRACAO outlives the Choque window until
     * limpar or esquecer runs.
     */
    private static final Map<UUID, Long> ATO = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> CHOQUE = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> FRACAO = new ConcurrentHashMap<>();

    static void limpar() {
        ATO.clear();
        CHOQUE.clear();
        FRACAO.clear();
    }

    static void esquecer(UUID jogador) {
        ATO.remove(jogador);
        CHOQUE.remove(jogador);
        FRACAO.remove(jogador);
    }

    private static boolean vale(Map<UUID, Long> mapa, UUID jogador) {
        Long quando = mapa.get(jogador);
        // The boundary is inclusive. A proof stored at 10000 still counts at 55000 and not at
        // 55001.
        return quando != null && DivinoServico.agora() - quando <= VALE_MS;
    }

    static boolean atoEntrou(UUID jogador) {
        return vale(ATO, jogador);
    }

    static boolean venceuChoque(UUID jogador) {
        return vale(CHOQUE, jogador);
    }

    static boolean provou(UUID jogador) {
        // A valid Choque proves on its own. A valid act proves only when provaComAto is on.
        return venceuChoque(jogador) || (atoEntrou(jogador) && provaComAto());
    }

    static boolean provaComAto() {
        // Only the exact text "false" turns this off. A missing or different value leaves it on.
        return !"false".equals(ConfigUltimatesDivinas.valor("choque.provaComAto"));
    }

    // ---- Os eventos que fecham a prova ----

    /** Uma captura da tecnica "calmaria" conta a prova. */
    @SubscribeEvent
    public static void captura(UltimateDivinaEvento.Captura c) {
        if (c.jogador() == null) {
            return;
        }
        if ("calmaria".equals(ConfigUltimatesDivinas.no(c.tecnica()))) {
            emitir(c.jogador().m_20148_(), "calmaria_captura");
        }
    }

    /** O vencedor do Choque guarda quando venceu e a fracao. */
    @SubscribeEvent
    public static void choque(UltimateDivinaEvento.Choque c) {
        // The winner is jogador when the stance won, and golpe otherwise.
        ServerPlayer graca = c.posturaVenceu() ? c.jogador() : c.golpe();
        if (graca == null) {
            return;
        }
        CHOQUE.put(graca.m_20148_(), DivinoServico.agora());
        // A later win overwrites both the time and the fraction.
        FRACAO.put(graca.m_20148_(), c.fracao());
    }

    /** A entrada do ato fica guardada como prova. */
    @SubscribeEvent
    public static void ato(UltimateDivinaEvento.AtoDivino a) {
        if (a.jogador() != null) {
            ATO.put(a.jogador().m_20148_(), DivinoServico.agora());
        }
    }

    // ---- Os acertos que abrem a prova ----

    /** Um acerto da tecnica {@code no}: soma a contagem dela quando a prova dela se cumpre. */
    public static void acertou(ServerPlayer jogador, String no) {
        UUID id = jogador.m_20148_();
        // no must not be null, because a switch on a null String throws.
        switch (no) {
            case "punho_silencioso" -> {
                if (atoEntrou(id)) {
                    emitir(id, "punho_silencioso_ato");
                }
            }
            case "kamehameha_celeste" -> {
                if (provou(id)) {
                    emitir(id, "kamehameha_celeste_choque");
                }
            }
            // These nodes count on every hit, with no proof needed.
            case "cerco_dos_tres" -> emitir(id, "cerco_dos_tres_acerto");
            case "makankosappo_divino" -> {
                // While a Choque is valid, only a fraction of at least 0.10 counts, even if an act
                // is also valid. For example, 0.08 counts nothing. Without a valid Choque, only
                // the act path through provou can succeed.
                boolean quadrado = venceuChoque(id)
                        ? FRACAO.getOrDefault(id, 0D) >= 0.10D
                        : provou(id);
                if (quadrado) {
                    emitir(id, "makankosappo_divino_choque10");
                }
            }
            case "caligrafia_viva" -> emitir(id, "caligrafia_viva_acerto");
            case "salva_estelar" -> emitir(id, "salva_estelar_acerto");
            case "estrela_cadente" -> {
                // This counts only once the session already has an "atraso" count above zero.
                if (contou(id, "atraso")) {
                    emitir(id, "estrela_cadente_atraso");
                }
            }
            default -> { }
        }
    }

    public static void gracaEmprestada(ServerPlayer jogador) {
        emitir(jogador.m_20148_(), "graca_emprestada");
    }

    /** Uma tecnica acabou: esquece as provas do jogador, exceto para "mundo_rachado". */
    public static void acabou(ServerPlayer jogador, String no) {
        if ("mundo_rachado".equals(no)) {
            return; // o vencimento de 45 s limpa as provas sozinho
        }
        // All three maps are cleared for the player, including the stored fraction.
        esquecer(jogador.m_20148_());
    }

    private static boolean contou(UUID jogador, String chave) {
        SessaoDivina s = DivinoServico.sessao(jogador);
        return s != null && de(s, chave) > 0;
    }

    private static <S> long de(SessaoDivina<S> s, String chave) {
        // A mechanic without MedidasII reads as a count of 0.
        return s.mecanica instanceof MedidasII m ? m.contagem(s.estado, chave) : 0L;
    }

    /** Soma uma contagem na mecanica do jogador, fora do treino. */
    static void emitir(UUID jogador, String chave) {
        SessaoDivina s = DivinoServico.sessao(jogador);
        // A missing or training session counts nothing.
        if (s == null || s.treino) {
            return;
        }
        somar(s, chave);
    }

    private static <S> void somar(SessaoDivina<S> s, String chave) {
        if (!(s.mecanica instanceof MedidasII m)) {
            return;
        }
        Contagens c = m.contagens(s.estado);
        if (c == null) {
            return;
        }
        c.somar(chave);
    }
}
