package jp.melvoza.game.android.ahg.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.PushStub;
import stubserver.StubServer;

/** Registration with the push service stand-in and the push server, as the splash and game screen start it. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void registrationKeepsTheIdAndRegistersTheClientOnce() throws Exception {
        StubServer.start();
        StubServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        GpNotiApi api = GpNotiApi.getInstance();
        api.initialize(app);
        assertEquals("", api.getRegistrationId(40));

        // first start: no id for this version yet
        AtomicBoolean registered = new AtomicBoolean();
        api.registerInBackground(app, 40, () -> registered.set(true));
        await(registered::get);
        String regId = api.getRegistrationId(40);
        assertFalse(regId.isEmpty());
        await(() -> PushStub.clients().containsKey(regId) && !PushStub.deviceTags().isEmpty());

        // next screen: the stored id goes to the push server again, which must not register twice
        api.setRegisterClient(api.getRegistrationId(40));
        Thread.sleep(200);
        assertEquals(1, PushStub.registrations());
        assertEquals("", api.getRegistrationId(41));
    }
}
