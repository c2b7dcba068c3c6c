/*
 * Holds permission name strings as constants, grouped under a nested permission class for lookup
 * by name.
 */
package zendalor.com.sexsearch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.xdating.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.example.xdating.permission.RECEIVE_ADM_MESSAGE";
    }
}
