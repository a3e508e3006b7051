/*
 * Pure math for on-screen effects, with no rendering calls, and no state shared between calls.
 * subida and inicio scan the keyframes of an AmShow.Curva to find threshold crossings; cruzaSeg
 * bisects one segment, evaluated through segmento and AmMotor.ease. The per-effect functions take
 * an age (idade) and a duration and return either scalars or positional arrays whose slot order
 * callers must match. Other helpers build the effect math from smoothstep (ss) and eout, resolve
 * names to curtain types, colours and durations, derive hash seeds, and format numbers the way
 * JavaScript prints them.
 */
package com.dragonminez.champions.colheita.amanhecer;

import java.math.BigDecimal;

/**
 * Contas puras (sem Minecraft/GL) de "vida na tela": idades de eventos e
 * matemática de efeitos (ouro, barra que cede, raio preso, floco colando,
 * textos gravados).
 */
public final class AmTelaCalc {

  private AmTelaCalc() {
  }

  /**
   * Returns the time of the latest upward crossing of limiar at or before t. It returns NaN for a
   * null or empty curve, or when a downward crossing has fully ended by t. The scan stops at the
   * first keyframe past t, so later segments never count.
   */
  public static double subida(AmShow.Curva k, double t, double limiar) {
    if (k == null || k.n() == 0) {
      return Double.NaN;
    }
    // A curve whose first value already meets the threshold counts as risen at its first keyframe.
    double ultima = (k.v[0] >= limiar) ? k.t[0] : Double.NaN;
    for (int i = 0; i + 1 < k.n(); i++) {
      if (k.t[i] > t) {
        break;
      }
      if (k.v[i] < limiar && k.v[i + 1] >= limiar) {
        double x = cruzaSeg(k, i, limiar);
        if (x <= t) {
          ultima = x;
        }
      } else if (k.v[i] >= limiar && k.v[i + 1] < limiar && k.t[i + 1] <= t) {
        ultima = Double.NaN;
      }
    }
    return ultima;
  }

  /**
   * Finds the first segment that rises from near zero (at most 0.001) to above it. Easing code 6
   * is treated as a step to the segment end, matching cruzaSeg.
   */
  public static double inicio(AmShow.Curva k) {
    if (k == null) {
      return Double.NaN;
    }
    for (int i = 0; i + 1 < k.n(); i++) {
      if (k.v[i] <= 0.001 && k.v[i + 1] > 0.001) {
        return (k.e[i] == 6) ? k.t[i + 1] : k.t[i];
      }
    }
    return Double.NaN;
  }

  static double segmento(AmShow.Curva k, int i, double m) {
    double h = k.t[i + 1] - k.t[i];
    // A zero-length segment returns its end value, which avoids dividing by h.
    double a = (h <= 1e-9) ? 1.0 : AmMotor.ease(k.e[i], (m - k.t[i]) / h);
    return k.v[i] + (k.v[i + 1] - k.v[i]) * a;
  }

  static double cruzaSeg(AmShow.Curva k, int i, double limiar) {
    if (k.e[i] == 6) {
      return k.t[i + 1];
    }
    double lo = k.t[i];
    double hi = k.t[i + 1];
    // Thirty halvings narrow the bracket by a factor of 2^30, about 1e-9 of the segment length.
    // Returning hi keeps the result on the side where the value is at or above limiar.
    for (int it = 0; it < 30; it++) {
      double m = (lo + hi) * 0.5;
      if (segmento(k, i, m) >= limiar) {
        hi = m;
      } else {
        lo = m;
      }
    }
    return hi;
  }

  public static double clamp(double v, double a, double b) {
    return v < a ? a : (v > b ? b : v);
  }

  /**
   * Smoothstep 3u²−2u³ on a clamped input, so ss(0.5)=0.5 and the ends have zero slope.
   */
  public static double ss(double u) {
    u = clamp(u, 0, 1);
    return u * u * (3 - 2 * u);
  }

  public static double platoCortina(String tipo) {
    if (tipo == null) {
      return 1.1;
    }
    return switch (tipo) {
      case "gelo" -> 1.12;
      case "luz" -> 1.10;
      case "portal" -> 1.10;
      case "almas" -> 1.14;
      default -> 1.10;
    };
  }

  public static double cobertura(double u, String tipo) {
    // Rises over the first half of u and falls over the second. The plateau factor pushes it past
    // 1 near the middle, and the clamp holds it there. For example, u=0.45 gives ss(0.9)=0.972,
    // times 1.10 is 1.069, clamped to 1.
    double k = (u < 0.5) ? ss(u / 0.5) : ss((1 - u) / 0.5);
    return clamp(k * platoCortina(tipo), 0, 1);
  }

