package com.vellelia.yeslibrary.ui.form.expr;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

/**
 * Stand-in for the app framework (the host program): a formula function that runs in a form.
 * An async one (checkAsync) hands its value to the executor's resume.
 */
public abstract class BaseViewFunctionImpl {
    private Object[] args;

    public Object eval(String funName, ViewEvalContext context, Object[] args, IExecutor executor) throws Throwable {
        this.args = args;
        return evalImpl(funName, context, args, executor);
    }

    public abstract Object evalImpl(String funName, ViewEvalContext context, Object[] args, IExecutor executor) throws Throwable;

    public abstract boolean checkAsync(String funName, IEvalContext context, Object[] args);

    /**
     * The argument at index of the current call, or defaultValue when the call has none there.
     */
    public String getString(int index, String defaultValue) {
        return index < args.length && args[index] != null ? TypeConvertor.toString(args[index]) : defaultValue;
    }
}
