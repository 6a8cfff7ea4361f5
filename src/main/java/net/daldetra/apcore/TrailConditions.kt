/*
 * Extension helpers that decide whether a trail's conditions are stale and fetch its newest
 * condition.
 */
package net.daldetra.apcore

import io.realm.Sort
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCondition
import java.util.Date

/**
 * True when the trail was never updated or its last update is more than 86400 seconds old.
 */
fun Trail.needsConditionUpdate() =
	if (lastConditionUpdate != null) (Date().time - lastConditionUpdate!!.time) / 1000 > 60 * 60 * 24 else true

fun Trail.latestCondition(): TrailCondition? = conditions.sort("date", Sort.DESCENDING).firstOrNull()
