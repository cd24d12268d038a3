/*
 * Interprets packed 32-bit script instructions and drives the decisions of NPCs flagged
 * aggressive. An engine instance built from GameState runs execute against lightweight cursor
 * instances that carry a script index, an instruction kind, a condition mode and an optional
 * actor. Each matching int is decoded into a bit-field action that changes game, player, camera,
 * quest or world state, then either scanning continues or the cursor pauses by recording nextState
 * and returning. updateAi runs a per-actor state machine kept in actor.stats[29], queuing attack
 * patterns into actor.commands (popped one per call by runNextCommand) or moving through pickStep,
 * wander and setMoveTarget. resetView, moveToward, isIdle and waitForTurn are wait helpers that
 * refresh the view and sleep 50 ms while scripted movement or animation finishes.
 */
package app.game;

import java.util.Vector;

import unnamed.Billing;

/**
 * Instances play two roles: the engine, built with the GameState constructor, which holds game and
 * screen, and a cursor record, built with the four-argument constructor, whose game and screen
 * stay null. execute reads script data through this.game and cursor state through its runner
 * argument, so it has to be called on the engine with a cursor as the argument; calling it on a
 * cursor would dereference a null game.
 */
public final class ScriptRunner {
    // Script runner: executes script instructions of one kind and drives NPC AI.

    // scriptId: index of the script in game.scripts.
    // mode: condition value an instruction must match (0 matches any).
    // position: index of the next instruction to examine.
    // actor: optional actor the script is bound to.
    int scriptId;
    int mode;
    int position;
    /**
     * Bit set filled by setKeyBit, where index n ORs in 1 << n; option 12 of action 10 sets a bit
     * and then zeroes the whole set again.
     */
    private int keyFlags = 0;
    /**
     * Pause outcome recorded by instructions that stop scanning, e.g. 1 after a passed check, 2
     * after a failed one, 3 when required items are missing; execute itself only writes it and
     * never reads it.
     */
    int nextState;
    Actor actor;
    // Instruction kind this runner executes.
    private int kind;
    // Main engine/state object.
    private GameState game;
    /**
     * Holds an ItemDialog only long enough to call saveAll after a purchase branch; it is set back
     * to null on the very next line.
     */
    private ItemDialog menu;
    // Active canvas.
    private GameCanvas screen;

    /**
     * Builds the engine instance; the canvas reference is copied from gameState.canvas once here,
     * so a later reassignment of that field on the game is not reflected in screen.
     */
    public ScriptRunner(GameState gameState) {
        this.game = gameState;
        this.screen = gameState.canvas;
    }

    /**
     * Builds a cursor record: game, screen and menu stay null and position starts at 0, so the
     * first execute with it scans the script from its first instruction.
     */
    public ScriptRunner(int scriptId, int kind, int mode, Actor actor) {
        this.scriptId = scriptId;
        this.kind = kind;
        this.mode = mode;
        this.actor = actor;
    }

