package com.bea.compiler.jsp.taginfo;

/**
 * An attribute as the tag editors see it.
 */
public interface IAttribute
{
}
