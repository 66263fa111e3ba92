package jp.melvoza.game.android.ahg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import jp.melvoza.game.android.ahg.notification.GpNotiUserPreference;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.GameApiStub;
import stubserver.StubServer;

/** The native API and the session API against the stand-in server, as the splash and game screen call them. */
@RunWith(RobolectricTestRunner.class)
public class GameServerApiTest {

    private static final String PKG = "jp.melvoza.mogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /** Waits for the answers that AsyncTask posts to the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("answered", done.getAsBoolean());
    }

    private final NativeApi.NativeApiCallback updateCallback = new NativeApi.NativeApiCallback() {
        @Override
        public void onSuccess(Object responseData) {
            CheckUpdateResult r = (CheckUpdateResult) responseData;
            results.add((r.isForceUpdate() ? "force " : r.isShowUpdateAlert() ? "optional " : "none ") + r.getUpdateUrl());
        }

        @Override
        public void onFail(int reasonCode) {
            results.add(reasonCode);
        }
    };

    private final NativeApi.FunctionRestrictionCallback restrictionCallback = new NativeApi.FunctionRestrictionCallback() {
        @Override
        public void restrictedListCb(List<String> restrictions) {
            results.add(restrictions);
        }

        @Override
        public void restrictFailedCb(int statusCode) {
            results.add(statusCode);
        }
    };

    @Test
    public void updateCheckIsForcedOptionalOrNoneByTheServersVersions() throws Exception {
        String[][] latestRequiredAnswer = {{"3.0.10", "3.0.2", "force"}, {"3.1", "3.0.1", "optional"}, {"3.0.1", "2.9", "none"}};
        for (String[] c : latestRequiredAnswer) {
            GameApiStub.setVersions(PKG, c[0], c[1]);
            results.clear();
            NativeApi.checkUpdate(PKG, "3.0.1", app, updateCallback);
            await(() -> !results.isEmpty());
            assertEquals(c[2] + " market://details?id=" + PKG, results.get(0));
        }
    }

    @Test
    public void restrictionsComeAsAListOnTheCallingThreadAndAFailureAsItsStatus() throws Exception {
        GameApiStub.setRestrictions(PKG, "3.0.1", "measurement");
        // The splash blocks the main thread meanwhile: the answer must come before the call returns.
        NativeApi.checkFunctionRestrictionSync(PKG, "3.0.1", app, restrictionCallback);
        assertEquals(List.of(List.of("measurement")), results);

        results.clear();
        NativeApi.checkFunctionRestriction("jp.example.unknown", "3.0.1", app, restrictionCallback);
        await(() -> !results.isEmpty());
        assertEquals(List.of(404), results);
    }

    @Test
    public void sessionApiFillsTheResultAndPreferenceUtilKeepsIt() throws Exception {
        String sessionId = GameApiStub.openSession("100001");
        GameCommonApi.GameCommonApiCallback callback = new GameCommonApi.GameCommonApiCallback() {
            @Override
            public void onSuccess(GetSessionApiResult result) {
                // what the game screen does with it (MainActivity.saveOAuthData)
                PreferenceUtil.setOAuthInfo(sessionId, result.getAccessToken(), result.getExpireDate(),
                        result.getAsId(), Long.toString(result.getAsUserId()), app);
                results.add(result);
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
        GameCommonApi.getSessionData(sessionId, callback);
        await(() -> !results.isEmpty());
        assertEquals("100001", StubServer.tokenUser(PreferenceUtil.getAccessToken(app)));
        assertTrue(UserUtil.isHaveOAuthId(app) && UserUtil.isHaveAccessToken(app));
        assertEquals("AS100001", PreferenceUtil.getAsId(app));
        assertTrue(PreferenceUtil.getExpireDate(app) > System.currentTimeMillis());
        GpNotiUserPreference push = new GpNotiUserPreference();
        push.initSharedPreferences(app);
        assertEquals("100001", push.getUserPreference("asUserId"));

        results.clear();
        GameCommonApi.getSessionData("no-such-session", callback);
        await(() -> !results.isEmpty());
        assertEquals(List.of("failure"), results);
    }
}
