/*
 * HabitatGuide maps creature keys to fixed world places and builds Japanese status lines that
 * steer a player there. of() checks the fish table before the animal table. line() first tests
 * horizontal distance against ARRIVE; only inside that radius, and only for underground places,
 * does it test height against ARRIVE_Y. It returns null once the player counts as arrived. arrow()
 * turns the bearing to the target, relative to the player's yaw, into one of eight arrows.
 */
package com.ralvilia.quest;

import java.util.Map;

/** HabitatGuide — the creature→habitat map and direction lines that guide a
 *  player to it. */
final class HabitatGuide {
    private HabitatGuide() {}

    /** Shared arrival and look-around distances and timings. */
    static final long SEED = 20261001L;
    /**
     * line() compares against ARRIVE and ARRIVE_Y with strict greater-than. A player exactly 16
     * blocks away horizontally therefore already counts as arrived.
     */
    static final int ARRIVE = 16, ARRIVE_Y = 10, LOOK_SECS = 90;
    static final int LOOK_R = 40, LOOK_R_Y = 24, NIGHT_AFTER = 180;

    /**
     * ruby is the name written with ｜kanji《reading》 markup. underground switches on the up/down
     * hints in line().
     */
    record Place(String icon, String name, String ruby, int x, int y, int z, boolean underground) {}

    static final Place UMI=new Place("🌊","ぬるい 海","ぬるい ｜海《うみ》",-384,62,624,false);
    static final Place HAMA=new Place("🏖","すなはま","すなはま",-384,63,592,false);
    static final Place MIDORI=new Place("🌿","みどりの どうくつ","みどりの どうくつ",-256,6,304,true);
    static final Place    SITA=new Place("🕳","町の 下の どうくつ","｜町《まち》の ｜下《した》の どうくつ",-32,6,48,true);
    static final Place KUSA=new Place("🌾","草原","｜草原《そうげん》",32,70,16,false);
    static final Place MORI=new Place("🌳","町の 森","｜町《まち》の ｜森《もり》",-32,70,48,false);
    static final Place JUNGLE=new Place("🌴","ジャングル","ジャングル",-96,70,176,false);
    static final Place SAVANNA=new Place("\u2600\ufe0f","サバンナ","サバンナ",64,70,-48,false);
    static final Place TAKE=new Place("🎋","竹の ジャングル","｜竹《たけ》の ジャングル",-352,70,368,false);
    static final Place HANA=new Place("🌼","花の 森","｜花《はな》の ｜森《もり》",352,70,-592,false);
    static final Place KOUGEN=new Place("⛰","サバンナの 高原","サバンナの ｜高原《こうげん》",608,134,-336,false);
    static final Place YUKIMORI=new Place("🌲","雪の 森","｜雪《ゆき》の ｜森《もり》",-832,134,528,false);
    static final Place MURA=new Place("\uD83C\uDFD8","村","｜村《むら》",-784,70,944,false);
    static final Place YUKIYAMA=new Place("\uD83C\uDFD4","雪山","｜雪山《ゆきやま》",896,70,1552,false);
    static final Place SETSUGEN=new Place("\u2744\uFE0F","雪原","｜雪原《せつげん》",-1760,70,1744,false);
    static final Place KINOKO=new Place("\uD83C\uDF44","キノコの 島","キノコの ｜島《しま》",2080,70,1232,false);
    static final Place NUMA=new Place("\uD83D\uDCA7","ぬま","ぬま",1920,70,-1584,false);
    static final Place SABAKU=new Place("\uD83C\uDFDC","さばくの 村","さばくの ｜村《むら》",-5248,70,2768,false);

    /**
     * Map.of and Map.ofEntries throw at class initialization on a duplicate key. A key placed in
     * both tables would resolve to its fish place through of().
     */
    static final Map<String,Place> BY_FISH=Map.of(
        "dolphin",UMI,"tropical_fish",UMI,"pufferfish",UMI,"cod",UMI,"squid",UMI,
        "turtle",HAMA,"axolotl",MIDORI,"glow_squid",SITA);
    static final Map<String,Place> BY_ANIMAL=Map.ofEntries(
        Map.entry("cow",KUSA),Map.entry("pig",KUSA),Map.entry("sheep",KUSA),
        Map.entry("chicken",KUSA),Map.entry("horse",KUSA),Map.entry("donkey",KUSA),
        Map.entry("wolf",MORI),Map.entry("ocelot",JUNGLE),Map.entry("parrot",JUNGLE),
        Map.entry("armadillo",SAVANNA),Map.entry("bat",SITA),Map.entry("panda",TAKE),Map.entry("rabbit",HANA),
        Map.entry("bee",HANA),Map.entry("llama",KOUGEN),Map.entry("fox",YUKIMORI),
        Map.entry("cat",MURA),Map.entry("goat",YUKIYAMA),Map.entry("polar_bear",SETSUGEN),
        Map.entry("mooshroom",KINOKO),Map.entry("frog",NUMA),
        Map.entry("camel",SABAKU));

    static Place of(String key){ if(key==null) return null; Place p=BY_FISH.get(key); return p!=null?p:BY_ANIMAL.get(key); }

    private static final String[] ARROWS={"↑","↗","→","↘","↓","↙","←","↖"};

    /** Compass arrow from (px,pz) with yaw toward (tx,tz); Minecraft yaw 0 = +Z. */
    static String arrow(double px,double pz,float yaw,double tx,double tz){
        // atan2(-dx, dz) gives the bearing in yaw terms. A target straight along +Z gives 0, and
        // one straight along -X gives 90.
        double want=Math.toDegrees(Math.atan2(-(tx-px),tz-pz));
        // Java's % keeps the sign of the dividend, so the double modulo brings rel into the range
        // [0,360). For example, want=-30 and yaw=10 give -40, which becomes 320.
        double rel=((want-yaw)%360+360)%360;
        // Rounding picks the nearest 45-degree sector. 320/45≈7.1 gives 7, "↖". 350/45≈7.8 gives
        // 8, which % 8 wraps to 0, "↑".
        return ARROWS[(int)Math.round(rel/45.0)%8];
    }
    static int flat(double px,double pz,Place p){ return (int)Math.round(Math.hypot(p.x()-px,p.z()-pz)); }

    /** Status line: distance and direction, up/down hint underground, or null when you're right there. */
    static String line(double px,double py,double pz,float yaw,Place p){
        int d=flat(px,pz,p);
        if(d>ARRIVE) return p.icon()+" "+p.name()+"まで あと "+d+"マス  "+arrow(px,pz,yaw,p.x(),p.z());
        // A positive dy means the player is above the place, so line() points them down.
        int dy=(int)Math.round(py-p.y());
        if(p.underground()&&dy>ARRIVE_Y) return p.icon()+" "+p.name()+"は この 下です  ⬇ あと "+dy+"マス";
        if(p.underground()&&dy<-ARRIVE_Y) return p.icon()+" "+p.name()+"は この 上です  ⬆ あと "+(-dy)+"マス";
        return null;
    }
    /** Nudge about how many of a creature are nearby. */
    static String nearbyLine(String ja,int n){
        // Any count of zero or less gives the "none nearby" message.
        return n>0?"✨ 近くに "+ja+"が "+n+"ひき います。さがしてみよう":
            "🔎 いまは 近くに "+ja+"が いないようです。すこし まってみよう";
    }
}
