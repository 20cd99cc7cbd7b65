/*
 * Static helpers that forward analytics events to MobclickAgent.onEvent, wrapping zero to three
 * key/value parameters in a HashMap. onEventWithVersion packs a code location and an error text
 * into one value so failures can be reported in a single parameter.
 */
package com.lorvalin.down;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件
 */
public class EventReporter {
	
	/**
	 * 事件上报
	 * @param eventId 事件id
	 */
	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	/**
	 * 事件上报
	 * @param eventId 事件id
	 * @param key 参数名称
	 * @param value 参数值
	 */
	public static void onEventWithKey(Context context, String eventId, String key, String value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		MobclickAgent.onEvent(context, eventId, map);
	}
	
	/**
	 * 事件上报, 两个参数
	 * @param eventId 事件id
	 */
	public static void onEventWithTwoKeys(Context context, String eventId, String key1, String value1,String key2, String value2) {
		// With equal keys the second put overwrites the first, so only value2 is sent.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key1, value1);
		map.put(key2, value2);
		MobclickAgent.onEvent(context, eventId, map);
	}
	
	/**
	 * 事件上报, 三个参数
	 * @param eventId 事件id
	 */
	public static void onEventWithThreeKeys(Context context, String eventId, String key1, String value1,String key2, String value2,String key3, String value3) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key1, value1);
		map.put(key2, value2);
		map.put(key3, value3);
		MobclickAgent.onEvent(context, eventId, map);
	}
	
	/**
	 * 错误上报, 值中附带版本号
	 */
	public static void onEventWithVersion(Context context, String file, String error, String eventId, String key) {
		Map<String, String> map = new HashMap<String, String>();
		// The value is built as location, then a fixed build tag, then the error text, in that
		// order.
		map.put(key, file + " 1.0.0(R1): " + error);
		MobclickAgent.onEvent(context, eventId, map);
	}
}
