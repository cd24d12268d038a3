/*
 * Stores game settings and three save slots in MIDP record stores, each store keeping its data in
 * record 1. It also drives the slot picker screen used for both saving and loading. loadSettings
 * and saveAll handle the same settings fields in the same order, and slot titles are cached in
 * slotTitles by loadRecords and refreshed by save. handleKey turns key presses into a row choice,
 * a save or a load, then sets pendingSwitch and loadResult, which the caller reads through
 * getLoadResult. save and load share one fixed field order, so a change to either must be mirrored
 * in the other.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ItemDialog {
    static final int SLOTS = 3;
    /**
     * Cached leading title of each slot record, or null for an empty or unreadable slot; paint
     * shows null as the empty label and handleKey treats it as a free slot.
     */
    static String[] slotTitles = new String[SLOTS];
    private GameState state;
    private GameCanvas canvas;
    /**
     * Outcome of the last confirm or back press: 0 after back, 1 after a slot was loaded, 2 when
     * an empty slot was picked in load mode.
     */
    private byte loadResult;
    /**
     * Highlighted slot, 0 to SLOTS - 1, shared by handleKey and paint.
     */
    private int row;

    public ItemDialog(GameState state) {
        this.state = state;
        this.canvas = state.canvas;
    }

    final void loadSettings() {
        try {
            // Field order must match saveAll: volume byte, the autoUse bytes, the paused flag,
            // then byteBufferB. Any exception, such as a short record, is swallowed, and fields
            // not yet read keep their current values.
            byte[] data = read("settings");
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.canvas.volumeLevel = in.readByte();
                // read(byte[]) fills up to autoUse.length bytes, so the array's length decides how
                // many bytes belong to this field.
                in.read(this.state.autoUse);
                PagedTextCanvas.paused = in.readBoolean();
                in.read(this.canvas.byteBufferB);
            }
        } catch (Exception e) {
        }
    }

    final void loadRecords() {
        for (int i = 0; i < SLOTS; i++) {
            // Cleared first so a slot whose read fails is shown as empty rather than keeping an
            // old title.
            slotTitles[i] = null;
            try {
                byte[] data = read("slot" + i);
                if (data != null) {
                    // Only the leading UTF title written by save is read here; the rest of the
                    // record is left for load.
                    slotTitles[i] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
                }
            } catch (Exception e) {
            }
        }
    }

    final void saveAll() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.canvas.volumeLevel);
            out.write(this.state.autoUse);
            out.writeBoolean(PagedTextCanvas.paused);
            out.write(this.canvas.byteBufferB);
            write("settings", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Opening with create set to true makes a missing store appear as an empty one, so a
     * never-written name yields null instead of an exception.
     */
    private static byte[] read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // Only record ID 1 is used; write keeps each store at that single record.
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds the record, which is ID 1 in a fresh store; later writes
            // overwrite it in place.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            // Closed in finally so a failed write does not leave the store open.
            store.closeRecordStore();
        }
    }

    final void handleKey(boolean saveMode, int key) {
        switch (key) {
            case -1:
            case -2:
            case 50:
            case 56:
                // The up/down group, including the 2 and 8 digit keys, moves the row through the
                // three slots.
                this.row = GameCanvas.moveSelection(this.row, SLOTS, key, 6);
                this.canvas.resetInput();
                break;
            case -5:
            case -6:
            case 53:
                this.canvas.resetInput();
                if (saveMode) {
                    // An empty slot saves at once; an occupied one asks first, and confirm starts
                    // on choice 1, so the default answer declines the overwrite.
                    if (slotTitles[this.row] == null || MessageBox.get(this.state).confirm("Ghi đè lên bản lưu này?", 1)) {
                        MessageBox.get(this.state).show(this.save(this.row) ? GameCanvas.getLine(this.canvas.texts[4], 3) : "Không lưu được", null, 2);
                        this.canvas.pendingSwitch = true;
                    }
                } else if (slotTitles[this.row] == null) {
                    this.loadResult = 2;
                    this.canvas.pendingSwitch = true;
                } else {
                    this.load(this.row);
                    this.loadResult = 1;
                    this.canvas.nextScreen = 4;
                    this.canvas.pendingSwitch = true;
                }
                break;
            case -7:
                this.canvas.resetInput();
                // Back cancels with result 0 in either mode.
                this.loadResult = 0;
                this.canvas.pendingSwitch = true;
                break;
        }
    }

    final byte getLoadResult() {
        return this.loadResult;
    }

    final boolean save(int slot) {
        GameState state = this.state;
        Actor hero = state.player;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The title is the current map's line from text block 7 plus the hero level;
            // loadRecords and paint show it for the slot.
            String title = GameCanvas.getLine(this.canvas.texts[7], state.mapIndex) + " - Cấp " + hero.level;
            out.writeUTF(title);
            // Variables 1 to 5 are saved; variable 0 is not, and load sets it to 4 itself.
            for (int i = 1; i < 6; i++) {
                out.writeInt(state.variable(i, 0, false));
            }
            writeRows(out, state.eventFlags);
            writeRows(out, state.quests);
            out.writeByte(state.activeQuest);
            out.writeInt(state.questIndex);
            out.writeByte(state.mapIndex);
            // These three bytes follow mapIndex, making the four values load passes to loadMap in
            // this order.
            out.writeByte(hero.stats[0]);
            out.writeByte(hero.stats[1]);
            out.writeByte(hero.stats[9]);
            // Mode 2 writes short arrays, 3 byte arrays and 1 int arrays, matching the casts load
            // applies to readArray.
            GameCanvas.writeArray(out, hero.hp, 2);
            GameCanvas.writeArray(out, hero.positions, 2);
            GameCanvas.writeArray(out, hero.resistances, 2);
            writeRows(out, hero.skillLevels);
            writeRows(out, hero.equipment);
            // equipVector varies in length, so its element count is written before the arrays.
            out.writeShort(hero.equipVector.size());
            for (int i = 0; i < hero.equipVector.size(); i++) {
                GameCanvas.writeArray(out, hero.equipVector.elementAt(i), 2);
            }
            writeRows(out, hero.gears);
            writeRows(out, hero.skills);
            GameCanvas.writeArray(out, hero.slots, 3);
            // Thirteen ints in a fixed order; load maps them back by index 0 to 12, so a new value
            // must be appended at the same position in both methods.
            int[] numbers = {hero.gold, hero.skillPoints, hero.charmLevel, hero.spellBonus, hero.level, hero.experience,
                hero.skillStep, hero.mergeStep, hero.equipStep, hero.enchantStep, hero.refineStep, hero.statsStep, hero.attributePoints};
            GameCanvas.writeArray(out, numbers, 1);
            boolean[] tutorials = {hero.skillTutorial, hero.mergeTutorial, hero.equipTutorial, hero.enchantTutorial, hero.refineTutorial, hero.statsTutorial};
            for (int i = 0; i < tutorials.length; i++) {
                out.writeBoolean(tutorials[i]);
            }
            // slotTitles changes only after the write succeeds, so a failed save leaves the shown
            // title as it was.
            write("slot" + slot, bytes.toByteArray());
            slotTitles[slot] = title;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void load(int slot) {
        GameState state = this.state;
        try {
            // The title is read and dropped to reach the data behind it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("slot" + slot)));
            in.readUTF();
            // A new hero is created before any field is read, and hero is fetched afterwards so
            // values go to the actor now in state.player.
            state.createHero();
            Actor hero = state.player;
            for (int i = 1; i < 6; i++) {
                state.variable(i, in.readInt(), true);
            }
            readRows(in, state.eventFlags);
            readRows(in, state.quests);
            state.activeQuest = in.readByte();
            state.questIndex = in.readInt();
            state.variable(0, 4, true);
            state.menuStack.removeAllElements();
            // Arguments are evaluated left to right, so the four bytes are consumed in the order
            // save wrote mapIndex, stats[0], stats[1] and stats[9].
            state.loadMap(in.readByte(), in.readByte(), in.readByte(), in.readByte(), true);
            state.setupBag();
            hero.hp = (short[]) GameCanvas.readArray(in, 0, 2);
            hero.positions = (short[]) GameCanvas.readArray(in, 0, 2);
            hero.resistances = (short[]) GameCanvas.readArray(in, 0, 2);
            readRows(in, hero.skillLevels);
            readRows(in, hero.equipment);
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Reads exactly the count save wrote, keeping the stream aligned for the gears
                // rows that follow.
                hero.equipVector.addElement(GameCanvas.readArray(in, 0, 2));
            }
            readRows(in, hero.gears);
            readRows(in, hero.skills);
            hero.slots = (byte[]) GameCanvas.readArray(in, 0, 3);
            int[] numbers = (int[]) GameCanvas.readArray(in, 0, 1);
            hero.gold = numbers[0];
            hero.skillPoints = numbers[1];
            hero.charmLevel = numbers[2];
            hero.spellBonus = numbers[3];
            hero.level = numbers[4];
            hero.experience = numbers[5];
            hero.skillStep = numbers[6];
            hero.mergeStep = numbers[7];
            hero.equipStep = numbers[8];
            hero.enchantStep = numbers[9];
            hero.refineStep = numbers[10];
            hero.statsStep = numbers[11];
            hero.attributePoints = numbers[12];
            hero.skillTutorial = in.readBoolean();
            hero.mergeTutorial = in.readBoolean();
            hero.equipTutorial = in.readBoolean();
            hero.enchantTutorial = in.readBoolean();
            hero.refineTutorial = in.readBoolean();
            hero.statsTutorial = in.readBoolean();
            // Called last, once every saved field is restored.
            state.refreshActor(hero);
        } catch (Exception e) {
        }
    }

    /**
     * Writes a short row count, then each row with mode 3 if it is a byte array and mode 2
     * otherwise.
     */
    private static void writeRows(DataOutputStream out, Object rows) throws IOException {
        Object[] table = (Object[]) rows;
        out.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            GameCanvas.writeArray(out, table[i], table[i] instanceof byte[] ? 3 : 2);
        }
    }

    /**
     * Rows go into the existing table: surplus saved rows are read and dropped to keep the stream
     * aligned, and table rows past the saved count keep their current arrays. For example, 5 saved
     * rows into a 4-row table fill rows 0 to 3 and discard the fifth.
     */
    private static void readRows(DataInputStream in, Object rows) throws IOException {
        Object[] table = (Object[]) rows;
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // The table's own type picks the mode, so a byte[][] table reads byte rows and any
            // other table reads short rows.
            Object row = GameCanvas.readArray(in, 0, table instanceof byte[][] ? 3 : 2);
            if (i < table.length) {
                table[i] = row;
            }
        }
    }

    final void paint(Graphics g) {
        int width = GameCanvas.screenWidth;
        this.canvas.drawPanel(g, 0, 0, width, GameCanvas.screenHeight, 1248525, 12, 12, 1, 5, 0);
        // canvas.inGameMenu picks the heading, while handleKey gets saveMode from its caller as a
        // separate argument.
        String title = this.canvas.inGameMenu ? "Lưu trò chơi" : "Tải trò chơi";
        GameCanvas.drawTwoToneText(title, width / 2, 20, g, 0x5A362C, 0xD09568, 17);
        for (int i = 0; i < SLOTS; i++) {
            // Slots sit 50 pixels apart from y 60, each bar 36 tall: 60, 110 and 160.
            int y = 60 + i * 50;
            g.setColor(i == this.row ? 0xD09568 : 0xB08040);
            g.fillRect(20, y, width - 40, 36);
            String text = (i + 1) + ". " + (slotTitles[i] == null ? "Trống" : slotTitles[i]);
            GameCanvas.drawShadowText(text, 28, y + 10, g, 0x2C1A12, 0xE8D0A0);
        }
        PieceBoard.drawSideLabels(g, "OK", "Quay lại", 10, GameCanvas.screenHeight - 4, 0);
    }
}
