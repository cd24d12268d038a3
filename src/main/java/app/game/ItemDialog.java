package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ItemDialog {
    private GameState state;
    private GameCanvas canvas;
    private byte loadResult;

    public ItemDialog(GameState state) {
        this.state = state;
        this.canvas = state.canvas;
    }

    final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.canvas.volumeLevel = in.readByte();
                in.read(this.state.autoUse);
                PagedTextCanvas.paused = in.readBoolean();
                in.read(this.canvas.byteBufferB);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void loadRecords() {
    }

    final void saveAll() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.canvas.volumeLevel);
            out.write(this.state.autoUse);
            out.writeBoolean(PagedTextCanvas.paused);
            out.write(this.canvas.byteBufferB);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void handleKey(boolean saveMode, int key) {
        if (key == -7) {
            this.loadResult = 0;
            this.canvas.pendingSwitch = true;
        }
    }

    final byte getLoadResult() {
        return this.loadResult;
    }

    final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
