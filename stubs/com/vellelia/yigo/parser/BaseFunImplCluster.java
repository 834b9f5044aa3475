package com.vellelia.yigo.parser;

/**
 * Stand-in for the app framework (the host program): a set of formula functions, each row of
 * the table a name and its implementation.
 */
public abstract class BaseFunImplCluster {
    public abstract Object[][] getImplTable();
}
