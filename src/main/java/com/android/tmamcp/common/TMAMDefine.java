/*
 * Holds the localized alert texts as a table indexed by language, then by message. Each of the
 * three rows lists the same twelve messages in the same order, so an index means the same event in
 * every language.
 */
package com.android.tmamcp.common;

/**
 * TMAMCP 공통 상수
 * LOCALE_MESSAGE[언어][MESSAGE] : 0 한국어, 1 영어, 2 일본어
 */
public interface TMAMDefine {
	/**
	 * Row 0 is Korean, 1 English, 2 Japanese; e.g. LOCALE_MESSAGE[1][4] is "USB connected".
	 */
	String[][] LOCALE_MESSAGE = {
		{ "초기화 실패", "보호 시작 실패", "사용 기간 만료", "일시 정지", "USB 연결 감지", "Wi-Fi 연결 감지",
		  "루팅 감지", "에뮬레이터 감지", "캡쳐 프로그램 감지", "HDMI 연결 감지", "원격 제어 감지", "화면 캡쳐 감지" },
		{ "Init failed", "Start failed", "Timeout", "Paused", "USB connected", "Wi-Fi connected",
		  "Rooted device", "Emulator detected", "Capture app detected", "HDMI connected", "Remote control detected", "Screen capture detected" },
		{ "初期化失敗", "保護開始失敗", "期間満了", "一時停止", "USB接続検知", "Wi-Fi接続検知",
		  "ルーティング検知", "エミュレータ検知", "キャプチャアプリ検知", "HDMI接続検知", "リモート操作検知", "画面キャプチャ検知" }
	};
}
