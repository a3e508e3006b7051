/*
 * Registers one GameTest that checks the v4 dragao settings from three sides. First it normalizes
 * a fresh AmV4DragaoConfig. Then it drives "amanhecerv4 dragao" through the server's command
 * dispatcher. Finally it reads the JSON from AmV4Dragao.estado and the AmV4Dragao.status line. The
 * command edits the shared config from AmV4Dragao.cfg(), so the test saves nine of its fields
 * first and writes them back in finally. It ends by checking the AmShow dragao data when
 * AmDragaoDados.de returns any.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmDragaoDados;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Dragao;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4DragaoConfig;
import com.google.gson.JsonObject;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests do drag\u00e3o do v4 — as chaves, o comando e o ESTADO.
 */
@GameTestHolder(AmV4DragaoGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmV4DragaoGameTests {

    static final String NS = "dragonminez_amanhecer";

    private AmV4DragaoGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(AmV4DragaoGameTests.class);
    }

    /**
     * As chaves, o comando e o ESTADO. O drag\u00e3o nasce polido.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_dragao", timeoutTicks = 100)
    public static void v4DragaoChavesEComando(GameTestHelper h) {
        AmV4DragaoConfig c = AmV4Dragao.cfg();
        // Saves nine fields of the live config, so the command edits below don't outlast the test.
        String modo = c.modo; boolean ativo = c.ativo; boolean red = c.reduzido;
        boolean fitas = c.fitas; boolean fx = c.fx; boolean cont = c.contorno; boolean tex = c.textura;
        boolean pol = c.polimento; int teto = c.teto;
        try {
            // normaliza\u00e7\u00e3o
            AmV4DragaoConfig n = new AmV4DragaoConfig();
            // " ALMAS " must trim and lower-case to "almas". An unknown mode such as "qualquer"
            // then falls back to "polido".
            n.modo = " ALMAS ";
            n.normalizar();
            h.m_246336_("almas".equals(n.modo), "o modo almas n\u00e3o normalizou: " + n.modo);
            n.modo = "qualquer";
            n.normalizar();
            h.m_246336_("polido".equals(n.modo), "um modo desconhecido n\u00e3o voltou ao polido: " + n.modo);
            h.m_246336_("polido".equals(new AmV4DragaoConfig().modo), "o padr\u00e3o n\u00e3o \u00e9 o polido");
            h.m_246336_(new AmV4DragaoConfig().polimento && new AmV4DragaoConfig().teto == 0,
                    "o polimento n\u00e3o nasceu ligado ou o teto n\u00e3o nasceu 0");
            // A negative teto such as -5 is raised to 0.
            n.teto = -5;
            n.normalizar();
            h.m_246336_(n.teto == 0, "o teto negativo n\u00e3o voltou a 0: " + n.teto);

            // o comando, de ponta a ponta
            MinecraftServer s = h.m_177100_().m_7654_();
            CommandSourceStack src = s.m_129893_().m_81325_(4).m_81324_();
            // Known starting values make each command's change visible. r1 only feeds the failure
            // message.
            c.modo = "polido";
            c.fitas = true;
            int r1 = s.m_129892_().m_230957_(src, "amanhecerv4 dragao modo almas");
            h.m_246336_("almas".equals(AmV4Dragao.cfg().modo), "o comando n\u00e3o p\u00f4s as Almas (resultado " + r1 + ")");
            s.m_129892_().m_230957_(src, "amanhecerv4 dragao fitas false");
            h.m_246336_(!AmV4Dragao.cfg().fitas, "o comando n\u00e3o desligou as fitas");
            s.m_129892_().m_230957_(src, "amanhecerv4 dragao contorno false");
            h.m_246336_(!AmV4Dragao.cfg().contorno, "o comando n\u00e3o desligou o contorno");
            // Same for polimento and teto: they start at true and 0, and the commands must turn
            // them into false and 900.
            c.polimento = true;
            c.teto = 0;
            s.m_129892_().m_230957_(src, "amanhecerv4 dragao polimento false");
            h.m_246336_(!AmV4Dragao.cfg().polimento, "o comando n\u00e3o desligou o polimento");
            s.m_129892_().m_230957_(src, "amanhecerv4 dragao teto 900");
            h.m_246336_(AmV4Dragao.cfg().teto == 900, "o comando n\u00e3o p\u00f4s o teto: " + AmV4Dragao.cfg().teto);

            JsonObject x = new JsonObject();
            AmV4Dragao.estado(x);
            // d is null when the field is missing, and the assertion just below fails before d is
            // used.
            JsonObject d = x.has("dragao") ? x.getAsJsonObject("dragao") : null;
            h.m_246336_(d != null, "o ESTADO sem o campo dragao");
            h.m_246336_("almas".equals(d.get("modo").getAsString()), "o ESTADO n\u00e3o levou o modo almas");
            // The state uses short keys: cont for contorno and pol for polimento. fx is not sent
            // by any command here.
            h.m_246336_(!d.get("fitas").getAsBoolean() && !d.get("cont").getAsBoolean()
                            && d.get("fx").getAsBoolean(),
                    "o ESTADO n\u00e3o levou as chaves: " + d);
            h.m_246336_(!d.get("pol").getAsBoolean() && d.get("teto").getAsInt() == 900,
                    "o ESTADO n\u00e3o levou o polimento desligado e o teto: " + d);
            // The status line must show polimento=false, teto=900, modo=almas and fitas=false.
            h.m_246336_(AmV4Dragao.status().contains("polimento=false") && AmV4Dragao.status().contains("teto=900"),
                    "a linha do status sem o polimento: " + AmV4Dragao.status());
            h.m_246336_(AmV4Dragao.status().contains("modo=almas") && AmV4Dragao.status().contains("fitas=false"),
                    "a linha do status: " + AmV4Dragao.status());

            // Switching back to polido through the command checks the reverse path.
            s.m_129892_().m_230957_(src, "amanhecerv4 dragao modo polido");
            h.m_246336_("polido".equals(AmV4Dragao.cfg().modo), "o comando n\u00e3o voltou ao polido");

            // os dados do drag\u00e3o no show
            AmShow S = AmShow.get();
            AmDragaoDados D = AmDragaoDados.de(S);
            // Without show data the body check is skipped. Otherwise polido's corpo must exceed
            // 300 and almas' must exceed 500.
            if (D != null) {
                h.m_246336_(D.polido().corpo > 300 && D.almas().corpo > 500,
                        "o drag\u00e3o do show com o corpo errado");
            }
        } finally {
            // Restores all nine saved fields, including ativo, reduzido and textura, which no
            // command here touched.
            c.modo = modo; c.ativo = ativo; c.reduzido = red; c.fitas = fitas;
            c.fx = fx; c.contorno = cont; c.textura = tex; c.polimento = pol; c.teto = teto;
        }
        // Runs only after finally has restored the config.
        h.m_177412_();
    }
}
