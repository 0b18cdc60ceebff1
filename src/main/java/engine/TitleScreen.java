/*
 * Runs the title sequence: a blinking splash screen that gives way to the menu on any key, then an
 * ActionMenu with main, save-slot and sound levels. setShown loads or drops the images and starts
 * or stops the music, and its loading flag blocks keys until loading finishes. paint draws the
 * splash or the menu; menu.draw calls back into layoutMenu to place the selector. update hands
 * menu input to handleMenuSelection, which starts or loads a game, shows the help or about
 * screens, exits, or switches sound on or off. The screen field only ever moves from the splash to
 * the menu.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends BaseScreen
{
    //菜单界面
    private static final int STATE_MENU = 1;
    //初始界面
    private static final int STATE_SPLASH = 0;
    //主菜单
    private static final int MENU_MAIN = 1;
    //声音设置菜单
    private static final int MENU_SOUND = 3;
    //新的故事
    private static final int ITEM_NEW_GAME = 0;
    //关于
    private static final int ITEM_ABOUT = 3;
    private ActionMenu menu;
    //菜单界面
    private Vector mainMenuItems;
    //存取界面
    private Vector memoryMenuItems;
    //声音界面
    private Vector soundMenuItems;
    //解读中
    boolean loading;
    //菜单界面背景
    Image backgroundImage;
    //等待图片
    Image waitImage;
    //等待闪烁图片
    Image waitBadgeImage;
    //菜单图片
    Image menuImage;
    Image selectorImage;
    //帧数
    int frameCount;
    //等待闪烁计时器
    int blinkCounter;
    //界面
    int screen;

    public TitleScreen(ScriptEngine game)
    {
        super(game);
        mainMenuItems = new Vector();
        memoryMenuItems = new Vector();
        soundMenuItems = new Vector();
        //解读中
        loading = true;
        screen = STATE_SPLASH;
        frameCount = 0;
        blinkCounter = 0;
        // The array index is the menu level: 1 is the main menu, 2 the save slots, 3 the sound
        // settings, and 0 and 4 have no list.
        menu = new ActionMenu(new Vector[]
                {
                null, mainMenuItems, memoryMenuItems, soundMenuItems, null
                });

        //填充菜单
        String[] menuLines =
                {
                "\u65b0\u7684\u6545\u4e8b", //"新的故事"
                "\u7ee7\u7eed\u6e38\u620f", //"继续游戏"
                "\u5e2e\u52a9",             //"帮助"
                "\u5173\u4e8e",             //"关于"
                "\u58f0\u97f3\u8bbe\u7f6e", //"声音设置"
                "\u9000\u51fa\u6e38\u620f"  //"退出游戏"
                };
        // The fifth entry, "声音设置", gets category 3, the same value as MENU_SOUND; all other
        // entries get 0.
        int[] menuCategories =
                {
                0, 0, 0, 0, 3, 0
                };
        GameUtils.fillItems(mainMenuItems, menuLines, null, menuCategories);
        //填充存取界面
        String[] memoryLines =
                {
                "\u8bb0\u5f55\u4e00", //"记录一"
                "\u8bb0\u5f55\u4e8c", //"记录二"
                "\u8bb0\u5f55\u4e09", //"记录三"
                "\u8fd4\u56de"        //"返回"
                };
        GameUtils.fillItems(memoryMenuItems, memoryLines, null, null);
        //填充声音设置
        String[] soundLines =
                {
                "\u6253\u5f00", //"打开"
                "\u5173\u95ed", //"关闭"
                "\u53d6\u6d88"  //"取消"
                };
        GameUtils.fillItems(soundMenuItems, soundLines, null, null);
    }

    //绘制选位光标
    public boolean layoutMenu(Graphics g, Vector list)
    {
        g.setClip(0, 0, 176, 208);
        // The selector row normally follows the menu cursor.
        int selectorRow = this.menu.cursor;
        int shift;
        switch (this.menu.menuLevel)
        {
            case MENU_MAIN:
                //主菜单
            case MENU_SOUND:
                //声音设置
                //绘制选位光标
                if (this.menu.menuLevel == MENU_SOUND)
                {
                    // While the sound level is open, the selector stays at row 4, beside the
                    // "声音设置" entry of the main menu.
                    selectorRow = 4;
                }
                // The selector shifts 2 pixels right on every fourth frame. For example,
                // frameCount 8 gives 2 and frameCount 9 gives 0.
                shift = frameCount % 4 != 0 ? 0 : 2;
                // y is row * 17 + 92, so row 2 lands at 126. Anchor 20 is TOP | LEFT.
                g.drawImage(selectorImage, shift + 50, selectorRow * 17 + 92, 20);
                //终止后面的绘制
                if (this.menu.menuLevel == MENU_SOUND)
                {
                    // Returning false stops menu.draw from drawing further on the sound level;
                    // other levels return true.
                    return false;
                }
                break;
        }
        return true;
    }

    public void keyPressed(int action, int raw)
    {
        // Keys are ignored until setShown has finished loading images.
        if (loading)
        {
            return;
        }
        //初始界面按下任意键进入菜单界面
        if (screen == STATE_SPLASH)
        {
            //清除按键
            Input.reset();
            screen = STATE_MENU;
        }
    }

    //处理菜单界面输入
    public void handleMenuSelection()
    {
        //对话框显示期间不处理输入
        if (!game.dialog.isClosed())
        {
            return;
        }
        //处理菜单应答
        int selection = menu.pollSelection();
        // Selection value 2 is a confirmed choice; other values are ignored here.
        if (selection == 2)
        {
            //响应菜单主界面
            if (menu.menuLevel == MENU_MAIN)
            {
                switch (menu.cursor)
                {
                    case ITEM_NEW_GAME:
                        //新的故事
                        game.queueCommands(new String[]
                                {
                                "trigger", "0"
                                }, false);
                        break;
                    case 1:
                        //继续游戏
                        if (!game.loadGame(1))
                        {
                            game.showDialog(-1, "\u65e0\u6548\u5b58\u6863", null, true); //"无效存档"
                        }
                        break;
                    case 2:
                        //帮助
                        GameUtils.showScreen(game.host, true);
                        break;
                    case ITEM_ABOUT:
                        //关于
                        GameUtils.showScreen(game.host, false);
                        break;
                    case 5:
                        //退出游戏
                        game.exitGame();
                        break;
                }
            }
            //响应声音设置界面
            if (menu.menuLevel == MENU_SOUND)
            {
                //打开
                if (menu.cursor == 0)
                {
                    // The "on" entry unmutes and plays track 0, the "off" entry stops and mutes. Each
                    // one then clears the selection.
                    game.host.sound.setMuted(false);
                    game.host.sound.play(0, -1);
                    menu.close();
                }
                if (menu.cursor == 1)
                {
                    //关闭
                    game.host.sound.stop();
                    game.host.sound.setMuted(true);
                    menu.close();
                }
                if (menu.cursor == 2)
                {
                    //取消
                    menu.close();
                }
            }
        }
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // frameCount counts paint calls and drives the selector's shift in layoutMenu.
        frameCount++;
        switch (screen)
        {
            default:
                break;
            //初始界面
            case STATE_SPLASH:
                g.drawImage(waitImage, 0, 0, 20);
                //绘制闪烁
                if (blinkCounter <= 10)
                {
                    // The badge is centred horizontally, 10 pixels above the bottom edge.
                    g.drawImage(waitBadgeImage, (176 - waitBadgeImage.getWidth()) / 2, (208 - waitBadgeImage.getHeight()) - 10, 20);
                    blinkCounter++;
                }
                else
                if (blinkCounter > 10)
                {
                    blinkCounter++;
                    if (blinkCounter >= 20)
                    {
                        blinkCounter = 0;
                    }
                }
                break;
            //菜单界面
            case STATE_MENU:
                GameUtils.drawImageClippedDefault(g, backgroundImage, 0, 0, 0, 0, 176, 208);
                g.setClip(0, 0, 176, 208);
                g.drawImage(menuImage, 48, 85, 20);
                // The sound level is drawn with offsets 3 and 60; other levels use 0 and 0.
                if (menu.menuLevel == MENU_SOUND)
                {
                    menu.draw(this, g, 3, 60);
                }
                else
                {
                    menu.draw(this, g, 0, 0);
                }
                break;
        }
    }

    //加载或释放界面资源
    public void setShown(boolean active)
    {
        try
        {
            if (active)
            {

                loading = true;
                // Splash images are needed only while screen is still STATE_SPLASH, because screen
                // never goes back from STATE_MENU.
                if (screen == STATE_SPLASH)
                {
                    waitImage = GameUtils.loadImage("/wait.png");
                    waitBadgeImage = GameUtils.loadImage("/wait_s.png");
                }
                // The background, menu and selector images are reloaded each time the screen is
                // shown, because hiding it drops them.
                backgroundImage = GameUtils.loadImage("/logoback.png");

                menuImage = GameUtils.loadImage("/menu.png");
                selectorImage = GameUtils.loadImage("/system/9.png");
                game.setLoading(true, 80);
                // Title music starts on track 0 whenever the screen is shown.
                game.host.sound.play(0, -1);
                // Cleared last, so keyPressed accepts keys only after every image has loaded.
                loading = false;
            }
            else
            {
                //释放图片
                backgroundImage = null;
                waitBadgeImage = null;
                waitImage = null;
                menuImage = null;
                selectorImage = null;
                //清按键
                game.host.sound.stop();
            }
        }
        catch (Exception e)
        {
            // If any load throws, loading stays true, so keyPressed keeps ignoring keys.
            System.out.println("setEnable:" + e); //"setEnable:"
            e.printStackTrace();
        }
    }

    //更新标题界面
    public void update()
    {
        // Only the menu screen processes updates. The splash leaves through keyPressed.
        switch (screen)
        {
            // Only the menu screen processes updates; the splash is left through keyPressed.
            case STATE_MENU:
                //菜单界面
                //处理菜单输入
                handleMenuSelection();

        }
    }
}
