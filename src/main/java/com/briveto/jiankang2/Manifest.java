/*
 * Names the permission that CoreService requires of JPush broadcast senders.
 */
package com.briveto.jiankang2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "com.briveto.jiankang2.permission.JPUSH_MESSAGE";
    }
}
