/*
 * Saves a cal_dbparam row with key common_splitbatchnum and value "2", then prints that parameter
 * as read back through CalDbParamServiceHelper.getInteger. It then prints the calc key built from
 * a two-dimension map, and builds a cost record bill with one entry row before printing the field
 * path of material. The three parts share no state beyond the saved parameter row, and only the
 * first depends on call order.
 */
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalcKeyHelper;
import kd.fi.cal.common.util.CommonUtils;

/** The library's start: seeds the host stand-in the way the host would, calls public helpers, prints what they return. */
public class Example {

    public static void main(String[] args) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cal_dbparam");
        param.set("key", "common_splitbatchnum");
        param.set("value", "2");
        // The save comes before the lookup on the next line, which asks for the parameter by the
        // same key.
        SaveServiceHelper.save(new DynamicObject[] {param});
        System.out.println("split batch size: " + CalDbParamServiceHelper.getInteger("common_splitbatchnum"));

        Map<String, Object> dims = new HashMap<>();
        dims.put("material", 1001L);
        dims.put("lot", "L1");
        // The map holds a Long for material and a String for lot, so getCalcKey receives mixed
        // value types.
        System.out.println("dimension key: " + CalcKeyHelper.getCalcKey(dims));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        bill.set("billno", "CR1");
        bill.getDynamicObjectCollection("entry").addNew().set("material", 1001L);
        // getFieldPath takes only the entity name and the field key, not the bill built above.
        System.out.println("field path of material: " + CommonUtils.getFieldPath("cal_costrecord", "material"));
    }
}
