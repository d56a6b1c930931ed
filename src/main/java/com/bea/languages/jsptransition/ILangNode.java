package com.bea.languages.jsptransition;

import com.bea.compiler.IAst;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IIncludeInfo;

/**
 * The result of parsing a nested region of a page.
 */
public interface ILangNode
{
    public IAst getAst();

    public ITokenStream getTokenStream();

    public IIncludeInfo getIncludeInfo();
}
