/*
 * Declares an empty final class marked SdkDeprecated, with no members.
 */
package kd.fi.cal.common.util;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public final class CloneUtils {
}
