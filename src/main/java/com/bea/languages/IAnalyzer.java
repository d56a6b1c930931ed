package com.bea.languages;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.Reader;

import javelin.jsp.JspLanguageX;

/**
 * Analyzes the files of a language.
 */
public interface IAnalyzer
{
    /**
     * What a language parser asks of its host while it parses a file.
     */
    public interface ILanguageParseEnvironment
    {
        public static final ITransducer[] NO_TRANSFORM = new ITransducer[0];

        public ITokenStreamBuilder getTokenStreamBuilder(ITokenStream tokenStream);

        /**
         * Parses the region of the token that starts skipStart characters in, size characters
         * long, with the language; each transducer entity is replaced by its value first.
         */
        public NestedRegion setNestedRegion(ILanguage lang, IToken token, ITokenStream parentTokens,
                                            int skipStart, int size, ITransducer[] transducers,
                                            Object context);

        /**
         * Reads a statically included file into its own token stream.
         */
        public IIncludeInfo readIncludedFile(IFile file, String path, Reader reader, JspLanguageX language,
                                             int diagStart, int diagEnd, String diagMsgID,
                                             IIncludeInfo parentInclude) throws IOException;

        /**
         * The tree of a nested region and the token that covers the region.
         */
        public class NestedRegion
        {
            public final IAst _ast;
            public final IToken _token;

            public NestedRegion(IAst ast, IToken token)
            {
                _ast = ast;
                _token = token;
            }
        }
    }

    /**
     * Receives the tokens a scanner or nested language produces, with file offsets.
     */
    public interface ITokenStreamBuilder
    {
        public IToken addToken(int type, int start, int end);
    }
}