    /**
     * Scans the runner's script from runner.position and runs each instruction whose top nibble
     * equals runner.kind and whose condition nibble is 0 or runner.mode. Plain actions fall
     * through to the next instruction; actions that must wait record runner.nextState and return
     * at once. It returns true when the cursor's kind is GameState.TALK and a matching instruction
     * was reached, and true after a map change; it returns false for a missing script or mode 7,
     * on quit, and at action 12.
     */
    final boolean execute(ScriptRunner runner) {
        boolean result = false;

        // A missing script or a cursor mode of 7 retires the cursor by removing it from
        // scriptQueue without running any instruction.
        if (this.game.scripts[runner.scriptId] == null || runner.mode == 7) {
            this.game.scriptQueue.removeElement(runner);
            return false;
        }

        // Nhịp lệnh bắt đầu từ con trỏ hiện tại, tìm lệnh đúng loại để chạy.
        int i = runner.position;
        // runner.position is only advanced at the bottom of this loop, so an instruction that
        // returns leaves position at its own index; a later execute with the same cursor starts at
        // that same instruction.
        while (i < this.game.scripts[runner.scriptId].length) {
            // Layout shared by every action: bits 28-31 hold the kind and bits 24-27 a condition.
            // For example 0x4A000000 has kind 4 and condition 10, so it runs only for a kind-4
            // cursor whose mode is 10, while condition 0 would match any mode.
            int type = this.game.scripts[runner.scriptId][i] >> 28 & 0xF;
            int cond = this.game.scripts[runner.scriptId][i] >> 24 & 0xF;
            if (type == runner.kind && (cond == 0 || cond == runner.mode)) {
                // Lệnh loại 4: đưa player về tư thế đứng nếu không còn đường đi.
                if (runner.kind == GameState.TALK) {
                    // For TALK cursors, a player with no queued path steps and stats[10] other
                    // than 2 is put into a standing animation first: animation 12 while
                    // GameFlags.specialPose is set, otherwise stats[21]/[22] are restored from
                    // stats[31]/[32] and animation 0 is used.
                    if (this.game.player.pending.size() == 0
                            && this.game.player.stats[10] != 2) {
                        if (GameFlags.specialPose) {
                            this.game.player.setAnim(this.game.player.stats[9], this.game.player
                                    .stats[11], 12);
                        } else {
                            this.game.player.stats[21] = this.game.player.stats[31];
                            this.game.player.stats[22] = this.game.player.stats[32];
                            this.game.player.setAnim(this.game.player.stats[9], this.game.player
                                    .stats[11], 0);
                        }
                    }

                    // Input is reset and result becomes true for every matching TALK instruction,
                    // whatever action follows it.
                    this.screen.resetInput();
                    result = true;
                }

                // Bits 20-23 choose the action; the remaining 20 low bits are parsed differently
                // by each case below.
                int action = this.game.scripts[runner.scriptId][i] >> 20 & 0xF;

                // Dispatch theo subop để chọn hành động trong gói lệnh.
                command:
                switch (action) {
                    case 0:
                        // Action 0 stores a target from bits 14-19 (x, 0-63) and bits 10-13 (y,
                        // 0-15), zeroes the target direction and pauses with nextState 8.
                        this.game.targetX = this.game.scripts[runner.scriptId][i] >> 14 & 0x3F;
                        this.game.targetY = this.game.scripts[runner.scriptId][i] >> 10 & 0xF;
                        this.game.targetDir = 0;
                        runner.nextState = 8;
                        return result;

                    case 1: {
                        // Action 1 changes map: bits 14-19 map id, bits 8-13 tile x, bits 2-7 tile
                        // y, bits 0-1 facing. After loadMap the view scrolls to the tile one step
                        // ahead of (tileX, tileY) in the direction DIRS[stats[9]], read from the
                        // player after the load.
                        int mapId = this.game.scripts[runner.scriptId][i] >> 14 & 0x3F;
                        int tileX = this.game.scripts[runner.scriptId][i] >> 8 & 0x3F;
                        int tileY = this.game.scripts[runner.scriptId][i] >> 2 & 0x3F;
                        int dir = this.game.scripts[runner.scriptId][i] & 0x3;

                        this.game.loading = true;
                        this.game.loadMap(mapId, tileX, tileY, dir, false);

                        short[] tileCoords = new short[2];
                        this.game.tileToPixel(tileX + GameState.DIRS[this.game.player.stats[9]][0], tileY + GameState.DIRS[this.game.player.stats[9]][1],
                                tileCoords);

                        this.game.moveX = tileCoords[0];
                        this.game.moveY = tileCoords[1];
                        this.game.scrollTo(this.game.moveX, this.game.moveY, false, false);

                        // Waypoints and every queued runner, this cursor included, are dropped so
                        // nothing queued resumes on the new map; redrawFlags 127 sets all seven
                        // low bits, and true is returned regardless of the TALK result.
                        this.game.waypoints.removeAllElements();
                        this.game.refreshActor(this.game.player);
                        this.game.redrawFlags = 127;
                        this.game.scriptQueue.removeAllElements();
                        return true;
                    }

                    case 2: {
                        // Action 2 takes the low 20 bits (mask 1048575). A bound actor stores the
                        // value in positions[2], truncated to a short, so 70000 becomes 4464.
                        // Without an actor it goes to variable slot 5 when this script is the very
                        // same array as scripts[0] (a reference comparison), otherwise to slot 4.
                        int value = this.game.scripts[runner.scriptId][i] & 1048575;
                        if (runner.actor != null) {
                            runner.actor.positions[2] = (short) value;
                        } else if (this.game.scripts[runner.scriptId] == this.game.scripts[0]) {
                            this.game.variable(5, value, true);
                        } else {
                            this.game.variable(4, value, true);
                        }
                        break;
                    }

                    case 3: {
                        // Action 3 plays a sound: bits 12-19 sound id, bits 4-11 loop count, bits
                        // 0-3 a command passed straight through to playSound.
                        int soundId = this.game.scripts[runner.scriptId][i] >> 12 & 255;
                        int loopCount = this.game.scripts[runner.scriptId][i] >> 4 & 255;
                        int soundCommand = this.game.scripts[runner.scriptId][i] & 15;
                        this.game.playSound(soundId, loopCount, soundCommand, true);
                        break;
                    }

                    case 4: {
                        // Action 4 packs a group flag in bits 17-19, a 5-bit opcode in bits 12-16
                        // and two 6-bit arguments in bits 6-11 and 0-5; flag 0 matches no case and
                        // does nothing, and scanning continues.
                        int flag = this.game.scripts[runner.scriptId][i] >> 17 & 7;
                        int opcode = this.game.scripts[runner.scriptId][i] >> 12 & 31;
                        int arg1 = this.game.scripts[runner.scriptId][i] >> 6 & 63;
                        int arg2 = this.game.scripts[runner.scriptId][i] & 63;
                        switch (flag) {
                            case 1:
                                // Flag 1 opens a menu screen: slot 0 receives 16, the cursor
                                // column comes from arg1 while the row comes from the opcode
                                // field, the menu stack is emptied and trimmed, and screen 4 is
                                // requested.
                                this.game.variable(0, 16, true);
                                this.game.cursorCol = (byte) arg1;
                                this.game.cursorRow = (byte) opcode;
                                this.game.menuStack.removeAllElements();
                                this.game.menuStack.trimToSize();
                                this.screen.nextScreen = 4;
                                break;

                            case 2:
                                // Flag 2 turns grayscale drawing on only for opcode 1; every other
                                // opcode turns it off.
                                if (opcode == 1) {
                                    this.screen.grayscaleMode = true;
                                } else {
                                    this.screen.grayscaleMode = false;
                                }
                                break;

                            case 3:
                                if (opcode == 0) {
                                    // Flag 3: opcode 0 sets the player's inGameMenu, opcode 1
                                    // clears specialPose, and other opcodes do nothing.
                                    this.game.player.inGameMenu = true;
                                } else if (opcode == 1) {
                                    GameFlags.specialPose = false;
                                }
                                break;

                            case 4:
                                if (opcode == 0) {
                                    break;
                                }

                                if (opcode == 1) {
                                    // Flag 4, opcode 1: byteBufferB[6] above 0 means this content
                                    // was already bought, so it pauses with nextState 1 without
                                    // asking again; a byteBufferB[7] of 0 also clears specialPose
                                    // on that path.
                                    if (this.screen.byteBufferB[6] > 0) {
                                        if (this.screen.byteBufferB[7] == 0) {
                                            GameFlags.specialPose = false;
                                        }

                                        this.game.variable(0, 17, true);
                                        runner.nextState = 1;
                                        return result;
                                    }

                                    // Otherwise a purchase is requested. On success it is
                                    // recorded, byteBufferB[6] becomes 1 so the next run takes the
                                    // branch above, state is saved through a temporary ItemDialog
                                    // and the cursor pauses with nextState 1. On failure the
                                    // switch breaks and scanning continues with the next
                                    // instruction.
                                    if (Billing.purchase(MainMIDlet.instance, this.screen,
                                            "Nữ diễn viên người muốn biết những bí mật mà bạn muốn biết Nữ hoàng, vị nữ thần của các manh mối bạn ngay lập tức mở những câu chuyện đầy đủ, vai trò-chơi trò chơi để thưởng thức tuyệt tác của năm nay, chỉ 4 nhân dân tệ.",
                                            "147", "09", "00", "01", 40)) {
                                        Billing.recordPurchase("00", 0);
                                        GameFlags.specialPose = false;
                                        this.screen.byteBufferB[6] = 1;
                                        this.menu = new ItemDialog(this.game);
                                        this.menu.saveAll();
                                        this.menu = null;
                                        this.game.variable(0, 17, true);
                                        runner.nextState = 1;
                                        return result;
                                    }
                                } else if (opcode == 2) {
                                    // Opcode 2 pauses with nextState 1 only when showPrompt
                                    // returns true; when it returns false scanning simply
                                    // continues.
                                    if (this.game.showPrompt(2, "", 1, -1)) {
                                        this.game.variable(0, 17, true);
                                        runner.nextState = 1;
                                        return result;
                                    }
                                } else if (opcode == 3) {
                                    // Opcode 3 gates on byteBufferB[4]: a value of 0 shows a
                                    // message first, and any value other than 1 then needs a
                                    // successful purchase; a failed purchase breaks out and
                                    // scanning continues.
                                    if (this.screen.byteBufferB[4] == 0) {
                                        MessageBox.get(this.game).show("Ngực đã bị khóa", null, 2);
                                    }

                                    if (this.screen.byteBufferB[4] != 1 && !Billing.purchase(MainMIDlet.instance, this.screen,
                                            "Ngay lập tức truy cập để mở khóa các kỹ năng, mở tất cả các khóa ngực cao cấp, kho tàng chờ đợi cho bạn để đi lên, chỉ có 2 nhân dân tệ.",
                                            "147", "09", "05", "01", 20)) {
                                        break;
                                    }

                                    // Reached when byteBufferB[4] was already 1 or the purchase
                                    // succeeded; both paths record the purchase, store 1, save
                                    // through a temporary ItemDialog and pause with nextState 1.
                                    Billing.recordPurchase("05", 0);
                                    this.screen.byteBufferB[4] = 1;
                                    this.menu = new ItemDialog(this.game);
                                    this.menu.saveAll();
                                    this.menu = null;
                                    this.game.variable(0, 17, true);
                                    runner.nextState = 1;
                                    return result;
                                } else if (opcode == 4) {
                                    // Opcodes 4 to 9 each set one tutorial flag on the player,
                                    // write a value to variable slot 0 (9, 7, 8, 7, 7 and 6 in
                                    // opcode order), empty the menu stack and request screen 4;
                                    // opcode 10 only clears flagJ, and higher opcodes do nothing.
                                    this.game.player.mergeTutorial = true;
                                    this.game.variable(0, 9, true);
                                    this.game.menuStack.removeAllElements();
                                    this.game.menuStack.trimToSize();
                                    this.screen.nextScreen = 4;
                                } else if (opcode == 5) {
                                    this.game.player.equipTutorial = true;
                                    this.game.variable(0, 7, true);
                                    this.game.menuStack.removeAllElements();
                                    this.game.menuStack.trimToSize();
                                    this.screen.nextScreen = 4;
                                } else if (opcode == 6) {
                                    this.game.player.skillTutorial = true;
                                    this.game.variable(0, 8, true);
                                    this.game.menuStack.removeAllElements();
                                    this.game.menuStack.trimToSize();
                                    this.screen.nextScreen = 4;
                                } else if (opcode == 7) {
                                    this.game.player.enchantTutorial = true;
                                    this.game.variable(0, 7, true);
                                    this.game.menuStack.removeAllElements();
                                    this.game.menuStack.trimToSize();
                                    this.screen.nextScreen = 4;
                                } else if (opcode == 8) {
                                    this.game.player.refineTutorial = true;
                                    this.game.variable(0, 7, true);
                                    this.game.menuStack.removeAllElements();
                                    this.game.menuStack.trimToSize();
                                    this.screen.nextScreen = 4;
                                } else if (opcode == 9) {
                                    this.game.player.statsTutorial = true;
                                    this.game.variable(0, 6, true);
                                    this.game.menuStack.removeAllElements();
                                    this.game.menuStack.trimToSize();
                                    this.screen.nextScreen = 4;
                                } else if (opcode == 10) {
                                    this.game.player.flagJ = 0;
                                }
                                break;

                            case 5: {
                                // Flag 5 pans to the pixel position of tile (arg1, arg2), marks
                                // the game as moving and pauses with nextState 7.
                                short[] panTarget = new short[2];
                                this.game.tileToPixel(arg1, arg2, panTarget);
                                this.game.panX = panTarget[0];
                                this.game.panY = panTarget[1];
                                this.game.moving = true;
                                runner.nextState = 7;
                                return result;
                            }

                            case 6:
                                if (opcode == 2) {
                                    // Flag 6, opcode 2 starts a timed wait of ten units per arg1,
                                    // so arg1 = 5 gives delay 50, with delayTimer reset to 0 and
                                    // nextState 9.
                                    this.game.delayTimer = 0;
                                    this.game.delay = arg1 * 10;
                                    runner.nextState = 9;
                                    return result;
                                }

                                if (opcode == 1) {
                                    // Opcode 1 copies stats[31] into stats[21] and enables camera
                                    // tracking with a fresh timer and an unsettled camera; any
                                    // opcode other than 1 or 2 disables tracking instead. Both
                                    // paths pause with nextState 6.
                                    this.game.player.stats[21] = this.game.player.stats[31];
                                    this.game.player.flagG = true;
                                    this.game.camera.tracking = true;
                                    this.game.camera.timer = 0;
                                    this.game.camera.settled = false;
                                    runner.nextState = 6;
                                    return result;
                                }

                                this.game.player.flagG = false;
                                this.game.camera.tracking = false;
                                runner.nextState = 6;
                                return result;

                            case 7:
                                // Flag 7 refills hp[0] from hp[1] and positions[4] from
                                // positions[6], then, only if the dialog is confirmed, installs an
                                // ItemDialog as the screen controller and switches to screen state
                                // 103, keeping the previous state in returnState.
                                this.game.player.hp[0] = this.game.player.hp[1];
                                this.game.player.positions[4] = this.game.player.positions[6];
                                if (MessageBox.get(this.game).confirm(this.screen.getText(4, 9), 0)) {
                                    this.screen.controller = new ItemDialog(this.game);
                                    this.screen.returnState = GameCanvas.screenState;
                                    GameCanvas.screenState = 103;
                                    this.screen.inGameMenu = true;
                                }
                                break;
                        }
                        break;
                    }

                    case 5:
                        if (runner.actor != null) {
                            // Action 5 re-dresses the bound actor: bits 14-19 go into stats[13],
                            // the id action 9 later matches to find actors; bit 13 is a flip flag,
                            // bits 2-12 an 11-bit frame and bits 0-1 the direction. Without a
                            // bound actor it is skipped.
                            int actorId = this.game.scripts[runner.scriptId][i] >> 14 & 0x3F;
                            int flip = this.game.scripts[runner.scriptId][i] >> 13 & 1;
                            int frame = this.game.scripts[runner.scriptId][i] >> 2 & 2047;
                            int dir = this.game.scripts[runner.scriptId][i] & 3;
                            runner.actor.stats[13] = (byte) actorId;
                            runner.actor.place(flip, frame, false);
                            runner.actor.setAnim(dir, dir, 0);
                        }
                        break;

                    case 6: {
                        // Action 6: bits 12-19 amount, bits 3-11 an offset stored with a bias of
                        // 200 (raw 0-511 gives -200 to 311), bits 0-2 mode.
                        int amount = this.game.scripts[runner.scriptId][i] >> 12 & 255;
                        int offset = (this.game.scripts[runner.scriptId][i] >> 3 & 511) - 200;
                        int mode = this.game.scripts[runner.scriptId][i] & 7;
                        if (mode == 4) {
                            // Mode 4 ignores the amount field and uses ten times the offset, e.g.
                            // raw 230 gives offset 30 and amount 300.
                            amount = offset * 10;
                        }

                        // When applyEffect returns false the effect is queued on
                        // world.pendingEffects as five shorts (amount, pixel x, pixel y, mode,
                        // offset), positioned at the player's tile shifted by world.origins[0].
                        if (!this.game.player.applyEffect(amount, mode, offset, true)) {
                            short[] effect = new short[5];
                            short[] pixel = new short[2];
                            int baseX = this.game.player.stats[0];
                            this.game.tileToPixel(baseX + this.game.world.origins[0][0], this.game.player.stats[1] + this.game.world.origins[0][1], pixel);
                            effect[0] = (short) amount;
                            effect[1] = pixel[0];
                            effect[2] = pixel[1];
                            effect[3] = (short) mode;
                            effect[4] = (short) offset;
                            this.game.world.pendingEffects.addElement(effect);
                        }
                        break;
                    }

                    case 7: {
                        // Action 7 grants the low 17 bits (up to 131071) as a reward: type 0
                        // experience, 1 gold, 2 skill points; types 3-7 grant nothing.
                        int rewardType = this.game.scripts[runner.scriptId][i] >> 17 & 7;
                        int amount = this.game.scripts[runner.scriptId][i] & 131071;
                        if (rewardType == 0) {
                            this.game.player.gainExperience(amount, true);
                        } else if (rewardType == 1) {
                            this.game.player.gold += amount;
                        } else if (rewardType == 2) {
                            this.game.player.skillPoints += amount;
                        }
                        break;
                    }

                    case 8: {
                        // Action 8 writes an event flag: bits 12-19 map id, bits 8-11 new state,
                        // bits 0-7 slot. A state of 0 leaves the flag untouched, and a map with no
                        // flag array is skipped entirely, actors included.
                        int map = this.game.variable(2, 0, false);
                        int mapId = this.game.scripts[runner.scriptId][i] >> 12 & 255;
                        int slot = this.game.scripts[runner.scriptId][i] & 255;
                        int slotState = this.game.scripts[runner.scriptId][i] >> 8 & 15;
                        if (this.game.eventFlags[mapId] != null) {
                            if (slotState > 0) {
                                this.game.eventFlags[mapId][slot] = (byte) slotState;
                            }
                            // When the flagged map equals the value read from variable slot 2,
                            // each loaded actor whose stats[8] equals the slot gets stats[7] = -1,
                            // which makes updateAi return early for it.
                            if (mapId == map) {
                                for (int ii = 0; ii < this.game.actors.size(); ii++) {
                                    Actor other = (Actor) this.game.actors.elementAt(ii);
                                    if (other.stats[8] == slot) {
                                        other.stats[7] = -1;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 9: {
                        // Action 9: bits 15-19 actor id, bits 12-14 operation, bits 6-11 and 0-5
                        // two arguments, which operation 0 uses as a destination tile.
                        int actorId = this.game.scripts[runner.scriptId][i] >> 15 & 31;
                        int operation = this.game.scripts[runner.scriptId][i] >> 12 & 7;
                        int arg1 = this.game.scripts[runner.scriptId][i] >> 6 & 63;
                        int arg2 = this.game.scripts[runner.scriptId][i] & 63;
                        Actor target = null;

                        // Ids above 1 pick the first loaded actor with a sprite whose stats[13]
                        // matches, id 1 picks the player and id 0 leaves target null; operations
                        // 0, 2 and 4 do nothing without a target.
                        if (actorId > 1) {
                            for (int ii = 0; ii < this.game.actors.size(); ii++) {
                                if (((Actor) this.game.actors.elementAt(ii)).sprite != null && ((Actor) this.game.actors
                                        .elementAt(ii)).stats[13] == actorId) {
                                    target = (Actor) this.game.actors.elementAt(ii);
                                    break;
                                }
                            }
                        } else if (actorId == 1) {
                            target = this.game.player;
                        }

                        switch (operation) {
                            case 0: {
                                if (target == null) {
                                    break;
                                }
                                // A target whose stats[13] is 1 and whose stats[10] is 12 marks
                                // the player's firstRun before the move starts.
                                if (target.stats[13] == 1 && target.stats[10] == 12) {
                                    this.game.player.firstRun = true;
                                }

                                this.game.moving = true;
                                // Tìm đường cho target tới ô đích, tạm chặn các ô đang có người.
                                ScriptRunner mover = this.game.scriptRunner;
                                byte destY = (byte) arg2;
                                byte destX = (byte) arg1;
                                // The search runs on the shared pathFinder: occupied tiles are
                                // blocked first so the route avoids them, every sprite-bearing
                                // actor when the player moves and only the player's tile when an
                                // NPC moves. The unblock loop below mirrors this one tile for
                                // tile, so the two must be changed together.
                                if (mover.game.pathFinder != null) {
                                    if (target == mover.game.player) {
                                        for (int ii = 0; ii < mover.game.actors.size(); ii++) {
                                            Actor other = (Actor) mover.game.actors.elementAt(ii);
                                            if (other.sprite != null) {
                                                mover.game.pathFinder.block(other.stats[0], other.stats[1]);
                                            }
                                        }
                                    } else {
                                        mover.game.pathFinder.block(mover.game.player.stats[0], mover.game.player.stats[1]);
                                    }

                                    // The found path is copied step by step into a brand-new
                                    // target.pending Vector, replacing whatever queue the target
                                    // had.
                                    mover.game.pathFinder.findPath(target.stats[0], target.stats[1], destX, destY, GameState.DIRS);
                                    target.pending = new Vector();
                                    for (int ii = 0; ii < mover.game.pathFinder.path.size(); ii++) {
                                        target.pending.addElement(mover.game.pathFinder.path.elementAt(ii));
                                    }

                                    // Open, closed and result lists are emptied and trimmed so the
                                    // shared finder holds no leftovers from this search.
                                    PathFinder finder = mover.game.pathFinder;
                                    finder.openList.removeAllElements();
                                    finder.openList.trimToSize();
                                    finder.closedList.removeAllElements();
                                    finder.closedList.trimToSize();
                                    finder.path.removeAllElements();
                                    finder.path.trimToSize();

                                    if (target == mover.game.player) {
                                        for (int ii = 0; ii < mover.game.actors.size(); ii++) {
                                            Actor other = (Actor) mover.game.actors.elementAt(ii);
                                            if (other.sprite != null) {
                                                mover.game.pathFinder.unblock(other.stats[0], other.stats[1]);
                                            }
                                        }
                                    } else {
                                        mover.game.pathFinder.unblock(mover.game.player.stats[0], mover.game.player.stats[1]);
                                    }

                                    // A non-empty path starts the target walking toward its first
                                    // step through setMoveTarget; an empty path sets an idle
                                    // animation instead.
                                    if (target.pending.size() != 0) {
                                        mover.setMoveTarget(target, ((byte[]) target.pending.firstElement())[0],
                                                ((byte[]) target.pending.firstElement())[1]);
                                    } else {
                                        target.setAnim(target.stats[9], target.stats[11], 0);
                                    }
                                }
                                break;
                            }

                            case 1:
                                // Operation 1 pauses with nextState 10; for an NPC target it also
                                // sets the game's waiting flag, which keeps resetView(false, ...)
                                // from making the camera follow the player, and locks the target.
                                this.game.moving = true;
                                if (actorId > 1 && target != null) {
                                    this.game.waiting = true;
                                    target.locked = true;
                                }
                                runner.nextState = 10;
                                return result;

                            case 2:
                                // Operation 2 plays animation arg2 facing arg1 and records the
                                // actor and animation index for waitForTurn; focusDone starts
                                // false, so the first waitForTurn call afterwards always waits. It
                                // pauses with nextState 11.
                                if (target != null) {
                                    this.game.moving = true;
                                    this.game.dragging = true;
                                    target.attacking = false;
                                    target.setAnim(arg1, arg1, arg2);
                                    this.game.focusDone = false;
                                    this.game.focusActor = target;
                                    this.game.focusIndex = arg2;
                                    runner.nextState = 11;
                                    return result;
                                }
                                break;

                            case 3: {
                                // Operation 3 spawns a world effect at the pixel position of tile
                                // (arg1, arg2), passing the actor-id field as an effect parameter
                                // and 80 as a further argument.
                                short[] fieldPosition = new short[2];
                                this.game.tileToPixel(arg1, arg2, fieldPosition);
                                this.game.world.spawnEffect(fieldPosition[0], fieldPosition[1], 0, actorId, 80, null);
                                break;
                            }

                            case 4:
                                // Operation 4 sets animation arg2 facing arg1 and stops attacking;
                                // animation 11 also raises specialPose, and a target with
                                // stats[10] 5 gets stats[46] = 7 with the shared Actor.dirty flag
                                // set.
                                if (target != null) {
                                    target.setAnim(arg1, arg1, arg2);
                                    if (arg2 == 11) {
                                        GameFlags.specialPose = true;
                                    }
                                    target.attacking = false;
                                    if (target.stats[10] == 5) {
                                        target.stats[46] = 7;
                                        Actor.dirty = true;
                                    }
                                }
                                break;

                            case 5:
                                // Operation 5: id 0 sets the camera offsets from the two
                                // arguments, id 1 locks the camera when arg1 is 1 and unlocks it
                                // otherwise.
                                if (actorId == 0) {
                                    this.game.camera.offsetX = (byte) arg1;
                                    this.game.camera.offsetY = (byte) arg2;
                                }

                                if (actorId == 1) {
                                    if (arg1 == 1) {
                                        this.game.camera.locked = true;
                                    } else {
                                        this.game.camera.locked = false;
                                    }
                                }
                                break;

                            case 6:
                                // Operation 6: id 0 sets the player's flagF and flagG from arg1
                                // and arg2, where only 1 means true; id 1 requests quit, drops
                                // every queued runner and returns false at once.
                                if (actorId == 0) {
                                    if (arg1 == 1) {
                                        this.game.player.flagF = true;
                                    } else {
                                        this.game.player.flagF = false;
                                    }

                                    if (arg2 == 1) {
                                        this.game.player.flagG = true;
                                    } else {
                                        this.game.player.flagG = false;
                                    }
                                }

                                if (actorId == 1) {
                                    this.game.quitRequested = true;
                                    this.game.scriptQueue.removeAllElements();
                                    return false;
                                }
                                break;

                            case 7:
                                // Operation 7 passes both arguments less one, so the fields are
                                // one-based and a field of 0 reaches playMusic as -1.
                                this.screen.playMusic(arg1 - 1, arg2 - 1);
                                break;
                        }
                        break;
                    }

                    case 10: {
                        // Action 10: bits 16-19 option, bits 10-15 target id (quest or key index),
                        // bits 2-9 value, bits 0-1 a small extra field.
                        int option = this.game.scripts[runner.scriptId][i] >> 16 & 15;
                        int targetId = this.game.scripts[runner.scriptId][i] >> 10 & 63;
                        int value = this.game.scripts[runner.scriptId][i] >> 2 & 255;
                        int to = this.game.scripts[runner.scriptId][i] & 3;

                        switch (option) {
                            case 1:
                                // Option 1 with value 1 opens the quest screen on quest targetId,
                                // pushing a QuestScreen only when the menu stack is empty, and
                                // pauses with nextState 12.
                                if (value == 1) {
                                    this.game.activeQuest = (byte) targetId;
                                    this.game.activeSlot = -1;
                                    this.screen.nextScreen = 17;
                                    if (this.game.menuStack.size() == 0) {
                                        PieceBoard.selectedIndex = 5;
                                        PieceBoard.focusIndex = 1;
                                        QuestScreen questScreen = new QuestScreen(this.game);
                                        this.game.menuStack.addElement(questScreen);
                                    }
                                    this.game.questIndex = targetId;
                                    runner.nextState = 12;
                                    return result;
                                }

                                // Any other value is written as the quest's state byte
                                // quests[targetId][0], and scanning continues.
                                this.game.quests[targetId][0] = (byte) value;
                                break command;

                            case 2:
                                // Option 2 branches on quest state: with value 1 the check passes
                                // for state 1 or 2, otherwise only for an exact match. For example
                                // value 1 and state 2 gives nextState 1, while value 3 and state 2
                                // gives nextState 2.
                                if (value == 1) {
                                    if (this.game.quests[targetId][0] == value || this.game.quests[targetId][0] == 2) {
                                        this.game.variable(0, 17, true);
                                        runner.nextState = 1;
                                        return result;
                                    }

                                    this.game.variable(0, 17, true);
                                    runner.nextState = 2;
                                    return result;
                                }

                                if (this.game.quests[targetId][0] == value) {
                                    this.game.variable(0, 17, true);
                                    runner.nextState = 1;
                                    return result;
                                }

                                this.game.variable(0, 17, true);
                                runner.nextState = 2;
                                return result;

                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            default:
                                // Options 0, 3, 5-9 and 13-15 are handed to world.runCommand
                                // together with the bound actor, which is null for unbound
                                // cursors.
                                this.game.world.runCommand(runner.actor, option, targetId, value, to);
                                break command;

                            case 4:
                                // Option 4: a quest whose quests[t][1] is 1 or 3 passes when the
                                // player holds quests[t][3] items of type to and id value; other
                                // quests pass once the counter quests[t][4] reaches quests[t][3],
                                // so 3 of 5 fails with nextState 2.
                                if (this.game.quests[targetId][1] == 1 || this.game.quests[targetId][1] == 3) {
                                    if (this.game.player.hasItems(to, value, this.game.quests[targetId][3])) {
                                        this.game.variable(0, 17, true);
                                        runner.nextState = 1;
                                        return result;
                                    }

                                    this.game.variable(0, 17, true);
                                    runner.nextState = 2;
                                    return result;
                                }

                                if (this.game.quests[targetId][4] >= this.game.quests[targetId][3]) {
                                    this.game.variable(0, 17, true);
                                    runner.nextState = 1;
                                    return result;
                                }

                                this.game.variable(0, 17, true);
                                runner.nextState = 2;
                                return result;

                            case 10:
                                // Option 10 sets bit targetId in keyFlags and scanning continues
                                // with the next instruction.
                                if (targetId != -1) {
                                    this.setKeyBit(targetId, value, to);
                                }
                                break command;

                            case 11:
                                if (targetId != -1) {
                                    this.setKeyBit(targetId, value, to);
                                }
                                // Option 11 sets the bit and pauses with nextState 14.
                                runner.nextState = 14;
                                return result;

                            case 12:
                                if (targetId != -1) {
                                    this.setKeyBit(targetId, value, to);
                                }
                                // Option 12 clears keyFlags right after setting the bit, then
                                // sends a press followed by a release of the key that keyCodeFor
                                // maps targetId to.
                                this.keyFlags = 0;
                                this.screen.keyPressed(keyCodeFor(targetId));
                                this.screen.keyReleased(keyCodeFor(targetId));
                                // Writes variable slot 0 back with its own current value through
                                // the setter, then pauses with nextState 15.
                                this.game.variable(0, this.game.variable(0, 0, false), true);
                                runner.nextState = 15;
                                return result;
                        }
                    }

                    case 11: {
                        // Action 11 is a three-way prompt: bits 15-19 text line, bits 13-14 item
                        // type, bits 5-12 item id, bits 0-4 required item count.
                        int textLine = this.game.scripts[runner.scriptId][i] >> 15 & 31;
                        int itemType = this.game.scripts[runner.scriptId][i] >> 13 & 3;
                        int itemId = this.game.scripts[runner.scriptId][i] >> 5 & 0xFF;
                        int count = this.game.scripts[runner.scriptId][i] & 31;

                        // With a non-zero count the player must hold the items, else the cursor
                        // pauses with nextState 3 and no dialog is shown; a count of 0 skips the
                        // check.
                        if (count > 0 && !this.game.player.hasItems(itemType, itemId, count)) {
                            this.game.variable(0, 17, true);
                            runner.nextState = 3;
                            return result;
                        }

                        // The text comes from scriptTexts for this script and line; confirming
                        // gives nextState 1, declining gives nextState 2.
                        if (MessageBox.get(this.game).confirm(this.game.scriptTexts[runner.scriptId][textLine], 0)) {
                            this.game.variable(0, 17, true);
                            runner.nextState = 1;
                            return result;
                        }

                        this.game.variable(0, 17, true);
                        runner.nextState = 2;
                        return result;
                    }

                    case 12:
                        // Action 12 pauses with nextState 5 and returns false even for TALK
                        // cursors.
                        this.game.variable(0, 17, true);
                        runner.nextState = 5;
                        return false;

                    case 13: {
                        // Action 13 passes bits 15-19, 13-14, 7-12 and 0-6 unchanged to
                        // world.setTile.
                        int tileType = this.game.scripts[runner.scriptId][i] >> 15 & 31;
                        int layer = this.game.scripts[runner.scriptId][i] >> 13 & 3;
                        int value = this.game.scripts[runner.scriptId][i] >> 7 & 63;
                        int dir = this.game.scripts[runner.scriptId][i] & 127;
                        this.game.world.setTile(tileType, layer, (byte) value, (byte) dir);
                        break;
                    }

                    case 14: {
                        // Action 14 needs a bound actor: the player targets it, faces it and plays
                        // animation 2, with speed from bits 5-16 (up to 4095) and direction from
                        // bits 17-19, where 0 becomes one plus game.random(3).
                        if (runner.actor == null) {
                            break;
                        }
                        int direction = this.game.scripts[runner.scriptId][i] >> 17 & 7;
                        int speed = this.game.scripts[runner.scriptId][i] >> 5 & 4095;
                        byte[] facingVector = new byte[5];
                        this.game.player.directionTo(facingVector, runner.actor.positions[0], runner.actor.positions[1]);

                        if (direction == 0) {
                            this.game.player.direction = (byte) (this.game.random(3) + 1);
                        } else {
                            this.game.player.direction = (byte) direction;
                        }

                        this.game.player.speed = (short) speed;
                        this.game.player.target = runner.actor;
                        this.game.player.setAnim(facingVector[0], facingVector[0], 2);
                        break;
                    }

                    default:
                        break;
                }
            }

            // Only instructions that finish without returning move position past themselves,
            // matched or not.
            i++;
            runner.position = i;
        }

        // A cursor that reached the end leaves the queue; one that paused by returning stays
        // queued.
        if (runner.position == this.game.scripts[runner.scriptId].length) {
            this.game.scriptQueue.removeElement(runner);
        }

        return result;
    }

    /**
     * Runs one pass over script 0 for the given kind, using the current value of variable slot 1
     * as the condition mode and writing 17 into slot 0 first. The cursor is local and never added
     * to scriptQueue, so a pause leaves nothing to resume from this call.
     */
    public final void runScript(int trigger, boolean immediate) {
        int mode = this.game.variable(1, 0, false);

        if (!immediate) {
            // Non-immediate runs replace game.scripts with a one-element table holding the
            // canvas's counts array, discarding any previously loaded table.
            this.game.scripts = new int[1][];
            this.game.scripts[0] = this.screen.counts;
            ScriptRunner runner = new ScriptRunner(0, trigger, mode, null);
            this.game.variable(0, 17, true);
            this.execute(runner);
            return;
        }

        // Immediate runs use the table already loaded and do nothing when none is loaded.
        if (this.game.scripts == null) {
            return;
        }

        ScriptRunner runner = new ScriptRunner(0, trigger, mode, null);
        this.game.variable(0, 17, true);
        this.execute(runner);
    }

    /**
     * Clears the player's focus, position and motion, refreshes the player and every actor, then
     * counts a frame and sleeps 50 ms. forceMove scrolls to game.moveX/moveY; otherwise the camera
     * follows the player unless the game is waiting. pendingOnly skips the layer reset and full
     * redraw.
     */
    final void resetView(boolean forceMove, boolean pendingOnly) {
        this.game.player.focusIndex = 0;
        this.game.player.position = 0;
        this.game.busy = false;
        this.game.player.setMotion(0);

        if (!pendingOnly) {
            this.game.resetLayer(0);
            this.game.redraw();
        }

        if (forceMove) {
            this.game.scrollTo(this.game.moveX, this.game.moveY, false, false);
        } else if (!this.game.waiting) {
            this.game.camera.follow(this.game.player);
        }

        this.game.waypoints.removeAllElements();
        this.game.refreshActor(this.game.player);

        for (int i = 0; i < this.game.actors.size(); i++) {
            this.game.refreshActor((Actor) this.game.actors.elementAt(i));
        }

        // frameTicks[0] counts calls, and the fixed 50 ms sleep paces the wait helpers that call
        // this.
        this.game.frameTicks[0]++;
        GameCanvas.sleepMs(50);
    }

    /**
     * Moves the view toward (targetX, targetY) and returns true once both axes are within 8
     * pixels. An axis whose gap is 8 or more jumps to 8 pixels short of the target on its current
     * side, e.g. x 100 toward 60 gives moveX 68; a closer axis keeps its current value.
     */
    final boolean moveToward(short targetX, short targetY, short x, short y, int actorIndex) {
        int deltaX = 0;
        int deltaY = 0;

        // Each delta is the sign of the gap shifted left by 3, so it is -8, 0 or 8.
        if (Math.abs(x - targetX) > 0) {
            deltaX = (x - targetX) / Math.abs(x - targetX) << 3;
        }

        if (Math.abs(y - targetY) > 0) {
            deltaY = (y - targetY) / Math.abs(y - targetY) << 3;
        }

        // Arrival needs every axis either equal or less than 8 pixels apart; gaps of 5 and 0
        // return true without touching moveX or moveY.
        if (Math.abs(targetX - x) < Math.abs(deltaX) || deltaX == 0) {
            if (Math.abs(targetY - y) < Math.abs(deltaY) || deltaY == 0) {
                return true;
            }
        }

        // For the example above, 60 + 8 gives 68; with gaps of 5 on x and 30 on y, x keeps its
        // value and only y moves.
        if (Math.abs(targetX - x) < Math.abs(deltaX)) {
            deltaX = x;
        } else {
            deltaX += targetX;
        }

        if (Math.abs(targetY - y) < Math.abs(deltaY)) {
            deltaY = y;
        } else {
            deltaY += targetY;
        }

        this.game.moveX = (short) deltaX;
        this.game.moveY = (short) deltaY;
        this.resetView(true, true);
        return false;
    }

    /**
     * Returns true when no loaded sprite-bearing actor, nor the player, has queued path steps or
     * stats[10] equal to 1, the value pickStep and wander set; otherwise it runs a full resetView
     * without forced scroll and returns false.
     */
    final boolean isIdle() {
        boolean busy = false;

        for (int i = 0; i < this.game.actors.size(); i++) {
            Actor actor = (Actor) this.game.actors.elementAt(i);
            if (actor.sprite != null && (actor.pending.size() != 0 || actor.stats[10] == 1)) {
                busy = true;
                break;
            }
        }

        if (this.game.player.pending.size() != 0 || this.game.player.stats[10] == 1) {
            busy = true;
        }

        if (busy) {
            this.resetView(false, false);
            return false;
        }

        return true;
    }

    /**
     * Returns true once the focus actor set by action 9 operation 2 has left animation state
     * focusIndex or is attacking, but never on the first call after that operation, since
     * focusDone starts false; each waiting call refreshes through resetView(true, false).
     */
    final boolean waitForTurn() {
        if ((this.game.focusActor.stats[10] == this.game.focusIndex && !this.game.focusActor.attacking) || !this.game.focusDone) {
            this.game.focusDone = true;
            this.game.scriptRunner.resetView(true, false);
            return false;
        }

        return true;
    }

    /**
     * Runs one AI decision. Nothing happens for actors without a sprite, aiKind 48-50, or stats[7]
     * below 0 (set, for example, by action 8). aiKind 0 only idles; other kinds act only while the
     * game is not moving, the actor is aggressive and cooldowns 9 and 11 are zero or less.
     */
    public final void updateAi(Actor actor, int action, int moved, int aiKind) {
        // Cập nhật vị trí/động tác NPC.
        // Kiểm tra điều kiện, nếu đạt mới tiếp tục logic trong thân hàm.
        if (actor.sprite == null || aiKind == 50 || aiKind == 49 || aiKind == 48 || actor.stats[7] < 0) {
            return;
        }

        byte[] facing = new byte[5];

        switch (aiKind) {
            case 0:
                actor.setAnim(actor.stats[9], actor.stats[11], 0);
                return;

            default:
                // While scripts move things, bit 0 of moved cancels the actor's walk target and
                // path and idles it; the AI yields either way.
                if (this.game.moving) {
                    if ((moved & 1) != 0) {
                        actor.stats[27] = -1;
                        actor.stats[28] = -1;
                        actor.pending.removeAllElements();
                        actor.setAnim(actor.stats[9], actor.stats[11], 0);
                    }
                    return;
                }

                if (!actor.aggressive || actor.cooldowns[9] > 0 || actor.cooldowns[11] > 0) {
                    return;
                }

                // Tính khoảng cách tới player.
                int distancePlayer = Math.abs(Math.abs(actor.stats[0] - this.game.player.stats[0]) +
                        Math.abs(actor.stats[1] - this.game.player.stats[1]));

                // Player ở trạng thái 11/12 hoặc đang được bảo vệ: coi như ở rất xa.
                if (this.game.player.stats[10] != 11 && this.game.player.stats[10] != 12 && this.game.player.guardLevel <= 0) {
                    ;
                } else {
                    // Distance is Manhattan in tiles, e.g. actor (5,7) and player (8,3) give 3 + 4
                    // = 7. A player with stats[10] 11 or 12 or guardLevel above 0 counts as 50
                    // away, outside most pattern windows below but still inside those of kinds 8,
                    // 22 and 26.
                    distancePlayer = 50;
                }

                // stats[38] is a hold counter loaded from command[1] by runNextCommand; while it
                // is positive the actor only counts down, idling on a roll of 6 or more, otherwise
                // stepping through pickStep when within stats[20] + 1 tiles.
                if (actor.stats[38] > 0) {
                    actor.stats[38]--;

                    if (this.game.random(10) >= 6) {
                        actor.setAnim(actor.stats[11], actor.stats[11], 0);
                    } else if (distancePlayer < actor.stats[20] + 1) {
                        this.pickStep(actor, distancePlayer, 0);
                    }

                    return;
                }

                // stats[29] is the AI state: 0 roams around its home tile, 1 stays put, 2 counts
                // down while the player sits exactly at range stats[20], and 3 runs attack
                // patterns; resetActor returns to 0.
                switch (actor.stats[29]) {
                    case 0:
                        // With stats[20] = 4 and stats[39] at least 2, distance 3 switches
                        // straight to state 3 and distance 4 to state 2, loading the countdown
                        // stats[4] from stats[30] and turning toward the player; distance 5 stays
                        // in state 0.
                        if (distancePlayer < actor.stats[20] && actor.stats[39] >= 2) {
                            actor.stats[29] = 3;
                            clearPath(actor);
                            return;
                        }

                        if (distancePlayer < actor.stats[20] + 1 && actor.stats[39] >= 2) {
                            actor.stats[29] = 2;
                            actor.stats[4] = actor.stats[30];
                            actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                            actor.setAnim(facing[4], facing[4], 4);
                            clearPath(actor);
                            return;
                        }

                        // When stats[4] has run out and action is 0 or 7 a roam target is drawn;
                        // unless stats[23] is 3, stats[21] is first set one above stats[31] and
                        // stats[22] one below stats[32].
                        if (actor.stats[4] <= 0 && (action == 0 || action == 7)) {
                            if (actor.stats[23] != 3) {
                                actor.stats[21] = (byte) (actor.stats[31] + 1);
                                actor.stats[22] = (byte) (actor.stats[32] - 1);
                            }

                            // Each coordinate is the home tile (stats[2], stats[3]) plus
                            // game.random(2 * stats[20]) minus stats[20].
                            actor.stats[27] = (byte) (this.game.random(actor.stats[20] << 1) + actor.stats[2] - actor.stats[20]);
                            actor.stats[28] = (byte) (this.game.random(actor.stats[20] << 1) + actor.stats[3] - actor.stats[20]);

                            // A target off the usable map (negative, or x at tileMap[0].length - 1
                            // or beyond, y at tileMap.length - 1 or beyond) is dropped: the actor
                            // idles and stats[4] waits 5 plus game.random(5).
                            if (actor.stats[27] < 0 || actor.stats[27] >= this.game.tileMap[0].length - 1 ||
                                    actor.stats[28] < 0 || actor.stats[28] >= this.game.tileMap.length - 1) {
                                actor.stats[4] = (byte) (this.game.random(5) + 5);
                                actor.setAnim(actor.stats[9], actor.stats[11], 0);
                                return;
                            }

                            // Only the larger axis of travel is kept, e.g. from (10,10) toward
                            // (13,11) the target becomes (13,10), so each roam moves along one
                            // axis.
                            if (Math.abs(actor.stats[27] - actor.stats[0]) > Math.abs(actor.stats[28] - actor.stats[1])) {
                                actor.stats[28] = actor.stats[1];
                            } else {
                                actor.stats[27] = actor.stats[0];
                            }

                            this.setMoveTarget(actor, actor.stats[27], actor.stats[28]);
                            return;
                        }

                        if (action == 0) {
                            // Random turn: facing stats[11] goes up by one, and when a second roll
                            // is 5 or more it ends net one lower instead; -1 wraps to 3 and larger
                            // values are taken modulo 4, so 0 becomes 1 or 3.
                            if (this.game.random(10) <= 2 && actor.stats[23] != 3) {
                                actor.stats[11]++;

                                if (this.game.random(10) >= 5) {
                                    actor.stats[11] -= 2;
                                    if (actor.stats[11] == -1) {
                                        actor.stats[11] = 3;
                                    }
                                }

                                actor.setAnim(actor.stats[11] % 4, actor.stats[11] % 4, 7);
                                return;
                            }
                            break;
                        }

                        // Walking (action 1) with bit 0 or 1 of moved set ends the roam: target
                        // cleared, stats[4] reloaded to 5 plus game.random(10), idle animation
                        // facing stats[11].
                        if (action == 1 && (moved & 3) != 0) {
                            actor.stats[27] = -1;
                            actor.stats[28] = -1;
                            actor.stats[4] = (byte) (this.game.random(10) + 5);
                            actor.setAnim(actor.stats[11], actor.stats[11], 0);
                            return;
                        }
                        break;

                    case 1:
                        if (distancePlayer < actor.stats[20] && actor.stats[39] >= 2) {
                            actor.stats[29] = 3;
                            clearPath(actor);
                            return;
                        }

                        if (distancePlayer < actor.stats[20] + 1 && actor.stats[39] >= 2) {
                            actor.stats[29] = 2;
                            actor.stats[4] = actor.stats[30];
                            actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                            actor.setAnim(facing[4], facing[4], 4);
                            clearPath(actor);
                            return;
                        }

                        // State 1 repeats state 0's range checks but never draws a roam target
                        // once stats[4] runs out.
                        if (actor.stats[4] <= 0 && (action == 0 || action == 7)) {
                            return;
                        }

                        if (action == 0) {
                            if (this.game.random(10) <= 2 && actor.stats[23] != 3) {
                                actor.stats[11]++;

                                if (this.game.random(10) >= 5) {
                                    actor.stats[11] -= 2;
                                    if (actor.stats[11] == -1) {
                                        actor.stats[11] = 3;
                                    }
                                }

                                actor.setAnim(actor.stats[11] % 4, actor.stats[11] % 4, 7);
                                return;
                            }
                            break;
                        }

                        // Unlike state 0, the path queue is cleared but stats[27]/[28] are kept,
                        // and the idle animation uses stats[9] for its first argument.
                        if (action == 1 && (moved & 3) != 0) {
                            actor.pending.removeAllElements();
                            actor.stats[4] = (byte) (this.game.random(10) + 5);
                            actor.setAnim(actor.stats[9], actor.stats[11], 0);
                            return;
                        }
                        break;

                    case 2:
                        // State 2 restores stats[21]/[22] from stats[31]/[32]; inside range it
                        // engages, exactly at range it counts stats[4] down, and beyond range it
                        // resets to state 0.
                        actor.stats[21] = actor.stats[31];
                        actor.stats[22] = actor.stats[32];

                        if (distancePlayer < actor.stats[20]) {
                            actor.stats[29] = 3;
                            clearPath(actor);
                            return;
                        }

                        // With stats[30] = 2 loaded on entry, three calls at the edge count 1, 0
                        // and -1, and the third switches to state 3.
                        if (distancePlayer < actor.stats[20] + 1) {
                            actor.stats[4]--;

                            if (actor.stats[4] >= 0) {
                                break;
                            }

                            actor.stats[29] = 3;
                            clearPath(actor);
                            return;
                        }

                        // Farther than stats[20] tiles, the actor is reset to state 0 with its
                        // queues emptied.
                        resetActor(actor);
                        return;

                    case 3:
                        // State 3 pops one queued command per call before checking range, so a
                        // pattern plays out over successive calls.
                        this.runNextCommand(actor);

                        if (distancePlayer >= actor.stats[20] + 1) {
                            resetActor(actor);
                            break;
                        }

                        if ((moved & 3) != 0) {
                            actor.stats[40] = 0;
                        }

                        // New patterns are chosen only once the command queue is empty; a null
                        // queue also waits here.
                        if (actor.commands == null || actor.commands.size() != 0) {
                            break;
                        }

                        int bias = 0;
                        int bestIndex = -1;
                        int roll = this.game.random(10);

                        if (actor.stats[40] != 1) {
                            if (actor.stats[38] <= 0) {
                                // Patterns are skipped while stats[40] is 1 (set by pickStep and
                                // wander) and when a hold just loaded by runNextCommand is
                                // positive. Each patterns[i] holds a roll threshold at [0] and a
                                // kind at [1]; it qualifies when roll is at most [0] and the
                                // distance fits its kind's window. The highest kind weight plus
                                // array length wins, and ties keep the earlier pattern.
                                for (int i = 0; i < actor.patterns.length; i++) {
                                    switch (actor.patterns[i][1]) {
                                        case 1:
                                            // Example with roll 4 and distance 2: a kind-1 pattern
                                            // of length 5 with [0] = 6 scores 1 + 5 = 6, then a
                                            // kind-13 pattern of length 3 with [0] = 7 scores 5 +
                                            // 3 = 8 and replaces it.
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((1 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 1 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 2:
                                            if (distancePlayer > 4 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((2 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 2 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 3:
                                            if (distancePlayer > 4 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 4:
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 5:
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 6:
                                            // Kinds 6, 9, 12, 15 and 31 are also rejected when the
                                            // actor is more than 20 pixels from the player on both
                                            // axes at once.
                                            if ((Math.abs(actor.positions[0] - this.game.player.positions[0]) > 20 &&
                                                    Math.abs(actor.positions[1] - this.game.player.positions[1]) > 20) ||
                                                    (distancePlayer > 6 || roll > actor.patterns[i][0])) {
                                                break;
                                            }

                                            if ((2 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 2 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 7:
                                            if (distancePlayer > 6 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 8:
                                            // Kind 8 is the only kind that needs a distance of 8
                                            // or more.
                                            if (distancePlayer < 8 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 9:
                                            if ((Math.abs(actor.positions[0] - this.game.player.positions[0]) > 20 &&
                                                    Math.abs(actor.positions[1] - this.game.player.positions[1]) > 20) ||
                                                    (distancePlayer < 2 || distancePlayer > 6 ||
                                                            roll > actor.patterns[i][0])) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 10:
                                            if (distancePlayer > 8 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 11:
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 12:
                                            if ((Math.abs(actor.positions[0] - this.game.player.positions[0]) > 20 &&
                                                    Math.abs(actor.positions[1] - this.game.player.positions[1]) > 20) ||
                                                    (distancePlayer < 2 || distancePlayer > 6 ||
                                                            roll > actor.patterns[i][0])) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 13:
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 14:
                                            if (distancePlayer > 4 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 15:
                                            if ((Math.abs(actor.positions[0] - this.game.player.positions[0]) > 20 &&
                                                    Math.abs(actor.positions[1] - this.game.player.positions[1]) > 20) ||
                                                    (distancePlayer < 2 || distancePlayer > 8 ||
                                                            roll > actor.patterns[i][0])) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 16:
                                            if (distancePlayer > 6 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 17:
                                            if (distancePlayer > 8 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 18:
                                            if (distancePlayer > 8 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 19:
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 20:
                                            if (distancePlayer > 3 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 21:
                                            if (distancePlayer > 8 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 22:
                                            // The distance is never negative, so kind 22 depends
                                            // on the roll alone.
                                            if (distancePlayer < 0 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 23:
                                            if (distancePlayer > 12 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 24:
                                            if (distancePlayer > 12 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 25:
                                            // Kind 25 also requires hintIndex 0; runNextCommand
                                            // sets it to 200 for command 25, so this kind stays
                                            // blocked while that value is non-zero.
                                            if (distancePlayer > 20 || roll > actor.patterns[i][0] || actor.hintIndex != 0) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 26:
                                            // Kind 26 accepts up to 120 tiles but requires
                                            // canReturn 0, which command 26 sets to 100.
                                            if (distancePlayer > 120 || actor.canReturn != 0 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 27:
                                            if (distancePlayer > 12 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((3 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 3 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 28:
                                            if (distancePlayer > 12 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 29:
                                            if (distancePlayer > 12 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((5 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 5 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 30:
                                            if (distancePlayer > 12 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((6 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 6 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 31:
                                            if ((Math.abs(actor.positions[0] - this.game.player.positions[0]) > 20 &&
                                                    Math.abs(actor.positions[1] - this.game.player.positions[1]) > 20) ||
                                                    (distancePlayer > 6 || roll > actor.patterns[i][0])) {
                                                break;
                                            }

                                            if ((4 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 4 + actor.patterns[i].length;
                                            }
                                            break;

                                        case 32:
                                            if (distancePlayer > 4 || roll > actor.patterns[i][0]) {
                                                break;
                                            }

                                            if ((6 + actor.patterns[i].length) > bias) {
                                                bestIndex = i;
                                                bias = 6 + actor.patterns[i].length;
                                            }
                                            break;
                                    }
                                }
                            }

                            // chance is compared with game.random(10) below: the chosen pattern
                            // runs when the roll is at most chance, otherwise the actor only
                            // steps.
                            int chance = 9; // base chance to pick skill/pattern
                            switch (action) {
                                // Action 8 also clears stats[40]; an actor with stats[25] 2 then
                                // uses 5 when stats[26] is 1, the distance itself within 2 tiles
                                // (distance 0 passes only on a roll of 0), or 7 otherwise.
                                case 8:
                                    chance = 9;
                                    actor.stats[40] = 0;
                                    if (actor.stats[25] == 2) {
                                        if (actor.stats[26] == 1) {
                                            chance = 5;
                                        } else if (distancePlayer <= 2) {
                                            chance = distancePlayer;
                                        } else {
                                            chance = 7;
                                        }
                                    }
                                    break;

                                // Other actions use 9, or for stats[25] 2: 9 when stats[26] is 1,
                                // 3 within one tile, and 8 otherwise.
                                case 1:
                                default:
                                    chance = 9;
                                    if (actor.stats[25] == 2) {
                                        if (actor.stats[26] == 1) {
                                            chance = 9;
                                        } else if (distancePlayer <= 1) {
                                            chance = 3;
                                        } else {
                                            chance = 8;
                                        }
                                    }
                                    break;
                            }

                            if (bestIndex >= 0) {
                                // The pattern's pairs are queued and the first runs at once; the
                                // loop reads entries 2i+1 and 2i+2, so a length-5 array yields the
                                // commands (p[1], p[2]) and (p[3], p[4]).
                                if (this.game.random(10) <= chance) {
                                    for (int i = 0; i < actor.patterns[bestIndex].length / 2; i++) {
                                        byte[] command = new byte[2];
                                        command[0] = actor.patterns[bestIndex][(i * 2) + 1];
                                        command[1] = actor.patterns[bestIndex][(i * 2) + 1 + 1];
                                        actor.commands.addElement(command);
                                    }

                                    this.runNextCommand(actor);
                                } else {
                                    this.pickStep(actor, distancePlayer, 1);
                                }

                                return;
                            }
                        }

                        // Reached when no pattern qualified or pattern choice was skipped; the
                        // actor steps with side moves allowed.
                        this.pickStep(actor, distancePlayer, 0);
                        return;
                }
                break;
        }
    }

    /**
     * Drops queued steps and marks the walk target stats[27]/[28] unset with -1.
     */
    private static void clearPath(Actor actor) {
        actor.pending.removeAllElements();
        actor.stats[27] = -1;
        actor.stats[28] = -1;
    }

    /**
     * Sets a walk target in stats[27]/[28] and stats[10] to 1. mode 0 allows random side steps
     * through wander, while mode 1, used after a failed pattern roll, does not. Actors with
     * stats[23] 4 never get a target here, as in setMoveTarget.
     */
    private void pickStep(Actor actor, int distance, int mode) {
        byte[] facing = new byte[5];

        if (actor.stats[23] != 4) {
            if (actor.stats[25] == 2) {
                if (actor.stats[26] == 2) {
                    // With stats[25] 2, stats[26] 2 and stats[40] still 0: within 2 tiles on a
                    // roll up to 8 it backs off one or two tiles; otherwise it may wander 2 tiles
                    // from the player; otherwise, from 2 tiles out, it chases.
                    if (actor.stats[40] == 0) {
                        if (distance <= 2 && this.game.random(10) <= 8) {
                            actor.stats[40] = 1;
                            actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                            // The index two apart from facing[0] mod 4, wrapping within 0-3: 0
                            // gives 2, 1 gives 3, 2 gives 0 and 3 gives 1.
                            byte dir = (facing[0] % 4) + 2 > 3 ? (byte) ((facing[0] % 4) - 2) : (byte) ((facing[0] % 4) + 2);
                            actor.stats[27] = (byte) (actor.stats[0] + GameState.DIRS[dir][0] * (this.game
                                    .random(2) + 1));
                            actor.stats[28] = (byte) (actor.stats[1] + GameState.DIRS[dir][1] * (this.game
                                    .random(2) + 1));

                            // The back-off target is clamped into the map, unlike state 0's roam
                            // target, which is dropped when off the map.
                            if (actor.stats[27] < 0) {
                                actor.stats[27] = 0;
                            } else if (actor.stats[27] > this.game.tileMap[0].length - 1) {
                                actor.stats[27] = (byte) (this.game.tileMap[0].length - 1);
                            }

                            if (actor.stats[28] < 0) {
                                actor.stats[28] = 0;
                            } else if (actor.stats[28] > this.game.tileMap.length - 1) {
                                actor.stats[28] = (byte) (this.game.tileMap.length - 1);
                            }

                            if (actor.stats[10] != 1) {
                                actor.setAnim(dir, dir, 1);
                            }
                        } else if (mode == 0 && this.game.random(10) < 3) {
                            actor.stats[40] = 1;
                            this.wander(actor, 2, true);
                        } else if (distance >= 2 && this.game.random(10) < 7) {
                            actor.stats[27] = this.game.player.stats[0];
                            actor.stats[28] = this.game.player.stats[1];

                            if (actor.stats[10] != 1) {
                                actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                                actor.setAnim(facing[0], facing[4], 1);
                                actor.stats[7] = (byte) (facing[4] + 4);
                            }
                        }
                    }
                } else if (actor.pending.size() == 0 && actor.stats[40] == 0) {
                    if (mode == 0 && this.game.random(10) < 2) {
                        actor.stats[40] = 1;
                        this.wander(actor, 1, true);
                    } else if (this.game.random(10) < 7) {
                        actor.stats[27] = this.game.player.stats[0];
                        actor.stats[28] = this.game.player.stats[1];

                        if (actor.stats[10] != 1) {
                            actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                            actor.setAnim(facing[0], facing[4], 1);
                            actor.stats[7] = (byte) (facing[4] + 4);
                        }
                    }
                }
            } else {
                // stats[25] 3 switches to 2 once stats[3] drops below a third of positions[25],
                // e.g. 9 against 30; either way the actor chases the player.
                if (actor.stats[25] == 3) {
                    if (actor.stats[3] < (actor.positions[25] / 3)) {
                        actor.stats[25] = 2;
                    }
                }

                actor.stats[27] = this.game.player.stats[0];
                actor.stats[28] = this.game.player.stats[1];

                if (actor.stats[10] != 1) {
                    actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                    actor.setAnim(facing[0], facing[4], 1);
                    actor.stats[7] = (byte) (facing[4] + 4);
                }
            }

            // As in roaming, only the longer axis toward the target is kept and the other is
            // pinned to the current tile.
            if (Math.abs(actor.stats[27] - actor.stats[0]) > Math.abs(actor.stats[28] - actor.stats[1])) {
                actor.stats[28] = actor.stats[1];
            } else {
                actor.stats[27] = actor.stats[0];
            }

            // stats[10] = 1 is the value isIdle treats as busy.
            if (actor.stats[10] != 1) {
                actor.stats[10] = 1;
            }
        }
    }

    /**
     * Sets stats[27]/[28] to a tile near the player and stats[10] to 1. Each axis starts from
     * game.random(3) - 1 and is pushed one or two further, both axes in the same direction;
     * facing[0], from the actor toward the player, then forces one axis's sign.
     */
    private void wander(Actor actor, int distance, boolean isClose) {
        // Chọn ngẫu nhiên một ô đích gần vị trí player.
        byte randomX = (byte) (this.game.random(3) - 1);
        byte randomY = (byte) (this.game.random(3) - 1);

        byte stepX;
        byte stepY;
        if (this.game.random(2) == 1) {
            stepX = (byte) (randomX + (this.game.random(2) + 1));
            stepY = (byte) (randomY + (this.game.random(2) + 1));
        } else {
            stepX = (byte) (randomX - (this.game.random(2) + 1));
            stepY = (byte) (randomY - (this.game.random(2) + 1));
        }

        byte[] facing = new byte[5];
        actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);

        // For facing 0 and 1 the chosen axis is made negative, for the others positive, with
        // magnitude distance plus game.random(2); facing 2 with stepY -1 and distance 2 replaces
        // stepY by 2 plus that roll. An axis already on the required side is kept.
        if (facing[0] == 0) {
            if (stepY >= 0) {
                stepY = (byte) -(this.game.random(2) + distance);
            }
        } else if (facing[0] == 1) {
            if (stepX >= 0) {
                stepX = (byte) -(this.game.random(2) + distance);
            }
        } else if (facing[0] == 2) {
            if (stepY <= 0) {
                stepY = (byte) (this.game.random(2) + distance);
            }
        } else if (stepX <= 0) {
            stepX = (byte) (this.game.random(2) + distance);
        }

        // The offset is applied to the player's tile and clamped into the map, so the target may
        // sit on the map edge.
        byte targetX = (byte) (stepX + this.game.player.stats[0]);
        byte targetY = (byte) (stepY + this.game.player.stats[1]);

        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > this.game.tileMap[0].length - 1) {
            targetX = (byte) (this.game.tileMap[0].length - 1);
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > this.game.tileMap.length - 1) {
            targetY = (byte) (this.game.tileMap.length - 1);
        }

        actor.stats[27] = targetX;
        actor.stats[28] = targetY;

        if (actor.stats[10] != 1) {
            actor.stats[10] = 1;
        }
    }

    /**
     * Pops the first queued command, if any: command[0] chooses the action and command[1] becomes
     * the hold counter stats[38] that updateAi counts down. Codes outside the listed cases are
     * still removed, with no other effect.
     */
    private void runNextCommand(Actor actor) {
        // Thực hiện lệnh kế tiếp trong hàng lệnh AI đã chọn.
        if (actor.commands != null && actor.commands.size() > 0) {
            byte[] command = (byte[]) actor.commands.firstElement();
            byte[] facing = new byte[5];

            switch (command[0]) {
                case 0:
                    actor.setAnim(actor.stats[9], actor.stats[11], 0);
                    actor.stats[38] = command[1];
                    break;

                // Command 1 clears stats[12] and plays animation 3 toward the player; command 25
                // plays 44 and sets hintIndex 200, which blocks kind-25 patterns.
                case 1:
                    actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                    actor.stats[12] = 0;
                    actor.setAnim(facing[4], facing[4], 3);
                    actor.stats[38] = command[1];
                    break;

                case 25:
                    actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                    actor.hintIndex = 200;
                    actor.setAnim(facing[4], facing[4], 44);
                    actor.stats[38] = command[1];
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    // Codes 2-8 and 27-32 face the player and map to fixed animation indices, e.g.
                    // 2 to 20, 4 to 23 and 27 to 46.
                    actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);

                    int animIndex;
                    switch (command[0]) {
                        case 2:
                            animIndex = 20;
                            break;
                        case 3: {
                            animIndex = 21;
                            break;
                        }
                        case 4:
                            animIndex = 23;
                            break;
                        case 5:
                            animIndex = 24;
                            break;
                        case 6:
                            animIndex = 29;
                            break;
                        case 7:
                            animIndex = 30;
                            break;
                        case 8:
                            animIndex = 31;
                            break;
                        case 27:
                            animIndex = 46;
                            break;
                        case 28:
                            animIndex = 47;
                            break;
                        case 29:
                            animIndex = 48;
                            break;
                        case 30:
                            animIndex = 49;
                            break;
                        case 31:
                            animIndex = 50;
                            break;
                        case 32:
                            animIndex = 51;
                            break;
                        default:
                            animIndex = 0;
                            break;
                    }

                    actor.setAnim(facing[4], facing[4], animIndex);
                    actor.stats[38] = command[1];
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    // Codes 9-24 map to animation indices in a non-sequential order, e.g. 9 to 22,
                    // 10 to 32 and 19 to 28.
                    actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);

                    switch (command[0]) {
                        case 9:
                            animIndex = 22;
                            break;
                        case 10:
                            animIndex = 32;
                            break;
                        case 11:
                            animIndex = 25;
                            break;
                        case 12:
                            animIndex = 26;
                            break;
                        case 13:
                            animIndex = 27;
                            break;
                        case 14:
                            animIndex = 33;
                            break;
                        case 15:
                            animIndex = 34;
                            break;
                        case 16:
                            animIndex = 35;
                            break;
                        case 17:
                            animIndex = 36;
                            break;
                        case 18:
                            animIndex = 37;
                            break;
                        case 19: {
                            animIndex = 28;
                            break;
                        }
                        case 20:
                            animIndex = 39;
                            break;
                        case 21:
                            animIndex = 40;
                            break;
                        case 22:
                            animIndex = 41;
                            break;
                        case 23:
                            animIndex = 42;
                            break;
                        case 24:
                            animIndex = 43;
                            break;
                        default:
                            animIndex = 0;
                            break;
                    }

                    actor.setAnim(facing[4], facing[4], animIndex);
                    actor.stats[38] = command[1];
                    break;

                // Command 26 idles facing the player and sets canReturn 100, which blocks kind-26
                // patterns.
                case 26:
                    actor.directionTo(facing, this.game.player.positions[0], this.game.player.positions[1]);
                    actor.canReturn = 100;
                    actor.setAnim(facing[4], facing[4], 0);
                    actor.stats[38] = command[1];
                    break;
            }

            // Removed after its effects are applied, so the queue shrinks by exactly one per call
            // that finds a command.
            actor.commands.removeElementAt(0);
        }
    }

    /**
     * Returns an actor to state 0: clears the hold, command queue, path and target, reloads
     * stats[39] from stats[24], clears stats[40] and idles facing stats[11]. actor.commands must
     * be non-null here.
     */
    private static void resetActor(Actor actor) {
        actor.stats[38] = 0;
        actor.commands.removeAllElements();
        actor.pending.removeAllElements();
        actor.stats[27] = -1;
        actor.stats[28] = -1;
        actor.stats[39] = actor.stats[24];
        actor.stats[40] = 0;
        actor.stats[29] = 0;

        // Same stats[21]/[22] adjustment as state 0's roam, skipped when stats[23] is 3.
        if (actor.stats[23] != 3) {
            actor.stats[21] = (byte) (actor.stats[31] + 1);
            actor.stats[22] = (byte) (actor.stats[32] - 1);
        }

        actor.setAnim(actor.stats[11], actor.stats[11], 0);
    }

    /**
     * Counts consecutive calls in which the actor's tile (stats[0], stats[1]) equals the tile
     * saved on the previous call in stats[34]/[35]; the tenth such call resets the actor and the
     * counter.
     */
    final void checkStuck(Actor actor) {
        if (actor.stats[34] == actor.stats[0] && actor.stats[35] == actor.stats[1]) {
            actor.stats[33]++;
        } else {
            actor.stats[33] = 0;
        }

        if (actor.stats[33] >= 10) {
            resetActor(actor);
            actor.stats[40] = 0;
            actor.stats[33] = 0;
        }

        // The tile is saved after the check, so each comparison uses the tile from the previous
        // call.
        actor.stats[34] = actor.stats[0];
        actor.stats[35] = actor.stats[1];
    }

    /**
     * Turns an actor toward the pixel position of tile (x, y) with animation 1 and stores
     * facing[4] + 4 in stats[7]; actors with stats[23] 4 are left unchanged.
     */
    private void setMoveTarget(Actor actor, byte x, byte y) {
        if (actor.stats[23] == 4) {
            return;
        }

        byte[] facing = new byte[5];
        short[] tileCoords = new short[2];

        this.game.tileToPixel(x, y, tileCoords);
        actor.directionTo(facing, tileCoords[0], tileCoords[1]);
        actor.setAnim(facing[0], facing[4], 1);
        actor.stats[7] = (byte) (facing[4] + 4);
    }

    /**
     * ORs in bit bitIndex, e.g. index 3 adds 8 to keyFlags.
     */
    private void setKeyBit(int bitIndex, int dx, int dy) {
        this.keyFlags |= 1 << bitIndex;
    }

    /**
     * Maps a key index to a key code: 0-9 give the character codes of '0'-'9', 10 gives '*' (42),
     * 11 gives '#' (35), 12-20 give negative codes, 21-25 repeat the codes of '5', '2', '8', '4'
     * and '6', and any other index gives -1, the same value index 13 returns.
     */
    private static int keyCodeFor(int bitIndex) {
        switch (bitIndex) {
            case 0:
                return 48;

            case 1:
                return 49;

            case 2:
                return 50;
            case 3:
                return 51;
            case 4:
                return 52;
            case 5:
                return 53;
            case 6:
                return 54;
            case 7:
                return 55;
            case 8:
                return 56;
            case 9:
                return 57;
            case 10:
                return 42;
            case 11:
                return 35;
            case 12:
                return -5;
            case 13:
                return -1;
            case 14:
                return -2;
            case 15:
                return -3;
            case 16:
                return -4;
            case 17:
                return -8;
            case 18:
                return -9;
            case 19:
                return -6;
            case 20:
                return -7;
            case 21:
                return 53;
            case 22:
                return 50;
            case 23:
                return 56;
            case 24:
                return 52;
            case 25:
                return 54;
            default:
                return -1;
        }
    }
}
