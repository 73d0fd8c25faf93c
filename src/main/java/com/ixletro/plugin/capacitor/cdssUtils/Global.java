/*
 * Holds two public, mutable string fields, secret and newsecret, with preset initial values.
 */
package com.ixletro.plugin.capacitor.cdssUtils;

public class Global {

    public String secret = "YOUR_SECRET_PLACEHOLDER";
    public String newsecret = "YOUR_NEW_SECRET_PLACEHOLDER";

}
