/*
 * Holds one avatar's upload data: the local sourcePath, the resulting remote URL and avatar path,
 * an integer state code and the upload progress. prepareUploadFiles turns sourcePath into a
 * full-size PNG and a sampled thumbnail of about 150 pixels. It writes both under fixed names in
 * AppConfig.dataDir and records fullPath and thumbnailPath. setProgress updates the plain field at
 * once and also posts the value to progressLiveData for observers.
 */
package app.avatar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.MutableLiveData
import v9.AppConfig
import app.util2.FileUtils
import app.util2.HttpResponse
import java.io.ByteArrayOutputStream

class AvatarItem {

    @JvmField var remoteUrl: String? = null

    @JvmField var avatarPath: String? = null

    @JvmField var uploadId = 0

    @JvmField var state = 0

    var sourcePath: String? = null

    private var fullFileName: String? = null

    var thumbnailPath: String? = null

    var fullPath: String? = null

    private var fileName: String? = null

    @JvmField var progress = 0

    /**
     * On any failure, such as a null bitmap from an unreadable file, this returns an empty array,
     * and prepareUploadFiles then writes no files and clears both paths.
     */
    private fun compressToPng(srcPath: String): ByteArray {
        return try {
            val bitmap = BitmapFactory.decodeFile(srcPath)
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            byteArrayOutputStream.toByteArray()
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    private fun compressThumbnail(srcPath: String): ByteArray {
        return try {
            // A 150 by 150 request keeps each decoded side at or above 150 wherever the source is
            // larger than that.
            val bitmap = decodeSampledBitmap(srcPath, 150, 150)
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            byteArrayOutputStream.toByteArray()
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val (first, second) = Pair(options.outHeight, options.outWidth)
        var inSampleSize = 1
        // For example, a 1200-high, 800-wide image at 150 by 150 gives halves of 600 and 400. The
        // sample size goes from 1 to 2 to 4, and then 150 and 100 fail the width test, so 4 is
        // returned and an image of about 300 by 200 is decoded.
        if (first > reqHeight || second > reqWidth) {
            val halfHeight = first / 2
            val halfWidth = second / 2
            // Double the sample size while both halves stay at least the requested size
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun decodeSampledBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, and its
        // null return is ignored.
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    fun setAvatarUri(uri: String?) {
        avatarPath = uri
    }

    fun setRemoteUrl(fileId: String?) {
        remoteUrl = fileId
    }

    fun setUploadId(id: Int) {
        uploadId = id
    }

    /**
     * postValue may be called from any thread. Observers get the value later on the main thread,
     * and several quick posts can collapse into the last one.
     */
    val progressLiveData = MutableLiveData<Int>()

    fun setProgress(progress: Int) {
        this.progress = progress
        progressLiveData.postValue(progress)
    }

    fun setState(state: Int) {
        this.state = state
    }

    fun prepareUploadFiles() {
        val timeStamp = System.currentTimeMillis()
        fileName = String.format("%d_%d.jpg", AppConfig.getCurrentProfile().user.getId(), timeStamp)
        fullFileName = String.format("full_%d_%d.jpg", AppConfig.getCurrentProfile().user.getId(), timeStamp)

        // create full res avatar
        var srcPath = sourcePath
        // With a null sourcePath, nothing is written and both paths keep their earlier values.
        if (srcPath != null) {
            var response = HttpResponse(100)
            val fullBytes = compressToPng(srcPath)
            if (fullBytes.isEmpty()) {
                fullPath = null
                thumbnailPath = null
                return
            }
            response.body = fullBytes
            // The file names are fixed, so each call overwrites the files of any earlier item.
            FileUtils.saveFile(response, AppConfig.dataDir, "avatartemp_full.jpg")
            fullPath = AppConfig.dataDir + "/avatartemp_full.jpg"

            // create thumbnail
            response = HttpResponse(100)
            response.body = compressThumbnail(srcPath)
            FileUtils.saveFile(response, AppConfig.dataDir, "avatartemp.jpg")
            thumbnailPath = AppConfig.dataDir + "/avatartemp.jpg"
        }

    }

    fun setAvatarPath(avatarPath: String) {
        this.avatarPath = avatarPath
    }

    companion object {
        const val STATE_NEW = 0
        /**
         * STATE_UPLOADING is 1, the state in which the adapter shows the progress text.
         */
        const val STATE_UPLOADING = STATE_NEW + 1
    }
}
