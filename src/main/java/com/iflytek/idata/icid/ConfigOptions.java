/*
 * Carries the appid that IFlyIdAPI logs together with the device id.
 */
package com.iflytek.idata.icid;

public class ConfigOptions {

    String appId;

    public ConfigOptions setAppId(String appId) {
        this.appId = appId;
        return this;
    }
}
