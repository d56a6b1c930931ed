package javelin.jsp.script;

/**
 * The import list ("java.util.*, java.io.File") is comma-separated; only the quoting escapes of
 * attribute values are undone, "\$" excepted since EL is never evaluated there.
 */
public class PageImportTransducer extends QuotingEscapeTransducer
{
    public PageImportTransducer()
    {
        super(true);
    }
}
