/*
 * Application subclass that sets up process-wide services at startup: it publishes itself as a
 * static instance, initializes Firebase, builds the four manager objects, and configures the TMS
 * push SDK. onCreate fixes the order, assigning instance first, then initializing Firebase, then
 * the managers, then TMS. The managers are lateinit with private setters, so reading one before
 * onCreate has assigned it throws UninitializedPropertyAccessException.
 */
package lina.channel.ldc.app

import android.app.Application
import android.os.Build
import com.google.firebase.FirebaseApp
import com.tms.sdk.TMS
import com.tms.sdk.common.util.BadgeConfig
import com.tms.sdk.common.util.NotificationConfig
import lina.channel.ldc.app.manager.ReadException
import lina.channel.ldc.app.manager.SessionException
import lina.channel.ldc.app.push.PushClickActivity
import lina.channel.ldc.app.push.PushLogReceiver
import unnamed.AppIronAuthenticator
import unnamed.DebugLogger
import unnamed.PrefsStore
import unnamed.SecurityScanner
import unnamed.ToastHelper

class LinaApplication : Application() {

    // Managers - initialized in onCreate
    lateinit var storage: PrefsStore private set
    lateinit var toastHelper: ToastHelper private set
    lateinit var ironManager: AppIronAuthenticator private set
    lateinit var securityScanner: SecurityScanner private set

    companion object {
        /**
         * Names the Java getter instance() rather than getInstance(), which keeps it from clashing
         * on the JVM with the explicit getInstance() function below.
         */
        @get:JvmName("instance")
        lateinit var instance: LinaApplication
            private set

        /**
         * Like the property, this throws if called before onCreate has assigned instance.
         */
        fun getInstance(): LinaApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        DebugLogger.checkDebugText(SessionException.decodeString(""))
        // Assigned before initManagers and initTms run, so code they reach can already use
        // LinaApplication.instance.
        instance = this

        FirebaseApp.initializeApp(this)

        // Initialize managers
        initManagers()

        logInit()
        initTms()
    }

    /**
     * Each manager receives this Application as its context, and all four are assigned here before
     * TMS is configured.
     */
    private fun initManagers() {
        DebugLogger.checkDebugText(ReadException.decodeString(""))
        storage = PrefsStore(this)
        toastHelper = ToastHelper(this)
        ironManager = AppIronAuthenticator(this)
        securityScanner = SecurityScanner(this)
    }

    private fun logInit() {
        DebugLogger.checkDebugText(ReadException.decodeString(""))
    }

    private fun initTms() {
        DebugLogger.checkDebugText(SessionException.decodeString(""))

        val tmsBuilder = TMS.Builder()
        tmsBuilder.setDebugEnabled(false)
        tmsBuilder.setDebugTag(ReadException.decodeString(""))
        tmsBuilder.setPrivateEnabled(false)
        // Sender id and app key come from string resources, while the server URL comes from
        // SessionException.decodeString.
        tmsBuilder.setFirebaseSenderId(getString(R.string.fcm_sender_id))
        tmsBuilder.setServerAppKey(getString(R.string.tms_server_app_key))
        tmsBuilder.setServerUrl(SessionException.decodeString(""))
        tmsBuilder.setBadgeConfig(buildBadgeConfig())
        tmsBuilder.setNotificationConfig(buildNotificationConfig())
        // build(this) applies everything set above; the two config objects are created first so
        // they are complete when handed over.
        tmsBuilder.build(this)
    }

    private fun buildBadgeConfig(): BadgeConfig {
        val builder = BadgeConfig.Builder()
        // API 26 (O) and above only enables the notification badge. Older releases instead turn on
        // the launcher badge with auto-update and auto-clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setNotificationBadgeEnabled(true)
        } else {
            builder.setLauncherBadgeEnabled(true)
            builder.setLauncherBadgeAutoUpdateEnabled(true)
            builder.setLauncherBadgeAutoClearEnabled(true)
        }
        return builder.create()
    }

    private fun buildNotificationConfig(): NotificationConfig {
        val builder = NotificationConfig.Builder()
        builder.setExpandable(true)
        builder.setRing(true)
        builder.setVibrate(true)
        builder.setGroupable(false)
        builder.setStackable(true)
        builder.setWakeLockScreen(true)
        builder.setShowThumbnail(false)
        builder.setShowLargeIconWhenExpanded(true)
        // Registers PushLogReceiver for TMS events and PushClickActivity as the click target, each
        // paired with a value from decodeString.
        builder.setEventListener(
            ReadException.decodeString(""),
            PushLogReceiver::class.java)
        builder.setActivityToMoveWhenClick(
            SessionException.decodeString(""),
            PushClickActivity::class.java)
        return builder.create()
    }
}
