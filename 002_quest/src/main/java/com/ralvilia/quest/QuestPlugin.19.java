package com.ralvilia.quest;

import java.awt.Graphics2D;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

    void paintExplorer(Graphics2D g, java.awt.Color khaki, java.awt.Color accent) {
        // Every outfit shade is built from the khaki argument, so a recolour only needs khaki;
        // accent appears only on the buckle tips and the badge.
        java.awt.Color khHi = lighter(khaki, 1.15), khSh = darker(khaki, 0.72), khDk = darker(khaki, 0.50);
        // Each hex call passes the same colour twice, once as a string and once as an int; keep
        // both in step when changing either.
        java.awt.Color skin = hex("E8B98A", 0xE8B98A), ink = hex("2B2F36", 0x2B2F36);
        java.awt.Color leather = hex("6B4A2A", 0x6B4A2A), brass = hex("D9A441", 0xD9A441);
        java.awt.Color white = hex("F5F1E6", 0xF5F1E6);
        // --- Head: khaki bush hat + round glasses ---
        px(g, skin, 8, 8, 8, 8); px(g, darker(skin,0.90), 8, 15, 8, 1);   // face, chin shade
        // The hat crown starts at 8,0, above the face row, so it does not overlap the 8x8 face at
        // 8,8.
        px(g, khaki, 8, 0, 16, 8);                                        // crown
        px(g, khHi, 9, 1, 6, 1);                                          // crown top light
        // Rows 8..11 of the face are given over to brim, band and underside, so only rows 12..15
        // show skin under the hat.
        px(g, khHi, 8, 8, 8, 1);                                          // brim lit
        px(g, leather, 8, 9, 8, 1);                                       // hat band
        px(g, accent, 8, 9, 2, 1); px(g, accent, 14, 9, 2, 1);            // buckle tips
        px(g, khSh, 8, 10, 8, 1); px(g, khDk, 8, 11, 8, 1);              // brim underside
        px(g, khaki, 0, 8, 32, 2); px(g, khDk, 0, 10, 32, 2);            // overlay: brim top + chin
        // lenses (round wire glasses) + smile
        px(g, ink, 10, 12, 1, 2); px(g, ink, 13, 12, 1, 2);
        px(g, darker(skin,0.82), 8, 14, 1, 2); px(g, darker(skin,0.82), 15, 14, 1, 2);
        // --- Body: khaki shirt + leather belt + front pocket flap ---
        px(g, khaki, 20, 20, 8, 12); px(g, khaki, 32, 20, 8, 12);
        px(g, khHi, 20, 20, 8, 1); px(g, khSh, 20, 31, 8, 1);
        px(g, khSh, 20, 20, 1, 12); px(g, khSh, 27, 20, 1, 12);
        px(g, khSh, 23, 21, 2, 11);                                       // center open seam
        px(g, khSh, 21, 23, 2, 3); px(g, khSh, 25, 23, 2, 3);            // pockets
        px(g, khDk, 21, 23, 2, 1); px(g, khDk, 25, 23, 2, 1);
        px(g, leather, 20, 27, 8, 1); px(g, brass, 23, 27, 2, 1);        // belt + buckle
        px(g, brass, 24, 21, 2, 2); px(g, white, 25, 21, 1, 1); px(g, accent, 25, 21, 1, 1); // badge
        // --- Arms: khaki sleeves ---
        px(g, khaki, 40, 16, 16, 16); px(g, khaki, 32, 48, 16, 16);
        px(g, skin, 40, 27, 4, 5); px(g, skin, 32, 59, 4, 5);            // hands
        px(g, khDk, 40, 26, 4, 1); px(g, khDk, 32, 58, 4, 1);            // cuff
        // --- Legs: leather boots ---
        px(g, leather, 0, 16, 16, 16); px(g, leather, 16, 48, 16, 16);
        px(g, khDk, 0, 28, 16, 4); px(g, khDk, 16, 60, 16, 4);           // boot cuff band
    }

    /* ================= MAPPER: green visor with brass pins & a parchment map coat ================= */
    void paintMapper(Graphics2D g, java.awt.Color paper, java.awt.Color ink) {
        // All coat tones come from paper, so changing paper recolours the coat, its folds and its
        // highlights together.
        java.awt.Color paperSh = darker(paper, 0.86), paperHi = lighter(paper, 1.06);
        java.awt.Color fold = darker(paper, 0.74);
        java.awt.Color skin = hex("F2C79A", 0xF2C79A), hair = hex("3A2E22", 0x3A2E22);
        java.awt.Color visor = hex("2E7D5B", 0x2E7D5B), brass = hex("D9A441", 0xD9A441);
        // --- Head: messy brown hair + GREEN VISOR (round face, no beard) ---
        px(g, skin, 8, 8, 8, 8); px(g, darker(skin,0.9), 8, 15, 8, 1);   // face, chin shade
        px(g, hair, 8, 0, 16, 8);                                         // messy crown
        px(g, hair, 8, 8, 8, 1);                                          // brim-ish top of face row
        px(g, ink, 8, 9, 8, 1); px(g, brass, 8, 9, 1, 1); px(g, brass, 15, 9, 1, 1); // visor band + pins
        px(g, visor, 8, 10, 8, 1); px(g, darker(visor,0.75), 8, 11, 8, 1);
        px(g, ink, 10, 13, 1, 1); px(g, ink, 13, 13, 1, 1);             // eyes under visor
        px(g, ink, 14, 15, 1, 1);                                       // sly smile
        // --- Body: cream buttoned coat + paper-mapping arm ---
        px(g, paper, 20, 20, 8, 12); px(g, paper, 32, 20, 8, 12);
        px(g, paperHi, 20, 20, 8, 1); px(g, paperSh, 20, 31, 8, 1);
        px(g, fold, 20, 20, 1, 12); px(g, fold, 27, 20, 1, 12);
        px(g, paperSh, 20, 23, 8, 1); px(g, paperSh, 20, 28, 8, 1);     // coat flaps
        px(g, paperSh, 22, 21, 1, 10); px(g, paperSh, 25, 21, 1, 10);   // button rows
        // schematic map on the chest
        java.awt.Color river = hex("3C7FB1", 0x3C7FB1), park = hex("6E9E5A", 0x6E9E5A);
        // The four single pixels step diagonally from 21,24 to 24,27 to form the river line across
        // the chest.
        px(g, river, 21, 24, 1, 1); px(g, river, 22, 25, 1, 1); px(g, river, 23, 26, 1, 1); px(g, river, 24, 27, 1, 1);
        px(g, park, 25, 24, 2, 2);
        px(g, ink, 23, 22, 1, 1); px(g, brass, 24, 21, 1, 1);
        // The paperHi row covers the top row of the 3x2 fold block at 25,30, leaving one shaded
        // row below it.
        px(g, ink, 20, 29, 8, 1); px(g, fold, 25, 30, 3, 2); px(g, paperHi, 25, 30, 3, 1); // HOLDS a mapping tube
        // --- Limbs: cream sleeves ---
        px(g, paper, 40, 16, 16, 16); px(g, paper, 32, 48, 16, 16);
        px(g, ink, 40, 29, 4, 3); px(g, ink, 32, 61, 4, 3);             // grip (tube shaft)
        px(g, brass, 44, 20, 1, 3); px(g, ink, 44, 23, 1, 2);           // the mapping tube end
        // --- Legs: dark trousers ---
        px(g, ink, 0, 16, 16, 16); px(g, ink, 16, 48, 16, 16);
    }

    /* ================= ICE: pale ice girl with crown + blue crystal eyes ================= */
    void paintIce(Graphics2D g, java.awt.Color ice, java.awt.Color crystal) {
        // The robe, arm and leg shades are all built from ice; crystal is used only for the
        // spires, brooch and frost band.
        java.awt.Color iceHi = lighter(ice, 1.20), iceSh = darker(ice, 0.72), iceDk = darker(ice, 0.52);
        java.awt.Color skin = hex("EAD9D0", 0xEAD9D0), glow = hex("D6F4FF", 0xD6F4FF);
        java.awt.Color white = hex("FFFFFF", 0xFFFFFF), pupil = hex("2E64C8", 0x2E64C8);
        // --- Head: pale face + 2x1 glowing ice-crystal eyes + ice crown with spires ---
        px(g, skin, 8, 8, 8, 8);
        // The eye whites are 2x1; the pupil that follows covers only the left pixel of each, so it
        // must stay after them.
        px(g, glow, 9, 11, 2, 1); px(g, glow, 13, 11, 2, 1);            // crystal eye whites
        px(g, pupil, 9, 11, 1, 1); px(g, pupil, 13, 11, 1, 1);          // ice pupils
        // The brow fill at 8,8 overlaps the top two face rows. It comes after the eyes, which sit
        // at row 11 and are left untouched.
        px(g, ice, 8, 0, 16, 8); px(g, ice, 8, 8, 8, 2);                // hair + brow line
        px(g, iceHi, 8, 8, 8, 1);
        px(g, crystal, 9, 7, 1, 2); px(g, white, 10, 6, 1, 3); px(g, crystal, 13, 7, 1, 2); px(g, white, 11, 7, 1, 1); // crown spires
        // --- Body: icy robe + frost trim ---
        px(g, ice, 20, 20, 8, 12); px(g, ice, 32, 20, 8, 12);
        px(g, iceHi, 20, 21, 1, 10); px(g, iceSh, 27, 21, 1, 10);
        px(g, white, 20, 20, 8, 1); px(g, crystal, 23, 23, 2, 3); px(g, white, 23, 23, 1, 1); // brooch
        // --- Arms ---
        px(g, ice, 40, 16, 16, 16); px(g, ice, 32, 48, 16, 16);
        px(g, iceHi, 44, 20, 1, 11); px(g, iceSh, 47, 20, 1, 11); px(g, iceHi, 36, 52, 1, 11); px(g, iceSh, 39, 52, 1, 11);
        // --- Legs: icy trousers ---
        px(g, iceDk, 0, 16, 16, 16); px(g, iceDk, 16, 48, 16, 16);
        // frost sparkle
        px(g, white, 21, 26, 1, 1); px(g, white, 25, 28, 1, 1); px(g, white, 23, 30, 1, 1); px(g, crystal, 20, 28, 8, 1);
    }

    /* ================= STAR KNIGHT: night-blue armor + a gold star emblem ================= */
    void paintStarKnight(Graphics2D g, java.awt.Color night, java.awt.Color star) {
        // The highlight and shadow both come from night, so the armour keeps its relative shading
        // under any base colour.
        java.awt.Color nightHi = lighter(night, 1.45), nightSh = darker(night, 0.60);
        java.awt.Color glow = hex("FFF3B0", 0xFFF3B0);
        // --- Head: plumed knight helm (visor slit, no face showing) ---
        px(g, night, 8, 8, 8, 8);                              // helm body
        px(g, night, 8, 0, 16, 8);                             // helm top
        px(g, star, 11, 2, 1, 1); px(g, star, 10, 3, 3, 1); px(g, star, 11, 3, 1, 1); px(g, star, 11, 4, 1, 1); // feather/plume detail
        // The visor eyes are drawn on top of the solid helm body from 109, so no skin shows on
        // this head.
        px(g, glow, 9, 11, 2, 1); px(g, glow, 13, 11, 2, 1); // glowing visor eyes
        px(g, nightSh, 8, 12, 8, 1);                           // chin guard
        // --- Body: star plate + star emblem ---
        px(g, night, 20, 20, 8, 12); px(g, night, 32, 20, 8, 12);
        px(g, nightHi, 20, 20, 1, 12); px(g, nightSh, 27, 20, 1, 12);
        px(g, nightHi, 20, 20, 8, 1);
        // star emblem center
        int cx = 24, cy = 25; // offsets below are relative (x,y)
        // The 13 offsets around cx=24, cy=25 span x 22..26 and y 23..27, which stays inside the
        // 8x12 torso front at 20,20.
        int[][] star5 = {{0,-2},{-1,-1},{0,-1},{1,-1},{-2,0},{-1,0},{0,0},{1,0},{2,0},{-1,1},{1,1},{-1,2},{1,2}};
        for (int[] d : star5) px(g, star, cx + d[0], cy + d[1], 1, 1);
        px(g, star, 20, 20, 8, 1);
        px(g, glow, 21, 22, 1, 1); px(g, glow, 26, 29, 1, 1); // chest sparkles
        // --- Arms: segmented armored arms ---
        px(g, night, 40, 16, 16, 16); px(g, night, 32, 48, 16, 16);
        px(g, nightHi, 44, 20, 1, 11); px(g, nightSh, 47, 20, 1, 11); px(g, nightHi, 36, 52, 1, 11); px(g, nightSh, 39, 52, 1, 11);
        // --- Legs: armored boots + tassets ---
        px(g, night, 0, 16, 16, 16); px(g, night, 16, 48, 16, 16);
        // This shades the back plate painted at 115, so it has to run after it. The studs at 130
        // sit inside the same 32..39 x 20..31 area and must follow it.
        px(g, darker(night,0.7), 32, 20, 8, 12);               // back plate shade
        px(g, star, 34, 23, 1, 1); px(g, star, 37, 26, 1, 1); px(g, star, 35, 29, 1, 1); // dot studs
    }

    /* ================= BODY CLOTHING (drawn at skin proportions: head 8x8, torso 8x12, limbs 4) ================= */

    void paintBody(Graphics2D g, String clothes, java.awt.Color robe, java.awt.Color trim, java.awt.Color skin, String pat) {
        // robeD, robeHi and robeSh come from robe, and each case draws its own details on top of
        // that base.
        java.awt.Color robeD = darker(robe, 0.82), robeHi = lighter(robe, 1.12), robeSh = darker(robe, 0.70);
        java.awt.Color skinSh = darker(skin, 0.85);
        // A null clothes value throws NullPointerException in this String switch, and any unknown
        // value falls to the basic outfit in default. Only tshirt, hoodie, dress and default call
        // applyPattern, so pat is ignored for uniform, hero, labcoat and armor.
        switch (clothes) {
            case "tshirt": { // short sleeves + collar + shorts
                // One 24x16 fill covers the whole torso block, x 16..39 by y 16..31, so the top,
                // sides, front and back share the base colour before the front details go on.
                px(g, robe, 16, 16, 24, 16);                       // t-shirt torso + shoulders
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, trim, 21, 20, 6, 1);                         // collar band
                // short sleeves (short upper arm + skin lower arm section)
                px(g, skin, 40, 16, 16, 16); px(g, skin, 32, 48, 16, 16);
                px(g, skinSh, 47, 20, 1, 11); px(g, skinSh, 39, 52, 1, 11);
                px(g, robe, 44, 20, 4, 3); px(g, robe, 36, 52, 4, 3); // short sleeve band top
                // shorts below torso on legs
                java.awt.Color shorts = darker(robe, 0.65);
                px(g, skin, 0, 16, 16, 16); px(g, skin, 16, 48, 16, 16);
                px(g, skinSh, 7, 20, 1, 11); px(g, skinSh, 23, 52, 1, 11);
                // Shorts cover the top 5 rows of each leg front, 4,20 and 20,52, over the skin
                // filled just before, so the two calls must stay in this order.
                px(g, shorts, 4, 20, 4, 5);  px(g, shorts, 20, 52, 4, 5); // shorts band top
                applyPattern(g, pat, trim);
                break; }
            case "hoodie": { // kangaroo pocket + hood + drawstrings
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, darker(robe,0.75), 21, 27, 6, 3);            // kangaroo pocket
                px(g, trim, 23, 20, 1, 4); px(g, trim, 25, 20, 1, 4); // drawstrings
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                px(g, darker(robe,0.70), 44, 30, 4, 2); px(g, darker(robe,0.70), 36, 62, 4, 2); // ribbed cuffs
                px(g, robe, 0, 8, 32, 2);                          // hood big-hood overlay edge
                px(g, robeD, 20, 20, 2, 2); px(g, robeD, 26, 20, 2, 2);
                px(g, robeD, 0, 16, 16, 16); px(g, robeD, 16, 48, 16, 16);
                java.awt.Color boot = darker(robe, 0.50);
                px(g, boot, 4, 29, 4, 3); px(g, boot, 20, 61, 4, 3);
                applyPattern(g, pat, trim);
                break; }
            case "dress": { // flared A-line dress + belt + puffed sleeves
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, trim, 20, 26, 8, 1);                         // belt
                px(g, trim, 23, 20, 2, 1); px(g, lighter(trim,1.10), 22, 21, 1, 1); px(g, lighter(trim,1.10), 25, 21, 1, 1); // bow detail
                // puffed sleeves (wide)
                px(g, skin, 40, 16, 16, 16); px(g, skin, 32, 48, 16, 16);
                px(g, skinSh, 47, 20, 1, 11); px(g, skinSh, 39, 52, 1, 11);
                px(g, robe, 44, 20, 4, 4); px(g, robe, 36, 52, 4, 4); // puffed sleeve cuffs
                // A-line flared skirt wide at bottom
                java.awt.Color skirtHem = lighter(robe,1.12);
                px(g, robe, 0, 16, 16, 16); px(g, robe, 16, 48, 16, 16);
                px(g, robeSh, 7, 20, 1, 11); px(g, robeSh, 23, 52, 1, 11);
                px(g, skirtHem, 4, 29, 4, 3); px(g, skirtHem, 20, 61, 4, 3); // hem
                applyPattern(g, pat, trim);
                break; }
            case "uniform": { // white shirt + tie + dark trousers + belt
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                // open collar: white shirt shows at chest center
                java.awt.Color shirt = hex("F5F5F5", 0xF5F5F5);
                // The shirt column spans x 22..25. The collar flaps and the tie that follow cover
                // its top rows, so the V only shows after them.
                px(g, shirt, 22, 21, 4, 10);                       // shirt V at chest
                px(g, robeD, 20, 20, 3, 4); px(g, robeD, 25, 20, 3, 4); // collar flaps
                px(g, robeSh, 22, 20, 1, 4); px(g, robeSh, 25, 20, 1, 4);
                px(g, trim, 23, 20, 2, 7); px(g, darker(trim,0.70), 23, 26, 2, 1); px(g, trim, 23, 28, 1, 1); px(g, trim, 24, 30, 1, 1); // tie + knot
                // long sleeves with white cuffs
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                px(g, shirt, 44, 30, 4, 2); px(g, shirt, 36, 62, 4, 2); // cuffs
                java.awt.Color pants = darker(robe, 0.70);
                px(g, pants, 0, 16, 16, 16); px(g, pants, 16, 48, 16, 16);
                px(g, darker(robe,0.40), 4, 29, 4, 3); px(g, darker(robe,0.40), 20, 61, 4, 3);
                break; }
            case "hero": { // heroic costume with cape + chest emblem
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                px(g, trim, 44, 30, 4, 2); px(g, trim, 36, 62, 4, 2); // sleeve cuffs trim
                px(g, robe, 0, 16, 16, 16); px(g, robe, 16, 48, 16, 16);
                px(g, darker(robe,0.45), 4, 28, 4, 4); px(g, darker(robe,0.45), 20, 60, 4, 4); // heavy boots
                px(g, trim, 20, 27, 8, 1);                         // heroic belt
                // chest emblem: star shape
                int cx = 24, cy = 23;
                int[][] emb = {{0,-2},{0,-1},{-1,-1},{1,-1},{-2,0},{-1,0},{0,0},{1,0},{2,0},{-1,1},{1,1},{-2,2},{2,2}};
                for (int[] d : emb) px(g, trim, cx+d[0], cy+d[1], 1, 1);
                // flowing cape on back
                java.awt.Color cape = trim; java.awt.Color capeSh = darker(trim, 0.7);
                // At 32,20 the cape fills the torso's back face, replacing the robe drawn there by
                // the 24x16 torso fill.
                px(g, cape, 32, 20, 8, 12);    // cape on back
                px(g, capeSh, 39, 20, 1, 12);
                px(g, cape, 20, 36, 8, 2);     // cape bottom hem
                px(g, capeSh, 20, 38, 8, 1);
                break; }
            case "labcoat": { // white lab coat + colorful under-shirt
                java.awt.Color coat = hex("F2F2F2", 0xF2F2F2);
                java.awt.Color coatHi = lighter(coat, 1.02), coatSh = darker(coat, 0.85);
                px(g, coat, 16, 16, 24, 16);                       // lab coat torso + shoulders
                px(g, coatHi, 20, 21, 1, 10); px(g, coatSh, 27, 21, 1, 10);
                px(g, coatSh, 20, 31, 8, 1);
                // open coat: colored shirt peek at chest
                px(g, robe, 22, 21, 4, 10);                        // colored under-shirt
                px(g, coatSh, 22, 20, 1, 11); px(g, coatSh, 25, 20, 1, 11); // coat lapels
                px(g, trim, 23, 20, 2, 4);                         // top collar visible
                // chest pocket
                px(g, coatSh, 21, 27, 4, 1); px(g, hex("2E64C8", 0x2E64C8), 24, 27, 1, 3); // pen in pocket
                // long sleeves of coat
                px(g, coat, 40, 16, 16, 16); px(g, coat, 32, 48, 16, 16);
                px(g, coatHi, 44, 20, 1, 11); px(g, coatSh, 47, 20, 1, 11);
                px(g, coatHi, 36, 52, 1, 11); px(g, coatSh, 39, 52, 1, 11);
                // trousers
                java.awt.Color pants = darker(robe, 0.70);
                px(g, pants, 0, 16, 16, 16); px(g, pants, 16, 48, 16, 16);
                px(g, darker(robe,0.40), 4, 29, 4, 3); px(g, darker(robe,0.40), 20, 61, 4, 3);
                break; }
            case "armor": { // heavy metal plate armor
                java.awt.Color steelHi = lighter(robe, 1.30), steelSh = darker(robe, 0.55);
                px(g, robe, 16, 16, 24, 16);
                px(g, steelHi, 20, 20, 1, 12); px(g, steelHi, 20, 20, 8, 1);
                px(g, steelSh, 27, 20, 1, 12); px(g, steelSh, 20, 31, 8, 1);
                // The seam is one column wide at x 23, matching the left edge of the 2-wide tie
                // position used by the other outfits.
                px(g, steelSh, 23, 20, 1, 12);                     // center plate seam
                px(g, trim, 20, 20, 8, 1); px(g, trim, 20, 25, 8, 1); // ornate trim bands
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, steelHi, 44, 20, 1, 11); px(g, steelSh, 47, 20, 1, 11);
                px(g, steelHi, 36, 52, 1, 11); px(g, steelSh, 39, 52, 1, 11);
                px(g, trim, 44, 20, 4, 2); px(g, trim, 36, 52, 4, 2); // gauntlet top
                px(g, trim, 44, 30, 4, 2); px(g, trim, 36, 62, 4, 2); // gauntlet bottom
                px(g, robe, 0, 16, 16, 16); px(g, robe, 16, 48, 16, 16);
                px(g, steelHi, 4, 20, 1, 11); px(g, steelSh, 7, 20, 1, 11);
                px(g, steelHi, 20, 52, 1, 11); px(g, steelSh, 23, 52, 1, 11);
                java.awt.Color boot = darker(robe, 0.45);
                px(g, boot, 4, 29, 4, 3); px(g, boot, 20, 61, 4, 3);
                break; }
            default: { // basic: simple shirt+pants with trim
                px(g, robe, 16, 16, 24, 16);
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeD, 0, 16, 16, 16); px(g, robeD, 16, 48, 16, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                // The two 3-pixel collar pieces leave columns 23..24 open, which is exactly where
                // the 2-wide tie stripe goes.
                px(g, trim, 20, 20, 3, 1); px(g, trim, 25, 20, 3, 1); // collar
                java.awt.Color boot = darker(robe, 0.50);
                px(g, boot, 4, 29, 4, 3); px(g, boot, 20, 61, 4, 3);
                // Checked before applyPattern runs; the literal-first equals also makes a null pat
                // count as "not star" instead of throwing.
                boolean starPat = "star".equals(pat);
                applyPattern(g, pat, trim);
                // skip tie on star pattern so it doesn't override the star pattern
                if (!starPat) px(g, trim, 23, 20, 2, 12);          // tie/belt stripe
                // Belt and cuffs come after applyPattern and the tie so that they stay on top of
                // the pattern, whichever pattern is chosen.
                px(g, trim, 20, 27, 8, 1);                         // belt
                px(g, trim, 44, 30, 4, 2); px(g, trim, 36, 62, 4, 2); // cuffs
                break; }
        }
    }

}
