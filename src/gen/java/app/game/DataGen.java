package app.game;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files (data-format.md) from the plain tables below into src/main/resources.
 * Art is blank placeholder: solid-colour or transparent images of the sizes the screens use.
 * Run: mvn -B -q test-compile exec:java@gen
 */
public final class DataGen {
    static final String OUT = "src/main/resources/";

    // ---- images: {width, height, ARGB colour}
    static final int[][] IMAGES = {
        {16, 16, 0x00000000},   // 0 transparent
        {16, 16, 0xFFE8D0A0},   // 1 parchment tile (panels)
        {32, 32, 0xFF5A362C},   // 2 dark brown (borders, arrows, marks)
        {96, 20, 0xFF2E7D32},   // 3..9 main-menu entries 0..6
        {96, 20, 0xFF1565C0},
        {96, 20, 0xFF6A1B9A},
        {96, 20, 0xFFEF6C00},
        {96, 20, 0xFF00838F},
        {96, 20, 0xFFAD1457},
        {96, 20, 0xFFC62828},
        {240, 320, 0xFF1A2A4A}, // 10 title background
        {16, 16, 0xFFF0C040},   // 11 speaker icon
        {30, 16, 0xFF43A047},   // 12 volume bar
        {16, 16, 0xFF4CAF50},   // 13 grass (map 0)
        {16, 16, 0xFF616161},   // 14 wall
        {16, 16, 0xFFFFD54F},   // 15 exit
        {12, 14, 0xFF1E88E5},   // 16 hero
        {16, 16, 0xFFD7CCC8},   // 17 stone floor (map 1)
        {14, 14, 0xFFB71C1C},   // 18 wolf
        {12, 12, 0xFF7B1FA2},   // 19 spider
        {12, 12, 0xFFFFB300},   // 20 item icon
        {14, 14, 0xFFC8A060},   // 21 grid cell
        {18, 18, 0x80FF0000},   // 22 selection mark
        {12, 14, 0xFFFDD835},   // 23 villager
        {16, 16, 0xFF4FC3F7},   // 24 rest point
        {14, 12, 0xFF6D4C41},   // 25 chest or stone
    };

    // ---- image parts (frameTable): {image, srcX, srcY, trans, w, h}
    static final int[][] PARTS = {
        {0, 0, 0, 0, 16, 16},   // 0 transparent
        {1, 0, 0, 0, 16, 16},   // 1 parchment tile
        {2, 0, 0, 0, 6, 6},     // 2 small brown mark
        {3, 0, 0, 0, 96, 20},   // 3..9 menu entries
        {4, 0, 0, 0, 96, 20},
        {5, 0, 0, 0, 96, 20},
        {6, 0, 0, 0, 96, 20},
        {7, 0, 0, 0, 96, 20},
        {8, 0, 0, 0, 96, 20},
        {9, 0, 0, 0, 96, 20},
        {10, 0, 0, 0, 240, 320}, // 10 title background
        {11, 0, 0, 0, 16, 16},  // 11 speaker
        {2, 0, 0, 0, 30, 16},   // 12 volume bar frame
        {12, 0, 0, 0, 30, 16},  // 13 volume bar fill
        {13, 0, 0, 0, 16, 16},  // 14 grass
        {14, 0, 0, 0, 16, 16},  // 15 wall
        {15, 0, 0, 0, 16, 16},  // 16 exit
        {16, 0, 0, 0, 12, 14},  // 17 hero
        {17, 0, 0, 0, 16, 16},  // 18 stone floor
        {18, 0, 0, 0, 14, 14},  // 19 wolf
        {19, 0, 0, 0, 12, 12},  // 20 spider
        {20, 0, 0, 0, 12, 12},  // 21 item icon
        {21, 0, 0, 0, 14, 14},  // 22 grid cell
        {22, 0, 0, 0, 18, 18},  // 23 selection mark
        {2, 0, 0, 0, 28, 14},   // 24 tab marker
        {2, 0, 0, 0, 4, 6},     // 25 digit
        {23, 0, 0, 0, 12, 14},  // 26 villager
        {24, 0, 0, 0, 16, 16},  // 27 rest point tile
        {25, 0, 0, 0, 14, 12},  // 28 chest or stone
    };

