package jp.melvoza.game.android.ahg.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import org.junit.Test;

/** Blank settings must not become "" list entries (Util.isInclude matches "" against every URL). */
public class BaseSettingTest {

    @Test
    public void blankValuesGiveEmptyValuesAndListsDropBlankEntries() throws Exception {
        ResourceBundle rb = new PropertyResourceBundle(new StringReader("LIST= a | |b|\nCOMMAS=x,,y \nBLANK=  \nINT=\n"));
        assertEquals(List.of("a", "b"), BaseSetting.getList("LIST", rb));
        assertEquals(List.of("x", "y"), BaseSetting.getListSplitCamma("COMMAS", rb));
        assertEquals(List.of(), BaseSetting.getListSplitCamma("BLANK", rb));
        assertEquals(List.of(), BaseSetting.getList("MISSING", rb));
        assertEquals("", BaseSetting.getString("MISSING", rb));
        assertEquals(5, BaseSetting.getInt("INT", rb, 5));
        assertTrue(BaseSetting.getBoolean("MISSING", rb, true));
    }
}
