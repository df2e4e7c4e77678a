/*
 * Reacts to connectivity broadcasts, and only when NetworkUtils reports the network usable. It
 * then posts an upload message to the UploadScheduler singleton's handler and, unless
 * ConfigManager's syncing flag is set, runs a ConfigSyncTask in the background.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import com.transsion.mi.sdk.ta.core.utils.NetworkUtils;
import com.transsion.mi.sdk.ta.core.utils.ThreadManager;

import config.ConfigManager;
import config.ConfigSyncTask;
import ta.storage.UploadScheduler;

/**
 * 网络状态变更广播接收器
 * <p>
 * 职责：收到网络变化广播且网络可用时，主动触发：
 * 1. 通知上传调度器（UploadScheduler）
 * 2. 配置同步（ConfigManager），同步进行中时跳过
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 非网络变化事件，直接忽略
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        // 网络可用
        if (NetworkUtils.checkNetworkState()) {

            // 向上传调度器的 Handler 发送消息
            UploadScheduler scheduler = UploadScheduler.getInstance();
            // obtainMessage makes the scheduler's handler the target, so sendMessage delivers the
            // message on that handler's thread, not this receiver's.
            Message message = scheduler.handler.obtainMessage();
            message.what = UploadScheduler.MSG_WHAT_UPLOAD;
            message.obj = 0;
            scheduler.handler.sendMessage(message);

            // 触发配置同步
            ConfigManager configManager = ConfigManager.getInstance();
            // While a sync is flagged as running, repeated broadcasts start no second sync task.
            if (!configManager.syncing.get()) {
                ThreadManager.executeInBackground(new ConfigSyncTask(configManager, false));
            }
        }
    }
}