  /**
   * "gelo", unknown names and null all share code 0.
   */
  public static int tipoCortina(String t) {
    if (t == null) {
      return 0;
    }
    return switch (t) {
      case "portal" -> 1;
      case "almas" -> 2;
      case "luz" -> 3;
      default -> 0;
    };
  }

  public static int corCortina(String t) {
    if (t == null) {
      return 0xFFB347;
    }
    return switch (t) {
      case "gelo" -> 0x9FD4FF;
      case "chicote" -> 0xFFFFFF;
      case "almas" -> 0x5FE0D8;
      default -> 0xFFB347;
    };
  }

  public static final String[] TR_TIPOS = {"portal", "almas", "luz", "gelo", "chicote", "atravessa", "jogador"};

  /**
   * A null tipo matches nothing and falls through to nova, which also returns false.
   */
  public static boolean ehTransicao(String tipo) {
    if ("transicao".equals(tipo)) {
      return true;
    }
    for (String x : TR_TIPOS) {
      if (x.equals(tipo)) {
        return true;
      }
    }
    // as novas também valem como transição
    return nova(tipo);
  }

  public static double chicote(double u) {
    double s = Math.sin(Math.PI * clamp(u, 0, 1));
    return 0.12 * s * s;
  }

  public static double flash(double u, double forca) {
    // Rises with smoothstep over the first 12% of u, then decays by a power of 2.2, reaching zero
    // at u=1.
    double k = (u < 0.12) ? ss(u / 0.12) : Math.pow(Math.max(0, 1 - (u - 0.12) / 0.88), 2.2);
    return k * forca;
  }

  public static double congK(double desde) {
    // Zero before the event; afterwards e^(−5·desde), so desde=0.2 gives about 0.368.
    return (desde < 0) ? 0 : Math.exp(-desde * 5.0);
  }

  public static double olhos(double desdeVisao) {
    // Ramps from 0 at desdeVisao=13.4 to 1 at 16.0.
    return ss((desdeVisao - 13.4) / 2.6);
  }

  public static double pulsoOlhos(double o) {
    // Peaks at 1 when o=0.5 and is 0 at o=0 and o=1.
    return 4 * o * (1 - o);
  }

  /**
   * Returns [x, y, size, alpha, stuck flag] or null. During the 1.4 before t0Gelo the flake eases
   * from (0.755, 1.05) to (0.655, 0.63). After that it holds there for 1.25 and fades out over the
   * last 0.45.
   */
  public static double[] floco(double t, double t0Gelo) {
    if (Double.isNaN(t0Gelo)) {
      return null;
    }
    double s = (t - (t0Gelo - 1.4)) / 1.4;
    double fx = 0.655, fy = 0.63;
    if (s > 0 && s < 1) {
      double e = eout(s);
      return new double[]{fx + 0.10 * (1 - e) + 0.012 * Math.sin(s * 9), fy + 0.42 * (1 - e),
          0.012 + 0.05 * s * s, ss(s / 0.2), 0};
    }
    // Here q equals t − t0Gelo, so the fade starts at q=0.8 and reaches zero at q=1.25.
    if (s >= 1 && (s - 1) * 1.4 < 1.25) {
      double q = (s - 1) * 1.4;
      return new double[]{fx, fy, 0.046, 1 - ss(Math.max(0, q - 0.8) / 0.45), 1};
    }
    return null;
  }

  public static double eout(double u) {
    u = clamp(u, 0, 1);
    return 1 - (1 - u) * (1 - u) * (1 - u);
  }

  public static double raioPreto(double preto) {
    // Goes from 1.15 at preto=0 to −0.10 once preto reaches 0.8.
    return 1.15 + -1.25 * ss(preto / 0.8);
  }

  public static double[] textoGravado(double idade, double dur) {
    return textoGravado(idade, dur, 0);
  }

  public static double[] textoGravado(double idade, double dur, double grava) {
    // Returns [reveal progress, alpha]. Reveal takes grava, or 2.2 when grava is not positive.
    // Alpha fades in over 0.25 or 0.4 and fades out over the last 0.6 of d. A non-positive dur
    // falls back to 6.
    double d = (dur > 0) ? dur : 6.0;
    boolean g = grava > 0;
    return new double[]{clamp(idade / (g ? grava : 2.2), 0, 1),
        ss(idade / (g ? 0.25 : 0.4)) * ss((d - idade) / 0.6)};
  }

