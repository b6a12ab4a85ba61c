/*
 * Holds shared static settings: a splash screen time, an item count per page and two fixed
 * activity codes.
 */
package com.misarex.baicelearning;

public class ConfigureSetting {

    public static int SPLASH_SCREEN_TIME = 1500;

    public static int NUM_ITEM_PER_PAGE = 24;

    public static final int COMPOSE_WEIBO_ACTIVITY = 0;
    public static final int COMMUNITY_MESSAGE_DETAIL_ACTIVITY = 1;
}
