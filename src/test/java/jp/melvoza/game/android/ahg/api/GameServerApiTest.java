/*
 * Checks that two server calls report their refusals to their callbacks. A function restriction
 * check for an unknown package arrives at restrictFailedCb with its HTTP status, and an unknown
 * session id arrives at onFailure. Each callback appends to results, and await waits until
 * something has arrived. The final equality check therefore also shows that only one callback
 * fired.
 */
package jp.melvoza.game.android.ahg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import jp.melvoza.mogg.AppDriver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/**
 * The native API's and the session API's refusals from the stand-in server, as the game screen
 * hears them (their answers run through the app in LaunchTest and LoginTest).
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerApiTest {

    /**
     * Holds whatever the callbacks passed, in the order it arrived: an Integer status, a
     * restriction list or the string "failure".
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /** Waits for the answer that AsyncTask posts to the main looper. */
    private void await() {
        assertTrue("answered", AppDriver.await(() -> !results.isEmpty()));
    }

    @Test
    public void aFailedRestrictionCheckComesAsItsStatus() throws Exception {
        NativeApi.checkFunctionRestriction("jp.example.unknown", "3.0.1", RuntimeEnvironment.getApplication(),
                new NativeApi.FunctionRestrictionCallback() {
                    @Override
                    public void restrictedListCb(List<String> restrictions) {
                        results.add(restrictions);
                    }

                    @Override
                    public void restrictFailedCb(int statusCode) {
                        results.add(statusCode);
                    }
                });
        await();
        // List.of(404) equals only a list holding one boxed 404, so a restriction list or a second
        // callback would fail this check.
        assertEquals(List.of(404), results);
    }

    @Test
    public void anUnknownSessionFails() throws Exception {
        GameCommonApi.getSessionData("no-such-session", new GameCommonApi.GameCommonApiCallback() {
            @Override
            public void onSuccess(GetSessionApiResult result) {
                results.add(result);
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        });
        await();
        assertEquals(List.of("failure"), results);
    }
}
