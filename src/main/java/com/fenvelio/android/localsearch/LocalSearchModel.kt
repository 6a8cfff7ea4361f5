/*
 * Adds no members and serves as the common BaseModel subtype for local search models such as
 * AreaModel.
 */
package com.fenvelio.android.localsearch

import com.fenvelio.android.base.BaseModel

/**
 * Base Local Search Model
 */
open class LocalSearchModel(props: Map<String, Any?>) : BaseModel(props) {


    companion object {
        private const val serialVersionUID = -7921376750059724210L
    }
}
