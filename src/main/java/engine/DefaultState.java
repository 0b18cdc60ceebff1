/*
 * Drives a sprite's default walking state. handleMove turns the pressed direction key into a
 * heading and walk mode, or flips the heading when reversing is set, and clears tileChecked
 * whenever the sprite moves. finishTurn then checks the tile once per move, setting tileChecked
 * back and either running a trigger or rolling for a random fight. performAction stops the sprite
 * and fires the blocker's event, and begin resets the flags and the fight countdown before the
 * base setup.
 */
package engine;

public class DefaultState extends Behavior
{

    public DefaultState(ScriptEngine game)
    {
        super(game);
    }

    //响应开关事件
    public boolean performAction(Sprite sprite, int blocker)
    {
        //启用自身的开关事件
        sprite.tileChecked = true;
        sprite.setMode((byte) 0);
        //响应开关事件
        if (blocker >= 0)
        {
            // (heading + 2) % 4 is the opposite direction, for example 1 gives 3.
            game.triggerEvent(blocker, (sprite.heading + 2) % 4);
        }
        // performAction has no other return, so the caller always gets false.
        return false;
    }

    public void handleMove(Sprite sprite)
    {
        //转向相反方向
        if (sprite.reversing)
        {
            // phase 1 means the sprite moves this turn, so a reversing sprite also steps in its
            // new heading.
            sprite.phase = 1;
            //调整方向
            sprite.heading = (byte) ((sprite.heading + 2) % 4);
            sprite.reversing = false;
        }
        else
        {
            sprite.phase = 1;
            // Only the sprite with index 0 can open the menu; phase 0 keeps it standing while the
            // menu opens.
            if (Input.isPressed(5, false) && sprite.index == 0)
            {
                //切换状态
                game.switchState(ScriptEngine.STATE_MENU, 0);
                sprite.phase = 0;
            }
            else
            {
                //方向键读取
                if (Input.isPressed(0, false))
                {
                    sprite.heading = 0;
                }
                else
                if (Input.isPressed(1, false))
                {
                    sprite.heading = 1;
                }
                else
                if (Input.isPressed(2, false))
                {
                    sprite.heading = 2;
                }
                else
                if (Input.isPressed(3, false))
                {
                    sprite.heading = 3;
                }
                else
                {
                    // With no direction key pressed, phase 0 leaves the sprite standing in its
                    // current heading.
                    sprite.phase = 0;
                }
            }
        }

        if (sprite.phase == 0)
        {
            //站立
            sprite.setMode((byte) 0);
        }
        else
        {
            //移动
            sprite.setMode((byte) 1);
            sprite.turnTo(sprite.heading);
            // Clearing tileChecked here is what lets finishTurn run its tile check once this move
            // ends.
            sprite.tileChecked = false;
        }
    }

    //使逻辑行为初始化
    public boolean begin(Sprite sprite)
    {
        sprite.reversing = false;
        sprite.tileChecked = true;
        game.resetFightCountdown();
        return super.begin(sprite);
    }

    public void finishTurn(Sprite sprite)
    {
        // The guard makes the trigger and random-fight check run at most once per move, because it
        // sets tileChecked again at once.
        if (!sprite.tileChecked)
        {
            //重置标志
            sprite.tileChecked = true;
            //检测动作事件
            if (game.runTrigger(sprite.column, sprite.row))
            {
                // After a tile trigger runs, pending input is cleared and no random fight is
                // rolled for that step.
                Input.reset();
            }
            else
            {
                game.tryRandomFight();
            }
        }
    }
}