  public static double durPadrao(String t) {
    return "rasgo".equals(t) ? 0.6 : "tinta".equals(t) ? 0.3 : 0.4;
  }

  /**
   * Extra time after its duration that a nova transition stays valid in transicaoValida.
   */
  public static double cauda(String t) {
    if (t == null) {
      return 0;
    }
    return switch (t) {
      case "smash" -> 0.90;
      case "rasgo" -> 0.75;
      case "vidro" -> 1.90;
      case "tinta" -> 0.45;
      case "zoom" -> 0.35;
      default -> 0;
    };
  }

  public static int corPadrao(String t) {
    if (t == null) {
      return 0xFFB347;
    }
    return switch (t) {
      case "smash" -> 0xFFB347;
      case "rasgo" -> 0xB46CFF;
      case "vidro" -> 0xFFD36A;
      case "tinta" -> 0xFFC857;
      case "zoom" -> 0xFFD36A;
      default -> 0xFFB347;
    };
  }

  public static int corEv(String s, int padrao) {
    return "ouro".equals(s) ? 0xFFC857 : ("violeta".equals(s) ? 0xB46CFF : cor(s, padrao));
  }

  /** Lê uma cor hexadecimal ("#RRGGBB" ou "RRGGBB"); devolve o padrão se vazia ou inválida. */
  public static int cor(String s, int padrao) {
    if (s != null && !s.isEmpty()) {
      try {
        // Integer.parseInt throws on values beyond int range, such as eight hex digits above
        // 7FFFFFFF, and those yield padrao.
        return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF;
      } catch (NumberFormatException e) {
        return padrao;
      }
    }
    return padrao;
  }

  /**
   * s is the time relative to the midpoint d/2. Before the midpoint, lens, radial and aberration
   * build quadratically. After it, the lens rings and decays, a shock ring expands toward radius
   * 1.30, and a decaying shake runs.
   */
  public static double[] smash(double idade, double d, double forca) {
    double s = idade - d * 0.5;
    double pre = ss(idade / (d * 0.5));
    double lente = 1, rad = 0, aberr = 0, smS = -1, smR = 0, smW = 0.08;
    double smAmp = 0, smLuz = 0, sx = 0, sy = 0;
    if (s < 0) {
      double a = pre * pre;
      lente = 1 + 0.10 * a * forca;
      rad = 0.07 * a * forca;
      aberr = 0.55 * a * forca;
    } else {
      lente = Math.max(1, 1 + 0.075 * forca * Math.exp(-s * 7) * Math.cos(s * 19));
      smS = s;
      smR = 1.30 * (1 - Math.exp(-s * 4.2));
      smW = 0.06 + 0.12 * s;
      smAmp = 0.05 * forca * Math.exp(-s * 2.6) * ss(s / 0.025);
      smLuz = Math.exp(-s * 2.8) * forca;
      aberr = 1.6 * forca * Math.exp(-s * 5);
      rad = 0.03 * forca * Math.exp(-s * 9);
      double sk = 0.0075 * forca * Math.exp(-s * 9);
      sx = sk * Math.sin(s * 83 + 1.3);
      sy = sk * Math.cos(s * 71);
    }
    // ki is 0 until 0.020 before the midpoint and 1 until 0.055 after it, then fades out over
    // 0.075.
    double ki = (s < -0.020) ? 0 : (s < 0.055 ? 1 : 1 - ss((s - 0.055) / 0.075));
    // Slots: lens, radial, aberration, ring start (−1 before impact), ring radius, width,
    // amplitude, light, shake x, shake y, ki, and an unclamped progress counted from 0.020 before
    // impact in units of 0.13.
    return new double[]{lente, rad, aberr, smS, smR, smW, smAmp, smLuz, sx, sy, ki, Math.max(0, s + 0.020) / 0.13};
  }

  /**
   * Before the midpoint the first slot builds cubically to 1+0.85·forca. After the midpoint the
   * shapes restart from q=1, scaled 0.65 and 0.07, and decay over d/2+0.30.
   */
  public static double[] zoom(double idade, double d, double forca) {
    double s = idade - d * 0.5;
    if (s < 0) {
      double u = idade / (d * 0.5);
      double e3 = u * u * u;
      return new double[]{1 + 0.85 * e3 * forca, (0.012 + 0.07 * u * u) * forca, ss(u) * forca,
          idade * 2.5, 0.9 * e3};
    }
    double q = 1 - eout(s / (d * 0.5 + 0.30));
    double q2 = q * q;
    return new double[]{1 + 0.65 * q2 * forca, 0.07 * q2 * forca, q * forca, idade * 2.5, 0.9 * q2};
  }

