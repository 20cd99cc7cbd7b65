/*
 * Keeps one shared list of Activity instances so callers can register a screen when it opens, drop
 * it when it goes away, and later finish every registered screen at once. Adding an instance that
 * is already in the list has no effect, and finishAll leaves the list empty.
 */
package com.rentalia.yingyuword.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈, 提供了添加和清除的相关方法
 */

public class ActivityStack {

    private static ActivityStack instance;
    private List<Activity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    /**
     * 提供了单例的实例化方法
     *
     * @return return
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                // The second null check inside the lock stops two callers that both passed the
                // first check from each building an instance.
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * 关闭所有Activity并清空栈
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();

    }

    /**
     * 清空栈
     */
    public void clear() {
        activities.clear();
    }

    /**
     * 添加Activity
     *
     * @param activity activity
     */
    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }
}
