/*
 * Shows a text box in one of two modes. One reveals text a character per frame in a fixed panel at
 * the bottom of the screen; the other, auto-close, shows one centred line at once and closes
 * itself. open sets the text, size and optional choices separated by '|', and raises
 * game.waitCount and pauseCount. update runs each frame: it turns pages on key presses, moves the
 * choice cursor and, on closing, writes the choice to game.choice and lowers both counters. draw
 * renders the current page, handling backslash escapes, wrapping and a three-line limit, and
 * advances revealCount while typing.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public class DialogBox
{

    /**
     * 大小
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * 位置
     */
    public int boxX;
    public int boxY;
    /**
     * 标题
     */
    private String title;
    /**
     * 要输出的文字
     */
    private String text;
    /**
     * 文字起始位置
     */
    private int textStart;
    /**
     * 已输出文字的长度
     */
    private int revealCount;
    /**
     * 逐字符输出标志
     */
    private boolean typing;
    /**
     * 自动关闭标志
     */
    private boolean autoClose;
    /**
     * 自动关闭计时
     */
    private int autoCloseTimer;
    /**
     * 打开标志
     */
    private boolean active;
    /**
     * 计时
     */
    private int tick;
    //选项区
    /**
     * 选项文字
     */
    private String options;
    /**
     * 选项个数
     */
    private int optionCount;
    /**
     * 选中的选项
     */
    private int selectedOption;
    /**
     * 选位光标图标
     */
    private FrameImage cursor;
    public ScriptEngine game;

    public DialogBox(ScriptEngine game)
    {
        this.game = game;
    }

    /**
     * True whenever no box is open. Callers use it to hold their own input while a box is up.
     */
    public boolean isClosed()
    {
        return !active;
    }

    public void draw(Graphics g)
    {
        if (!active)
        {
            return;
        }
        // The clip is reset to the full 176 by 208 screen before anything is drawn.
        g.setClip(0, 0, 176, 208);
        //绘制背景
        GameUtils.drawPanel(g, boxX, boxY, boxWidth, boxHeight, GameUtils.panelColors);
        //准备绘制
        g.setColor(0xe6e6e6);
        int x = boxX + 3;
        int y = boxY + 2;
        // lineCount counts the wraps on the current page. The third wrap ends the page.
        byte lineCount = 0;
        //绘制名称
        if (textStart == 0 && title != null)
        {
            //高亮的名称
            g.setColor(0xffff00);
            //绘制名称
            GameUtils.drawShadowText(g, title, x, y + 1);
            x += GameUtils.measureText(title);
            //绘制一个标点
            GameUtils.drawChar(g, '：', x, y + 1, true);
            x += GameUtils.charWidth('：');
            //绘制其它文字
            g.setColor(0xe6e6e6);
        }
        //逐字输出
        for (int textIndex = 0; textIndex < revealCount; textIndex++)
        {
            //获取字符(文字和指令)
            char ch = text.charAt(textIndex);
            //判断是否为指令
            if (ch == '\\')
            {
                //获取指令代码
                char command = text.charAt(textIndex + 1);
                //切换为黄色
                if (command == 'b')
                {
                    g.setColor(0xffff00);
                }
                //切换为白色
                if (command == 'c')
                {
                    g.setColor(0xe6e6e6);
                }
                //新行
                if (command == 'n' && textIndex >= textStart)
                {
                }
                //图标
                if (command == 'd' && textIndex >= textStart)
                {
                    // The icon escape draws an image 14 pixels wide in place of its two
                    // characters.
                    DataCache.getImage("system_12").drawImage(g, x, y + 2);
                    x += 14;
                    textIndex++;
                    continue;
                }
                //告知对话框是否继续输出
                if (textIndex >= revealCount - 1)
                {
                    // When the escape's first character is the last one revealed, revealCount is
                    // bumped, so both characters of the escape count as shown and typing moves
                    // past them in one frame.
                    revealCount++;
                }
                textIndex++;
                // Every escape except \" consumes both characters without drawing. \" goes on to
                // the drawing code with ch still holding the backslash.
                if (command != '"')
                {
                    continue;
                }
            }
            // Characters before textStart belong to earlier pages and are not drawn. Colour
            // escapes before it still take effect, because they are handled above without a
            // textStart check.
            if (textIndex < textStart)
            {
                continue;
            }
            //计算右边界限
            int rightLimit;
            // An auto-close box wraps at its own right edge. A scrolling box has boxX 0 and width
            // 176, so it wraps at 176 - 6 - 4 = 166.
            if (autoClose)
            {
                rightLimit = boxWidth + boxX;
            }
            else
            {
                rightLimit = (boxWidth - 6) - 4;
            }
            //自动换行处理
            if ((x + 6) >= rightLimit)
            {
                lineCount++;
                //文字数量超限时中断输出
                if (lineCount >= 3)
                {
                    // Typing stops here, so update waits for a key before showing the next page.
                    typing = false;
                    break;
                }
                x = boxX + 3;
                y += 13;

            }
            //绘制并更新
            x += GameUtils.drawChar(g, ch, x, y + 1, true);
        }
        //推进逐字输出
        if (typing)
        {
            // One more character is revealed on each frame until the whole text is shown.
            if (revealCount < text.length())
            {
                revealCount++;
            }
            else
            {
                typing = false;
            }
        }
        //绘制选项
        //不显示选项的情况
        if (typing || options == null)
        {
            return;
        }
        //绘制面板
        int size = (optionCount * 12 + GameUtils.measureText(options)) - (optionCount - 1) * 8;
        y = 99;
        x = (176 - size) / 2;
        GameUtils.drawPanel(g, x - 4, y, size + 5, 18, GameUtils.panelColors);
        // Each character, separators included, takes a 12-pixel step, starting 12 pixels in to
        // leave room for the cursor.
        x += 12;
        //绘制文字和选位光标
        int option = 0;
        for (int index = 0; index < options.length(); index++)
        {
            //获取字符
            char optionChar = options.charAt(index);
            //绘制文字
            if (optionChar != '|')
            {
                g.setColor(0xe6e6e6);
                GameUtils.drawChar(g, optionChar, x, y + 2, true);
            }
            //切换到下一个选项
            if (optionChar == '|')
            {
                // Each '|' moves on to the next option index without drawing anything.
                option++;
                //切换到选择列
            }
            else if (option == selectedOption)
            {
                //绘制选位光标
                cursor.drawImage(g, (x - 12) + (tick % 4) - 4, y + 3);
                // Setting option to 255 means no later option index can match selectedOption, so
                // the cursor is drawn only once.
                option = 255;
            }
            //每字符宽度
            x += 12;
        }
    }

    //打开对话框
    public void open(String title, String text, String options, boolean autoClose)
    {
        // A second open while a box is showing is ignored, so the counters are raised only once
        // for each box.
        if (active)
        {
            return;
        }
        //暂停挂起中的对话框或事件
        game.waitCount++;
        game.pauseCount++;
        //设置标志
        this.title = title;
        this.text = text;
        this.options = options;
        this.autoClose = autoClose;
        this.typing = true;
        this.active = true;
        autoCloseTimer = 0;
        //重置选项
        revealCount = 0;
        textStart = 0;
        //按是否为选项对话框创建光标
        if (options != null)
        {
            cursor = DataCache.getImage("system_9");
        }
        //按对话框类别设置大小
        if (autoClose)
        {
            // An auto-close box is text width plus 6. For example, text 100 pixels wide gives a
            // box 106 wide at x = 35 and y = (208 - 19) / 2 = 94.
            boxWidth = GameUtils.measureText(text) + 6;
            boxHeight = 19;
            //普通对话框居中显示
            boxX = (176 - boxWidth) / 2;
            boxY = (208 - boxHeight) / 2;
            //一次性全部输出，不必逐字输出
            revealCount = text.length();
        }
        else
        {
            //滚动显示的对话框使用缺省的大小和位置
            boxWidth = 176;
            boxHeight = 47;
            boxX = 0;
            // The scrolling box sits at y = 208 - 47 - 6 = 155.
            boxY = (208 - boxHeight) - 6;
        }
        //计算选项个数
        if (options != null)
        {
            // Options are separators plus one: "a|b|c" gives 3, with the first one selected.
            optionCount = 1;
            selectedOption = 0;
            for (int i = 0; i < options.length(); i++)
            {
                if (options.charAt(i) == '|')
                {
                    optionCount++;
                }
            }
        }
    }

    //更新
    public void update()
    {
        if (!active)
        {
            return;
        }
        //对话框输出中无操作
        boolean close = false;
        if (typing)
        {
            // The timer stays at 0 while typing, so the 30-frame count starts only once the text
            // is fully shown.
            autoCloseTimer = 0;
        }
        else
        {
            if (autoClose)
            {
                //自动关闭的对话框超过30帧后关闭
                autoCloseTimer++;
                // The box closes on the 31st frame after typing ends.
                close = autoCloseTimer > 30;
            }
            else
            {
                //滚动对话框需等待按键后才能继续输出
                if (Input.isPressed(4, false) || Input.isPressed(5, false))
                {
                    typing = true;
                    // The next page starts at revealCount - 1, the last character revealed, so
                    // typing resumes with it.
                    textStart = revealCount - 1;
                    // The box closes only when a key is pressed after all the text has been shown.
                    // Otherwise the press starts the next page.
                    if (revealCount == text.length())
                    {
                        close = true;
                    }
                }
                //选项
                if (options != null)
                {
                    //左右选择选项
                    if (Input.isPressed(3, true))
                    {
                        // Moving left or right stops at the first and last options and does not
                        // wrap around.
                        selectedOption--;
                        if (selectedOption < 0)
                        {
                            selectedOption = 0;
                        }
                    }
                    if (Input.isPressed(1, true))
                    {
                        selectedOption++;
                        if (selectedOption >= optionCount)
                        {
                            selectedOption = optionCount - 1;
                        }
                    }
                }
                // Input is cleared after each frame's handling in scrolling mode.
                Input.reset();
            }
            if (close)
            {
                //保存选择的选项
                if (options != null)
                {
                    // The chosen option is left in game.choice for whatever runs after the
                    // box closes.
                    game.choice = selectedOption;
                    cursor = null;
                }
                //恢复挂起中的对话框或事件
                active = false;
                game.waitCount--;
                game.pauseCount--;
            }
        }
        // tick drives the cursor's shift in draw.
        tick++;
    }
}
