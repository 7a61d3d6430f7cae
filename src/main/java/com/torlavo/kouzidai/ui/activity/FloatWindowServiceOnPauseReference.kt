/*
 * Exposes the floatWindowService field of a given WebViewActivity as a bound, mutable Kotlin
 * property reference, so code can read or replace it through kotlin.reflect. The name, owner class
 * and getter signature describe that property to the reflection API.
 */
package com.torlavo.kouzidai.ui.activity

import com.torlavo.kouzidai.service.FloatWindowService
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class FloatWindowServiceOnPauseReference(activity: WebViewActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as WebViewActivity).floatWindowService
    }

    /**
     * The cast throws on null or on any value that is not a FloatWindowService.
     */
    override fun set(value: Any?) {
        (receiver as WebViewActivity).floatWindowService=value as FloatWindowService
    }

    override val name: String
        get() = "floatWindowService"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(WebViewActivity::class.java)
    }

    override fun getSignature(): String {
        return "getFloatWindowService()Lcom/torlavo/kouzidai/service/FloatWindowService;"
    }
}
