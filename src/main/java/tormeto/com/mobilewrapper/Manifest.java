/*
 * Holds the custom permission name string for C2D messaging.
 */
package tormeto.com.mobilewrapper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.meldazo.permission.C2D_MESSAGE";
    }
}
