package javelin.jsp.parserruntime;

/**
 * What a scanner hands its parser: a token kind and the token.
 */
public class Symbol
{
    /**
     * The token kind: 0 end of input, 1 bad token, 2 action start, 3 action end, 4 empty action,
     * 5 comment, 6 directive, 7 declaration, 8 expression, 9 scriptlet, 10 template text,
     * 11 CDATA start, 12 CDATA end, 13 EL expression, 14 XML prolog.
     */
    public int sym;

    public Object value;

    public Symbol(int sym, Object value)
    {
        this.sym = sym;
        this.value = value;
    }
}
