package com.ralvilia.quest;

import java.awt.Graphics2D;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The paint methods below use the Minecraft 64x64 skin layout. The head front is at (8,8) and the
 * strip (8,0,16,8) holds the head top and bottom. Body front is (20,20,8,12) and body back is
 * (32,20,8,12). The arms are the 16x16 blocks at (40,16) and (32,48), and the legs are at (0,16)
 * and (16,48). Calls overwrite earlier calls on the same pixels, so the order of the calls is part
 * of each design.
 */
public class QuestPlugin extends JavaPlugin implements Listener {

    /** EN: Paints a wizard skin (robe, star emblems, glowing eyes) onto the skin texture. */
    void paintWizard(Graphics2D g, java.awt.Color robe, java.awt.Color star) {
        java.awt.Color robeHi = lighter(robe, 1.25);
        java.awt.Color robeSh = darker(robe, 0.6);
        java.awt.Color robeDk = darker(robe, 0.42);
        // The string and the int hold the same RGB value (0xEAC085 = 15384709). Change both
        // together so they stay in step.
        java.awt.Color skin = hex("EAC085", 15384709);
        java.awt.Color beard = hex("ECECF2", 15527154);
        java.awt.Color beardSh = hex("BFC0CC", 12566732);
        java.awt.Color glow = hex("8AE0FF", 9101567);
        java.awt.Color glowHi = hex("DAF5FF", 14349823);
        px(g, skin, 8, 8, 8, 8);
        px(g, glow, 9, 11, 2, 1);
        px(g, glow, 13, 11, 2, 1);
        px(g, glowHi, 9, 11, 1, 1);
        px(g, glowHi, 13, 11, 1, 1);
        px(g, beard, 8, 13, 8, 3);
        px(g, beardSh, 8, 15, 8, 1);
        px(g, beard, 9, 12, 6, 1);
        px(g, robe, 8, 0, 16, 8);
        // Rows 8-9 across x 0..31 run around all four sides of the head. This overwrites the top
        // of the face painted just above and forms the hat band.
        px(g, robeDk, 0, 8, 32, 2);
        px(g, robe, 8, 8, 8, 3);
        px(g, robeHi, 8, 8, 8, 1);
        px(g, robeDk, 8, 10, 8, 1);
        px(g, star, 11, 3, 1, 1);
        px(g, star, 10, 4, 3, 1);
        px(g, star, 11, 2, 1, 1);
        px(g, star, 11, 5, 1, 1);
        px(g, robe, 20, 20, 8, 12);
        px(g, robe, 32, 20, 8, 12);
        px(g, robe, 40, 16, 16, 16);
        px(g, robe, 32, 48, 16, 16);
        // Column 44 is the left edge of the right arm front (x 44..47). Column 47 on the next line
        // is its right edge. Both run 11 rows, from y 20 to 30.
        px(g, robeHi, 44, 20, 1, 11);
        px(g, robeSh, 47, 20, 1, 11);
        px(g, robeHi, 36, 52, 1, 11);
        px(g, robeSh, 39, 52, 1, 11);
        px(g, robeDk, 0, 16, 16, 16);
        px(g, robeDk, 16, 48, 16, 16);
        // Row 26 across the body front makes the belt.
        px(g, star, 20, 26, 8, 1);
        // EN: Small plus-shaped stars scattered on the chest.
        for (int[] s : new int[][]{{22, 22}, {26, 23}, {23, 29}, {21, 24}}) {
            int sx = s[0];
            int sy = s[1];
            px(g, star, sx, sy, 1, 1);
            px(g, star, sx - 1, sy, 1, 1);
            px(g, star, sx + 1, sy, 1, 1);
            px(g, star, sx, sy - 1, 1, 1);
            px(g, star, sx, sy + 1, 1, 1);
        }
        // The bottom three rows of the right arm front (y 29..31) become the glowing hand.
        px(g, glow, 44, 29, 4, 3);
        px(g, glowHi, 45, 30, 1, 1);
    }

