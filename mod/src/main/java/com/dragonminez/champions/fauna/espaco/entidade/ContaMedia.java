package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.bosses.comum.BossesRegras;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.comum.TipoGolpe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conta quem bateu no corpo, e quanto, para a media que paga a participacao.
 *
 * Cada golpe vira um golpe normalizado pela curva do BossesRegras.
 */
public final class ContaMedia {

    public final ContaGolpes conta = new ContaGolpes();
    private final Map<String, Long> ultimo = new HashMap<>();

    public ContaMedia() {
        // Read once here, so a later ConfigCorpo.carregar() does not change the minimums of an
        // existing ContaMedia. pausaMaxMs and golpesCheio are read again on every use.
        conta.minimoNoBoss = ConfigCorpo.num("conta.minimoGolpes");
        conta.minimoAtivoMs = ConfigCorpo.ms("conta.minimoAtivoMs");
    }

    /** O teto da curva: 12 no ULTIMATE, 3 no resto. */
    public static double teto(TipoGolpe tipo) {
        return tipo == TipoGolpe.ULTIMATE ? 12.0 : 3.0;
    }

    /**
     * Conta um golpe pela curva.
     *
     * @return o quanto valeu (0 se a conta falta ou o golpe nao vale nada)
     */
    public double golpe(String contaId, String nome, BigDecimal bruto, BigDecimal regua,
                        TipoGolpe tipo, long agoraMs) {
        if (contaId == null || contaId.isEmpty()) return 0;
        double g = BossesRegras.golpe(bruto, regua, teto(tipo));
        // A hit worth nothing also adds no fighting time, because ativo() only runs after this
        // check.
        if (g <= 0) return 0;
        ativo(contaId, agoraMs);
        double valeu = conta.golpe(contaId, "boss", g, agoraMs);
        ContaGolpes.Parte p = conta.parte(contaId);
        if (nome != null && !nome.isEmpty()) p.nome = nome;
        return valeu;
    }

    /**
     * Conta um numero ja normalizado de golpes, sem passar pela curva. Pode vir fracionado.
     */
    public double golpeDireto(String contaId, String nome, double golpes, long agoraMs) {
        // !(golpes > 0) also turns away NaN.
        if (contaId == null || contaId.isEmpty() || !(golpes > 0)) return 0;
        ativo(contaId, agoraMs);
        double valeu = conta.golpe(contaId, "boss", golpes, agoraMs);
        if (nome != null && !nome.isEmpty()) conta.parte(contaId).nome = nome;
        return valeu;
    }

    /** Acompanha o tempo lutando (pausa grande entre os golpes nao soma). */
    void ativo(String contaId, long agoraMs) {
        // An account's first hit only records its time. With pausaMaxMs 15000, hits at 0, 10000
        // and 40000 add 10000 ms, and the 30000 ms gap adds nothing. A timestamp earlier than the
        // last one adds nothing but still replaces it.
        Long antes = ultimo.put(contaId, agoraMs);
        ContaGolpes.Parte p = conta.parte(contaId);
        if (antes != null) {
            long d = agoraMs - antes;
            if (d > 0 && d <= ConfigCorpo.ms("conta.pausaMaxMs")) p.ativoMs += d;
        }
    }

    /** Quem recebe, e quanto vale a participacao de cada um (0..1). */
    public record Parte(String conta, String nome, double golpes, long ativoMs,
                        boolean recebe, double eficacia) {}

    public List<Parte> partes() {
        List<Parte> out = new ArrayList<>();
        // The floor of 1 keeps the division below finite. With cheio 25, 10 hits give eficacia
        // 0.4, and 30 hits are capped at 1.0.
        double cheio = Math.max(1.0, ConfigCorpo.num("conta.golpesCheio"));
        for (ContaGolpes.Parte p : conta.todas()) {
            // Both minimums are inclusive, and both must be met.
            boolean recebe = p.golpesNoBoss >= conta.minimoNoBoss && p.ativoMs >= conta.minimoAtivoMs;
            out.add(new Parte(p.conta, p.nome, p.golpesNoBoss, p.ativoMs, recebe,
                    Math.min(1.0, p.golpesNoBoss / cheio)));
        }
        return out;
    }

    /** Quantos golpes uma conta deu. 0 se nunca bateu. */
    public double golpesDe(String contaId) {
        ContaGolpes.Parte p = conta.existente(contaId);
        return p == null ? 0 : p.golpesNoBoss;
    }
}
