package com.vellelia.yigo.parser;

/**
 * Stand-in for the app framework (the host program): where a formula is evaluated.
 */
public interface IEvalContext {
}
