import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as args[0] (run by the build in
 * generate-resources: java tools/MakeResources.java target/classes). Each writer mirrors its reader
 * in src/main/java: t.sts StringTable, m.smi ScreenController.load, *.sai/*.sgs Sprite, k.txt
 * GameCanvas.start. The art is missing, so every sprite frame is one flat colour rectangle.
 */
public class MakeResources {
    /**
     * Set once by main; every out() call writes into it.
     */
    static File dir;

    /** Line number, English, Polish; "\\n" is stored as backslash-n, which StringTable.loadPage turns into a break. */
    static final String[] TEXT = {
        "0|Play|Graj", "1|Options|Opcje", "2|Language|Język", "3|High scores|Najlepsze wyniki",
        "4|Help|Pomoc", "5|About|O grze", "6|Exit|Wyjście", "7|Continue|Kontynuuj",
        "8|Main menu|Menu główne", "9|Sound|Dźwięk", "10|Vibration|Wibracje", "11|off|wył.", "12|on|wł.",
        "13|New game|Nowa gra", "14|max|maks.", "15|Reset scores|Zeruj wyniki",
        "16|Turn the sound on?|Włączyć dźwięk?",
        "17|/a\\nVersion /v\\nDevice: /b\\n\\nA street fighting game: walk the level and defeat every enemy."
            + "|/a\\nWersja /v\\nUrządzenie: /b\\n\\nUliczna bijatyka: przejdź poziom i pokonaj każdego wroga.",
        "18|Sending scores...|Wysyłanie wyników...",
        "19|Scores sent. Thank you!|Wyniki wysłane. Dziękujemy!",
        "20|Sending failed. Try again later.|Nie udało się wysłać. Spróbuj później.",
        "21|Arrows: walk\\nFire: attack\\nFire when held: break free\\nSoft keys: pause\\n\\n"
            + "Story: clear each stage and beat its boss.\\nArena: defeat every wave.\\n"
            + "Survival: the waves repeat until you fall.\\nOne hit: every blow defeats."
            + "|Strzałki: ruch\\nOgień: cios\\nOgień, gdy cię trzymają: uwolnij się\\nKlawisze menu: pauza\\n\\n"
            + "Fabuła: przejdź etapy i pokonaj ich bossów.\\nArena: pokonaj wszystkie fale.\\n"
            + "Przetrwanie: fale wracają, aż padniesz.\\nJeden cios: każdy cios pokonuje.",
        "33|HIGH SCORES\\n\\n|NAJLEPSZE WYNIKI\\n\\n", "39|Story|Fabuła", "40|One hit|Jeden cios",
        "41|Arena|Arena", "42|Survival|Przetrwanie", "45|Music|Muzyka",
        "46|Invincibility on|Nieśmiertelność wł.", "47|Invincibility off|Nieśmiertelność wył.",
        "48|Enter your name:\\n\\n|Podaj swoje imię:\\n\\n",
        "100|Stage 1|Etap 1", "101|Stage 2|Etap 2", "107|Game over|Koniec gry", "109|Time up|Koniec czasu",
        "111|Hit vibration|Wibracje ciosów", "127|You win!|Zwycięstwo!",
    };
    static final String[] LANGUAGES = {"English", "Polski"};
    /** GameEngine.glyphTable: the digit glyphs of formatNumber. */
    static final String GLYPH_TABLE = "\u0164\u0165\u00ac\u00ab\u00bb\u2020\u2021\u0088\u2030\u2022\u00a4\u00a7\u013e";
    /**
     * The map order is the glyph order: position i is font set i. Inserting a character moves
     * every glyph after it.
     */
    static final String BASE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        + ".,:;!?'\"-_()/#*@%+" + "ĄĆĘŁŃÓŚŹŻąćęłńóśźż";
    /** Font set drawn by Unit over a unit holding the player; glyphs must stay below it. */
    static final int ICON_SET = 132;

