/*
 * Runs the plug-in end to end under Robolectric, and its static helpers are shared by the other
 * tests. startHost brings up an ExtServiceServer, starts YesPayPlugin, and adds a FormFragment
 * holding a Form to a FragmentActivity. evaluate runs a registered view function against that form
 * and drains the main looper, and idle drains the looper again after later clicks and results. The
 * static server field is shared state, and each run must stop it. startHost must come before
 * evaluate, because the Pay, Refund and ChooseInvoice functions are registered when the plug-in
 * starts.
 */
package com.vellelia.yespaylibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vellelia.yeslibrary.app.AppProxy;
import com.vellelia.yeslibrary.pay.R;
import com.vellelia.yeslibrary.ui.base.Form;
import com.vellelia.yeslibrary.ui.base.FormFragment;
import com.vellelia.yeslibrary.ui.form.expr.ViewEvalContext;
import com.vellelia.yeslibrary.ui.form.function.parser.ViewFunctionImplMap;
import com.vellelia.yespaylibrary.YesPayPlugin;
import com.vellelia.yespaylibrary.activity.PaySelectActivity;
import com.vellelia.yigo.server.ExtServiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part, which the plug-in has none of, under Robolectric: the stand-in server up on
 * this machine, the app started with the server's URL as its setting, the plug-in started, and
 * one formula evaluated in a form whose fragment lives in a host activity, printing what the
 * formula resumed with. Run it with
 * mvn -B test -Dtest=PayPluginExample -Dfunction=Pay -Dargs=T1,0.01,Coffee
 */
@RunWith(RobolectricTestRunner.class)
public class PayPluginExample {
    /**
     * A relative path, so the tests must run from the directory where stubs/ resolves;
     * PaySelectActivityTest.settings reads the same path from the working directory.
     */
    public static final String SETTINGS = "stubs/ext-services.json";

    /**
     * Each startHost call overwrites this field. A restart must therefore stop the old server
     * first, as restartWith does, or the old one can no longer be reached to stop it.
     */
    public static ExtServiceServer server;

    /**
     * Starts the server, the plug-in and a form shown in a host activity. Async jobs run as soon
     * as they are posted, their second part when the main looper idles.
     */
    public static Form startHost(String settingsFile) throws Exception {
        // AsyncTask background work runs inline on the calling thread, so only the main-looper
        // half stays queued until idle runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The URL read back with getUrl below becomes the AppProxy setting, so the app never needs
        // the port ahead of time.
        server = new ExtServiceServer(0, settingsFile);
        Application application = RuntimeEnvironment.getApplication();
        // Starting the plug-in registers the formula functions in the view function map, which
        // evaluate looks up by name.
        new YesPayPlugin().initInApplicationOnCreate(application);
        Form form = new Form(new AppProxy(application, server.getUrl()));
        // setup drives the activity through create, start and resume, so the fragment can be
        // committed to it at once.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously. PayTest shows that a Form with no
        // attached fragment makes Pay resume false at once, so this must happen before evaluate.
        activity.getSupportFragmentManager().beginTransaction().add(new FormFragment(form), "form").commitNow();
        return form;
    }

    /**
     * Calls the function as a formula in the form does; the reference holds what the formula
     * resumed with, null until it resumes.
     */
    public static AtomicReference<Object> evaluate(Form form, String function, Object... args) throws Throwable {
        // Passed to eval as the resume callback through resumed::set. It stays null while the
        // function is still waiting, for example while the picker is open or WeChat has not
        // answered.
        AtomicReference<Object> resumed = new AtomicReference<>();
        ViewFunctionImplMap.getViewInstance().getFunctionImpl(function).eval(function, new ViewEvalContext(form), args, resumed::set);
        // Runs the main-looper work posted during eval, so a function that finishes through an
        // async task has resumed before the reference is returned.
        idle();
        return resumed;
    }

    public static void idle() {
        // Runs every task due on the paused main looper. Callers use it after clicks, activity
        // results and callbacks whose effects are posted rather than run inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Throwable {
        Form form = startHost(SETTINGS);
        try {
            // System properties choose the function and its comma-separated arguments. The
            // defaults give Pay with order T1, amount 0.01 and body Coffee.
            String function = System.getProperty("function", "Pay");
            // The cast to Object[] spreads the split array as the varargs. Without it, the array
            // would be wrapped as a single argument.
            AtomicReference<Object> resumed = evaluate(form, function, (Object[]) System.getProperty("args", "T1,0.01,Coffee").split(","));
            if (function.equals("Pay")) {
                ShadowActivity host = shadowOf(form.getAndroidProxy().getActivity());
                // Pay starts the picker for a result from the host activity. Robolectric only
                // records that intent, so the picker is built from it here by hand.
                Intent intent = host.getNextStartedActivityForResult().intent;
                PaySelectActivity screen = Robolectric.buildActivity(PaySelectActivity.class, intent).setup().get();
                idle();
                System.out.println("The pay screen shows: " + ((TextView) screen.findViewById(R.id.text_orderdtl_ctn)).getText()
                        + ", " + ((TextView) screen.findViewById(R.id.text_price_ctn)).getText());
                for (int id : new int[]{R.id.radio_ali_select, R.id.radio_wx_select, R.id.radio_wx_qr_select}) {
                    CheckBox box = screen.findViewById(id);
                    // A payment method counts as offered when its checkbox's parent row is
                    // visible; rows for methods that cannot be used are hidden.
                    if (((View) box.getParent()).getVisibility() == View.VISIBLE) {
                        System.out.println("  [ ] " + box.getText());
                    }
                }
                System.out.println("The user closes it.");
                screen.findViewById(R.id.pay_select_close).performClick();
                // Hands the picker's result code back to the host as its activity result, and that
                // is what resumes Pay. Closing gives RESULT_CANCELED, as PaySelectActivityTest
                // checks.
                host.receiveResult(intent, shadowOf(screen).getResultCode(), null);
                idle();
            }
            // Functions that refuse, such as ChooseInvoice when the needed app is absent, show an
            // alert dialog.
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                System.out.println("A dialog said: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
            System.out.println(function + " resumed with " + resumed.get());
        } finally {
            // Stopped in finally, so a failing run does not leave the server running into later
            // tests.
            server.stop();
        }
    }
}
