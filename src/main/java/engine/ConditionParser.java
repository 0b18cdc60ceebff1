/*
 * Evaluates a condition string, such as a comparison between script values, to a boolean using an
 * operator-precedence parser. evaluate scans the text left to right, pushing values from readToken
 * onto valueStack and operators onto operatorStack. The precedence table decides whether each
 * incoming operator is pushed, matched against an opener, or causes the operator on top of the
 * stack to be applied first. evaluateTerm resolves each term against event flags, item counts,
 * ScriptEngine fields or integer literals. Both stacks and the scan position are instance state,
 * so a parser runs one evaluation at a time.
 */
package engine;

public class ConditionParser {


    public ConditionParser(ScriptEngine game) {
        valueStack = new IntList(20);
        // The position of an operator in this string is its row and column index in precedence;
        // '#' marks both the bottom of the operator stack and the end of input.
        operators = "><=&|!()#";
        // Rows are indexed by the operator on top of the stack and columns by the incoming
        // character; each entry, cast to char, selects one case of the switch in evaluate.
        precedence = new byte[][] {
	{ 62, 62, 62, 62, 62, 60, 60, 62, 62 }, 
	{ 62, 62, 62, 62, 62, 60, 60, 62, 62 }, 
	{ 60, 60, 62, 62, 62, 60, 60, 62, 62 }, 
	{ 60, 60, 60, 62, 62, 60, 60, 62, 62 }, 
	{ 60, 60, 60, 62, 62, 60, 60, 62, 62 }, 
	{ 62, 62, 62, 62, 62, 62, 60, 62, 62 }, 
	{ 60, 60, 60, 60, 60, 60, 60, 61, 69 }, 
	{ 62, 62, 62, 62, 62, 62, 69, 62, 62 }, 
	{ 60, 60, 60, 60, 60, 60, 60, 69, 61 }, 
    };
        this.game = game;
    }

    /**
     * A term runs over letters, digits, brackets, commas and a minus sign.
     */
    private int readToken() {
        int start = position;
        char c = expression.charAt(position);
        while(position <= lastIndex) {
            c = expression.charAt(position);
            if((c < 'a' || c > 'z') && 
               (c < 'A' || c > 'Z') && 
               (c < '0' || c > '9') &&
               !(c=='[' || c==']' || c==',' || c=='-'))
            {
                break;
            }
            position++;
            if(position > lastIndex) break;
        }
        // The term is the half-open range from start to the first character outside the set, and
        // position is left on that character for evaluate to examine next.
        return evaluateTerm(expression, start, position);
    }
    
    public int evaluateTerm(String name, int start, int end)
    {
        int v = start;
        int index = -1;
        // For "event[12]" at start 0, v moves to 6 and end drops from 9 to 8, so characters 6 to 8
        // parse as 12; the result is 1 when that event is set, else 0.
        if(name.startsWith("event[", v))
        {
            v += 6;
            end --; //skip ]
            if(DataCache.isEventSet(GameUtils.parseIntRange(name, v, end)))
                return 1;
            return 0;
        }
        
        if(name.startsWith("item[", v))
        {
            v += 5;
            index = name.indexOf(",", v);
            end --; //skip ]
            // For "item[3,2]" the id is parsed between the bracket and the comma and the count
            // between the comma and the closing bracket.
            if(DataCache.hasItems(GameUtils.parseIntRange(name, v, index) /*id*/, GameUtils.parseIntRange(name, index+1, end) /*val*/))
                return 1;
            return 0;
        }

        // Only the prefix is tested, so any term starting with one of these words reads the engine
        // field.
        if(name.startsWith("choice", start))
        {
            return game.choice;
        }
        if(name.startsWith("result", start))
        {
            return game.result;
        }
        if(name.startsWith("money", start))
        {
            return game.gold;
        }
        // Anything else is read as a signed decimal literal.
        return GameUtils.parseIntRange(name, start, end);
    }

    public boolean evaluate(String str) {
        expression = str;
        position = 0;
        lastIndex = str.length() - 1;
        valueStack.clear();
        operatorStack.clear();
        // The sentinel at the bottom lets the end-of-input '#' reduce every pending operator.
        operatorStack.add('#');
        char ch;
        do {
            // Once input is used up and every operator has been reduced down to the sentinel, the
            // one remaining value is the result, and a positive value means true.
            if(position > lastIndex && operatorStack.peek () == '#') {
                return valueStack.pop() > 0;
            }
            if(position <= lastIndex)
                ch = expression.charAt(position);
            else
            {
                ch = '#';
            }
            // Spaces between terms and operators are skipped.
            if(ch == ' ') {
                position++;
                continue;
            }
            int index = operators.indexOf(ch);
            if(index < 0) { //如果不是运算符
                valueStack.add(readToken());
                continue;
            }
            int operator = operatorStack.peek();
            int oIndex = operators.indexOf(operator);
            char c1 = (char)precedence[oIndex][index];
            switch(c1) {
            case 'E': 
                return false;

            // The incoming operator is stacked and the scan moves on.
            case '<': 
                operatorStack.add(ch);
                position++;
                break;

            // A matching pair, such as '(' on the stack meeting ')', is removed and produces no
            // value.
            case '=': 
                operatorStack.pop();
                position++;
                break;

            // The stack top is applied without advancing, so the same incoming character is
            // compared again with the new stack top.
            case '>': 
                operator = operatorStack.pop();
                // '!' is unary and takes only one value, with op2 left at 0.
                int op2 = operator == '!' ? 0 : valueStack.pop();
                int op1 = valueStack.pop();
                int result = 0;
                switch(operator) {
                case '!': //! - unary
                    result = op1 > 0 ? 0 : 1;
                    break;
                case '<': 
                    result = op1 < op2 ? 1 : 0;
                    break;
                case '=': 
                    result = op1 == op2 ? 1 : 0;
                    break;
                case '>': 
                    result = op1 > op2 ? 1 : 0;
                    break;
                case '&': 
                    result = op1 > 0 && op2 > 0 ? 1 : 0;
                    break;
                case '|': 
                    result = op1 > 0 || op2 > 0 ? 1 : 0;
                    break;
                }
                valueStack.add(result);
                break;
            }
        } while(true);
    }

    private final String operators;
    private IntList valueStack;
    private final byte precedence[][];
    private IntList operatorStack = new IntList(20);
    private int position;
    private String expression;
    private int lastIndex;
    public ScriptEngine game;
}
