/*
 * Places compact cooldown rows in a side column up to 184 wide, with bottom sh - 36. Below 72 wide
 * it switches to a column up to 136 wide with bottom sh - 62. Rows stack upward 20 apart, at most
 * 3 are shown, and the rest count as hidden with a summary 12 above the top row. left = true uses
 * the left margin.
 */
package com.dragonminez.champions.client;

import java.util.Locale;

/** Computes where compact cooldown rows go, how many fit and how many are summarized. */
public final class CompactCooldownLayout {
    public static final int ROW_HEIGHT=17, STRIDE=20;
    private CompactCooldownLayout(){}
    public record Layout(int x, int bottom, int width, int visible, int hidden, int summaryY) {
        public int rowY(int index) { return bottom - (index + 1) * STRIDE; }
    }

    public static Layout compute(int sw, int sh, int count, boolean left) {
        int margin=8,width=Math.max(0,Math.min(184,(sw-196)/2-12));
        int bottom=Math.max(0,sh-36);
        if(width<72){width=Math.max(0,Math.min(136,sw-margin*2)); bottom=Math.max(0,sh-62);}
        int capacity=width<72?0:Math.max(0,(bottom-20)/STRIDE); int visible=Math.min(Math.max(0,count),Math.min(3,capacity)),hidden=Math.max(0,count-visible);
        return new Layout(left?margin:Math.max(0,sw-margin-width),bottom,width,visible,hidden,hidden>0&&visible>0?bottom-visible*STRIDE-12:-1);
    }

    /**
     * Rounds ticks up to whole seconds, at least 1. Example: 1250 ticks → 62.5 → 63 → "1:03"; 30
     * ticks → "2s".
     */
    public static String time(int ticks){int seconds=Math.max(1,(int)Math.ceil(Math.max(0,ticks)/20D));return seconds>=60?seconds/60+":"+String.format(Locale.ROOT,"%02d",seconds%60):seconds+"s";}
}
