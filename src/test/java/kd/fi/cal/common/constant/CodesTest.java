/*
 * Pins code lookups in cal enums and constants, the keys and suffixes of the supplier and demand
 * settlement field singletons, and how CostPriceResultInfo picks its total unit cost.
 */
package kd.fi.cal.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.settlefield.DemandParamField;
import kd.fi.cal.common.helper.settlefield.ISettleParamField;
import kd.fi.cal.common.helper.settlefield.SupplierParamField;
import kd.fi.cal.common.model.CostPriceResultInfo;

class CodesTest {

    @Test
    void codeLookups() {
        assertEquals("标准成本法", AccountTypeEnum.getName("D"));
        // An unknown code gives null rather than throwing.
        assertNull(AccountTypeEnum.getName("Z"));
        assertSame(AccountTypeEnum.FIN_FOUT_PERIOD, AccountTypeEnum.getEnumByValue("G"));
        assertEquals("先进先出法（实时）", AccountTypeEnum.FIN_FOUT.getDesEveryTime());
        assertTrue(PriceObjectConstants.checkInPriceObject("A"));
        assertTrue(PriceObjectConstants.checkInPriceObject("K"));
        assertFalse(PriceObjectConstants.checkInPriceObject("G"));
        // G is outside the price object codes, and a null code is rejected without an exception.
        assertFalse(PriceObjectConstants.checkInPriceObject(null));
        assertTrue(CalPeriodCustomCompareConst.isCustomCompare(CalPeriodCustomCompareConst.CAL_CURPERIOD));
        assertFalse(CalPeriodCustomCompareConst.isCustomCompare("x"));
        // Unlike checkInPriceObject, a null code makes isCustomCompare throw NullPointerException.
        assertThrows(NullPointerException.class, () -> CalPeriodCustomCompareConst.isCustomCompare(null));
        Map<String, String> limits = CalLimitParamConstant.getKeyDefaultValueMap();
        assertEquals("10000", limits.get(CalLimitParamConstant.LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE));
    }

    @Test
    void settlementFieldKeys() {
        ISettleParamField supplier = SupplierParamField.getInstance();
        ISettleParamField demand = DemandParamField.getInstance();
        // getInstance returns the same shared object on every call.
        assertSame(supplier, SupplierParamField.getInstance());
        assertEquals("datainfo_s", supplier.entryKey());
        assertEquals("constants_s_tag", supplier.constantsTagKey());
        assertEquals("sup", supplier.columnTypeValue());
        assertEquals("targetfieldkey" + demand.getSuffix(), demand.targetFieldKey());
        // The demand target key is the base name plus its suffix, so supplier and demand keys stay
        // apart only while their suffixes differ.
        assertFalse(supplier.getSuffix().equals(demand.getSuffix()));
    }

    @Test
    void totalUnitCostFollowsDetailFlag() {
        CostPriceResultInfo info = new CostPriceResultInfo();
        info.setCostSubElementUnitcostMap(Map.of(1L, new BigDecimal("1.5"), 2L, new BigDecimal("2")));
        info.putEntryUnitcostMap("actualcost", new BigDecimal("7"));
        // With detail off the total is the entry's actualcost, 7, and the sub-element map is
        // ignored.
        assertEquals(0, new BigDecimal("7").compareTo(info.getTotalUnitCost()));
        info.setDetail(true);
        // With detail on the total is the sum of the sub-element unit costs, 1.5 + 2 = 3.5.
        assertEquals(0, new BigDecimal("3.5").compareTo(info.getTotalUnitCost()));
    }
}