    // ---- menu layouts: part positions from the screen centre (120, 160), {part, dx, dy}; the screens ask for them by index
    static final int[][] LAYOUT = {
        {0, -116, -156}, {1, 116, 156},                      // 0, 1 panel
        {2, -112, -128}, {3, 112, -18},                       // 2, 3 upper box
        {4, -112, -14}, {5, 112, 150},                        // 4, 5 lower box
        {6, -104, -120}, {7, -64, -80},                       // 6, 7 portrait
        {8, -96, -36}, {9, -64, -36}, {10, -32, -36}, {11, 0, -36}, {12, 32, -36}, {13, 64, -36}, {14, 96, -36}, // 8..14 slots
        {15, -104, -60},                                      // 15 gold
        {16, -112, 70}, {17, 112, 146},                       // 16, 17 description box
        {18, -112, -14}, {19, 112, 66},                       // 18, 19 grid
        {20, -50, -118}, {21, -50, -104}, {22, -50, -90}, {23, -50, -76}, {24, -50, -62}, // 20..24 left stats
        {25, 30, -118}, {26, 30, -104}, {27, 30, -90}, {28, 30, -76}, {29, 30, -62}, {30, 30, -48}, // 25..30 right stats
        {31, -112, 112}, {32, 112, 150},                      // 31, 32 spare box
    };
    static final int[][] SKILL_LAYOUT = new int[33][];
    static final int[][] SHOP_LAYOUT = new int[33][];
    static {
        for (int i = 0; i < 33; i++) {
            SKILL_LAYOUT[i] = LAYOUT[i];
            SHOP_LAYOUT[i] = LAYOUT[i];
        }
        // nodes are drawn 49, 68 up-left of their entries; node 27's entry is also the description box's corner
        for (int node = 0; node < 27; node++) {
            SKILL_LAYOUT[node + 4] = new int[]{node + 4, node % 4 * 33, node / 4 * 20};
        }
        SKILL_LAYOUT[31] = new int[]{31, -55, 88};
        SKILL_LAYOUT[32] = new int[]{32, 55, 132};
        SKILL_LAYOUT[2] = new int[]{2, -116, -128};
        SKILL_LAYOUT[3] = new int[]{3, 116, 150};
        SHOP_LAYOUT[6] = new int[]{6, 0, -10};
        SHOP_LAYOUT[7] = new int[]{7, 0, 10};
    }

    static int[] layout(int[][] parts) {
        int[] frame = new int[parts.length * 3];
        for (int i = 0; i < parts.length; i++) {
            frame[i * 3 + 1] = parts[i][1];
            frame[i * 3 + 2] = parts[i][2];
        }
        return frame;
    }

    static int[] repeat(int part, int count) {
        int[] frame = new int[count * 3];
        for (int i = 0; i < count; i++) {
            frame[i * 3] = part;
        }
        return frame;
    }

    // ---- frames (frameParts): each {part, dx, dy, part, dx, dy, ...}
    static final int[][] FRAMES = {
        {0, 0, 0},                                                        // 0 blank
        {1, 0, 0},                                                        // 1 panel tile
        {2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0}, // 2 panel border, 8 parts
        {2, -4, 0, 2, 4, 0, 2, 0, -4, 2, 0, 4, 2, 0, 0},                  // 3 arrows: left, right, up, down, ball
        {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 0}, {7, 0, 0}, {8, 0, 0}, {9, 0, 0}, // 4..10 menu entries
        {10, 0, 0},                                                       // 11 title background
        {12, 6, 8, 13, 6, 8, 11, 0, 8},                                   // 12 volume: bar, fill, muted
        {11, 0, 0},                                                       // 13 speaker
        universal(),                                                      // 14 40 transparent parts (layouts, icons, fonts)
        {14, 0, 0}, {15, 0, 0}, {16, 0, 0},                               // 15..17 tiles: grass, wall, exit
        {17, 0, -2}, {17, 0, -4},                                         // 18, 19 hero standing, stepping
        {18, 0, 0},                                                       // 20 tile: stone floor
        {19, 0, -1}, {19, 0, -3}, {19, 0, 3},                             // 21..23 wolf standing, stepping, biting
        {20, 0, 0}, {20, 0, -2}, {20, 0, 3},                              // 24..26 spider standing, stepping, biting
        layout(LAYOUT),                                                   // 27 menu layout (tabs 0, 1, 3..7)
        layout(SKILL_LAYOUT),                                             // 28 skill tree layout (tab 2)
        layout(SHOP_LAYOUT),                                              // 29 shop layout
        {2, 0, 0, 2, 0, 0},                                               // 30 scrollbar: track, thumb
        {24, -90, -146}, {24, -60, -146}, {24, -30, -146}, {24, 0, -146}, // 31..38 tab markers 0..6, other
        {24, 30, -146}, {24, 60, -146}, {24, 90, -146}, {24, 0, -146},
        repeat(25, 18),                                                   // 39 digit font: 18 glyphs
        repeat(21, 30),                                                   // 40 item icons by type
        {2, -4, 0, 2, 4, 0, 2, 0, -4, 2, 0, 4, 22, 0, 0},                 // 41 cursor arrows 0..3 and grid cell 4
        {23, 0, 0},                                                       // 42 selection mark
        {26, 0, -2},                                                      // 43 villager
        {27, 0, 0},                                                       // 44 tile: rest point
        {28, 0, 0},                                                       // 45 chest or stone
    };

