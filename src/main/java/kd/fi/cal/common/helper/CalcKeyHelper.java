/*
 * Turns a map of dimension values into a short fixed-length key. It walks a fixed field order,
 * skips values that count as database defaults, and joins the rest as "name:value," pairs. That
 * text is hashed with SHA-256 and Base64-encoded, so equal non-default dimensions give the same
 * key whatever the map's order.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class CalcKeyHelper {

    public static final String KEY_MATERIAL = "material";//物料

    public static final String KEY_VERSION = "matvers";//物料版本

    public static final String KEY_AUXPTY = "auxproperty";//辅助属性

    public static final String KEY_PROJECT = "project"; // 项目

    public static final String KEY_TRACKNUMBER = "tracknumber";//跟踪号

    public static final String KEY_WBS = "wbs"; // WBS

    public static final String KEY_PROFITCENTER = "profitcenter";//利润中心

    public static final String KEY_CPROFITCENTER = "cprofitcenter";//对方利润中心

    public static final String KEY_CONFIGUREDCODE = "configuredcode";//配置

    public static final String KEY_LOT = "lot";//检验批

    /**
     * This order fixes the hashed text, so reordering changes every key; the profit center fields
     * are not listed and never affect it.
     */
    private static final String[] ORDER_KEYARRAY = {KEY_MATERIAL, KEY_VERSION, KEY_AUXPTY, KEY_PROJECT, KEY_TRACKNUMBER, KEY_CONFIGUREDCODE, KEY_LOT,
            KEY_WBS};

    /**
     * Default means null, a blank string, a BigDecimal that is numerically zero (0.00 too), or
     * anything else that prints as "0", such as Long 0.
     */
    private static boolean isDbDefaultValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value.getClass() == String.class) {
            return StringUtils.isBlank((String) value);
        }
        if (value.getClass() == BigDecimal.class) {
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        return value.toString().equals("0"); // long
    }

    /**
     * 将维度生成key
     *
     * @param values
     * @return
     */
    public static String getCalcKey(Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();

        for (String keyCol : ORDER_KEYARRAY) {
            Object value = values.get(keyCol);
            if (KEY_VERSION.equals(keyCol)) {
                // Forcing 0L makes the version a default value, so it is never appended.
                value = 0L; // 物料版本不参与key计算
            }
            if (!isDbDefaultValue(value)) {
                // Example: material 1001 and lot "L1" give "material:1001,lot:L1," before hashing.
                sb.append(keyCol).append(':').append(value).append(',');
            }
        }

        // When every dimension is a default, the result is null rather than the hash of an empty
        // string.
        if (sb.length() == 0) {
            return null;
        }

        return getKeyStr(sb.toString());
    }

    /**
     * 将维度组合的串 进行sha256 与Base64编码
     *
     * @param message
     * @return
     */
    public static String getKeyStr(String message) {
        return getSHA256Base64Str(message);
    }

    /**
     * sha256 与Base64编码
     *
     * @param message
     * @return
     */
    private static String getSHA256Base64Str(String message) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest encodes to a 44-character Base64 string with padding.
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e1) {
            throw new KDBizException(String.format("CalcKeyHelper:[%s] args:[%s]", e1.getMessage(), message));
        }
    }

}
