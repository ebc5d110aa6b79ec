/*
 * Receives the online config on the worker thread after updateProcess has stored it.
 */
package com.iflytek.idata;

import org.json.JSONObject;

/**
 * 在线配置更新回调
 */
public interface OnlineConfigListener {

    void onDataReceived(JSONObject obj);
}