    /** EN: Paints a king skin (gold crown and armour, jewels, cape). */
    void paintKing(Graphics2D g, java.awt.Color gold, java.awt.Color cape) {
        java.awt.Color goldHi = lighter(gold, 1.2);
        java.awt.Color goldSh = darker(gold, 0.58);
        java.awt.Color skin = hex("EAC085", 15384709);
        java.awt.Color white = hex("F2F2F2", 15921906);
        java.awt.Color black = hex("222222", 2236962);
        java.awt.Color ruby = hex("E53935", 15022389);
        java.awt.Color sapph = hex("1E88E5", 2001125);
        java.awt.Color emer = hex("43A047", 4431943);
        px(g, skin, 8, 8, 8, 8);
        px(g, black, 9, 11, 1, 1);
        px(g, black, 14, 11, 1, 1);
        px(g, hex("8B5A2B", 9132587), 9, 13, 6, 1);
        px(g, gold, 8, 0, 16, 4);
        px(g, gold, 8, 8, 8, 2);
        px(g, goldHi, 8, 8, 8, 1);
        // Gold goes on every other pixel of the top face's last row (x = 8, 10, 12, 14). This
        // gives the crown its points.
        for (int xx = 8; xx < 16; xx += 2) {
            px(g, gold, xx, 7, 1, 1);
        }
        px(g, ruby, 10, 9, 1, 1);
        px(g, sapph, 12, 9, 1, 1);
        px(g, emer, 14, 9, 1, 1);
        px(g, gold, 20, 20, 8, 12);
        px(g, goldHi, 20, 20, 1, 12);
        px(g, goldSh, 27, 20, 1, 12);
        px(g, goldSh, 20, 31, 8, 1);
        px(g, white, 20, 20, 8, 2);
        // Black dots at x 20, 22, 24, 26 fall on the second row of the white collar and give it a
        // fur pattern.
        for (int xx = 20; xx < 28; xx += 2) {
            px(g, black, xx, 21, 1, 1);
        }
        px(g, ruby, 23, 24, 2, 2);
        px(g, hex("FFF176", 16773494), 23, 24, 1, 1);
        px(g, gold, 20, 28, 8, 1);
        px(g, gold, 40, 16, 16, 16);
        px(g, gold, 32, 48, 16, 16);
        px(g, goldHi, 44, 20, 1, 11);
        px(g, goldSh, 47, 20, 1, 11);
        px(g, goldHi, 36, 52, 1, 11);
        px(g, goldSh, 39, 52, 1, 11);
        px(g, gold, 0, 16, 16, 16);
        px(g, gold, 16, 48, 16, 16);
        // The cape covers the body back and is painted after the gold armour. Its right column is
        // shaded and its top row is trimmed white.
        px(g, cape, 32, 20, 8, 12);
        px(g, darker(cape, 0.7), 39, 20, 1, 12);
        px(g, white, 32, 20, 8, 1);
    }

