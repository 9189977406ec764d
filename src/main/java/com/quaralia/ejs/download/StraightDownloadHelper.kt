/*
 * Downloads a URL straight to a file in a given directory and streams progress as a Flowable.
 * straightDownload checks its arguments, runs the Retrofit request, and hands the response to
 * ResponseProgressMapper, which calls writeToFile. writeToFile creates the directory, rejects file
 * names that resolve outside it, then wraps DownloadEmitter in a Flowable. DownloadEmitter copies
 * the body in BUFFER_SIZE chunks, emitting one shared progress object after each write, and
 * completes or fails once the streams are closed.
 */
package com.quaralia.ejs.download

import android.net.Uri
import com.quaralia.core.application.AppUtil
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.File
import java.io.InputStream
import java.io.OutputStream

// 将文件直接下载到本地指定目录，并返回下载进度
object StraightDownloadHelper {
    // Buffer字节大小
    private const val BUFFER_SIZE = 8192

    /**
     * A null or empty url, dir or fileName yields an error Flowable without any network call;
     * otherwise progress starts once the response arrives.
     */
    fun straightDownload(
        url: String?,
        dir: String?,
        fileName: String?
    ): Flowable<StraightFileProgressBean> {
        if (url.isNullOrEmpty()) {
            return Flowable.error(Throwable("empty url"))
        }

        if (dir.isNullOrEmpty()) {
            return Flowable.error(Throwable("empty dir"))
        }

        if (fileName.isNullOrEmpty()) {
            return Flowable.error(Throwable("empty fileName"))
        }

        // Retrofit needs a base URL to build; the address actually requested is the url argument
        // passed to download.
        return Retrofit.Builder()
            .baseUrl("https://f.s/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(DownloadApi::class.java)
            .download(url)
            .flatMap(ResponseProgressMapper(dir, fileName))
    }

    /**
     * 将服务器的[retrofit2.Response]转化成[io.reactivex.Flowable]，以返回下载进度
     */
    private fun writeToFile(
        response: Response<ResponseBody>,
        dir: String,
        fileName: String
    ): Flowable<StraightFileProgressBean> {
        val localDir: File = File(dir)

        if (!localDir.exists()) {
            localDir.mkdirs()
        }

        val localCacheFile: File = File(dir, fileName)

        // Rejects names that climb out of dir, e.g. dir "/a/b" with fileName "../c" resolves to
        // "/a/c" and fails here.
        if (!isInsideDir(localDir, localCacheFile)) {
            return Flowable.error(Throwable("invalid fileName"))
        }

        // With LATEST, a slow subscriber skips intermediate progress events and sees only the
        // newest one.
        return Flowable.create(
            DownloadEmitter(response, dir, fileName, localCacheFile),
            BackpressureStrategy.LATEST
        )
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        // The trailing separator stops sibling prefixes from matching, e.g. dir "/a/b" must not
        // accept "/a/bc/x".
        val base = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    private class ResponseProgressMapper(
        private val dir: String,
        private val fileName: String
    ) : Function<Response<ResponseBody>, Flowable<StraightFileProgressBean>> {
        override fun apply(response: Response<ResponseBody>): Flowable<StraightFileProgressBean> {
            return toProgressFlowable(response)
        }

        private fun toProgressFlowable(response: Response<ResponseBody>): Flowable<StraightFileProgressBean> {
            return writeToFile(response, dir, fileName)
        }
    }

    private class DownloadEmitter(
        private val response: Response<ResponseBody>,
        private val dir: String,
        private val fileName: String,
        private val file: File
    ) : FlowableOnSubscribe<StraightFileProgressBean> {
        override fun subscribe(emitter: FlowableEmitter<StraightFileProgressBean>) {
            var inputStream: InputStream? = null
            var os: OutputStream? = null
            // One instance is mutated and re-emitted after each chunk, so subscribers receive the
            // same object every time.
            val result = StraightFileProgressBean()

            val body = response.body()

            if (body == null) {
                emitter.onError(Throwable("empty response body"))
                return
            }

            result.filePath = file.path

            try {
                val byteArray = ByteArray(BUFFER_SIZE)

                inputStream = body.byteStream()

                os = AppUtil.getApplication().contentResolver.openOutputStream(Uri.fromFile(file))

                // OkHttp reports -1 when the length is unknown, which the completion check in
                // finally accepts as finished.
                result.totalBytes = body.contentLength()
                var downloadedBytes = 0L

                var length: Int
                while (inputStream.read(byteArray).also { length = it } != -1) {
                    // Once the subscriber cancels, the loop stops reading and writing further
                    // chunks.
                    if (emitter.isCancelled) {
                        break
                    }

                    os!!.write(byteArray, 0, length)
                    downloadedBytes += length
                    result.downloadedBytes = downloadedBytes
                    emitter.onNext(result)
                }

                os!!.flush()
            } catch (e: Exception) {
                // Removes the partly written file so a failed download leaves nothing behind at
                // filePath.
                file.delete()
                emitter.onError(e)
            } finally {
                inputStream?.close()
                os?.close()

                // Completes when every byte of the reported content length was written, or when no
                // length (-1) was reported; otherwise it emits an error unless one was emitted above.
                if (result.totalBytes == -1L || result.downloadedBytes == result.totalBytes) {
                    emitter.onComplete()
                } else {
                    emitter.tryOnError(Throwable("download unfinished"))
                }
            }
        }
    }
}
