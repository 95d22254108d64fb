/*
 * Persists a few account and device values in one private SharedPreferences file named by
 * ACCOUNT_CONFIG, so they survive app restarts. Each save opens that file, writes through an
 * editor and finishes with apply, which writes to disk asynchronously. Each getter reads the same
 * file and falls back to a default when its key is absent. clearAccountConfig removes every key at
 * once, after which every getter returns its default.
 */
package com.miritix.treadmill.pub;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
    private final String ACCOUNT_CONFIG="ACCOUNT_CONFIG";
    private Context context;

    public AppConfig(Context context) {
        this.context = context;
    }
    //保存用户id
    public void saveUserId(int userid){
        SharedPreferences sp =context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("userid",userid);
        editor.apply();
    }
    //获取用户id
    public int getUserId(){
       // Returns 0 when no id has been saved yet or after clearAccountConfig.
       return context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE).getInt("userid",0);
    }
    //设置on状态
    public void saveOn(boolean isOn){
        SharedPreferences sp =context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isOn",isOn);
        editor.apply();
    }
    //获取on状态
    public boolean isOn(){
        return context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE).getBoolean("isOn",false);
    }
    //保存设备信息
    public void saveLastDeviceImf(String name,String addr){
        SharedPreferences sp =context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("name",name);
        editor.putString("addr",addr);
        editor.apply();
    }
    //获取设备信息
    public String[] getLastDeviceImf(){
        // Element 0 is the saved name and element 1 the address. Either one is null when nothing
        // was saved, so callers must check both before use.
        String[] str={ context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE).getString("name",null),
                context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE).getString("addr",null)};
        return str;
    }
    //清除app配置文件
    public void clearAccountConfig(){
        SharedPreferences sp =context.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }


}
