/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service that can't be had here): only the
 * members the app calls. 
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
