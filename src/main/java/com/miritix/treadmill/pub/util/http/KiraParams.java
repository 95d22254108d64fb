/*
 * Request parameters that leave out absent values. A null String or File, or a number equal to -1,
 * is skipped. Every other value is added as a body field, and each String field is logged as it is
 * added.
 */
package com.miritix.treadmill.pub.util.http;

import com.kira.kiralibrary.tools.UsualTools;

import java.io.File;

import org.xutils.http.RequestParams;

public class KiraParams extends RequestParams {

    public void put(String key, String value) {
        if (value != null) {
            addBodyParameter(key, value);
        }
    }

    /**
     * -1 works as "not set": put("age", -1) adds nothing, while put("age", 0) adds "0".
     */
    public void put(String key, int value) {
        if (value != -1) {
            addBodyParameter(key, value + "");
        }
    }

    public void put(String key, long value) {
        if (value != -1) {
            addBodyParameter(key, value + "");
        }
    }

    public void put(String key, float value) {
        if (value != -1) {
            addBodyParameter(key, value + "");
        }
    }

    /**
     * The float is formatted by UsualTools.stayPoint with stayNumber before being sent, unless it
     * is -1.
     */
    public void put(String key, float value, int stayNumber) {
        if (value != -1) {
            String newV = UsualTools.stayPoint(value, stayNumber);
            addBodyParameter(key, newV);
        }
    }

    public void put(String key, File value) {
        if (value != null) {
            addBodyParameter(key, value);
        }
    }

    /**
     * Only String fields pass through this override and get logged; the File overload resolves to
     * a different addBodyParameter, so files are not logged here.
     */
    @Override
    public void addBodyParameter(String name, String value) {
        super.addBodyParameter(name, value);
        UsualTools.showPrintMsg("params:" + name + "=" + value);
    }

}
