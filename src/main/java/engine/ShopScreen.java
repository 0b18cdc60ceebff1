/*
 * Runs the shop menu over the map scene, in buy or sell mode set by the static buyMode flag. Level
 * 1 of the ActionMenu lists the items and level 2 asks for confirmation. menu.draw calls back into
 * drawEntry for each row, and update reads the menu's selection to buy or sell one unit and adjust
 * game.gold. setShown loads the coin icon and resets the menu; in sell mode it also rebuilds the
 * item list from records of the types in sellKinds, dropping entries with nothing left to sell.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ShopScreen extends BaseScreen
{
    public static boolean buyMode = true;
    private ActionMenu menu;
    //商品记录类型
    private short[] sellKinds;
    //商品列表
    public Vector items = new Vector();
    private Vector confirmMenu = new Vector();
    //金币图标
    private FrameImage coinIcon;

    public ShopScreen(ScriptEngine game)
    {
        super(game);
        // The array index is the menu level: level 0 has no list, level 1 lists the items, and
        // level 2 holds the confirm and cancel entries.
        menu = new ActionMenu(new Vector[]
                {
                null, items, confirmMenu
                });

        // These record types are passed to DataCache.collectRecordsByType to build the sell list.
        sellKinds = new short[]
                {
                0, 1, 2, 3, 4, 5, 6, 7,
                10, 11, 12, 13, 14
                };

        String[] confirmPrompts =
                {
                "\u786e\u5b9a", //"确定"
                "\u53d6\u6d88"  //"取消"
                };
        GameUtils.fillItems(confirmMenu, confirmPrompts, null, null);
    }

    //绘制项目
    public boolean drawEntry(Graphics g, int row, Object entry, int x, int y)
    {
        g.setClip(0, 0, 176, 208);
        //图标纵向偏移
        int iconY = 2;
        //商品菜单
        if (menu.menuLevel == 1)
        {
            Item item = (Item) entry;
            //绘制图标
            int frame[] = GameUtils.drawItemFrame(g, x, y, item);
            //绘制名称
            GameUtils.drawShadowText(g, item.name, frame[0] + frame[2] + (72 - GameUtils.measureText(item.name)) / 2, y);
            //输出金币
            int price = 0;
            //根据购买/出售得出价格
            if (buyMode)
            {
                price = item.price;
                //绘制金币图标
                coinIcon.drawImage(g, (x + 140 - 2) - coinIcon.getFrameWidth(), y + iconY);
            }
            else
            {
                //出售时显示剩余数量
                price = item.count - item.extra;
            }
            //输出金币
            if (price < 0)
            {
                // Negative results are shown as 0.
                price = 0;
            }
            // coinIcon is loaded only by setShown(true), so drawEntry and paint need the screen to
            // be active.
            GameUtils.drawNumber(g, "system_11", (x + 140) - coinIcon.getFrameWidth() - 4, y + iconY, price, !buyMode);
            return true;
        }
        //价格窗口
        if (menu.menuLevel == 2 && !buyMode)
        {
            //获取商品
            Item item = (Item) menu.itemAt(1);
            //输出价格
            String text = new StringBuffer().append("\u4ef7\u503c").append(item.price / 2).toString();
            GameUtils.drawMessageBar(g, text);
            //输出金币图标
            DataCache.getImage("system_12").drawImage(g, GameUtils.measureText(text) + 5, 184);
            return false;
        }
        return false;
    }

    //删除缺货
    private void removeSoldOut()
    {
        //删除缺货
        DataCache.collectRecordsByType(sellKinds, items, 2);
        // i is stepped back after a removal, so the element that shifts into slot i is checked
        // too.
        for (int i = 0; i < items.size(); i++)
        {
            Item item = (Item) items.elementAt(i);
            // An item whose count equals extra has nothing to sell and is removed.
            if (item.count == item.extra)
            {
                //删除缺货项目
                items.removeElementAt(i--);
            }
        }
    }

    public void paint(Graphics g)
    {
        game.scene.paint(g);
        //显示项目
        if (menu.menuLevel != 2)
        {
            // The confirmation level is drawn with different arguments from the item list.
            menu.draw(this, g, 8, 140);
        }
        else
        {
            menu.draw(this, g, 2, 140);
        }
        //绘制金币面板
        GameUtils.drawPanel(g, 86, 5, 72, 16, GameUtils.panelColors);
        g.setColor(0xffffff);
        //绘制金币数
        GameUtils.drawNumber(g, "system_11", 136, 7, game.gold, false);
        //绘制金币
        coinIcon.drawImage(g, 142, 8);
    }

    public void setShown(boolean active)
    {
        if (active)
        {
            //创建图标
            coinIcon = DataCache.getImage("system_12");
            //显示菜单
            menu.reset();
            if (!buyMode)
            {
                //删除缺货
                removeSoldOut();
            }
        }
        else
        {
            //释放图标
            coinIcon = null;
        }
    }

    public void update()
    {
        //输入回复
        int action = menu.pollSelection();
        //取消
        if (menu.menuLevel == 1 && action == 3)
        {
            // Action 3 on the item list leaves the shop and returns to the map state.
            game.switchState(ScriptEngine.STATE_MAP, 0);
        }
        if (menu.menuLevel == 2 && action == 2)
        {
            //确定
            if (menu.cursor == 0)
            {
                //获取商品
                Item item = (Item) menu.itemAt(1);
                //购买
                if (buyMode)
                {
                    // With too little gold, nothing is added and a "can't afford" dialog is shown
                    // instead.
                    if (game.gold >= item.price)
                    {
                        // Gold is deducted only when addItem returns false. A true return is
                        // treated as too many items.
                        if (!DataCache.addItem(item.id, 1))
                        {
                            game.gold -= item.price;
                        }
                        else
                        {
                            //物品太多时的对话
                            game.showDialog(-1, "\u4e1c\u897f\u592a\u591a\u4e86", null, true); //"东西太多了"
                        }
                    }
                    else
                    {
                        //金币不足时的对话
                        game.showDialog(-1, "\u4e70\u4e0d\u8d77\u4e86", null, true); //"买不起了"
                    }
                }
                else
                {
                    //出售
                    game.gold += item.price / 2;
                    DataCache.addItem(item.id, -1);
                    //删除缺货
                    removeSoldOut();
                }
            }
            //重置菜单状态
            menu.close();
        }
    }
}
