/*
 * Draws and drives the in-game shop: two small menus, a buy list, a sell list and an equipment
 * list, each of the last three shown as a paged grid of item icons with a detail panel underneath.
 * The static PieceBoard.lastIndex selects the view (0 and 1 menus, 2 buy, 3 sell, 4 equipment) and
 * `phase` selects an overlay (0 none, 1 buy quantity, 2 sell quantity). tick() reacts to one key
 * code by changing lastIndex, page, phase, slot and player gold, then asks for a redraw. paint()
 * only reads that state, apart from the description scroll counters it advances each frame.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import unnamed.Billing;

/**
 * Grid views read `entries` rows by column: 0 item id, 1 secondary name id, 2 count, 3 type (also
 * the icon frame plus one), 4 enchant, 5 to 7 sockets, 8 refine level, 9 a flag that changes the
 * name and description.
 */
public final class ShopScreen extends PieceBoard {

    /**
     * Only fixes the grid geometry and the starting view; the item list stays unloaded until a
     * menu choice in tick() calls loadEntries.
     */
    public ShopScreen(GameState state) {
        super(state);
        this.canvas = state.canvas;
        this.gridSize[2] = 20;//块大小，divSize
        this.gridSize[1] = 2; //显示几行，divPerPage
        this.gridSize[0] = 7; //一行显示几列，divPerRow
        // lastIndex is static, so the chosen view is shared by every PieceBoard subclass and
        // outlives this instance.
        PieceBoard.lastIndex = state.startMode; //初始页面

    }