    /** Argument shorts per action number (GameEngine.executeAction); also m.smi's row size table. */
    static final int[] ARGS = {1, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0, 1, 0, 0,
        25, 25, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Menu levels 0..25: "leftSoftSet rightSoftSet # item # item ...", the first item being the level's
     * defaults. Item: "textId flags [slot if flags & 2] keys:action,action ..." where keys are key list
     * digits (0 left soft, 1 right soft, 2 left, 3 right, 4 up, 5 down, 6 fire, 7 entry) and an action is
     * "number.arg.arg". Flag 1: textId is a label; 2: has a slot; 4: the slot does not hide it from
     * selection and row counting (the slots 0..5 are only enabled at loading step 10, after
     * MenuPanel.adjustGap counts level 0's rows at step 7).
     */
    static final String[] LEVELS = {
        /* 0 main */ "0 -1 # 0 0 4:5 5:4 # 0 6 0 06:0.1 # 1 6 1 06:0.3 # 2 2 2 06:0.9 # 3 6 3 06:0.2"
            + " # 4 6 4 06:0.4 # 5 6 5 06:0.6 # 6 0 06:24",
        /* 1 mode */ "0 1 # 0 0 4:5 5:4 1:0.0 # 39 0 06:32.0,31 # 41 0 06:32.1,31 # 42 0 06:32.2,31 # 40 0 06:32.3,31",
        /* 2 scores */ "-1 1 # 0 0 7:34,16.15.1 4:17 5:18 0:38 1:0.0",
        /* 3 options */ "-1 1 # 0 0 4:5 5:4 1:21,0.0 # 11 1 3:13 2:14 # 13 1 3:35 2:36 # 12 1 0236:15"
            + " # 19 1 0236:41 # 15 0 06:22",
        /* 4 help */ "-1 1 # 0 0 7:16.21.0 4:17 5:18 16:0.0",
        /* 5 first language */ "0 -1 # 0 0 7:7.-1 4:5 5:4",
        /* 6 about */ "-1 1 # 0 0 7:16.10.1 4:17 5:18 16:0.0",
        /* 7 sound */ "3 4 # 0 0 7:16.16.0 06:23.1 1:23.0",
        /* 8 pause */ "0 1 # 0 0 4:5 5:4 1:11 # 7 0 06:11 # 8 0 06:0.0,12",
        /* 9 language */ "0 1 # 0 0 7:7.0 4:5 5:4 1:0.0",
        "", "",
        /* 12 layout */ "-1 -1 # 0 0 7:26.24.0.24.0.40.0.53.0.0.0.0.0.0.0,27.23.0.23.0.15.0.18.0.4.4.4.4.0.0",
        /* 13 continue */ "0 1 # 0 0 4:5 5:4 1:0.1 # 7 0 06:9 # 13 0 06:33,9",
        "", "", "",
        /* 17 sent */ "5 -1 # 0 0 7:16.19.0 016:0.2",
        /* 18 not sent */ "5 -1 # 0 0 7:16.20.0 016:0.2",
        /* 19 run over */ "-1 -1 # 0 0 7:19.3,0.2",
        "", "", "", "", "",
        /* 25 sending */ "-1 -1 # 0 0 7:16.18.0",
    };

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        // strings runs first because font needs the char map it builds.
        String charMap = strings();
        menus();
        softKeys();
        font(charMap);
        menuFrames();
        splash();
        keys();
        gameData();
        gameSprites();
        stages();
    }

    static DataOutputStream out(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    /** t.sts: tag, version, char map, page count, tag, line count, then per page its key, byte size and lines. */
    static String strings() throws IOException {
        // Every page has 128 lines. A TEXT id of 128 or more fails here, and ids left out stay "".
        String[][] lines = new String[LANGUAGES.length][128];
        for (String[] page : lines) Arrays.fill(page, "");
        for (String t : TEXT) {
            // A text must not contain '|', which separates the languages.
            String[] f = t.split("\\|");
            for (int p = 0; p < lines.length; p++) lines[p][Integer.parseInt(f[0])] = f[p + 1];
        }
        // Base characters, then the glyph table, then any other character in order of first use.
        StringBuilder map = new StringBuilder(BASE_CHARS + GLYPH_TABLE);
        StringBuilder used = new StringBuilder(String.join("", LANGUAGES));
        for (String[] page : lines) used.append(String.join("", page).replace("\\n", ""));
        // The space has no glyph; its width comes from the font metrics instead.
        used.chars().filter(c -> c != ' ' && map.indexOf("" + (char) c) < 0).distinct()
            .forEach(c -> map.append((char) c));
        // Map positions 0..131 are glyph sets, so a longer map would run into the icon set 132.
        if (map.length() > ICON_SET) throw new IllegalStateException("char map longer than " + ICON_SET);
        DataOutputStream o = out("t.sts");
        // writeChars writes two bytes per char, so the tag takes 6 bytes.
        o.writeChars("STS");
        o.write(new byte[] {1, 0, 0});
        // writeUTF limits the map to 65535 encoded bytes.
        o.writeUTF(map.toString());
        o.writeByte(LANGUAGES.length);
        o.writeChars("TXT");
        o.writeShort(lines[0].length);
        for (int p = 0; p < lines.length; p++) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            for (String line : lines[p]) b.writeUTF(line);
            o.writeUTF(LANGUAGES[p]);
            // The page's size in bytes comes ahead of its lines.
            o.writeInt(body.size());
            body.writeTo(o);
        }
        o.close();
        return map.toString();
    }

    /** m.smi: 4 header bytes, the row size table, the level count, then the levels (see LEVELS). */
    static void menus() throws IOException {
        DataOutputStream o = out("m.smi");
        o.write(new byte[] {'S', 'M', 'I', 1});
        o.writeByte(ARGS.length);
        for (int a : ARGS) o.writeByte(a);
        o.writeByte(LEVELS.length);
        for (String level : LEVELS) {
            // An empty level is written as soft sets -1 and no items. This keeps later levels,
            // such as 12, 13 and 17, at their indexes.
            String[] items = (level.isEmpty() ? "-1 -1" : level).split("#");
            String[] soft = items[0].trim().split(" ");
            o.writeByte(Integer.parseInt(soft[0]));
            o.writeByte(Integer.parseInt(soft[1]));
            // The first part holds the soft key sets and is not an item.
            o.writeByte(items.length - 1);
            for (int i = 1; i < items.length; i++) item(o, items[i].trim().split(" +"));
        }
        o.close();
    }

    /** One item: channel, flags, slot (flag 2 only), then for each of the 8 key lists its rows. */
    static void item(DataOutputStream o, String[] t) throws IOException {
        int flags = Integer.parseInt(t[1]), k = 2;
        o.writeByte(Integer.parseInt(t[0]));
        o.writeByte(flags);
        // Only flag 2 consumes a slot token, so k moves past it.
        if ((flags & 2) != 0) o.writeByte(Integer.parseInt(t[k++]));
        List<List<int[]>> lists = new ArrayList<>();
        for (int i = 0; i < 8; i++) lists.add(new ArrayList<>());
        for (; k < t.length; k++) {
            String[] kv = t[k].split(":");
            // Every digit gets every action, in text order. "06:0.1" puts action 0 with argument 1
            // on key list 0 and on key list 6.
            for (char key : kv[0].toCharArray())
                for (String a : kv[1].split(","))
                    lists.get(key - '0').add(Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray());
        }
        for (List<int[]> rows : lists) {
            o.writeByte(rows.size());
            for (int[] row : rows) {
                // Extra arguments throw. Missing ones are padded with 0 below: "0.0" gives action
                // 0 its one short, and "16.15.1" gives action 16 its two.
                if (row.length - 1 > ARGS[row[0]]) throw new IllegalStateException("too many arguments: " + row[0]);
                o.writeByte(row[0]);
                // writeShort keeps the low 16 bits only.
                for (int m = 1; m <= ARGS[row[0]]; m++) o.writeShort(m < row.length ? row[m] : 0);
            }
        }
    }

    /** Soft keys s: 0 select, 1 back, 2 cancel/delete, 3 yes, 4 no, 5 ok/send, 6 up arrow, 7 down arrow, 8 pause. */
    static void softKeys() throws IOException {
        int[] c = {0x2E9E3E, 0xB83030, 0x8C2020, 0x3CC850, 0xD84040, 0x2878D8, 0xE8E8E8, 0xE8E8E8, 0xD8A020};
        int[][][] sets = new int[c.length][][];
        for (int i = 0; i < c.length; i++) sets[i] = rep(1, 36, 18, 0, 0, c[i]);
        // The arrows are smaller and sit above and below the anchor.
        sets[6] = rep(1, 12, 8, -6, -13, c[6]);
        sets[7] = rep(1, 12, 8, -6, 5, c[7]);
        sprite("s", sets);
    }

    /**
     * Font f: set i is the glyph of char map position i (StringTable.getGlyphIndex), lower case shorter,
     * marks narrow; palette 0 normal, 1 highlighted. Sets past the map are spare glyphs, set 132 the icon.
     */
    static void font(String charMap) throws IOException {
        int[][][] sets = new int[ICON_SET + 1][][];
        for (int i = 0; i < ICON_SET; i++) {
            // Positions past the map still get a glyph, with the sizes of 'X'.
            char ch = i < charMap.length() ? charMap.charAt(i) : 'X';
            // Lower case is 6 high and offset by 9 - 6 = 3, so all glyphs end on the same baseline
            // at 9.
            int w = ".,:;!'".indexOf(ch) >= 0 ? 2 : 6, h = Character.isLowerCase(ch) ? 6 : 9;
            sets[i] = rep(1, w, h, 0, 9 - h, 0xF0F0F0, 0xFFD040);
        }
        // Each frame carries two colours because every frame in a file must have as many palettes
        // as the rest (see sprite); the font has two.
        sets[ICON_SET] = new int[][] {{9, 9, 0, 0, 0xFF3030, 0xFF3030}, {9, 9, 0, 0, 0xFFA020, 0xFFA020}};
        // Height 9, line height 12, space width 4, char spacing 1.
        sprite("f", sets, 9, 12, 4, 1);
    }

    /** menu: 0 top and 1 bottom frame (drawn at top and bottom centre), 2 text box tile, 3 selection marker. */
    static void menuFrames() throws IOException {
        sprite("menu", new int[][][] {rep(1, 240, 40, -120, 0, 0x283C78), rep(1, 240, 53, -120, -53, 0x283C78),
            rep(1, 200, 16, -100, 0, 0x101830), {{7, 7, 0, 0, 0xFFD040}, {7, 7, 0, 0, 0xFF8020}}});
    }

    /** ss0: one splash page of three frames, drawn centred on the screen. */
    static void splash() throws IOException {
        sprite("ss0", new int[][][] {{{200, 120, -100, -60, 0x182848}, {200, 120, -100, -60, 0x284C88},
            {200, 120, -100, -60, 0x3C70C8}}});
    }

    /** k.txt: soft 1, soft 2, left, right, up, down, fire as MicroEmulator reports them. */
    static void keys() throws IOException {
        DataOutputStream o = out("k.txt");
        // writeBytes keeps the low byte of each char, which is enough for this ASCII line.
        o.writeBytes("-6 -7 -3 -4 -1 -2 -5\n");
        o.close();
    }

    /** n equal frames {w, h, offsetX, offsetY, colour per palette...}. */
    static int[][] rep(int n, int... frame) {
        int[][] set = new int[n][];
        // All n entries share one frame array, which is never changed afterwards.
        Arrays.fill(set, frame);
        return set;
    }

    /**
     * Writes name.sai (set count; per set its frame count and per frame x, y, w, h, offsetX, offsetY;
     * then the font metrics height, line height, space width, char spacing, zero if not given) and
     * name.sgs (palette count; per palette an int length and a PNG sheet). Frames are
     * {w, h, offsetX, offsetY, colour per palette...}; each is a flat rectangle on a transparent sheet,
     * equal frames sharing one spot.
     */
    static void sprite(String name, int[][][] sets, int... metrics) throws IOException {
        Map<String, int[]> spots = new HashMap<>();
        List<int[]> placed = new ArrayList<>();
        // The sheet is at least 128 wide and widened to the widest frame, so every frame fits in a
        // row.
        int width = 128, x = 0, y = 0, rowH = 0, palettes = -1;
        for (int[][] set : sets) for (int[] f : set) width = Math.max(width, f[0]);
        DataOutputStream sai = out(name + ".sai");
        sai.writeShort(sets.length);
        for (int[][] set : sets) {
            sai.writeShort(set.length);
            for (int[] f : set) {
                // Palette count is colours per frame (length - 4). It must match across the whole
                // file.
                if (palettes >= 0 && palettes != f.length - 4) throw new IllegalStateException(name + ": palettes");
                palettes = f.length - 4;
                // The key leaves out the offsets, so frames differing only there share one spot,
                // like the two arrows of s.
                String key = f[0] + "x" + f[1] + Arrays.toString(Arrays.copyOfRange(f, 4, f.length));
                // A zero-size frame gets position 0,0 and is never drawn on the sheet.
                int[] at = f[0] > 0 && f[1] > 0 ? spots.get(key) : new int[2];
                if (at == null) {
                    // Frames fill rows left to right; a frame that would pass the width starts a
                    // new row below the tallest frame so far.
                    if (x + f[0] > width) {
                        x = 0;
                        y += rowH;
                        rowH = 0;
                    }
                    spots.put(key, at = new int[] {x, y});
                    placed.add(concat(at, f));
                    x += f[0];
                    rowH = Math.max(rowH, f[1]);
                }
                for (int v : new int[] {at[0], at[1], f[0], f[1], f[2], f[3]}) sai.writeShort(v);
            }
        }
        for (int i = 0; i < 4; i++) sai.writeShort(i < metrics.length ? metrics[i] : 0);
        sai.close();
        DataOutputStream sgs = out(name + ".sgs");
        // At least one palette, so a file with no frames still has a sheet. The height is kept at
        // 1 or more, as BufferedImage needs.
        sgs.writeShort(palettes = Math.max(palettes, 1));
        for (int p = 0; p < palettes; p++) {
            BufferedImage sheet = new BufferedImage(width, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
            for (int[] s : placed)
                for (int i = 0; i < s[2] * s[3]; i++)
                    sheet.setRGB(s[0] + i % s[2], s[1] + i / s[2], 0xFF000000 | s[6 + p]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(sheet, "png", png);
            sgs.writeInt(png.size());
            png.writeTo(sgs);
        }
        sgs.close();
    }

    static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * g.dat as Game.loadGameData reads it. Types: 0 melee (kind 1), 1 thrower (kind 2), 2 boss (kind 1,
     * spawned as the stage boss), 3 grabber (kind 4, turns into type 0 when hit).
     */
    static void gameData() throws IOException {
        DataOutputStream o = out("g.dat");
        int[][] types = {
            /* attackBoxX, attackBoxTop, attackBoxWidth, attackBoxHeight */ {4, 4, 6, 2}, {36, 36, 50, 36}, {20, 16, 28, 18}, {20, 20, 30, 20},
            /* laneDepth, laneTop */ {8, 8, 10, 8}, {4, 4, 5, 4},
            /* bodyBoxX, bodyBoxWidth, bodyBoxTop, bodyBoxHeight */ {-8, -8, -12, -8}, {16, 16, 24, 16}, {40, 40, 56, 40}, {40, 40, 56, 40},
            /* minAttackDist, maxAttackDist */ {0, 50, 0, 0}, {60, 110, 70, 60},
            /* unitWidth, unitHeight */ {16, 16, 24, 16}, {8, 8, 8, 8},
            /* spriteId, spriteVariant */ {1, 2, 3, 4}, {0, 0, 0, 0},
            /* hitPoints, teamOf, hitFrameFirst, hitFrameLast */ {5, 3, 20, 4}, {2, 2, 2, 2}, {1, 1, 1, 1}, {1, 1, 1, 1},
            /* shotSet, deadOverlaySet, launchSet, deathEffect */ {0, 0, 0, 0}, {20, 20, 20, 20}, {4, 4, 4, 4}, {25, 25, 25, 25},
            /* kindOf, visibleFlag */ {1, 2, 1, 4}, {0, 0, 0, 0},
            /* scoreTable per combo step */ {10, 10, 30, 10}, {20, 20, 40, 20}, {50, 50, 100, 50}};
        int[][] sides = {
            /* cooldownTable, attackWaitTable (pre-attack ticks or escape presses), windupTable */ {1, 1, 1, 1}, {3, 3, 3, 5}, {5, 5, 4, 5},
            /* attackDamageTable, recoverTable, moveSpeedTable */ {5, 5, 12, 2}, {3, 3, 2, 3}, {1, 1, 1, 1},
            /* attackSpacing, cooldowns, maxAttacksTable, attackDelayTable */ {20, 20, 20, 20}, {3, 3, 3, 3}, {2, 2, 3, 1}, {3, 3, 3, 3}};
        o.writeByte(4);
        // Each row holds one field, with one column per type.
        for (int[] t : types) for (int v : t) o.writeShort(v);
        // The side tables are written three times, once per side, with the same values.
        for (int[] t : sides) for (int side = 0; side < 3; side++) for (int v : t) o.writeShort(v);
        /* shotArc, shotSpeed, shotLane */ writeTables(o, new int[][] {{12}, {4}, {8}});
        /* playerBoxX, playerBoxTop, playerBoxWidth, playerBoxHeight, playerLane */
        writeTables(o, new int[][] {{-8, -20, 4, 4, 4}, {40, 16, 34, 34, 34}, {16, 40, 26, 28, 32}, {40, 16, 20, 20, 20}, {4, 4, 8, 8, 8}});
        int[][] waves = {{0, 0}, {0, 1, 0}, {1, 0, 3, 0}};
        o.writeByte(waves.length);
        for (int[] w : waves) writeTables(o, new int[][] {w});
        for (int v : new int[] {0, 10, 1, 960, 3, 50, 100, 22, 0, 1, 2, 1, 1, 1, 2, 30, 30, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 8, 1,
            5, 2, 3, 5, 40, 2, 0}) o.writeShort(v);
        o.close();
    }

    /** A table count byte, then each table's shorts. */
    static void writeTables(DataOutputStream o, int[][] t) throws IOException {
        o.writeByte(t[0].length);
        for (int[] row : t) for (int v : row) o.writeShort(v);
    }

    /**
     * Game sprites, anchored at the feet: p the player (0 stand, 1 down, 2 to 4 attacks), u1 to u4
     * the unit types (ten sets: walk, idle, attack, hurt, dead, each facing right then left; 10 a
     * stun, 11 to 14 pieces), a the thrown shot, o the overlays (20 and 21 dead, 22 shadow, 25 death
     * effect, 27 to 29 hit sparks), t10 the stage tiles.
     */
    static void gameSprites() throws IOException {
        sprite("p", new int[][][] {rep(2, 20, 40, -10, -40, 0x3070E0), rep(1, 40, 16, -20, -16, 0x204890),
            rep(2, 30, 40, -10, -40, 0x50A0FF), rep(2, 32, 40, -10, -40, 0x70B0FF), rep(2, 36, 40, -10, -40, 0x90C8FF)});
        int[] colours = {0xC04040, 0x40A040, 0x9030B0, 0xC08020};
        for (int u = 0; u < 4; u++) {
            int w = u == 2 ? 28 : 20, h = u == 2 ? 56 : 40, c = colours[u];
            int[][][] sets = new int[15][][];
            // Sets 0 and 1 have 2 frames, sets 4 and 5 have 3, and the rest have 1. Type 2 is
            // drawn larger, 28 by 56.
            for (int s = 0; s < 15; s++) sets[s] = rep(s < 2 ? 2 : s == 4 || s == 5 ? 3 : 1, w, h, -w / 2, -h, c + s * 0x040404);
            // Halving shifts each channel's low bit into the top of the next one; the mask clears
            // it. 0xC04040 gives 0x602020.
            sets[8] = sets[9] = rep(1, h, 10, -h / 2, -10, c / 2 & 0x7F7F7F);
            sprite("u" + (u + 1), sets);
        }
        sprite("a", new int[][][] {rep(2, 8, 6, -4, -3, 0xF0F080), rep(2, 8, 6, -4, -3, 0xF0F080), rep(1, 8, 6, -4, -3, 0xF0F080)});
        int[][][] o = new int[30][][];
        // All 30 entries share one zero-size set; only the indexes set below are drawn.
        Arrays.fill(o, rep(1, 0, 0, 0, 0, 0));
        o[20] = o[21] = rep(1, 20, 4, -10, -2, 0x600000);
        o[22] = rep(1, 18, 4, -9, -2, 0x101010);
        o[25] = rep(3, 16, 16, -8, -16, 0xFFFFFF);
        o[27] = rep(3, 10, 10, -5, -5, 0xFFFF40);
        o[28] = rep(3, 12, 12, -6, -6, 0xFFC040);
        o[29] = rep(3, 14, 14, -7, -7, 0xFF8040);
        sprite("o", o);
        sprite("t10", new int[][][] {rep(1, 16, 16, 0, 0, 0x506070), rep(1, 16, 16, 0, 0, 0x607080),
            rep(1, 16, 16, 0, 0, 0x705840), rep(1, 16, 16, 0, 0, 0x806848)});
    }

    /**
     * Stage files: l0 and l1 for mode 0, l the arena. Each: tile sprite, start camera, time limit,
     * then three layers (TileMap, BackgroundLayer, TileGrid), each its type byte, its header and its
     * body. Events: {column, slot, data...}; slot 0 a unit, 1 a camera stop, 2 the boss, 7 clear.
     */
    static void stages() throws IOException {
        // Eight chunks of 8 columns give 64 columns of 16 pixels, 1024 wide, so column 63 is the
        // last one. Crates are column,row pairs: 30,5 and 44,2.
        stage("l0", 8, 180, new int[] {30, 5, 44, 2}, new int[][] {
            {6, 0, 0, 20, 2}, {6, 0, 0, 22, 4}, {6, 1, 480},
            {25, 0, 1, 38, 2}, {25, 0, 0, 36, 4}, {25, 1, 720},
            {42, 0, 3, 54, 3}, {42, 0, 0, 56, 1},
            {50, 2, 2, 60, 3}, {63, 7}});
        stage("l1", 8, 180, new int[] {20, 3, 50, 4}, new int[][] {
            {6, 0, 1, 20, 1}, {6, 0, 0, 22, 4}, {6, 0, 3, 24, 3}, {6, 1, 480},
            {30, 0, 0, 40, 1}, {30, 0, 0, 42, 4}, {30, 0, 1, 44, 2}, {30, 1, 720},
            {50, 2, 2, 60, 3}, {63, 7}});
        // The arena has 4 chunks, 300 seconds, one crate and no events.
        stage("l", 4, 300, new int[] {10, 2}, new int[0][]);
    }

    static void header(DataOutputStream o, int type, int rows, int chunksX, int chunksY) throws IOException {
        o.writeByte(type);
        for (int v : new int[] {16, 16, 8, rows, chunksX, chunksY}) o.writeByte(v);
        o.writeInt(0);
        o.writeInt(0);
    }

    static void stage(String name, int chunks, int seconds, int[] crates, int[][] events) throws IOException {
        DataOutputStream o = out(name);
        // The tile sprite number; 10 names t10.
        o.writeByte(10);
        o.writeShort(0);
        o.writeShort(seconds);
        o.writeByte(3);
        header(o, 0, 8, chunks, 2);
        o.writeByte(0);
        o.writeByte(chunks * 2);
        for (int cx = 0; cx < chunks; cx++) for (int cy = 0; cy < 2; cy++) {
            o.writeByte(cx);
            o.writeByte(cy);
            for (int row = 0; row < 8; row++) for (int col = 0; col < 8; col++)
                o.writeByte(cy == 0 || row < 2 ? 1 + (col + row) % 2 : 3 + (cx * 8 + col + row) % 2);
        }
        header(o, 2, 6, chunks, 1);
        o.writeByte(chunks);
        for (int cx = 0; cx < chunks; cx++) {
            o.writeByte(cx);
            o.writeByte(0);
            for (int row = 0; row < 6; row++) for (int col = 0; col < 8; col++) {
                boolean crate = false;
                // The column is counted across the stage: crate column 30 falls in chunk 3, column
                // 6.
                for (int i = 0; i < crates.length; i += 2) crate |= crates[i] == cx * 8 + col && crates[i + 1] == row;
                o.writeBoolean(crate);
            }
        }
        header(o, 3, 6, chunks, 1);
        o.writeByte(8);
        // Shorts per event slot: 13 for a unit (0), 1 for a camera stop (1), 13 for the boss (2),
        // and none for clear (7).
        for (int count : new int[] {13, 1, 13, 0, 0, 0, 0, 0}) o.writeByte(count);
        o.writeByte(chunks);
        for (int cx = 0; cx < chunks; cx++) {
            int n = 0;
            // Events go to chunk column / 8 at column % 8: the boss at 50 goes to chunk 6, column
            // 2.
            for (int[] e : events) if (e[0] / 8 == cx) n++;
            o.writeByte(cx);
            o.writeByte(0);
            o.writeShort(n);
            for (int[] e : events) if (e[0] / 8 == cx) {
                o.writeByte(e[1]);
                o.writeByte(e[0] % 8);
                o.writeByte(0);
                if (e[1] == 1) o.writeShort(e[2]);
                else if (e[1] != 7)
                    for (int v : new int[] {e[2], e[3], e[4], 0, 0, 0, 0, 0, 2, 0, 0, 0, 0}) o.writeShort(v);
            }
        }
        o.close();
    }
}
