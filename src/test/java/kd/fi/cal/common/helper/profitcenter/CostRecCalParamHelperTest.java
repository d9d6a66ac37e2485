/*
 * Checks CostRecCalParamHelper, which reads values by their position in a comma-separated key
 * list. It also converts values to their type per key, splits parameter strings into org and
 * profit-center lists by price type, and stamps failure details into each "##"-separated JSON
 * group.
 */
package kd.fi.cal.common.helper.profitcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CostRecCalParamHelperTest {

    /**
     * Names match values by position, so ratio is third and currency fourth.
     */
    private static final String KEY = "pricetype,settlepricesrc,ratio,currency,failheadid";

    @Test
    void paramValuesAreTypedByKey() {
        List<Object> values = Arrays.asList("1", "acp", 5, 7, 9);
        String text = CostRecCalParamHelper.serParamValues2Str(values);
        assertEquals(5, CostRecCalParamHelper.fromStr2ParamValues(text).size());
        // The Integer 5 at the ratio position comes back as BigDecimal 5, while currency 7 comes
        // back as a Long.
        assertEquals(new BigDecimal(5), CostRecCalParamHelper.getParamValue(KEY, values, "ratio"));
        assertEquals(Long.valueOf(7), CostRecCalParamHelper.getParamValue(KEY, values, "currency"));
        assertNull(CostRecCalParamHelper.getParamValue(KEY, values, "unit"));
        // fixedprice is fourth in this key, but only three values are given, so the lookup yields
        // null.
        assertNull(CostRecCalParamHelper.getParamValue("pricetype,ratio,currency,fixedprice", Arrays.asList("1", 2, 3), "fixedprice"));
        // Price type "1" counts as profit price and not as inner-org price. Settle source "acp"
        // makes isAcpSettleprice true.
        assertTrue(CostRecCalParamHelper.isProfitPrice(KEY, values));
        assertFalse(CostRecCalParamHelper.isInnerOrgSettlePrice(KEY, values));
        assertTrue(CostRecCalParamHelper.isAcpSettleprice(KEY, values));
        assertTrue(CostRecCalParamHelper.fromStr2ParamValues("").isEmpty());
    }

    @Test
    void priceTypeChoosesTheList() {
        List<Object> org = new ArrayList<>();
        List<Object> pro = new ArrayList<>();
        // The third non-empty field picks the list: "0" goes to org, "1" to profit center, and "2"
        // to neither. The empty field in "a,,0,b" is dropped.
        CostRecCalParamHelper.getProOrgParamList("a,,0,b", org, pro);
        CostRecCalParamHelper.getProOrgParamList("c,d,1", org, pro);
        CostRecCalParamHelper.getProOrgParamList("e,f,2", org, pro);
        assertEquals(Arrays.asList("a", "0", "b"), org);
        assertEquals(Arrays.asList("c", "d", "1"), pro);
    }

    @Test
    void failureMarksEachGroup() {
        String one = "[\"x\",true,0,0,1]";
        // Fail string "100_200" sets the flag to false, puts 100 and 200 in positions three and
        // four, and moves the last item from 1 to 2.
        assertEquals("[\"x\",false,100,200,2]", CostRecCalParamHelper.getParamValuesByFailStr("100_200", one));
        // A null fail string only moves the last item to 2.
        assertEquals("[\"x\",true,0,0,2]", CostRecCalParamHelper.getParamValuesByFailStr(null, one));
        assertEquals("[\"x\",false,1,2,2]##[\"x\",false,1,2,2]", CostRecCalParamHelper.getParamValuesByFailStr("1_2", one + "##" + one));
        // An empty fail string leaves every group unchanged, unlike null.
        assertEquals("[\"x\",true,0,0,1]##[\"x\",true,0,0,1]", CostRecCalParamHelper.getParamValuesByFailStr("", one + "##" + one));
        // A trailing "##" leaves an empty group, and the whole result becomes null.
        assertNull(CostRecCalParamHelper.getParamValuesByFailStr("1_2", one + "##"));
    }
}
