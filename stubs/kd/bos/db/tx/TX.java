// Stand-in for the host platform: opens transaction scopes (see TXHandle).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Gives the same do-nothing handle as required(); the platform's requiresNew runs its work in
     * a transaction of its own, apart from the caller's.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
