package routedata

import android.os.Build
import android.util.Base64
import kotlin.jvm.JvmStatic

object RouteDataEncoder {

    private const val SEP = "\u0001"

    @JvmStatic
    fun buildRouteData(productId: String?, netType: String?, sdkVer: String?, installId: String?): String {
        val ua = Build.MODEL + SEP + Build.BRAND
        // A null argument is concatenated as the text "null".
        val routeData = "1" + SEP + sdkVer + SEP + productId + SEP + ua + SEP + netType + SEP + installId
        return String(
            Base64.encode(routeData.toByteArray(Charsets.UTF_8), Base64.DEFAULT or Base64.NO_WRAP),
            Charsets.UTF_8
        )
    }
}
