package net.daldetra.android.controller.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trailrunproject.android.R
import net.daldetra.android.controller.base.BaseController

class TrailDetailController(args: Bundle) : BaseController(args) {

    enum class PendingAction(val headStringId: Int, val bodyStringId: Int) {
        Todo(R.string.login_required_todo_head, R.string.login_required_todo_body),
        PhotoRating(R.string.login_required_photo_rating_head, R.string.login_required_photo_rating_body),
        SaveTrack(R.string.login_required_save_track_head, R.string.login_required_save_track_body)
    }

    val itemId = args.getInt(ID_KEY)
    val isGem = args.getBoolean(IS_GEM_KEY)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.controller_trail_detail, container, false)

    companion object {
        const val ID_KEY = "TrailDetailController.ID"
        const val IS_GEM_KEY = "TrailDetailController.IS_GEM"

        fun newInstance(id: Int, isGem: Boolean = false) =
                TrailDetailController(Bundle().apply { putInt(ID_KEY, id); putBoolean(IS_GEM_KEY, isGem) })
    }
}
