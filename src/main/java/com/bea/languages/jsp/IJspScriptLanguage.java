package com.bea.languages.jsp;

/**
 * A scripting language of JSP pages (the page directive's language attribute).
 */
public interface IJspScriptLanguage
{
}
