package com.vellelia.yigo.parser;

/**
 * Stand-in for the app framework (the host program): a formula waiting for an async function,
 * which goes on with the value given to resume.
 */
public interface IExecutor {
    void resume(Object result) throws Throwable;
}
