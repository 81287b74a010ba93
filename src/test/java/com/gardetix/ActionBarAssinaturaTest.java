/*
 * Checks the plans screen and its coupon screen against the local server process. The
 * ControlaVolley singleton is cleared first so its queue is built afresh for this run, and the
 * Facebook provider is set up by hand before the activity starts. A LoginController login must
 * reach the connected state before the coupon requests, and every wait goes through waitFor, which
 * pumps the main looper while real threads answer. The finally block kills the server and clears
 * servidor.ip and servidor.porta so later tests in the same JVM do not inherit them.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.internal.FacebookInitProvider;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.volley.ControlaVolley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cymetra.MainScreenStart;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.core.LoginController;
import app.core.UserSession;
import app.session.SubscriptionManager;
import enums.ConnectionState;

/**
 * The plans screen lists the store's plans; buying one ends unpaid (the billing stand-in answers
 * cancelled). Its coupon screen asks the replacement server about a code: an expired one is
 * refused, a valid one shows its plan and price, and its purchase redeems it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarAssinaturaTest {

    @Test
    public void plansPurchaseUnpaidAndCoupons() throws Exception {
        Process server = MainScreenStart.server();
        try {
            // Nulling the static instance field makes ControlaVolley get built again on first use
            // instead of reusing one left by an earlier test.
            Field volley = ControlaVolley.class.getDeclaredField("instance");
            volley.setAccessible(true);
            volley.set(null, null);
            // On a device the Facebook SDK's provider starts it with the app.
            Robolectric.setupContentProvider(FacebookInitProvider.class);
            ActionBarAssinatura plans = Robolectric.buildActivity(ActionBarAssinatura.class).setup().get();
            ListView list = plans.findViewById(R.id.lista_planos);
            // The plan list fills in asynchronously, so the adapter stays null until the plans
            // arrive.
            waitFor(() -> list.getAdapter() != null);
            ListAdapter adapter = list.getAdapter();
            String[] titles = {plans.getString(R.string.plano_mensal), plans.getString(R.string.plano_semestral), plans.getString(R.string.plano_anual)};
            // Three rows are expected in the order monthly, semiannual, annual, each title read
            // from its row's headerText.
            assertEquals(titles.length, adapter.getCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) adapter.getView(i, null, list).findViewById(R.id.headerText)).getText().toString());
            }
            View annual = adapter.getView(2, null, list);
            // The expected price is built from the same format resource with "R$" and 99.9, so the
            // check follows the resource's pattern rather than a fixed text.
            assertEquals(String.format(plans.getString(R.string.formato_preco_periodo), "R$", 99.9), ((TextView) annual.findViewById(R.id.authorText)).getText().toString());

            annual.findViewById(R.id.chordsButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After the unpaid purchase no recent purchase is recorded and the screen stays open.
            assertFalse(SubscriptionManager.getInstance().hasRecentPurchase());
            assertFalse(plans.isFinishing());

            // the coupon screen needs a server session
            Usuario usuario = new Usuario();
            usuario.setNome("Ana");
            UserSession.getInstance().setUser(usuario);
            LoginController.getInstance().startLogin(plans);
            // The coupon requests are sent only after this wait ends in the connected state.
            waitFor(() -> LoginController.getInstance().getState() == ConnectionState.conectado);

            // The handler is called directly with a RoboMenuItem, and the coupon activity is then
            // built from the intent it started.
            plans.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cupom));
            Intent next = shadowOf(plans).getNextStartedActivity();
            ActionBarCupomResgate coupon = Robolectric.buildActivity(ActionBarCupomResgate.class, next).setup().get();
            ((EditText) coupon.findViewById(R.id.cupom_codigo)).setText("CARNAVAL");
            coupon.findViewById(R.id.botao_aplicar).performClick();
            // The server's reply is awaited through its toast, which for this code must be the
            // cupom_expirado text.
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(coupon.getString(R.string.cupom_expirado), ShadowToast.getTextOfLatestToast());

            ((EditText) coupon.findViewById(R.id.cupom_codigo)).setText("BEMVINDO");
            coupon.findViewById(R.id.botao_aplicar).performClick();
            // A valid code makes the details layout visible with the name and price the server
            // sent; "R$ 4.9" shows the price is printed as the number stands, not padded to two
            // decimals.
            waitFor(() -> coupon.findViewById(R.id.layout_detalhes).getVisibility() == View.VISIBLE);
            assertEquals("Assinatura de boas-vindas", ((TextView) coupon.findViewById(R.id.cupom_nome)).getText().toString());
            assertEquals("R$ 4.9", ((TextView) coupon.findViewById(R.id.cupom_preco)).getText().toString());

            // "Resgatar" goes through the store's purchase flow; once the store reports the
            // purchase (this test's own call), the coupon is redeemed on the server.
            BillingClient.setPurchase(new Purchase("{\"productId\":\"assinatura_mensal_promocional\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}", ""));
            coupon.findViewById(R.id.botao_resgatar).performClick();
            // The wait ends on the success toast; if it never comes, the loop gives up after its
            // 100 rounds and the assertion below fails.
            waitFor(() -> "Cupom Resgatado".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Cupom Resgatado", ShadowToast.getTextOfLatestToast());
        } finally {
            server.destroy();
            System.clearProperty("servidor.ip");
            System.clearProperty("servidor.porta");
        }
    }

    // Drives the main looper alongside the wall clock (server answers, billing replies), 10 s at most.
    private static void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so one already true costs no wait; on
        // timeout the method returns silently and the caller's assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
