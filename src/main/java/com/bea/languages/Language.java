package com.bea.languages;

import com.bea.compiler.ILanguage;

/**
 * Base of the languages that nested regions are parsed with.
 */
public abstract class Language implements ILanguage
{
}