    /** EN: Paints a doctor skin with a night-sky hood and gold glasses. */
    void paintRikaDoctor(Graphics2D g, java.awt.Color robe, java.awt.Color glow) {
        java.awt.Color robeHi = lighter(robe, 1.35);
        java.awt.Color robeSh = darker(robe, 0.55);
        java.awt.Color skin = hex("E8B98A", 15251850);
        java.awt.Color night = hex("14173A", 1316666);
        java.awt.Color gold = hex("FFD54A", 16766282);
        px(g, skin, 8, 8, 8, 8);
        px(g, darker(skin, 0.9), 8, 15, 8, 1);
        // Rows 8-9 and columns 8 and 15 of the face frame it in the hood colour. The skin is left
        // showing in the middle.
        px(g, night, 8, 8, 8, 2);
        px(g, night, 8, 8, 1, 8);
        px(g, night, 15, 8, 1, 8);
        px(g, night, 8, 0, 16, 8);
        px(g, glow, 11, 2, 1, 1);
        px(g, glow, 14, 4, 1, 1);
        px(g, glow, 9, 5, 1, 1);
        px(g, gold, 9, 11, 3, 1);
        px(g, gold, 9, 13, 3, 1);
        px(g, gold, 9, 12, 1, 1);
        px(g, gold, 11, 12, 1, 1);
        px(g, night, 10, 12, 1, 1);
        px(g, glow, 10, 12, 1, 1);
        px(g, gold, 12, 14, 1, 1);
        px(g, night, 14, 12, 1, 1);
        px(g, robe, 20, 20, 8, 12);
        px(g, robe, 32, 20, 8, 12);
        px(g, robeSh, 20, 20, 1, 12);
        px(g, robeHi, 27, 20, 1, 12);
        px(g, glow, 22, 23, 1, 1);
        px(g, glow, 25, 26, 1, 1);
        px(g, glow, 21, 29, 1, 1);
        px(g, glow, 26, 21, 1, 1);
        px(g, gold, 20, 20, 8, 1);
        px(g, robe, 40, 16, 16, 16);
        px(g, robe, 32, 48, 16, 16);
        px(g, gold, 40, 29, 4, 1);
        px(g, gold, 32, 61, 4, 1);
        px(g, night, 0, 16, 16, 16);
        px(g, night, 16, 48, 16, 16);
    }

    /** EN: Paints a unit-master skin with glasses and a paper chart on the chest. */
    void paintUnitMaster(Graphics2D g, java.awt.Color robe, java.awt.Color trim) {
        java.awt.Color robeHi = lighter(robe, 1.3);
        java.awt.Color robeSh = darker(robe, 0.6);
        java.awt.Color skin = hex("F0C49A", 15778970);
        java.awt.Color hair = hex("3A2A1A", 3811866);
        java.awt.Color paper = hex("FFF8E1", 16775393);
        java.awt.Color ink = hex("2B2F36", 2830134);
        px(g, skin, 8, 8, 8, 8);
        px(g, darker(skin, 0.9), 8, 15, 8, 1);
        px(g, hair, 8, 8, 8, 2);
        px(g, hair, 8, 0, 16, 8);
        px(g, ink, 9, 11, 3, 1);
        px(g, ink, 13, 11, 3, 1);
        // The lenses are filled after their ink top rows. Ink is added afterward at x 10, 12 and
        // 14 for the pupils and bridge.
        px(g, paper, 9, 12, 3, 2);
        px(g, paper, 13, 12, 3, 2);
        px(g, ink, 10, 12, 1, 1);
        px(g, ink, 14, 12, 1, 1);
        px(g, ink, 12, 12, 1, 1);
        px(g, robe, 20, 20, 8, 12);
        px(g, robe, 32, 20, 8, 12);
        px(g, robeHi, 20, 20, 8, 1);
        px(g, robeSh, 20, 31, 8, 1);
        // The chart is a 5x6 paper block on the chest. Its ink borders, trim line and middle ink
        // column are drawn after it, in that order.
        px(g, paper, 22, 24, 5, 6);
        px(g, ink, 22, 24, 5, 1);
        px(g, ink, 22, 29, 5, 1);
        px(g, trim, 22, 26, 5, 1);
        px(g, ink, 24, 24, 1, 6);
        px(g, robe, 40, 16, 16, 16);
        px(g, robe, 32, 48, 16, 16);
        px(g, robeSh, 40, 16, 16, 2);
        px(g, robeSh, 32, 48, 16, 2);
        px(g, darker(robe, 0.45), 0, 16, 16, 16);
        px(g, darker(robe, 0.45), 16, 48, 16, 16);
    }

