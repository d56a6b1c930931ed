package com.bea.compiler;

/**
 * The compiler host that languages belong to.
 */
public interface IJavelin
{
}
