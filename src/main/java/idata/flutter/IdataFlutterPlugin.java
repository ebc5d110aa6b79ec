/*
 * Bridges a Flutter method channel named idata_flutter_sdk to the static IFlyCollector analytics
 * API. onAttachedToEngine creates the channel, keeps the Application and registers this object as
 * handler. onMethodCall then switches on the method name, pulls arguments out of the call, and
 * forwards them to IFlyCollector either directly or through the private helpers, replying with a
 * status text or a value. The helpers turn decoded argument maps into a Config or EventInfo,
 * setting only the fields whose keys are present. The stored Application is shared by init,
 * onKillProcess and getCustomConfig, and detaching removes the handler.
 */
package idata.flutter;

import android.app.Application;

import com.iflytek.idata.IFlyCollector;
import com.iflytek.idata.OnlineConfigListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * idata 统计平台插件
 */
public class IdataFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * 创建通讯管道
     */
    private MethodChannel channel;
    /**
     * Set in onAttachedToEngine before the handler is registered, so every dispatched call sees
     * it; the cast there requires the application context to be an Application, otherwise it
     * throws ClassCastException.
     */
    private Application application;

    /**
     * 初始化 Flutter 插件
     *
     * @param flutterPluginBinding FlutterPluginBinding 实例
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "idata_flutter_sdk");
        application = (Application) flutterPluginBinding.getApplicationContext();
        // Registered last, after both fields are assigned, so no call can reach onMethodCall while
        // channel or application is still null.
        channel.setMethodCallHandler(this);
    }

    /**
     * 处理从 Flutter 端接收到的方法调用请求
     *
     * @param call   MethodCall 对象，包含方法名和参数
     * @param result 用于发送结果回执给 Flutter 端的对象
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch replies once through result, and a name with no matching case gets
        // notImplemented; if a cast or helper throws, this method ends before its reply is sent.
        switch (call.method) {
            case "onEvent": { //自定义事件上报
                // The whole argument map is cast to HashMap, which is how Flutter's standard codec
                // decodes a Dart map; null arguments make trackEvent throw NullPointerException on
                // its first get.
                trackEvent((HashMap<String, ?>) call.arguments); // 使用强制类型转换
                result.success("自定义事件上报成功");
                break;
            }
            case "onEventBegin": { //自定义事件开始计时
                trackEventBegin((HashMap<String, ?>) call.arguments); // 使用强制类型转换
                result.success("自定义事件开始计时");
                break;
            }
            case "onEventEnd": { //自定义事件结束计时
                // Only the eventId entry is read; a missing key yields null, which is passed on
                // unchanged.
                trackEventEnd(call.argument("eventId"));
                result.success("自定义事件结束计时");
                break;
            }
            case "freeLog": { //发送一条自定义日志
                HashMap<String, Object> customLogHashMap = call.argument("json");
                // A missing json entry still sends a log built from an empty JSONObject, so
                // freeLog is called in both branches.
                if (customLogHashMap == null) {
                    IFlyCollector.freeLog(new JSONObject(), true);
                } else {
                    IFlyCollector.freeLog(new JSONObject(customLogHashMap), true);
                }

                result.success("发送一次自定义日志——freeLog");
                break;
            }
            case "init": { //SDK初始化
                // A null argument map throws inside initSdk, so the config refresh and the reply
                // below are skipped.
                //初始化sdk
                initSdk(application, (HashMap<String, ?>) call.arguments);
                // After init a configuration refresh is requested; the listener ignores the data
                // it receives, so nothing in this branch uses the result.
                IFlyCollector.updateCustomConfig(new OnlineConfigListener() {
                    @Override
                    public void onDataReceived(JSONObject obj) {

                    }
                });
                result.success("idata_flutter_sdk 初始化成功!请前往平台查看数据");
                break;
            }
            case "unBindUser": { //解绑账号
                IFlyCollector.unBindUser();
                result.success("解绑账号");
                break;
            }
            case "bindUser": { //绑定账号
                // uid and userInfo are forwarded as read, so either is null when its key is
                // absent.
                String uid = call.argument("uid");
                HashMap<String, String> userData = call.argument("userInfo");
                IFlyCollector.bindUser(uid, userData);
                result.success("绑定账号");
                break;
            }
            case "onPageStart": { //页面启动
                String pageNameStart = call.argument("pageName");
                IFlyCollector.onPageStart(pageNameStart);
                // The reply echoes the page name; with no pageName key, string concatenation makes
                // it 页面启动：null.
                result.success("页面启动：" + pageNameStart);
                break;
            }
            case "onPageEnd": { //页面退出
                String pageNameEnd = call.argument("pageName");
                IFlyCollector.onPageEnd(pageNameEnd);
                result.success("页面退出：" + pageNameEnd);
                break;
            }
            case "flush": { //实时上报
                IFlyCollector.flush();
                result.success("实时上报");
                break;
            }

            case "setEnabled": { //沉默模式，设置SDK开关
                Boolean enabled = call.argument("enabled");
                // Boolean.TRUE.equals turns a missing or null flag into false, so a call without
                // enabled switches the SDK off rather than on.
                IFlyCollector.setEnabled(Boolean.TRUE.equals(enabled));
                result.success("enabled设置成功");
                break;
            }
            case "onError": { //错误信息上报
                String label = call.argument("label");
                String error = call.argument("errorMessage");
                IFlyCollector.onError(label, error);
                result.success("错误信息上报成功");
                break;
            }

            case "onKillProcess": { //主动上报自定义事件kill
                IFlyCollector.onKillProcess(application.getApplicationContext());
                result.success("kill事件上报");
                break;
            }

            case "getCurrentSessionId": { //获取用户sessionId
                // Unlike the other branches, the reply is the session ID value itself rather than
                // a status message.
                result.success(IFlyCollector.getCurrentSessionId());
                break;
            }

            case "getCustomConfig": { //获取用户配置参数
                // A refresh is requested with a listener that does nothing, and getCustomConfig is
                // read right after without waiting on it, so the reply holds whatever value the
                // collector returns at that moment.
                IFlyCollector.updateCustomConfig(new OnlineConfigListener() {
                    @Override
                    public void onDataReceived(JSONObject obj) {

                    }
                });
                String key = call.argument("key");
                result.success(IFlyCollector.getCustomConfig(application, key));
                break;
            }

            default:
                result.notImplemented();
        }
    }

    /**
     * 当插件从引擎中分离时调用
     *
     * @param binding FlutterPluginBinding 实例
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops further calls reaching this instance; the channel and
        // application fields keep their values.
        channel.setMethodCallHandler(null);
    }

    /**
     * 自定义事件初始化功能
     *
     * @param application       Application 实例
     * @param initializationMap 初始化配置的参数
     */
    private void initSdk(Application application, HashMap<String, ?> initializationMap) {

        // Each value is cast to the type its setter expects, and a present key of another type
        // throws ClassCastException; for example a Dart int above 2147483647 arrives as a Long and
        // fails the Integer cast.
        String appId = (String) initializationMap.get("androidAppid");
        Boolean debug = (Boolean) initializationMap.get("debugMode");
        Integer sessionContinueMillis = (Integer) initializationMap.get("sessionContinueMillis");
        Integer maxCacheSize = (Integer) initializationMap.get("cacheSize");
        Boolean catchNativeCrash = (Boolean) initializationMap.get("catchNativeCrash");
        Boolean catchUncaughtException = (Boolean) initializationMap.get("captureUncaughtException");
        HashMap<String, String> headerParams = (HashMap<String, String>) initializationMap.get("headerParams");
        Integer sendInterval = (Integer) initializationMap.get("sendInterval");
        String logDestination = (String) initializationMap.get("longDestination");
        String configDestination = (String) initializationMap.get("configDestination");
        Boolean backgroundMode = (Boolean) initializationMap.get("enableBackgroundStatic");
        String channel = (String) initializationMap.get("channel");
        Boolean autoPage = (Boolean) initializationMap.get("autoPage");
        String source = (String) initializationMap.get("source");
        //duid：数据来源标识
        String duid = (String) initializationMap.get("duid");

        //初始化配置
        IFlyCollector.Config config = new IFlyCollector.Config();
        // appId is set even when absent, so a map without androidAppid passes null to the Config.
        config.setAppId(appId);//设置APPId
        // Optional settings are applied only when their key is present; an absent key leaves the
        // Config's own value untouched.
        if (sessionContinueMillis != null) {
            config.setSessionContinueMillis(sessionContinueMillis);//设置session间隔时长
        }
        if (maxCacheSize != null) {
            config.setMaxCacheSize(maxCacheSize);//数据达到指定条数会本地存储
        }
        if (catchNativeCrash != null) {
            config.setCatchNativeCrash(catchNativeCrash);//打开之后能够统计Native崩溃
        }
        if (catchUncaughtException != null) {
            config.setCatchUncaughtException(catchUncaughtException);// 开启崩溃日志收集功能
        }
        if (headerParams != null) {
            config.setHeaderParams(headerParams);//头部参数
        }
        if (sendInterval != null) {
            config.setSendInterval(sendInterval);// 设置数据发送间隔时间
        }
        if (logDestination != null) {
            config.setLogDestination(logDestination);//日志收集控制台标识路由
        }
        if (configDestination != null) {
            config.setConfigDestination(configDestination);//云端配置服务标识路由
        }
        if (channel != null) {
            config.setChannel(channel); // 统计平台：渠道
        }
        if (autoPage != null) {
            config.setAutoPage(autoPage); // 统计平台：设置页面是否自动上报
        }
        if (source != null) {
            config.setSource(source); // 统计平台：表示数据隶属于哪个平台
        }
        //记录数据来源标识(duid)
        if (duid != null) {
            // duid goes straight to the collector rather than into the Config, and is set before
            // init runs.
            IFlyCollector.setDUID(duid);
        }

        // Unlike the settings above, background mode is always set; a missing or null value
        // becomes false.
        config.setBackgroundMode(Boolean.TRUE.equals(backgroundMode));//是否开启后台统计，默认关闭

        // Debug mode is applied before init is called, with a missing debugMode treated as false.
        IFlyCollector.setDebugMode(Boolean.TRUE.equals(debug));//开启debug模式
        // init runs last, once every Config field and the DUID have been set.
        IFlyCollector.init(application, config);//初始化SDK
    }

    /**
     * 自定义事件上报功能
     *
     * @param eventData 上报的自定义事件的数据
     */
    private void trackEvent(HashMap<String, ?> eventData) {
        // eventId is passed to the EventInfo constructor even when null; the other keys are
        // optional, and a missing key gives null so its setter is skipped.
        String eventId = (String) eventData.get("eventId");
        String moduleId = (String) eventData.get("moduleId");
        HashMap<String, String> udMap = (HashMap<String, String>) eventData.get("udMap");
        String objectId = (String) eventData.get("objectId");
        String extension = (String) eventData.get("extension");
        // duration is read as Number because the codec gives Integer or Long depending on size;
        // longValue covers both, so 1500 from Dart becomes 1500L.
        Number duration = (Number) eventData.get("duration");

        //自定义事件参数
        IFlyCollector.EventInfo eventInfo = new IFlyCollector.EventInfo(eventId);
        if (moduleId != null) {
            eventInfo.setModuleId(moduleId);//模块标识，对事件类型统一命名
        }
        if (udMap != null) {
            eventInfo.setUdMap(udMap);//自定义事件的参数
        }
        if (objectId != null) {
            eventInfo.setObjectId(objectId);//运营平台上，显示的事件名称
        }
        if (extension != null) {
            eventInfo.setExtension(extension);
        }
        if (duration != null) {
            eventInfo.setDuration(duration.longValue());//设置事件执行时长
        }
        IFlyCollector.onEvent(eventInfo);
    }

    /**
     * 自定义事件开始上报功能
     *
     * @param eventData 上报的自定义事件的数据
     */
    private void trackEventBegin(HashMap<String, ?> eventData) {
        // Same field handling as trackEvent, except that duration is not read.
        String eventId = (String) eventData.get("eventId");
        String moduleId = (String) eventData.get("moduleId");
        HashMap<String, String> udMap = (HashMap<String, String>) eventData.get("udMap");
        String objectId = (String) eventData.get("objectId");
        String extension = (String) eventData.get("extension");

        //自定义事件参数
        IFlyCollector.EventInfo eventInfo = new IFlyCollector.EventInfo(eventId);
        if (moduleId != null) {
            eventInfo.setModuleId(moduleId);//模块标识，对事件类型统一命名
        }
        if (udMap != null) {
            eventInfo.setUdMap(udMap);//自定义事件的参数
        }
        if (objectId != null) {
            eventInfo.setObjectId(objectId);//运营平台上，显示的事件名称
        }
        if (extension != null) {
            eventInfo.setExtension(extension);
        }

        IFlyCollector.onEventBegin(eventInfo);
    }

    /**
     * 自定义事件结束上报功能
     *
     * @param eventId 上报的事件id
     */
    private void trackEventEnd(String eventId) {
        // Only the event ID reaches onEventEnd, so within this plugin the end call is tied to its
        // begin call through that string alone.
        IFlyCollector.onEventEnd(eventId);
    }

}
