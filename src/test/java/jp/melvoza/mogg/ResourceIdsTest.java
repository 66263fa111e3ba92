package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every resource that ships carries the id that each committed R class gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void shippedResourcesKeepTheCommittedIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        int shipped = 0;
        for (Class<?> r : new Class<?>[] {jp.melvoza.mogg.R.class,
                jp.melvoza.game.android.ahg.R.class, jp.melvoza.game.android.purchase.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    int byName = res.getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
                    if (byName == 0) continue;   // not shipped
                    shipped++;
                    assertEquals(r.getName() + "." + type.getSimpleName() + "." + f.getName(),
                            f.getInt(null), byName);
                }
            }
        }
        assertTrue("resources ship", shipped > 0);
    }
}
