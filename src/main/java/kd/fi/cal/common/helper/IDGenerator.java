/*
 * Hands out long IDs for one table from a local list filled by DB.genLongIds, so each getId call
 * avoids a database round trip. With a fixed size the list is filled once on first use, and an
 * exception is thrown once it is drained; otherwise the list is refilled whenever it is empty,
 * with batches that grow over time.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public class IDGenerator {

    private int batchSize = 10;
    private List<Long> idList ;
    private String tblName;
    private int fixedSize=0;


    @SdkDeprecated
    public IDGenerator(String tblName,int size){
        this.fixedSize=size;
        this.tblName = tblName;
    }

    public IDGenerator(String tblName){
        this.tblName = tblName;
    }

    @SdkDeprecated
    public Long getId(){
        if(idList == null){
            if(fixedSize==0){
                idList = new ArrayList<>(batchSize);
            }else{
                idList = new ArrayList<>(fixedSize);
                long[] ids = DB.genLongIds(tblName, fixedSize);
                for (long id : ids) {
                    idList.add(id);
                }
            }
        }
        if(idList.isEmpty()) {
            if(fixedSize!=0){
                throw new KDBizException(ResManager.loadKDString("获取ID数量已超出预定上限。","IDGenerator_0","fi-cal-common", new Object[0]));
            }
            long[] ids = DB.genLongIds(tblName, batchSize);
            // The batch doubles after each refill: 10, 20, 40 … 2560, 5120, then stays at 5120
            // because 5120 exceeds 5000.
            if(batchSize<=5000){
                batchSize = batchSize*2;
            }
            for (long id : ids) {
                idList.add(id);
            }
        }
        Iterator<Long> it = this.idList.iterator();
        Long id = it.next();
        it.remove();
        return id;
    }
}
