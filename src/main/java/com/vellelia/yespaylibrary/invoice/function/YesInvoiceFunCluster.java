package com.vellelia.yespaylibrary.invoice.function;

import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.form.expr.BaseViewFunctionImpl;
import com.vellelia.yeslibrary.ui.form.expr.ViewEvalContext;
import com.vellelia.yespaylibrary.invoice.helper.AlipayInvoiceHelper;
import com.vellelia.yespaylibrary.invoice.helper.WXInvoiceHelper;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.parser.BaseFunImplCluster;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

/**
 * Maps script function names to their implementations; ChooseInvoice is the only entry.
 */
public class YesInvoiceFunCluster extends BaseFunImplCluster {

    @Override
    public Object[][] getImplTable() {
        return new Object[][]{
                {"ChooseInvoice", new ChooseInvoiceImpl()},

        };
    }

    public static class ChooseInvoiceImpl extends BaseViewFunctionImpl {
        @Override
        public Object evalImpl(String funName, ViewEvalContext context, Object[] args, IExecutor executor) throws Throwable {
            IForm form = context.getForm();
            // args[0] is the channel name, matched case-insensitively against "WeChat" or
            // "Alipay"; any other value starts nothing and resumes at once with "". The helpers
            // pass the selection to executor.resume later, so the true returned here is not the
            // selection.
            String invoiceChannel = TypeConvertor.toString(args[0]);

            if (invoiceChannel.equalsIgnoreCase("WeChat")) {
                WXInvoiceHelper.chooseInvoice(context.getAppContext(), form, executor);
            }
            else if (invoiceChannel.equalsIgnoreCase("Alipay")) {
                AlipayInvoiceHelper.chooseInvoice(context.getAppContext(), form, executor);
            }
            else {
                executor.resume("");
            }
            return true;
        }

        /**
         * Marks ChooseInvoice as asynchronous in every case, whatever the arguments.
         */
        @Override
        public boolean checkAsync(String funName, IEvalContext context, Object[] args) {
            return true;
        }
    }

}
