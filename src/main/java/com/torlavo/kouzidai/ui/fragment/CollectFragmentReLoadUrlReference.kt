/*
 * A bound, mutable property reference to a CollectFragment's url. get and set cast the stored
 * receiver and go straight to the property, while owner, name and JVM getter signature describe
 * that property to Kotlin reflection.
 */
package com.torlavo.kouzidai.ui.fragment

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Mutable property reference to CollectFragment.url
internal class CollectFragmentReLoadUrlReference(fragment: CollectFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CollectFragment::class.java)
    }

    override val name: String
        get() = "url"

    override fun getSignature(): String {
        return "getUrl()Ljava/lang/String;"
    }

    override fun get(): Any? {
        return (receiver as CollectFragment).url
    }

    override fun set(value: Any?) {
        (receiver as CollectFragment).url = value as String?
    }
}
