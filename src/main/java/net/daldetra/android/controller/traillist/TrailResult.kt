/*
 * Wraps one live RealmResults of trails so it can be passed around as a single value.
 */
package net.daldetra.android.controller.traillist

import io.realm.RealmResults
import net.daldetra.apcore.models.Trail

class TrailResult(val trails: RealmResults<Trail>)
