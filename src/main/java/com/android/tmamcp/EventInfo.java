package com.android.tmamcp;

/**
 * 이벤트 로그 한 건
 */
final class EventInfo {
	int type;
	String name;
	String value;
	String detail;
	String extra;
	String time;
}