    /** EN: Paints an inventor skin with goggles, a light bulb and a coat with pockets. */
    void paintInventor(Graphics2D g, java.awt.Color coat, java.awt.Color trim) {
        java.awt.Color coatSh = darker(coat, 0.82);
        java.awt.Color coatHi = lighter(coat, 1.05);
        java.awt.Color skin = hex("F2C79A", 15910810);
        java.awt.Color hair = hex("6B4A2A", 7031338);
        java.awt.Color glass = hex("7FE3E8", 8381416);
        java.awt.Color ink = hex("2B2F36", 2830134);
        java.awt.Color bulb = hex("FFF3B0", 16774064);
        px(g, skin, 8, 8, 8, 8);
        px(g, darker(skin, 0.9), 8, 15, 8, 1);
        px(g, hair, 8, 8, 8, 1);
        px(g, hair, 8, 0, 16, 8);
        // The goggle strap covers rows 9-10 of the face. The lenses and the trim line on row 9 are
        // drawn over it.
        px(g, ink, 8, 9, 8, 2);
        px(g, glass, 9, 9, 2, 2);
        px(g, glass, 13, 9, 2, 2);
        px(g, trim, 8, 9, 8, 1);
        px(g, ink, 10, 13, 1, 1);
        px(g, ink, 13, 13, 1, 1);
        px(g, bulb, 11, 1, 2, 2);
        px(g, trim, 11, 3, 2, 1);
        px(g, coat, 20, 20, 8, 12);
        px(g, coat, 32, 20, 8, 12);
        px(g, coatSh, 20, 20, 1, 12);
        px(g, coatSh, 27, 20, 1, 12);
        px(g, coatHi, 20, 20, 8, 1);
        px(g, coatSh, 20, 31, 8, 1);
        px(g, hex("5B6B78", 5991288), 21, 20, 2, 2);
        px(g, hex("5B6B78", 5991288), 25, 20, 2, 2);
        px(g, coatSh, 23, 20, 1, 3);
        px(g, coatSh, 24, 20, 1, 3);
        px(g, coatSh, 23, 23, 2, 9);
        px(g, hex("5B6B78", 5991288), 20, 27, 8, 1);
        px(g, trim, 20, 27, 8, 1);
        px(g, coatSh, 21, 22, 2, 3);
        px(g, hex("FFFFFF", 16777215), 21, 22, 2, 1);
        px(g, ink, 22, 23, 1, 2);
        px(g, trim, 22, 23, 1, 1);
        px(g, trim, 25, 23, 2, 1);
        px(g, ink, 25, 24, 2, 1);
        px(g, coat, 40, 16, 16, 16);
        px(g, coat, 32, 48, 16, 16);
        px(g, trim, 40, 29, 4, 1);
        px(g, trim, 32, 61, 4, 1);
        px(g, hex("4A5560", 4871520), 0, 16, 16, 16);
        px(g, hex("4A5560", 4871520), 16, 48, 16, 16);
    }

    /** EN: Paints a robot skin with a glowing visor, bolts and a chest core. */
    void paintRobo(Graphics2D g, java.awt.Color steel, java.awt.Color glow) {
        java.awt.Color steelHi = lighter(steel, 1.3);
        java.awt.Color steelSh = darker(steel, 0.55);
        java.awt.Color bolt = darker(steel, 0.4);
        java.awt.Color dark = hex("18222E", 1581614);
        java.awt.Color glowHi = lighter(glow, 1.3);
        px(g, steel, 8, 8, 8, 8);
        px(g, steelHi, 8, 8, 8, 1);
        px(g, steelSh, 8, 15, 8, 1);
        // The visor covers face rows 10-12, with the glow line on the middle row.
        px(g, dark, 8, 10, 8, 3);
        px(g, glow, 9, 11, 6, 1);
        px(g, glowHi, 9, 11, 2, 1);
        px(g, bolt, 8, 8, 1, 1);
        px(g, bolt, 15, 8, 1, 1);
        px(g, bolt, 8, 15, 1, 1);
        px(g, bolt, 15, 15, 1, 1);
        px(g, steel, 8, 0, 16, 8);
        px(g, steelSh, 11, 0, 2, 2);
        px(g, glow, 11, 0, 1, 1);
        px(g, steel, 20, 20, 8, 12);
        px(g, steel, 32, 20, 8, 12);
        px(g, steelHi, 20, 20, 1, 12);
        px(g, steelSh, 27, 20, 1, 12);
        px(g, steelHi, 20, 20, 8, 1);
        px(g, steelSh, 20, 31, 8, 1);
        px(g, glow, 20, 24, 8, 1);
        // The glow lines cross at (24,24). The dark core square that follows (23..25) sits on top
        // of them, and the core pixel is lit again last.
        px(g, glow, 24, 20, 1, 12);
        px(g, dark, 23, 23, 3, 3);
        px(g, glow, 24, 24, 1, 1);
        px(g, glowHi, 24, 24, 1, 1);
        px(g, steel, 40, 16, 16, 16);
        px(g, steel, 32, 48, 16, 16);
        px(g, steelHi, 44, 20, 1, 11);
        px(g, steelSh, 47, 20, 1, 11);
        px(g, steelHi, 36, 52, 1, 11);
        px(g, steelSh, 39, 52, 1, 11);
        px(g, glow, 44, 25, 4, 1);
        px(g, glow, 36, 57, 4, 1);
        px(g, steel, 0, 16, 16, 16);
        px(g, steel, 16, 48, 16, 16);
        px(g, glow, 4, 25, 4, 1);
        px(g, glow, 20, 57, 4, 1);
    }

