/*
 * Started service that downloads an installer from the backend on a new thread and writes it to
 * filesDir. Then, on the main thread, it opens the system installer through a FileProvider URI;
 * any IOException shows a toast instead. Each path ends with stopSelf for its own startId.
 */
package com.example.tanhuos.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.FileProvider
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.utils.ToolUtil
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads the app file of the "version" extra (digits only, "1.2.3" as "123") into the app's
 * files, then asks the system to install it.
 */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val version = intent?.getStringExtra("version")
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // A missing version extra becomes the text null in both the file name and the
                // query.
                val file = File(filesDir, "tanhuos_$version.apk")
                URL(HttpHelps.get().baseUrl.trimEnd('/') + "/app/download?version=$version").openStream()
                    .use { input -> file.outputStream().use { input.copyTo(it) } }
                main.post {
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(this, "$packageName.files", file), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    stopSelf(startId)
                }
            } catch (e: IOException) {
                main.post {
                    ToolUtil.makeToast(this, "下载失败").show()
                    stopSelf(startId)
                }
            }
        }.start()
        return START_NOT_STICKY
    }
}
