/*
 * Checks under Robolectric that each static int field in the nested classes of three R classes
 * equals the id that the app's Resources look up by the same name and type, leaving out styleable
 * and names that look up as 0. It then reads two JSON assets and checks that every icon name, and
 * every intro or main name, is a drawable or raw resource of the app. The count of compared fields
 * must end above zero.
 */
package jp.melvoza.mogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every resource that ships carries the id that each committed R class gives it, and the assets name only shipped ones. */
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
                // styleable's int fields are positions inside attribute arrays rather than
                // resource ids, so comparing them with getIdentifier would be meaningless.
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getDeclaredFields()) {
                    // int[] fields and instance fields fail this check and are passed over.
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    int byName = res.getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
                    // getIdentifier gives 0 when the app package has no resource of that name and
                    // type, so such a field is counted as absent rather than as a mismatch.
                    if (byName == 0) continue;   // not shipped
                    shipped++;
                    // The message joins the R class's full name, the type and the field, so a
                    // failure names the exact entry.
                    assertEquals(r.getName() + "." + type.getSimpleName() + "." + f.getName(),
                            f.getInt(null), byName);
                }
            }
        }
        // Without this a run in which every lookup gave 0 would pass while comparing nothing.
        assertTrue("resources ship", shipped > 0);
        // the sidebar icons and BGM files that the assets name are reached by name (getIdentifier)
        for (String[] asset : new String[][] {{"sidebar.json", "\"icon\"", "drawable"},
                {"bgm.json", "\"(?:intro|main)\"", "raw"}}) {
            String json = new String(app.getAssets().open(asset[0]).readAllBytes(), "UTF-8");
            // For sidebar.json the pattern is "icon" then a colon then a quoted value, and group 1
            // captures the value. Only word characters are captured, so a value holding a dot or
            // hyphen is not matched at all.
            Matcher m = Pattern.compile(asset[1] + "\\s*:\\s*\"(\\w+)\"").matcher(json);
            while (m.find()) {
                assertTrue(asset[0] + " names " + m.group(1),
                        res.getIdentifier(m.group(1), asset[2], app.getPackageName()) != 0);
            }
        }
    }
}