    /** EN: Paints a masked hero skin with a chest emblem and a cape. */
    void paintHero(Graphics2D g, java.awt.Color suit, java.awt.Color emblem) {
        java.awt.Color suitHi = lighter(suit, 1.2);
        java.awt.Color suitSh = darker(suit, 0.62);
        java.awt.Color mask = darker(suit, 0.5);
        java.awt.Color skin = hex("EAC085", 15384709);
        java.awt.Color white = hex("F5F5F5", 16119285);
        java.awt.Color dark = hex("222222", 2236962);
        px(g, skin, 8, 8, 8, 8);
        px(g, mask, 8, 0, 16, 8);
        px(g, mask, 8, 8, 8, 4);
        px(g, white, 9, 10, 2, 1);
        px(g, white, 13, 10, 2, 1);
        px(g, dark, 10, 10, 1, 1);
        px(g, dark, 13, 10, 1, 1);
        px(g, hex("C08552", 12617042), 10, 14, 4, 1);
        px(g, suit, 20, 20, 8, 12);
        px(g, suit, 32, 20, 8, 12);
        px(g, suit, 40, 16, 16, 16);
        px(g, suit, 32, 48, 16, 16);
        px(g, suitHi, 44, 20, 1, 11);
        px(g, suitSh, 47, 20, 1, 11);
        px(g, suitHi, 36, 52, 1, 11);
        px(g, suitSh, 39, 52, 1, 11);
        px(g, darker(suit, 0.7), 0, 16, 16, 16);
        px(g, darker(suit, 0.7), 16, 48, 16, 16);
        // EN: Chest emblem drawn pixel by pixel around its centre.
        int cx = 24;
        int cy = 24;
        // These offsets from (cx,cy) reach at most 2 pixels out, so the emblem stays within x
        // 22..26 and y 22..26 on the body front.
        for (int[] d : new int[][]{{0, -2}, {-1, -1}, {0, -1}, {1, -1}, {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0},
                {-1, 1}, {1, 1}, {-1, 2}, {1, 2}}) {
            px(g, emblem, cx + d[0], cy + d[1], 1, 1);
        }
        px(g, emblem, 20, 29, 8, 1);
        // On the back, the emblem colour doubles as the cape colour.
        px(g, emblem, 32, 20, 8, 12);
        px(g, darker(emblem, 0.7), 39, 20, 1, 12);
    }

