/*
 * Supplies the read permission list used when connecting to Facebook; it holds a single entry,
 * user_posts.
 */
package com.dordavia.facebook;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook接続時のパーミッションリスト
 *
 */
public abstract class FacebookPermissions {

    /**
     * データ取得時のパーミッションリスト
     */
    public static List getReadPermissions() {
        return Arrays.asList("user_posts");
    }
}
