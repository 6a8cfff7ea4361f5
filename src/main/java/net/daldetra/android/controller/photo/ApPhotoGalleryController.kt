/*
 * Shows a swipeable gallery of Realm-stored photos chosen by id and lets a logged-in user rate the
 * current photo. Attaching opens a Realm, loads the photos asynchronously into the base gallery
 * and registers on the event bus, and detaching undoes all three. Each updateBottomBar call
 * re-binds the star views to a live query of the user's PhotoRating for that photo, falling back
 * to the community average. A user's rating change is written in a coroutine and then pushed by a
 * user-item sync. Guests who tap rate get a login dialog, and a later login event retries the rate
 * toggle.
 */
package net.daldetra.android.controller.photo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import com.trailrunproject.android.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Realm
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import net.daldetra.android.APScreen
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.ModalContainerController
import net.daldetra.android.controller.base.AppScreen
import net.daldetra.android.controller.base.LoginRequiredDialogController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.android.safeDispose
import net.daldetra.android.widget.BackLabelController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.images.PicassoProvider
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.sync.usersync.setPhotoRating
import net.daldetra.aputils.BundleBuilder
import net.daldetra.aputils.utils.AppLinkProcessor
import net.daldetra.aputils.Sport
import net.daldetra.aputils.models.APPhoto
import net.daldetra.aputils.models.RatablePhoto
import net.daldetra.aputils.models.UserRepresentable
import net.daldetra.aputils.photogallery.PhotoDetailController
import net.daldetra.aputils.photogallery.PhotoGalleryController
import net.daldetra.aputils.widget.LinkTextView
import net.daldetra.aputils.widget.starview.StarView
import net.daldetra.aputils.log.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ApPhotoGalleryController(args: Bundle)
  : PhotoGalleryController(args),
        AppScreen,
        BackLabelController,
        AppLinkProcessor {

  companion object {
    /**
     * The "ID" and back-label keys are read back by loadData and backButtonLabel; for example ids
     * [4, 9] with index 1 stores a two-element int array and index 1.
     */
    fun newInstance(ids: List<Int>, index: Int, backButtonLabel: String): ApPhotoGalleryController {
      val bundle = BundleBuilder(Bundle())
              .putIntArray("ID", ids.toIntArray())
              .putInt("PHOTO_INDEX", index)
              .putString("ApPhotoGalleryController.BACK_BUTTON_LABEL", backButtonLabel)
              .bundle
      return ApPhotoGalleryController(bundle)
    }

  }

  /**
   * Opened in onAttach and closed and nulled in onDetach; the query chains are null-safe, so with
   * no Realm they create no subscription.
   */
  var realm: Realm? = null
  /**
   * Subscription to the photo list query; ratingDisposable below holds the subscription for the
   * current photo's rating, and cleanup releases both.
   */
  var disposable: Disposable? = null
  var ratingDisposable: Disposable? = null

  override val screen = APScreen.PhotoGallery

  override fun getDetailController(): ModelPhotoDetailController = ModelPhotoDetailController()

  override val backButtonLabel: String? = args.getString("ApPhotoGalleryController.BACK_BUTTON_LABEL")

  override fun onAttach(view: View) {
    super.onAttach(view)

    // Must come before loadData, whose null-safe query would otherwise quietly do nothing.
    realm = getDataRealm(AppSession.Session)

    (captionTextView as? LinkTextView)?.setAppLinkProcessor(this)

    // loadData calls cleanup first, so attaching again does not stack subscriptions.
    loadData()

    reportScreenView(activity)

    // Matched by the unregister in onDetach, so handleLoggedIn only fires while attached.
    EventBus.getDefault().register(this)
  }

  override fun toggleRate() {
    // For guests, only a HomeController or ModalContainerController parent gets a login dialog;
    // any other parent gets just the debug log.
    if (AppSettings.loggedInUser == null) {
      if (parentController !is HomeController) {
        Logger.debug("toggleRate parent not HomeC: ${parentController?.javaClass?.name} ${parentController?.parentController?.javaClass?.name}")
      }
      // handle parent being HomeController which is not aware of LoginRequiredDialogController
      (parentController as? HomeController)?.let {
        it.showDialog(LoginRequiredDialogController(TrailDetailController.PendingAction.PhotoRating) { it.runPendingAction() })
      }
      // The parent is captured here so the dialog's callback dismisses the same container that
      // showed it.
      val photoGalleryParent = parentController
      (parentController as? ModalContainerController)?.let { container ->
        container.showModal(LoginRequiredDialogController(TrailDetailController.PendingAction.PhotoRating) {
          (photoGalleryParent as? ModalContainerController)?.dismissModal()
        })
      }
    } else {
      super.toggleRate()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = super.onCreateView(inflater, container)

    val closeButton = view.findViewById<ImageButton>(R.id.close_button)
    // INVISIBLE rather than GONE keeps the button's layout space.
    closeButton?.setVisibility(View.INVISIBLE)

    val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
    val parent = viewPager?.parent as FrameLayout
    parent.setContentDescription(activity?.getString(R.string.photo_list_desc))
    return view
  }

  fun loadData() {
    cleanup()

    // With no id array the gallery is given an empty list rather than keeping earlier photos.
    val photoIds = this.args.getIntArray("ID")
    if (null == photoIds) {
      updatePhotos(emptyList())
    } else {
      // The filters drop results that are not yet loaded or no longer valid, and delivery moves to
      // the main thread because updatePhotos feeds the views.
      disposable = realm?.where(Photo::class.java)
              ?.`in`("id", photoIds.toTypedArray())
              ?.findAllAsync()
              ?.asFlowable()
              ?.filter { it.isLoaded }
              ?.filter { it.isValid }
              ?.observeOn(AndroidSchedulers.mainThread())
              ?.subscribe { photos ->
                updatePhotos(photos)
              }
    }
  }

  fun cleanup() {
    disposable?.let { it.safeDispose() }
    disposable = null
    ratingDisposable?.let { it.safeDispose() }
    ratingDisposable = null
  }

  override protected fun onDetach(view: View) {
    // Unregistering before teardown keeps a login event from arriving while the Realm is closing.
    EventBus.getDefault().unregister(this)

    super.onDetach(view)

    cleanup()

    // Closed only after cleanup has disposed the live queries that read from it.
    realm?.close()
    realm = null
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun handleLoggedIn(event: Events.LoggedInEvent) {
    // The retried toggleRate now sees a logged-in user and goes straight to the base behaviour.
    EventBus.getDefault().post(Events.ShowExploreTabEvent())
    toggleRate()
  }

  override fun updateUserRating(rating: Float, fromUser: Boolean) {
    // Changes with fromUser false are not written.
    if (fromUser) {
      // this rating is specific to this user
      currentPhoto?.id?.let { thePhotoId ->
        CoroutineScope(EmptyCoroutineContext).async(Dispatchers.Main) {
          // Runs on the default dispatcher; a returned Exception is logged but does not stop the
          // sync below, which needs an activity.
          val asyncerror = CoroutineScope(EmptyCoroutineContext).async { setPhotoRating(thePhotoId, rating) }
          (asyncerror.await() as? Exception)?.let { error ->
            Logger.error(error, "Error updating user photo rating")
          }
          activity?.let {
            SyncService.syncUserItems(listOf(UserItem.PhotoRating), it)
          }
        }
      }
    }
  }

  override fun processLink(link: String) {
    // Malformed links or the lack of an activity that handles ACTION_VIEW are logged instead of
    // crashing.
    try {
      val uri = Uri.parse(link)
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = uri
      activity?.startActivity(intent)
    } catch (ex: Exception) {
      Logger.error(ex, "Error processing link " + link)
    }
  }

  override fun updateBottomBar(photo: APPhoto) {

    // Disposing the previous photo's rating query first stops it from overwriting the stars for
    // the new photo.
    ratingDisposable?.let { it.safeDispose() }

    super.updateBottomBar(photo)

    bindUserRating(photo)
  }

  override fun updateProfile(user: UserRepresentable?) {
    val userView = profileImageView
    if (userView != null && user != null) {
      val profileImageUrl = user.profileImageUrl
      // A null or empty URL leaves the image view as it was.
      if (profileImageUrl != null && profileImageUrl.isNotEmpty()) {
        val uri = Uri.parse(profileImageUrl)
        PicassoProvider.get().load(uri).placeholder(R.drawable.unknown_avater).into(userView)
      }
    }
  }

  fun bindUserRating(userPhoto: APPhoto) {
    // Photos that are not RatablePhoto show an average of 0.
    val averageRating = (userPhoto as? RatablePhoto)?.rating ?: 0.0f

    ratingDisposable = realm?.where(PhotoRating::class.java)
            ?.equalTo("photoId", userPhoto.id)
            ?.findAllAsync()
            ?.asFlowable()
            ?.filter { it.isValid }
            ?.filter { it.isLoaded }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { photoRatings ->
              val userPhotoRating = photoRatings.firstOrNull()
              // Only a stored rating above 0 counts as the user's own: rating 4 shows User style
              // with both views at 4, while no row or 0 with an average of 3.5 shows Community 3.5
              // and clears the editable stars to 0.
              if (null != userPhotoRating && userPhotoRating.rating > 0) {
                // display the rating so the user can interact with their rating
                starsView?.setRatingStyle(StarView.RatingStyle.User)
                starsView?.setRating(userPhotoRating.rating)
                editableStarView?.setRating(userPhotoRating.rating)
              } else {
                starsView?.setRatingStyle(StarView.RatingStyle.Community)
                starsView?.setRating(averageRating)
                editableStarView?.setRating(0f)
              }
            }
  }

  /**
   * Each page loads the photo's Climb image URL and clears the drawable when the photo is null, so
   * the page does not keep showing an earlier image.
   */
  class ModelPhotoDetailController: PhotoDetailController() {
    override fun updatePhoto(photo: APPhoto?) {
      val imageView = imageView
      imageView?.let { image ->
        photo?.let {
          val uri = Uri.parse(photo.imageUrl(Sport.Climb))
          PicassoProvider.get().load(uri).into(image)
        } ?: image.setImageDrawable(null)
      }
    }

  }

}
