/*
 * Mutable download progress: file path, total bytes and downloaded bytes, starting as null, 0 and
 * 0.
 */
package com.quaralia.ejs.download

/** 下载进度 */
class StraightFileProgressBean {
    var filePath: String? = null
    var totalBytes: Long = 0
    var downloadedBytes: Long = 0
}
