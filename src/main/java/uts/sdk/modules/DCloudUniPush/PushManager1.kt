/*
 * Posts, removes and clears local notifications, keeps in-memory push messages per app id, and
 * holds queues of click and receive messages waiting to be handed on. Each notification operation
 * goes through processAction, which switches on the intent action. createNotification wraps a
 * message's bundle in a create intent. The posted notification's tap is a click-action intent
 * aimed at a service component. processAction handles a click by calling clickHandle, which finds
 * the message by app id and uuid, queues or dispatches it and drops it from the records, then
 * starts an activity. comsumeMessages hands out the queues and empties them.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

import java.io.File

open class PushManager1 {
    private var ACTION_TYPE_CREATE:String = "ACTION_TYPE_CREATE"
    private var ACTION_TYPE_REMOVE:String = "ACTION_TYPE_REMOVE"
    private var ACTION_TYPE_CLEAR:String = "ACTION_TYPE_CLEAR"
    private var ACTION_TYPE_CLICK:String = "ACTION_TYPE_CLICK"
    /**
     * Message lists keyed by app id, in insertion order. addPushMessage does not check for
     * duplicates, so the same message can appear twice, and removePushMessage removes only its
     * first occurrence.
     */
    private var mAppMessages:Map<String,UTSArray<PushMessage>> = Map<String,UTSArray<PushMessage>>()
    open fun createNotification(context:Context,message:PushMessage){
        // The default channel is created before posting because on API 26 and above a notification
        // sent to a channel that does not exist is not shown.
        PushChannelManager1.getInstance().createDefaultChannel(context);
        val intent = Intent(ACTION_TYPE_CREATE)
        // The bundle's keys must match the extras read in the create branch of processAction:
        // title, content, nId, when, icon, sound, category and channelId.
        intent.putExtras(message.toBundle())
        processAction(context, intent)
    }

    open fun addPushMessage(pAppid:String,pMsg:PushMessage) {
        var _arr = mAppMessages.get(pAppid)
        if (_arr == null) {
            _arr = UTSArray<PushMessage>()
            mAppMessages.set(pAppid,_arr)
        }
        _arr.push(pMsg)
    }

    //待处理的点击消息
    private var mNeedExecClickMessages:UTSArray<PushMessage> = UTSArray<PushMessage>()
    //待处理的送达消息
    private var mNeedExecReceiveMessages:UTSArray<PushMessage> = UTSArray<PushMessage>()
    /**
     * At most one click stays pending: if one is already queued, the list is replaced with a new
     * empty one before the push, so only the newest click is kept. Receive messages accumulate
     * instead.
     */
    open fun addNeedExecClickMessage(pushMessage:PushMessage){
        if(mNeedExecClickMessages.length>0){
            mNeedExecClickMessages = UTSArray<PushMessage>()
        }
        mNeedExecClickMessages.push(pushMessage)
    }
    open fun addNeedExecReceiveMessage(pushMessage:PushMessage){
        mNeedExecReceiveMessages.push(pushMessage)
    }

    open fun removePushMessage(pAppid:String,pPushMsg:PushMessage) {
        val _arr = mAppMessages.get(pAppid)
        // indexOf compares by PushMessage equality, and nothing happens when the app id or the
        // message is unknown.
        if (_arr != null && _arr.indexOf(pPushMsg) >= 0) {
            _arr.splice(_arr.indexOf(pPushMsg),1)
        }
    }

    /**
     * The callback gets the live list, and splice(0) empties it right after the callback returns.
     * A type other than "click" or "receive" does nothing and never calls the callback.
     */
    open fun comsumeMessages(type:String,cb:((UTSArray<PushMessage>)->Unit)){
        if(type=="click"){
            cb(mNeedExecClickMessages)
            mNeedExecClickMessages.splice(0)
        }else if (type=="receive"){
            cb(mNeedExecReceiveMessages)
            mNeedExecReceiveMessages.splice(0)
        }
    }

    open fun processAction(context: Context, intent: Intent) {
        val notificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //获取当前的 Action 类型
        when (intent.getAction()) {
            ACTION_TYPE_CREATE -> {
                val title = intent.getStringExtra("title")
                val message = intent.getStringExtra("content")
                // Missing extras fall back to 0, so messages without an nId all share notification
                // id 0 and replace each other.
                val nId = intent.getIntExtra("nId", 0)
                val kWhen = intent.getLongExtra("when", 0)
                val icon = intent.getStringExtra("icon")
                val sound = intent.getStringExtra("sound")
                val category = intent.getStringExtra("category")
                var channelId = intent.getStringExtra("channelId")
                //点击的广播
                val i = Intent(
                    ACTION_TYPE_CLICK)
                // The click intent copies every extra of the create intent, so clickHandle can
                // later read appid, uuid, nId and payload from it.
                i.setComponent(ComponentName(context.getPackageName(), "uts.sdk.modules.DCloudUniPush.PushActionService"))
                i.putExtras(intent.getExtras()!!)
                var flags = PendingIntent.FLAG_ONE_SHOT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                }

                // nId is used as the request code, so notifications with different ids get
                // separate PendingIntents.
                val contentIntent = PendingIntent.getService(
                    context,
                    nId,
                    i,
                    flags
                )


                //获取 Builder 对象
                val builder: Notification.Builder

                //版本适配
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above a builder needs a channel, so a null or empty channelId
                    // falls back to the local push channel.
                    if(TextUtils.isEmpty(channelId)){
                        channelId = PushChannelManager1.LOCAL_PUSH_CHANNEL_ID
                    }
                    builder = Notification.Builder(context,channelId)
                } else {
                    builder = Notification.Builder(context)
                }
                var bitmap:Bitmap? = null;
                try{
                    if(!TextUtils.isEmpty(icon)){
                        // The icon path is resolved to an absolute path and used only if the file
                        // exists. A failed decode leaves bitmap null, and an exception is logged,
                        // so both fall through to the drawable fallback below.
                        if(fileIsExist(icon!!)){
                            bitmap = BitmapFactory.decodeFile(UTSAndroid.convert2AbsFullPath(icon))
                        }
                    }
                }catch(e:Exception){
                    e.printStackTrace()
                }
                if(bitmap!=null){
                    builder.setLargeIcon(bitmap)
                }
                // getIdentifier returns 0 when no drawable named push_small exists, and then the
                // app icon is used as the small icon.
                val id_small = context.getResources().getIdentifier("push_small","drawable",context.getPackageName())
                if(id_small<=0){
                    builder.setSmallIcon(context.getApplicationInfo().icon)
                }else {
                    builder.setSmallIcon(id_small)
                }
                val id = context.getResources().getIdentifier("push","drawable",context.getPackageName())
                // Large icon fallback order: the decoded icon file, then the push drawable, then
                // the app icon.
                if(bitmap==null) {
                    if (id <= 0) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
                    } else {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                    }
                    if(bitmap!=null) {
                        builder.setLargeIcon(bitmap)
                    }
                }

                //设置通知栏标题
                builder.setContentTitle(title)
                //设置通知栏内容
                builder.setContentText(message)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setShowWhen(true)
                }
                builder.setWhen(kWhen)
                // Only the exact value "system" turns on the default sound. Any other value, or
                // null, sets no sound.
                if ("system" == sound) {
                    builder.setDefaults(Notification.DEFAULT_SOUND)
                }
                builder.setAutoCancel(true)
                builder.setContentIntent(contentIntent)
                builder.setCategory(category)
                //创建通知
                val notification = builder.build()
                try{
                    // A failure to post is only logged, so the caller gets no signal that the
                    // notification was not shown.
                    notificationManager.notify(nId, notification)
                }catch(e:Exception){
                    e.printStackTrace()
                }

            }
            ACTION_TYPE_REMOVE -> {
                // The remove branch reads the id from "id", not "nId", and cancels id 0 when the
                // extra is absent.
                val _id = intent.getIntExtra("id", 0)
                notificationManager.cancel(_id)
            }
            ACTION_TYPE_CLEAR -> {
                notificationManager.cancelAll()
                val _appid = intent.getStringExtra("_appId")
                if(_appid!=null) {
                    // This clears the singleton's records for the app, not this instance's, which
                    // only matters if other instances exist.
                    PushManager1.getInstance().mAppMessages.delete(_appid)
                }
            }
            ACTION_TYPE_CLICK -> {
                // clickHandle runs first because it may put __start_first_web__ and
                // __first_web_url__ on this same intent, and those extras are read just below.
                clickHandle(intent, notificationManager)
                val _intent = Intent()
                _intent.setClassName(context, "io.dcloud.PandoraEntry")
                val appid = intent.getStringExtra("appid")
                _intent.putExtra("appid", appid)
                val isStartWeb = intent.getBooleanExtra("__start_first_web__", false)
                if(isStartWeb){
                    _intent.putExtra("__start_first_web__",isStartWeb)
                    _intent.putExtra("__first_web_url__",intent.getStringExtra("__first_web_url__"))
                }
                _intent.putExtra("__start_from__", 3);
                _intent.putExtra("__payload__", intent.getStringExtra("payload"))
                // NEW_TASK is needed because the context here may not be an activity, and
                // CLEAR_TOP brings an existing entry activity forward.
                _intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                context.startActivity(_intent)
            }
        }
    }

    open fun clickHandle(intent:Intent,_notificationManager:NotificationManager) {
        val _bundle = intent.getExtras()!!
        val appid = _bundle.getString("appid")
        //点击的传递数据
        val uuid = _bundle.getString("uuid")
        // Uses the same nId the notification was posted with, so the cancel below removes that
        // notification.
        val _id = intent.getIntExtra("nId", 0)
        //取消本地 Notification
        _notificationManager.cancel(_id)
        var _pushMessage:PushMessage? = null
        if(appid!=null && uuid!=null) {
            _pushMessage = findPushMessage(appid, uuid);
        }
        if(_pushMessage!=null){
            var isStartWeb = false
            //处理广告点击事件
            if(!TextUtils.isEmpty(_pushMessage.mPayload)){
                try{
                    val adUrl = JSON.parseObject(_pushMessage.mPayload?:"")?.getString("__adurl")
                    if(!TextUtils.isEmpty(adUrl)) {
                        intent.putExtra("__start_first_web__",true)
                        intent.putExtra("__first_web_url__",adUrl)
                        isStartWeb = true
                    }                    
                }catch(e:Exception){
                    e.printStackTrace()
                }
            }
            // The order matters: sendEvent is called only when no ad URL was found, and the click
            // is queued only if sendEvent returns false.
            if(!isStartWeb && !sendEvent("click",_pushMessage)){
                addNeedExecClickMessage(_pushMessage)
            }
            if(appid!=null) {
                removePushMessage(appid, _pushMessage)
            }
        }else{
            // When no stored message matches, a message is rebuilt from the bundle. It is always
            // queued as a click, even if an ad URL was found.
            _pushMessage = PushMessage(_bundle)
            if(!TextUtils.isEmpty(_pushMessage.mPayload)){
                try{
                    val adUrl = JSON.parseObject(_pushMessage.mPayload!!)?.getString("__adurl")
                    if(!TextUtils.isEmpty(adUrl)) {
                        intent.putExtra("__start_first_web__",true)
                        intent.putExtra("__first_web_url__",adUrl)
                    }                
                }catch(e:Exception){
                    e.printStackTrace()
                }
            }
            addNeedExecClickMessage(_pushMessage)
        }
        _bundle.clear();
    }

    /**
     * If the app id has a list, only that list is searched. Otherwise every app's list is
     * searched. When several entries share the uuid, the last one visited wins.
     */
    open fun findPushMessage(pAppid:String,pUuid:String):PushMessage?{
        var _ret: PushMessage? = null
        val _arr = mAppMessages.get(pAppid)
        if(_arr==null) {
            mAppMessages.forEach {value,key ->
                value?.forEach {
                    if (pUuid == it.messageUUID) {
                        _ret = it
                    }
                }
            }
        }else {
            _arr.forEach {
                if (pUuid == it.messageUUID) {
                    _ret = it
                }
            }
        }
        return _ret
    }
    open fun fileIsExist(path:String):Boolean{
        // Relative paths are resolved through UTSAndroid before the existence check, the same
        // resolution used when decoding the icon.
        return File(UTSAndroid.convert2AbsFullPath(path)).exists()
    }


    companion object{
        private var instance: PushManager1? = null
        /**
         * Creates the shared instance lazily on first call, and later calls return the same object
         * with its records and queues.
         */
        fun getInstance(): PushManager1 {
            if (instance == null) {
                instance = PushManager1()
            }
            return instance!!
        }
    }
}
