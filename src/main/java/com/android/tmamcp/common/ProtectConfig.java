package com.android.tmamcp.common;

/**
 * 보호 설정
 */
public class ProtectConfig {
	public ProtectConfig() {
	}
}
