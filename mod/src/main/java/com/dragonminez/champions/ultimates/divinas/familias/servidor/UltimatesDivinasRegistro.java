package com.dragonminez.champions.ultimates.divinas.familias.servidor;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.cenas.Cenas;
import com.dragonminez.champions.ultimates.divinas.diretor.exemplo.ExemplosDiretor;
import com.dragonminez.champions.ultimates.divinas.familias.EmBreve;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/**
 * Leva as ultimates divinas à prateleira do jogo: a técnica de cada cena fica registada na
 * {@link PredefinedTechniques} e a carta no {@link ChampionsUltimateAttacks}. A
 * {@link KiAttackData} deriva o resto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltimatesDivinasRegistro {

    private UltimatesDivinasRegistro() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Os números da técnica de uma ultimate, validados à entrada. */
    public record Tecnica(KiAttackData.KiType tipo, float dano, float tamanho, float velocidade,
                          int recargaS, String animacao, int pvpCastTicks, float pvpPostura) {
        public Tecnica {
            if (tipo == null || animacao == null || animacao.isBlank()) {
                throw new IllegalArgumentException("técnica incompleta");
            }
            // The accepted ranges are: dano in (0, 10], tamanho in (0, 12], velocidade in (0, 5],
            // recargaS from 1 to 600, pvpCastTicks from -1 to 200 (so -1 passes), and pvpPostura
            // in (0, 4].
            if (dano <= 0f || dano > 10f
                    || tamanho <= 0f || tamanho > 12f
                    || velocidade <= 0f || velocidade > 5f
                    || recargaS < 1 || recargaS > 600
                    || pvpCastTicks < -1 || pvpCastTicks > 200
                    || pvpPostura <= 0f || pvpPostura > 4f) {
                throw new IllegalArgumentException("técnica fora da faixa");
            }
        }
    }

    /**
     * Keeps insertion order. It is only touched inside the synchronized tecnica() and
     * registrarTudo().
     */
    private static final Map<String, Tecnica> TECNICAS = new LinkedHashMap<>();
    private static volatile boolean registrado;

    /** Substitui os números de fábrica da técnica de uma ultimate. */
    public static synchronized void tecnica(String id, Tecnica t) {
        if (id == null || t == null) {
            throw new IllegalArgumentException("técnica nula");
        }
        TECNICAS.put(id, t);
    }

    public static Tecnica padrao(ChampionsUltimateDefinition.Family familia) {
        return switch (familia) {
            case CONTRA -> new Tecnica(KiAttackData.KiType.SMALL_BALL, 2.50f, 1.00f, 1.25f, 20,
                    "ki.dragon_ultimate", 20, 1.35f);
            case ATRASO -> new Tecnica(KiAttackData.KiType.SMALL_BALL, 2.61f, 1.00f, 1.25f, 20,
                    "ki.dragon_ultimate", 20, 1.35f);
            case CAMPO -> new Tecnica(KiAttackData.KiType.GIANT_BALL, 2.39f, 2.40f, 0.50f, 20,
                    "ki.large_ball", 24, 1.25f);
            case CAPTURA -> new Tecnica(KiAttackData.KiType.MEDIUM_BALL, 2.56f, 1.20f, 1.25f, 20,
                    "ki.bigbang", 24, 1.25f);
            // Any other family throws. Inside registrarTudo this loses only that one scene.
            default -> throw new IllegalArgumentException("família de hoje: " + familia);
        };
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration must finish before semCena() runs, because semCena() reads isUltimate to
        // decide what is missing.
        event.enqueueWork(() -> {
            registrarTudo();
            EmBreve.semCena(semCena());
        });
    }

    /** As ultimates cuja técnica não ficou registada como ultimate (sem cena no jar). */
    static List<String> semCena() {
        List<String> mudas = new ArrayList<>();
        for (UltimatesDivinas.Ultimate u : UltimatesDivinas.comNormais()) {
            if (!ChampionsUltimateAttacks.isUltimate(u.tecnica())) {
                mudas.add(u.no());
            }
        }
        // mais de metade de fora é erro de carga: não se marca nada como "em breve"
        if (mudas.size() > UltimatesDivinas.comNormais().size() / 2) {
            LOG.error("[UltimatesDivinas] {} cena(s) de fora: erro de carga, nada fica em breve",
                    mudas.size());
            return List.of();
        }
        if (!mudas.isEmpty()) {
            LOG.info("[UltimatesDivinas] em breve (sem cena no jar): {}", mudas);
        }
        return mudas;
    }

    /** Regista cenas e ganchos e, por cena, a técnica e a carta. Devolve quantos registos novos
     *  fez; o que já existe não se sobrepõe. */
    public static synchronized int registrarTudo() {
        int novos = 0;
        Cenas.registrar();
        ExemplosDiretor.noJogo();
        for (CenaDivina divina : CenasDivinas.todas()) {
            ChampionsUltimateDefinition def = divina.definicao();
            try {
                // A technique already in the registry is left as it is. So a tecnica() override
                // only takes effect for ids that have not been registered yet.
                if (!PredefinedTechniques.REGISTRY.containsKey(def.id())) {
                    Tecnica t = TECNICAS.get(def.id());
                    PredefinedTechniques.REGISTRY.put(def.id(), dados(def,
                            t != null ? t : padrao(def.family())));
                    novos++;
                }
                if (!ChampionsUltimateAttacks.isUltimate(def.id())) {
                    ChampionsUltimateAttacks.register(def);
                    novos++;
                }
            } catch (RuntimeException e) {
                // uma cena com falha não impede as outras
                LOG.error("[UltimatesDivinas] {} não entrou: {}", def.id(), e.toString());
            }
        }
        // The flag is set even when some scenes failed; the failures only appear in the log.
        registrado = true;
        LOG.info("[UltimatesDivinas] {} cena(s) prontas ({} registro(s) novo(s))",
                CenasDivinas.todas().size(), novos);
        return novos;
    }

    public static boolean registrado() {
        return registrado;
    }

    /**
     * If the definition's profile is not a DivinaVisuals, this cast throws ClassCastException.
     * registrarTudo catches it, so only that scene is left out.
     */
    static KiAttackData dados(ChampionsUltimateDefinition def, Tecnica t) {
        ChampionsUltimateDefinition.DivinaVisuals visual =
                (ChampionsUltimateDefinition.DivinaVisuals) def.profile();
        KiAttackData d = new KiAttackData();
        d.setId(def.id());
        d.setName("technique.dragonminez." + def.id());
        d.setAuthor("Champions");
        d.setKiType(t.tipo());
        d.setUtility(KiAttackData.Utility.DAMAGE);
        d.setDamageMultiplier(t.dano());
        d.setColorInterior(visual.coreColor());
        d.setColorExterior(visual.borderColor());
        d.setSize(t.tamanho());
        d.setSpeed(t.velocidade());
        d.setArmorPenetration(0);
        d.getAllowedRaces().add("ALL");
        d.setAnimation(t.animacao());
        // The cast time is fixed at 100 whatever the Tecnica says. Only the PvP cast ticks come
        // from the Tecnica.
        d.setCastTime(100);
        d.setCooldown(t.recargaS());
        d.setPvpCastTicks(t.pvpCastTicks());
        d.setPvpIncomingPostureMultiplier(t.pvpPostura());
        // This must run after every setter above, so the derived values see the final numbers.
        d.calculateDerivedValues();
        return d;
    }
}