  /**
   * Returns [s, opening, spread, decay]. Opening smooths to 1 by the midpoint. Spread grows to 2.6
   * with exponent 1.75 over d/2+0.55. Decay is e^(−1.6s).
   */
  public static double[] rasgo(double idade, double d) {
    double s = idade - d * 0.5;
    return new double[]{s, (s < 0) ? ss(idade / (d * 0.5)) : 1.0,
        (s < 0) ? 0.0 : 2.6 * Math.pow(clamp(s / (d * 0.5 + 0.55), 0, 1), 1.75),
        (s < 0) ? 1.0 : Math.exp(-s * 1.6)};
  }

  /**
   * Fades linearly from 0.8 to 0 over the first 0.12 after the midpoint.
   */
  public static double rasgoAberr(double s) {
    return (s >= 0 && s < 0.12) ? 0.8 * (1 - s / 0.12) : 0;
  }

  public static double[] vidro(double idade, double d) {
    double s = idade - d * 0.5;
    // The second slot builds to 1.25 before the midpoint, then holds at 2.0.
    return new double[]{s, (s < 0) ? 1.25 * ss(idade / (d * 0.5)) : 2.0};
  }

  public static double vidroAberr(double s) {
    return (s >= 0 && s < 0.10) ? 1.0 * (1 - s / 0.10) : 0;
  }

  /**
   * Active only for s in [−0.04, 0.42]. The second slot fills over 0.14, and the third starts at
   * s=0.10 and completes over 0.30.
   */
  public static double[] tinta(double s) {
    if (s < -0.04 || s > 0.42) {
      return null;
    }
    return new double[]{1, clamp((s + 0.04) / 0.14, 0, 1), (s > 0.10) ? ss((s - 0.10) / 0.30) : 0};
  }

  public static double florescer(double idade, double dur, double entra, double sai, double forca) {
    double e = dur * entra;
    double sa = dur * sai;
    // entra and sai are fractions of dur; with dur=4 and both 0.25, the value fades in over the
    // first second and out over the last.
    return ss(idade / e) * (1 - ss((idade - (dur - sa)) / sa)) * forca;
  }

  /**
   * Takes the strongest pulse already begun. Each pulse rises over ataque and decays at rate k,
   * while future pulse times are skipped.
   */
  public static double pulso(double idade, double[] pulsos, double k, double ataque) {
    double m = 0;
    if (pulsos != null) {
      for (double p : pulsos) {
        if (idade >= p) {
          m = Math.max(m, Math.exp(-(idade - p) * k) * ss((idade - p) / ataque));
        }
      }
    }
    return m;
  }

  /**
   * Returns [intensity, veil]. Intensity rises over ataque, then falls with exponent 1.5 to zero
   * at dur. The veil fades in over 0.6 and out over the final 1.6.
   */
  public static double[] ouro(double idade, double dur, double ataque, double forca) {
    double k = ((idade < ataque) ? ss(idade / ataque)
        : Math.pow(1 - clamp((idade - ataque) / (dur - ataque), 0, 1), 1.5)) * forca;
    return new double[]{k, ss(idade / 0.6) * (1 - ss((idade - dur + 0.8) / 0.8))};
  }

  /**
   * Returns [fade, time since t0 or −1, flash]. The flash snaps on within 0.035, settles toward
   * 25%, and leaves over the last 1.2 of dur.
   */
  public static double[] apagao(double idade, double dur, double t0) {
    double ap = ss(idade / 0.6) * (1 - ss((idade - dur + 0.8) / 0.8));
    double s0 = idade - t0;
    if (s0 < 0) {
      return new double[]{ap, -1, 0};
    }
    return new double[]{ap, s0,
        ss(s0 / 0.035) * (0.25 + 0.75 * Math.exp(-s0 * 1.6)) * (1 - ss((idade - dur + 0.6) / 0.6))};
  }

  public static final String[] TR_NOVAS = {"smash", "zoom", "rasgo", "vidro", "tinta"};

  public static boolean nova(String t) {
    return "smash".equals(t) || "zoom".equals(t) || "rasgo".equals(t) || "vidro".equals(t) || "tinta".equals(t);
  }

  /**
   * Nova types live for durNova plus cauda; "vidro" with dur 0 lasts 0.4+1.9=2.3. Others use dur,
   * floored at 0.001.
   */
  public static boolean transicaoValida(String t, double idade, double dur) {
    if (nova(t)) {
      return idade < durNova(t, dur) + cauda(t);
    }
    return idade < Math.max(dur, 0.001);
  }