    // ---- sprite sequences (spriteGroups): group = action * 4 + facing (up, left, down, right):
    // action 0 stand, 1 walk, 3 attack; a group past the end falls back to standing
    static final int[][][] SEQUENCES = {
        /* 0 hero */ creature(18, 19, 19),
        /* 1 wolf */ creature(21, 22, 23),
        /* 2 spider */ creature(24, 25, 26),
        /* 3 villager */ creature(43, 43, 43),
        /* 4 chest or stone */ creature(45, 45, 45),
    };

    static int[][] creature(int stand, int step, int attack) {
        int[][] groups = new int[16][];
        for (int d = 0; d < 4; d++) {
            groups[d] = new int[]{stand};
            groups[4 + d] = new int[]{stand, step};
            groups[8 + d] = new int[]{stand};
            groups[12 + d] = new int[]{attack, stand};
        }
        return groups;
    }

    // ---- hero start values (numbers[]): HP, MP, vitality, agility, power, spirit, attack, gold, speed (px a tick),
    // experience a level needs (times the level), HP and MP gained a level
    static final int[] NUMBERS = {120, 60, 10, 10, 10, 10, 12, 100, 4, 100, 20, 10};

    // ---- UI rows (resUI.bin): {images...}, {frames...}
    static final int[][][] ROWS = new int[88][][];
    static {
        int[][] universal = {{0}, {14}};
        for (int i = 0; i < ROWS.length; i++) {
            ROWS[i] = universal;
        }
        ROWS[0] = new int[][]{{0}, {0}};
        ROWS[1] = new int[][]{{10}, {11}};
        ROWS[2] = new int[][]{{1, 2, 12, 21, 22}, {2, 2, 2, 2, 41, 1, 1, 1, 1, 1, 1, 42, 0, 2, 2, 12, 2}};
        int[] icons = new int[37];
        for (int f = 0; f < icons.length; f++) {
            icons[f] = f == 6 || f == 7 || f == 11 || f == 12 || f == 13 || f == 14 || f == 17 || f == 18 ? 39 : f == 9 ? 40 : 14;
        }
        ROWS[3] = new int[][]{{0, 2, 20}, icons};
        ROWS[5] = new int[][]{{0, 2}, {27, 27, 28, 27, 27, 27, 27, 27, 29, 27, 27, 30, 31, 32, 33, 34, 35, 36, 37, 38}};
        ROWS[4] = new int[][]{{3, 4, 5, 6, 7, 8, 9, 11}, {4, 5, 6, 7, 8, 9, 10, 13}};
        ROWS[7] = new int[][]{{14, 15, 24}, {15, 16, 17, 20, 44}};
    }

    static int[] universal() {
        int[] f = new int[120];
        for (int k = 0; k < 40; k++) {
            f[k * 3 + 1] = (k % 8) * 20 - 70;
            f[k * 3 + 2] = (k / 8) * 20 - 40;
        }
        return f;
    }

    // ---- texts (res.png texts[])
    static final String MENU = "Trò chơi mới\nTiếp tục\nTùy chọn\nTrợ giúp\nGiới thiệu\nThoát";
    static final String[] MAP_NAMES = {"Làng Khởi Đầu", "Rừng Sương Mù"};
    static final String[] TEXTS = {
        /* 0 trial menu */ "Trò chơi mới\nTiếp tục\nTùy chọn\nTrợ giúp\nGiới thiệu\nTrò chơi khác\nThoát",
        "", "",
        /* 3 help */ "Phím mũi tên hoặc 2, 4, 6, 8: di chuyển và chọn.\n5 hoặc phím giữa: xác nhận, nói chuyện, tấn công.\n"
            + "Phím mềm trái: trình đơn trò chơi.\nPhím mềm phải: quay lại, trung tâm mua sắm.\n1 và 3: đổi loại vật phẩm.\n"
            + "1, 3, 7, 9, *, #: dùng kỹ năng đã gán khi đang chơi.\n"
            + "0: thao tác đặc biệt trong cửa hàng, tổng hợp và kỹ năng.\nNghỉ ở điểm nghỉ ngơi để hồi máu, phép và lưu trò chơi.",
        /* 4 */ "Đang tải %0\nĐang tải\nĐang lưu\nĐã lưu\nKhông có dữ liệu\nXác nhận\nQuay lại\n"
            + "Trò chơi tạm dừng, nhấn phím bất kỳ để tiếp tục\nCó\nBạn có muốn lưu trò chơi không?",
        "", "",
        /* 7 map names */ join(MAP_NAMES),
        "",
        /* 9 hints */ "Nghỉ ở điểm nghỉ ngơi để hồi đầy máu và phép.\nTinh chỉnh vũ khí để tăng sức tấn công.\n"
            + "Khảm đá quý vào trang bị để tăng kháng.\nDùng điểm kỹ năng trong bảng kỹ năng.\nBình máu tự động dùng khi máu thấp.\n"
            + "Tổng hợp vật phẩm mới từ nguyên liệu.\nNói chuyện với mọi người để nhận nhiệm vụ.\nLưu trò chơi thường xuyên.",
        "",
        /* 11 main menu */ MENU,
        /* 12 about */ "Trò chơi nhập vai hành động cho điện thoại.\nPhiên bản 1.0\nCảm ơn bạn đã chơi!",
        "", "", "",
        /* 16 recommended level per map */ "0\n3",
        /* 17 the menus' messages (GameState.messages) */ messages(),
        /* 18 quest names */ "Da sói cho thợ săn\nDiệt sói giúp lính gác",
    };

