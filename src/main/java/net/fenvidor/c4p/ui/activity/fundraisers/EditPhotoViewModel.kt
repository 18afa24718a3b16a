package net.fenvidor.c4p.ui.activity.fundraisers

import net.fenvidor.c4p.base.viewmodel.BaseViewModel

/**
 * The view model registered for the photo editor; the photos themselves stay in
 * EditImagesActivity.photos, where the create and edit screens put them and read them back.
 */
class EditPhotoViewModel : BaseViewModel()
