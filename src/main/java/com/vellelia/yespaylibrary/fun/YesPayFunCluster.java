/*
 * Supplies the expression functions Pay and Refund by name through the implementation table. Pay
 * opens PaySelectActivity for a result, using the order values from its arguments. It resumes the
 * executor with true only when that activity ends with RESULT_OK. Refund asks the backend for a
 * refund through YesPayRequestService in a background job and resumes with the boolean form of the
 * answer. Both return true from checkAsync.
 */
package com.vellelia.yespaylibrary.fun;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.vellelia.yeslibrary.ui.app.IActivityCallback;
import com.vellelia.yeslibrary.ui.base.IForm;
import com.vellelia.yeslibrary.ui.form.expr.BaseViewFunctionImpl;
import com.vellelia.yeslibrary.ui.form.expr.ViewEvalContext;
import com.vellelia.yeslibrary.ui.task.async.AsyncJobUtils;
import com.vellelia.yeslibrary.ui.task.async.BaseAsyncJob;
import com.vellelia.yespaylibrary.activity.PaySelectActivity;
import com.vellelia.yespaylibrary.request.YesPayRequestService;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.parser.BaseFunImplCluster;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

/**
 * 注册支付组件的函数
 */

public class YesPayFunCluster extends BaseFunImplCluster {

    @Override
    public Object[][] getImplTable() {
        return new Object[][]{
                {"Pay", new PayImpl()},
                {"Refund", new RefundImpl()}
        };
    }

    /**
     * 执行支付
     */
    public static class PayImpl extends BaseViewFunctionImpl implements IActivityCallback {
        /**
         * Executor of the latest call, kept for onResult; a second Pay call overwrites it.
         */
        private IExecutor executor;

        @Override
        public Object evalImpl(String funName, final ViewEvalContext context, Object[] args, final IExecutor executor) throws Throwable {
            Fragment fragment = context.getForm().getAndroidProxy().getFragment();
            // With no fragment no activity can start, so the call resumes at once with false.
            if (fragment == null) {
                executor.resume(false);
                return false;
            }
            this.executor = executor;

            //打开支付方式选择界面
            String outTradeNo = this.getString(0, "");
            String totalFee = this.getString(1, "");
            String body = this.getString(2, "");
            Intent intent = new Intent(context.getContext(), PaySelectActivity.class);
            intent.putExtra("form_id", context.getForm().getId());
            intent.putExtra("outTradeNo", outTradeNo);
            intent.putExtra("totalFee", totalFee);
            intent.putExtra("body", body);
            // The form's Android proxy allots a request code and keeps this object as its
            // callback.
            int requestCode = context.getForm().getAndroidProxy().addCallback(this);
            fragment.startActivityForResult(intent, requestCode);

            return true;
        }

        @Override
        public boolean checkAsync(String funName, IEvalContext context, Object[] args) {
            return true;
        }

        @Override
        public boolean onResult(IForm iForm, Fragment fragment, int requestCode, int resultCode, Intent data) {
            try {
                // Cancel or back gives false. An error while resuming is printed rather than
                // thrown, and the result still counts as handled.
                this.executor.resume(resultCode == Activity.RESULT_OK);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return true;
        }
    }

    /**
     * 执行退款操作
     */
    public static class RefundImpl extends BaseViewFunctionImpl {

        @Override
        public Object evalImpl(String funName, final ViewEvalContext context, Object[] args, final IExecutor executor) {
            final IForm form = context.getForm();

            final String outTradeNo = this.getString(0, "");
            final String totalFee = this.getString(1, "");
            final String refundFee = this.getString(2, "");

            //执行异步操作请求后台API
            AsyncJobUtils.postAsync(context.getForm(), new BaseAsyncJob() {
                @Override
                public Object doInBackground() {
                    try {
                        // The service is built inside the job, so a construction failure, like a
                        // refund failure, is printed and yields false.
                        YesPayRequestService requestService = new YesPayRequestService(context.getForm(),
                                context.getAppContext(), form.getAndroidProxy().getActivity());
                        return requestService.refund(outTradeNo, totalFee, refundFee);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        return false;
                    }
                }

                @Override
                public Object onPostExecute(Object o) {
                    try {
                        // TypeConvertor turns the refund answer, or false after a failure, into
                        // the resumed boolean.
                        executor.resume(TypeConvertor.toBoolean(o));
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return null;
                }
            }, null);

            // Returns at once; the outcome arrives later through executor.resume.
            return true;
        }

        @Override
        public boolean checkAsync(String funName, IEvalContext context, Object[] args) {
            return true;
        }
    }

}