    static String messages() {
        String[] lines = new String[103];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "-";
        }
        lines[3] = "Mua";
        lines[4] = "Bán";
        lines[5] = "Rời đi";
        lines[6] = "Xem công thức";
        lines[7] = "Rời đi";
        lines[39] = "Túi đồ đã đầy";
        lines[40] = "Đã đạt số lượng tối đa 99";
        for (int i = 0; i < 6; i++) {
            lines[55 + i] = String.valueOf("1379*#".charAt(i));
        }
        lines[85] = "Không đủ vàng";
        lines[86] = "Bán được vàng: ";
        lines[87] = "Không đủ nguyên liệu";
        lines[88] = "Tổng hợp thành công, ";
        lines[90] = "Đã đặt lại điểm kỹ năng";
        lines[91] = "Bạn có chắc muốn vứt bỏ?";
        lines[93] = "Cần điểm tài năng: ";
        lines[94] = "Kỹ năng đã đạt cấp cao nhất";
        lines[96] = "Kỹ năng chưa học, không thể gán phím";
        lines[102] = "Đã trang bị ";
        return join(lines);
    }

    static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        return b.toString();
    }

    // ---- data sets (resDataSets.bin): each field is a string (S) or a number (N); a record lists its fields in order
    static final String ITEM_FIELDS = "SNNNNNNNNNNNNSNNS";
    // name, type (0..2 weapon, 3 hat, 4 armour, 5 boots, 6 shoulders, 7 jewel, 8 HP potion, 9 MP potion, 10 gem,
    // 11 charm, 12 material), 2 attribute mask (equipment) or the value it gives (gem, charm, material: 2 = sure refine),
    // 3..8 attribute values (6: a weapon's or jewel's attack, a potion's HP or MP; 7: defence), 8 resist mask,
    // 9 first resist value, 10 armour set, 11 price, 12 shops (bit n: shop n sells it), 13 description, 14 sockets,
    // 15 quality, 16 text. Equipment rows come first; the bag's stackable items follow.
    static final Object[][] ITEMS = {
        // name                type mask 3  4  5  6   7  8  9  10 price shops description                 sockets quality text
        {"Kiếm gỗ",             0,  0,   0, 0, 0, 8,  0, 0, 0, 0, 40,   1,    "Thanh kiếm luyện tập.",        1, 1, ""},
        {"Kiếm sắt",            0,  0,   0, 0, 0, 15, 0, 0, 0, 0, 150,  1,    "Kiếm rèn từ sắt tốt.",         2, 2, ""},
        {"Mũ da",               3,  0,   0, 0, 0, 0,  3, 0, 0, 1, 30,   1,    "Mũ da thú.",                   1, 1, ""},
        {"Áo vải",              4,  1,   10, 0, 0, 0, 5, 0, 0, 1, 50,   1,    "Áo vải, thêm 10 máu.",         1, 1, ""},
        {"Giày cỏ",             5,  0,   0, 0, 0, 0,  2, 0, 0, 1, 20,   1,    "Giày đan bằng cỏ.",            0, 1, ""},
        {"Giáp vai",            6,  0,   0, 0, 0, 0,  3, 0, 0, 1, 40,   1,    "Giáp vai bằng da.",            0, 1, ""},
        {"Nhẫn đồng",           7,  0,   0, 0, 0, 2,  0, 0, 0, 0, 60,   1,    "Nhẫn đồng, thêm tấn công.",    0, 1, ""},
        {"Bình máu",            8,  0,   0, 0, 0, 50, 0, 0, 0, 0, 20,   1,    "Hồi 50 máu.",                  0, 1, ""},
        {"Bình phép",           9,  0,   0, 0, 0, 30, 0, 0, 0, 0, 20,   1,    "Hồi 30 phép.",                 0, 1, ""},
        {"Ngọc sinh lực",       10, 1,   5, 0, 0, 0,  0, 0, 0, 0, 80,   1,    "Khảm vào trang bị: thêm 5 thể lực.", 0, 2, ""},
        {"Ngọc nhanh nhẹn",     10, 2,   0, 5, 0, 0,  0, 0, 0, 0, 80,   1,    "Khảm vào trang bị: thêm 5 nhanh nhẹn.", 0, 2, ""},
        {"Bùa né tránh",        11, 3,   0, 0, 0, 0,  0, 0, 0, 0, 100,  1,    "Mê hoặc vũ khí: tăng né tránh.", 0, 2, ""},
        {"Bùa chí mạng",        11, 4,   0, 0, 0, 0,  0, 0, 0, 0, 100,  1,    "Mê hoặc vũ khí: tăng chí mạng.", 0, 2, ""},
        {"Đá tinh luyện",       12, 1,   0, 0, 0, 0,  0, 0, 0, 0, 30,   1,    "Tinh chỉnh trang bị, có thể thất bại.", 0, 1, ""},
        {"Đá tinh luyện thượng hạng", 12, 2, 0, 0, 0, 0, 0, 0, 0, 0, 200, 1,  "Tinh chỉnh chắc chắn thành công.", 0, 3, ""},
        {"Da sói",              12, 1,   0, 0, 0, 0,  0, 0, 0, 0, 15,   0,    "Nguyên liệu tổng hợp.",        0, 1, ""},
    };

    static final String CARD_FIELDS = "SNNNNS";
    // name, card the row stands for, type (13+), price, unused, description
    static final Object[][] CARDS = {
        {"Thẻ sói", 0, 13, 50, 0, "Thẻ kỷ niệm săn sói."},
    };

    static final String SKILL_FIELDS = "SNNNNSSSNNSS";
    // name, type (stored with the level), 2, 3 unused, 4 wait in ticks before it is used again, links "a/b" up the tree,
    // neighbours "down/right/up/left", description, 8 MP cost, 9 highest level, requirement "skill/level%skill/level" (-1: none), text
    static final Object[][] SKILLS = new Object[28][];
    static {
        String[] names = {"Chém", "Đâm", "Xoáy", "Phá giáp", "Lửa", "Thân thể", "Né tránh", "Chí mạng", "Băng", "Sấm",
            "Hồi máu", "Khiên", "Gió", "Độc", "Sức mạnh", "Bảo vệ", "Giáp sắt", "Kiếm khí", "Lôi đình", "Băng giá",
            "Hỏa cầu", "Hồi phép", "Thiên lôi", "Vũ bão", "Chính xác", "Cuồng nộ", "May mắn", "Tuyệt kỹ"};
        for (int i = 0; i < 28; i++) {
            int down = i + 4 < 28 ? i + 4 : i;
            int right = i % 4 < 3 ? i + 1 : i;
            int up = i == 27 ? 24 : i >= 4 ? i - 4 : i;
            int left = i % 4 > 0 ? i - 1 : i == 24 ? 27 : i;
            SKILLS[i] = new Object[]{names[i], i == 5 || i == 14 ? 1 : 0, 0, 0, 10 + i / 4 * 5, i >= 4 ? up + "/0" : "",
                down + "/" + right + "/" + up + "/" + left, "Kỹ năng " + names[i] + ".", 4 + i / 4 * 2, 5,
                i >= 4 ? up + "/1%-1/0" : "-1/0%-1/0", "Cấp càng cao càng mạnh."};
        }
    }

    static final String RECIPE_FIELDS = "NSSSN";
    // item table row it makes, up to three ingredients "kind|row|count" (kind 1: item table row, 2: card row, 0: none),
    // known from the start (1)
    static final Object[][] RECIPES = {
        {1, "1|0|1", "1|15|2", "1|13|1", 1},
        {7, "1|15|1", "0", "0", 1},
    };

    static final String MONSTER_FIELDS = "SSNNNNNNNNNNNNNN";
    // name, attack patterns ("chance,command,wait,command,wait...;..."), sprite sequence, HP, attack, defence,
    // experience, gold, item dropped (bag id, -1 none), drop chance %, sight (tiles), aggression (2+ hunts),
    // movement type, speed (px a tick), AI kind (0 stands, 1 monster), alert time (ticks)
    static final Object[][] MONSTERS = {
        {"Sói xám", "9,1,20", 1, 40, 28, 4, 60, 12, 8, 50, 8, 2, 0, 2, 1, 10},
        {"Nhện độc", "8,1,20;5,2,20", 2, 25, 24, 2, 40, 8, 1, 40, 6, 2, 0, 2, 1, 8},
        {"Dân làng", "", 3, 1, 0, 0, 0, 0, -1, 0, 0, 0, 4, 0, 0, 0},
        {"Rương báu", "", 4, 1, 0, 0, 0, 0, -1, 0, 0, 0, 4, 0, 48, 0},
    };

    static byte[] dataSet(String kinds, Object[][] records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int fields = kinds.length();
        int strings = 0;
        int[] descriptors = new int[fields];
        for (int f = 0; f < fields; f++) {
            descriptors[f] = kinds.charAt(f) == 'S' ? strings++ << 8 : 0x20000001 | (f - strings) << 8;
        }
        out.writeShort(fields);
        out.writeShort(records.length);
        for (int f = 0; f < fields; f++) {
            out.writeUTF("f" + f);
        }
        for (int f = 0; f < fields; f++) {
            out.writeInt(descriptors[f]);
        }
        out.writeShort(strings);
        out.writeShort(fields - strings);
        for (int r = 0; r < records.length; r++) {
            for (int f = 0; f < fields; f++) {
                if (kinds.charAt(f) == 'S') {
                    out.writeUTF((String) records[r][f]);
                }
            }
            for (int f = 0; f < fields; f++) {
                if (kinds.charAt(f) == 'N') {
                    out.writeInt(((Integer) records[r][f]).intValue());
                }
            }
        }
        return bytes.toByteArray();
    }

    // the screens' tables not filled yet: 32 records whose every field is a string that each reader accepts
    static byte[] universalSet() throws Exception {
        Object[][] records = new Object[32][17];
        for (int r = 0; r < records.length; r++) {
            for (int f = 0; f < 17; f++) {
                String s = "0";
                if (f == 0) s = "Tên " + r;
                else if (f <= 3) s = "0|0|0";
                else if (f == 5 || f == 6) s = "";
                else if (f == 7) s = "Mô tả";
                else if (f == 10) s = "-1/0%-1/0";
                records[r][f] = s;
            }
        }
        return dataSet("SSSSSSSSSSSSSSSSS", records);
    }

    // ---- maps (resmapN.bin). Tile = type | event << 8; types: 0 grass, 1 wall, 2 exit, 3 stone floor.
    // tileLayers[0][type] = 1: blocked. Event e runs script e when the hero steps on the tile (kind STEP = 1).
    // Script instruction: kind << 28 | condition << 24 | action << 20 | operands (ScriptRunner.execute).
    static final byte[] BLOCKED = {0, 1, 0, 0, 0};

    static int changeMap(int map, int x, int y, int dir) {
        return GameState.STEP << 28 | 1 << 20 | map << 14 | x << 8 | y << 2 | dir;
    }

    static final int STEP = GameState.STEP, ENTER = GameState.ENTER, TALK = GameState.TALK;

    static int op(int kind, int cond, int action, int operands) {
        return kind << 28 | cond << 24 | action << 20 | operands;
    }

    // action 10 (quests): option << 16 | quest << 10 | value << 2 | class; option 3 says text line "quest"
    static int quest(int cond, int option, int quest, int value, int to) {
        return op(TALK, cond, 10, option << 16 | quest << 10 | value << 2 | to);
    }

    static int say(int cond, int line) {
        return quest(cond, 3, line, 0, 0);
    }

    static final int END = 12 << 20;

    // a quest giver: quest q asks for "count" of bag item "item" (collect) or kills of monster kind "item" (kill)
    static int[] questGiver(int q, boolean collect, int item, int count) {
        int[] ask = {
            quest(0, 2, q, 2, 0), say(1, 4), op(TALK, 1, 12, 0),
            quest(0, 2, q, 1, 0), say(2, 0), quest(2, 5, q, item, collect ? 1 : 2), quest(2, 6, q, count, 0), quest(2, 1, q, 1, 0), op(TALK, 2, 12, 0),
            quest(0, 4, q, item, 1), say(2, 1), op(TALK, 2, 12, 0),
        };
        int[] reward = {
            quest(0, 1, q, 2, 0), op(TALK, 0, 7, 0 << 17 | 100), op(TALK, 0, 7, 1 << 17 | 50), op(TALK, 0, 7, 2 << 17 | 1), say(0, 2), op(TALK, 0, 12, 0),
        };
        int[] script = new int[ask.length + (collect ? 1 : 0) + reward.length];
        System.arraycopy(ask, 0, script, 0, ask.length);
        if (collect) {
            script[ask.length] = quest(0, 7, q, item, 1);
        }
        System.arraycopy(reward, 0, script, script.length - reward.length, reward.length);
        return script;
    }

    // the village (map 0): 1 exit, 2 chief (dialog, question, reward), 3 hunter (collect quest 0), 4 guard (kill quest 1),
    // 5 merchant (shop 0), 6 rest point, 7 tutorial trigger (once)
    static final int[][] VILLAGE = {
        {changeMap(1, 1, 12, 3)},
        {say(0, 0), op(TALK, 0, 4, 6 << 17 | 2 << 12 | 3 << 6), op(TALK, 0, 11, 1 << 15),
            say(1, 2), op(TALK, 1, 7, 1 << 17 | 50), op(TALK, 1, 12, 0), say(2, 3), op(TALK, 2, 12, 0)},
        questGiver(0, true, 8, 2),
        questGiver(1, false, 0, 2),
        {say(0, 0), op(TALK, 0, 4, 1 << 17 | 0 << 12 | 0 << 6)},
        {op(STEP, 0, 4, 7 << 17)},
        {op(STEP, 0, 4, 4 << 17 | 9 << 12), op(STEP, 0, 8, 0 << 12 | 2 << 8 | 7)},
        {op(TALK, 0, 4, 4 << 17 | 1 << 12), say(1, 0), op(TALK, 1, 12, 0), say(0, 1)},
    };
    static final String[][] VILLAGE_TEXTS = {
        null, null,
        {"Chào mừng đến làng Khởi Đầu.", "Ngươi có muốn giúp dân làng không?", "Tốt lắm! Đây là chút vàng.", "Vậy thì thôi."},
        {"Hãy mang về 2 tấm da sói.", "Vẫn chưa đủ da sói.", "Cảm ơn! Đây là phần thưởng.", "", "Cảm ơn ngươi đã giúp."},
        {"Hãy diệt 2 con sói trong rừng.", "Vẫn còn sói ngoài kia.", "Cảm ơn! Đây là phần thưởng.", "", "Cảm ơn ngươi đã giúp."},
        {"Xem hàng đi!"},
        null, null,
        {"Câu chuyện đầy đủ đã được mở.", "Bia đá ghi: hãy mở câu chuyện đầy đủ để đọc tiếp."},
    };

    static int[][] walledMap(int width, int height, int floor) {
        int[][] tiles = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                tiles[y][x] = x == 0 || y == 0 || x == width - 1 || y == height - 1 ? 1 : floor;
            }
        }
        return tiles;
    }

    static byte[] map(int index) throws Exception {
        int[][] tiles;
        int[][] events;
        int[] start;
        short[] images;
        short[] actors;
        String[][] texts = new String[2][];
        int[] global = null;
        if (index == 0) {
            tiles = walledMap(20, 25, 0);
            for (int y = 6; y < 18; y++) {
                tiles[y][10] = 1;
            }
            tiles[12][19] = 2 | 1 << 8;
            tiles[16][3] = 4 | 6 << 8;
            tiles[16][2] = 7 << 8;
            events = VILLAGE;
            texts = VILLAGE_TEXTS;
            start = new int[]{5, 12};
            images = new short[]{16, 13, 23, 25};
            // kind << 8 | event, x << 8 | y: chief, hunter, guard, merchant
            actors = new short[]{2 << 8 | 2, 3 << 8 | 5, 2 << 8 | 3, 6 << 8 | 5, 2 << 8 | 4, 8 << 8 | 3, 2 << 8 | 5, 3 << 8 | 8, 3 << 8 | 8, 12 << 8 | 3};
        } else {
            tiles = walledMap(16, 24, 3);
            tiles[12][0] = 2 | 1 << 8;
            for (int x = 4; x < 12; x++) {
                tiles[9][x] = 1;
            }
            tiles[22][14] = 2 | 3 << 8;
            events = new int[][]{{changeMap(0, 18, 12, 1)},
                {op(TALK, 0, 4, 4 << 17 | 3 << 12), quest(1, 8, 1, 7, 1), say(1, 0), op(TALK, 1, 8, 1 << 12 | 2 << 8 | 2), op(TALK, 1, 12, 0), say(0, 1)},
                {op(STEP, 0, 9, 1 << 15 | 6 << 12)}};
            texts = new String[][]{{"Cẩn thận, sói hoang ở khắp nơi!"}, null, {"Rương mở: nhận Đá tinh luyện thượng hạng.", "Rương vẫn khóa."}};
            global = new int[]{op(ENTER, 0, 10, 3 << 16)};
            start = new int[]{1, 12};
            images = new short[]{16, 17, 18, 19, 25};
            // monster kind << 8 | event, x << 8 | y
            actors = new short[]{0 << 8, 8 << 8 | 5, 1 << 8, 10 << 8 | 16, 0 << 8, 5 << 8 | 19, 3 << 8 | 2, 13 << 8 | 3};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(MAP_NAMES[index]);
        GameCanvas.writeArray(out, images, 2);
        GameCanvas.writeArray(out, texts[0], 0);
        GameCanvas.writeArray(out, global, 1);
        out.write(new byte[]{0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 0, 0});
        for (int i = 0; i < 5; i++) {
            out.writeInt(i < start.length ? start[i] : 0);
        }
        out.writeShort(actors.length / 2);
        for (int i = 0; i < actors.length; i++) {
            out.writeShort(actors[i]);
        }
        out.writeShort(BLOCKED.length);
        out.write(BLOCKED);
        out.writeShort(BLOCKED.length);
        out.write(new byte[BLOCKED.length]);
        out.writeShort(events.length);
        for (int e = 0; e < events.length; e++) {
            GameCanvas.writeArray(out, e + 1 < texts.length ? texts[e + 1] : null, 0);
            GameCanvas.writeArray(out, events[e], 1);
        }
        out.writeByte(tiles[0].length);
        out.writeByte(tiles.length);
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                out.writeInt(tiles[y][x]);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] png(int w, int h, int argb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

    public static void main(String[] args) throws Exception {
        // resimg.png
        ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
        DataOutputStream imgOut = new DataOutputStream(imgBytes);
        int[] imageOffsets = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            imageOffsets[i] = imgOut.size();
            byte[] data = png(IMAGES[i][0], IMAGES[i][1], IMAGES[i][2]);
            imgOut.writeShort(data.length);
            imgOut.write(data);
        }
        write("resimg.png", imgBytes.toByteArray());

        // resUI.bin: identical rows share one blob
        ByteArrayOutputStream uiBytes = new ByteArrayOutputStream();
        DataOutputStream uiOut = new DataOutputStream(uiBytes);
        int[] rowOffsets = new int[ROWS.length];
        List<int[][]> written = new ArrayList<int[][]>();
        List<Integer> writtenAt = new ArrayList<Integer>();
        for (int r = 0; r < ROWS.length; r++) {
            int seen = written.indexOf(ROWS[r]);
            if (seen >= 0) {
                rowOffsets[r] = writtenAt.get(seen);
                continue;
            }
            rowOffsets[r] = uiOut.size();
            written.add(ROWS[r]);
            writtenAt.add(uiOut.size());
            GameCanvas.writeArray(uiOut, shorts(ROWS[r][0]), 2);
            GameCanvas.writeArray(uiOut, shorts(ROWS[r][1]), 2);
        }
        write("resUI.bin", uiBytes.toByteArray());

        // resDataSets.bin
        ByteArrayOutputStream setBytes = new ByteArrayOutputStream();
        int[] setOffsets = new int[7];
        for (int s = 0; s < 7; s++) {
            setOffsets[s] = setBytes.size();
            String[] kinds = {ITEM_FIELDS, CARD_FIELDS, SKILL_FIELDS, RECIPE_FIELDS, MONSTER_FIELDS};
            Object[][][] tables = {ITEMS, CARDS, SKILLS, RECIPES, MONSTERS};
            setBytes.write(s < tables.length ? dataSet(kinds[s], tables[s]) : universalSet());
        }
        write("resDataSets.bin", setBytes.toByteArray());

        // res.png
        ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(resBytes);
        out.writeInt(6 << 24);
        int[] mapIds = new int[MAP_NAMES.length];
        for (int i = 0; i < mapIds.length; i++) {
            mapIds[i] = i;
        }
        int[][] offsets = {null, setOffsets, null, imageOffsets, rowOffsets, mapIds};
        for (int i = 0; i < offsets.length; i++) {
            GameCanvas.writeArray(out, offsets[i], 1);
        }
        out.writeUTF("");
        GameCanvas.writeArray(out, TEXTS, 0);
        GameCanvas.writeArray(out, null, 1);
        GameCanvas.writeArray(out, NUMBERS, 1);
        GameCanvas.writeArray(out, new short[]{0x0900}, 2);
        out.writeShort(PARTS.length);
        for (int i = 0; i < PARTS.length; i++) {
            int[] p = PARTS[i];
            out.writeInt(p[0] << 24 | (p[1] + 2048) << 12 | (p[2] + 2048));
            out.writeInt(p[3] << 24 | p[4] << 12 | p[5]);
        }
        out.writeShort(FRAMES.length);
        for (int i = 0; i < FRAMES.length; i++) {
            int[] f = FRAMES[i];
            int[] packed = new int[f.length / 3];
            for (int k = 0; k < packed.length; k++) {
                packed[k] = f[k * 3] << 20 | (f[k * 3 + 1] + 512) << 10 | (f[k * 3 + 2] + 512);
            }
            GameCanvas.writeArray(out, packed, 1);
        }
        out.writeByte(SEQUENCES.length);
        for (int i = 0; i < SEQUENCES.length; i++) {
            out.writeInt(i);
            out.writeByte(SEQUENCES[i].length);
            for (int g = 0; g < SEQUENCES[i].length; g++) {
                GameCanvas.writeArray(out, shorts(SEQUENCES[i][g]), 2);
            }
        }
        write("res.png", resBytes.toByteArray());

        for (int i = 0; i < MAP_NAMES.length; i++) {
            write("resmap" + i + ".bin", map(i));
        }
        for (int i = 0; i <= 11; i++) {
            write(i + ".mid", MIDI);
        }
        for (int i = 21; i <= 22; i++) {
            write(i + ".wav", wav(800));
        }
        write("logo/splash.png", png(120, 60, 0xFF8D6E63));
        write("logo/last.png", png(240, 320, 0xFF000000));
    }

    // a silent 8 kHz, 16-bit mono WAV file of "samples" samples
    static byte[] wav(int samples) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] header = {0x52494646, 36 + samples * 2, 0x57415645, 0x666d7420, 16, 1 | 1 << 16, 8000, 16000, 2 | 16 << 16, 0x64617461, samples * 2};
        boolean[] little = {false, true, false, false, true, true, true, true, true, false, true};
        for (int i = 0; i < header.length; i++) {
            out.writeInt(little[i] ? Integer.reverseBytes(header[i]) : header[i]);
        }
        out.write(new byte[samples * 2]);
        return bytes.toByteArray();
    }

    static short[] shorts(int[] values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = (short) values[i];
        }
        return s;
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }
}
