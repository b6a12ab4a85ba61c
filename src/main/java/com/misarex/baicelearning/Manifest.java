/*
 * Holds one permission name string for the push provider's write access.
 */
package com.misarex.baicelearning;

public final class Manifest {
    public static final class permission {
        public static final String baicelearning = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.misarex.baicelearning";
    }
}
