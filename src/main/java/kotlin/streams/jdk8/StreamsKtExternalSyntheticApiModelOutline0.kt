/*
 * Two static pass-throughs: one looks up a ClassValue entry, and one makes a permission request
 * from the given activity.
 */
package kotlin.streams.jdk8

import pt.cytafen.core.gggoogmaps.GGGoogReqPermActivity

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCachedValue(cache: ClassValue<*>, type: Class<*>): Any? = cache.get(type)

    @JvmStatic
    fun requestActivityPermissions(activity: GGGoogReqPermActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
