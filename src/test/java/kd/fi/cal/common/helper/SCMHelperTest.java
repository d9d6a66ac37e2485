/*
 * Tests SCMHelper.getEntryKey, which returns the dotted entry path, down through nested entries,
 * to the entry that holds a bill type's material field, or null when no entry holds it.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class SCMHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void entryKeyOfMaterialField() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.getDynamicObjectCollection("subentry").addNew().set("material", 1L);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The path leads down through the entries to the one holding the field.
        assertEquals("billentry.subentry", SCMHelper.getEntryKey("im_purinbill"));
        // Here material sits on the bill head, only qty sits in an entry, and the bill is never
        // saved, so no entry path is found.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("im_otherbill");
        other.set("material", 1L);
        other.getDynamicObjectCollection("entryentity").addNew().set("qty", 1);
        assertNull(SCMHelper.getEntryKey("im_otherbill"));
    }
}
