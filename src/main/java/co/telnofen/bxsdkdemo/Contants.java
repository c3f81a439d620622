/*
 * Two public string constants, a site address and an ID value.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String url = "https://m.zujuan.com/";
    public static final String ID = "YOUR_APP_ID";
}
