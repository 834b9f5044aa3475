package com.vellelia.yeslibrary.ui.form.function.parser;

import com.vellelia.yeslibrary.ui.form.expr.BaseViewFunctionImpl;
import com.vellelia.yigo.parser.BaseFunImplCluster;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app framework (the host program): the formula functions of the forms, by
 * name.
 */
public class ViewFunctionImplMap {
    private static final ViewFunctionImplMap viewInstance = new ViewFunctionImplMap();

    private final Map<String, BaseViewFunctionImpl> functions = new HashMap<>();

    public static ViewFunctionImplMap getViewInstance() {
        return viewInstance;
    }

    public void regFunctionImplCluster(BaseFunImplCluster cluster) {
        for (Object[] row : cluster.getImplTable()) {
            functions.put((String) row[0], (BaseViewFunctionImpl) row[1]);
        }
    }

    public BaseViewFunctionImpl getFunctionImpl(String funName) {
        return functions.get(funName);
    }
}
