import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.sdk.DipActivity;
import com.evvemex.sdk.PinActivity;
import com.evvemex.sdk.R;
import com.evvemex.sdk.WalletService;
import com.evvemex.sdk.model.CardModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import api.Transaction;
import api.TransactionList;
import gateway.GatewayStandIn;
import io.reactivex.observers.BaseTestConsumer;
import io.reactivex.observers.TestObserver;

/**
 * Plays a host app under Robolectric: starts the stand-in gateway with its sample data, builds the
 * SDK pointed at it, signs in, prints a page of transactions, sets the card's PIN and shows its
 * details.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Company C100, account EA1001, processor "au"; every call below uses this card, and the
     * second constructor argument is passed as null.
     */
    private static final CardModel CARD = new CardModel("C100", null, "EA1001", "au");

    /** The SDK delivers its results on the main thread: run it until the call has ended. */
    private static <T extends BaseTestConsumer<?, ?>> T await(T observer) throws InterruptedException {
        // Idling the main looper runs the posted deliveries, and the short sleep gives the
        // background network work time between passes. There is no time limit, so a call that
        // never ends holds the run here.
        while (!observer.isTerminated()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns the same observer so that a caller can chain assertions, as in
        // await(...).assertComplete().
        return observer;
    }

    @Test
    public void run() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, new File("stubs/gateway/gateway-data.json"));
        gateway.start();
        System.setProperty("evvemex.sdk.baseUrl", gateway.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        WalletService service = new WalletService.WalletServiceBuilder(app)
                .setSubscriptionKey("sample-api-key")
                .setCompanyAndProcessor("sample-app-key", "wk4vZ9OrEBp+lt6PoDPyQmnA5gxGB+LtG1UjEI3p+ur=")
                .build();

        // assertComplete stops the run here if sign-in ended in an error.
        await(service.getProvisionToken("Bearer sample-token", "refresh").test()).assertComplete();
        System.out.println("Signed in to " + gateway.baseUrl());

        // Parses in the default time zone, so "2026-01-01" becomes local midnight; the range
        // covers the whole of 2026.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Offset 0 and count 5: the first five transactions in the range. AccountJobsTest shows
        // that (1, 2) skips one and keeps two.
        TestObserver<TransactionList> page = await(service.getTransactions(CARD, 0, 5,
                day.parse("2026-01-01"), day.parse("2026-12-31")).test());
        // get(0) is the single list that was emitted; it throws if the call failed without a
        // value.
        for (Transaction t : page.values().get(0).getTransactions()) {
            // ISO date, the description left-aligned in 28 columns, and the amount right-aligned
            // in 9 columns with two decimals, so 12.5 prints as "    12.50".
            System.out.printf(Locale.US, "%tF  %-28s %9.2f%n", t.getDate(), t.getDescription(), t.getBaseAmount().getAmount());
        }
        setPin(service, gateway);
        showCardDetails(service);
        gateway.stop();
    }

    /** Opens the PIN screen as the host would, and plays the user: it prints each step shown. */
    private static void setPin(WalletService service, GatewayStandIn gateway) throws Exception {
        // A bare Activity plays the host; getNextStartedActivity hands over the intent that the
        // service started from it, so PinActivity is built with the same extras.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Subscribed before the screen exists, so the observer catches the outcome whenever the
        // flow ends.
        TestObserver<Void> result = service.startAddCard(CARD, host, null).test();
        ActivityController<PinActivity> controller = Robolectric.buildActivity(PinActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        PinActivity screen = controller.get();
        TextView message = screen.findViewById(R.id.message);
        // Four passes, each waiting first for the message view to be visible and ending with a tap
        // on the primary button. The empty step only prints the opening message, "otp" enters the
        // code the gateway last issued, "pin" enters the new PIN twice, and "done" taps through
        // the closing message.
        for (String step : new String[] {"", "otp", "pin", "done"}) {
            while (message.getVisibility() != View.VISIBLE) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            System.out.println("PIN screen: " + message.getText());
            if (step.equals("otp")) {
                ((EditText) screen.findViewById(R.id.otpInput)).setText(gateway.lastOtp());
            } else if (step.equals("pin")) {
                ((EditText) screen.findViewById(R.id.pinInput)).setText("2580");
                ((EditText) screen.findViewById(R.id.confirmPinInput)).setText("2580");
            }
            screen.findViewById(R.id.primaryButton).performClick();
        }
        // The screen is taken through pause, stop and destroy before the outcome is awaited.
        controller.pause().stop().destroy();
        await(result);
        System.out.println("PIN set: " + (result.errorCount() == 0) + ", the gateway holds " + gateway.pin("EA1001"));
    }

    /** Opens the card-details screen as the host would, and prints what it shows. */
    private static void showCardDetails(WalletService service) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        service.showCardView(CARD, host, null, null);
        DipActivity screen = Robolectric.buildActivity(DipActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TextView number = screen.findViewById(R.id.frontNumber);
        // The number stays empty until the details have loaded. A failed load leaves it empty, and
        // DipScreenTest shows that, so the loop would then never end.
        while (number.length() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("Card " + number.getText() + "  expires " + ((TextView) screen.findViewById(R.id.frontExpiry)).getText()
                + "  code " + ((TextView) screen.findViewById(R.id.backCvv)).getText());
    }
}
