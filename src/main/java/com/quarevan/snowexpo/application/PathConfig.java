/*
 * Holds the base server addresses that the adapters prepend to relative paths, plus a city field
 * that can be changed.
 */
package com.quarevan.snowexpo.application;

public class PathConfig {
    //测试地址
    public static final String TESTURL="http://expo.example";
    public static final String HTTPURL="http://expo.example/";
    //测试https地址
    public static final String HTTPSURL="https://expo.example";
    //当前城市拼音
    public static String CITY_SPELL;

}
