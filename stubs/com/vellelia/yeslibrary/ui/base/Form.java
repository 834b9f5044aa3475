package com.vellelia.yeslibrary.ui.base;

import com.vellelia.yeslibrary.app.IAppProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app framework (the host program): the host's form, kept by its id until the
 * process ends.
 */
public class Form implements IForm {
    private static final Map<Integer, Form> forms = new HashMap<>();

    private final int id;
    private final IAppProxy appProxy;
    private final Map<String, Object> paras = new HashMap<>();
    private final AndroidProxy androidProxy = new AndroidProxy();

    public Form(IAppProxy appProxy) {
        this.appProxy = appProxy;
        synchronized (forms) {
            this.id = forms.size() + 1;
            forms.put(id, this);
        }
    }

    public static Form find(int id) {
        synchronized (forms) {
            return forms.get(id);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Map<String, Object> getParas() {
        return paras;
    }

    @Override
    public IAppProxy getAppProxy() {
        return appProxy;
    }

    @Override
    public AndroidProxy getAndroidProxy() {
        return androidProxy;
    }
}
