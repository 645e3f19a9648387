package compat

import app.compat.ThrowableCompat
import reporter.Reporter
import reporterimpl.ReporterImpl

/**
 * Dùng [ReporterImpl] khi SDK không xác định được hoặc >= 34, còn lại dùng bản của lớp cha.
 */
open class SdkGatedDelegate : ThrowableCompat() {
    override fun createReporter(): Reporter =
        if (isSdkAtLeast(34)) ReporterImpl() else super.createReporter()

    private fun isSdkAtLeast(level: Int): Boolean {
        val sdk = SdkVersionHolder.sdkInt
        // An unreadable or non-positive SDK level counts as new enough, so ReporterImpl is chosen
        // whenever the version is unknown.
        return sdk == null || sdk >= level
    }

    // Đọc SDK_INT qua reflection một lần; giá trị không dương coi như không xác định.
    private object SdkVersionHolder {
        val sdkInt: Int? = (try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        })?.takeIf { it > 0 }
    }
}
