/*
 * Empty class that declares no fields or methods.
 */
package com.miritix.treadmill.pub.util;

public class AppUtil {
}
