package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Os sons das cinemáticas: a tabela dos sons do {@code dragonminez} com batida, volume base, alcance e
 * polaridade, mais o pacote próprio. Tocados em {@code SoundSource.PLAYERS}; {@link #deixa} recua a cue
 * para a batida cair na chave.
 */
public final class SonsDivinos {

    /** Prefixo dos sons próprios das cinemáticas. */
    public static final String PREFIXO = "ud_sfx_";

    /**
     * Padrão de um som: atraso até a batida (ms), volume base, alcance, se é estéreo e se toca no
     * impacto.
     */
    public record Padrao(int bateMs, float base, int alcance, boolean estereo, boolean noImpacto) { }

    /**
     * `LinkedHashMap` keeps the order the sounds were added. It is filled only by the static block
     * below and exposed read-only through `DMZ`.
     */
    private static final Map<String, Padrao> TABELA = new LinkedHashMap<>();

    /** Padrão de cada som da tabela. */
    public static final Map<String, Padrao> DMZ;

    /** Sons próprios do pacote, fora da tabela. */
    public static final Set<String> PACOTE = Set.of(
            "ud_sfx_impacto_trinca",
            "ud_sfx_queda_pedras",
            "ud_sfx_faisca_raio",
            "ud_sfx_voo_vento");

    private SonsDivinos() { }

    static {
        // Columns are: delay to the beat in ms, base volume, range, stereo, plays on impact. Names
        // carry no "dragonminez:" prefix, because every lookup goes through `limpo`.
        p("punch1", 18, 1.00, 24, false, true);
        p("punch2", 18, 1.00, 24, false, true);
        p("punch3", 18, 1.00, 24, false, true);
        p("punch4", 18, 1.00, 24, false, true);
        p("punch5", 18, 0.88, 24, false, true);
        p("punch6", 18, 0.92, 24, false, true);
    	p("critic_punch1", 15, 0.57, 48, false, true);
    	p("critic_punch2", 15, 0.46, 48, false, true);

        p("block1", 95, 1.00, 24, false, true);
        p("block2", 95, 1.00, 24, false, true);
        p("block3", 95, 1.00, 24, false, true);
        p("parry", 30, 0.35, 40, false, true);
        p("evasion1", 25, 0.57, 24, false, false);
        p("evasion2", 25, 0.53, 24, false, false);

        p("claymore_swing", 105, 1.00, 24, false, false);
        p("scythe_slash", 50, 1.00, 24, false, false);
        p("glaive_slash_quick", 50, 1.00, 24, false, false);
        p("katana_slash", 50, 1.00, 24, false, false);
        p("dagger_slash", 40, 1.00, 24, false, false);
        p("sword_out", 35, 1.00, 24, false, false);
        p("sword_in", 12, 1.00, 24, false, false);
        p("lockon", 5, 1.00, 24, false, false);

        p("claymore_slam", 90, 0.98, 32, false, true);
        p("mace_slam", 60, 1.00, 32, false, true);
        p("hammer_slam", 170, 1.00, 40, false, true);
        p("anchor_slam", 200, 1.00, 40, false, true);

        p("tp_short", 20, 0.40, 32, false, false);
        p("tp", 40, 0.83, 32, false, false);
        p("zanzoken", 370, 0.40, 32, false, false);

        p("aura_start", 30, 0.59, 40, false, false);
        p("transform_on", 30, 0.62, 48, false, false);
        p("transform_off", 20, 1.00, 32, false, false);
        p("insta_form_off", 5, 0.56, 32, false, false);
        p("stack_form", 10, 0.62, 40, true, false);
        p("fusion", 30, 0.54, 64, false, false);

        p("ki_charge_loop", 0, 1.00, 24, false, false);
        p("ki_explosion_charge", 170, 0.37, 40, false, false);
        p("ki_kame_charge", 215, 0.30, 40, false, false);
        p("ki_beam_charge", 0, 0.62, 40, true, false);
        p("ki_burning_charge", 50, 0.82, 32, true, false);
        p("ki_spiritbomb_charge", 50, 1.00, 48, true, false);
        p("ki_supernova_charge", 60, 1.00, 48, true, false);
        p("ki_disk_charge", 50, 1.00, 32, true, false);

        p("kiblast_shoot", 230, 0.32, 40, false, false);
        p("laserbeam", 60, 1.00, 32, false, false);
        p("ki_beam_fire", 45, 1.00, 40, true, false);
        p("ki_burning_fire", 50, 1.00, 40, true, false);
        p("ki_disk_fire", 60, 1.00, 40, true, false);
        p("ki_kame_fire", 0, 0.32, 64, false, false);
        p("ki_finalflash_fire", 100, 1.00, 64, true, false);
        p("ki_spiritbomb_fire", 80, 1.00, 64, true, false);
        p("ki_supernova_fire", 100, 0.80, 64, true, false);
        p("ki_explosion_impact", 325, 0.36, 64, false, true);
        p("oozaru_fist", 40, 0.32, 64, false, true);
        p("ki_sparks", 50, 0.99, 32, false, false);
        p("knockback_character", 35, 0.62, 40, false, false);
        p("oozaru_growl_player", 190, 0.42, 64, false, false);
        p("vegeta_oozaru_growl", 60, 0.45, 64, false, false);
        p("dragon_fist", 100, 0.35, 64, false, false);
        p("shenron", 190, 0.55, 64, false, false);
        p("oozaru_heartbeat", 65, 1.00, 24, false, false);
        p("absorb1", 30, 1.00, 24, false, false);
        p("majin_absorb", 20, 1.00, 32, false, false);

        // After this point nothing calls `p`, and the view stops outside writes.
        DMZ = Collections.unmodifiableMap(TABELA);
    }

    private static void p(String nome, int bateMs, double base, int alcance, boolean estereo, boolean noImpacto) {
        TABELA.put(nome, new Padrao(bateMs, (float) base, alcance, estereo, noImpacto));
    }

    private static String limpo(String nome) {
        // Null becomes "". Only the "dragonminez:" namespace is stripped; any other namespace
        // stays and will match nothing in the table.
        return nome == null ? "" : nome.startsWith("dragonminez:") ? nome.substring("dragonminez:".length()) : nome;
    }

    public static boolean nosso(String nome) {
        return limpo(nome).startsWith(PREFIXO);
    }

    public static Padrao padrao(String nome) {
        return DMZ.get(limpo(nome));
    }

    /** Som reconhecido (na tabela ou no pacote)? */
    public static boolean permitido(String nome) {
        // Both the table and the pack are keyed by the stripped name.
        return DMZ.containsKey(limpo(nome)) || PACOTE.contains(limpo(nome));
    }

    public static boolean noImpacto(String nome) {
        Padrao p = padrao(nome);
        String id = limpo(nome);
        // A table sound uses its own flag. Any other sound counts as impact only through the
        // `ud_sfx_impacto_` or `ud_sfx_queda_` prefix.
        return p != null ? p.noImpacto() : id.startsWith("ud_sfx_impacto_") || id.startsWith("ud_sfx_queda_");
    }

    /** Volume base do som (1.0 fora da tabela). */
    public static float base(String nome) {
        Padrao p = padrao(nome);
        return p == null ? 1F : p.base();
    }

    /**
     * Ticks que o som precisa ser adiantado para a batida cair na cue, na {@code velocidade} dada.
     * 0 fora da tabela.
     */
    public static int adianta(String nome, double velocidade) {
        Padrao p = padrao(nome);
        // A tick is 50 ms. Example: bateMs 170 at speed 1 gives 3.4, rounded to 3 ticks; at speed
        // 2 it gives 1.7, rounded to 2.
        return p == null ? 0 : (int) Math.round(p.bateMs() / velocidade / 50.0);
    }

    /** Cue de som já adiantada para a batida, com o volume base aplicado e sem corte. */
    public static ChampionsUltimateTimeline.Cue deixa(int tick, String nome, double volume, double velocidade) {
        return deixa(tick, nome, volume, velocidade, 0);
    }

    /**
     * Cue de som já adiantada para a batida (nunca antes do tick 0). Com {@code corteExtra} > 0 o som é
     * cortado {@code corteExtra} ticks depois da batida (índice entre 2 e 126).
     */
    public static ChampionsUltimateTimeline.Cue deixa(int tick, String nome, double volume, double velocidade, int corteExtra) {
        // The advance is capped at `tick`, so the cue never lands before tick 0. Example: tick 2
        // with an advance of 3 gives a cue at 0.
        int bate = Math.min(tick, adianta(nome, velocidade));
        // The cut is stored in the cue's index. The floor of 2 matters because `corte()` reads 0
        // and 1 as "no cut". Example: beat 3 plus `corteExtra` 10 gives index 13, and anything
        // above 126 is held at 126.
        int index = corteExtra <= 0 ? 0 : Math.max(2, Math.min(126, bate + corteExtra));
        // Volume times base is clamped to [0.01, 2], and the speed doubles as pitch. The name is
        // re-prefixed, so bare and prefixed input give the same sound id.
        return new ChampionsUltimateTimeline.Cue(tick - bate, ChampionsUltimateTimeline.Kind.SOUND,
                index, "dragonminez:" + limpo(nome), 
        		(float) Math.max(0.01D, Math.min(2D, volume * base(nome))),
        		(float) velocidade);
    }

    /** Ticks de corte guardados no índice da cue (0 = sem corte). */
    public static int corte(ChampionsUltimateTimeline.Cue cue) {
        // Index 0 or 1 means no cut.
        return cue.index() >= 2 ? cue.index() : 0;
    }

    /**
     * Ticks de saída do som numa duração: som seco sai cedo (até 6 ticks), o resto a 2/3 da duração;
     * nunca menos de 3.
     */
    public static int saida(String nome, int duracao) {
        // Integer division. Example: a dry sound over 60 ticks gives min(6, 10) = 6; over 12 ticks
        // it gives 2, lifted to the floor of 3. A non-dry sound over 60 ticks gives 40.
        return Math.max(3, seca(nome)
                ? Math.min(6, duracao / 6)
                : duracao * 2 / 3);
    }

    /** Som seco: cargas, faíscas, loop de carga e batimento. */
    public static boolean seca(String nome) {
        String id = limpo(nome);
        // Any `_charge` suffix counts, whether or not the name is in the table.
        return id.endsWith("_charge") || id.equals("ki_sparks")
                || id.equals("ki_charge_loop")
                || id.equals("oozaru_heartbeat");
    }

    /** O evento de som do jogo para este nome, guardado em cache. */
    public static SoundEvent evento(String nome) {
        // The cache is keyed by the stripped name, so "x" and "dragonminez:x" share one event;
        // `computeIfAbsent` builds at most one per key.
        return EVENTOS.computeIfAbsent(limpo(nome),
                k -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", k)));
    }

    /**
     * Static fields initialise in text order, so this map is still null while the static block
     * above runs; `evento` must not be called from there.
     */
    private static final Map<String, SoundEvent> EVENTOS = new ConcurrentHashMap<>();

    /** Toca o som na posição, com o volume base aplicado. */
    public static void tocar(Level level, Player origem, BlockPos pos, String nome, float volume, float tom) {
        // Volume times base is passed on unclamped, unlike in `deixa`.
        level.m_5594_(origem, pos, evento(nome), SoundSource.PLAYERS, volume * base(nome), tom);
    }

    /** Toca o som só para o jogador, com o volume base aplicado. */
    public static void avisar(Player origem, String nome, float volume, float tom) {
        origem.m_6330_(evento(nome), SoundSource.PLAYERS, volume * base(nome), tom);
    }

    /**
     * Os sons de uma timeline que não são reconhecidos, como "id @tick som".
     */
    public static List<String> fora(ChampionsUltimateDefinition timeline) {
        List<String> fora = new ArrayList<>();
        for (ChampionsUltimateTimeline.Cue cue : timeline.timeline().cues()) {
            // Only SOUND cues are checked. The result is empty when every sound is known.
            if (cue.kind() == ChampionsUltimateTimeline.Kind.SOUND && !permitido(cue.sound()))
                fora.add(timeline.id() + " @" + cue.tick() + " " + cue.sound());
        }
        return fora;
    }
}
