/*
 * Defines keyframe curves for the attack clip's jaw and head and the mouth position they produce.
 * angles gives the raw curves and local samples them between 20 Hz frames, rotating the mouth
 * pivot. strike drives the lunge toward the viewer, and worldAnchor places a creature's mouth in
 * world coordinates.
 */
package com.dragonminez.champions.leviata;

public final class LeviataMouth {

    private LeviataMouth() {}

    public record Vector(double x,double y,double z){}
    public record Mouth(Vector anchor,double jawDeg,double innerJaw){}
    public record Strike(double radius,double y,long animationTimeMs,double attackLockBlend,Mouth mouth){}

    //* [0,3,-96] local mouth pivot in model units (1/16 block).
    public static final Vector ANCHOR_UNITS=new Vector(0.0,3.0,-96.0);

    private static double clamp(double x){return Math.max(0.0,Math.min(1.0,x));}
    /**
     * smooth is an eased 0 to 1 ramp. pulse rises over a to b and falls over b to c. backOut
     * overshoots before settling: backOut(0) = 0 and backOut(1) = 1.
     */
    private static double smooth(double x){x=clamp(x);return x*x*(3.0-2.0*x);}
    private static double pulse(double t,double a,double b,double c){return t<a?0.0:t<b?smooth((t-a)/(b-a)):1.0-smooth((t-b)/(c-b));}
    private static double backOut(double u){u=clamp(u);double k=1.9;return 1.0+(k+1.0)*Math.pow(u-1.0,3.0)+k*Math.pow(u-1.0,2.0);}
    /**
     * rotX turns about the X axis through point c; rotY turns about the vertical axis through the
     * origin.
     */
    private static Vector rotX(Vector p,Vector c,double deg){double t=Math.toRadians(deg),s=Math.sin(t),k=Math.cos(t),y=p.y-c.y,z=p.z-c.z;return new Vector(p.x,c.y+y*k-z*s,c.z+y*s+z*k);}
    private static Vector rotY(Vector p,double deg){double t=Math.toRadians(deg),s=Math.sin(t),c=Math.cos(t);return new Vector(p.x*c+p.z*s,p.y,-p.x*s+p.z*c);}

    //* [jawDeg,innerJaw,outer X angle,inner X angle,Y angle] in degrees at time t (seconds).
    static double[] angles(double t){
        // Anticipation peaks at 1.55 s, and the lunge peaks at 2.3 s and fades by 4.8 s. The jaw
        // eases from 2° to 12°, snaps open to 78° with overshoot by 1.95 s, shuts to -2° by 2.30
        // s, then settles at 3° by 3.5 s.
        double anticip=pulse(t,0.0,1.55,2.2),lunge=pulse(t,1.55,2.3,4.8),jaw,inner;
        if(t<1.55)jaw=2.0+10.0*smooth((t-0.6)/0.95);
        else if(t<1.95)jaw=12.0+66.0*backOut((t-1.55)/0.4);
        else if(t<2.30){double u=(t-1.95)/0.35;jaw=78.0-80.0*u*u;}
        else jaw=-2.0+5.0*smooth((t-2.30)/1.20);
        if(t<1.55)inner=0.0; else if(t<1.95)inner=62.0*backOut((t-1.55)/0.4);
        else if(t<2.30)inner=62.0+12.0*smooth((t-1.95)/0.35); else inner=74.0*(1.0-smooth((t-2.30)/1.5));
        return new double[]{jaw,inner,-2.0*anticip+5.0*lunge,-3.0*anticip+12.0*lunge,0.0};
    }

    //* Deterministic interpolation between 20 Hz frame boundaries.
    public static Mouth local(double seconds,double neutralization){
        // For example, 1.23 s gives f = 24.6, so frames 1.20 and 1.25 are blended at 0.6; on an
        // exact frame both samples coincide.
        double f=seconds*20.0,lo=Math.floor(f)/20.0,hi=Math.ceil(f)/20.0,blend=f-Math.floor(f);
        double[] a=angles(lo),b=angles(hi),v=new double[a.length];
        for(int i=0;i<v.length;i++)v[i]=a[i]+(b[i]-a[i])*blend;
        // A neutralization of 1 cancels every rotation, leaving the anchor at (0, 0.1875, -6)
        // blocks.
        double remain=1.0-clamp(neutralization);
        Vector zero=new Vector(0,0,0);
        // The rotations apply in this order: inner X, then Y, then outer X, each scaled by the
        // remaining weight.
        Vector p=rotX(rotY(rotX(ANCHOR_UNITS,zero,-v[3]*remain),-v[4]*remain),zero,-v[2]*remain);
        return new Mouth(new Vector(p.x/16.0,p.y/16.0,p.z/16.0),v[0],v[1]);
    }

    //* Approach completes at 0.82 of the strike; the clip then plays on over the last 0.18.
    public static Strike strike(long strikeMs,long durationMs,double initialY){
        // Durations under 1,200 ms count as 1,200. For example, 600 ms gives u = 0.5: the cursor
        // holds at 1,950 and the approach is partway.
        double u=clamp(strikeMs/(double)Math.max(1200,durationMs)),arrival=smooth(u/0.82);
        long cursor=Math.round(u<0.20?1550.0+400.0*smooth(u/0.20):u<0.82?1950.0:1950.0+350.0*smooth((u-0.82)/0.18));
        double lock=smooth(u/0.20);
        Mouth mouth=local(cursor/1000.0,lock);
        // The radius shrinks from 63 to 14.3, and the height moves so the mouth ends at 1.62.
        return new Strike(63.0+-48.7*arrival,initialY+(1.62-mouth.anchor.y-initialY)*arrival,cursor,lock,mouth);
    }

    public static Vector worldAnchor(LeviataScene.Creature c){
        // Turns the local anchor by 180° minus the yaw, then adds the creature's position.
        Vector r=rotY(new Vector(c.mouthAnchorX(),c.mouthAnchorY(),c.mouthAnchorZ()),180.0F-c.yawDeg());
        return new Vector(c.x()+r.x,c.y()+r.y,c.z()+r.z);
    }
}
