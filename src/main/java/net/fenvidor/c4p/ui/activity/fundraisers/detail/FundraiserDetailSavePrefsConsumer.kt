/*
 * On response code 200 or 204, records in UserPrefs that the current profile shared the current
 * fundraiser; null and any other code are ignored.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import io.reactivex.functions.Consumer
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs

internal object FundraiserDetailSavePrefsConsumer : Consumer<Int?> {

    override fun accept(code: Int?) {
        // The double !! throws if no profile or profile id is stored.
        if (code == 204 || code == 200) UserPrefs.saveShareFundraiserId(GlobalStorage.getProfile()!!.id!!, FundraiserDetailActivity.fundraiser.id, true)
    }
}
