/*
 * Game tests that spawn one fighter from a fixed catalog profile with 300 health and apply soul
 * states built as JSON, with or without a guarda table. They then check the fighter's exact
 * maximum and current health. Each test creates the fighter through guarda, applies one or more
 * states through applySoulAttributes, and asserts on BigDecimal values. Together they pin three
 * rules: the larger of table and profile wins, a later application never stacks the table again,
 * and a new guard starts full while a later update does not heal it.
 */
package com.dragonminez.champions.almas.guardioes;

import com.dragonminez.champions.npc.ChampionsCoreSoulBackend;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Testes da Tabela dos guardiões: ela parte da base do perfil, entra uma única
 * vez e não cura em atualizações posteriores.
 */
@GameTestHolder("dragonminez_almas")
@PrefixGameTestTemplate(false)
public final class GuardioesGameTests {
    /**
     * Catalog profile shared by every test; its health of 300.0 is both the floor a smaller table
     * cannot lower and the base used when no table is given.
     */
    private static final String PERFIL = "{\"name\":\"Guarda\",\"model\":\"dragonminez:geo/entity/sagas/saga_yamcha.geo.json\",\"texture\":\"dragonminez:textures/entity/sagas/saga_yamcha.png\",\"battlePower\":20,\"health\":300.0,\"kiDamage\":20.0,\"movementSpeed\":0.25,\"meleeDamage\":15.0,\"defense\":0.0,\"aiTier\":2,\"kiMoves\":\"GENERIC_KI_WAVE:70:1.0\",\"noRanged\":false}";
    /**
     * Its vida of 3000 is above the profile's 300, so GuardiaoBase picks 3000 as base health; its
     * golpe, ki and defesa values are reused in the editor call of guardaNovoComecaCheioUmaVez.
     */
    private static final String TABELA =
            "{\"vida\":3000,\"golpe\":120,\"ki\":150,\"defesa\":30}";

    /**
     * Sets every listed attribute to zero except VITALITY, embeds the profile as a string, and
     * adds the guarda key only when a table is given; null leaves the key out, the case where
     * GuardiaoBase.de keeps the profile values.
     */
    private static String estado(double vitalidade, String guarda) {
        JsonObject root = new JsonObject();
        JsonObject a = new JsonObject();
        for (String s : new String[]{"STRENGTH", "STRIKE_POWER", "RESISTANCE", "KI_POWER", "ENERGY"}) {
            a.addProperty(s, 0);
        }
        a.addProperty("VITALITY", vitalidade);
        root.add("attributes", a);
        root.addProperty("profile", PERFIL);
        root.addProperty("name", "Guarda");
        root.addProperty("level", 1);
        root.addProperty("combatEfficiency", 1.0D);
        root.add("techniques", JsonParser.parseString("[]"));
        if (guarda != null) {
            root.add("guarda", JsonParser.parseString(guarda));
        }
        return root.toString();
    }

    /**
     * Both readers return BigDecimal, so the tests use compareTo; equals would also compare scale
     * and could treat 4000 and 4000.0 as different.
     */
    private static BigDecimal maximo(ChampionsNpcFighterEntity f) {
        return ChampionsExactHealthService.maximum(f);
    }

    private static BigDecimal atual(ChampionsNpcFighterEntity f) {
        return ChampionsExactHealthService.current(f);
    }

    /**
     * Checks that creation did not return null and applies the presentation profile built from
     * PERFIL at level 1, so later soul states have a catalog base.
     */
    private static ChampionsNpcFighterEntity guarda(GameTestHelper helper) {
        ChampionsNpcFighterEntity f = (ChampionsNpcFighterEntity) ((EntityType) MainEntities.CHAMPIONS_NPC_FIGHTER.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(f != null, "Fighter creation failed");
        f.applyProfile(ChampionsCoreSoulBackend.presentationProfile(PERFIL, "Guarda", 1));
        return f;
    }

    @GameTest(templateNamespace = "dragonminez_almas", template = "empty", batch = "almas_guardioes")
    public static void tabelaSomaUmaVezSo(GameTestHelper helper) {
        ChampionsNpcFighterEntity f = guarda(helper);
        // The expected 4000 is the table's 3000 plus 1000 for 100 vitality; together with
        // semTabelaFicaComoHoje, where 10 vitality gives 100, the assertions encode 10 health per
        // vitality point.
        f.applySoulAttributes(estado(100, TABELA));
        helper.m_246336_(maximo(f).compareTo(BigDecimal.valueOf(4000)) == 0,
                "table + 100 vitality = 4000, got " + maximo(f));
        // Reaplicar o MESMO estado não acumula; reaplicar uma atualização também não.
        f.applySoulAttributes(estado(100, TABELA));
        // Moving to 101 and back to 100 checks that each state is computed from the base rather
        // than added to the previous result, so the last call must give 4000 again.
        f.applySoulAttributes(estado(101, TABELA));
        f.applySoulAttributes(estado(100, TABELA));
        helper.m_246336_(maximo(f).compareTo(BigDecimal.valueOf(4000)) == 0,
                "applying again must not accumulate, got " + maximo(f));
        f.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_almas", template = "empty", batch = "almas_guardioes")
    public static void perfilMaiorNaoEReduzido(GameTestHelper helper) {
        ChampionsNpcFighterEntity f = guarda(helper);
        // Every table value is below the profile's, so the profile values are kept; with vitality
        // 0 nothing is added and the maximum is exactly 300.
        f.applySoulAttributes(estado(0, "{\"vida\":10,\"golpe\":1,\"ki\":1,\"defesa\":0}"));
        // Uma Tabela menor que o perfil não reduz: o perfil é o piso.
        helper.m_246336_(maximo(f).compareTo(BigDecimal.valueOf(300)) == 0,
                "the catalog profile is the floor, got " + maximo(f));
        f.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_almas", template = "empty", batch = "almas_guardioes")
    public static void semTabelaFicaComoHoje(GameTestHelper helper) {
        ChampionsNpcFighterEntity f = guarda(helper);
        f.applySoulAttributes(estado(10, null));
        helper.m_246336_(maximo(f).compareTo(BigDecimal.valueOf(400)) == 0,
                "no table: 300 + 100, got " + maximo(f));
        f.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_almas", template = "empty", batch = "almas_guardioes")
    public static void guardaNovoComecaCheioUmaVez(GameTestHelper helper) {
        ChampionsNpcFighterEntity f = guarda(helper);
        // With vitality 0 the maximum is the table's 3000, so a full new guard reads 3000 current.
        f.applySoulAttributes(estado(0, TABELA));
        helper.m_246336_(atual(f).compareTo(BigDecimal.valueOf(3000)) == 0,
                "new guard starts full, got " + atual(f));
        // Baixa a vida atual para 500; uma atualização posterior deve mantê-la.
        ChampionsExactHealthService.applyNpcEditorState(f, BigDecimal.valueOf(500),
                maximo(f), BigDecimal.valueOf(120), null, BigDecimal.valueOf(150),
                BigDecimal.valueOf(30), null, null);
        // The new state differs from the first, so it is applied again, but the current value of
        // 500 set just above must stay unchanged.
        f.applySoulAttributes(estado(1, TABELA));
        helper.m_246336_(atual(f).compareTo(BigDecimal.valueOf(500)) == 0,
                "a later update must not heal, got " + atual(f));
        f.m_146870_();
        helper.m_177412_();
    }
}