  public static double durNova(String t, double dur) {
    return (dur > 0) ? dur : durPadrao(t);
  }

  /** Hash FNV-1a de 32 bits, devolvido sem sinal. */
  public static long strHash(String s) {
    // FNV-1a offset basis and prime. The int multiply wraps on overflow, and the mask returns the
    // 32 bits unsigned.
    int h = -2128831035;
    for (int i = 0; i < s.length(); i++) {
      h ^= s.charAt(i);
      h *= 16777619;
    }
    return h & 0xFFFFFFFFL;
  }

  public static long semente(String bloco, String tTexto) {
    // The "|" keeps ("a","bc") apart from ("ab","c"), and the modulo gives seeds 0–996.
    return strHash(bloco + "|" + tTexto) % 997L;
  }

  /**
   * Returns null, not the input, when there is no trailing ellipsis, so callers can tell the two
   * cases apart.
   */
  public static String semReticencias(String s) {
    if (s == null) {
      return null;
    }
    if (s.endsWith("…")) {
      return s.substring(0, s.length() - 1);
    }
    if (s.endsWith("...")) {
      return s.substring(0, s.length() - 3);
    }
    return null;
  }

  public static float[] corLin(int rgb) {
    // Converts sRGB channels to linear, then divides by the largest so the brightest becomes 1.
    // For 0xFFB347 that is about (1, 0.451, 0.063). The 1e-4 floor returns zeros for black instead
    // of dividing by zero.
    double r = lin(((rgb >> 16) & 255) / 255.0), g = lin(((rgb >> 8) & 255) / 255.0), b = lin((rgb & 255) / 255.0);
    double m = Math.max(1e-4, Math.max(r, Math.max(g, b)));
    return new float[]{(float) (r / m), (float) (g / m), (float) (b / m)};
  }

  public static double lin(double c) {
    return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }

  public static final double RESPIRO_P = 5.454545454545454;

  public static double respFase(double t) {
    // The second modulo keeps the phase in [0,1) for negative t. The curve rises over the first
    // 16%, then decays at rate 4.2.
    double f = ((t / RESPIRO_P) % 1.0 + 1.0) % 1.0;
    return (f < 0.16) ? ss(f / 0.16) : Math.exp(-(f - 0.16) * 4.2);
  }

  /**
   * a is age over duration. At nivel≥2 the curve dips to 0.3 by a=0.85, rebounds to 0.8, then
   * fades out by a=1.8. Lower levels dip to 0.45 by a=0.85 and fade out by a=1.6.
   */
  public static double curvaImpacto(double idade, double d, double nivel) {
    double a = idade / d;
    if (nivel >= 2) {
      return (a < 0.45) ? 1 : (a < 0.65) ? 1 - 0.7 * ss((a - 0.45) / 0.2)
          : (a < 0.85) ? 0.3 + 0.5 * ss((a - 0.65) / 0.2) : 0.8 * (1 - ss((a - 0.85) / 0.95));
    }
    return (a < 0.55) ? 1 : (a < 0.85) ? 1 - 0.55 * ss((a - 0.55) / 0.3) : 0.45 * (1 - ss((a - 0.85) / 0.75));
  }

  /** Formata o número como o Number.toString do JavaScript. */
  public static String numJs(double v) {
    if (Double.isNaN(v)) {
      return "NaN";
    }
    if (Double.isInfinite(v)) {
      return v > 0.0 ? "Infinity" : "-Infinity";
    }
    if (v == 0.0) {
      return "0";
    }
    double a = Math.abs(v);
    if (a >= 1e-6 && a < 1e21) {
      // Going through Double.toString rather than new BigDecimal(v) avoids the exact binary
      // expansion, so 0.1 prints as "0.1".
      return new BigDecimal(Double.toString(v)).stripTrailingZeros().toPlainString();
    }
    BigDecimal x = new BigDecimal(Double.toString(v)).stripTrailingZeros();
    String m = x.unscaledValue().abs().toString();
    // Example: 1.5e-7 strips to unscaled 15 with scale 8, so exp=2−1−8=−7, giving "1.5e-7".
    int exp = m.length() - 1 - x.scale();
    String mant = m.length() > 1 ? m.charAt(0) + "." + m.substring(1) : m;
    return (v < 0.0 ? "-" : "") + mant + "e" + (exp >= 0 ? "+" : "") + exp;
  }
}
