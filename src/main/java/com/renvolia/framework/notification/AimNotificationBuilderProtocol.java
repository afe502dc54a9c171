package com.renvolia.framework.notification;

import android.content.Context;

/**
 * Builds a player notification with its collapsed and expanded layouts.
 */
public interface AimNotificationBuilderProtocol {

    /**
     * Layout resource ids; the setters return the builder so calls can chain.
     */
    AimNotificationBuilderProtocol setContentViewCollapsed(int contentView);

    AimNotificationBuilderProtocol setContentViewExpanded(int contentView);

    AimPlayerNotificationProtocol build(Context context, Class<?> theActivityClass);
}
