/*
 * Checks three small helpers: building a calculation key from a map of dimension values, packing a
 * link into a log tag and reading it back, and handing out IDs drawn from the shared counter in
 * batches. Each test first calls Host.reset, so stored data and counters left by earlier tests do
 * not leak in.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.LogLinkInfo;

class KeysAndIdsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void calcKeyIgnoresVersionAndUnsetDimensions() {
        // The version, the zero project, the blank wbs and the zero aux property must all drop
        // out, so full must give the same key as bare.
        Map<String, Object> full = new HashMap<>();
        full.put("material", 1001L);
        full.put("lot", "L1");
        full.put("matvers", 5L);
        full.put("project", 0L);
        full.put("wbs", "  ");
        full.put("auxproperty", BigDecimal.ZERO);
        Map<String, Object> bare = new HashMap<>();
        bare.put("material", 1001L);
        bare.put("lot", "L1");
        String key = CalcKeyHelper.getCalcKey(full);
        assertEquals(CalcKeyHelper.getKeyStr("material:1001,lot:L1,"), key);
        assertEquals(key, CalcKeyHelper.getCalcKey(bare));
        bare.put("lot", "L2");
        assertEquals(CalcKeyHelper.getKeyStr("material:1001,lot:L2,"), CalcKeyHelper.getCalcKey(bare));
        // An empty map yields null rather than a key built from nothing.
        assertNull(CalcKeyHelper.getCalcKey(new HashMap<>()));
    }

    @Test
    void logTagRoundTrip() {
        String tag = LogMessageBuilder.buildLogTag("err", new LogLinkInfo("cal_bd_costaccount", "cal", "list", "{\"calorg\":1}"));
        LogLinkInfo link = LogMessageBuilder.parseLinkInfo(tag);
        assertEquals("cal_bd_costaccount", link.getTargetFormId());
        assertEquals("cal", link.getTargetAppId());
        assertEquals("list", link.getLinkType());
        assertEquals("{\"calorg\":1}", link.getFilterJson());
        assertEquals("err", LogMessageBuilder.extractPlainText(tag));
        // With no link the tag still carries text but parses to null; a string that is not a tag
        // passes through extractPlainText unchanged and parses to null.
        assertNull(LogMessageBuilder.parseLinkInfo(LogMessageBuilder.buildLogTag("only text", null)));
        assertEquals("plain", LogMessageBuilder.extractPlainText("plain"));
        assertNull(LogMessageBuilder.parseLinkInfo("plain"));
    }

    @Test
    void idsComeInGrowingBatches() {
        IDGenerator generator = new IDGenerator("t_x");
        Set<Long> ids = new HashSet<>();
        // This probe takes one id itself, so the next value is before + 1 plus whatever the
        // generator drew: 1 + 10 + 20 = 31.
        long before = DB.genLongId("t_x");
        for (int i = 0; i < 25; i++) {
            ids.add(generator.getId());
        }
        assertEquals(25, ids.size());
        // Batches of 10 and 20 were drawn, a third was not needed.
        assertEquals(before + 31, DB.genLongId("t_x"));
    }

    @Test
    void fixedSizeIdsRunOut() {
        // A fixed size of 2 means two ids, then KDBizException instead of another draw.
        IDGenerator generator = new IDGenerator("t_x", 2);
        assertNotNull(generator.getId());
        assertNotNull(generator.getId());
        assertThrows(KDBizException.class, generator::getId);
    }
}
