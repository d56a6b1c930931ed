package com.bea.languages;

/**
 * Builds the composite file of a code generator; handed in by the caller.
 */
public interface ICompositeFileBuilder
{
}
