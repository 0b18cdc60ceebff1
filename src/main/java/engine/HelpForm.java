/*
 * Shows help as an LCDUI Form. The constructor reads two UTF strings from the /help.bin resource,
 * short help first and then full help, and appends one of them according to isShortHelp. The back
 * command returns the display to the game canvas.
 */
package engine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener
{

    GameCanvas canvas;
    //命令列表
    public Command backCommand = new Command("\u8fd4\u56de", 2, 2); //"返回"
    //短帮助
    public String shortText;
    //长帮助
    public String fullText;

    public HelpForm(GameCanvas canvas, boolean isShortHelp)
    {
        super("");
        this.canvas = canvas;
        setCommandListener(this);
        addCommand(backCommand);

        //加载所需内容
        InputStream in = null;
        DataInputStream dis = null;
        try
        {
            in = getClass().getResourceAsStream("/help.bin");
            dis = new DataInputStream(in);            //读流连接
            // The order of these reads matches the resource: short help comes first, then full
            // help.
            shortText = dis.readUTF();                        //读UTF数据
            fullText = dis.readUTF();                //读UTF数据
            dis.close();                                    //关流
            in = null;
            dis = null;
        }
        catch (Exception e)
        {
            System.out.println("help:" + e);
        }
        finally
        {
            //按参数显示短帮助或长帮助
            if (isShortHelp)
            {
                append(shortText);
            }
            else
            {
                append(fullText);
            }
        }
    }

    //命令事件应答函数(接口)
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            // The display is switched back through the canvas's midlet, leaving this form.
            Display.getDisplay(canvas.midlet).setCurrent(canvas);
        }
    }
}
