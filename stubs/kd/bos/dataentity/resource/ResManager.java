// Stand-in for the host platform: localised texts; the text given is the text answered, formatted when arguments come with it.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resource id and project are ignored here. The platform looks the text up by resource id
     * in the user's language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
