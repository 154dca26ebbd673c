/*
 * Holds a permission name string as a compile-time constant that code can reference.
 */
package com.elritec.metalstorm;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.elritec.metalstorm.permission.C2D_MESSAGE";
    }
}
