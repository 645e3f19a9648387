package app.compat

import errors.ThrowableHelper

open class ThrowableCompat : ThrowableHelper() {
  override fun addSuppressed(cause: Throwable, exception: Throwable) {
    // Throwable.addSuppressed exists only from API 19, so older devices use the helper's fallback.
    // An unknown level takes the platform call.
    if (isSdkAtLeast(19)) {
      cause.addSuppressed(exception)
    } else {
      super.addSuppressed(cause, exception)
    }
  }

  // SDK_INT read by reflection; null when it is unavailable or not positive.
  private object SdkInfo {
    @JvmField
    val sdkInt = try {
      val buildVersionClass = Class.forName("android.os.Build\$VERSION")
      val sdkIntField = buildVersionClass.getField("SDK_INT")
      sdkIntField.get(null) as? Int
    } catch (ignored: Throwable) {
      null
    }?.takeIf { it > 0 }
  }

  // An unknown SDK level counts as new enough.
  private fun isSdkAtLeast(sdk: Int): Boolean {
    return SdkInfo.sdkInt == null || SdkInfo.sdkInt >= sdk
  }
}