    /**
     * 绘制商店界面：0、1 为菜单，2 购买，3 出售，4 背包装备
     */
    final void paint(Graphics g) {
        // Both stay -1 unless a cell or menu row matches `page`, and the cursor is drawn only when
        // both were set.
        int x = -1;//箭头
        int y = -1;
        int divSize = this.gridSize[2];
        int divPerRow = this.gridSize[0];
        switch (PieceBoard.lastIndex) {
            case 0: //选择页面
            case 1: {
                // View 0 draws three rows starting at messages[3]; view 1 uses gap 3 and draws two
                // rows, messages[6] and messages[7].
                int gap = 0;
                int sub = 3;
                if (PieceBoard.lastIndex == 1) {
                    gap = 3;
                    sub = 2;
                }
                // Centres a 106-pixel panel: on a 240-wide screen panelX is 67, and the width
                // passed below is 240 - 134 = 106.
                short panelX = (short) ((GameCanvas.screenWidth - 106) / 2);//边框的x坐标,居中
                // Panel height is 27 per row plus 12, so 93 for view 0 and 66 for view 1, centred
                // vertically; the drawPanel call adds 20 more below.
                short panelY = (short) ((GameCanvas.screenHeight - (sub * 27 + 12)) / 2);
                this.canvas.drawPanel(g, panelX, panelY,
                        GameCanvas.screenWidth - (panelX << 1),
                        GameCanvas.screenHeight - (panelY << 1) + 20,
                        0xFFE9BD, 12, 12, 1, 5, 1);
                for (int i = 0; i < sub; i++) {
                    GameCanvas.drawTwoToneText(//第一页显示
                            this.state.messages[i + 3 + gap],
                            GameCanvas.screenWidth / 2 - this.canvas.font.stringWidth(this.state.messages[i + 3 + gap]) / 2,
                            panelY + 8 + i * 27 + 3, g, 0x5A362C, 0xD09568, 20);
                    // In menu views `page` is the highlighted row, so its position is kept for the
                    // arrow drawn after the switch.
                    if (i == this.page) {
                        x = GameCanvas.screenWidth / 2 + 8;
                        y = panelY + 8 + i * 27 + 10;
                    }
                }
                // The soft-key hint sits below the panel, using the same bottom edge (screen
                // height minus panelY plus 20) as the panel.
                this.paintArrows(g, panelX + 5, GameCanvas.screenHeight - (panelY) + 20, 3);
                break;
            }
            case 2: //购买，出售，背包装备
            case 3:
            case 4: {
                // The layout sprite at selectedIndex supplies every frame coordinate below through
                // getSpritePosition, by point number: 2 and 3 for the grid box, 4 and 5 for the
                // detail box, 6 and 7 for the name and text rows, 1 for the soft-key arrows.
                this.paintSelector(g, PieceBoard.selectedIndex, 0);
                short[] borderTopLeft = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 2);
                int borderX1 = borderTopLeft[0];//上边框
                int borderY1 = borderTopLeft[1];
                short[] borderBottomRight = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 3);
                int borderX2 = borderBottomRight[0];//右边框
                int borderY2 = borderBottomRight[1];
                this.canvas.drawPanel(g,
                        borderX1, //边框的x坐标,
                        borderY1,
                        GameCanvas.screenWidth - (borderX1 << 1),
                        borderY2 - borderY1,
                        0xFFE9BD, 16, 16, 1, 5, 3);
                // Ceiling of level / 7 in integers: level 15 gives 2 + (1 + 6) / 7 = 3 rows; level
                // 14 gives 2 + 6 / 7 = 2.
                int totalRows = this.level / divPerRow + (this.level % divPerRow + (divPerRow - 1)) / divPerRow;//总行数，向上取整
                // Splits the spare box width evenly to left-align the grid; the 16 covers the
                // panel border drawn with 16-pixel corners.
                int borderInternalX = (borderX2 - borderX1 - divSize * (divPerRow - 1) - 16) / 2;   //x间隔
                int bottomGap = (borderY2 - borderY1 - divSize * (this.gridSize[1] - 1) - 16) / 2 - 10;//y间隔
                int visibleRows = totalRows; //可见行数
                // At most gridSize[1] rows (2) show at once, and an empty list still reserves two
                // rows so the paging arithmetic never divides by zero.
                if (totalRows > this.gridSize[1] || totalRows == 0) {
                    visibleRows = this.gridSize[1];
                }
                // Rounds page down to the start of its screen: with 2 visible rows a screen holds
                // 14 cells, so page 16 gives idx 14 and the grid shows items 14 to 27.
                int idx = (this.page / (visibleRows * divPerRow)) * (visibleRows * divPerRow);//当前页第一个索引
                int rowY = borderY1 + bottomGap;//y坐标=上边框+y内部间隔
                int itemIndex = 0;
                outLabel:
                for (int row = 0; row < visibleRows; ++row) {
                    for (int col = 0; col < divPerRow; ++col) {
                        itemIndex = (row * divPerRow + col) + idx;//items的索引
                        int cellX = borderX1 + (col * divSize) + borderInternalX;//x坐标=x边框+block数目×block大小+x内部间隔
                        // Leaving both loops at the first index past `level` stops the last screen
                        // from drawing empty cells after the final item.
                        if (itemIndex >= this.level) {
                            break outLabel;
                        }
                        this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, cellX + 8, rowY + 8, 4, 4, null);
                        if ((this.entries != null) && (itemIndex < this.entries.length)) {
                            // The icon frame is the type minus one, so a type of 0 would ask for
                            // frame -1.
                            this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, cellX + 1, rowY + 1, 9, this.entries[itemIndex][3] - 1, null);
                            if (PieceBoard.lastIndex == 3) {//出售时显示数量
                                // Counts above 9 start 5 pixels further left so two digits stay
                                // centred in the 20-pixel cell.
                                if (this.entries[itemIndex][2] > 9) {
                                    this.state.canvas.drawTextSprites(g, cellX + 6, rowY + 6 + 1, new StringBuffer().append(this.entries[itemIndex][2]).toString(), false, null, 6, 5);
                                } else {
                                    this.state.canvas.drawTextSprites(g, cellX + 11, rowY + 6 + 1, new StringBuffer().append(this.entries[itemIndex][2]).toString(), false, null, 6, 5);
                                }
                            }
                        }
                        // In grid views `page` is the absolute selected item index, not a screen
                        // number.
                        if (itemIndex == this.page) {
                            x = cellX + 8;
                            y = rowY + 8;
                        }
                    }
                    if (itemIndex >= this.level) {
                        break;
                    }
                    rowY += divSize;
                }
                // An up arrow shows on every screen but the first: with 14 cells per screen, page
                // 14 or more.
                if (this.page >= visibleRows * divPerRow) {
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, borderBottomRight[0] - 11, borderY1 + 13, 4, 2, null);//上滚动箭头
                }
                // A down arrow shows until the last screen is reached: level 20 gives (19 / 14) *
                // 14 = 14, so pages 0 to 13 show it.
                if (this.page < ((this.level - 1) / (visibleRows * divPerRow)) * (visibleRows * divPerRow)) {
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, borderBottomRight[0] - 11, borderY1 + 34, 4, 3, null);//下滚动箭头
                }
                if ((PieceBoard.lastIndex == 2) || (PieceBoard.lastIndex == 3) || (PieceBoard.lastIndex == 4)) {
                    this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, borderX1 + 11, borderBottomRight[1] - 24, 21, 0, null);
                    // The player's gold is drawn in the footer of all three grid views.
                    this.state.canvas.drawTextSprites(g, borderX1 + 30, borderBottomRight[1] - 19, new StringBuffer(String.valueOf(this.state.player.gold)).toString(), false, null, 14, 6);
                    if (PieceBoard.lastIndex == 2) {
                        // Buy view only: a 15-frame animation advancing every second tick, drawn
                        // beside two fixed sprites.
                        int n = (this.state.frameTicks[0] / 2) % 15;
                        this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, borderX1 + 101, borderBottomRight[1] - 24, 22 + n, -1, null);
                        this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, borderX1 + 118, borderBottomRight[1] - 20, 16, 22, null);
                        this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, borderX1 + 118, borderBottomRight[1] - 20, 16, 26, null);
                    }
                }
                short[] borderItemY1 = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 6);//item的上边框
                int itemNameY = borderItemY1[1];
                short[] borderItemY2 = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 7);//item的下边框
                int itemTextY = borderItemY2[1];
                short[] borderLeftBottom = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 4);
                int borderX3 = borderLeftBottom[0];//左下角
                int borderY3 = borderLeftBottom[1];
                short[] borderRightBottom = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 5);
                int borderX4 = borderRightBottom[0];//右下角
                int borderY4 = borderRightBottom[1];
                this.canvas.drawPanel(g,
                        borderX3, //边框的x坐标,
                        borderY3,
                        GameCanvas.screenWidth - (borderX3 << 1),
                        borderY4 - borderY3,
                        0xFFE9BD, 16, 16, 1, 5, 3);//余下的边框
                //绘画itemname

                if ((this.entries != null) && (this.page < this.entries.length)) {
                    String itemName;
                    itemName = this.describeItem(this.page, 0);//返回item名字
                    int tempColor = 0;//颜色
                    // Types 13 and above skip the lookup and keep colour code 0, so they are drawn
                    // black; types below 8 look up by item id, types 8 to 12 by id plus
                    // itemOffset.
                    if (this.entries[this.page][3] < 13) {//如果不是卡片
                        tempColor = GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][3] < 8 ? this.entries[this.page][0] : (this.entries[this.page][0] + this.state.player.itemOffset), 0xf, 0, null, false);
                    }
                    // An unlisted code leaves whatever colour the Graphics already had.
                    switch (tempColor) {
                        case 0:
                        case 1:
                            g.setColor(0x000000);//黑色
                            break;
                        case 2:
                            g.setColor(0x06C919);//绿色
                            break;
                        case 3:
                            g.setColor(0x56AAFF);//蓝色
                            break;
                        case 4:
                            g.setColor(0xC100D8);//紫色
                            break;
                        case 5:
                            g.setColor(0xF95217);//橙色
                            break;
                        case 6:
                            g.setColor(0xff0000);//红色
                            break;
                        default:
                            break;
                    }
                    g.drawString(itemName, GameCanvas.screenWidth / 2, itemNameY + 2, Graphics.TOP | Graphics.HCENTER);//item名字
                }


                String priceText;
                if ((PieceBoard.lastIndex == 2) || (PieceBoard.lastIndex == 3)) {//购买，出售时显示
                    int price;
                    if ((this.entries != null) && (this.page < this.entries.length)) {
                        g.setColor(0x000000);
                        price = this.lookupValue(this.entries[this.page], 0);
                        if (PieceBoard.lastIndex == 2) {
                            // With the discount flag at 1 the divisor is 2, so a price of 250
                            // shows as 125; at 0 the price is unchanged.
                            price = price / (1 + this.canvas.byteBufferB[0]);//半价卡生效时价格减半
                        }
                        if (PieceBoard.lastIndex == 3) {
                            // The sell price is a tenth of the listed value, rounded down: 250
                            // sells for 25.
                            price = price / 10;
                        }
                        // The price line is always the same prefix, the number and a newline, so
                        // the description starts on a new wrapped line.
                        priceText = price != 1 ? new StringBuffer("Giá:").append(price).append("\n").toString() : new StringBuffer("Giá:").append(price).append("\n").toString();//显示价格
                        String extraInfo = "";
                        // Types 1 and 2 get an enchant line; the stored enchant number is
                        // one-based, hence enchantBase - 1, and 0 means none.
                        if ((this.entries[this.page][3] == 1) || (this.entries[this.page][3] == 2)) {//武器
                            String[] enchantName = {""};
                            if (this.entries[this.page][4] > 0) {
                                GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][4] + this.state.player.enchantBase - 1, 0xd, 0, enchantName, false);
                            } else {
                                enchantName[0] = "Không có";
                            }
                            extraInfo = new StringBuffer(String.valueOf(extraInfo)).append("\n附魔：").append(enchantName[0]).toString();
                        }
                        byte socketCount;
                        if (this.entries[this.page][3] < 8) {
                            // Only types below 8 can have sockets; their count comes from the item
                            // id and each gem id sits in column 5 onward, again one-based.
                            if ((socketCount = this.readSocketCount(this.entries[this.page][0])) > 0) {
                                for (int socket = 0; socket < socketCount; ++socket) {
                                    String[] gemName = {""};
                                    if (this.entries[this.page][socket + 5] > 0) {
                                        GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][socket + 5] + this.state.player.gemBase - 1, 0xd, 0, gemName, false);
                                    } else {
                                        gemName[0] = "Không có";
                                    }
                                    extraInfo = new StringBuffer(String.valueOf(extraInfo)).append("\n孔").append(socket + 1).append("：").append(gemName[0]).toString();
                                }
                            }
                        }
                        // Refined items show a bonus: the item's field 15 value times
                        // refineBonus(level), tripled for types below 3, followed by the first
                        // label for those types and the second otherwise.
                        if (this.entries[this.page][8] > 0) {
                            extraInfo = new StringBuffer(String.valueOf(extraInfo)).append("\n精炼:+").toString();
                            int refineGain = GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][0], 0xf, 0, null, false);
                            refineGain *= GameState.refineBonus(this.entries[this.page][8]);
                            extraInfo = new StringBuffer(String.valueOf(extraInfo)).append(this.entries[this.page][3] < 3 ? (refineGain *= 3) : refineGain).toString();
                            extraInfo = new StringBuffer(String.valueOf(extraInfo)).append(this.entries[this.page][3] < 3 ? "Tấn công" : "Quốc phòng").toString();
                        }
                        //item描述
                        String[] description = {""};
                        if (((PieceBoard.lastIndex == 2) || (PieceBoard.lastIndex == 3) || (PieceBoard.lastIndex == 4))
                                && (this.entries != null) && (this.page < this.entries.length)) {
                            // Same type bands as the name lookup: a different text table for 13
                            // and above, itemOffset for 8 to 12, and for lower types field 16
                            // instead of 13 when column 9 is set.
                            if (this.entries[this.page][3] >= 13) {
                                GameCanvas.decodeField(this.canvas.textSet1, this.entries[this.page][1] - this.state.player.gearOffset, 5, 0, description, false);
                            } else if (this.entries[this.page][3] >= 8) {
                                GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][1] + this.state.player.itemOffset, 13, 0, description, false);
                            } else if (this.entries[this.page][9] > 0) {
                                GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][0], 16, 0, description, false);
                            } else {
                                GameCanvas.decodeField(this.canvas.textSet0, this.entries[this.page][0], 13, 0, description, false);
                            }
                        }
                        // Price, description and extra lines are wrapped together to the detail
                        // box width less 20 pixels of margin.
                        descriptionLines = this.canvas.wrapText(new StringBuffer(String.valueOf(priceText)).append(description[0]).append(extraInfo).toString(), borderX4 - borderX3 - 20, false, 0, true);
                        // The clip keeps scrolled text inside the detail box; it is not reset
                        // afterwards, so later drawing in this frame is clipped to it too.
                        g.setClip(GameCanvas.screenWidth / 2 - ((borderX4 - borderX3) / 2) + 5, itemTextY + 2, borderX4 - borderX3 - 10, borderY4 - itemTextY - 5);
                        // Whole lines that fit: a 50-pixel area with 16-pixel lines fits 3, and
                        // the leftover 2 pixels give a starting lineY of 1 to centre them.
                        visibleLineCount = ((borderY4 - itemTextY) / this.canvas.lineHeight);
                        int lineCount = borderY4 - borderY3;
                        int lineY = (borderY4 - itemTextY - this.canvas.lineHeight * visibleLineCount) / 2;
                        // The bound is the box height in pixels, so the early break on
                        // descriptionLines.length is what actually ends the loop.
                        for (int line = 0; line < lineCount; ++line) {
                            if (line >= descriptionLines.length) {
                                break;
                            }
                            GameCanvas.drawTwoToneText(descriptionLines[line], GameCanvas.screenWidth / 2 - (borderX4 - borderX3) / 2 + 10, itemTextY + lineY - scrollOffset, g, (0x5A362C), (0xD09568), 20);
                            lineY += this.canvas.lineHeight;//item信息绘画
                        }
                    }
                    // Auto-scroll runs only while no quantity dialog is open. Each frame advances
                    // the timer: for timer 1 to lineHeight the text rests, for lineHeight + 1 to 2
                    // * lineHeight it moves up one pixel per frame, and the timer then resets, so
                    // with 16-pixel lines the text climbs one line every 33 frames.
                    if ((descriptionLines.length > visibleLineCount) && (this.phase == 0)) {//字符串滚动绘画
                        scrollTimer++;
                        if (scrollTimer > this.canvas.lineHeight) {
                            if (scrollTimer <= (this.canvas.lineHeight << 1)) {
                                scrollOffset++;
                            } else {
                                scrollTimer = 0;
                            }
                        }
                        // Once the last line has scrolled fully into view the text jumps back to
                        // the top and the cycle restarts.
                        if (scrollOffset > ((descriptionLines.length - visibleLineCount) * this.canvas.lineHeight)) {
                            scrollTimer = 0;
                            scrollOffset = 0;
                        }
                    }
                }
                // Grid cursor: frames 11 and 12 alternate every 4 ticks.
                if ((x != -1) && (y != -1)) {
                    int blink = (this.state.frameTicks[0] / 4) % 2;//光标
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x, y, blink + 11, -1, null);
                }
                // Buy quantity dialog: the shown quantity is slot + 1, and its total uses the same
                // halved unit price as the purchase in tick().
                if (this.phase == 1) {//购买，选择数量显示
                    this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 56 - 5, GameCanvas.screenHeight / 2 - 60, 122,
                            120, 0xFFE9BD, 12, 12, 1, 5, 1);//pleft,ptop,width,height
                    x = GameCanvas.screenWidth / 2 - 56 + 25;
                    y = GameCanvas.screenHeight / 2 - 60 + 28;
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x, y, 4, 4, null);//ball
                    this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, x - 7, y - 7, 9, this.entries[this.page][3] - 1, null);//item
                    this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, x + 15, y - 5, 6, 13, null);//数量
                    // itemIndex is reused here as a 0 to 2 offset that pulls the left and right
                    // arrows outward by 1 to 3 pixels.
                    itemIndex = (this.state.frameTicks[0] / 2) % 3;//动画循环周期
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x + 41 - (itemIndex + 1), y, 4, 0, null);//←
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x + 51 + (itemIndex + 1), y, 4, 1, null);//→
                    // As in the grid, two-digit quantities start 2 pixels further left.
                    if ((this.slot + 1) > 9) {
                        this.state.canvas.drawTextSprites(g, x + 42, y - 3, new StringBuffer().append(this.slot + 1).toString(), false, null, 14, 5);
                    } else {
                        this.state.canvas.drawTextSprites(g, x + 44, y - 3, new StringBuffer().append(this.slot + 1).toString(), false, null, 14, 5);
                    }

                    GameCanvas.drawTwoToneText("Giá:", x - 7, y + 15, g, 0x5A362C, 0xD09568, 20);//数量*价格
                    int lookupValue = this.lookupValue(this.entries[this.page], 0);
                    // Must match the divisor used when buying, or the total shown would differ
                    // from the gold deducted.
                    lookupValue /= (1 + this.canvas.byteBufferB[0]);
                    this.state.canvas.drawTextSprites(g, x + this.canvas.font.stringWidth("Giá:") - 7, y + 20, new StringBuffer().append(lookupValue * (this.slot + 1)).toString(), false, null, 14, 6);

                    GameCanvas.drawTwoToneText("Tiền mặc:", x - 7, y + 40, g, 0x5A362C, 0xD09568, 20);
                    this.state.canvas.drawTextSprites(g, x + this.canvas.font.stringWidth("Tiền mặc:") - 7, y + 45, new StringBuffer(String.valueOf(this.state.player.gold)).toString(), false, null, 14, 6);
                    this.paintArrows(g, GameCanvas.screenWidth / 2 - 56, GameCanvas.screenHeight / 2 + 60, 3);
                }
                // Sell quantity dialog, laid out the same as the buy dialog but priced at the sell
                // rate.
                if (this.phase == 2) {//出售，选择数量显示
                    this.canvas.drawPanel(g, GameCanvas.screenWidth / 2 - 56 - 5, GameCanvas.screenHeight / 2 - 60, 122,
                            120, 0xFFE9BD, 12, 12, 1, 5, 1);//pleft,top,width,height
                    x = GameCanvas.screenWidth / 2 - 56 + 25;
                    y = GameCanvas.screenHeight / 2 - 60 + 28;
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x, y, 4, 4, null);//ball
                    this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, x - 7, y - 7, 9, this.entries[this.page][3] - 1, null);//item
                    this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, x + 15, y - 5, 6, 13, null);//数量
                    itemIndex = (this.state.frameTicks[0] / 2) % 3;
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x + 41 - (itemIndex + 1), y, 4, 0, null);//←
                    this.canvas.drawSequenceFromVector(g, this.canvas.cursorSprites, x + 51 + (itemIndex + 1), y, 4, 1, null);//→

                    if ((this.slot + 1) > 9) {
                        this.state.canvas.drawTextSprites(g, x + 42, y - 3, new StringBuffer().append(this.slot + 1).toString(), false, null, 14, 5);
                    } else {
                        this.state.canvas.drawTextSprites(g, x + 44, y - 3, new StringBuffer().append(this.slot + 1).toString(), false, null, 14, 5);
                    }

                    GameCanvas.drawTwoToneText("Giá:", x - 7, y + 15, g, 0x5A362C, 0xD09568, 20);//数量*价格
                    int lookupValue = this.lookupValue(this.entries[this.page], 0);
                    // The tenth is taken before multiplying, as in tick(): a value of 255 with
                    // quantity 3 shows 25 * 3 = 75, not 76.
                    this.state.canvas.drawTextSprites(g, x + this.canvas.font.stringWidth("Giá:") - 7, y + 20, new StringBuffer().append(lookupValue / 10 * (this.slot + 1)).toString(), false, null, 14, 6);

                    GameCanvas.drawTwoToneText("Tiền mặc:", x - 7, y + 40, g, 0x5A362C, 0xD09568, 20);
                    this.state.canvas.drawTextSprites(g, x + this.canvas.font.stringWidth("Tiền mặc:") - 7, y + 45, new StringBuffer(String.valueOf(this.state.player.gold)).toString(), false, null, 14, 6);
                    this.paintArrows(g, GameCanvas.screenWidth / 2 - 56, GameCanvas.screenHeight / 2 + 60, 3);

                }

                break;
            }
            default:
                break;
        }
        // Menu arrow bounces 1 to 3 pixels diagonally, stepping every second tick.
        if ((x != -1) && (y != -1) && (PieceBoard.lastIndex < 2)) {//箭头
            int offset = (this.state.frameTicks[0] / 2) % 3;
            this.canvas.drawSequenceFromVector(g, this.canvas.rowSet3, x + offset + 1, y + offset + 1, 5, 2, null);
        }
        if (PieceBoard.lastIndex >= 2) {
            short[] borderBottomDown = this.canvas.getSpritePosition(null, this.canvas.rowSet5, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, PieceBoard.selectedIndex, 1);
            // Grid views place the soft-key hint mirrored from layout point 1: screen width minus
            // its x, less 5.
            this.paintArrows(g, GameCanvas.screenWidth - borderBottomDown[0] - 5, borderBottomDown[1] + 5, 3);
        }
        // Clearing the flags marks this frame as drawn until tick() sets bit 1 again.
        this.state.redrawFlags = 0;
    }

    /**
     * logic
     *
     * @param key
     */
    final void tick(int key) {
        // Handles one key code per call. Branches that leave a view return early and skip the
        // closing lines, so only those paths keep selectedIndex at -1; every other path sets it to
        // 8 and requests a redraw.
        switch (key) {
            // The right soft key first closes an open quantity dialog; only with no dialog does it
            // leave the current view.
            case -7:// 右软键
                if (this.phase == 1) {
                    this.phase = 0;
                    this.slot = 0;
                } else if (this.phase == 2) {
                    this.phase = 0;
                    this.slot = 0;
                } else {
                    switch (PieceBoard.lastIndex) {//返回上一级
                        case 0:
                        case 1:
                            // From either menu, reset() closes the shop entirely.
                            this.reset();
                            return;
                        // Buy and sell lists return to menu 0 and the equipment list to menu 1,
                        // each with page 0 and cleared scroll counters so the menu opens at its
                        // first row.
                        case 2:
                        case 3:
                            this.scrollOffset = 0;
                            this.scrollTimer = 0;
                            PieceBoard.lastIndex = 0;
                            this.page = 0;
                            PieceBoard.selectedIndex = -1;
                            this.state.redrawFlags = (byte) (this.state.redrawFlags | 1);
                            this.canvas.resetInput();
                            return;
                        case 4:
                            this.scrollOffset = 0;
                            this.scrollTimer = 0;
                            PieceBoard.lastIndex = 1;
                            this.page = 0;
                            PieceBoard.selectedIndex = -1;
                            this.state.redrawFlags = (byte) (this.state.redrawFlags | 1);
                            this.canvas.resetInput();
                            return;
                        default:
                            break;
                    }
                }
                this.canvas.resetInput();

                break;
            // Three key codes confirm: -6, -5 and 53 (keypad 5).
            case -6:// 确定
            case -5:
            case 53:
                switch (PieceBoard.lastIndex) {
                    default:
                        break;
                    case 0: //选择页面
                        switch (this.page) {
                            default:
                                break;
                            case 0: //购买商品链表
                                PieceBoard.lastIndex = 2;
                                this.page = 0;
                                // `level` is the cell count for the buy list; the sell list takes
                                // it from paddedCount(0) instead of entries.length, and the grid
                                // then draws slots up to that count even past the last entry.
                                this.loadEntries(1, 0);
                                this.level = (short) (this.entries.length);
                                break;
                            case 1:
                                PieceBoard.lastIndex = 3;//出售商品
                                this.page = 0;
                                this.loadEntries(2, 10);
                                this.level = this.paddedCount(0);
                                break;
                            case 2:
                                this.reset();
                                return;
                        }
                        break;
                    case 1://第二个选择页面
                        switch (this.page) {
                            default:
                                break;
                            case 0:
                                PieceBoard.lastIndex = 4;
                                this.page = 0;
                                this.loadEntries(3, 0);//背包装备列表
                                this.level = (short) (this.entries.length);
                                break;
                            case 1:
                                this.reset();
                                return;
                        }
                        break;
                    case 2://购买页面
                        // With no dialog open, types up to 7 are bought one at a time at once,
                        // while higher types open the quantity dialog.
                        if (this.phase == 0) {
                            int itemvalue = this.lookupValue(this.entries[this.page], 0);
                            itemvalue = itemvalue / (1 + this.canvas.byteBufferB[0]);
                            if (this.entries[this.page][3] <= 7) {
                                if (this.state.player.gold >= itemvalue) {
                                    // Gold is deducted and success reported only if addItem
                                    // accepted the item; a refusal shows nothing and leaves gold
                                    // unchanged.
                                    if (this.addItem(this.entries[this.page], 1)) {//添加到背包
                                        this.state.player.gold -= itemvalue;
                                        MessageBox.get(this.state).show(new StringBuffer("Mua thành công").append(this.describeItem(this.page, 0)).toString(), null, 2);
                                    }
                                } else {
                                    MessageBox.get(this.state).show(this.state.messages[85], null, 2);
                                    break;
                                }
                            } else {
                                // The quantity limit is 99 minus the amount held: holding 95
                                // allows 4, so slot runs over 0 to 3 for quantities 1 to 4.
                                this.costLevel = (byte) (99 - this.findCardLevel(this.entries[this.page][0]));//可以买到的数量
                                if (this.costLevel == 0) {
                                    MessageBox.get(this.state).show(new StringBuffer(String.valueOf(this.state.messages[40])).append(",Có thể không mua").toString(), null, 2);
                                    break;
                                }
                                this.phase = 1;
                            }
                        } else if (this.phase == 1) {
                            // Confirming the dialog recomputes the discounted unit price and
                            // charges it times slot + 1.
                            int itemvalue = this.lookupValue(this.entries[this.page], 0);
                            itemvalue = itemvalue / (1 + this.canvas.byteBufferB[0]);
                            if (this.state.player.gold >= (itemvalue * (this.slot + 1))) {
                                if (this.addItem(this.entries[this.page], this.slot + 1)) {
                                    this.state.player.gold -= itemvalue * (this.slot + 1);
                                    MessageBox.get(this.state).show(new StringBuffer("Mua thành công").append(this.describeItem(this.page, 0)).toString(), null, 2);
                                    this.phase = 0;
                                    // The dialog closes only on success or on lack of gold; if
                                    // addItem refuses, phase stays 1 so the player can choose
                                    // again.
                                    this.slot = 0;
                                }
                            } else {
                                MessageBox.get(this.state).show(this.state.messages[85], null, 2);
                                this.phase = 0;
                                this.slot = 0;
                            }
                        }
                        break;
                    case 3://出售页面
                        if (this.phase == 0) {
                            // An empty or short list makes confirm do nothing in the sell view.
                            if ((this.entries == null) || (this.page >= this.entries.length)) {
                                break;
                            }
                            // Types up to 7 sell one at a time immediately; higher types open the
                            // sell quantity dialog with the amount held as the limit.
                            if (this.entries[this.page][3] <= 7) {
                                int itemvalue = this.lookupValue(this.entries[this.page], 0);
                                this.state.player.gold += itemvalue / 10;
                                // Gold is capped at 999999 after every sale.
                                if (this.state.player.gold > 999999) {
                                    this.state.player.gold = 999999;
                                }
                                // A count change of -1, passed with every attribute column so
                                // updateSlot can match this exact entry.
                                this.updateSlot(this.entries[this.page][0], this.entries[this.page][3], -1, this.entries[this.page][4],
                                        this.entries[this.page][5], this.entries[this.page][6], this.entries[this.page][7], this.entries[this.page][8], this.entries[this.page][9]);
                                MessageBox.get(this.state).show(new StringBuffer(String.valueOf(this.state.messages[86])).append(itemvalue / 10).toString(), null, 2);
                                // The list is reloaded after each sale so counts and removed items
                                // show at once; page keeps its value.
                                this.loadEntries(2, 10);
                                this.scrollOffset = 0;
                                this.scrollTimer = 0;
                            } else {
                                this.costLevel = this.findCardLevel(this.entries[this.page][0]);
                                this.phase = 2;
                            }
                        } else if (this.phase == 2) {
                            int itemvalue = this.lookupValue(this.entries[this.page], 0);
                            // Same rounding as the dialog: value 255 and quantity 3 pay 25 * 3 =
                            // 75.
                            this.state.player.gold += itemvalue / 10 * (this.slot + 1);
                            if (this.state.player.gold > 999999) {
                                this.state.player.gold = 999999;
                            }
                            this.updateSlot(this.entries[this.page][0], this.entries[this.page][3], -(this.slot + 1), this.entries[this.page][4],
                                    this.entries[this.page][5], this.entries[this.page][6], this.entries[this.page][7], this.entries[this.page][8], this.entries[this.page][9]);
                            MessageBox.get(this.state).show(new StringBuffer(String.valueOf(this.state.messages[86])).append(itemvalue / 10 * (this.slot + 1)).toString(), null, 2);
                            this.loadEntries(2, 10);
                            this.scrollOffset = 0;
                            this.scrollTimer = 0;
                            this.phase = 0;
                            this.slot = 0;
                        }
                        break;
                }
                this.canvas.resetInput();
                break;
            // Arrow keys (-1 to -4) and keypad 2, 4, 6 and 8 all move the selection.
            case -4:// 方向键
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                switch (PieceBoard.lastIndex) {
                    default:
                        break;
                    case 0://第一个选择页面
                        this.page = (byte) GameCanvas.moveSelection(this.page, 3, key, 2);
                        break;
                    case 1://第二个选择页面
                        this.page = (byte) GameCanvas.moveSelection(this.page, 2, key, 2);
                        break;
                    case 2://购买页面
                    case 3://出售页面
                    case 4: //背包装备页面
                        if (this.phase == 0) {
                            this.scrollOffset = 0;
                            this.scrollTimer = 0;
                            // Moving in a grid restarts the description scroll and lets moveIndex
                            // walk the 7-column grid, given the row count and last valid index,
                            // level - 1.
                            int totalRows = this.level / this.gridSize[0] + (this.level % this.gridSize[0] + (this.gridSize[0] - 1)) / this.gridSize[0];
                            this.page = (short) PieceBoard.moveIndex(this.page, totalRows, this.gridSize[0], this.level - 1, key);
                        } else if (this.phase == 1) {
                            // In both quantity dialogs slot moves within the limit stored in
                            // costLevel.
                            this.slot = (byte) GameCanvas.moveSelection(this.slot, this.costLevel, key, 5);
                        } else if (this.phase == 2) {
                            this.slot = (byte) GameCanvas.moveSelection(this.slot, this.costLevel, key, 5);
                        }
                        break;
                }
                this.canvas.resetInput();
                break;
            // Keypad 0 in the buy view offers the discount card through Billing.purchase; once the
            // flag is 1 it only shows a notice.
            case 48:
                if (PieceBoard.lastIndex == 2) {
                    if (this.canvas.byteBufferB[0] == 1) {
                        MessageBox.get(this.state).show("thẻ giảm giá mua đã được", null, 2);
                    } else {
                        if (Billing.purchase(MainMIDlet.instance, this.canvas, "Ngay lập tức truy cập vào thẻ giảm giá để bạn một nửa để mua thiết bị, mê hoặc, xi-rô, tinh chế đá, chỉ có 2 nhân dân tệ.", "147", "09", "07", "01", 20)) {
                            Billing.recordPurchase("07", 0);
                            // Setting the flag to 1 makes every buy price divide by 2, both in
                            // paint() and in the purchase steps above.
                            this.canvas.byteBufferB[0] = 1;//半价
                            // A short-lived ItemDialog is created only to call saveAll, which
                            // stores the flag with the rest of the game state.
                            this.temp = new ItemDialog(this.state);
                            this.temp.saveAll();
                            this.temp = null;
                        }
                    }
                }
                this.canvas.resetInput();
                break;
            default:
                break;
        }
        // Every path that reaches here points the layout at sprite 8 and sets redraw bit 1, so the
        // next paint() runs.
        PieceBoard.selectedIndex = 8;
        this.state.redrawFlags = (byte) (this.state.redrawFlags | 1);
    }

    /**
     * Returns column 2 of player.gears at itemId, cut to a byte; the loop only finds that row when
     * itemId is in range, so an out-of-range id gives 0.
     */
    private byte findCardLevel(int itemId) {
        byte level = 0;
        for (int i = 0; i < this.state.player.gears.length; ++i) {
            if (i == itemId) {
                level = (byte) this.state.player.gears[i][2];
            }
        }
        return level;
    }

    /**
     * Builds the displayed name of entries[index] using the same type bands as paint(): 13 and
     * above from the second text table, 8 to 12 offset by itemOffset, lower types by item id.
     * Outside views 2 to 4, or with no such entry, it returns an empty string.
     */
    private String describeItem(int index, int option) {

        String[] itemname = new String[]{""};
        if (((PieceBoard.lastIndex == 2) || (PieceBoard.lastIndex == 3) || (PieceBoard.lastIndex == 4))
                && (this.entries != null) && (index < this.entries.length)) {
            if (this.entries[index][3] >= 13) {
                GameCanvas.decodeField(this.canvas.textSet1, this.entries[index][1] - this.state.player.gearOffset, 0, 0, itemname, false);
            } else if (this.entries[index][3] >= 8) {
                GameCanvas.decodeField(this.canvas.textSet0, this.entries[index][1] + this.state.player.itemOffset, 0, 0, itemname, false);
            } else {
                GameCanvas.decodeField(this.canvas.textSet0, this.entries[index][0], 0, 0, itemname, false);
                // Prefixes are added in this order, so a refined item with column 9 set reads "+3"
                // followed by the "Tuyệt vời" prefix and then the name.
                if (this.entries[index][9] > 0) {
                    itemname[0] = new StringBuffer("Tuyệt vời").append(itemname[0]).toString();
                }
                if (this.entries[index][8] > 0) {
                    itemname[0] = new StringBuffer("+").append(this.entries[index][8]).append(itemname[0]).toString();
                }
            }
        }
        return itemname[0];
    }
    /**
     * Pixels the description has moved up; reset on every selection change so a new item starts at
     * its first line.
     */
    private short scrollOffset = 0;
    /**
     * Frame counter driving the rest-then-scroll cycle in paint().
     */
    private short scrollTimer = 0;
    /**
     * Kept between frames because paint() compares it with descriptionLines.length on every frame
     * for the scroll logic.
     */
    private int visibleLineCount = 0;
    /**
     * Starts as a one-element array, not null, so the length check in paint() works before any
     * text is wrapped.
     */
    private String descriptionLines[] = {""};//描述信息
    /**
     * Upper quantity limit for the dialogs: 99 minus the held amount when buying, the held amount
     * when selling.
     */
    private byte costLevel;//可选数量上限
    /**
     * Holds an ItemDialog only for the saveAll call after a discount purchase and is cleared at
     * once.
     */
    private ItemDialog temp;
}