    /** EN: Paints a ninja skin with a face wrap and a headband. */
    void paintNinja(Graphics2D g, java.awt.Color cloth, java.awt.Color band) {
        java.awt.Color clothHi = lighter(cloth, 1.35);
        java.awt.Color clothSh = darker(cloth, 0.6);
        java.awt.Color skin = hex("D9AE7E", 14265982);
        java.awt.Color eye = hex("222222", 2236962);
        px(g, cloth, 8, 0, 16, 8);
        px(g, cloth, 8, 8, 8, 8);
        // Only face rows 11-12 show skin, which forms the eye slit in the wrap.
        px(g, skin, 8, 11, 8, 2);
        px(g, eye, 9, 11, 2, 1);
        px(g, eye, 13, 11, 2, 1);
        px(g, band, 8, 9, 8, 1);
        // x 6..7 lies on the head's side face, so the headband wraps past the face edge.
        px(g, band, 6, 9, 2, 1);
        px(g, clothSh, 8, 15, 8, 1);
        px(g, cloth, 20, 20, 8, 12);
        px(g, cloth, 32, 20, 8, 12);
        px(g, cloth, 40, 16, 16, 16);
        px(g, cloth, 32, 48, 16, 16);
        px(g, clothHi, 44, 20, 1, 11);
        px(g, clothSh, 47, 20, 1, 11);
        px(g, clothHi, 36, 52, 1, 11);
        px(g, clothSh, 39, 52, 1, 11);
        px(g, cloth, 0, 16, 16, 16);
        px(g, cloth, 16, 48, 16, 16);
        px(g, clothSh, 21, 20, 2, 12);
        px(g, band, 20, 27, 8, 1);
        px(g, band, 22, 28, 4, 1);
    }

    /** EN: Paints a phoenix skin with flame stripes, a crest and glowing eyes. */
    void paintPhoenix(Graphics2D g, java.awt.Color fire, java.awt.Color glow) {
        java.awt.Color fireHi = lighter(fire, 1.3);
        java.awt.Color fireSh = darker(fire, 0.62);
        java.awt.Color fireDk = darker(fire, 0.42);
        java.awt.Color glowHi = lighter(glow, 1.2);
        java.awt.Color dark = hex("3A1200", 3805696);
        px(g, fire, 8, 8, 8, 8);
        px(g, fireHi, 8, 8, 8, 1);
        px(g, fire, 8, 0, 16, 8);
        px(g, glow, 9, 3, 1, 2);
        px(g, glow, 11, 2, 1, 3);
        px(g, glow, 13, 3, 1, 2);
        px(g, glow, 8, 8, 1, 1);
        px(g, glow, 15, 8, 1, 1);
        px(g, glow, 9, 10, 2, 2);
        px(g, glow, 13, 10, 2, 2);
        px(g, dark, 10, 10, 1, 2);
        px(g, dark, 13, 10, 1, 2);
        px(g, glowHi, 9, 10, 1, 1);
        px(g, glowHi, 14, 10, 1, 1);
        px(g, hex("FFC107", 16761095), 11, 13, 2, 2);
        px(g, fire, 20, 20, 8, 12);
        px(g, fire, 32, 20, 8, 12);
        // EN: Alternating light/shadow bands on the chest, like feathers.
        for (int yy = 22; yy < 31; yy += 2) {
            px(g, fireSh, 20, yy + 1, 8, 1);
            px(g, fireHi, 20, yy, 8, 1);
        }
        // The top glow row and the chest core are painted after the bands so that they stay on
        // top.
        px(g, glow, 20, 20, 8, 1);
        px(g, glow, 23, 23, 2, 2);
        px(g, glowHi, 23, 23, 1, 1);
        px(g, fire, 40, 16, 16, 16);
        px(g, fire, 32, 48, 16, 16);
        px(g, fireHi, 44, 20, 1, 11);
        px(g, fireSh, 47, 20, 1, 11);
        px(g, fireHi, 36, 52, 1, 11);
        px(g, fireSh, 39, 52, 1, 11);
        px(g, fireDk, 0, 16, 16, 16);
        px(g, fireDk, 16, 48, 16, 16);
        // The wing panel covers the body back from y 21 to 30. The three glow stripes after it
        // shorten by one row each.
        px(g, darker(glow, 0.8), 32, 21, 8, 10);
        px(g, glow, 33, 21, 1, 9);
        px(g, glow, 36, 22, 1, 8);
        px(g, glow, 38, 23, 1, 7);
    }
}
